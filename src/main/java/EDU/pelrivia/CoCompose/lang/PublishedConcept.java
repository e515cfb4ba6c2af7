/*
 * Keeps a published concept of a composite on the composite's border and gives it an optional
 * public name. Each requested position is clamped to the composite's box, and a position inside
 * the box is pushed out to its nearest edge. The public name is an Identifier in the composite's
 * unique realm. Changing it sends a "Name" property event and relabels the concept. It is written
 * to XML as a PublishedConcept element and is visited after the superclass's visit.
 */
package EDU.pelrivia.CoCompose.lang;

import EDU.auburn.VGJ.util.DDimension;
import EDU.auburn.VGJ.util.DDimension3;
import EDU.auburn.VGJ.util.DPoint;
import EDU.auburn.VGJ.util.DPoint3;
import EDU.pelrivia.CoCompose.util.CoComposeException;
import EDU.pelrivia.CoCompose.util.Identifier;
import EDU.pelrivia.CoCompose.util.UniqueRealm;

import java.beans.PropertyChangeEvent;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 *  The <code>PublishedConcept</code> class represents a publicly
 *  published concept that is part of a composite. Its position is
 *  kept on the border of the composite, and it may carry a public name
 *  that is unique within the composite.
 */

public class PublishedConcept extends CompositePartConcept {
	//XML Element name for the published concept
	private final static String XMLNAME_PUBLISHED = "PublishedConcept";
	/**
	 * Null while the concept has no public name; getPublicName then reports "".
	 */
	private Identifier publicName_ = null;
	
	/**
	 * Clamps one coordinate into the range bound_pos ± bound_size/2, for example bound_pos 100 and
	 * bound_size 40 give 80..120, so 130 becomes 120 and 95 is unchanged.
	 */
	protected double boundDimension(double new_pos,double size, double bound_pos, double bound_size) { //-- get bounds    	     
        
        if (new_pos < bound_pos - bound_size/2.0) { new_pos = bound_pos - bound_size/2.0; }
        else {
            if (new_pos > bound_pos + bound_size/2.0) { new_pos = bound_pos + bound_size/2.0; } }
        
        return new_pos; }
	
	/**
	 * Without a composite this returns a newly constructed DPoint rather than the requested
	 * position.
	 */
	protected DPoint boundPosition(DPoint new_position) {
        Composite composite = getComposite();
        DPoint bound_position = new DPoint();
        
        if(composite != null) {
            DDimension dim = getBoundingBox();
            DPoint compositePos = composite.getPosition(); 
            DDimension compositeDim = composite.getBoundingBox();
            
            bound_position.x = boundDimension(new_position.x, dim.width, compositePos.x, compositeDim.width);
            bound_position.y = boundDimension(new_position.y, dim.height, compositePos.y, compositeDim.height);
            
            // Neither coordinate was clamped, so the point lies inside or on the composite's box
            // and must be moved onto its border.
            if(bound_position.x == new_position.x && bound_position.y == new_position.y) //-- position was not changed -- 
            {
                // Distances are divided by the composite's size so that wide and tall composites
                // compare fairly: with the composite at (100,100) sized 40x20 and a request of
                // (110,102), dx is 0.25 and dy is 0.1, so x snaps to 120, giving (120,102).
                double dx = Math.abs(compositePos.x - bound_position.x)/compositeDim.width;  //-- calculate the relative x position 
                double dy = Math.abs(compositePos.y - bound_position.y)/compositeDim.height; //-- calculate the relative y position
                
                if (dx > dy) { //-- move to the nearest edge of the composite in X direction
                    if ( bound_position.x > compositePos.x) { 
                        bound_position.x = compositePos.x + compositeDim.width/2.0; } 
                    else { bound_position.x = compositePos.x - compositeDim.width/2.0; } 
                } 
                else { //-- move to the nearest edge of the composite in Y direction
                    if ( bound_position.y > compositePos.y) { 
                        bound_position.y = compositePos.y + compositeDim.height/2.0; } 
                    else { bound_position.y = compositePos.y - compositeDim.height/2.0; } } } }
        
        return bound_position;}

	/**
	 * Same border rule as the 2D version: z is clamped to the composite's depth but never snapped
	 * to a face.
	 */
	protected DPoint3 boundPosition(DPoint3 new_position) {
        Composite composite = getComposite();
        DPoint3 bound_position = new DPoint3();
        
        if(composite != null) {
            DDimension3 dim = getBoundingBox3();
            
            DPoint3 compositePos = composite.getPosition3(); 
            DDimension3 compositeDim = composite.getBoundingBox3();
            
            bound_position.x = boundDimension(new_position.x, dim.width, compositePos.x, compositeDim.width);
            bound_position.y = boundDimension(new_position.y, dim.height, compositePos.y, compositeDim.height);
            bound_position.z = boundDimension(new_position.z, dim.depth, compositePos.z, compositeDim.depth);
   
            // Only x and y are tested, so a request clamped in z alone still gets its x or y
            // snapped to an edge.
            if(bound_position.x == new_position.x && bound_position.y == new_position.y) //-- position was not changed -- 
            {
                double dx = Math.abs(compositePos.x - bound_position.x)/compositeDim.width;  //-- calculate the relative x position 
                double dy = Math.abs(compositePos.y - bound_position.y)/compositeDim.height; //-- calculate the relative y position
                
                if (dx > dy) { //-- move to the nearest edge of the composite in X direction
                    if ( bound_position.x > compositePos.x) { 
                        bound_position.x = compositePos.x + compositeDim.width/2.0; } 
                    else { bound_position.x = compositePos.x - compositeDim.width/2.0; } 
                } 
                else { //-- move to the nearest edge of the composite in Y direction
                    if ( bound_position.y > compositePos.y) { 
                        bound_position.y = compositePos.y + compositeDim.height/2.0; } 
                    else { bound_position.y = compositePos.y - compositeDim.height/2.0; } } } }
        
        return bound_position;}


    protected void startXML(DefaultHandler handler, String element, AttributesImpl atts) throws SAXException {
        // Callers may pass their own attributes, and the concept's attributes are appended to
        // them.
        if(atts == null) { atts = new AttributesImpl(); } // nb, use atts to handle concept specific attributes
        atts.addAttribute( null, null, "CompletenessConstraint", "CDATA", getCompletenessConstraint() );
        atts.addAttribute( null, null, "CorrectnessConstraint", "CDATA", getCorrectnessConstraint() );
        atts.addAttribute( null, null, "Id", "ID", String.valueOf( getId() ) );
        atts.addAttribute( null, null, "Name", "CDATA", getName() );
        // An empty public name writes no PublicName attribute, so reading it back leaves
        // publicName_ null.
        if (getPublicName().length() > 0)
        	atts.addAttribute( null, null, "PublicName", "CDATA", getPublicName() );
        
        // The child elements follow the start tag, and the caller must close the element with
        // endXML, as toXML does.
        handler.startElement( null, null, element, atts );
        gmlToXML(handler);
        commentsToXML(handler);
        specToXML(handler); }
	
    /**
     * Changes to the plain name send no event; listeners hear only about public name changes.
     */
    protected void notifyNameChange(String oldName, String newName) { }
    /**
     * The event uses the property name "Name", with the old and new public names as values.
     */
    protected void notifyPublicNameChange(String oldName, String newName) {
		notifyListeners(new PropertyChangeEvent(this, "Name", oldName, newName));
	}
	public void setDefaults() {
		defaultLabel_ = "Published";
		setShape(0);
		setLabelPosition("Inside");
		setEdgeColor(AbstractConcept.DEFAULT_EDGE_COLOR);
		setFillColor(CompositePartConcept.DEFAULT_FILL_COLOR);
		setFontColor(AbstractConcept.DEFAULT_FONT_COLOR);
		setSelectColor(AbstractConcept.DEFAULT_SELECT_COLOR);
	}

	/**
	 * Null when the concept is not inside a composite.
	 */
	public UniqueRealm getPublicUniqueRealm() {
        Composite composite = getComposite();
        UniqueRealm realm = null;
        if(composite != null) { realm = composite.getUniqueRealm(); }
        return realm;
    }
	public String getPublicName() {
		if(publicName_ != null) { return publicName_.getValue(); }
		return "";
		}
	
	/**
	 * Listeners are told before the identifier is changed, so they are notified even if the
	 * Identifier call below throws. An empty name with none set only sends a "" to "" event.
	 * Clearing a name unregisters it from the realm when there is one. Renaming reuses the
	 * existing Identifier through setValue.
	 */
	public synchronized void setPublicName(String name_in) throws CoComposeException {
		UniqueRealm realm = getPublicUniqueRealm();
	    if(publicName_ == null) { 
	    	notifyPublicNameChange("", name_in);
	    	if (name_in.length() > 0) { publicName_ = new Identifier(realm, name_in); } }
	    else {
	    	notifyPublicNameChange(publicName_.getValue(), name_in);
	    	if (name_in.length() == 0) { 
	    		if(realm != null) { realm.unRegister(publicName_.getValue()); }
	    		publicName_ = null; }
	      	else { publicName_.setValue(name_in); } }
	 	// Refreshes the label so that it shows the new public name, or the default label once the
	 	// name is cleared.
	 	setLabel(); }
	
	/**
	 * A non-empty public name takes priority over the label the superclass would choose.
	 */
	public synchronized void setLabel() {
	    	if (getPublicName().length() > 0) { setLabel(getPublicName()); }
	    	else { super.setLabel(); } }
	
	public void toXML(DefaultHandler handler) throws SAXException {
        startXML(handler, XMLNAME_PUBLISHED, null);
        endXML(handler, XMLNAME_PUBLISHED); }
	
	/**
	 * The superclass's visit runs before visitPublishedConcept, so a visitor sees the more general
	 * callbacks first.
	 */
	public void accept(ModelVisitor visitor) throws CoComposeException {
        super.accept(visitor); 
        visitor.visitPublishedConcept(this); } }
