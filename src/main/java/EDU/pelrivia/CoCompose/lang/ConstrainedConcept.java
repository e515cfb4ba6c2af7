package EDU.pelrivia.CoCompose.lang;

import EDU.pelrivia.CoCompose.util.CoComposeException;
import EDU.pelrivia.CoCompose.util.Constraint;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ConstrainedConcept adds named completeness and correctness
 * constraints to a concept
 *
 */

public abstract class ConstrainedConcept extends AbstractConcept
{
  /** CoCompose package for constraints */
  private static final String CONSTRAINT_PATH  = "constraints.";

  /**
   * Empty means no constraint. These must not be null, since checkConstraint calls length() on
   * them.
   */
  private String completenessConstraint_ = new String(); // Name of completeness constraint for concept (blank for none)
  private String correctnessConstraint_  = new String(); // Name of correctness constraint for concept (blank for none)

  /**
   * Install and check the specified constraint against this concept
   * @param constraintName
   */
  protected void checkConstraint(String constraintName) throws CoComposeException
  {
    // An empty name skips the check.
    if (constraintName.length() > 0)
    {
      try
      {
	// The class is loaded by name from the constraints package, and a fresh instance runs for each
	// check.
	Constraint constraint =
	(Constraint) Class.forName(CONSTRAINT_PATH + constraintName).newInstance();
	constraint.check(this);
      }
      catch (Exception e)
      {
	// Any failure, from a missing class to a violated constraint, is rethrown with only its
	// message, not the original exception.
	throw new CoComposeException(e.getMessage(), this);
      }
    }
  }

  /**
   * Start the XML output for this concept as a child of any
   * element of the present node n
   *
   * @param   handler  SAX DefaultHandler to which the XML is written
   * @param element  Name of the XML tag that describes this element
   * @param atts  Extra attributes
   * @exception throws SAXException mal-formed handler
   */
  protected void startXML(DefaultHandler handler, String element, AttributesImpl atts) throws SAXException
  {
    // Attributes must be added before the superclass opens the element with startElement.
    if (atts == null) atts = new AttributesImpl();
    atts.addAttribute(null, null, "CompletenessConstraint",
                                 "CDATA", getCompletenessConstraint());
    atts.addAttribute(null, null, "CorrectnessConstraint",
                                 "CDATA", getCorrectnessConstraint());
    super.startXML(handler, element, atts);
  }

  // ---------- Public methods ----------

  /**
   * Get name of completeness constraint
   * @return constraint (blank if no completeness constraint is defined)
   */
  public String getCompletenessConstraint()
  {
    return completenessConstraint_;
  }

  /**
   * Set name of completeness constraint
   * @param constraint_in completeness constraint
   */
  public void setCompletenessConstraint(String constraint_in)
  {
    completenessConstraint_ = constraint_in;
  }

  /**
   * Get name of correctness constraint
   * @return correctness constraint (blank if no correctness constraint is defined)
   */
  public String getCorrectnessConstraint()
  {
    return correctnessConstraint_;
  }

  /**
   * Set name of correctness constraint
   * @param constraint_in correctness constraint
   */
  public void setCorrectnessConstraint(String constraint_in)
  {
    correctnessConstraint_ = constraint_in;
  }

  /**
   * Check that the name is set and check the completeness constraint
   * @throw CoComposeException specifying type of completeness
   *        constraint that has been violated
   */
  public void checkCompleteness() throws CoComposeException
  {
    // :WARNING: Objects without a name will have the
    // same name as the concept when being instantiated
    // Let's disallow this for the time being
    if (getName().length() == 0)
    {
      throw new CoComposeException("The name of " + getLabel() + " is not set", this);
    }
    // Reached only for a named concept, since the name check comes first.
    checkConstraint(getCompletenessConstraint());
  }

  /**
   * Check correctness constraint
   * @throw CoComposeException specifying type of correctness
   *        constraint that has been violated
   */
  public void checkCorrectness() throws CoComposeException
  {
    checkConstraint(getCorrectnessConstraint());
  }

  /**
   * Copy the attributes of source concept to those of this concept
   * @param fromConcept concept to copy from
   * @see   ConstrainedConcept::updateAttributes
   */
  public void copyAttributes(ConstrainedConcept fromConcept)
  {
    super.copyAttributes(fromConcept);
    // Constraint names are copied after the superclass attributes.
    updateAttributes(fromConcept);
  }

  /**
   * Copies only the two constraint names, so it can refresh constraints without a full copy.
   */
  public void updateAttributes(ConstrainedConcept fromConcept)
  {
    // Set constraints to source values
    setCorrectnessConstraint(fromConcept.getCorrectnessConstraint());
    setCompletenessConstraint(fromConcept.getCompletenessConstraint());
  }

  @Override
  public void accept(ModelVisitor visitor) throws CoComposeException
  {
    super.accept(visitor);
    visitor.visitConstrainedConcept(this);
  }
}
