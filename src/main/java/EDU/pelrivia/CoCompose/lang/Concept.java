package EDU.pelrivia.CoCompose.lang;

import EDU.auburn.VGJ.graph.Node;
import EDU.pelrivia.CoCompose.CoCompose;
import EDU.pelrivia.CoCompose.translate.Implementation;
import EDU.pelrivia.CoCompose.util.CoComposeException;
import EDU.pelrivia.CoCompose.util.Logger;
import EDU.pelrivia.CoCompose.util.UniqueRealm;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Concept is the base class from which all
 * concepts that can be instantiated should be derived
 * (i.e. Composite)
 *
 */

public class Concept extends AbstractConcept
{
  /** Implementations tag in XML metamodel file */
  private static final String XMLNAME_IMPLEMENTATIONS = "Implementations";

  /**
   * Order matters: it is the output order in XML and the pairing order in copyConstraints.
   */
  private Vector        implementations_ = new Vector(); // Set of implementations
  private String        form_            = new String(); // Form clause
  private Implementation formImpl_       = null;

  /**
   * Write the implementations of this concept to XML
   *
   * @param handler  SAX DefaultHandler to which the XML is written
   * @exception throws SAXException
   * @see Concept::startXML
   */
  protected void implementationsToXML(DefaultHandler handler) throws SAXException
  {
    Enumeration implementations = getImplementations();
    // No Implementations element is written when there are none.
    if (!implementations.hasMoreElements()) return;
    handler.startElement(null, null, XMLNAME_IMPLEMENTATIONS, null);
    while (implementations.hasMoreElements())
    {
      Implementation implementation = (Implementation) implementations.nextElement();
      implementation.toXML(handler);
    }
    handler.endElement(null, null, XMLNAME_IMPLEMENTATIONS);
  }

  /**
   * Start the XML output for this concept as a child of any
   * element of the present node n
   *
   * @param handler  DefaultHandler to which the XML is written
   * @param element  Name of the XML tag that describes this element
   * @param atts  Extra attributes
   * @exception throws SAXException mal-formed handler
   */
  protected void startXML(DefaultHandler handler, String element, AttributesImpl atts) throws SAXException
  {
    if (atts == null) atts = new AttributesImpl();
    UniqueRealm realm = getUniqueRealm();
    Model model = getModel();
    // From is written only when the concept's realm differs from its model.
    if (realm != null && realm != model) atts.addAttribute(null, null,
                   "From", "CDATA", realm.getName());
    String form = this.getForm();
    if (form.length() > 0) atts.addAttribute(null, null, "Form", "CDATA", form);
    super.startXML(handler, element, atts);
    // Written after the superclass has opened the element, so the implementations become its
    // children.
    implementationsToXML(handler); // Implementations
  }

  /**
   * Set label for this concept (also showing from and as clauses, if present)
   */
  public synchronized void setLabel()
  {
    UniqueRealm realm = getUniqueRealm();
    Model model = getModel();
    String form = getForm();
    String namespace = new String();
    // Set name space if different from model
    if (realm != null && realm != model)
    {
      namespace = "\\n(from " + realm.getName();
      // The 16-character limit includes the eight-character prefix \n(from , so only eight
      // characters of the realm name remain. E.g. a realm LongRealmName gives \n(from
      // LongReal...).
      if (namespace.length() > 16)
        namespace = namespace.substring(0,16) + "...";
      namespace += ")";
    }
    if (form.length() > 0) form = "\\n(as " + form + ")";
    super.setLabel();
    setLabel(getLabel() + namespace + form);
  }


  // ---------- Public methods ----------

  /**
   * Add implementation to this concept
   *
   * @param implementation  Implementation for concept to add
   * @see Concept::insertImplementation
   */
  public void addImplementation(Implementation implementation)
  {
    implementations_.add(implementation);
    // Each added implementation is registered as a change listener and pointed back to this
    // concept; removeImplementation undoes both.
    changeListeners.add(implementation);
    implementation.setConcept(this);
  }

  /**
   * Insert implementation for this concept
   *
   * @param implementation  Implementation
   * @param index  Position to insert new implementation
   * @see Concept::addImplementation
   */
  public void insertImplementation(Implementation implementation, int index)
  {
    implementations_.insertElementAt(implementation, index);
    changeListeners.add(implementation);
    implementation.setConcept(this);
  }

  /**
   * Remove implementation for this concept
   *
   * @param implementation Implementation
   * @see Concept::getImplementations
   */
  public void removeImplementation(Implementation implementation)
  {
    implementation.setConcept(null);
    changeListeners.remove(implementation);
    implementations_.remove(implementation);
  }

  /**
   * Get implementations for this concept
   *
   * @return  Implementations
   * @see Concept::getImplementationCount
   */
  public Enumeration getImplementations()
  {
    return implementations_.elements();
  }

  /**
   * Get implementations for this concept in a specific language
   * or one of its super languages
   *
   * @return  Implementations
   * @see Concept::getImplementationCount
   */
  public Enumeration getImplementations(String language)
  {
    // For each implementation, walks the super-language chain of the requested language, which has
    // to end in null. Results keep the order of implementations_, not the closeness of the
    // language match.
    Vector langImplementations = new Vector();
    Enumeration implementations = implementations_.elements();
    while (implementations.hasMoreElements())
    {
      Implementation implementation = (Implementation)implementations.nextElement();
      String thisLanguage = language;
      while (thisLanguage != null)
      {
          // An implementation is added once for every language in the chain equal to its own.
          if (implementation.getLanguage().equals(thisLanguage)) langImplementations.add(implementation);
          thisLanguage = CoCompose.getSuperLanguage(thisLanguage);
      }
    }
    return langImplementations.elements();
  }

  /**
   * Get implementationCount count for this concept
   *
   * @return Number of implementationCount
   * @see Concept::getImplementations
   */
  public int getImplementationCount()
  {
    return implementations_.size();
  }

  /**
   * Get decomposition form
   * @return formal clause
   */
  public String getForm() { return form_; }

  /**
   * Set decomposition form
   * @param form formal clause
   */
  public void setForm(String form) { form_ = form; setLabel(); }


  /**
   * Copy the attributes of given concept to those of this concept,
   * including copies of its implementations
   *
   * @param  fromConcept  Concept to copy from
   */
  public void copyAttributes(Concept fromConcept)
  {
    super.copyAttributes(fromConcept);
    // Add implementations attributes
    Enumeration implementations = fromConcept.getImplementations();
    while (implementations.hasMoreElements())
    {
      Implementation thisImplementation = (Implementation) implementations.nextElement();
      // Implementations are copied, not shared, and are appended after any the concept already
      // has.
      Implementation implementationCopy = new Implementation();
      implementationCopy.copyAttributes(thisImplementation);
      this.addImplementation(implementationCopy);
    }
    // Update label
    setLabel();
  }

  /**
   * Copy the constraints of given concept to those of this concept,.
   *
   * @param  fromConcept  Concept to copy from
   */
  public void copyConstraints(Concept fromConcept) throws CoComposeException
  {
    Enumeration fromImpls = fromConcept.getImplementations();
    Enumeration impls = this.getImplementations();
    // Implementations are paired by position; extras in the longer list are left untouched.
    while (impls.hasMoreElements() && fromImpls.hasMoreElements())
    {
      Implementation impl = (Implementation) impls.nextElement();
      Implementation fromImpl = (Implementation) fromImpls.nextElement();
      impl.copyConstraints(fromImpl);
    }
  }

  public Set getNeighbourConcepts(Logger logger) throws Exception
  {
    HashSet neighbours = new HashSet();
    Model model = getModel();
    logger.log("Retrieving neighbour concepts for " + getName() );
    logger.incLogLevel();
    try
    {
      // Checked inside try so that the finally block still lowers the log level.
      if (model == null) {logger.log("Error: model not set for " + getName()); throw new Exception("Model not set for "+getName()); }
      for (int child = firstChild(); child >= 0; child = nextChild())
      {
        Node node = model.getNodeFromIndex(child);
        Composite composite = null;
        // A role stands for its composite; other kinds of children are skipped.
        if (node instanceof Composite) composite = (Composite) node;
        else if (node instanceof CompositeRole) composite = ((CompositeRole)node).getComposite();
        if (composite != null)
        {
          Collection linkedNodes = model.getLinkedNodes(composite);
          Iterator links = linkedNodes.iterator();
          while (links.hasNext())
          {
             Node subNode = (Node)links.next();
             // This concept is excluded, and the set drops duplicates reached through several
             // composites.
             if (subNode instanceof Concept && !subNode.equals(this))
             {
               neighbours.add(subNode);
	       logger.log("Neighbour " + ((Concept)subNode).getName() + " added");
             }
          }
        }
      }
    }
    finally
    {
      // Balances incLogLevel on every exit, including exceptions.
      logger.decLogLevel();
    }
    return neighbours;
  }

  @Override
  public void accept(ModelVisitor visitor) throws CoComposeException
  {
    // General visitor methods run before visitConcept, so more general types are visited first.
    super.accept(visitor);
    visitor.visitConcept(this);
  }
}
