package EDU.pelrivia.CoCompose.lang;

import EDU.auburn.VGJ.graph.GMLobject;
import EDU.auburn.VGJ.graph.Node;
import EDU.auburn.VGJ.util.DDimension;
import EDU.auburn.VGJ.util.DPoint;
import EDU.auburn.VGJ.util.DPoint3;
import EDU.auburn.VGJ.util.Matrix44;
import EDU.pelrivia.CoCompose.util.CoComposeException;
import EDU.pelrivia.CoCompose.util.Identifier;
import EDU.pelrivia.CoCompose.util.UniqueRealm;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An abstract concept in a Model.
 * <p>
 * AbstractConcept is extended by all concrete classes in the CoCompose
 * language. The class provides functionality for (Xml) persistent storage of an
 * abstract concept and provides convenience functionality for drawing the
 * concept.
 * 
 * @see Template
 */
public abstract class AbstractConcept extends Node {

	/**
	 * XML dataformat definition.
	 * 
	 */
	private static final String XMLNAME_CONCEPT = "Concept";

	private static final String XMLNAME_GML = "GML";

	private static final String XMLNAME_COMMENTS = "Comments";

	private static final String XMLNAME_SPEC = "Specification";

	/* default colors */
	protected static final Color DEFAULT_EDGE_COLOR = new Color(153, 0, 51);

	protected static final Color DEFAULT_FONT_COLOR = Color.black;

	protected static final Color DEFAULT_SELECT_COLOR = Color.black;

	protected static final Color DEFAULT_FILL_COLOR = new Color(255, 255, 204);

	/** The default shape code */
	protected static final int DefaultShape = 0;

	/** The default label position string */
	protected static final String DefaultLabelPos = "Inside";

	/** Default font size */
	public static final int FONT_SIZE = 12;

	/**
	 * The name of the concept
	 */
	private Identifier name_ = null;

	/**
	 * Modeler comment
	 */
	private String comments_ = new String();

	/**
	 * Detailed concept specification
	 */
	private String specification_ = new String();

	/**
	 * Optional one string identifying the specification language of the
	 * 'specification' field.
	 */
	private String specificationLang_ = new String();

	/**
	 * Model that this abstract concept is part of.
	 */
	private Model model_ = null;

	/** The fill color of the concept. */
	private Color fillColor_;

	/** The edge color of the concept. */
	private Color edgeColor_;

	/** The font color of the concept. */
	private Color fontColor_;

	/** The color of the concept when it is selected */
	private Color selectColor_;

	/**
	 * In case that this concept was copied from an existing concept, the
	 * existing concept is present in this field.
	 */
	private AbstractConcept copiedFrom_ = null;

	/**
	 * When a Solution Concept is defined on a SolutionRole, this field contains
	 * a reference to that SolutionRole.
	 */
	private SolutionRole partOf_ = null;

	/**
	 * When this concept is an instance of an abstract concept definition, the
	 * reference to that definition is cached here.
	 */
	private AbstractConcept instantiatedBy_ = null;

	/**
	 * Reference to the realm for generating unique names.
	 */
	protected UniqueRealm realm_ = null;

	/**
	 * The default label of the concept. This will be used to label this concept
	 * if it has no name.
	 * 
	 */
	protected String defaultLabel_ = new String();

	/**
	 * Our listeners for property change events
	 */
	protected Set changeListeners = new HashSet();

	/**
	 * Constructor, create an abstract concept with initial values.
	 */
	public AbstractConcept() {
		super();
		// An override of setDefaults runs here, before the subclass's own field initializers have
		// been applied.
		setDefaults();
	}

	/**
	 * Write a GML node with the appropriate information of this concept.
	 * 
	 * @param handler
	 * @throws SAXException
	 */
	protected void gmlToXML(DefaultHandler handler) throws SAXException {
		handler.startElement(null, null, XMLNAME_GML, null);
		GMLobject gml = new GMLobject("node", GMLobject.GMLlist);
		setGMLvalues(gml);
		String gmlString = gml.toString(0);
		handler.characters(gmlString.toCharArray(), 0, gmlString.length());
		handler.endElement(null, null, XMLNAME_GML);
	}

	/**
	 * Write the Comments element.
	 * 
	 * @param handler
	 * @throws SAXException
	 */
	protected void commentsToXML(DefaultHandler handler) throws SAXException {
		handler.startElement(null, null, XMLNAME_COMMENTS, null);
		// Comments, specification and specification language start as empty strings. Setting any
		// of them to null makes the XML output fail.
		handler.characters(getComments().toCharArray(), 0, getComments().length());
		handler.endElement(null, null, XMLNAME_COMMENTS);
	}

	/**
	 * Store the specification of the concept to XML.
	 * <p>
	 * Stores the contents of the specification field as well as the language type
	 * of the specification field.
	 * 
	 * @param handler
	 * @throws SAXException
	 */
	protected void specToXML(DefaultHandler handler) throws SAXException {
		AttributesImpl specAtts = new AttributesImpl();
		specAtts.addAttribute(null, null, "Language", "CDATA", getSpecificationLang());
		handler.startElement(null, null, XMLNAME_SPEC, specAtts);
		handler.characters(getSpecification().toCharArray(), 0, getSpecification().length());
		handler.endElement(null, null, XMLNAME_SPEC);
	}

	/**
	 * Start the element of the concept. Adds the 'Id', 'Name' and, if set,
	 * 'PartOf' attributes, then writes the GML, Comments and Specification
	 * child elements.
	 * 
	 * @param handler
	 *            The SAX handler.
	 * @param element
	 *            The element name of the child concept.
	 * @param atts
	 *            Additional attributes of the inheriting concept.
	 * @throws SAXException
	 */
	protected void startXML(DefaultHandler handler, String element, AttributesImpl atts) throws SAXException {
		// A caller-supplied attribute list is extended in place. Subclass attributes therefore
		// come before Id, Name and PartOf.
		if (atts == null) {
			atts = new AttributesImpl();
		}
		atts.addAttribute(null, null, "Id", "ID", String.valueOf(getId()));
		atts.addAttribute(null, null, "Name", "CDATA", getName());
		if (getPartOf() != null) {
			// PartOf refers to the role by its numeric id. The role must be written with the same
			// id for the reference to resolve.
			atts.addAttribute(null, null, "PartOf", "IDREF", String.valueOf(getPartOf().getId()));
		}
		handler.startElement(null, null, element, atts);

		// Child elements are always written in the order GML, Comments, Specification. The element
		// stays open so subclasses can add their own children before endXML.
		gmlToXML(handler);
		commentsToXML(handler);
		specToXML(handler);
	}

	/**
	 * Ends the element of the concept.
	 * 
	 * @param handler
	 *            The SAX handler
	 * @param element
	 *            The element name of the inheriting concept.
	 * @throws SAXException
	 */
	protected void endXML(DefaultHandler handler, String element) throws SAXException {
		handler.endElement(null, null, element);
	}

	/**
	 * Scales the bounding box to it's drawn bounds.
	 */
	protected void scaleBounds(Graphics graphics, double scale) {
		double h, w;
		// The bounding box only follows the text for label position 1. For other positions it is
		// left as it is.
		if (getLabelPosition() == 1) {
			FontMetrics fm = graphics.getFontMetrics();
			if (label_.length > 0) {
				h = fm.getHeight() * label_.length;
				w = 0;
				for (int i = 0; i < label_.length; i++) {
					if (fm.stringWidth(label_[i]) > w) {
						w = fm.stringWidth(label_[i]);
					}
				}
			} else {
				h = fm.getHeight();
				w = fm.stringWidth(getLabel());
			}
			if (getShape() == 0) { // inscribe circle
				// Shape 0 is drawn as an oval, so the text box is grown by about the square root
				// of two so its corners fit inside the inscribed ellipse. For a 100 by 14 pixel
				// label this gives 142 by 19.88, then 148 by 25.88 after the 6 pixel margin.
				w = w * 1.42;
				h = h * 1.42;
			}
			w = w + 6;
			h = h + 6;
			// The box is stored in unscaled units because draw() and toPS() multiply it by the
			// scale again. At scale 2 a 148 pixel width is stored as 74.
			setBoundingBox(w / scale, h / scale);
		}
	}

	/**
	 * Draws the shape of the note.
	 * <p>
	 * Paints the shape of the abstract note as defined with the <code>Shape</code>
	 * field and <code>width</code> and <code>height</code> arguments.
	 * 
	 * @param graphics
	 *            the graphics object to draw on
	 * @param x
	 *            the x coordinate of the center of the shape
	 * @param y
	 *            the y coordinate of the center of the shape
	 * @param w
	 *            the width of the shape
	 * @param h
	 *            the height of the shape
	 */
	protected void drawShape(Graphics graphics, int x, int y, double w, double h) {
		if (getShape() == 0) {
			graphics.setColor(getFillColor());
			graphics.fillOval((int) (x - (w / 2)), (int) (y - (h / 2)), (int) w, (int) h);
			graphics.setColor(getEdgeColor());
			graphics.drawOval((int) (x - (w / 2)), (int) (y - (h / 2)), (int) w, (int) h);
			// The inner outline is inset by 2 pixels on each side. It is drawn only when both
			// sides exceed 4 pixels, so its size stays positive.
			if ((isGroup_) && (w > 4) && (h > 4)) {
				graphics.drawOval((int) (x - (w / 2) + 2), (int) (y - (h / 2) + 2), (int) w - 4, (int) h - 4);
			}
		} else if (getShape() == 1) {
			graphics.setColor(getFillColor());
			graphics.fillRect((int) (x - (w / 2)), (int) (y - (h / 2)), (int) w, (int) h);
			graphics.setColor(getEdgeColor());
			graphics.drawRect((int) (x - (w / 2)), (int) (y - (h / 2)), (int) w, (int) h);
			if ((isGroup_) && (w > 4) && (h > 4)) {
				graphics.drawRect((int) (x - (w / 2) + 2), (int) (y - (h / 2) + 2), (int) w - 4, (int) h - 4);
			}
		}
	}

	/**
	 * Draw's the label of the note.
	 * <p>
	 * Each line of the <code>label_</code> field is drawn horizontally
	 * centered on the x position. Depending on the label position the lines
	 * are vertically centered on the y position or placed below the shape.
	 * 
	 * @param graphics
	 *            the graphics object to draw the label on
	 * @param x
	 *            the x coordinate of the center of the concept
	 * @param y
	 *            the y coordinate of the center of the concept
	 * @param h
	 *            height of the bounding box
	 */
	protected void drawLabel(Graphics graphics, int x, int y, double h) {
		FontMetrics fm = graphics.getFontMetrics();
		double lx, ly, width;
		/* label position */
		graphics.setColor(getFontColor());
		if (getLabelPosition() != 0) {
			if (label_.length > 0) {
				// This is the baseline of the first line, placed so the whole block of lines is
				// centred on y. For one line it is y plus half a line height; for three lines it
				// is y minus half a line height. Later lines step down by one line height.
				ly = y - (((label_.length - 2) * fm.getHeight()) / 2.0);
			} else {
				ly = y + (fm.getHeight() / 2.0);
			}
			// Dropping the baseline by the descent moves the visual centre of the text onto the
			// anchor.
			ly = ly - fm.getDescent();
		} else {
			// The label goes below the shape. Its first baseline is one ascent plus one pixel
			// under the bottom edge, so the text top clears the outline by a pixel.
			ly = 1.0 + (y + ((0 + h) / 2.0) + fm.getAscent());
		}
		if (label_.length != 0) {
			for (int i = 0; i < label_.length; i++) {
				width = fm.stringWidth(label_[i]);
				lx = x - (width / 2.0);
				graphics.drawString(label_[i], (int) lx, (int) ly);
				ly = ly + fm.getHeight();
			}
		} else {
			width = fm.stringWidth(getLabel());
			lx = x - (width / 2.0);
			graphics.drawString(getLabel(), (int) lx, (int) ly);
		}
	}

	/**
	 * Draw the concept as selected.
	 * <p>
	 * Should be called if this concept is selected. Bounds are drawn and the
	 * cross hairs in the center of the abstract note.
	 * 
	 * @param graphics
	 * @param position
	 */
	protected void drawSelected(Graphics graphics, DPoint3 position, double scale) {
		DDimension bbox = getBoundingBox();

		// These are the corners of the scaled bounding box, pushed one pixel outward so the
		// handles sit just outside the outline.
		DPoint tr = new DPoint((position.x + scale * bbox.width / 2) + 1, position.y - (scale * bbox.height / 2) - 1);
		DPoint bl = new DPoint(position.x - (scale * bbox.width / 2) - 1, (position.y + scale * bbox.height / 2) + 1);
		graphics.setColor(getSelectColor());
		graphics.drawRect((int) position.x - 4, (int) position.y - 1, 8, 2);
		graphics.drawRect((int) position.x - 1, (int) position.y - 4, 2, 8);
		graphics.drawRect((int) tr.x - 2, (int) tr.y - 2, 4, 4);
		graphics.drawRect((int) position.x - 3, (int) bl.y - 1, 6, 2);
		graphics.drawRect((int) bl.x - 1, (int) position.y - 3, 2, 6);

		// The white strokes are drawn after the select-colored rectangles so they appear inside
		// them as highlights.
		graphics.setColor(Color.white);
		graphics.drawLine((int) position.x - 3, (int) position.y, (int) position.x + 3, (int) position.y);
		graphics.drawLine((int) position.x, (int) position.y - 3, (int) position.x, (int) position.y + 3);
		graphics.drawRect((int) tr.x - 1, (int) tr.y - 1, 2, 2);
		graphics.drawLine((int) position.x - 2, (int) bl.y, (int) position.x + 2, (int) bl.y);
		graphics.drawLine((int) bl.x, (int) position.y - 2, (int) bl.x, (int) position.y + 2);
	}

	/**
	 * Aligns a DPoint to a 10 pixel grid.
	 * 
	 * @param new_position
	 *            the point to align
	 */
	protected void alignToGrid(DPoint new_position) {
		if (getModel().getAlignToGrid()) {
			// Math.round rounds halves upward. So 37 becomes 40, 35 becomes 40 and -35 becomes
			// -30. getModel() is read without a null check, so the concept must belong to a model
			// before any setPosition call.
			new_position.x = Math.round(new_position.x / 10) * 10;
			new_position.y = Math.round(new_position.y / 10) * 10;
		}
	}

	/**
	 * Aligns a DPoint3 to a 10 pixel grid.
	 * 
	 * @param new_position
	 *            the point to align
	 */
	protected void alignToGrid(DPoint3 new_position) {
		if (getModel().getAlignToGrid()) {
			new_position.x = Math.round(new_position.x / 10) * 10;
			new_position.y = Math.round(new_position.y / 10) * 10;
			new_position.z = Math.round(new_position.z / 10) * 10;
		}
	}

	/**
	 * Notify all listeners of a changed event.
	 * 
	 * @param evt
	 *            a PropertyChangeEvent
	 */
	protected void notifyListeners(PropertyChangeEvent evt) {
		// Listeners are called on a copy so they can add or remove listeners during propertyChange
		// without breaking the iteration. Call order follows HashSet order and is not fixed.
		HashSet listenersCopy = new HashSet(changeListeners);
		Iterator listeners = listenersCopy.iterator();
		while (listeners.hasNext()) {
			((PropertyChangeListener) listeners.next()).propertyChange(evt);
		}
	}

	/**
	 * Notify our listeners that our name changed.
	 * 
	 * @param oldName
	 *            the old name
	 * @param newName
	 *            the new name
	 */
	protected void notifyNameChange(String oldName, String newName) {
		notifyListeners(new PropertyChangeEvent(this, "Name", oldName, newName));
	}

	/**
	 * Notify our listeners that this concept was removed from its model.
	 */
	protected void notifyRemovedFromModel() {
		notifyListeners(new PropertyChangeEvent(this, "Removed", null, null));
	}

	/**
	 * Sets customized attributes for the Abstract Note: default label, shape,
	 * label position and colors.
	 */
	public void setDefaults() {
		defaultLabel_ = "Concept";
		setShape(DefaultShape);
		setLabelPosition(DefaultLabelPos);
		setEdgeColor(DEFAULT_EDGE_COLOR);
		setFillColor(DEFAULT_FILL_COLOR);
		setFontColor(DEFAULT_FONT_COLOR);
		setSelectColor(DEFAULT_SELECT_COLOR);
	}

	/**
	 * Sets the position, aligned to the grid if the model requests it.
	 * 
	 * @param new_x
	 *            the new x position
	 * @param new_y
	 *            the new y position
	 */
	public void setPosition(double new_x, double new_y) {
		DPoint new_position = new DPoint(new_x, new_y);
		setPosition(new_position);
	}

	public synchronized void setPosition(DPoint new_position) {
		alignToGrid(new_position);
		super.setPosition(new_position);
	}

	/**
	 * Sets the position, aligned to the grid if the model requests it. The z
	 * coordinate is ignored.
	 * 
	 * @param new_x
	 *            the new x position
	 * @param new_y
	 *            the new y position
	 */
	public void setPosition(double new_x, double new_y, double new_z) {
		// The z coordinate is ignored and the point is aligned as a plain 2D point.
		DPoint new_position = new DPoint(new_x, new_y);
		setPosition(new_position);
	}

	public synchronized void setPosition(DPoint3 new_position) {
		alignToGrid(new_position);
		super.setPosition(new_position);
	}

	public void slide(Matrix44 moveTransform, Matrix44 viewTransform, int xoffs, int yoffs) {
		super.slide(moveTransform, viewTransform, xoffs, yoffs);
		// After the superclass moves the node, the position is set again through setPosition so
		// grid alignment also applies to sliding.
		setPosition(getPosition3());
	}

	public void setUniqueRealm(UniqueRealm realm) {
		realm_ = realm;
	}

	public UniqueRealm getUniqueRealm() {
		return realm_;
	}

	/**
	 * Sets label_[] of this object based on the name, or on the id_ and the
	 * defaultLabel_ fields when there is no name.
	 * <p>
	 * TODO: Possibly move this functionality to the Graph Modeling client,
	 * leaving the name property of this object empty if the user did not assign
	 * a name.
	 */
	public synchronized void setLabel() {
		if (getName().length() > 0) { // we have a sane name?
			setLabel(getName());
		} else { // set default label with count
			// With no name and the default label, a concept with id 7 is labelled "Concept 7".
			setLabel(defaultLabel_ + " " + getId());
		}
	}

	/** Assigns this concept to a model */
	public void setModel(Model model) {
		// Removal is announced before model_ is cleared, so listeners can still reach the old
		// model. It fires on every null assignment, even when no model was set.
		if (model == null) {
			notifyRemovedFromModel();
		}
		model_ = model;
	}

	/**
	 * Retrieves the Model it is assigned to.
	 * 
	 * @return the assigned model
	 */
	public Model getModel() {
		return (model_);
	}

	/**
	 * The default fill color of any abstract concept.
	 * <p>
	 * When this concept is defined as a <code>partOf_</code> of a
	 * {@link SolutionRole} the default fill color of the {@link SolutionRole} is
	 * used, otherwise DEFAULT_FILL_COLOR.
	 * 
	 * @return the default fill color
	 */
	public Color getDefaultFillColor() {
		if (getPartOf() != null) {
			return getPartOf().getDefaultFillColor();
		}
		return (DEFAULT_FILL_COLOR);
	}

	/**
	 * Set the fill color of this concept.
	 * 
	 * @param fillColor
	 *            Fill color for this concept.
	 */
	public void setFillColor(Color fillColor) {
		fillColor_ = fillColor;
	}

	/**
	 * Get the fill color for this concept.
	 * 
	 * @return fillColor Fill color for this concept.
	 */
	public Color getFillColor() {
		return (fillColor_);
	}

	/**
	 * Sets the edge color of the abstract concept.
	 * 
	 * @param edgeColor
	 */
	public void setEdgeColor(Color edgeColor) {
		edgeColor_ = edgeColor;
	}

	/**
	 * Get the edge color of this concept.
	 * 
	 * @return Color
	 */
	public Color getEdgeColor() {
		return (edgeColor_);
	}

	/**
	 * Set the font color of this concept.
	 * 
	 * @param fontColor
	 */
	public void setFontColor(Color fontColor) {
		fontColor_ = fontColor;
	}

	/**
	 * Get the font color of this concept.
	 * 
	 * @return Color
	 */
	public Color getFontColor() {
		return (fontColor_);
	}

	/**
	 * Set the color for when this concept is selected.
	 * 
	 * @param selectColor
	 */
	public void setSelectColor(Color selectColor) {
		selectColor_ = selectColor;
	}

	/**
	 * Get the color for when this concept is selected.
	 * 
	 * @return Color
	 */
	public Color getSelectColor() {
		return (selectColor_);
	}

	/**
	 * Assigns an identifying number to this concept.
	 * <p>
	 * The performed actions are:
	 * <ol>
	 * <li>calls <code>Node.setId(id)</code>
	 * <li>calls <code>setLabel()</code>
	 * </ol>
	 * 
	 * @param id
	 *            the id to assign
	 */
	public void setId(int id) {
		super.setId(id);
		// The label is refreshed because an unnamed concept shows its id in the label.
		setLabel();
	}

	/**
	 * Gets the name of the abstract concept.
	 * <p>
	 * Results in the String value of the Identifier that is assigned to this
	 * concept.
	 * 
	 * @return The names value, an empty String if unset.
	 */
	public String getName() {
		if (name_ != null) {
			return name_.getValue();
		} else {
			return "";
		}
	}

	/**
	 * Returns the public name of this model element.
	 * 
	 * @return The public name of this concept.
	 */
	public String getPublicName() {
		return getName();
	}

	/**
	 * Sets the name of the abstract concept.
	 * <p>
	 * An empty name removes the current name and unregisters it from the realm.
	 * <p>
	 * Name changes result in setting the label by calling
	 * <code>setLabel()</code>.
	 * <p>
	 * TODO: Check invariant
	 * 
	 * @param name_in
	 *            The new name of this abstract concept/
	 */
	public synchronized void setName(String name_in) throws CoComposeException {
		if (name_ == null) { // no name assigned yet
			// Listeners are told before the name changes, so getName() still gives the old value
			// inside the callback. They are notified even when the name is unchanged or an empty
			// name replaces an empty one. A null name fails at length().
			notifyNameChange("", name_in); // notify listeners of the new name
			if (name_in.length() > 0) {
				name_ = new Identifier(realm_, name_in);
			}
		} else { // else update the name in the realm
			notifyNameChange(name_.getValue(), name_in); // notify name change
			// to listeners
			if (name_in.length() == 0) {
				// Clearing the name drops the old value from the realm, but only when a realm is
				// set. A realm set after naming does not learn of the earlier name.
				if (realm_ != null) {
					realm_.unRegister(name_.getValue()); // unregister old name
					// from Realm
				}
				name_ = null;
			} else {
				// The existing Identifier is changed in place, so the realm passed when it was
				// created stays the one in use.
				name_.setValue(name_in); // assign the new name to this concepts
				// Identifier
			}
		}
		setLabel(); // update the label to the new name
	}

	/**
	 * Gets the Comment included with the abstract concept.
	 * 
	 * @return The Comment.
	 */
	public String getComments() {
		return (comments_);
	}

	/**
	 * Sets the Comment of the abstract concept.
	 * 
	 * @param comments_in
	 *            The new Comment for this abstract concept.
	 */
	public void setComments(String comments_in) {
		comments_ = comments_in;
	}

	/**
	 * Gets the detailed specification of this concept.
	 * <p>
	 * TODO: Add invariant check.
	 * 
	 * @return The specification
	 */
	public String getSpecification() {
		return (specification_);
	}

	/**
	 * Sets a detailed specification of the concept.
	 * <p>
	 * TODO: Add invariant check.
	 * 
	 * @param specification_in
	 *            The specification of the concept.
	 */
	public void setSpecification(String specification_in) {
		specification_ = specification_in;
	}

	/**
	 * Retrieves the language in which the specification is provided.
	 * <p>
	 * TODO: Add invariant check.
	 * 
	 * @return The language that the specification is described in.
	 */
	public String getSpecificationLang() {
		return (specificationLang_);
	}

	/**
	 * Sets the language in which the specification is provided.
	 * <p>
	 * No checks performed, caller is responsible to set this back to a default
	 * when the specification is set to the empty string.
	 * <p>
	 * TODO: Add invariant check.
	 * 
	 * @param specificationLang_in
	 *            The language in which the concept is described
	 */
	public void setSpecificationLang(String specificationLang_in) {
		specificationLang_ = specificationLang_in;
	}

	/**
	 * Retrieves if this concept was copied from an existing concept
	 * 
	 * @return The existing concept or <code>null</code>
	 */
	public AbstractConcept getCopiedFrom() {
		return (copiedFrom_);
	}

	/**
	 * Retrieves the concept this concept was copied from most recently
	 * 
	 * @return The existing concept or <code>null</code>
	 */
	public AbstractConcept getLastCopiedFrom() {
		return (copiedFrom_);
	}

	/**
	 * Checks whether the given concept is in the copy lineage of this concept
	 * (the concept it was copied from, the one that was copied from, ...).
	 */
	public boolean isCopiedFrom(AbstractConcept concept) {
		for (AbstractConcept c = copiedFrom_; c != null; c = c.copiedFrom_)
			if (c == concept) return true;
		return false;
	}

	/**
	 * Defines this concept as a part of the given {@link SolutionRole}.
	 * <p>
	 * At the same time, the fill color is set to the one that corresponds with
	 * the new role.
	 * 
	 * @param role
	 */
	public synchronized void setPartOf(SolutionRole role) {
		// The concept leaves its old role before joining the new one. Setting the same role again
		// removes it and adds it back.
		if (partOf_ != null) {
			partOf_.removeConcept(this);
		}
		partOf_ = role;
		if (role != null) {
			role.addConcept(this);
		}
		// Any custom fill color is replaced by the role's default, or by DEFAULT_FILL_COLOR when
		// the role is null.
		setFillColor(getDefaultFillColor());
	}

	/**
	 * Gets the parent solution role in a template/instance.
	 * 
	 * @return The parent role in a Solution of Template, if any
	 * @see #setPartOf(SolutionRole)
	 */
	public SolutionRole getPartOf() {
		return (partOf_);
	}

	/**
	 * Copies the attributes of the given concept into this concept and
	 * remembers it as the concept this one was copied from.
	 */
	public void copyAttributes(AbstractConcept fromConcept) {
		super.copyAttributes(fromConcept);
		// setDefaults runs after the superclass copy, so shape, label position and colors always
		// end up at their defaults rather than the source's.
		setDefaults();
		// A name rejected with an exception is printed and skipped. The rest of the attributes are
		// still copied, and the concept keeps its previous name.
		try {
			setName(fromConcept.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		setComments(fromConcept.getComments());
		setSpecification(fromConcept.getSpecification());
		setSpecificationLang(fromConcept.getSpecificationLang());
		copiedFrom_ = fromConcept;
	}

	/* (non-Javadoc)
	 * @see EDU.auburn.VGJ.graph.Node#draw(java.awt.Component, java.awt.Graphics, EDU.auburn.VGJ.util.Matrix44, int)
	 */
	public synchronized void draw(Component comp, Graphics graphics, Matrix44 transform, int quality) {
		// A group is drawn only while it is active, and nothing is drawn for a member of an active
		// group.
		if ((isGroup_ == true && groupActive_ == false) || inActiveGroup_) {
			return;
		}

		double scale = transform.scale;
		// The font grows with the zoom. At scale 1.5 the 12 point font becomes 18 point.
		Font font = new Font("Dialog", Font.PLAIN, (int) Math.round(FONT_SIZE * scale));
		graphics.setFont(font);

		// The bounds must be refreshed after the scaled font is set, because scaleBounds measures
		// the text with it.
		scaleBounds(graphics, scale);
		double w = getBoundingBox().width * scale;
		double h = getBoundingBox().height * scale;
		// Width and height are clamped to at least one pixel, so very small zoom levels still draw
		// something.
		if (w < 1.0) {
			w = 1.0;
		}
		if (h < 1.0) {
			h = 1.0;
		}

		DPoint3 position = getPosition3();
		position.transform(transform);
		int x = (int) position.x;
		int y = (int) position.y;

		// Draw its shape (circle or rectangle)
		drawShape(graphics, x, y, w, h);

		/* The label inside the object, if quality > 0 */
		if (quality > 0) {
			drawLabel(graphics, x, y, h);
		}

		// Draw the cross hairs if selected
		if (!getSelected()) {
			return;
		}
		drawSelected(graphics, position, scale);
	}

	/**
	 * Add information about this concept to the XML data file.
	 * 
	 * @param handler
	 *            The DefaultHandler to write data to.
	 */
	public void toXML(DefaultHandler handler) throws SAXException {
		startXML(handler, XMLNAME_CONCEPT, null);
		endXML(handler, XMLNAME_CONCEPT);
	}

	/**
	 * Removes this concept's name from the Realm's list of registered names.
	 */
	public void unRegister() {
		if (realm_ != null) {
			// An unnamed concept unregisters the empty string.
			realm_.unRegister(getName());
		}
	}

	/* (non-Javadoc)
	 * @see EDU.auburn.VGJ.graph.Node#toPS(EDU.auburn.VGJ.util.Matrix44)
	 */
	public String toPS(Matrix44 transform) {
		double scale = transform.scale;
		String result = new String();
		DDimension size = getBoundingBox();
		double w = size.width * scale;
		double h = size.height * scale;
		if (w < 1.0) {
			w = 1.0;
		}
		if (h < 1.0) {
			h = 1.0;
		}

		DPoint3 pos = getPosition3();
		pos.transform(transform);
		int shape = getShape();
		String shapeStr = "ellipse\n";
		if (shape == 1) {
			shapeStr = "rectangle\n";
		}
		Color edgeColor = getEdgeColor();
		Color fillColor = getFillColor();
		// PostScript colors run from 0 to 1, so each channel is divided by 255. The default edge
		// red of 153 becomes 0.6.
		double edgeR = edgeColor.getRed() / 255.0;
		double edgeG = edgeColor.getGreen() / 255.0;
		double edgeB = edgeColor.getBlue() / 255.0;
		double fillR = fillColor.getRed() / 255.0;
		double fillG = fillColor.getGreen() / 255.0;
		double fillB = fillColor.getBlue() / 255.0;
		// The edge color, fill color, centre and size are written in this order, followed by the
		// shape name. Changing the order changes what the PostScript receives.
		result += PSnum_(edgeR) + PSnum_(edgeG) + PSnum_(edgeB) + PSnum_(fillR) + PSnum_(fillG) + PSnum_(fillB) + PSnum_(pos.x) + PSnum_(pos.y) + PSnum_(w) + PSnum_(h) + shapeStr;
		result += "[\n";
		if (label_.length > 0) {
			for (int i = 0; i < label_.length; i++) {
				result += "  (" + psString_(label_[i]) + ")\n";
			}
		} else {
			result += "  (" + psString_(getLabel()) + ")\n";
		}
		result += "]\n";
		int labelPosition = getLabelPosition();
		// Position 0 anchors the text at the bottom edge of the shape and writes mode 0. Position
		// 2 anchors it at the centre as mode 1. Any other position writes mode 2 with a text box.
		if (labelPosition == 0) {
			result += PSnum_(pos.x) + PSnum_(pos.y + h / 2.0) + "0 ";
		} else if (labelPosition == 2) {
			result += PSnum_(pos.x) + PSnum_(pos.y) + "1 ";
		} else {
			// no margins
			if (shape == 0) { // inscribe circle
				// This undoes the square root of two growth from scaleBounds, so the PostScript
				// text box is the area inside the ellipse.
				w = w / 1.42;
				h = h / 1.42;
			}
			result += PSnum_(pos.x) + PSnum_(pos.y) + PSnum_(w) + PSnum_(h) + "2 ";
		}
		Color fontColor = getFontColor();
		double fontR = fontColor.getRed() / 255.0;
		double fontG = fontColor.getGreen() / 255.0;
		double fontB = fontColor.getBlue() / 255.0;
		result += PSnum_(fontR) + PSnum_(fontG) + PSnum_(fontB) + " label\n\n";
		return result;
	}

	public void getDrawBounds(Graphics graphics, Matrix44 transform, DPoint width, DPoint height) {
		double labelW = 0, labelH = 0;
		double scale = transform.scale;
		Font font = new Font("Dialog", Font.PLAIN, (int) Math.round(FONT_SIZE * scale));
		graphics.setFont(font);

		scaleBounds(graphics, scale);
		DDimension size = getBoundingBox();
		double w, h;
		// With label position 1 the text is inside the shape, so the bounding box already covers
		// it. Otherwise the label's width and height are added to the box.
		if (getLabelPosition() == 1) {
			w = size.width * scale;
			h = size.height * scale;
		} else {
			FontMetrics fm = graphics.getFontMetrics();
			if (label_.length > 0) {
				for (int i = 0; i < label_.length; i++) {
					double cwidth = fm.stringWidth(label_[i]);
					if (cwidth > labelW) {
						labelW = cwidth;
					}
					labelH += fm.getHeight();
				}
			} else {
				labelW = fm.stringWidth(getLabel());
				labelH = fm.getHeight();
			}
			w = Math.max(size.width * scale, labelW * scale);
			h = (size.height + labelH) * scale;
		}

		DPoint3 pos = getPosition3();
		pos.transform(transform);

		// width holds the horizontal range and height the vertical one. In each, x is the low
		// bound and y the high bound, in transformed screen coordinates.
		width.x = pos.x - w / 2.0;
		width.y = pos.x + w / 2.0;
		height.x = pos.y - h / 2.0;
		height.y = pos.y + h / 2.0;
	}

	/**
	 * Get the model this object is stored in and returns the target language
	 * of that model.
	 * <p>
	 * Will return the empty string if the abstract note has not yet been
	 * assigned to a model.
	 * 
	 * @return The target language of the model
	 */
	public String getTargetLanguage() {
		Model model = getModel();
		if (model != null) {
			return (model.getTargetLanguage());
		}
		return ("");
	}

	/**
	 * Adds a listener for property change events.
	 * 
	 * @param l
	 *            The object that we will call when things change.
	 */
	public void addPropertyChangeListener(PropertyChangeListener l) {
		// Adding the same listener twice stores it once, so it is called once per event.
		changeListeners.add(l);
	}

	/**
	 * Removes a property listener.
	 * 
	 * @param l
	 *            The object that we will notify when things change.
	 */
	public void removePropertyChangeListener(PropertyChangeListener l) {
		changeListeners.remove(l);
	}

	public void accept(ModelVisitor visitor) throws CoComposeException {
		visitor.visitAbstractConcept(this);
	}

	/**
	 * @return the instantiatedBy_
	 */
	public AbstractConcept getInstantiatedBy() {
		return instantiatedBy_;
	}

	/**
	 * @param instantiatedBy
	 *            the instantiatedBy_ to set
	 */
	public void setInstantiatedBy(AbstractConcept instantiatedBy) {
		instantiatedBy_ = instantiatedBy;
	}

	public String toString() {
		return getClass().getName() + "(" + getName() + ")";
	}
}
