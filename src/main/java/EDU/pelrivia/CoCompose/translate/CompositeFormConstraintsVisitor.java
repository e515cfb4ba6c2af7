package EDU.pelrivia.CoCompose.translate;

import EDU.auburn.VGJ.graph.Node;
import EDU.pelrivia.CoCompose.lang.Composite;
import EDU.pelrivia.CoCompose.lang.CompositeRole;
import EDU.pelrivia.CoCompose.lang.Concept;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.lang.ModelVisitor;
import EDU.pelrivia.CoCompose.util.CoComposeException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * visitor subclass for checking form constraints in composite concepts
 */
public class CompositeFormConstraintsVisitor extends ModelVisitor {

	private FormConstraintsVisitor parent;
	private ImplementationGenerator currentImplementation;
	private CompositeRole currentRole;
	
	/**
	 * @param parent the parent visitor
	 */
	public CompositeFormConstraintsVisitor(FormConstraintsVisitor parent) {
		this.parent = parent;
	}

	/**
	 * visits a composite and checks the constraints that all
	 * implementations of that concept have to obey for
	 * the roles defined in it 
	 * @param composite the composite to check
	 */
	public void visitComposite(Composite composite) throws CoComposeException {
		// The flag stays false when the target language has no generators, so a composite without
		// generators fails.
		Enumeration impls;
		Model model = composite.getModel();
		// at least one implementation generator has to work
		boolean implWorks=false;
		if (log!=null) {
			log.log("Checking concept form constraints for "+composite.getName());
			log.incLogLevel();
		}
		try {
			// A generator works when accept returns without throwing; its exception is dropped so
			// the next generator is still tried.
			for (impls=composite.getImplementations(model.getTargetLanguage()); impls.hasMoreElements(); ) {
				ImplementationGenerator impl = (ImplementationGenerator)impls.nextElement();
				// check each implementation
				try {
					impl.accept(this);
					implWorks = true;
				}
				catch (CoComposeException e) {
				}
			}
			if (!implWorks) {
				if (log!=null) { log.log("No implementation generator works for "+composite.getName()); }
				throw new CoComposeException("No implementation generator works for "+composite.getName(), composite);
			}
		}
		finally {
			// Runs whether or not the check throws, so each incLogLevel is matched by one
			// decLogLevel.
			if (log!=null) { log.decLogLevel(); }
		}
	}
	
	/**
	 * visits an implementation generator and checks the constraints 
	 * that each role part for the composite has to obey
	 * @param implementation the implementation generator to check
	 */
	public void visitImplementationGenerator(ImplementationGenerator implementation) throws CoComposeException {
		Composite composite = implementation.getComposite();
		if (log!=null) {
			log.log("Checking concept form constraints for "+implementation.getFilename());
			log.incLogLevel();
		}
		try {
			currentImplementation = implementation;
			// Every role must pass; the first failing role's exception reaches visitComposite,
			// which then counts this generator as not working.
			for (Enumeration roles = composite.getRoles(); roles.hasMoreElements(); ) {
				CompositeRole role = (CompositeRole)roles.nextElement();
				checkCompositeRole(role, implementation);
			}
		}
		finally {
			if (log!=null) { log.decLogLevel(); }
		}
	}
	
	/**
	 * checks a role in a composite and the concepts expanded under it
	 * @param role the composite role to check
	 * @param implementation the implementation generator for this composite
	 */
	public void checkCompositeRole(CompositeRole role, ImplementationGenerator implementation) throws CoComposeException {
		Model model = role.getModel();
		// checkConcept reads currentRole for its log and error messages, so it must be set before
		// concepts are checked.
		currentRole = role;
		// Walks the nodes linked to the role through their own iterator, because a role part
		// constraint on this role walks its children with the role's child cursor; nodes that are
		// not concepts are skipped.
		for (Iterator nodes = model.getLinkedNodes(role).iterator(); nodes.hasNext(); ) {
			Node node = (Node)nodes.next();
			if (node instanceof Concept) {
				// check all concept expanded under the role
				checkConcept((Concept)node, role, implementation);
			}
		}
	}
	
	/**
	 * visits a concept and checks if the current role part (for the 
	 * implementation generator) works for it
	 * @param concept the concept to check
	 * @param role the role that is checked
	 * @param implementation the implementation generator for the composite that 
	 * expands the role
	 */
	public void checkConcept(Concept concept, CompositeRole role, ImplementationGenerator implementation) throws CoComposeException {
		Hashtable forms = parent.getForms();
		Enumeration roleParts = implementation.getRoleParts(role.getName());
		boolean implWorks=false;
		// A concept with no chosen form in the parent's table is not checked and passes.
		if (forms.containsKey(concept)) {
			for (; roleParts.hasMoreElements(); ) {
				ImplementationRolePart rolepart = (ImplementationRolePart)roleParts.nextElement();
				try {
					// Only role parts whose form equals the concept's chosen form are checked, and
					// the first one that passes ends the search. A part with another form throws
					// into the catch below and counts as not working.
					if (forms.get(concept).equals(rolepart.getConceptForm())) {
						// check each rolepart corresponding to the chosen form of this concept
						rolepart.accept(this);
						implWorks = true;
						break;
					}
					else
						throw new CoComposeException("Role part for "+rolepart.getRoleName()+" as "+rolepart.getConceptForm()+" did not work for "+concept.getName()+" as "+forms.get(concept), concept);
				}
				catch (CoComposeException e) {
				}
			}
			// Also reached when the generator has no role parts for this role name.
			if (!implWorks) {
				// nothing worked
				if (log!=null) { log.log("No role part for "+currentRole.getName()+" works for "+concept.getName()+" as "+forms.get(concept)); }
				throw new CoComposeException("No role part for "+currentRole.getName()+" works for "+concept.getName()+" as "+forms.get(concept), concept);
			}
		}
	}
	
	/**
	 * visits a  role part for a composite and checks the constraints
	 * that the composites require
	 * @param rolepart the rolepart
	 */
	public void visitImplementationRolePart(ImplementationRolePart rolepart) throws CoComposeException {
		// form constraints will be checked
		Hashtable forms = parent.getForms();
		Composite composite = rolepart.getComposite();
		Model model = rolepart.getModel();
		if (log!=null) {
			log.log("Checking constraints of the role part for "+rolepart.getRoleName()+" as "+rolepart.getConceptForm());
			log.incLogLevel();
		}
		try {
			// Each constraint says that no concept expanded under the named role may have the
			// given form. A constraint role missing from the composite fails the whole role part.
			for (Enumeration roleNames = rolepart.getConstraintRoles(); roleNames.hasMoreElements(); ) {
				String rolename = (String)roleNames.nextElement();
				CompositeRole role = composite.getRole(rolename);
				if (role == null) {
					if (log!=null) { log.log("Role "+rolename+" not found in "+composite.getName()); }
					throw new CoComposeException("Role "+rolename+" not found in "+composite.getName(), composite);
				}
				for (Enumeration constraints = rolepart.getConstraints(rolename); constraints.hasMoreElements(); ) {
					String notEqualTo = (String)constraints.nextElement();
					// check the constraint Role != Form
					if (log!=null) { log.log("Checking constraint "+rolename+" != "+notEqualTo); }
					for (int child = role.firstChild(); child>=0; child=role.nextChild()) {
						Node node = model.getNodeFromIndex(child);
						// Concepts without a chosen form cannot break a constraint.
						if ((node instanceof Concept) && forms.containsKey(node) && forms.get(node).equals(notEqualTo)) {
							// constraint not met
							if (log!=null) { log.log("Constraints not fulfilled for the role part for "+rolepart.getRoleName()+" as "+rolepart.getConceptForm()); }
							throw new CoComposeException("Constraints not fulfilled for the role part for "+rolepart.getRoleName()+" as "+rolepart.getConceptForm(), composite);
						}
					}
				}
			}
			if (log!=null) { log.log("Constraints fulfilled for the role part for "+rolepart.getRoleName()+" as "+rolepart.getConceptForm()); }
		}
		finally {
			if (log!=null) { log.decLogLevel(); }
		}
	}
}
