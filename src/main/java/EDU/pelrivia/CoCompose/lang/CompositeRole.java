package EDU.pelrivia.CoCompose.lang;

import EDU.auburn.VGJ.graph.Node;
import EDU.pelrivia.CoCompose.util.CoComposeException;

import java.util.Enumeration;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * CompositeRole, concept which represents a role in a CompositeType or
 * SolutionType.
 */

public class CompositeRole extends CompositePartConcept
{
  /** CompositeRole tag in XML metamodel file */
  private static final String XMLNAME_ROLE = "CompositeRole";
  /** Multiplicity tag in XML metamodel file */
  private static final String XMLNAME_MULT = "Multiplicity";

  protected static final String DefaultLabelPos  = "Below";
  /** Multiplicity constants (related to multLowerBound_ and multUpperBound_) */
  public static final int MULT_ZERO = 0,  // Zero
                          MULT_ONE  = 1,  // One
                          MULT_MANY = 2;  // Many

  private int multLowerBound_  = MULT_ZERO,
              multUpperBound_  = MULT_MANY;

  /**
   * Indexed by the MULT_* constants, so these must stay 0, 1 and 2 in this order. They give the
   * label and XML text.
   */
  private final static String mult_[] = { "0", "1", "n" };

  /**
   * Write the multiplicity to XML
   * @param handler  DefaultHandler to which the multiplicity
   *                 is written
   * @exception throws SAXException
   * @see EDU.pelrivia.CoCompose.lang.CompositeRole::startXML
   */
  protected void multToXML(DefaultHandler handler) throws SAXException
  {
    AttributesImpl multAtts = new AttributesImpl();
    // Bounds are written as the text from mult_, not as numbers.
    multAtts.addAttribute(null, null, "LowerBound", "CDATA", mult_[getMultLowerBound()]);
    multAtts.addAttribute(null, null, "UpperBound", "CDATA", mult_[getMultUpperBound()]);
    handler.startElement(null, null, XMLNAME_MULT, multAtts);
    handler.endElement(null, null, XMLNAME_MULT);
  }

  /**
   * Start the XML output for this concept as a child of any
   * element of the present node n
   * @param handler  DefaultHandler to which the XML is written
   * @param element  Name of the XML tag that describes this element
   * @param atts  Extra attributes
   * @exception throws SAXException mal-formed handler
   */
  protected void startXML(DefaultHandler handler, String element, AttributesImpl atts) throws SAXException
  {
    // Id and Name are written here, not through the superclass startXML. Attributes must be added
    // before startElement opens the element.
    if (atts == null) atts = new AttributesImpl();
    atts.addAttribute(null, null, "CompletenessConstraint",
                                 "CDATA", getCompletenessConstraint());
    atts.addAttribute(null, null, "CorrectnessConstraint",
                                 "CDATA", getCorrectnessConstraint());
    atts.addAttribute(null, null, "Id", "ID", "" + getId());
    atts.addAttribute(null, null, "Name", "CDATA", getName());
    handler.startElement(null, null, element, atts);
    // Child elements follow in this order, with the multiplicity last.
    gmlToXML(handler);
    commentsToXML(handler);
    specToXML(handler);
    multToXML(handler);
  }

  /**
   * Set default node attributes for new roles
   */
  public void setDefaults()
  {
    defaultLabel_ = "Role";
    setShape(0);
    setLabelPosition(DefaultLabelPos);
    setEdgeColor(DEFAULT_EDGE_COLOR);
    setFillColor(DEFAULT_FILL_COLOR);
    setFontColor(DEFAULT_FONT_COLOR);
    setSelectColor(DEFAULT_SELECT_COLOR);
    setBoundingBox(Node.defaults.getBoundingBox3());
    // Applied after the default bounding box, this halves width_ and height_ and leaves depth as
    // is.
    width_  = width_  / 2;
    height_ = height_ / 2;
  }

  /**
   * Set the label text of the role, suppressing it if
   * the parent composite is shown as an icon only
   * Also displays the (min..max) multiplicity
   */
  public synchronized void setLabel()
  {
    super.setLabel();
    // When the parent composite is shown as an icon only, the label is emptied. Otherwise the
    // multiplicity is appended, e.g. "Role [0..n]".
    boolean featIconOnly = false;
    Composite composite = getComposite();
    if (composite != null) featIconOnly = composite.getShowIconOnly();
    if (!featIconOnly)
    {
      setLabel(getLabel() + " [" +
	       mult_[getMultLowerBound()] + ".." +
	       mult_[getMultUpperBound()] + "]");
    }
    else setLabel("");
  }

  // ---------- Public methods ----------

  /**
   * Get the lower bound of the role
   * 0  zero or more
   * 1  one or more
   *
   * @return m (lower bound)  possible values are MULT_*
   * @see EDU.pelrivia.CoCompose.lang.CompositeRole::setMultLowerBound
   */
  public int getMultLowerBound() { return multLowerBound_; }

  /**
   * Set the lower bound of the role
   * 0  zero or more
   * 1  one or more
   *
   * @param multLowerBound_in lower bound, possible values are MULT_*
   * @see EDU.pelrivia.CoCompose.lang.CompositeRole::getMultLowerBound
   */
  public void setMultLowerBound(int multLowerBound_in)
  {
    // Only MULT_ZERO or MULT_ONE are accepted. Anything else is ignored without error, and the
    // label is refreshed only on a change.
    if (multLowerBound_in < MULT_ZERO || multLowerBound_in > MULT_ONE) return;
    multLowerBound_ = multLowerBound_in;
    setLabel();
  }

  /**
   * Get the upper bound of the role
   * 1  zero or one
   * 2  zero or more
   *
   * @return m (upper bound)  possible values are MULT_*
   * @see EDU.pelrivia.CoCompose.lang.CompositeRole::setMultUpperBound
   */
  public int getMultUpperBound() { return multUpperBound_; }

  /**
   * Set the upper bound of the role
   * 1  zero or one
   * 2  zero or more
   *
   * @param multUpperBound_in upper bound, possible values are MULT_*
   * @see EDU.pelrivia.CoCompose.lang.CompositeRole::getMultUpperBound
   */
  public void setMultUpperBound(int multUpperBound_in)
  {
    // Only MULT_ONE or MULT_MANY are accepted; other values are ignored silently. No check against
    // the lower bound is made.
    if (multUpperBound_in < MULT_ONE ||
        multUpperBound_in > MULT_MANY) return;
    multUpperBound_ = multUpperBound_in;
    setLabel();
  }

  public void copyAttributes(CompositeRole fromRole)
  {
    super.copyAttributes(fromRole);
    // This goes through the setters, so out-of-range source values leave this role's bounds
    // unchanged.
    setMultLowerBound(fromRole.getMultLowerBound());
    setMultUpperBound(fromRole.getMultUpperBound());
  }

  /**
   * Roles are not scaled; scaling requests are ignored
   *
   * @param scalex  how much to scale along the x-axis
   * @param scaley  how much to scale along the y-axis
   * @param scalez  how much to scale along the z-axis
   */
  public void scale(double scalex, double scaley, double scalez)
  {
  }

  public void toXML(DefaultHandler handler) throws SAXException
  {
    startXML(handler, XMLNAME_ROLE, null);
    endXML(handler, XMLNAME_ROLE);
  }

  public void checkCompleteness() throws CoComposeException
  {
    // A lower bound of one needs at least one link to this role. The superclass then checks the
    // name and the named constraint.
    if (getMultLowerBound() == MULT_ONE)
    {
      int linkCount = 0;
      Enumeration links = getModel().getLinks(this);
      while (links.hasMoreElements())
      {
	links.nextElement();
        ++linkCount;
      }
      if (linkCount < 1)
	 throw new CoComposeException("There must be at least one link to the " +
				      getName() + " role", this);
    }
    super.checkCompleteness();
  }

  public void checkCorrectness() throws CoComposeException
  {
    // An upper bound of one allows at most one link to this role.
    if (getMultUpperBound() == MULT_ONE)
    {
      int linkCount = 0;
      Enumeration links = getModel().getLinks(this);
      while (links.hasMoreElements())
      {
	links.nextElement();
        ++linkCount;
	// Stops at the second link rather than counting them all.
	if (linkCount > 1)
          throw new CoComposeException("There can be at most one link to the " +
				      getName() + " role", this);
      }
    }
    super.checkCorrectness();
  }

  @Override
  public void accept(ModelVisitor visitor) throws CoComposeException
  {
    super.accept(visitor);
    visitor.visitCompositeRole(this);
  }
}
