package EDU.pelrivia.CoCompose;

/**
 * The CoCompose program.
 */
public class CoCompose {
	/**
	 * Returns the language that <code>language</code> specialises, or null when
	 * there is none. No language hierarchy is defined, so every chain ends at once.
	 */
	public static String getSuperLanguage(String language) {
		return null;
	}
}
