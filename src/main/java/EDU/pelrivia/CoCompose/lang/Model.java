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
 * The Model class represents a design model. The model holds the
 * nodes, links and patterns (composites).<br>
 * This class extends {@link EDU.auburn.VGJ.graph.Graph} from the Visual Graph
 * Library.
 *
 */
public class Model extends Graph implements UniqueRealm, Cloneable {

    //
    //	Static parts
    //

    // XML parser properties
    private static boolean setValidation		= false; // no DTD
    private static boolean setNameSpaces		= true;  // default true
    private static boolean setSchemaSupport		= true;  // default true
    private static boolean setSchemaFullSupport	= false; // default false
    
    // target system for XML dialogue
    private static final String XMLFILE_SYSTEM		= "dtd/DesignModel.dtd";
    
    // XML data values for the model
    private static final String XMLNAME_MODEL		= "DesignModel";
    private static final String XMLNAME_CONCEPTS	= "Concepts";
    private static final String XMLNAME_ROLECONC	= "SolutionRoles";
    private static final String XMLNAME_COMPOSITES	= "Composites";
    private static final String XMLNAME_LINKS		= "ConceptLinks";
    private static final String XMLNAME_LINK		= "ConceptLink";
    private static final String XMLNAME_GML			= "GML";
    private static final String XMLNAME_PRIORITS	= "TranslationPriorities";
    private static final String XMLNAME_PRIORITY	= "TranslationPriority";
    private static final String XMLNAME_PRI_ITEM	= "PriorityItem";

    
    // default XML parser class
    private static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";

    //
    // Public processing methods
    //

    /**
     * All-in-one constructor. Creates a new empty Model with the given name
     * and initializes it with the parsed XML file.
     * @param uri name of the XML file to read
     * @param name name for the model
     */
    public Model(String uri, String name) throws CoComposeException {
    	// initialize internal model
    	this();
    	setName(name);
    	// read data from XML file
    	try {
	    	// Any failure, from loading the parser class to a parse error, is rethrown as a
	    	// CoComposeException carrying only the message.
	    	XMLReader xmlParser = (XMLReader) Class.forName(DEFAULT_PARSER_NAME).newInstance();
	    	xmlParser.setFeature("http://xml.org/sax/features/validation", setValidation);
			xmlParser.setFeature("http://xml.org/sax/features/namespaces", setNameSpaces);
	    	xmlParser.setFeature("http://apache.org/xml/features/validation/schema", setSchemaSupport);
	    	xmlParser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", setSchemaFullSupport);
	    	// do not resolve external entities
	    	xmlParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	xmlParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	xmlParser.setContentHandler(new ModelReader(this));
			// Backslashes are turned into forward slashes so a Windows file path is accepted as a
			// system identifier.
			xmlParser.parse(uri.replace('\\','/'));		
		} catch (Exception e) {
			throw new CoComposeException(e.getMessage());
    	}
    }

    /**
     * Converts a relative systemId to an absolute systemId, based on the path
     * of the XML file in which the system identifier is declared.
     * @param systemId the relative systemId as specified in the DTD
     * @param modelPath combined name and path of the XML file
     * @throws SAXException the file is not below the working directory
     */
    protected static String SystemPath(String systemId, String modelPath)
    										throws SAXException {
    	// With no model path, as in the in-memory clone, the systemId is returned unchanged.
    	if (modelPath == null)
    		return systemId;

    	// fully qualified application path
    	File appPath = new File("");
    	String path = appPath.getAbsolutePath();
    	
    	// Only a file below the application path gets a relative systemId that leads back to it.
    	modelPath = new File(modelPath).getAbsoluteFile().toPath().normalize().toString();
    	if (!modelPath.startsWith(path + File.separator))
    		throw new SAXException("The file must be stored in the CoCompose directory or one of its subdirectories");

    	// relative file path
    	String relativeUri = modelPath.substring(path.length());
    	String pathPrefix = new String();
    	int separatorIndex = 0;
    	// Adds one "../" per separator after the first character, so a leading separator is not
    	// counted. Example: working directory /home/app and model /home/app/models/x.xml give
    	// "/models/x.xml", one separator is counted, and the result is "../dtd/DesignModel.dtd".
    	while ((separatorIndex = relativeUri.indexOf(File.separatorChar,
   			separatorIndex+1)) > -1) {
    		pathPrefix += "../";
		}
		
		// find the relative systemId for the application
		systemId = pathPrefix + systemId;

    	return systemId;
    }

    //
    //	Local from here on
    //

    // fields for internal use
    private Node insertNode_;						// auxiliary for insertNode()
    private HashSet uniqueIds_ = new HashSet();  	// registered IDs for concepts
    private boolean alignToGrid_ = true;			// align nodes to a grid?
    private int freeNodeCount_ = 0;					// # nodes not in composite
    private String targetLanguage_ = new String(); 	// name of target language
    private String name_ = new String();			// name of model
    private Hashtable transPriority_ = new Hashtable();//transl. priorities
	private AppliedPatterns appliedPatterns = new AppliedPatterns();
    
    // realm for this model, for type names
	protected UniqueRealm typeRealm = new DefaultUniqueRealm();

	// links in model, additional to inherited "edges_"-Hashtable
	private Hashtable links_ = new Hashtable();
	// concept nodes in model, additional to inherited "nodes..."-list
	private Vector concepts_ = new Vector();

    /**
     * Creates a new empty instance of Model.
     */
    public Model() {
    }

    /**
     * Writes a link as an XML element to the given handler.
     */
    protected void linkToXML(DefaultHandler handler, Link link)
									   		   throws SAXException {
		// process start tag of link
		AttributesImpl linkAtts = new AttributesImpl();
		linkAtts.addAttribute(null, null,
			"HeadConcept", "IDREF",
			String.valueOf(link.head().getId()));
		linkAtts.addAttribute(null, null,
			"TailConcept", "IDREF",
			String.valueOf(link.tail().getId()));
		handler.startElement(null, null, XMLNAME_LINK, linkAtts);

		// process GML part of link
		handler.startElement(null, null, XMLNAME_GML, null);
		GMLobject gml = new GMLobject("edge", GMLobject.GMLlist);
		link.setGMLvalues(gml);
		String gmlString = gml.toString(0);
		handler.characters(gmlString.toCharArray(),0,gmlString.length());
		handler.endElement(null, null, XMLNAME_GML);
			
		// process end tag of link
		handler.endElement(null, null, XMLNAME_LINK);
    }

	/**
	 * Determines whether a newly inserted Link is acceptable as an edge in
	 * this model. Some combinations of concepts as endpoints impose rules on
	 * the edges that are possible.
     * @param link	a directed link between two nodes
     * @returns		Whether the link is acceptable
	 */
	protected boolean newLinkOk(Link link) {
	   	Node head = link.head();
   		Node tail = link.tail();

   		boolean headIsComposite = false;
   		boolean headIsPart = false;
   		boolean tailIsComposite = false;
   		boolean tailIsPart = false;
	
	    // A link from a node to itself is always refused.
	    if (head.equals(tail)) return false;
	    
		if (!(headIsComposite = head instanceof Composite))
			headIsPart = head instanceof CompositePartConcept;
		if (!(tailIsComposite = tail instanceof Composite))
			tailIsPart = tail instanceof CompositePartConcept;
	
		// Refuses a link between two parts of the same composite, and between a part concept and
		// the composite that owns it.
		if (headIsPart) {
			if (tailIsPart) {
				// one if-block for upper, one for lower, otherwise holes
				// can be drilled in interface when inserting an intermediate
				Composite composite = ((CompositePartConcept)tail).getComposite();
				if (composite.hasPartConcept((CompositePartConcept)head))
					return false;
			} else if (tailIsComposite) {
				// part concepts cannot be link for composite
				Composite composite = (Composite)tail;
				if (composite.hasPartConcept((CompositePartConcept)head))
					return false;
			}
		} else if (tailIsPart) {
			if (headIsPart) {
				// one if-block for upper, one for lower, otherwise holes
				// can be drilled in interface when inserting an intermediate
				Composite composite =
					((CompositePartConcept)head).getComposite();
				if (composite.hasPartConcept((CompositePartConcept)tail))
					return false;
			} else if (headIsComposite) {
				// part concepts cannot be link for composite
				Composite composite = (Composite)head;
				if (composite.hasPartConcept((CompositePartConcept)tail))
					return false;
			}
		}
	   	
	   	return true;
	}

	/**
	 * Applies the constraints for model consistency and correctness to this
	 * model after a Link has been added. If constraints are not observed, the
	 * offending Link is removed from the graph and a CoComposeException is
	 * thrown.
     * @param link	a directed link between two nodes
	 */
	protected void applyCorrectnessConstraint(Link link)
												 throws CoComposeException {
		Node head = link.head();
		Node tail = link.tail();
		
		// Head is checked before tail. Either failure removes the link just added and rethrows the
		// original exception, so the model is left without it.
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
     * Links a collection of existing nodes to a new or existing node. Note
     * that the collection may be empty. In the following example, the node
     * "node" is connected to all nodes from A to D, assuming these nodes
     * exist:
     * <pre>
     * collection = new Vector();
     * collection.add(nodeA);
     * collection.add(nodeB);
     * collection.add(nodeC);
     * collection.add(nodeD);
     * model.linkNodes(node, collection);
     * </pre>
     * @param node the node to which the given nodes must be linked
     * @param nodes a Collection of nodes that must be linked to the node
     */
    public void linkNodes(Node node, Collection nodes)
    											  throws CoComposeException {
    	// An empty collection adds nothing. If one link is refused, the links made before it stay
    	// in the model.
    	Iterator nodesIt = nodes.iterator();
    	while (nodesIt.hasNext()) {
    		Node otherNode = (Node)nodesIt.next();
    		insertLink(new Link(node, otherNode, new DPoint3[]{}));
    	}
    }
    
    /**
     * Inserts the link (directed edge) at the back of the model's
     * link list. If the specified link already exists, then the previous
     * value is replaced. The link is inserted as two directed
     * edges. In this case, the two edges are distinct objects (that is,
     * changing one will not change the other.)
     * @param link the link to be inserted
     * @throws CoComposeException the link is illegal
     * @see removeEdge
     */
    public synchronized void insertLink(Link link) throws CoComposeException {
		// The new link is stored under (tail index, head index). A reversed copy with its bend
		// points in reverse order is stored under (head index, tail index). Both go into links_
		// and the inherited edges_.
		if (!newLinkOk(link))
			throw new CoComposeException("Link from "
				+ link.head().getLabel() + " to " + link.tail().getLabel()
				+ " is illegal");
		
		int n1 = link.tail().getIndex(),
		    n2 = link.head().getIndex();
		Point index;
		// Drops any existing link between the pair in both directions first, so inserting again
		// replaces it.
		removeEdge(n1, n2);
		link.tail().setChild(n2);
		link.head().setChild(n1);

		index = new Point(n1, n2);
		links_.put(index, link);
		edges_.put(index, link);
		
		DPoint3[] points = link.points();
		if (n1 != n2) {
		    int len = points.length;
		    DPoint3[] reverse_points = new DPoint3[len];
		    for (int i=0; i < len; i++) {
			    reverse_points[i] = points[len-1-i];
		    }
	
	    	index = new Point(n2, n1);
	    	Link reverse = new Link(link.head(), link.tail(), reverse_points);
	    	links_.put(index, reverse);
			edges_.put(index, reverse);		
	    }
	    // validate this link
	    try {
	    	applyCorrectnessConstraint(link);
	    } catch (CoComposeException e) {
	    	throw new CoComposeException("Illegal link: " + e.getMessage(), e);
	    }
	}
    
    // removes the link in both directions, then the edge itself
    public void removeEdge(int n1, int n2) {
		// Both stored directions are removed from links_; the superclass then handles edges_.
		links_.remove(new Point(n1, n2));
		links_.remove(new Point(n2, n1));
		super.removeEdge(n1, n2);
    }
        
    /**
     * Save the states of all nodes and edges in this Model.
     */
    public void saveStates() {
    	// save state of nodes
    	Node tmpnode = firstNode();
  		// Nodes are saved through the node list, links through getLinks. Only one stored direction
  		// of each link has its state saved.
  		while (tmpnode != null) {
    		tmpnode.saveState();
			tmpnode = nextNode(tmpnode);
  		}
    	// save state of edges
		Link link;
		Enumeration links = getLinks();
    	while (links.hasMoreElements()) {
    		link = (Link)links.nextElement();
    		link.saveState();
    	}
    }

    /**
     * Get the alignToGrid flag. New nodes will be added on the grid.
     */

    public boolean getAlignToGrid() {
	    return alignToGrid_;
    }

    /**
     * Set the alignToGrid flag. New nodes will be added on the grid.
     */

    public void setAlignToGrid(boolean align) {
	    alignToGrid_ = align;
    }

    /**
     * Specify the next node to be inserted.
     *
     * @param node_in the node to be inserted.
     */

    public void setInsertNode(Node node_in) {
		insertNode_ = node_in;
    }

    /**
     * Insert the node specified by setInsertNode(Node) into the model, or a
     * new Node if none was specified.
     *
     * @return index of inserted node
     *
     * @see setInsertNode(Node)
     */

    public int insertNode() {
		if (insertNode_ == null)
			insertNode_ = new Node();
		int index = insertNode(insertNode_);
		// Clears the pending node so the next call inserts a fresh Node.
		setInsertNode(null);
		return index;
    }

    /**
     * inserts the node into the model
     * @param node the node to be inserted
     * @return index of inserted node
     */
    public synchronized int insertNode(Node node) {
    	// A concept keeps a realm it already has; only a concept without one gets this model as
    	// its realm.
    	if (node instanceof AbstractConcept) {
    		if (((AbstractConcept)node).getUniqueRealm() == null)
    			((AbstractConcept)node).setUniqueRealm(this);
    		((AbstractConcept)node).setModel(this);
    		if (node instanceof Composite)
    			((Composite)node).setTypeUniqueRealm(typeRealm);
    		concepts_.add(node);
		}
    	// Part concepts are appended after the highest index and are not counted as free nodes.
    	// Every other node increments freeNodeCount_, matched by the decrements in removeNode.
    	if (node instanceof CompositePartConcept)
    		nodeList_.addNodeAt(node, nodeList_.highestIndex() + 1);
    	else {
			nodeList_.addNode(node);
			freeNodeCount_++;
    	}
	
		// A preassigned id is kept, which is what lets safeClone reproduce ids. Otherwise the node
		// gets lastTopId_.
		Integer nodeId = node.getIdObject();
		// the node may have a preassigned nodeId
		if (nodeId == null) {
			node.setId(lastTopId_);
			nodeId = node.getIdObject();
		}
		idHash_.put(nodeId, node);

		// Set the lastTopId_ to the lowest unused ID.
		lastTopId_ = 0;
		while (idHash_.containsKey(new Integer(lastTopId_)))
			lastTopId_ = lastTopId_ + 1;

		// A composite's part concepts are inserted after the composite itself, so they get higher
		// indices.
		if (node instanceof Composite) {
			Enumeration concepts = ((Composite)node).getPartConcepts();
			while (concepts.hasMoreElements())
				insertNode((CompositePartConcept)concepts.nextElement());
		}
		
		return node.getIndex();
    }
	
    public synchronized void removeNode(int n) {
		// determine type of node prior to full removal
		Node thisNode = nodeFromIndex(n);
		if (thisNode instanceof CompositePartConcept) {
			Composite composite = ((CompositePartConcept)thisNode).getComposite();
			composite.removePartConcept((CompositePartConcept)thisNode);
		}
		else if (thisNode instanceof Composite) {
			Enumeration concepts;
			// The enumeration is fetched again after each removal because removing a part changes
			// the composite's part list. The loop ends when no parts are left.
			for (concepts = ((Composite)thisNode).getPartConcepts();
						concepts.hasMoreElements();) {
				removeNode((CompositePartConcept)concepts.nextElement());
				concepts = ((Composite)thisNode).getPartConcepts();
			}
			// Parts were never counted as free nodes, so only composites and other nodes decrement
			// the count.
			freeNodeCount_--;
		}
		else {
			freeNodeCount_--;
		}
		if (thisNode instanceof AbstractConcept) {
			((AbstractConcept)thisNode).unRegister();
			((AbstractConcept)thisNode).setModel(null);
		}
		
		concepts_.remove(thisNode);
		super.removeNode(n);
    }

    public void removeNodeFromId(int id) {
    	Node thisNode = getNodeFromId(id);
    	removeNode(thisNode);
    }

    /**
     * Replace a node with a new one. The new node is linked to all nodes
     * the replaced node was linked to.
     *
     * @param n index of node to be replaced
     * @param node the replacing node
     */

    public synchronized void replaceNode(int n, Node node)
    										throws CoComposeException {
		// retrieve old node
		Node thisNode = nodeFromIndex(n);
		// An index with no node is ignored.
		if (thisNode == null) return;
	
		// collect links
		Collection nodes = getLinkedNodes(thisNode);
		
		// remove old node and insert new
		removeNode(n);
		insertNode(node);
	
		// set the links for the new node
		linkNodes(node, nodes);
    }

    /**
     * Get an Enumeration of all links in the model, each link once
     * (in the direction where the tail index is not above the head index).
     * @return Links of model
     */
    public Enumeration getLinks() {
    	// The result is a snapshot Vector; later inserts or removals do not affect an enumeration
    	// already returned.
    	Enumeration allLinks = links_.elements();
    	Vector links = new Vector();
    	while (allLinks.hasMoreElements()) {
    		Link thisLink = (Link)allLinks.nextElement();
    		if (thisLink.tail().getIndex() <= thisLink.head().getIndex())
    			links.add(thisLink);
    	}
		return links.elements();
    }

    /**
     * Get an Enumeration of all links in the model that are connected to the
     * given node.
     * @param node node of which links are needed
     * @return Links connected to node
     */
    public Enumeration getLinks(Object node) {
    	Enumeration links = getLinks();
    	Vector connectedLinks = new Vector();
    	while (links.hasMoreElements()) {
    		Link thisLink = (Link)links.nextElement();
    		if (thisLink.head().equals(node) || thisLink.tail().equals(node))
    			connectedLinks.add(thisLink);
    	}
		return connectedLinks.elements();
    }

    /**
     * Get a reference to the node (or part concept) representing the given
     * concept.
     *
     * @return reference to the concept; null when concept is not found.
     */

    public AbstractConcept getAbstractConcept(String name, String namespace) {
    	// Matches a concept by its own name and realm first, then by its published name and realm.
    	// The first match in insertion order wins.
    	for (int index = 0; index < concepts_.size(); index++) {
			AbstractConcept concept = (AbstractConcept)concepts_.get(index);
			String cname = concept.getName();
			String realm = concept.getUniqueRealm().getName();
			if (cname.equals(name) && realm.equals(namespace)) {
				return concept;
			} else if (concept instanceof PublishedConcept) {
				cname = ((PublishedConcept)concept).getPublicName();
				realm = ((PublishedConcept)concept).getPublicUniqueRealm().getName();
				if (cname.equals(name) && realm.equals(namespace)) {
					return concept;
				}
			}
		}

    	return null;
    }

    /**
     * Get a Collection of all concept nodes that have an object in their
     * lineage that matches a given concept.
     * @return collection of concept nodes
     */
    public Collection getAbstractConcepts(AbstractConcept copiedFrom) {
    	Collection concepts = new HashSet();
    	for (int index = 0; index < concepts_.size(); index++) {
			AbstractConcept concept = (AbstractConcept)concepts_.get(index);
			if (concept.isCopiedFrom(copiedFrom))
				concepts.add(concept);
		}
    	return concepts;
    }

    /**
     * Get a Collection of all concept nodes that have an object in their
     * lineage that matches a given concept, where the concepts must all be part
     * of a given unique realm.
     * @return collection of concept nodes
     */
    public Collection getAbstractConcepts(AbstractConcept copiedFrom,
    										 UniqueRealm inRealm) {
    	Collection concepts = new HashSet();
    	for (int index = 0; index < concepts_.size(); index++) {
			AbstractConcept concept = (AbstractConcept)concepts_.get(index);
			// The realm is compared by identity, not by name.
			if (concept.isCopiedFrom(copiedFrom)
						&& concept.getUniqueRealm() == inRealm)
				concepts.add(concept);
		}
    	return concepts;
    }

    /**
     * Get a Collection of all abstract concept nodes.
     * @return collection of concept nodes
     */
    public Collection getAbstractConcepts() {
    	// Returns the internal list itself, so changes to it change the model.
    	return concepts_;
    }

    /**
     * Adds the requested expression form as a priority for the requested
     * target language.
     */
    public void addTransPriority(String language, String form) {
    	Vector priorityList = (Vector)transPriority_.get(language);
    	if (priorityList == null) {
    		priorityList = new Vector();
    		transPriority_.put(language, priorityList);
    	}
    	priorityList.add(form);
    }

    /**
     * Inserts the requested expression form as a priority for the requested
     * target language at the given index.
     */
    public void insertTransPriority(String language, String form, int index) {
    	Vector priorityList = (Vector)transPriority_.get(language);
    	if (priorityList == null) {
    		priorityList = new Vector();
    		transPriority_.put(language, priorityList);
    	}
    	// The index must lie between 0 and the list size, or Vector throws
    	// ArrayIndexOutOfBoundsException.
    	priorityList.insertElementAt(form, index);
    }

    /**
     * Removes the requested expression form for the target language from the
     * priority list.
     * Requests for non-existing combinations are ignored.
     */
    public void removeTransPriority(String language, String form) {
    	Vector priorityList = (Vector)transPriority_.get(language);
    	if (priorityList != null)
    		priorityList.remove(form);
    }

    /**Removes all priorities for all languages.*/
    public void clearTransPriorities() {
    	transPriority_.clear();
    }

    /**
     * Gets the enumeration of priorities for the requested target language.
     * If there are no priorities defined, the list for the first (if any)
     * super language is used if there is one.
     */
    public Enumeration getTransPriorities(String language) {
    	Vector priorityList = null;
    	// Walks up the super-language chain until a language has its own list. If none has one, an
    	// empty enumeration is returned.
    	while (language != null && priorityList == null) {
    		priorityList = (Vector)transPriority_.get(language);
    		language = CoCompose.getSuperLanguage(language);
    	}
    	if (priorityList == null)
    		priorityList = new Vector();
		return priorityList.elements();
    }

    /**
     * Gets the enumeration of languages for which priorities are defined.
     */
    public Enumeration getTransLanguages() {
    	return transPriority_.keys();
    }

    /**
     * Copies the translation priorities from another model.
     */
    public void copyTransPriorities(Model from) {
    	String language;
    	Enumeration languages = from.getTransLanguages();
    	// Appends to any priorities already present, so entries for a language can repeat.
    	while (languages.hasMoreElements()) {
    		language = (String)languages.nextElement();
    		Enumeration priorities = from.getTransPriorities(language);
    		while (priorities.hasMoreElements())
    			addTransPriority(language, (String)priorities.nextElement());
    	}
    }

    /**
     * Writes the model as XML to the given handler, storing the
     * model-specific classes with their attributes, so as to enable
     * redrawing the model in VGJ.
     * @param handler SAX handler to take care of the actual output
     * @param selectedOnly produce XML only for selected nodes
     * @param path path of the XML file
     */
    public void toXML(DefaultHandler handler, boolean selectedOnly,
    				  String path) throws SAXException {
		// loops
		Node thisNode;
	
		// separate node lists - handled as arrays but constructed as vectors
		Vector concepts = new Vector();
		Vector roleConcepts = new Vector();
		Vector composites = new Vector();
	
		AttributesImpl atts = new AttributesImpl();

		String systemId = SystemPath(XMLFILE_SYSTEM, path);

		//
		//	1. Process start tag of model, directives and node lists
		//
	
		// put nodes on the appropriate list
		thisNode = firstNode();
		// With selectedOnly, a node is written only if selected, and a link only if both of its
		// ends are selected.
		if (selectedOnly) while (thisNode != null && !thisNode.getSelected())
			thisNode = nextNode(thisNode);
		while (thisNode != null) {
	    	if (!selectedOnly || thisNode.getSelected())
				if (thisNode instanceof Composite)
					composites.add(thisNode);
				else if (thisNode instanceof SolutionRole)
					roleConcepts.add(thisNode);
				else if (thisNode instanceof Concept)
		    		concepts.add(thisNode);
	    	thisNode = nextNode(thisNode);
		}

		// process start tag
		handler.startDocument();
		handler.notationDecl(XMLNAME_MODEL, null, systemId);
		atts.addAttribute(null, null,
			"TargetLanguage", "CDATA", getTargetLanguage());
		handler.startElement(null, null, XMLNAME_MODEL, atts);
	
		// process lists
		if (roleConcepts.size() > 0) {
	    	handler.startElement(null, null, XMLNAME_ROLECONC, null);
	    	Enumeration roleConceptsEn = roleConcepts.elements();
	    	while (roleConceptsEn.hasMoreElements()) {
				((SolutionRole)roleConceptsEn.nextElement()).toXML(handler);
	    	}
	    	handler.endElement(null, null, XMLNAME_ROLECONC);
		}
	
		if (concepts.size() > 0) {
	    	handler.startElement(null, null, XMLNAME_CONCEPTS, null);
	    	Enumeration conceptsEn = concepts.elements();
	    	while (conceptsEn.hasMoreElements()) {
				((Concept)conceptsEn.nextElement()).toXML(handler);
	    	}
	    	handler.endElement(null, null, XMLNAME_CONCEPTS);
		}
	
		if (composites.size() > 0) {
		    handler.startElement(null, null, XMLNAME_COMPOSITES, null);
		    Enumeration compositesEn = composites.elements();
		    while (compositesEn.hasMoreElements()) {
		    	((Composite)compositesEn.nextElement()).toXML(handler);
		    }
		    handler.endElement(null, null, XMLNAME_COMPOSITES);
		}
	
		//
		//	2. Process start tag of links
		//
		
		Enumeration links = getLinks();
		Link thisLink;
		if (links.hasMoreElements()) {
			handler.startElement(null, null, XMLNAME_LINKS, null);

			while (links.hasMoreElements()) {
				thisLink = (Link)links.nextElement();
			    // getLinks already returns one direction per pair. This condition keeps that for
			    // undirected graphs.
			    if ((isDirected() || (thisLink.tail().getIndex() <=
												 thisLink.head().getIndex()))
					&& (!selectedOnly
					  || (thisLink.head().getSelected()
						   && thisLink.tail().getSelected())))
	    		linkToXML(handler, thisLink);
			}

			handler.endElement(null, null, XMLNAME_LINKS);
		}

		//
		//	3. Process start tag of translation priorities
		//
		
		Enumeration languages = getTransLanguages();
		if (languages.hasMoreElements()) {
			handler.startElement(null, null, XMLNAME_PRIORITS, null);

			String language;
			String form;
			while (languages.hasMoreElements()) {

				language = (String)languages.nextElement();
				AttributesImpl priorAtts = new AttributesImpl();
				priorAtts.addAttribute(null, null,
					"TargetLanguage", "CDATA", language);
				handler.startElement(null, null,
					XMLNAME_PRIORITY, priorAtts);

				Enumeration forms = getTransPriorities(language);
				while (forms.hasMoreElements()) {
					form = (String)forms.nextElement();
					priorAtts = new AttributesImpl();
					priorAtts.addAttribute(null, null,
						"ConceptForm", "CDATA", form);
					handler.startElement(null, null,
						XMLNAME_PRI_ITEM, priorAtts);
					handler.endElement(null, null, XMLNAME_PRI_ITEM);
				}

				handler.endElement(null, null, XMLNAME_PRIORITY);
			}

			handler.endElement(null, null, XMLNAME_PRIORITS);
		}

		//
		//	4. Process end tag of model
		//

		handler.endElement(null, null, XMLNAME_MODEL);
		handler.endDocument();
    }

    /**
     * Returns a clone of the model.
     * @return clone of model
     */
	public Object clone() {
		// If cloning fails, an unchecked exception carrying the cause is thrown, because clone
		// cannot declare one; the result is never null or an empty stand-in.
		Model copy;
		try {
			copy = (Model)safeClone();

		} catch (Exception e) {
			throw new RuntimeException("Could not clone model " + getName() + " ("
				+ e.getMessage() + ")", e);
		}
		return copy;
	}

    /**
     * Turns the model (externally) into XML and back to facilitate cloning.
     * @return clone of model
     */
	private Object xmlClone() throws Exception {
		Model copy = new Model();
		toXML(new ModelReader(copy), false, null);
		copy.setName(getName());		
		copy.setTargetLanguage(getTargetLanguage());
		copy.appliedPatterns = (AppliedPatterns)getAppliedPatterns().clone();
		return copy;
	}

    /**
     * Returns a clone of the model by creating a new instance and cloning
     * nodes one by one.
     * @return clone of model
     */
	public Object safeClone() throws Exception {

		// Copies node by node, keeping every node's id, so old ids can be used to find the
		// counterparts in the copy.
		Model copy = new Model();
		Hashtable realms_ = new Hashtable();
		HashSet realmNames_ = new HashSet();
		DefaultUniqueRealm realm;

		// loops
		Node thisNode;

		// separate node lists - handled as arrays but constructed as vectors
		Vector concepts = new Vector();
		Vector roleConcepts = new Vector();
		Vector composites = new Vector();
		Vector newConcepts = new Vector();
	
		// put nodes on the appropriate list
		thisNode = firstNode();
		while (thisNode != null) {
			if (thisNode instanceof Composite)
				composites.add(thisNode);
			else if (thisNode instanceof SolutionRole)
				roleConcepts.add(thisNode);
			else if (thisNode instanceof Concept)
	    		concepts.add(thisNode);
	    	thisNode = nextNode(thisNode);
		}
	
		// process list of solution roles
		SolutionRole oldRole, newRole;
    	// Solution roles are inserted first because concepts and composites find their partOf role
    	// in the copy by id.
    	Enumeration roleConceptsEn = roleConcepts.elements();
    	while (roleConceptsEn.hasMoreElements()) {
			oldRole = (SolutionRole)roleConceptsEn.nextElement();
			newRole = new SolutionRole();
			newRole.setId(oldRole.getId());
			newRole.copyAttributes(oldRole);			
			copy.insertNode(newRole);
    	}
    	
    	// process list of concepts and store them for later processing
		Concept oldConcept, newConcept;
		SolutionRole partOf;
    	Enumeration conceptsEn = concepts.elements();
    	while (conceptsEn.hasMoreElements()) {
			oldConcept = (Concept)conceptsEn.nextElement();
			newConcept = new Concept();
			
			// Concepts from the same foreign realm name share one new DefaultUniqueRealm in the
			// copy. No realm is set for concepts in this model's realm, so insertNode can assign
			// the copy if the new concept has none.
			if (oldConcept.getUniqueRealm() != this) {
				String from = oldConcept.getUniqueRealm().getName();
				if (realmNames_.contains(from))
					realm = (DefaultUniqueRealm)realms_.get(from);
				else {
					realm = new DefaultUniqueRealm();
					realm.setName(from);
					realmNames_.add(from);
					realms_.put(from, realm);
				}
				newConcept.setUniqueRealm(realm);
			}
			
			newConcept.setId(oldConcept.getId());
			newConcept.copyAttributes(oldConcept);
			newConcept.setForm(oldConcept.getForm());
			copy.insertNode(newConcept);
		    partOf = oldConcept.getPartOf();
		    if (partOf != null)
		    	newConcept.setPartOf((SolutionRole)copy.getNodeFromId(partOf.getId()));
		   	newConcepts.add(newConcept);
    	}
    	
    	// process list of composites
		Composite oldComposite, newComposite;
		CompositePartConcept thisPart;
    	Enumeration compositesEn = composites.elements();
    	while (compositesEn.hasMoreElements()) {
			oldComposite = (Composite)compositesEn.nextElement();
			newComposite = new Composite();

			if (oldComposite.getUniqueRealm() != this) {
				String from = oldComposite.getUniqueRealm().getName();
				if (realmNames_.contains(from))
					realm = (DefaultUniqueRealm)realms_.get(from);
				else {
					realm = new DefaultUniqueRealm();
					realm.setName(from);
					realmNames_.add(from);
					realms_.put(from, realm);
				}
				newComposite.setUniqueRealm(realm);
			}
			
			newComposite.setId(oldComposite.getId());
			newComposite.copyAttributes(oldComposite);
			// update part concept id's
			Enumeration parts = newComposite.getPartConcepts();
			while (parts.hasMoreElements()) {
				thisPart = (CompositePartConcept)parts.nextElement();
				thisPart.setId(thisPart.getLastCopiedFrom().getId());
			}
			copy.insertNode(newComposite);
		    partOf = oldComposite.getPartOf();
		    if (partOf != null)
		    	newComposite.setPartOf((SolutionRole)copy.getNodeFromId(partOf.getId()));
    	}
	
		//
		// process links
		//
		
		Enumeration links = getLinks();
		Link thisLink, newLink;
		if (links.hasMoreElements()) {
			while (links.hasMoreElements()) {
				thisLink = (Link)links.nextElement();
			    if (isDirected() || (thisLink.tail().getIndex() <=
												 thisLink.head().getIndex())) {
					newLink = new Link(copy.getNodeFromId(thisLink.tail().getId()),
									   copy.getNodeFromId(thisLink.head().getId()),
									   thisLink);
					copy.insertLink(newLink);
				}
			}

		}
		
		//
		// process concept constraints
		//

    	conceptsEn = newConcepts.elements();
    	while (conceptsEn.hasMoreElements()) {
    		newConcept = (Concept)conceptsEn.nextElement();
    		oldConcept = (Concept)newConcept.getLastCopiedFrom();
    		newConcept.copyConstraints(oldConcept);
    	}

		copy.copyTransPriorities(this);
		copy.setName(getName());
		copy.setTargetLanguage(getTargetLanguage());
		// Must come after setTargetLanguage, which replaces appliedPatterns with an empty object.
		copy.appliedPatterns = (AppliedPatterns)getAppliedPatterns().clone();
		return copy;
	}
	
    /*--- methods of UniqueRealm-interface ---*/

 	/**
 	 * Checks if the requested value is unique within the current model.
 	 */
 	public boolean isUnique(String value) {
 		// check for unique value in model and type realm
 		if (uniqueIds_.contains(value) || !typeRealm.isUnique(value))
 			return false;
 		return true;
 	}

 	/**
 	 * Adds given value to the model.
 	 */
 	public void register(String value) {
 		uniqueIds_.add(value);
 	}

 	/**
 	 * Removes given value from the model.
 	 */
 	public void unRegister(String value) {
 		uniqueIds_.remove(value);
 	}

 	/**
 	 * Gets the name of the model.
 	 */
 	public String getName() {
 		return name_;
 	}

 	/**
 	 * Sets the name of the model.
 	 */
 	public void setName(String name) {
 		this.name_ = name;
 	}

 	/*--- methods of the model ---*/

 	/**
 	 * Obtains a collection of nodes to which the given node is linked.
 	 * @param node node of which linked nodes are needed
 	 * @return Collection of nodes
 	 */
    public Collection getLinkedNodes(Object node) {

    	HashSet nodes = new HashSet();
    	Link thisLink;
        Enumeration links = getLinks(node);
    	while (links.hasMoreElements()) {
    		thisLink = (Link)links.nextElement();
    		if (thisLink.head().equals(node)) nodes.add(thisLink.tail());
    		else if (thisLink.tail().equals(node)) nodes.add(thisLink.head());
    	}
    	
    	// For a composite, nodes linked to any of its roles are added as well. The set merges
    	// duplicates.
    	if (node instanceof Composite) {
    		CompositeRole thisRole;
    		Enumeration roles = ((Composite)node).getRoles();
    		while (roles.hasMoreElements()) {
    			thisRole = (CompositeRole)roles.nextElement();
    			nodes.addAll(getLinkedNodes(thisRole));
    		}
    	}

		return nodes;
    }

   	/**
   	 * Returns the number of nodes not in a composite currently in the model.
   	 */
   	public int getFreeNodeCount() {
   		return freeNodeCount_;
   	}

   	/**
   	 * Returns the number of composites currently in the model.
   	 */
   	public int getCompositeCount() {
   		int compositeCount = 0;
   		Composite tmpfeat = firstComposite();

    	// Walks the node list on every call, so the cost grows with the model size.
    	while (tmpfeat != null) {
        	compositeCount++;
	    	tmpfeat = nextComposite(tmpfeat);
    	}

    	return compositeCount;
   	}

  

    /**                                                                        
     * Goes through the list of nodes not part of a composite.                 
     */
	public Node firstFreeNode() {
		Node n = firstNode();
		// Skips part concepts. Returns null when the list ends.
		while (n instanceof CompositePartConcept)
			n = nextNode(n);
		return n;
	}


    /**                                                                        
     * Gets the next node not part of a composite from the list.               
     */
	public Node nextFreeNode(Node prev_node) {
		Node n = nextNode(prev_node);
		while (n instanceof CompositePartConcept)
			n = nextNode(n);
		return n;
	}


    /**                                                                        
     * Goes through the list of composites.                                    
     */
	public Composite firstComposite() {
		Node n = firstNode();
		while (!(n instanceof Composite) && n != null)
			n = nextNode(n);
		return (Composite)n;
	}


    /**                                                                        
     * Gets the next composite from the list.               
     */
	public Composite nextComposite(Node prev_node) {
		Node n = nextNode(prev_node);
		while (!(n instanceof Composite) && n != null)
			n = nextNode(n);
		return (Composite)n;
	}


    /**                                                                        
     * Goes through the list of concepts.
     */
	public Concept firstConcept() {
		Node n = firstNode();
		while (!(n instanceof Concept) && n != null)
			n = nextNode(n);
		return (Concept)n;
	}


    /**                                                                        
     * Gets the next concept from the list.               
     */
	public Concept nextConcept(Node prev_node) {
		Node n = nextNode(prev_node);
		while (!(n instanceof Concept) && n != null)
			n = nextNode(n);
		return (Concept)n;
	}


    /**
     * Goes through the list of part concepts from composites.
     */
	public CompositePartConcept firstCompositePartConcept() {
		Node n = firstNode();
		while (!(n instanceof CompositePartConcept) && n != null)
			n = nextNode(n);
		return (CompositePartConcept)n;
	}
	

    /**                                                                        
     * Gets the next part concepts from a composite from the list.               
     */
	public CompositePartConcept nextCompositePartConcept(Node prev_node) {
		Node n = nextNode(prev_node);
		while (!(n instanceof CompositePartConcept) && n != null)
			n = nextNode(n);
		return (CompositePartConcept)n;
	}


	/**                                                                        
     * Gets the current target language.
     */
	public String getTargetLanguage() {
		return targetLanguage_;
	}

	/**                                                                        
     * Sets the target language and resets the applied patterns.
     */
	public void setTargetLanguage(String language) {
		targetLanguage_ = language;
		// Changing the language discards the record of applied patterns.
		appliedPatterns = new AppliedPatterns();
	}

	/**                                                                        
     * Finds a node at the given position.
     */
	public Node getNodeAt(DPoint3 pos) {
	
		Node node = firstNode();
		while (node != null) {
			// Only an exact position match counts; there is no tolerance.
			if (node.getPosition3().equals(pos))
				return node;
			node = nextNode(node);
		}
	
		return null;
	}
	
	/**
	 * Returns the number of edges in the model.
	 */
	public int numberOfEdges() {
		// Counts stored directed edges. Each link that insertLink adds between two distinct nodes
		// adds two entries.
		return edges_.size();
	}
	
	/**
	 * Requests all nodes in the model for completeness.
	 * If a node is not complete, an exception is thrown.
	 */
	public void checkCompleteness() throws CoComposeException {
		
		Node node = firstNode();
		// Stops at the first node that fails, since its exception propagates.
		while (node != null) {
			if (node instanceof ConstrainedConcept)
				((ConstrainedConcept)node).checkCompleteness();
			node = nextNode(node);
		}
	
		return;
	}
	
	/**
	 * Requests all nodes in the model for correctness.
	 * If a node is not correct, an exception is thrown.
	 */
	public void checkCorrectness() throws CoComposeException {
		
		Node node = firstNode();
		// Stops at the first node that fails, since its exception propagates.
		while (node != null) {
			if (node instanceof ConstrainedConcept)
				((ConstrainedConcept)node).checkCorrectness();
			node = nextNode(node);
		}
	
		return;
	}
	
	/**
	 * Updates all composites of the same type in the model
	 * with the values of the given composite.
	 */
	public void refreshFromComposite(Composite fromComp)
									throws CoComposeException {
									
		String type = fromComp.getType();
		Composite comp = firstComposite();
		// Compares by type name; fromComp itself is also updated if it is in this model.
		while (comp != null) {
			if (comp.getType().equals(type))
				comp.updateAttributes(fromComp);
			comp = nextComposite(comp);
		}
	}
	
	/**
	 * Returns the AppliedPatterns object holding information on the
	 * translations applied to this model.
	 */
	public AppliedPatterns getAppliedPatterns() {
		return appliedPatterns;
	}
	
	public void accept(ModelVisitor visitor) throws CoComposeException {
		visitor.visitModel(this);
	}
	
}
