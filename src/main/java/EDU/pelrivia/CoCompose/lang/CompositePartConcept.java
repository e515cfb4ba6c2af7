package EDU.pelrivia.CoCompose.lang;

import EDU.auburn.VGJ.util.DDimension;
import EDU.auburn.VGJ.util.DDimension3;
import EDU.auburn.VGJ.util.DPoint;
import EDU.auburn.VGJ.util.DPoint3;
import EDU.pelrivia.CoCompose.util.CoComposeException;

import java.awt.Color;

/**
 * Concepts that can appear as part of a Composite
 *
 */

public abstract class CompositePartConcept extends ConstrainedConcept
{
  /**
   * Default fill color to be used by subclasses
   */
  protected static final Color DEFAULT_FILL_COLOR = Color.white;

  /**
   * The composite is also made the unique realm of the part in setComposite.
   */
  private Composite         composite_;       // The composite that the part is bound to
  private DPoint3           compositeOffset_; // The offset of the part to the composite

  // Clamp a position along one axis so that the part stays inside the bounds
  protected double boundDimension(double new_pos, double size,
                                  double bound_pos, double bound_size)
  {
    // Positions are centres, so each edge lies half a size away. Example: a part of size 10 in
    // bounds at 0 of size 40 may have centres from -15 to 15; a proposed -18 becomes -15.
    if (new_pos - size/2.0 <  bound_pos - bound_size/2.0) new_pos = bound_pos - bound_size/2.0 + size/2.0;
    else if (new_pos + size/2.0 > bound_pos + bound_size/2.0) new_pos = bound_pos + bound_size/2.0 - size/2.0;
    return new_pos;
  }
  /**
   * Bind new position to bounding box of composite if set
   * @param new_position proposed position
   * @return bound position
   */
  protected DPoint boundPosition(DPoint new_position)
  {
    Composite composite = getComposite();
    // Without a composite the position passes through unchanged. Otherwise the given point is
    // clamped in place and the same object is returned, so a caller's DPoint changes too.
    if (composite != null)
    {
      DDimension dim = getBoundingBox();
      DPoint compositePos = composite.getPosition();
      DDimension compositeDim = composite.getBoundingBox();
      new_position.x = boundDimension(new_position.x, dim.width,
                                      compositePos.x, compositeDim.width);
      new_position.y = boundDimension(new_position.y, dim.height,
                                      compositePos.y, compositeDim.height);
    }
    return new_position;
  }

  /**
   * Bind new position3 to bounding box of composite if set
   * @param new_position proposed position3
   * @return bound position3
   */
  protected DPoint3 boundPosition(DPoint3 new_position)
  {
    Composite composite = getComposite();
    // Same as the 2D form, with depth clamped along z.
    if (composite != null)
    {
      DDimension3 dim = getBoundingBox3();
      DPoint3 compositePos = composite.getPosition3();
      DDimension3 compositeDim = composite.getBoundingBox3();
      new_position.x = boundDimension(new_position.x, dim.width,
                                      compositePos.x, compositeDim.width);
      new_position.y = boundDimension(new_position.y, dim.height,
                                      compositePos.y, compositeDim.height);
      new_position.z = boundDimension(new_position.z, dim.depth,
                                      compositePos.z, compositeDim.depth);
    }
    return new_position;
  }

  // ---------- Public methods ----------

  public Color getDefaultFillColor() { return DEFAULT_FILL_COLOR; }

  /**
   * Set the composite that this part is bound to
   * @param composite_in bound Composite
   */
  public void setComposite(Composite composite_in)
  {
    composite_ = composite_in;
    setUniqueRealm(composite_in);
  }

  /**
   * Get composite that this part is bound to
   * @return bound composite
   */
  public Composite getComposite() { return composite_; }

  /**
   * Save the current position3 offset to the composite in the
   * compositeOffset_ member variable
   */
  public void saveCompositeOffset()
  {
    Composite composite = getComposite();
    if (composite != null)
    {
      DPoint3 pos = composite.getPosition3();
      compositeOffset_ = getPosition3();
      // The offset is the part position minus the composite position. Example: a part at (30,20,0)
      // in a composite at (10,10,0) saves (20,10,0). Nothing is saved without a composite.
      compositeOffset_.x -= pos.x;
      compositeOffset_.y -= pos.y;
      compositeOffset_.z -= pos.z;
    }
  }

  /**
   * Set the position3 of the part from the current position3 of the composite
   * and the saved offset
   */
  public void restoreCompositeOffset()
  {
    Composite composite = getComposite();
    // The label is refreshed even with no composite or no saved offset. The part only moves after
    // saveCompositeOffset has stored an offset.
    setLabel();
    if (composite != null && compositeOffset_ != null)
    {
      DPoint3 fpos  = composite.getPosition3();
      // This goes through setPosition, so the restored point is still clamped to the composite's
      // bounds.
      this.setPosition(fpos.x  + compositeOffset_.x,
                       fpos.y  + compositeOffset_.y,
                       fpos.z  + compositeOffset_.z);
    }
  }

  /**
   * Forward setPartOf to composite
   * @param role role to set part of
   * @see Composite.setPartOf
   */
  public void setPartOf(SolutionRole role)
  {
    Composite composite = getComposite();
    // Without a composite the role is dropped silently, and getPartOf then returns null.
    if (composite != null) composite.setPartOf(role);
  }

  /**
   * Forward getPartOf to composite
   * @see Composite.getPartOf
   */
  public SolutionRole getPartOf()
  {
    Composite composite = getComposite();
    if (composite != null) return composite.getPartOf();
    else return null;
  }

  public void setPosition(double new_x, double new_y)
  {
    DPoint new_position = new DPoint(new_x, new_y);
    // Every setPosition overload clamps to the composite before handing on to the superclass.
    new_position = boundPosition(new_position);
    super.setPosition(new_position);
  }

  public void setPosition(DPoint new_position)
  {
    new_position = boundPosition(new_position);
    super.setPosition(new_position);
  }

  public void setPosition(double new_x, double new_y, double new_z)
  {
    DPoint3 new_position = new DPoint3(new_x, new_y, new_z);
    new_position = boundPosition(new_position);
    super.setPosition(new_position);
  }

  public void setPosition(DPoint3 new_position)
  {
    new_position = boundPosition(new_position);
    super.setPosition(new_position);
  }

  public void accept(ModelVisitor visitor) throws CoComposeException
  {
    super.accept(visitor);
    visitor.visitCompositePartConcept(this);
  }

  public AbstractConcept getInstantiatedBy()
  {
    // A composite must be set; the instantiating concept is held by the composite, not the part.
    return getComposite().getInstantiatedBy();
  }

  public void setInstantiatedBy(AbstractConcept instantiatedBy)
  {
    getComposite().setInstantiatedBy(instantiatedBy);
  }
}
