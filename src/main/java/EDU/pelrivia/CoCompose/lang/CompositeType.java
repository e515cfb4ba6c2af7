package EDU.pelrivia.CoCompose.lang;

import EDU.pelrivia.CoCompose.util.CoComposeException;
import EDU.pelrivia.CoCompose.xml.CompositeTypeReader;

import java.util.Enumeration;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Concept that represents a CompositeType
 */

public class CompositeType extends Composite
{
	/**
	 * Parser features applied to every CompositeType read from a file, shared by all instances.
	 */
	private static boolean setValidation = false;
	private static boolean setNameSpaces = true;
	private static boolean setSchemaSupport = true;
	private static boolean setSchemaFullSupport = false;

	/** System ID for XML metamodel file */
	private static final String XMLFILE_SYSTEM = "dtd/CompositeType.dtd";

	/** CompositeType tag in XML metamodel file */
	private static final String XMLNAME_TYPE = "CompositeType";

	/** The default parser name */
	private static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";

	// ---------- Constructors ----------

	/** Give an empty concept */
	public CompositeType()
	{
		super();
	}

	/**
	 * Create a CompositeType concept and read from System-defined URI
	 *
	 * @param uri URI of XML file to read
	 */
	public CompositeType(String uri) throws Exception
	{
		// The Xerces SAX parser is loaded by class name, so it must be on the classpath at run
		// time.
		XMLReader xmlParser = (XMLReader) (Class.forName(DEFAULT_PARSER_NAME).newInstance());
		xmlParser.setFeature("http://xml.org/sax/features/validation", setValidation);
		xmlParser.setFeature("http://xml.org/sax/features/namespaces", setNameSpaces);
		xmlParser.setFeature("http://apache.org/xml/features/validation/schema", setSchemaSupport);
		xmlParser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", setSchemaFullSupport);
		// Do not resolve external entities
		xmlParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The reader fills in this object while parsing. The constructor returns only after the
		// whole file is read, or throws.
		xmlParser.setContentHandler(new CompositeTypeReader(this));
		// Backslashes become forward slashes so Windows-style paths can be parsed as URIs.
		xmlParser.parse(uri.replace('\\', '/'));
	}

	/**
	 * Start the XML output for this concept as a child of any
	 * element of the present node n
	 * @param handler  DefaultHandler to which the XML is written
	 * @param element  Name of the XML tag that describes this element
	 * @param atts  Extra attributes
	 * @exception throws SAXException mal-formed handler
	 */
	protected void startXML(DefaultHandler handler, String element, AttributesImpl atts) throws SAXException
	{
		// The whole element is built here without the superclass startXML. The Type and
		// ShowIconOnly attributes and the order of the child elements are fixed in this method.
		if (atts == null)
			atts = new AttributesImpl();
		atts.addAttribute(null, null, "Type", "CDATA", getType());
		if (getShowIconOnly())
			atts.addAttribute(null, null, "ShowIconOnly", "CDATA", "Yes");
		else
			atts.addAttribute(null, null, "ShowIconOnly", "CDATA", "No");
		atts.addAttribute(null, null, "CompletenessConstraint", "CDATA", getCompletenessConstraint());
		atts.addAttribute(null, null, "CorrectnessConstraint", "CDATA", getCorrectnessConstraint());
		handler.startElement(null, null, element, atts);
		gmlToXML(handler);
		commentsToXML(handler);
		specToXML(handler);
		rolesToXML(handler);
		publishedToXML(handler);
		solutionsToXML(handler);
		implementationsToXML(handler);
	}

	public void copyAttributes(Composite fromComposite) throws CoComposeException
	{
		super.copyAttributes(fromComposite);
		// Clear all public names for the concepts of a type
		setName("");
		// Clearing comes after the superclass copy, so the copied names are overwritten. A type
		// keeps neither a name nor public names.
		Enumeration concepts = getPublishedConcepts();
		while (concepts.hasMoreElements())
		{
			PublishedConcept thisConcept = (PublishedConcept) concepts.nextElement();
			thisConcept.setPublicName("");
		}
	}

	/**
	 * Write this concept to a configuration file in XML format
	 * @param handler DefaultHandler to which the file
	 *                contents is written
	 * @param path Absolute path to filename. Used to determine system ID
	 * @exception SAXException  mal-formed file
	 */
	public void toXML(DefaultHandler handler, String path) throws SAXException
	{
		// Define documents type
		String systemId = Model.SystemPath(XMLFILE_SYSTEM, path);
		handler.startDocument();
		// The notation declaration carries the DTD system ID, resolved against the target path.
		handler.notationDecl(XMLNAME_TYPE, null, systemId);
		startXML(handler, XMLNAME_TYPE, null);
		endXML(handler, XMLNAME_TYPE);
		handler.endDocument();
	}
}
