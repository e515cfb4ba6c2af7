/*
 * Models a role of a solution as an unscalable graph node. It keeps a set of concepts, plus the
 * concept that fills the role. Whenever it joins a model, every SolutionRole among the model's
 * nodes is given a default fill color from a seven-color palette in node order. It is written to
 * XML as a SolutionRole element.
 */
package EDU.pelrivia.CoCompose.lang;

import EDU.auburn.VGJ.graph.Node;
import EDU.pelrivia.CoCompose.util.CoComposeException;

import java.awt.Color;
import java.util.HashSet;
import java.util.Iterator;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The <code>SolutionRole</code> is the class that represents 
 * the roles of a solution. Each role in a model gets its own
 * default fill color.
 */
public class SolutionRole extends AbstractConcept {
	//XML Element name for the role concept
	private final static String XMLNAME_ROLECONC = "SolutionRole";
	protected static final String DefaultLabelPos = "Below";
	protected static final Color[] FILL_COLORS = {
		new Color(255,204,153),
        new Color( 35,225,223),
        new Color(111,114,255),
        new Color(111,255,111),
        new Color(154, 10, 10),
        new Color(250,113, 30),
        new Color( 0 ,150,255)};

	/**
	 * Raw HashSet, so adding a concept twice keeps one entry, and iteration order is unspecified.
	 */
	private HashSet concepts_ = new HashSet();
	
	/**
	 * Holds the first palette color until setModel assigns one from the role's position.
	 */
	private Color defaultFillColor_ = FILL_COLORS[0];
	
	private AbstractConcept filledBy_ = null;

	public void setDefaults() {
		defaultLabel_ = XMLNAME_ROLECONC;
		setShape(0);
		setLabelPosition(DefaultLabelPos);
		setEdgeColor(AbstractConcept.DEFAULT_EDGE_COLOR);
		setFillColor(AbstractConcept.DEFAULT_FILL_COLOR);
		setFontColor(AbstractConcept.DEFAULT_FONT_COLOR);
		setSelectColor(AbstractConcept.DEFAULT_SELECT_COLOR);
		setBoundingBox(Node.defaults.getBoundingBox3());
	}
	//-- Scaling is disabled for solution roles
	public void scale(double scalex, double scaley, double scalez) {
		//do nothing		
		
	}
	
	public Iterator getConcepts() { return concepts_.iterator(); }
	public void addConcept(AbstractConcept concept) { concepts_.add(concept); }
	public void removeConcept(AbstractConcept concept) { concepts_.remove(concept); }
	/**
	 * Each role found gets the color at index count % 7, and this role gets the next index. For
	 * example, with three other roles they take indices 0, 1 and 2, and this one takes 3; with
	 * nine they wrap, so this one takes 9 % 7 = 2. If this role is already among the nodes, its
	 * color from the loop is overwritten.
	 */
	public synchronized void setModel(Model model) {
		super.setModel(model); 
		if(model == null) { return; }				
		
		int roleConceptCount = 0;
		for (Node thisNode = model.firstNode(); thisNode != null; thisNode = model.nextNode(thisNode)) {
			if(thisNode instanceof SolutionRole) {
				((SolutionRole) thisNode).setDefaultFillColor(FILL_COLORS[roleConceptCount % FILL_COLORS.length]);
				roleConceptCount++; } }		
		setDefaultFillColor(FILL_COLORS[roleConceptCount % FILL_COLORS.length]); }
	
	 /**
	  * A role is its own part, so this returns the role itself.
	  */
	 public SolutionRole getPartOf() {
	        return this;
	    }
	 
	public Color getDefaultFillColor() { return defaultFillColor_; }
	/**
	 * Also overwrites the current fill color, so a fill color set earlier is lost whenever the
	 * model is reassigned.
	 */
	public void setDefaultFillColor(Color color) { defaultFillColor_ = color; setFillColor(color); }
	
	public AbstractConcept getFilledBy() { return filledBy_; }
	public void setFilledBy(AbstractConcept filled_by) { filledBy_ = filled_by; }
	
	public void toXML(DefaultHandler handler) throws SAXException {
        startXML(handler, XMLNAME_ROLECONC, null);
        endXML(handler, XMLNAME_ROLECONC); }
	
	public void accept(ModelVisitor visitor) throws CoComposeException {
		super.accept(visitor);
		visitor.visitSolutionRole(this); } }
