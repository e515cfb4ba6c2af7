/*
 * Builds a Model from the SAX events of an XML design-model document. startElement sends each
 * known element name to a start helper, which creates solution roles, concepts, composites with
 * their roles and published parts, and links. It also sets up implementations, constraints and
 * translation priorities, and each concept is inserted into the model as soon as its element
 * starts. endElement closes these elements and hands the buffered text of GML, Comments and
 * Specification elements to whichever object mode_ names. The new* fields hold the latest object
 * of each kind, so nested child elements attach to the enclosing one. Implementation constraints
 * are kept in a table until DesignModel ends, because they name concepts by id and those concepts
 * may appear later in the document.
 */
package EDU.pelrivia.CoCompose.xml;

import EDU.auburn.VGJ.graph.GMLlexer;
import EDU.auburn.VGJ.graph.GMLobject;
import EDU.auburn.VGJ.graph.Node;
import EDU.auburn.VGJ.util.DPoint3;
import EDU.pelrivia.CoCompose.lang.AbstractConcept;
import EDU.pelrivia.CoCompose.lang.Composite;
import EDU.pelrivia.CoCompose.lang.CompositePartConcept;
import EDU.pelrivia.CoCompose.lang.CompositeRole;
import EDU.pelrivia.CoCompose.lang.Concept;
import EDU.pelrivia.CoCompose.lang.ConstrainedConcept;
import EDU.pelrivia.CoCompose.lang.Link;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.lang.PublishedConcept;
import EDU.pelrivia.CoCompose.lang.SolutionRole;
import EDU.pelrivia.CoCompose.translate.Implementation;
import EDU.pelrivia.CoCompose.translate.ImplementationGenerator;
import EDU.pelrivia.CoCompose.translate.SolutionPattern;
import EDU.pelrivia.CoCompose.util.CoComposeException;
import EDU.pelrivia.CoCompose.util.DefaultUniqueRealm;

import java.io.StringBufferInputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parsing state lives in fields and depends on events arriving in document order, so one instance
 * follows one document; the realm and constraint tables grow across the whole parse.
 */
public class ModelReader
      extends DefaultHandler {
    // constants
    public static final String XMLNAME_MODEL = "DesignModel";
    /**
     * Element names are compared with the qualified (raw) name in startElement and endElement, so
     * a namespace prefix such as "p:Concept" would not match and the element would be ignored.
     */
    public static final String XMLNAME_SOLROLE = "SolutionRole";
    public static final String XMLNAME_CONCEPT = "Concept";
    public static final String XMLNAME_COMPOSITE = "Composite";
    public static final String XMLNAME_ROLE = "CompositeRole";
    public static final String XMLNAME_PUBLISHED = "PublishedConcept";
    public static final String XMLNAME_LINK = "ConceptLink";
    public static final String XMLNAME_GML = "GML";
    public static final String XMLNAME_COMMENTS = "Comments";
    public static final String XMLNAME_SPEC = "Specification";
    public static final String XMLNAME_MULT = "Multiplicity";
    public static final String XMLNAME_SOLPATT = "SolutionPattern";
    public static final String XMLNAME_IMPLGEN = "ImplementationGenerator";
    public static final String XMLNAME_IMPL = "Implementation";
    public static final String XMLNAME_ICONT = "ImplementationContent";
    public static final String XMLNAME_ICONSTR = "ImplementationConstraint";
    public static final String XMLNAME_FORM = "ConceptForm";
    public static final String XMLNAME_PRIORITY = "TranslationPriority";
    public static final String XMLNAME_PRI_ITEM = "PriorityItem";

    /**
     * Records which object is open, so that endElement knows where a text element's content goes;
     * when a role or published part ends, the mode goes back to CREATING_COMPOSITE.
     */
    public static final int CREATING_NONE = 0;
    public static final int CREATING_SOLROLE = 1;
    public static final int CREATING_CONCEPT = 2;
    public static final int CREATING_COMPOSITE = 3;
    public static final int CREATING_ROLE = 4;
    public static final int CREATING_PUBLISHED = 5;
    public static final int CREATING_LINK = 6;

    /**
     * Records which text element is open; conceptChar and edgeChar switch on it, and PCDATA_NONE
     * matches no case, so its text is dropped.
     */
    public static final int PCDATA_NONE = 0;
    public static final int PCDATA_GML = 1;
    public static final int PCDATA_COMMENTS = 2;
    public static final int PCDATA_SPEC = 3;

    // state information
    protected int mode_ = CREATING_NONE;
    protected int pcdataMode_ = PCDATA_NONE;

    protected Model model;

    /**
     * The most recent object of each kind. These fields are not cleared when their element ends,
     * so later child elements such as Multiplicity, SolutionPattern or Implementation attach to
     * the last one started.
     */
    protected SolutionRole newSolutionRole_;
    protected Concept newConcept_;
    protected Composite newComposite_;
    protected CompositeRole newRole_;
    protected PublishedConcept newPublished_;
    protected Link newLink_;
    protected Implementation newImpl_;
    /**
     * The TargetLanguage of the open TranslationPriority; each PriorityItem pairs this value with
     * its own form.
     */
    protected String transPrior_;
    /**
     * The Concept id string of the open ImplementationConstraint, stored as text and resolved to a
     * node only in endModel.
     */
    protected String implConstrConceptID_;
    /**
     * A new Vector is created for each constraint, so each table entry owns its own list of forms.
     */
    protected Collection implConstrForms_;

    /**
     * The endpoints of the open link are kept because parseGML(String) rebuilds the Link from them
     * once the edge GML is read.
     */
    private Node linkHead_;
    private Node linkTail_;

    /**
     * The Language attribute of the open Specification, applied together with its text when the
     * element ends.
     */
    private String specLang_;

    // Character data before the first text element, such as indentation, goes here and is
    // dropped when a text element starts.
    private StringBuffer charData_ = new StringBuffer();

    /**
     * Maps each From name to one shared DefaultUniqueRealm, so Concepts and Composites that give
     * the same From share a single realm object.
     */
    private Hashtable realms_ = new Hashtable();
    private HashSet realmNames_ = new HashSet();
    /**
     * Maps each Implementation object to a table of concept id string to collection of forms,
     * filled by endImplementationConstraint and resolved in endModel.
     */
    private Hashtable constraintsTable_ = new Hashtable();

    public ModelReader(Model model_in) throws SAXException {
      if (model_in == null)
         throw new SAXException("Model cannot be null");
      this.model = model_in;
    }

    protected void startModel(Attributes attrs) throws Exception {
       this.model.setTargetLanguage(attrs.getValue("TargetLanguage"));
    }

    protected void startAbstractConcept(AbstractConcept concept, Attributes attrs)
          throws Exception {
       // The Id is set before insertNode, so the node enters the model under the id from the file;
       // a value that is not a number, such as "x1", makes parseInt throw, and startElement wraps
       // that in a SAXException.
       String IdString = attrs.getValue("Id");

       if (IdString != null) {
          int Id = Integer.parseInt(IdString);
          concept.setId(Id);
       }
       this.model.insertNode(concept);
       String name = attrs.getValue("Name");
       if (name != null)
          concept.setName(name);
       // PartOf is looked up when this element starts, so the referenced node must already have
       // been read; if that node is not a SolutionRole, the cast throws.
       String partOf = attrs.getValue("PartOf");
       if (partOf != null) {
          int partOfId = Integer.parseInt(partOf);
          concept.setPartOf((SolutionRole) model.getNodeFromId(partOfId));
       }
    }

    protected void startConstrainedConcept(ConstrainedConcept concept, Attributes attrs)
          throws Exception {
       // Id, insertion and name come first, and then the two constraint strings, which are null
       // when their attributes are absent.
       startAbstractConcept(concept, attrs);
       concept.setCompletenessConstraint(attrs.getValue("CompletenessConstraint"));
       concept.setCorrectnessConstraint(attrs.getValue("CorrectnessConstraint"));
    }

    protected void startSolutionRole(Attributes attrs) throws Exception {
       this.newSolutionRole_ = new SolutionRole();
       startAbstractConcept(newSolutionRole_, attrs);
       this.mode_ = CREATING_SOLROLE;
    }

    protected void startConcept(Attributes attrs) throws Exception {
       this.newConcept_ = new Concept();
       // The realm and form are set before startAbstractConcept inserts the node; a plain Concept
       // takes no completeness or correctness constraints.
       String from = attrs.getValue("From");
       if (from != null) {
          DefaultUniqueRealm realm;
          // The first Concept or Composite with From="lib" creates and caches the realm, and every
          // later one with From="lib" reuses the same object.
          if (realmNames_.contains(from)) {
             realm = (DefaultUniqueRealm) realms_.get(from);
          }
          else {
             realm = new DefaultUniqueRealm();
             realm.setName(from);
             realmNames_.add(from);
             realms_.put(from,realm);
          }
          this.newConcept_.setUniqueRealm(realm);
       }
       String form = attrs.getValue("Form");
       if (form != null)
          this.newConcept_.setForm(form);
       startAbstractConcept(this.newConcept_, attrs);
       this.mode_ = CREATING_CONCEPT;
    }

    protected void startComposite(Attributes attrs) throws Exception {
       this.newComposite_ = new Composite();
       String from = attrs.getValue("From");
       if (from != null) {
          DefaultUniqueRealm realm;
          if (realmNames_.contains(from)) {
             realm = (DefaultUniqueRealm) realms_.get(from);
          }
          else {
             realm = new DefaultUniqueRealm();
             realm.setName(from);
             realmNames_.add(from);
             realms_.put(from,realm);
          }
          this.newComposite_.setUniqueRealm(realm);
       }
       // A Composite goes through the constrained path, so it carries both constraint strings in
       // addition to the realm, Type and icon setting.
       startConstrainedConcept(this.newComposite_, attrs);
       String type = attrs.getValue("Type");
       if (type != null)
          this.newComposite_.setType(type);
       String iconOnly = attrs.getValue("ShowIconOnly");
       // Only the exact value "Yes" turns icon-only display on; "yes" or "No" leave it off.
       this.newComposite_.setShowIconOnly(iconOnly.equals("Yes"));
       this.mode_ = CREATING_COMPOSITE;
    }

    protected void startCompositePartConcept(CompositePartConcept concept, Attributes attrs)
          throws Exception {
       // The part is registered with newComposite_, the last composite started, before its own id
       // is set and it is inserted into the model.
       this.newComposite_.addPartConcept(concept);
       startConstrainedConcept(concept, attrs);
    }

    protected void startRole(Attributes attrs) throws Exception {
       this.newRole_ = new CompositeRole();
       startCompositePartConcept(this.newRole_, attrs);
       // With mode CREATING_ROLE, the text elements that follow go to the role until its end tag
       // sets the mode back to CREATING_COMPOSITE.
       this.mode_ = CREATING_ROLE;
    }

    protected void startPublished(Attributes attrs) throws Exception {
       this.newPublished_ = new PublishedConcept();
       startCompositePartConcept(this.newPublished_, attrs);
       // get public name
       String publicName = attrs.getValue("PublicName");
       if (publicName != null)
          this.newPublished_.setPublicName(publicName);
       this.mode_ = CREATING_PUBLISHED;
    }

    /**
     * Only "1" maps to MULT_ONE, and any other value keeps the defaults; for example,
     * LowerBound="1" and UpperBound="*" give ONE..MANY. The bounds go to newRole_, the last role
     * started.
     */
    protected void startMult(Attributes attrs) throws Exception {
      String low = attrs.getValue("LowerBound");
      String high = attrs.getValue("UpperBound");
      int lowBound = CompositeRole.MULT_ZERO;
      int highBound = CompositeRole.MULT_MANY;
      if (low.equals("1"))
        lowBound = CompositeRole.MULT_ONE;
      if (high.equals("1"))
        highBound = CompositeRole.MULT_ONE;
      this.newRole_.setMultLowerBound(lowBound);
      this.newRole_.setMultUpperBound(highBound);
    }

    protected void startSolutionPattern(Attributes attrs)
          throws Exception {
       // The solution pattern is attached to newComposite_, the latest composite.
       SolutionPattern solution = new SolutionPattern();
       solution.setFilename(attrs.getValue("Filename"));
       this.newComposite_.addSolution(solution);
    }

    protected void startImplementationGenerator(Attributes attrs)
          throws Exception {
       // The generator is attached to newComposite_, the latest composite.
       ImplementationGenerator implementation = new ImplementationGenerator();
       implementation.setLanguage(attrs.getValue("Language"));
       implementation.setFilename(attrs.getValue("Filename"));
       this.newComposite_.addImplementation(implementation);
    }

    protected void startImplementation(Attributes attrs)
          throws Exception {
       // Held in newImpl_ until the element ends; its content is set when ImplementationContent
       // ends, and the whole object goes to newConcept_ in endImplementation.
       this.newImpl_ = new Implementation();
       newImpl_.setLanguage(attrs.getValue("Language"));
       newImpl_.setConceptForm(attrs.getValue("ConceptForm"));
    }

    protected void startImplementationContent(Attributes attrs) {
       // Resetting the buffer here makes the content consist only of the text inside this element.
       this.charData_ = new StringBuffer();
    }

    protected void startImplementationConstraint(Attributes attrs) throws Exception {
       this.implConstrConceptID_ = attrs.getValue("Concept");
       this.implConstrForms_ = new Vector();
    }

    protected void startConceptForm(Attributes attrs) throws Exception {
       String form = attrs.getValue("Form");
       // Forms are collected in document order into the list created by the enclosing constraint.
       this.implConstrForms_.add(form);
    }

    /**
     * Merges into one inner table per Implementation object; a second constraint with the same
     * concept id replaces the earlier forms.
     */
    protected void endImplementationConstraint() {
       Hashtable implConstraints = (Hashtable) this.constraintsTable_.get(this.newImpl_);
       if (implConstraints == null)
          implConstraints = new Hashtable();
       implConstraints.put(this.implConstrConceptID_,this.implConstrForms_);
       this.constraintsTable_.put(this.newImpl_,implConstraints);
    }

    /**
     * Both ids are resolved immediately, so the two concepts must come before the link in the
     * document.
     */
    protected void startLink(Attributes attrs) throws Exception {
       // get link head and tail
       linkHead_ = model.getNodeFromId(
             Integer.parseInt(attrs.getValue("HeadConcept")));
       linkTail_ = model.getNodeFromId(
             Integer.parseInt(attrs.getValue("TailConcept")));

       // create new link object (no points)
       newLink_ = new Link(linkTail_, linkHead_, new DPoint3[0]);
       mode_ = CREATING_LINK;
    }

    protected void startPriority(Attributes attrs) throws Exception {
       this.transPrior_ = attrs.getValue("TargetLanguage");
    }

    protected void startPriorityItem(Attributes attrs) throws Exception {
       String form = attrs.getValue("ConceptForm");
       // Each item adds one (language, form) pair in document order, using the language taken from
       // the enclosing TranslationPriority.
       model.addTransPriority(this.transPrior_,form);
    }

    protected void startGML(Attributes attrs) {
       // Resetting the buffer and setting the mode together tell endElement which setter receives
       // the text collected until this element closes.
       this.charData_ = new StringBuffer();
       this.pcdataMode_ = PCDATA_GML;
    }

    protected void startComments(Attributes attrs) {
       this.charData_ = new StringBuffer();
       this.pcdataMode_ = PCDATA_COMMENTS;
    }

    protected void startSpec(Attributes attrs) {
       this.specLang_ = attrs.getValue("Language");
       this.charData_ = new StringBuffer();
       this.pcdataMode_ = PCDATA_SPEC;
    }

    protected void endImplementationContent() {
       // Surrounding whitespace from indentation is trimmed away.
       newImpl_.setContent(this.charData_.toString().trim());
    }

    protected void endImplementation() {
       // The implementation goes to newConcept_, the last plain Concept started, and never to a
       // Composite.
       newConcept_.addImplementation(newImpl_);
    }

    /**
     * Runs when DesignModel ends, so a constraint can name a concept that appears after it. For
     * example, Concept="7" with forms A and B gives {impl: {"7": [A, B]}}, and here node 7 is
     * fetched and impl.addConstraint(node7, [A, B]) is called.
     */
    protected void endModel() throws SAXException {
       Enumeration impls = this.constraintsTable_.keys();
       while (impls.hasMoreElements()) {
          Implementation impl = (Implementation) impls.nextElement();
          Hashtable implConstraints = (Hashtable) this.constraintsTable_.get(impl);
          Enumeration constraints = implConstraints.keys();
          while (constraints.hasMoreElements()) {
             String conceptID = (String) constraints.nextElement();
             Collection forms = (Collection) implConstraints.get(conceptID);
             AbstractConcept concept = (AbstractConcept) this.model.getNodeFromId(Integer.parseInt(conceptID));
             // A concept id that matches no node in the model aborts the parse with a
             // SAXException.
             if (concept == null)
                throw new SAXException(
                      "Could not retrieve concept with ID " + conceptID +
                      " when trying to add implementation constraint");
             else
                impl.addConstraint(concept,forms);
          }
       }
    }

    /**
     * Lexes the GML text, takes its "node" list, builds a graph Node from it and copies that
     * node's attributes into the concept; any failure is rethrown as a SAXException.
     */
    protected void parseGML(AbstractConcept concept, String gml) throws SAXException {
       // create input stream from string
       StringBufferInputStream stream = new StringBufferInputStream(gml);

       GMLlexer lexer = new GMLlexer(stream);
       try {
          GMLobject gmlObj = new GMLobject(lexer, null);
          GMLobject nodeGml = gmlObj.getGMLSubObject("node", GMLobject.GMLlist, false);

          Node newNode = new Node ( nodeGml );
          concept.copyAttributes(newNode);

       }
       catch (Exception exc) {
          throw new SAXException(exc);
       }
    }

    /**
     * Replaces newLink_ with a Link built from the "edge" list and the stored endpoints, and
     * endElement inserts that link when the link element ends.
     */
    protected void parseGML(String gml) throws SAXException {
       // create input stream from string
       StringBufferInputStream stream = new StringBufferInputStream(gml);

       GMLlexer lexer = new GMLlexer(stream);
       try {
          GMLobject gmlObj = new GMLobject(lexer, null);
          GMLobject edgeGml = gmlObj.getGMLSubObject("edge", GMLobject.GMLlist, false);
          newLink_ = new Link(linkTail_, linkHead_, edgeGml);
       }
       catch (Exception exc) {
          throw new SAXException(exc);
       }
    }

    /**
     * All three text kinds are trimmed; a Specification also receives the language that startSpec
     * saved.
     */
    protected void conceptChar(AbstractConcept concept) throws SAXException {
       switch (pcdataMode_) {
          case PCDATA_GML :
             parseGML(concept, charData_.toString().trim());
             break;
          case PCDATA_COMMENTS :
             concept.setComments(charData_.toString().trim());
             break;
          case PCDATA_SPEC :
             concept.setSpecification(this.charData_.toString().trim());
             concept.setSpecificationLang(this.specLang_);
             break;
       }
    }

    /**
     * Only GML is used inside a link, and its text is passed on untrimmed; Comments or
     * Specification text inside a link is dropped.
     */
    protected void edgeChar() throws SAXException {
       switch (pcdataMode_) {
          case PCDATA_GML :
             parseGML(charData_.toString());
             break;
       }
    }

    /**
     * Elements with no matching name are ignored. Any exception from a helper is printed and
     * rethrown as a SAXException, which stops the parse.
     */
    public void startElement(String uri, String local, String raw, Attributes attrs)
          throws SAXException {
       try {
          if (raw.equals(XMLNAME_MODEL))
             startModel(attrs);
          else if (raw.equals(XMLNAME_SOLROLE))
             startSolutionRole(attrs);
          else if (raw.equals(XMLNAME_CONCEPT))
             startConcept(attrs);
          else if (raw.equals(XMLNAME_COMPOSITE))
             startComposite(attrs);
          else if (raw.equals(XMLNAME_ROLE))
             startRole(attrs);
          else if (raw.equals(XMLNAME_PUBLISHED))
             startPublished(attrs);
          else if (raw.equals(XMLNAME_MULT))
            startMult(attrs);
          else if (raw.equals(XMLNAME_SOLPATT))
             startSolutionPattern(attrs);
          else if (raw.equals(XMLNAME_IMPLGEN))
             startImplementationGenerator(attrs);
          else if (raw.equals(XMLNAME_IMPL))
             startImplementation(attrs);
          else if (raw.equals(XMLNAME_ICONT))
             startImplementationContent(attrs);
          else if (raw.equals(XMLNAME_ICONSTR))
             startImplementationConstraint(attrs);
          else if (raw.equals(XMLNAME_FORM))
             startConceptForm(attrs);
          else if (raw.equals(XMLNAME_LINK))
             startLink(attrs);
          else if (raw.equals(XMLNAME_PRIORITY))
             startPriority(attrs);
          else if (raw.equals(XMLNAME_PRI_ITEM))
             startPriorityItem(attrs);
          else if (raw.equals(XMLNAME_GML))
             startGML(attrs);
          else if (raw.equals(XMLNAME_COMMENTS))
             startComments(attrs);
          else if (raw.equals(XMLNAME_SPEC))
             startSpec(attrs);
       }
       catch (Exception e) {
          e.printStackTrace();
          throw new SAXException(e);
       }
    }

    public void characters(char[] ch, int start, int length) {
       // All text is appended, including whitespace between elements, because the buffer is
       // cleared only when a text or content element starts.
       this.charData_.append(ch,start,length);
    }

    public void endElement(String uri, String local, String raw)
          throws SAXException {
       // Once a top-level concept closes, the mode returns to CREATING_NONE, and text elements
       // that follow no longer reach any concept.
       if (raw.equals(XMLNAME_SOLROLE) ||
           raw.equals(XMLNAME_CONCEPT) ||
           raw.equals(XMLNAME_COMPOSITE))
          mode_ = CREATING_NONE;
       else if (raw.equals(XMLNAME_ROLE) ||
                raw.equals(XMLNAME_PUBLISHED))
          mode_ = CREATING_COMPOSITE;
       else if (raw.equals(XMLNAME_LINK)) {
          try {
             // The link is inserted at its end tag, so the version rebuilt from GML is the one
             // that enters the model.
             model.insertLink(newLink_);
          }
          catch (CoComposeException exc) {
             throw new SAXException(exc);
          }
          mode_ = CREATING_NONE;
       }
       else if (raw.equals(XMLNAME_ICONT))
          endImplementationContent();
       else if (raw.equals(XMLNAME_IMPL))
          endImplementation();
       else if (raw.equals(XMLNAME_ICONSTR))
          endImplementationConstraint();
       else if (raw.equals(XMLNAME_GML) ||
                raw.equals(XMLNAME_COMMENTS) ||
                raw.equals(XMLNAME_SPEC)) {
          // Picks the open object by mode; with CREATING_NONE no case matches and the text is
          // dropped.
          switch (mode_) {
             case CREATING_SOLROLE :
                conceptChar(newSolutionRole_);
                break;
             case CREATING_CONCEPT :
                conceptChar(newConcept_);
                break;
             case CREATING_COMPOSITE :
                conceptChar(newComposite_);
                break;
             case CREATING_ROLE :
                conceptChar(newRole_);
                break;
             case CREATING_PUBLISHED :
                conceptChar(newPublished_);
                break;
             case CREATING_LINK :
                edgeChar();
                break;
          }
          // The mode is cleared so that a later text element needs its own start tag before its
          // content is used.
          pcdataMode_ = PCDATA_NONE;
       }
       else if (raw.equals(XMLNAME_MODEL))
          endModel();
    }
}
