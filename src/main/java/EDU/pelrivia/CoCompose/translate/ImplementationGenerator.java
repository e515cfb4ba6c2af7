package EDU.pelrivia.CoCompose.translate;

import EDU.pelrivia.CoCompose.lang.Composite;
import EDU.pelrivia.CoCompose.lang.CompositeRole;
import EDU.pelrivia.CoCompose.lang.Concept;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.lang.ModelVisitor;
import EDU.pelrivia.CoCompose.util.CoComposeException;
import EDU.pelrivia.CoCompose.util.Logger;
import EDU.pelrivia.CoCompose.xml.ImplementationGeneratorReader;

import java.io.File;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An object of type ImplementationGenerator provides all information on how to
 * generate an implementation of an object-oriented design pattern of a certain
 * type in a certain implementation language.
 */
public class ImplementationGenerator
{
	// values for XML parser
	private static boolean setValidation = false;
	private static boolean setNameSpaces = true;
	private static boolean setSchemaSupport = true;
	private static boolean setSchemaFullSupport = false;

	// parser config XML constants
	private static final String XMLFILE_SYSTEM = "dtd/ImplementationGenerator.dtd";
	private static final String XMLNAME_IMPLEMENTATION = "ImplementationGenerator";
	private static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";

	private String language_ = new String();
	private String filename_ = new String();
	private Composite composite_;
	/**
	 * roleparts_ keeps the order in which parts were added. rolepartsByRole_ maps a role name to a
	 * Vector of the same parts. addRolePart keeps the two in step.
	 */
	private Vector roleparts_ = new Vector();
	private Hashtable rolepartsByRole_ = new Hashtable();

	/**
	 * Applies the implementation of this generator for a concept of the type
	 * that has role part 'role'.
	 * 
	 * @param role
	 *            role in this implementation generator that should be used to
	 *            generate the implementation (template)
	 * @param concept
	 *            concept for which the implementation forms must be determined,
	 *            and for which the implementation template must be instantiated
	 *            and inserted in the translated model
	 */
	private void applyRP(CompositeRole role, Concept concept) throws Exception
	{
	}

	/**
	 * Returns the name of the target language.
	 * 
	 * @return name of the target language
	 */
	public String getLanguage()
	{
		return language_;
	}

	/**
	 * Sets the name of the target language.
	 * 
	 * @param language
	 *            name of the target language
	 */
	public void setLanguage(String language)
	{
		language_ = language;
	}

	/**
	 * Returns the filename of this implementation generator
	 * 
	 * @return the filename of this implementation generator
	 */
	public String getFilename()
	{
		return filename_;
	}

	/**
	 * Sets the filename of this implementation generator to 'filename'
	 * 
	 * @param filename
	 *            the new filename of this implementation generator
	 */
	public void setFilename(String filename) throws CoComposeException
	{
		// make a relative filename relative to the working directory
		if (!filename.startsWith(".") && !new File(filename).isAbsolute())
		{
			// Relative paths not starting with "." get "./" prepended and backslashes turned into
			// slashes, e.g. "gen\\Java.xml" becomes "./gen/Java.xml". Paths starting with "." and
			// absolute paths are left as given.
			filename = "./" + filename.replace('\\', '/');
		}
		File file = new File(filename);

		// parse implementation generator using SAX
		filename_ = filename;
		// The filename is stored before parsing, so it keeps the new value even when parsing
		// throws.
		try
		{
			// The Xerces SAX parser is loaded by name, so it must be on the classpath at run time.
			// If it is missing, the failure surfaces as a CoComposeException.
			XMLReader xmlParser = (XMLReader) Class.forName(DEFAULT_PARSER_NAME).newInstance();
			xmlParser.setFeature("http://xml.org/sax/features/validation", setValidation);
			xmlParser.setFeature("http://xml.org/sax/features/namespaces", setNameSpaces);
			// External general entities in the file are not expanded while it is read.
			xmlParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlParser.setFeature("http://apache.org/xml/features/validation/schema",
					setSchemaSupport);
			xmlParser.setFeature("http://apache.org/xml/features/validation/schema-full-checking",
					setSchemaFullSupport);

			// The reader fills in this generator while the document is parsed.
			xmlParser.setContentHandler(new ImplementationGeneratorReader(this));
			xmlParser.parse(file.getAbsolutePath().replace('\\', '/'));
		}
		catch (Exception e)
		{
			// Any parser, loading or I/O failure becomes a CoComposeException that carries only
			// the original message.
			throw new CoComposeException(e.getMessage());
		}
	}

	/**
	 * Returns the composite this implementation generator is part of
	 * 
	 * @return the composite this implementation generator belongs to
	 */
	public Composite getComposite()
	{
		return composite_;
	}

	/**
	 * Sets the composite this implementation generator is part of to
	 * 'composite'
	 * 
	 * @param composite
	 *            the composite this implementation generator must be part of
	 */
	public void setComposite(Composite composite)
	{
		composite_ = composite;
	}

	/**
	 * Returns the model this implementation generator is part of, i.e. the
	 * model of the composite this implementation generator belongs to
	 */
	public Model getModel()
	{
		Model model = null;
		Composite composite = getComposite();
		if (composite != null)
		{
			model = composite.getModel();
		}
		return model;
	}

	/**
	 * Returns the role parts of this implementation generator in the order in
	 * which they were added. An implementation generator role part specifies
	 * the implementation of a role of the corresponding pattern.
	 * 
	 * @return an Enumeration with role parts
	 */
	public Enumeration getRoleParts()
	{
		return roleparts_.elements();
	}

	/**
	 * Returns the role parts that specify the implementation of 'roleName'.
	 * 
	 * @param roleName
	 *            name of a role that may have implementation role parts
	 * @return the role parts, empty if there is no such role part
	 */
	public Enumeration getRoleParts(String roleName)
	{
		// An unknown role name gives an empty enumeration, never null.
		Vector parts = (Vector) rolepartsByRole_.get(roleName);
		if (parts == null)
		{
			parts = new Vector();
		}
		return parts.elements();
	}

	/**
	 * Adds an ImplementationRolePart to this
	 * 
	 * @param rolepart
	 *            a role part to be added
	 */
	public void addRolePart(ImplementationRolePart rolepart)
	{
		// No duplicate check is made: adding the same part twice lists it twice in both
		// collections.
		roleparts_.add(rolepart);
		Vector parts = (Vector) rolepartsByRole_.get(rolepart.getRoleName());
		if (parts == null)
		{
			parts = new Vector();
			rolepartsByRole_.put(rolepart.getRoleName(), parts);
		}
		parts.add(rolepart);
		// The back-reference lets the part reach its composite and model through this generator.
		rolepart.setImplementationGenerator(this);
	}

	/**
	 * Copies the language and filename of 'fromImplementation' to 'this'.
	 * The composite is not changed
	 * 
	 * @param fromImplementation
	 *            implementation to be copied
	 */
	public void copyAttributes(ImplementationGenerator fromImplementation) throws CoComposeException
	{
		setLanguage(fromImplementation.getLanguage());
		// setFilename parses the file again, so copying can throw when that file cannot be read or
		// parsed.
		setFilename(fromImplementation.getFilename());
	}

	/**
	 * Returns a Set with form (Strings) usable for a number of roles with name
	 * 'roleName'.
	 * 
	 * @param roleName
	 *            role name for which usable forms must be determined
	 * @return Set with usable forms (Strings) independent of constraints
	 */
	public Set getRoleForms(String roleName, Logger logger)
	{
		HashSet result = new HashSet();

		if (logger != null)
		{
			logger.log("Retrieving concept forms for " + roleName + " role part of implementation generator " + getFilename());
			logger.incLogLevel();
		}
		try
		{
			// All parts are scanned rather than using rolepartsByRole_. Every part's role name
			// must be non-null, or equals throws.
			Enumeration roleparts = getRoleParts();
			while (roleparts.hasMoreElements())
			{
				ImplementationRolePart rolepart = (ImplementationRolePart) roleparts
						.nextElement();
				if (rolepart.getRoleName().equals(roleName))
				{
					// The HashSet drops duplicate forms, so two parts with the same form yield one
					// entry.
					result.add(rolepart.getConceptForm());
					if (logger != null)
					{
						logger.log("Adding concept form " + rolepart.getConceptForm());
					}
				}
			}
			return result;
		}
		finally
		{
			if (logger != null)
			{
				// The log level is restored even when the scan throws.
				logger.decLogLevel();
			}
		}
	}

	/**
	 * Writes XML representation of this ImplementationGenerator using
	 * 'handler'. 'handler' must produce XML representation conform
	 * ImplementationGenerator.DTD
	 * 
	 * @param handler
	 *            destination of XML representation of this
	 *            ImplementationGenerator
	 */
	public void toXML(DefaultHandler handler) throws SAXException
	{
		// Only an empty ImplementationGenerator element is written. Role parts are not included.
		AttributesImpl atts;

		/*
		 * 1. <element name="ImplementationGenerator" 2. content="empty"> 3. <!--
		 * 4. The ImplementationGenerator element defines how an implementation
		 * can 5. be generated for the pattern describing its parent composite
		 * 6. in a certain target language. 7. The file attribute contains a
		 * pathname to an 8. XML file specifying the actual implementation for
		 * this 9. pattern. 10. --> 11. <attribute name="Language" 12.
		 * type="CDATA" 13. mode="required"> 14. *required* The Language
		 * attribute 15. specifies what language the implemented design 16.
		 * pattern is written in. For example: "Java". 17. </attribute> 18.
		 * <attribute name="Filename" 19. type="CDATA" 20. mode="required"> 21. *required* The
		 * Filename attribute 22. specifies the name of the file that 23. must be
		 * used to generate 24. any design patterns of which this ImplementationGenerator 25. is a
		 * part. 26. </attribute> 27. </element>
		 */
		atts = new AttributesImpl();

		// 11. <attribute name="Language"
		// 12. type="CDATA"
		// 13. mode="required">
		// 14. *required* The Language attribute
		// 15. specifies what language the
		// implemented design
		// 16. pattern is written in. For
		// example: "Java".
		// 17. </attribute>
		atts.addAttribute(null, null, "Language", "CDATA", getLanguage());

		// 18. <attribute name="Filename"
		// 19. type="CDATA"
		// 20. mode="required">
		// 21. *required* The Filename
		// attribute
		// 22. specifies the name of the file
		// that
		// 23. must be used to generate
		// 24. any design patterns of which this
		// ImplementationGenerator
		// 25. is a part.
		// 26. </attribute>
		atts.addAttribute(null, null, "Filename", "CDATA", getFilename());

		// start tag
		handler.startElement(null, null, XMLNAME_IMPLEMENTATION, atts);

		// end tag
		handler.endElement(null, null, XMLNAME_IMPLEMENTATION);
	}

	public void accept(ModelVisitor visitor) throws CoComposeException
	{
		// Double dispatch: the visitor receives this object as an ImplementationGenerator.
		visitor.visitImplementationGenerator(this);
	}
}
