package EDU.pelrivia.CoCompose.util;

import EDU.pelrivia.CoCompose.lang.AbstractConcept;

/**
Declares a Constraint that a concept can be checked against.
*/
public
interface Constraint
{
   /**
   Checks the provided concept against this constraint.
   @param concept The concept.
   @throws CoComposeException if constraint is not satisfied.
   */
   public void
   check(AbstractConcept concept)
      throws CoComposeException;
}
