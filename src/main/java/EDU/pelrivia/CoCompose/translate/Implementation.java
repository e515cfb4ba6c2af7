package EDU.pelrivia.CoCompose.translate;

import EDU.pelrivia.CoCompose.lang.AbstractConcept;
import EDU.pelrivia.CoCompose.lang.Composite;
import EDU.pelrivia.CoCompose.lang.CompositePartConcept;
import EDU.pelrivia.CoCompose.lang.Concept;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.lang.ModelVisitor;
import EDU.pelrivia.CoCompose.lang.SolutionRole;
import EDU.pelrivia.CoCompose.util.CoComposeException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implementation text for one concept form in one language. Concepts are referred to in the
 * content as "<Name>" tags. The object listens to each constraint concept, so renames rewrite
 * those tags and removals drop the constraint.
 */
public class Implementation implements PropertyChangeListener
{
	// XML tags
	private static final String XMLNAME_IMPLEMENTATION = "Implementation";
	private static final String XMLNAME_CONTENT = "ImplementationContent";
	// XML constraint tags
	private static final String XMLNAME_CONSTRAINTS = "ImplementationConstraints";
	private static final String XMLNAME_CONSTRAINT = "ImplementationConstraint";
	private static final String XMLNAME_FORM = "ConceptForm";

	//
	// FIELDS
	//

	// Target language
	private String language_ = new String();

	// Implementation content
	private String content_ = new String();

	// The ConceptForm to which this Implementation applies
	private String conceptForm_ = new String();

	// The owning Concept
	private Concept concept_ = null;

	// Dependencies with other (sub)concepts (constraints)
	// concept (AbstractConcept) -> forms (Collection (String))
	//	Indicates that the implementation depends on the implementation of concept
	//  having on of the specified forms
	private Hashtable constraints_ = new Hashtable();


	//
	// PRIVATE/PROTECTED METHODS
	//

	protected void constraintsToXML(DefaultHandler handler) throws SAXException
	{
		Hashtable constraints = getConstraints();

		// With no constraints the element is omitted entirely rather than written empty.
		if (constraints.size() < 1) return;

		handler.startElement(null, null, XMLNAME_CONSTRAINTS, null);

		for (Enumeration constr = constraints.keys(); constr.hasMoreElements();) {
			AbstractConcept concept = (AbstractConcept)constr.nextElement();

			AttributesImpl atts = new AttributesImpl();
			atts.addAttribute(null, null, "Concept", "IDREF", String.valueOf(concept.getId()));
			handler.startElement(null, null, XMLNAME_CONSTRAINT, atts);

			Collection conceptForms = (Collection)constraints.get(concept);
			for (Iterator conceptFs = conceptForms.iterator(); conceptFs.hasNext();) {
				String form = (String)conceptFs.next();

				atts = new AttributesImpl();
				atts.addAttribute(null, null, "Form", "CDATA", form);
				handler.startElement(null, null, XMLNAME_FORM, atts);
				handler.endElement(null, null, XMLNAME_FORM);
			}

			handler.endElement(null, null, XMLNAME_CONSTRAINT);
		}

		handler.endElement(null, null, XMLNAME_CONSTRAINTS);
	}

	/**
	 * Collects every "<oldname>" position for each key, then rebuilds the text in position order.
	 * With A->B, "x <A> y" gives "x B y" when withoutTag is true and "x <B> y" otherwise. Tags not
	 * in the table, and any source when the table is empty, are left unchanged.
	 */
	protected String stringReplace(String source, Hashtable nameTable, boolean withoutTag)
	{
		Hashtable occurrences = new Hashtable(); // index (Integer) -> name (String)
		String result = new String();

		SortedSet indexSet = new TreeSet();

		// Find all occurrences of the replace tags in source
		for (Enumeration names = nameTable.keys(); names.hasMoreElements();) {
			String oldname = (String)names.nextElement();
			String keyword = '<' + oldname + '>';
			// Find the first occurrence of the oldname in source
			int index = -1;
			while ((index = source.indexOf(keyword, index+1)) >= 0) {
				Integer indexObject = new Integer(index);
				// Add the occurrence to the occurrence hashtables
				occurrences.put(indexObject, oldname);
				indexSet.add(indexObject);			// Sorted indices
			}
		}

		// Now, substitute the replace tag in source by the new name for all tags found
		int previndex = 0;
		for (Iterator indexes = indexSet.iterator(); indexes.hasNext();) {
			Integer indexObject = (Integer)indexes.next();
			String oldname = (String)occurrences.get(indexObject);
			String newname = (String)nameTable.get(oldname);

			int index = indexObject.intValue();
			
			// Indices are visited in sorted order
			if (index > previndex) {
				result += source.substring(previndex, index);	// Copy source before index
			}
			if (withoutTag) {
				result += newname;	// Add newname (without tags) to result
			}
			else {
				result += '<' + newname + '>';	// Add replace keyword to result
			}
			// Skips the name plus its two angle brackets.
			previndex = index + oldname.length() + 2;	// Jump beyond the tag occurrence
		}
		result += source.substring(previndex);	// Add remaining part

		return result;
	}

	/**
	 * Only detaches the listeners; the constraints table itself is left as it is.
	 */
	protected void unsubscribeAll()
	{
		for (Enumeration concepts = getConstraints().keys(); concepts.hasMoreElements();) {
			AbstractConcept subject = (AbstractConcept)concepts.nextElement();
			subject.removePropertyChangeListener(this);
		}
	}

	// Find the local Concept corresponding with fromConcept in inModel
	protected AbstractConcept findLocalConcept(AbstractConcept fromConcept, Model inModel, AbstractConcept instantiatedBy)
		throws CoComposeException
	{
		AbstractConcept localConcept;

		if (fromConcept instanceof CompositePartConcept) {
			// If the parent of the concept was copied, find the equivalent CompositePartConcept
			AbstractConcept searchConcept = ((CompositePartConcept)fromConcept).getComposite();
			localConcept = searchLocalConcept(searchConcept, inModel, instantiatedBy);
			if (localConcept != null) localConcept = ((Composite)localConcept).getPartConcept(fromConcept.getName());
		} else {
			// If the concept itself was copied, find its copy
			localConcept = searchLocalConcept(fromConcept, inModel, instantiatedBy);
		}
		if (localConcept == null) {
			// Maybe the concept is bound in the current composite's model...?
			if (fromConcept instanceof SolutionRole) {
				localConcept = ((SolutionRole)fromConcept).getFilledBy();
			}
		}
		if (localConcept == null) if (inModel == fromConcept.getModel()) {
			// The concept itself belongs to the model
			localConcept = fromConcept;
		}

		return localConcept;
	}

	protected AbstractConcept searchLocalConcept(AbstractConcept fromConcept, Model inModel, AbstractConcept instantiatedBy)
		throws CoComposeException
	{
		AbstractConcept localConcept = null;
		int copyCount = 0;
		// Returns null when no candidate qualifies and throws when more than one does. A candidate
		// with an instantiatedBy set requires this implementation's concept and its
		// getCopiedFrom() to be non-null.
		Collection concepts = inModel.getAbstractConcepts(fromConcept);
		for (Iterator conceptsIt = concepts.iterator();
			 conceptsIt.hasNext(); ) {
			AbstractConcept thisConcept = (AbstractConcept)conceptsIt.next();
			// Check if a same named concept is created by the same concept
			if (thisConcept.getInstantiatedBy() != null) {
				if (fromConcept.getPartOf().equals(
					this.getConcept().getCopiedFrom().getPartOf())) {

					// Check if thisConcept is the copy of
					// fromConcept applied by the same concept as
					// this

					if (thisConcept.getInstantiatedBy().
						equals(instantiatedBy)) {
							
						localConcept = thisConcept;
						copyCount++;
					}
				}
				else {
					// fromConcept is not part of the same composite
					// as this implementation's concept and should be
					// a copy, so we just count on the fact that it is
					// indeed the local concept we're looking for
					localConcept = thisConcept;
					copyCount++;
				}
			}
			else {
				localConcept = thisConcept;
				copyCount++;
			}
			if (copyCount > 1) {
				throw new CoComposeException(
					"More than one " +
					"concept dependency " +
					"found in " +
					"implementation for "+
					getConcept().getName());
			}
		}
		return localConcept;
	}

	// Create a PropertyChangeEvent with source and name attribute
	public static PropertyChangeEvent CreateRenameEvent(AbstractConcept source, AbstractConcept target)
	{
		// Old and new values are public names, which propertyChange uses as the tag names to
		// rewrite.
		return new PropertyChangeEvent(source, "Name", source.getPublicName(), target.getPublicName());
	}

	//
	// PUBLIC METHODS
	//

	public String getLanguage()
	{
		return language_;
	}

	public void setLanguage(String language)
	{
		language_ = language;
	}

	public String getContent()
	{
		return content_;
	}
	
	/**
	 * Only tags naming this implementation's own concept or a constraint concept lose their
	 * brackets; other tags stay as written.
	 */
	public String getContentWithoutTags() {
		String content = getContent();
		AbstractConcept concept;

		Hashtable renameTable = new Hashtable();
		concept = getConcept();
		if (concept != null) {
			renameTable.put(concept.getName(), concept.getName());
		}
		for (Enumeration concepts = getConstraints().keys(); concepts.hasMoreElements(); ) {
			concept = (AbstractConcept)concepts.nextElement();
			renameTable.put(concept.getName(), concept.getName());
		}
		return stringReplace(content, renameTable, true);
	}
	
	public void setContent(String content)
	{
		content_ = content;
	}

	public String getConceptForm()
	{
		return conceptForm_;
	}

	public void setConceptForm(String conceptForm)
	{
		conceptForm_ = conceptForm;
	}

	public Concept getConcept()
	{
		return concept_;
	}

	public void setConcept(Concept concept)
	{
		concept_ = concept;
	}


	public void addConstraint(AbstractConcept concept, Collection conceptForms)
	{
		// An empty form collection adds neither a constraint nor a listener. A second call for the
		// same concept replaces its forms.
		if (!conceptForms.isEmpty()) {
			constraints_.put(concept, conceptForms);
			concept.addPropertyChangeListener(this);
		}
	}

	public void removeConstraint(AbstractConcept concept)
	{
		concept.removePropertyChangeListener(this);
		constraints_.remove(concept);
	}

	public void clearConstraints()
	{
		unsubscribeAll();
		constraints_.clear();
	}

	public Hashtable getConstraints()
	{
		return constraints_;
	}

	// Returns the model in which this implementation is applied
	public Model getModel()
	{
		Concept concept = getConcept();
		if (concept != null) return concept.getModel();
		else return null;
	}

	public void copyAttributes(Implementation fromImplementation)
	{
		setLanguage(fromImplementation.getLanguage());
		setConceptForm(fromImplementation.getConceptForm());
		setContent(fromImplementation.getContent());
	}

	public void copyConstraints(Implementation fromImplementation)
		throws CoComposeException
	{
		// Existing constraints are cleared and unsubscribed first. If a local concept is missing,
		// the exception leaves the constraints copied so far in place.
		Model model = this.getModel();
		Hashtable constraints = fromImplementation.getConstraints();

		clearConstraints();
		for (Enumeration constr = constraints.keys(); constr.hasMoreElements();) {
			AbstractConcept concept = (AbstractConcept)constr.nextElement();
			Collection forms = (Collection)constraints.get(concept);
			// Copied into a new Vector so the two implementations do not share one form list.
			Collection newForms = new Vector(forms);

			AbstractConcept localConcept;
			// getModel() is null only without a concept, so getConcept() below is non-null
			// whenever a model exists.
			if (model == null) {
				// Without a model the original concept is used
				localConcept = concept;
			}
			else {
				localConcept = findLocalConcept(concept, model, this.getConcept().getInstantiatedBy());
			}

			if (localConcept == null) {
				CoComposeException e = new CoComposeException("Could not find "+concept.getName()+" in the current model", concept);
				e.printStackTrace();
				throw e;
			}
			this.addConstraint(localConcept, newForms);
			// Rename the concept if necessary
			if (!localConcept.getPublicName().equals(concept.getPublicName())) {
				// Reuses the listener's rename logic, so tags using the original concept's public
				// name are rewritten to the local one.
				this.propertyChange(CreateRenameEvent(concept, localConcept));
			}
		}
	}

	// Implementation XML encoding
	public void toXML(DefaultHandler handler) throws SAXException
	{
		AttributesImpl atts = new AttributesImpl();
		atts.addAttribute(null, null, "Language", "CDATA", getLanguage());
		atts.addAttribute(null, null, "ConceptForm", "CDATA", getConceptForm());
		handler.startElement(null, null, XMLNAME_IMPLEMENTATION, atts);

		handler.startElement(null, null, XMLNAME_CONTENT, null);
		String content = getContent();
		handler.characters(content.toCharArray(), 0, content.length());
		handler.endElement(null, null, XMLNAME_CONTENT);

		constraintsToXML(handler);

		handler.endElement(null, null, XMLNAME_IMPLEMENTATION);
	}

	// Adapt all references to occurrences of other concepts (old names) in
	// this concept implementation to new corresponding names (other AbstractConcept)
	// and also adapt constraints in the same way
	public void adapt(Hashtable adapted)
	{
		// Adapt concept constraints
		Hashtable constraints = getConstraints();
		Hashtable localTable = new Hashtable(); // Local rename table which only contains
												// renames for constraints
		for (Enumeration oldConcepts = adapted.keys(); oldConcepts.hasMoreElements();) {
			AbstractConcept oldConcept = (AbstractConcept)oldConcepts.nextElement();
			AbstractConcept newConcept = (AbstractConcept)adapted.get(oldConcept);	
			if (constraints.containsKey(oldConcept)) {
				Collection forms = (Collection)constraints.get(oldConcept);
				// Removal comes first so the listener on the old concept is dropped. When old and
				// new are the same concept, the constraint is simply re-added.
				removeConstraint(oldConcept);
				addConstraint(newConcept, forms);
			}

			// Rename the old concept name if the new concept is a constraint
			if (constraints.containsKey(newConcept)) {
				localTable.put(oldConcept.getName(), ((AbstractConcept)adapted.get(oldConcept)).getName());
			}
		}
		// Adapt concept name occurrences in the implementation
		// using the table of renamed concepts
		String content = getContent();
		content = stringReplace(content, localTable, false);
		setContent(content);
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		AbstractConcept src = (AbstractConcept)evt.getSource();

		if (!(src instanceof AbstractConcept)) return;
		// The old value must equal the tag text for the rename to take effect. Brackets are kept
		// so later renames can still find the tag.
		if (evt.getPropertyName().equals("Name")) {
			// Update concept renaming in the concept implementation
			Hashtable renameTable = new Hashtable();
			renameTable.put(evt.getOldValue(), evt.getNewValue());

			String content = getContent();
			content = stringReplace(content, renameTable, false);	// Renames the tagged name in content
			setContent(content);
		}
		else if (evt.getPropertyName().equals("Removed")) {
			// A removed concept stops being a constraint, and its listener is detached.
			removeConstraint(src);
		}
	}

	public void accept(ModelVisitor visitor)
		throws CoComposeException
	{
		visitor.visitImplementation(this);
	}
}
