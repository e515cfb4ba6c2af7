package EDU.pelrivia.CoCompose;

import EDU.pelrivia.CoCompose.gui.MainFrame;

import javax.swing.SwingUtilities;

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

	/**
	 * Opens the main window on the event thread. It stays at (0,0), because the model windows
	 * are placed to its right, and it is not packed, because it sets its own size. It must be
	 * shown before any status text is drawn.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				MainFrame frame = new MainFrame();
				frame.validate();
				frame.setVisible(true);
			}
		});
	}
}
