package EDU.pelrivia.CoCompose.xml;

import EDU.pelrivia.CoCompose.lang.CompositeType;
import EDU.pelrivia.CoCompose.lang.Model;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
This class derives a lot of its functionality from ModelReader
by providing the type-specific functionality such that the
common components are reused.
*/
public
class CompositeTypeReader extends ModelReader
{
   /* XML names of the components in the specification format. */
   public static final String XMLNAME_TYPE = "CompositeType";
   /* States. */
   public static final int CREATING_TYPE = 6;

   /**
   Constructs a reader that will read the composite's type
   (CompositeType) into the provided object.
   @param compositeTypeToReadInto The composite type to read into.
   */
   public
   CompositeTypeReader(CompositeType compositeTypeToReadInto)
      throws SAXException
   {
      // The reader gets its own new Model; the type's data goes into compositeType.
      super(new Model());
      if (compositeTypeToReadInto == null)
         throw new SAXException("Composite type cannot be null");
      compositeType = compositeTypeToReadInto;
   }

   protected void
   startCompositeType(Attributes attrs)
      throws Exception
   {
      newComposite_ = compositeType;
      // This is reused from ModelReader, which hence handles
      // the attributes of the type instead of the role itself.
      startConstrainedConcept(newComposite_, attrs);
      // A missing attribute gives null here and causes a NullPointerException, which startElement
      // turns into a SAXException.
      String type = attrs.getValue("Type");
      // An empty Type leaves the current type unchanged.
      if (type.length() > 0)
	 newComposite_.setType(type);
      String show = attrs.getValue("ShowIconOnly");
      // Anything but exactly "Yes" means false.
      newComposite_.setShowIconOnly(show.equals("Yes"));
      // The realm is cleared after the shared attribute handling, so the type holds none.
      newComposite_.setUniqueRealm(null);
      // In this mode the end tags below deliver their text to the type itself.
      mode_ = CREATING_TYPE;
   }

   // Implementation of org.xml.sax.helpers.DefaultHandler

   /**
   Recognises solely the outer tags, the inner tags handled
   by the superclass (ModelReader).
   */
   public void
   startElement(String namespaceURI,
                String sName,
                String qName, 
                Attributes attrs)
      throws SAXException
   {
      try
      {
         if (qName.equals(XMLNAME_TYPE))
            startCompositeType(attrs);
         else
            super.startElement(namespaceURI,
			       sName, qName, attrs);
      }
      catch(Exception e)
      {
         // Only the message survives; the original exception type and stack are lost.
         throw new SAXException(e.getMessage());
      }
   }

   /*
   Slightly different, though in nearly-all cases passes the
   event to the superclass.
   */
   public void
   endElement(String namespaceURI,
              String sName,
              String qName)
      throws SAXException
   {
      if (qName.equals(XMLNAME_TYPE))
      {
         mode_ = CREATING_NONE;
         return;
      }

      if (qName.equals("CompositeRole"))
      {
         // After a role ends, text belongs to the type again.
         mode_ = CREATING_TYPE;
         return;
      }

      // In type mode these three tags go to the type; in any other mode they go to ModelReader.
      if (   (qName.equals("GML"))
          || (qName.equals("Comments"))
          || (qName.equals("Specification")) )
      {
	 switch(mode_)
	 {
	 case CREATING_TYPE:
	    conceptChar(compositeType);
	    break;
	 default:
	    super.endElement(namespaceURI, sName, qName);
	    break;
	 }
	 pcdataMode_ = PCDATA_NONE;
	 return;
      }
      super.endElement(namespaceURI, sName, qName);
   }

   /**
   The composite type we are reading.
   */
   protected CompositeType compositeType;
}
