/*
 * Generates Java source text for the Observer composite and splices it into the class text the
 * visitor already holds for each concept. apply first collects the concepts linked to the Subject
 * and Observer roles, checking that each has a matching role part. It then adds to every subject
 * one list, add and remove per observer plus a notifyObservers method, and to every observer one
 * empty update method per subject. Each addition goes in just before the last closing brace of
 * that concept's current class text.
 */
package implementations;

import EDU.pelrivia.CoCompose.lang.CompositeRole;
import EDU.pelrivia.CoCompose.lang.Concept;
import EDU.pelrivia.CoCompose.translate.GenerateImplementationVisitor;
import EDU.pelrivia.CoCompose.translate.ImplementationGenerator;
import EDU.pelrivia.CoCompose.translate.ImplementationGeneratorI;
import EDU.pelrivia.CoCompose.translate.ImplementationRolePart;
import EDU.pelrivia.CoCompose.util.CoComposeException;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Java generator of the Observer composite (implementations/ObserverJava.xml). Each concept in
 * the Subject role keeps a list per Observer concept, with add, remove and notifyObservers;
 * each concept in the Observer role gets an update method per Subject concept.
 */
public class ObserverJava implements ImplementationGeneratorI
{
	public void apply(ImplementationGenerator gen, GenerateImplementationVisitor v)
		throws CoComposeException
	{
		Vector subjects = getConcepts(gen, "Subject");
		Vector observers = getConcepts(gen, "Observer");

		// Example: with subject Clock and observer Display, Clock gains observersDisplay,
		// addDisplay, removeDisplay and a notifyObservers loop that calls updateClock(this) on
		// each Display. With no Observer concepts, each subject still gets an empty
		// notifyObservers.
		for (Iterator s = subjects.iterator(); s.hasNext();) {
			Concept subject = (Concept)s.next();
			String members = "";
			String notify = "  public void notifyObservers() {\n";
			for (Iterator o = observers.iterator(); o.hasNext();) {
				String name = ((Concept)o.next()).getName();
				members += "  private java.util.Vector<" + name + "> observers" + name + " = new java.util.Vector<" + name + ">();\n"
					+ "  public void add" + name + "(" + name + " o) { observers" + name + ".addElement(o); }\n"
					+ "  public void remove" + name + "(" + name + " o) { observers" + name + ".removeElement(o); }\n";
				notify += "    for (java.util.Enumeration<" + name + "> e = observers" + name + ".elements(); e.hasMoreElements();)\n"
					+ "      e.nextElement().update" + subject.getName() + "(this);\n";
			}
			// notify is closed with its own brace here, after every observer's loop has been
			// appended.
			addMembers(v, subject, members + notify + "  }\n");
		}
		for (Iterator o = observers.iterator(); o.hasNext();) {
			Concept observer = (Concept)o.next();
			String members = "";
			for (Iterator s = subjects.iterator(); s.hasNext();) {
				String name = ((Concept)s.next()).getName();
				// For subject Clock this emits public void updateClock(Clock s) { }. With no
				// subjects the string stays empty, but addMembers is still called and still needs
				// a class body.
				members += "  public void update" + name + "(" + name + " s) { }\n";
			}
			addMembers(v, observer, members);
		}
	}

	// The Concepts linked to the role, each with a form this generator has a role part for
	private Vector getConcepts(ImplementationGenerator gen, String roleName) throws CoComposeException
	{
		Vector concepts = new Vector();
		CompositeRole role = gen.getComposite().getRole(roleName);
		// A composite without this role yields an empty list, and the loops in apply then generate
		// nothing for that side.
		if (role == null) return concepts;
		for (Iterator nodes = gen.getModel().getLinkedNodes(role).iterator(); nodes.hasNext();) {
			Object node = nodes.next();
			// Linked nodes that are not concepts are skipped without error.
			if (!(node instanceof Concept)) continue;
			Concept concept = (Concept)node;
			boolean found = false;
			// Scans every role part and does not stop at the first match. A concept counts as
			// found when any part's concept form equals its form.
			for (Enumeration parts = gen.getRoleParts(roleName); parts.hasMoreElements();) {
				if (((ImplementationRolePart)parts.nextElement()).getConceptForm().equals(concept.getForm())) found = true;
			}
			if (!found) {
				throw new CoComposeException("No " + roleName + " role part for form "
					+ concept.getForm() + " of " + concept.getName(), concept);
			}
			// Concepts keep the order in which getLinkedNodes returns them, and that order fixes
			// the order of the generated members.
			concepts.add(concept);
		}
		return concepts;
	}

	// Inserts the members before the closing brace of the concept's class
	private void addMembers(GenerateImplementationVisitor v, Concept concept, String members)
		throws CoComposeException
	{
		String impl = v.getImpl(concept);
		// Takes the last '}' in the text as the end of the class body. A null or brace-free text
		// gives -1 and the error below.
		int end = (impl == null) ? -1 : impl.lastIndexOf('}');
		if (end < 0) {
			throw new CoComposeException("No class body to extend for " + concept.getName(), concept);
		}
		String body = impl.substring(0, end);
		// Example: "public class A {\n}\n" splits into "public class A {\n" and "}\n", so the
		// members land on their own lines. For "class A {}" a newline is added first. Repeated
		// calls for one concept append after the members already inserted.
		if (!body.endsWith("\n")) body += "\n";
		v.setImpl(concept, body + members + impl.substring(end));
	}
}
