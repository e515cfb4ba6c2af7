package EDU.pelrivia.CoCompose.util;

/**
Groups various unique ids to a set. There is a very general
implementation of a unique realm (DefaultUniqueRealm).
Method-wise, this interface proposes protocol for manipulating
its contents.
*/
public
interface UniqueRealm
{
   /**
   Indicates whether the provided id is exclusively
   used on this realm.
   @param cid The to-be-queried id.
   @return True if cid is unique in the realm.
   */
   public boolean
   isUnique(String cid);

   /**
   Introduces the provided ID to this realm.
   @param cid The id to-be-registered.
   */
   public void
   register(String cid);

   /**
   This method unregisters the provided canonical ID.
   @param cid The id to-be-unregistered.
   */
   public void
   unRegister(String cid);

/**
Get the name of the realm. It is to be used as a simple,
non-exclusive character string that can be used to
label the realm.
@return The realm name.
*/
   public String
   getName();
}
