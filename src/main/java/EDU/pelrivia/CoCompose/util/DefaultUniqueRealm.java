package EDU.pelrivia.CoCompose.util;

import java.util.HashSet;

/**
Proposes a default implementation of UniqueRealm.
*/
public
class DefaultUniqueRealm implements UniqueRealm
{
   /**
   Default constructor.
   */
   public
   DefaultUniqueRealm()
   {
   }

   /**
   Checks whether the id is not yet in the set.
   @param cid The to-be-queried id.
   @return True if cid is unique in the realm.
   */
   public boolean
   isUnique(String cid)
   {
      // Null counts as an id like any other, since HashSet accepts it.
      return !uniqueIds_.contains(cid);
   }

   /**
   Adds the given id to the set.
   @param cid The id to-be-registered.
   */
   public void
   register(String cid)
   {
      // Ids are kept in a set with no count, so registering an id twice and unregistering it once
      // removes it completely.
      uniqueIds_.add(cid);
   }

   /**
   Removes the given id from the set.
   @param cid The id to-be-unregistered.
   */
   public void
   unRegister(String cid)
   {
      uniqueIds_.remove(cid);
   }

   /**
   Get the realm name.
   @return The name of this realm.
   */
   public String
   getName()
   {
      return name_;
   }

   /**
   Assigns a new name to this realm.
   @param name The new realm name.
   */
   public void
   setName(String name)
   {
      name_ = name;
   }


/**
The set we are handling. This set contains the
registered ids (Strings) of this realm.
*/
   private HashSet uniqueIds_ = new HashSet();
/**
Name of the realm.
*/
   private String name_ = new String();
}
