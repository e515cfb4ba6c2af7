package EDU.pelrivia.CoCompose.translate;

import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.util.UniqueRealm;

import java.util.HashSet;
import java.util.Hashtable;

/**
 * keeps track of patterns that have been applied to a model
 */
public class AppliedPatterns implements Cloneable {

	/**
	 * All four collections are keyed by the pattern's filename, so patterns are told apart by
	 * getFilename only.
	 */
	private Hashtable appliedPatternTypes;
	private Hashtable appliedSolutionModels;
	private HashSet appliedPatterns;
	private HashSet validatedPatterns;

	/**
	 * constructor for applied patterns
	 */
	public AppliedPatterns() {
		appliedPatternTypes = new Hashtable();
		appliedSolutionModels = new Hashtable();
		appliedPatterns = new HashSet();
		validatedPatterns = new HashSet();
	}

	/**
	 * @return a copy of these applied patterns
	 */
	public Object clone() {
		AppliedPatterns copy=null;
		try {
			copy = (AppliedPatterns)super.clone();
			// Hashtable and HashSet clones are shallow: entries added to the copy stay out of this
			// object, but the realms and models inside are shared.
			copy.appliedPatternTypes = (Hashtable)appliedPatternTypes.clone();
			copy.appliedSolutionModels = (Hashtable)appliedSolutionModels.clone();
			copy.appliedPatterns = (HashSet)appliedPatterns.clone();
			copy.validatedPatterns = (HashSet)validatedPatterns.clone();
		}catch( CloneNotSupportedException e ) { 
			e.printStackTrace(); 
		}
		
		return copy;
	}

	/**
	 * adds an applied pattern
	 * @param pattern the pattern that was applied
	 * @param solution the solution model that is used
	 * @param typeRealm the type realm that is agreed upon
	 */
	public void addAppliedPattern(SolutionPattern pattern, Model solution, UniqueRealm typeRealm) {
		try { 
			// Applying a filename again replaces its realm and model; the set keeps a single
			// entry. A null pattern stores nothing and only prints a trace.
			appliedPatternTypes.put(pattern.getFilename(), typeRealm);
			appliedSolutionModels.put(pattern.getFilename(), solution);
			appliedPatterns.add(pattern.getFilename());
		}
		catch (NullPointerException e) { e.printStackTrace(); }
	}

	/**
	 * adds a validated pattern
	 * @param pattern the validated pattern
	 */
	public void addValidatedPattern(SolutionPattern pattern) {
 		// A null pattern is not recorded; the exception is printed and not rethrown.
 		try { validatedPatterns.add(pattern.getFilename()); }
 		catch (NullPointerException e) { e.printStackTrace(); }
	}

	/** @return true if the pattern is applied */
	public boolean containsPattern(String pattern) { return appliedPatterns.contains(pattern); }
	
	/** @return the applied solution model */
	public Model getSolutionModel(String pattern) { return (Model)appliedSolutionModels.get(pattern); }
	/** @return the applied type realm */
	public UniqueRealm getTypeRealm(String pattern) { return (UniqueRealm)appliedPatternTypes.get(pattern); }
	
	/** @return true if the pattern is validated */
	public boolean isValidatedPattern(String pattern) { return validatedPatterns.contains(pattern); }
}
