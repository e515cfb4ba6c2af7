/*
 * Checks that each concept's chosen form, read from the parent visitor's form table, is backed by
 * a usable implementation. visitConcept visits, through accept, every target-language
 * implementation written for that form, and visitImplementation rejects one by throwing when a
 * constrained concept's chosen form is not among its allowed forms. Per-implementation failures
 * are swallowed; the concept fails only when none passes.
 */
package EDU.pelrivia.CoCompose.translate;

import EDU.pelrivia.CoCompose.lang.AbstractConcept;
import EDU.pelrivia.CoCompose.lang.Concept;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.lang.ModelVisitor;
import EDU.pelrivia.CoCompose.util.CoComposeException;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class ConceptFormConstraintsVisitor extends ModelVisitor {

	private FormConstraintsVisitor parent;
	
	public ConceptFormConstraintsVisitor(FormConstraintsVisitor parent) {
		this.parent = parent;
	}

	public void visitConcept(Concept concept) throws CoComposeException {
		Enumeration impls;
		Hashtable forms = parent.getForms();
		Model model = concept.getModel();
		// assume all work
		boolean implWorks=true;
		if (log!=null) {
			log.log("Checking concept form constraints for "+concept.getName());
			log.incLogLevel();
		}
		try {
			// Concepts with no chosen form are not checked at all.
			if (forms.containsKey(concept)) {
				String form = (String)forms.get(concept);
				// a concept with implementations needs at least one that works
				if (concept.getImplementationCount()>0)
					implWorks = false;
				for (impls = concept.getImplementations(model.getTargetLanguage()); impls.hasMoreElements(); ) {
					Implementation impl = (Implementation)impls.nextElement();
					// Implementations of other forms are skipped rather than counted as failures;
					// for form "A" with implementations "A" and "B", only "A" decides the result.
					if (form.equals(impl.getConceptForm()))
						// check each entity corresponding to the current chosen form
						try {
							impl.accept(this);
							implWorks = true;
						}
						catch (CoComposeException e) {
						}
				}
				if (!implWorks) {
					if (log!=null) { log.log("No implementation works for "+concept.getName()); }
					throw new CoComposeException("No implementation works for "+concept.getName(), concept);
				}
			}
		}
		finally {
			// Restoring the log level in finally keeps indentation balanced when an exception
			// escapes.
			if (log!=null) { log.decLogLevel(); }
		}
	}
	
	public void visitImplementation(Implementation implementation) throws CoComposeException {
		Hashtable forms = parent.getForms();
		Hashtable constraints = implementation.getConstraints();
		String form = implementation.getConceptForm();
		Concept concept = implementation.getConcept();
		if (log!=null) {
			log.log("Checking concept form constraints for concept implementation in "+implementation.getLanguage()+" as "+form);
			log.incLogLevel();
		}
		try {
			// walk constraints, which are in the form: <concept> must be <form> in the current scope 
			for (Enumeration concepts = constraints.keys(); concepts.hasMoreElements(); ) {
				AbstractConcept constrConcept = (AbstractConcept)concepts.nextElement();
				// form not relevant for composite concepts
				if ((constrConcept instanceof Concept) && forms.containsKey(constrConcept)) {
					String conceptForm = (String)forms.get(constrConcept);
					// walk possible forms of this constraint
					Collection constrForms = (Collection)constraints.get(constrConcept);
					Iterator constrFs = constrForms.iterator();
					boolean constrFulfilled=false;
					// Stops at the first allowed form equal to the chosen one; an empty collection
					// of allowed forms always fails.
					while (constrFs.hasNext() && !constrFulfilled) {
						String constrForm = (String)constrFs.next();
						if (constrForm.equals(conceptForm))
							constrFulfilled = true;
					}
					if (!constrFulfilled) {
						// none of the allowed forms matches
						if (log!=null) { log.log(concept.getName()+" implementation constraints not met: form "+conceptForm+" not allowed for concept "+constrConcept.getName()); }
						throw new CoComposeException(concept.getName()+" implementation constraints not met: form "+conceptForm+" not allowed for concept "+constrConcept.getName(), concept);
					}
				}
			}
		}
		finally {
			if (log!=null) { log.decLogLevel(); }
		}
	}
}
