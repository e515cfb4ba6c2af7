package EDU.pelrivia.CoCompose.lang;

import EDU.auburn.VGJ.graph.GMLobject;
import EDU.auburn.VGJ.graph.Graph;
import EDU.auburn.VGJ.graph.Node;
import EDU.auburn.VGJ.util.DPoint3;
import EDU.pelrivia.CoCompose.CoCompose;
import EDU.pelrivia.CoCompose.translate.AppliedPatterns;
import EDU.pelrivia.CoCompose.util.CoComposeException;
import EDU.pelrivia.CoCompose.util.DefaultUniqueRealm;
import EDU.pelrivia.CoCompose.util.UniqueRealm;
import EDU.pelrivia.CoCompose.xml.ModelReader;

import java.awt.Point;
import java.io.File;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * CoCompose software design model.
 * A Model consists of concepts and links between them. Concepts can be instances
 * of atomic Concept or aggregate Composite. Composites contain part-concepts.
 */
 

public class Model extends Graph implements UniqueRealm, Cloneable
{
    
    
    private static boolean setValidation = false;
    private static boolean   setNameSpaces = true;
    private static boolean   setSchemaSupport = true;
    private static boolean   setSchemaFullSupport = false;

    /** system id of the XML CoCompose specification */
    private final static String XMLFILE_SYSTEM = "dtd/DesignModel.dtd";
    /** XML element types */
    private static final String XMLNAME_MODEL = "DesignModel";
    private static final String XMLNAME_CONCEPTS = "Concepts";
    private static final String XMLNAME_ROLECONC = "SolutionRoles";
    private static final String XMLNAME_COMPOSITES = "Composites";
    private static final String XMLNAME_LINKS = "ConceptLinks";
    private static final String XMLNAME_LINK = "ConceptLink";
    private static final String XMLNAME_GML = "GML";
    
    /** XML element types */
    private static final String XMLNAME_PRIORITS = "TranslationPriorities";
    private static final String XMLNAME_PRIORITY = "TranslationPriority";
    private static final String XMLNAME_PRI_ITEM = "PriorityItem";

    /** SAX parser class used to read models */
    private static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";

    /**
     * Pending node for the next call of insertNode(); cleared after use.
     */
    private Node insertNode_;


    /** list of unique ids belonging to this model */
    private HashSet uniqueIds_ = new HashSet();

    /** whether to align positions to a grid */
    private boolean alignToGrid_ = true;

    /** number of nodes that do not belong to a composite */
    private int freeNodeCount_ = 0;

    /** target language of this model */
    private String targetLanguage_ = new String();

    /** name of this model */
    private String name_ = new String();
    
    /** table of priority orders for translation to several languages:
        key = language; value = Vector of Strings in order of importance */
    private Hashtable transPriority_ = new Hashtable();
    
    /** list of Patterns that were applied to translate this solution */
    private AppliedPatterns appliedPatterns = new AppliedPatterns();
    
    /** determines whether AbstractConcept names are unique in this Model */
    protected UniqueRealm typeRealm = new DefaultUniqueRealm();

    /** list with edges */
    private Hashtable links_ = new Hashtable();
    
    /**
     * AbstractConcepts in insertion order, searched by the lookup methods.
     */
    private Vector concepts_ = new Vector();

    public Model() {
    }

    /**
     * Create a new CoCompose model and read it from file (project file).
     * @param uri       the system identifier (file:/... for local files)
     * @param name      this Model's name
     */
    public Model(String uri, String name) throws CoComposeException {
        this();
        setName(name);

        XMLReader parser;
        try {
            // The parser is loaded by class name, so Xerces must be on the class path. Validation
            // is off; namespaces and schema support are on.
            parser = (XMLReader) Class.forName(DEFAULT_PARSER_NAME).newInstance();
            parser.setFeature("http://xml.org/sax/features/validation", setValidation);
            parser.setFeature("http://xml.org/sax/features/namespaces", setNameSpaces);
            parser.setFeature("http://apache.org/xml/features/validation/schema", setSchemaSupport);
            parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", setSchemaFullSupport);
            // External entities are not resolved while reading a model file.
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            parser.setContentHandler(new ModelReader(this));
            // Backslashes become forward slashes so that Windows paths form a usable system id.
            parser.parse(
                uri.replace('\\','/')
            );
        } catch (Exception e) {
            // Only the message is kept; the cause is not chained.
            throw new CoComposeException(e.getMessage());
        }
    }


    /**
     * Turns the DTD path into a path relative to the model file's folder by adding one "../" per
     * separator in the model path after the working-directory prefix. Example: with working
     * directory /home/u and model /home/u/a/b.xml, the remainder is "/a/b.xml", which gives
     * "../dtd/DesignModel.dtd". A null modelPath returns the system id unchanged.
     */
    protected static String SystemPath(String systemId, String modelPath) {
        if (modelPath == null) {
            return systemId;
        }

        File appPath = new File("");
        String path = appPath.getAbsolutePath();

        // Precondition: modelPath starts with the working-directory path; a shorter path makes
        // substring throw.
        String relativeUri = modelPath.substring(path.length());

        String pathPrefix = new String();
        int separatorIndex = 0;
        // The search starts at index 1, so the leading separator of the remainder is not counted.
        while ((separatorIndex = relativeUri.indexOf(File.separatorChar, separatorIndex+1)) > -1) {
            pathPrefix += "../";
        }

        systemId = pathPrefix+systemId;
        return systemId;
    }


    protected void linkToXML(DefaultHandler handler, Link link) throws SAXException {
        AttributesImpl linkAtts = new AttributesImpl();
        // Ends are written as IDREFs to concept ids, so those concepts must be written in the same
        // document.
        linkAtts.addAttribute(null, null, "HeadConcept", "IDREF", String.valueOf(link.head().getId()));
        linkAtts.addAttribute(null, null, "TailConcept", "IDREF", String.valueOf(link.tail().getId()));
        handler.startElement(null, null, XMLNAME_LINK, linkAtts);

        handler.startElement(null, null, XMLNAME_GML, null);
        GMLobject gml = new GMLobject("edge", 3);
        link.setGMLvalues(gml);
        String gmlString = gml.toString(0);
        handler.characters(gmlString.toCharArray(), 0, gmlString.length());
        handler.endElement(null, null, XMLNAME_GML);

        handler.endElement(null, null, XMLNAME_LINK);
    }


    /**
     * Check whether an edge is illegal:<br>
     * - the edge must relate two distinct entities<br>
     * - a part-concept cannot be linked to its own composite or to another
     *   part-concept of the same composite.
     * @param link  an edge
     * @return check result
     */
    protected boolean newLinkOk(Link link) {
        Node    head = link.head();
        Node    tail = link.tail();

        if (head.equals(tail))
            return false;

        boolean headIsComposite = false;
        boolean headIsPart = false;

        if (! (headIsComposite = head instanceof Composite))
            headIsPart = (head instanceof CompositePartConcept);

        boolean tailIsComposite = false;
        boolean tailIsPart = false;

        if (! (tailIsComposite = tail instanceof Composite))
            tailIsPart = (tail instanceof CompositePartConcept);

        Composite composite;

        if (headIsPart) { // is always Concept (thus not Composite)
            // The tail's composite is asked whether it also holds the head, that is, whether both
            // are parts of the same composite.
            if (tailIsPart) { // head and tail must not be part-concepts in the same composite
                composite = ((CompositePartConcept) tail).getComposite();
                if(composite.hasPartConcept((CompositePartConcept) head)) { return false; }
                }
            else if (tailIsComposite) { // head must not be a part-concept of tail
                composite = (Composite) tail;
                if (composite.hasPartConcept((CompositePartConcept) head)) { return false; }
                }
            }

        else if (tailIsPart) { // is always Concept (thus not Composite)
            if (headIsPart) { // head and tail must not be part-concepts in the same composite
                composite = ((CompositePartConcept) head).getComposite();
                if (composite.hasPartConcept((CompositePartConcept) tail)) { return false; }
                }

            else if (headIsComposite) { // tail must not be a part-concept of head
                composite = (Composite) head;
                if (composite.hasPartConcept((CompositePartConcept) tail)) { return false; }
                }
            }

        return true;
    }

    
    /**
     * Check the correctness constraints of the link's head and tail.
     * The link is removed if a check fails.
     */
    protected void applyCorrectnessConstraint(Link link) throws CoComposeException {
        Node head = link.head();
        Node tail = link.tail();
        
        // The head is checked first; if it fails, the tail is not checked.
        if (head instanceof ConstrainedConcept) {
            try {
                ((ConstrainedConcept)head).checkCorrectness();
            } catch (CoComposeException e) {
                removeEdge(link);
                throw e;
            }
        }
    
        if (tail instanceof ConstrainedConcept) {
            try {
                ((ConstrainedConcept)tail).checkCorrectness();
            } catch (CoComposeException e) {
                removeEdge(link);
                throw e;
            }
        }
    }
    
    
    /**
     * Link a node to one or more other nodes.
     * @param node  the node to link
     * @param nodes A Collection of nodes. Can be empty, in which case nothing is inserted.
     * @throws CoComposeException if one of the links is illegal
     */
    public void linkNodes(Node node, Collection nodes) throws CoComposeException {
        
        Iterator nodesIt = nodes.iterator();
        while (nodesIt.hasNext()) {
            Node otherNode = (Node) nodesIt.next();
            insertLink(new Link(node, otherNode, new DPoint3[0]));
        }        
    }


    /**
     * Insert link into the graph. The edge endpoints must of course be
     * part of the graph. If head and tail differ, the link
     * is inserted both ways. Note that this works differently than Graph.
     * @param link The edge to insert.
     * @see Node
     * @see Graph#insertEdge
     * @see #linkNodes
     */
    public synchronized void insertLink(Link link) throws CoComposeException {
        
        // An illegal link leaves the graph unchanged; the exception names both labels.
        if (newLinkOk(link)) {
            int indexA = link.tail().getIndex();
            int indexB = link.head().getIndex();

            // Any existing edge between the two nodes is dropped first, so linking them again
            // replaces the old link instead of adding a second one.
            removeEdge(indexA,indexB);
            link.tail().setChild(indexB);
            link.head().setChild(indexA);

            // The key is (tail index, head index); the reverse entry below uses the swapped key,
            // so both lookup directions find a link.
            Point index = new Point(indexA,indexB);
            links_.put(index,link);
            edges_.put(index,link);

            DPoint3[] points = link.points();
            if(indexA != indexB) {
                int length = points.length;
                // The reverse link gets the bend points in reverse order, so it follows the same
                // route from the other end.
                DPoint3[] reverse_points = new DPoint3[length];
                for (int i=0;i<length;i++) {
                    reverse_points[i] = points[length - 1 - i];
                }
                index = new Point(indexB,indexA);
                Link reverse = new Link(link.head(),link.tail(),reverse_points);
                links_.put(index,reverse);
                edges_.put(index,reverse);
            }

            // The constraints run after insertion so that each concept sees the new link; on
            // failure the link is removed again and the message gets the prefix "Illegal link: ".
            try {
                applyCorrectnessConstraint(link);
            } catch (CoComposeException e) {
                throw new CoComposeException("Illegal link: " + e.getMessage(), e);
            }
            
        } else {
            throw new CoComposeException("Link from "
                + link.head().getLabel()
                + " to " + link.tail().getLabel()  + " is illegal");
        }
    }


    /**
     * Both directions are removed from links_ because insertLink stores two entries per link.
     */
    public void removeEdge(int Node1,int Node2){
        links_.remove(new Point(Node1,Node2));
        links_.remove(new Point(Node2,Node1));
        super.removeEdge(Node1,Node2);
    }


    
    public void saveStates() {
        Node tmpnode;
        for (tmpnode=firstNode(); tmpnode!=null; tmpnode=nextNode(tmpnode)) {
                tmpnode.saveState();
        }
        
        // getLinks yields one entry per pair, so reverse entries are not saved.
        for (Enumeration links = getLinks(); links.hasMoreElements();) {
            ((Link) links.nextElement()).saveState();
        }

    }
    
    
    public boolean getAlignToGrid() {
        return alignToGrid_;
    }
    
    
    public void setAlignToGrid(boolean align) {
        alignToGrid_ = align;
    }
    
    public void setInsertNode(Node node_in){
    	insertNode_=node_in;
    }

    
    /**
     * Uses the node set by setInsertNode, or a fresh Node. It is cleared afterwards, so a second
     * call never reuses it.
     */
    public int insertNode(){
    	if (insertNode_==null) insertNode_=new Node();
    	int index=insertNode(insertNode_);
    	setInsertNode(null);
    	return index;
    }
  
    
    public synchronized int insertNode(Node node){
        if(node instanceof AbstractConcept){
            // A realm the concept already has is kept; only concepts without one get this model as
            // realm.
            if(((AbstractConcept) node).getUniqueRealm() == null)
                ((AbstractConcept) node).setUniqueRealm(this);
            ((AbstractConcept) node).setModel(this);

            // Every composite shares this model's typeRealm, so type names are checked across all
            // of them.
            if (node instanceof Composite)
                ((Composite) node).setTypeUniqueRealm(typeRealm);

            concepts_.add(node);
        }

        // Part concepts go after the highest index in use and do not count as free nodes. All
        // other nodes count toward freeNodeCount_.
        if(node instanceof CompositePartConcept)
            nodeList_.addNodeAt(node, nodeList_.highestIndex() + 1);
        else {
            nodeList_.addNode(node);
            freeNodeCount_++;
        }
        
        Integer nodeId = node.getIdObject();
        // A node without an id gets the lowest unused id. After registering, lastTopId_ is
        // recomputed from 0. Example: ids {0,1,3} give lastTopId_ = 2.
        if(nodeId==null){
        	node.setId(lastTopId_);
        	nodeId=node.getIdObject();
        }
        idHash_.put(nodeId, node);
        
        lastTopId_=0;
        while(idHash_.containsKey(new Integer(lastTopId_)))lastTopId_++;

        // Parts are inserted after their composite, so they get the next free indexes.
        if(node instanceof Composite) {
            Enumeration concepts = ((Composite) node).getPartConcepts();
            while (concepts.hasMoreElements()) {
                insertNode((CompositePartConcept)concepts.nextElement());
            }
        }

        return(node.getIndex());
    }


    public synchronized void removeNode(int n){
        Node thisNode = nodeFromIndex(n);

        // A part is first taken out of its composite. Parts do not change freeNodeCount_, matching
        // insertNode.
        if(thisNode instanceof CompositePartConcept) {
            Composite composite = ((CompositePartConcept)thisNode).getComposite();
            composite.removePartConcept((CompositePartConcept)thisNode);
            }

        else if (thisNode instanceof Composite) {
            // The enumeration is fetched again after every removal instead of being advanced,
            // because the part list changes while parts are removed.
            Enumeration concepts = ((Composite)thisNode).getPartConcepts();
            while (concepts.hasMoreElements()) {
                removeNode((CompositePartConcept) concepts.nextElement());
                concepts = ((Composite)thisNode).getPartConcepts();
            }
            
            freeNodeCount_--;
            }

        else {
            freeNodeCount_--;
            }

        if(thisNode instanceof AbstractConcept){
            ((AbstractConcept) thisNode).unRegister();
            ((AbstractConcept) thisNode).setModel(null);
        }
        concepts_.remove(thisNode);

        super.removeNode(n);
    }

    public void removeNodeFromId(int id) {
        Node thisNode = getNodeFromId(id);
        removeNode(thisNode);
    }
    
    public synchronized void replaceNode(int n, Node node) throws CoComposeException {
        Node thisNode = nodeFromIndex(n);

        // An index with no node is ignored.
        if(thisNode == null) return;
        
        // The neighbours are collected before removal, because removing the node also drops its
        // links.
        Collection nodes = getLinkedNodes(thisNode);

        // Links are restored only after the new node is inserted. If one link is illegal,
        // linkNodes stops there and earlier links stay.
        removeNode(n);
        insertNode(node);
        
        linkNodes(node, nodes);
    }

    
    /**
     * Retrieve the current Enumeration of edges stored in this graph.
     * Each element of the returned Enumeration is a <em>Link</em> Object.
     * @return Returns the current Enumeration of edges stored in this graph.
     * @see Link
     * @see #getLinks(Object)
     */
    public Enumeration getLinks() {
        // Only entries whose tail index is not above the head index are returned, so a pair stored
        // in both directions is normally reported once.
        Enumeration allLinks = links_.elements();
        Vector links = new Vector();
        while (allLinks.hasMoreElements()) {
            Link thisLink = (Link)allLinks.nextElement();
            if (thisLink.tail().getIndex() <= thisLink.head().getIndex()) {
                links.add(thisLink);
            }
        }
        
        return links.elements();
    }

    /**
     * Retrieve the Enumeration of edges attached to the given object in this graph.
     * Each returned edge is a <em>Link</em> Object.
     * @param node The Object to check for.
     * @return Returns the Enumeration of edges attached to the given object
     * in this graph.
     * @see Link
     * @see #getLinks()
     */
    public Enumeration getLinks(Object node) {
        Enumeration links = getLinks();
        Vector connectedLinks = new Vector();

        while (links.hasMoreElements()) {
            Link thisLink = (Link)links.nextElement();
            if (thisLink.head().equals(node) || thisLink.tail().equals(node)) {
                connectedLinks.add(thisLink);
            }
        }
        
        return connectedLinks.elements();
    }

    public AbstractConcept getAbstractConcept(String name, String namespace) {

        for(int i = 0; i < concepts_.size(); i++){
            AbstractConcept concept = (AbstractConcept) concepts_.get(i);

            String cname = concept.getName();
            String realm = concept.getUniqueRealm().getName();

            // A concept matches by its own name and realm or, if published, by its public name and
            // realm. The first match in insertion order wins.
            if(cname.equals(name) && realm.equals(namespace)) return concept;

            if(concept instanceof PublishedConcept){
                cname = ((PublishedConcept) concept).getPublicName();
                realm = ((PublishedConcept) concept).getPublicUniqueRealm().getName();
                if(cname.equals(name) && realm.equals(namespace)) return concept;
            }
        }
        return null;
    }

    public Collection getAbstractConcepts(AbstractConcept copiedFrom) {
        Collection concepts = new HashSet();

        for(int i = 0; i < concepts_.size(); i++){
            AbstractConcept concept = (AbstractConcept) concepts_.get(i);
            // Matches by identity, not equals.
            if (concept.getCopiedFrom() == copiedFrom) concepts.add(concept);
        }
        
        return concepts;
    }
    
    
    public Collection getAbstractConcepts(AbstractConcept copiedFrom, UniqueRealm inRealm) {
        Collection concepts = new HashSet();

        for(int i = 0; i < concepts_.size(); i++){
            AbstractConcept concept = (AbstractConcept) concepts_.get(i);
            if (
                concept.getCopiedFrom() == copiedFrom
                && concept.getUniqueRealm() == inRealm
            ) {
                concepts.add(concept);
            }
        }
        
        return concepts;
    }

    public Collection getAbstractConcepts() {
        // Returns the internal Vector itself, so changes by the caller change the model.
        return concepts_;
    }


    /**
     * Add a priority for the language form to use for translation to targetLanguage.
     * @param language      target language
     * @param form          language form to use for this target language
     */
    public void addTransPriority(String language, String form) {
        Vector priorityList = (Vector) transPriority_.get(language);
        if (priorityList == null) {
            priorityList = new Vector();
            transPriority_.put(language, priorityList);
        }

        priorityList.add(form);
    }


    public void insertTransPriority(String language, String form, int index) {
        Vector priorityList = (Vector) transPriority_.get(language);
        if (priorityList == null) {
            priorityList = new Vector();
            transPriority_.put(language, priorityList);
        }

        // The index must be between 0 and the list size; for a language with no list yet only 0 is
        // valid.
        priorityList.insertElementAt(form, index);
    }
    

    public void removeTransPriority(String language, String form) {
        Vector priorityList = (Vector) transPriority_.get(language);
        if (priorityList != null) {
            // Removes only the first occurrence. An emptied list stays in the table, so the
            // language is still listed, is written as an empty priority, and stops any fallback to
            // its super language.
            priorityList.remove(form);
        }
    }
    
    
    /**
     * Remove all priorities.
     */
    public void clearTransPriorities() {
        transPriority_.clear();
    }
    
    
    /**
     * Get the language forms to use for translation to the specified language,
     * falling back to its super languages.
     * @param language      target language
     * @return Ordered priorities according to the Enumeration interface or an empty Enumeration
     */
    public Enumeration getTransPriorities(String language) {
        Vector priorityList = null;
        
        // Walks up the super languages until one has a list, and stops when there is no super
        // language. The live Vector's elements are returned; an empty enumeration means nothing
        // was found.
        while (language != null && priorityList == null) {
            priorityList = (Vector) transPriority_.get(language);
            language = CoCompose.getSuperLanguage(language);
        }
        
        if (priorityList == null) {
            priorityList = new Vector();
        }
        
        return priorityList.elements();
    }
    
    
    /**
     * Get the languages for which translation priorities are defined.
     * @return Enumeration of Strings
     */
    public Enumeration getTransLanguages() {
        return transPriority_.keys();
    }
    
    
    public void copyTransPriorities(Model from) {
        String language, form;
        
        // Forms are appended without clearing, so copying twice duplicates them. Each language
        // copied has its own list, so no super-language fallback applies.
        for (Enumeration languages = from.getTransLanguages(); languages.hasMoreElements();) {
            language = (String) languages.nextElement();
            for (Enumeration priorities = from.getTransPriorities(language); priorities.hasMoreElements();) {
                form = (String) priorities.nextElement();
                addTransPriority(language, form);
            }
        }
    }
    

    public void toXML(DefaultHandler handler, boolean selectedOnly, String path) throws SAXException {
        Node thisNode;
        Link thisLink;
        
        Vector concepts = new Vector();
        Vector roleConcepts = new Vector();
        Vector composites = new Vector();

        AttributesImpl atts = new AttributesImpl();

        String systemId = SystemPath(XMLFILE_SYSTEM, path);
        thisNode = firstNode();

        // Skip to the first selected node.
        if (selectedOnly) {
            while (thisNode != null && !thisNode.getSelected()) {
                thisNode = nextNode(thisNode);
            }
        }
        // Composite is tested first and SolutionRole before Concept, so each node goes to only one
        // section. Nodes of other types are not written.
        while(thisNode != null) {
            if (!selectedOnly || thisNode.getSelected()) {
                if(thisNode instanceof Composite)
                    composites.add(thisNode);
                else {
                    if(thisNode instanceof SolutionRole)
                        roleConcepts.add(thisNode);
                    else if(thisNode instanceof Concept)
                        concepts.add(thisNode);
                }
            }            
            thisNode=nextNode(thisNode);
        }
        
        handler.startDocument();
        // The notation declaration carries the DTD path made relative to the model location.
        handler.notationDecl(XMLNAME_MODEL, null, systemId);
        

	    atts.addAttribute(null, null, "TargetLanguage", "CDATA", getTargetLanguage());
        handler.startElement(null, null, XMLNAME_MODEL, atts);

        if (roleConcepts.size() > 0) {
            handler.startElement(null, null, XMLNAME_ROLECONC, null);
            for (Enumeration roleConceptsEn = roleConcepts.elements(); roleConceptsEn.hasMoreElements();) {
                ((SolutionRole)roleConceptsEn.nextElement()).toXML(handler);
            }
            handler.endElement(null, null, XMLNAME_ROLECONC);
        }
        
        if (concepts.size() > 0) {
            handler.startElement(null, null, XMLNAME_CONCEPTS, null);
            for (Enumeration conceptsEn = concepts.elements(); conceptsEn.hasMoreElements();) {
                ((Concept)conceptsEn.nextElement()).toXML(handler);
            }
            handler.endElement(null, null, XMLNAME_CONCEPTS);
        }
        
        if (composites.size() > 0) {
            handler.startElement(null, null, XMLNAME_COMPOSITES, null);
            for (Enumeration compositesEn = composites.elements(); compositesEn.hasMoreElements();) {
                ((Composite)compositesEn.nextElement()).toXML(handler);
            }
            handler.endElement(null, null, XMLNAME_COMPOSITES);
        }
        
        Enumeration links = getLinks();
        if (links.hasMoreElements()) {
            handler.startElement(null, null, XMLNAME_LINKS, null);
            while (links.hasMoreElements()) {
                thisLink = (Link)links.nextElement();

                // With selectedOnly, a link is written only when both its ends are selected.
                if (
                    // Reverse link.
                    !(
                        !isDirected()
                        && thisLink.tail().getIndex() > thisLink.head().getIndex()
                    )
                    && !(
                        selectedOnly
                        && (
                            !thisLink.head().getSelected()
                            || !thisLink.tail().getSelected()
                        )
                    )
                ) {
                    linkToXML(handler, thisLink);
                }
            }            
            handler.endElement(null, null, XMLNAME_LINKS);
        }
        
        
        Enumeration languages = getTransLanguages();
        if (languages.hasMoreElements()) {
            handler.startElement(null, null, XMLNAME_PRIORITS, null);
            String language, form;
            while (languages.hasMoreElements()) {
                language = (String)languages.nextElement();

                atts = new AttributesImpl();
                atts.addAttribute(null, null, "TargetLanguage", "CDATA", language);
                handler.startElement(null, null, XMLNAME_PRIORITY, atts);

                for (Enumeration forms = getTransPriorities(language); forms.hasMoreElements();) {
                    form = (String)forms.nextElement();

                    atts = new AttributesImpl();
                    atts.addAttribute(null, null, "ConceptForm", "CDATA", form);
                    handler.startElement(null, null, XMLNAME_PRI_ITEM, atts);

                    handler.endElement(null, null, XMLNAME_PRI_ITEM);
                }

                handler.endElement(null, null, XMLNAME_PRIORITY);
            }
            handler.endElement(null, null, XMLNAME_PRIORITS);
        }
        

        handler.endElement(null, null, XMLNAME_MODEL);        
        handler.endDocument();
    }


    /**
     * Clone model.
     * Strategy: XML.
     */
    public Object clone() {
        // If copying fails, an empty unnamed Model is returned and the error is only printed.
        Model copy = new Model();
        try {
            copy = (Model)safeClone();
        } catch (Exception e) {
            System.err.println("Could not clone model " + getName() + " (" + e.getMessage() + ")");
            e.printStackTrace();
        }

        return copy;
    }

    /**
     * Generate a copy of model by feeding its XML form into a ModelReader.
     */
    public Object safeClone() throws Exception {
        Model copy = new Model();
        
        copy.setName(getName());
        // Applied patterns are not part of the XML form, so they are cloned separately.
        copy.appliedPatterns = (AppliedPatterns) getAppliedPatterns().clone();

        // A null path keeps the plain DTD path. The copy is rebuilt by replaying this model's XML
        // events into a reader.
        toXML(new ModelReader(copy), false, null);

        return copy;
    }
    
    /**
     * Determine whether a particular value is unique.
     * @param value     value to check
     * @return True if no other value exists, false otherwise.
     */
    public boolean isUnique(String value) {
        
        // A value is unique only if neither this model's ids nor the type realm has it.
        if (!uniqueIds_.contains(value) && typeRealm.isUnique(value)) {
            return true;
        }
        return false;
    }
    
    /**
     * Register a new value.
     * @param value     value to add to list
     */
    public void register(String value) {
        uniqueIds_.add(value);
    }
    
    
    /**
     * Unregister an existing value.
     * @param value     value to remove from list
     */
    public void unRegister(String value) {
        uniqueIds_.remove(value);
    }
    

    /**
     * Get the name of this Model.
     */
    public String getName() {
        return name_;
    }

    /**
     * Set the name of this Model.
     * @param name      new name
     */
    public void setName(String name) {
        name_ = name;
    }
    
    
    /**
     * Iterate through the links connected to node.
     * @param node to check for connections
     * @return Collection of connected nodes
     */
    public Collection getLinkedNodes(Object node) {
        Enumeration links;

        Link thisLink;

        HashSet nodes = new HashSet();

        links = getLinks(node);
        while (links.hasMoreElements()) {
            thisLink = (Link) links.nextElement();
            
            if (thisLink.head().equals(node)) {
                nodes.add(thisLink.tail());
            } else if (thisLink.tail().equals(node)) {
                nodes.add(thisLink.head());
            }

        }

        // For a composite, nodes linked to any of its roles are added too. Duplicates collapse in
        // the set.
        if (node instanceof Composite) {
            CompositeRole thisRole;

            for (Enumeration roles = ((Composite) node).getRoles(); roles.hasMoreElements();) {
                thisRole = (CompositeRole) roles.nextElement();
                nodes.addAll(getLinkedNodes(thisRole));
            }
        }


        return nodes;
    }


    /**
     * Berekent het aantal concepten en composieten dat
     * vrij staat van structuurelementen.
     *
     * @return das aantal vrije elemente.
     **/
    public int getFreeNodeCount() {
        return freeNodeCount_;
    }


    /**
     * Compute the number of Composites in this Model.
     * @return  the number of Composites in this Model
     */
    public int getCompositeCount() {
        int compositeCount = 0;
        Composite tmpfeat;

        for(tmpfeat=firstComposite(); tmpfeat!=null; tmpfeat=nextComposite(tmpfeat)) {
            compositeCount++;
            }

        return compositeCount;
        }


    public Node firstFreeNode(){
	Node n;
	// Skips part concepts. Returns null at the end of the list, since null is not an instance.
	for(n=firstNode(); n instanceof CompositePartConcept; n=nextNode(n));
	return n;
    }

    public Node nextFreeNode(Node prev_node){
        Node n;
        for(n=nextNode(prev_node); n instanceof CompositePartConcept; n=nextNode(n));
        return n;
    }

    public Composite firstComposite(){
	Node n;
	for(n=firstNode(); (!(n instanceof Composite))&&(n!=null); n=nextNode(n));
	return (Composite)n;
    }

    public Composite nextComposite(Node prev_node){
        Node n;
        for(n=nextNode(prev_node); (!(n instanceof Composite))&&(n!=null); n=nextNode(n));
        return (Composite)n;
    }

    public Concept firstConcept(){
	Node n;
	for(n=firstNode(); (!(n instanceof Concept))&&(n!=null); n=nextNode(n));
	return (Concept)n;
    }

    public Concept nextConcept(Node prev_node){
        Node n;
        for(n=nextNode(prev_node); (!(n instanceof Concept))&&(n!=null); n=nextNode(n));
        return (Concept)n;
    }

    public CompositePartConcept firstCompositePartConcept(){
	Node n;
	for(n=firstNode(); (!(n instanceof CompositePartConcept))&&(n!=null); n=nextNode(n));
	return (CompositePartConcept)n;
    }

    public CompositePartConcept nextCompositePartConcept(Node prev_node){
        Node n;
        for(n=nextNode(prev_node); (!(n instanceof CompositePartConcept))&&(n!=null); n=nextNode(n));
        return (CompositePartConcept)n;
    }
    
    
    public String getTargetLanguage() {
        return targetLanguage_;
    }
    
    
    public void setTargetLanguage(String language) {
        targetLanguage_ = language;
        // Changing the target language discards the applied patterns.
        appliedPatterns = new AppliedPatterns();
    }
    
    
    public Node getNodeAt(DPoint3 pos) {
        Node node;

        for (node = firstNode(); node != null; node = nextNode(node)) {
            // Needs an exact position match; the first node in list order wins.
            if(node.getPosition3().equals(pos)) return node;
        }

        return null;
    }


    /**
     * Each link from insertLink adds two entries here, one per direction.
     */
    public int numberOfEdges() {
        return edges_.size();
    }


    /**
     * Check the completeness constraints of all constrained concepts.
     * @throws CoComposeException   a concept is incomplete
     */
    public void checkCompleteness() throws CoComposeException {
        Node node;

        for(node = firstNode(); node != null; node = nextNode(node)) {
            if(node instanceof ConstrainedConcept){
                ((ConstrainedConcept) node).checkCompleteness();
            }
        }
    }


    public void checkCorrectness() throws CoComposeException {
        Node node;

        for(node = firstNode(); node != null;node = nextNode(node)) {
            if(node instanceof ConstrainedConcept){
                ((ConstrainedConcept) node).checkCorrectness();
            }
        }
    }


   /**
    * Refresh the attributes of all composites of the same type in this model.
    */
    public void refreshFromComposite(Composite fromComp) throws CoComposeException {
        String type = fromComp.getType();
        Composite comp;

        for(comp = firstComposite(); comp != null; comp = nextComposite(comp)){
            // Includes fromComp itself if it belongs to this model.
            if(comp.getType().equals(type))
                comp.updateAttributes(fromComp);
        }
    }
    
    
    public AppliedPatterns getAppliedPatterns() {
        return appliedPatterns;
    }
    
    
    public void accept(ModelVisitor visitor) throws CoComposeException {
        visitor.visitModel(this);
    }

        
}
