package EDU.pelrivia.CoCompose.util;

import EDU.pelrivia.CoCompose.lang.AbstractConcept;

/**
Proposes an Exception class tailored to the information contained in
these objects.
*/
public
class CoComposeException extends Exception
{
/**
@supplierCardinality 0..1 
@link aggregation
#EDU.pelrivia.CoCompose.lang.AbstractConcept*/
   private AbstractConcept concept_ = null;	
/**
Only a String attribute.
Default value: "Error"
*/
   private String type_ = "Error";

   /**
   Default constructor.
   */
   public
   CoComposeException()
   {
   }

   /**
   Assigns the provided message to the Exception. The other
   attributes stay at default.
   @param msg The message.
   */
   public
   CoComposeException(String msg)
   {
      super(msg);
   }

   /**
   Assigns the provided parameters.
   @param msg The message.
   @param concept The concept.
   */
   public
   CoComposeException(String msg, AbstractConcept concept)
   {
      super(msg);
      // A null concept is allowed; getConcept then returns null, as with the shorter constructors.
      concept_ = concept;
   }

   /**
   Assigns the provided parameters.
   @param msg The message.
   @param concept The concept.
   @param type The type.
   */
   public
   CoComposeException(String msg, AbstractConcept concept, String type)
   {
      super(msg);
      concept_ = concept;
      // A null type is stored as given and replaces the "Error" default.
      type_ = type;
   }

   /**
   Assigns the provided message to the Exception, and the concept
   and type of the provided parent.
   @param msg The message.
   @param parent The parental exception.
   */
   public
   CoComposeException(String msg, CoComposeException parent)
   {
      // The parent must not be null. Only its concept and type are copied; its message is replaced
      // by msg and it is not set as the cause.
      this(msg, parent.getConcept(), parent.getType());
   }

   /**
   Get the concept attached to this object.
   @return The object's concept.
   */
   public AbstractConcept
   getConcept()
   {
      return concept_;
   }

   /**
   Get the type attached to this object.
   @return The object's type.
   */
   public String
   getType()
   {
      return type_;
   }

}
