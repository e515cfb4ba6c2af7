package EDU.pelrivia.CoCompose.util;

/**
Any object that needs an Id that is unique in a UniqueRealm
should use this class to access (get/set) this Id.
The class only checks whether the String is unique in the
realm, and if not disallows initialization/changing of the value.
*/
public
class UniqueString
{
   /**
   Contructs a unique string in the provided realm.
   When using this constructor, the name must be set later
   on.
   @param ur UniqueRealm to use.
   */
   public
   UniqueString(UniqueRealm ur)
      throws CoComposeException { this(ur, ""); }

   /**
   Constructs an unique string in the provided realm with
   the initial name as provided.
   @param ur UniqueRealm to use.
   @param s Original name of the string.
   */
   public
   UniqueString(UniqueRealm ur, String s)
      throws CoComposeException
   {
      realm_ = ur;
      // The empty string of the one-argument constructor is not registered, so any number of
      // such strings can share a realm.
      setValue(s);
   }

   /**
   Gets the value of this string.
   @return The current string.
   */
   public String
   getValue() { return(value_); }

/**
Assigns the provided value to this string.
@param value The new value of the string.
@throws CoComposeException If the value is not accepted
	(e.g. due to existence in the realm).
*/
   public void
   setValue(String value)
      throws CoComposeException
   {
      // Without a realm, any value is accepted unchecked.
      if (realm_ != null)
      {
         // The old value is removed first so that setting the same value again passes the check.
         // On the first call value_ is still null.
         realm_.unRegister(value_);
         // The empty string means no value yet; it is never registered in the realm.
         if ("".equals(value) || realm_.isUnique(value))
         {
            // new value now registered.
            value_ = value;
            if (!"".equals(value))
               realm_.register(value);
         }
         else
         {
            // old value again.
            if (!"".equals(value_))
               realm_.register(value_);
            // The old value was registered again before the throw, so a failed set leaves both
            // value_ and the realm unchanged.
            throw new CoComposeException(
               "String \"" + value + "\" not unique in realm "
               + realm_.getName());
         }
      }
      else
	 value_ = value;
   }

/**
The realm the UniqueString is unique in.
*/
private UniqueRealm	realm_;
/**
The string itself.
*/
private String		value_;
}
