package EDU.pelrivia.CoCompose.util;

/**
A name that must be unique in its realm (a model, a composite or a
type realm); the checks are those of UniqueString.
*/
public
class Identifier extends UniqueString
{
   public
   Identifier(UniqueRealm ur, String s)
      throws CoComposeException { super(ur, s); }
}
