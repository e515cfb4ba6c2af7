package EDU.pelrivia.CoCompose.xml;

import EDU.pelrivia.CoCompose.translate.ImplementationGenerator;
import EDU.pelrivia.CoCompose.translate.ImplementationRolePart;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
Reads the role parts and their constraints of an implementation
generator specification into the provided ImplementationGenerator.
*/
public
class ImplementationGeneratorReader extends DefaultHandler
{
   public static final String XMLNAME_ROLEPART = "RolePart";
   public static final String XMLNAME_CONSTR = "Constraint";

   public
   ImplementationGeneratorReader(ImplementationGenerator pattern_in)
      throws SAXException
   {
      // Null is rejected here so that endRolePart cannot fail on it later.
      if (pattern_in == null)
         throw new SAXException("Implementation generator cannot be null");
      pattern = pattern_in;
   }

   protected void
   startRolePart(Attributes attrs)
      throws Exception
   {
      String rpn, form;

      rolepart = new ImplementationRolePart();
      // Missing attributes come back as null and are passed on as they are.
      rpn = attrs.getValue("RoleName");
      rolepart.setRoleName(rpn);
      form = attrs.getValue("ConceptForm");
      rolepart.setConceptForm(form);
   }

   protected void
   startConstraint(Attributes attrs)
      throws Exception
   {
      String rolename, notequalto;

      rolename = attrs.getValue("RoleName");
      notequalto = attrs.getValue("NotEqualTo");
      // Before the first RolePart, rolepart is null and this throws. After a RolePart ends, a
      // stray Constraint is attached to the last one.
      rolepart.addConstraint(rolename, notequalto);
   }

   protected void
   endRolePart()
   {
      // Role parts are added only at their end tag, in document order.
      pattern.addRolePart(rolepart);
   }

   // Implementation of org.xml.sax.helpers.DefaultHandler

   /**
   Recognises all interesting tags.
   */
   public void
   startElement(String namespaceURI, String sName,
                String qName, Attributes attrs)
      throws SAXException
   {
      try
      {
         // All other tags are ignored.
         if (qName.equals(XMLNAME_ROLEPART))
            startRolePart(attrs);
         else if (qName.equals(XMLNAME_CONSTR))
            startConstraint(attrs);
      }
      catch(Exception e)
      {
         // Only the message survives; the original exception type and stack are lost.
         throw new SAXException(e.getMessage());
      }
   }

   /*
   Character data is ignored.
   */
   public void
   characters(char [] ch, int start, int length)
   {
   }

   /**
   Adds the completed role part to the pattern.
   */
   public void
   endElement(String namespaceURI, String sName, String qName)
      throws SAXException
   {
      if (qName.equals(XMLNAME_ROLEPART))
	 endRolePart();
   }

   /**
   The pattern we are reading.
   */
   protected ImplementationGenerator pattern;

/**
Only used temporarily: the role part currently being read.
*/
   protected ImplementationRolePart rolepart;
}
