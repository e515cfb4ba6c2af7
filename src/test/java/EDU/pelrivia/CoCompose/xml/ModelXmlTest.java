/*
 * Round-trips design models through XML: a model read from a hand-written file is saved with
 * SAXWriter and Model.toXML, then read back with ids, forms, names, links and node count intact.
 * Other tests read a composite type from a repository file that has a DOCTYPE, and read an
 * indented model that has none. One checks that SAXWriter, driven directly by a SAX parser, keeps
 * text around a processing instruction and a nested element named like its parent. The last checks
 * that toXML refuses a target path outside the working directory.
 */
package EDU.pelrivia.CoCompose.xml;

import static org.junit.Assert.*;

import EDU.pelrivia.CoCompose.lang.*;
import EDU.pelrivia.CoCompose.translate.ImplementationGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ModelXmlTest {
    // Under the working directory, so the saved DOCTYPE leads back to ./dtd.
    @Rule public TemporaryFolder dir = new TemporaryFolder(new File("target"));

    private File write(String name, String text) throws Exception {
        // Returns an absolute file, so the paths passed to Model and toXML are absolute.
        File file = new File(dir.getRoot(), name).getAbsoluteFile();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void savedModelOpensAgain() throws Exception {
        Model model = new Model(write("in.xml", "<DesignModel TargetLanguage='Java'><Comments/>"
            + "<Concepts><Concept Id='1' Name='Stock' Form='Class'/><Concept Id='2' Name='Display'/></Concepts>"
            + "<Composites><Composite Id='3' Name='Ticker' Type='Observer' ShowIconOnly='No'"
            + " CompletenessConstraint='' CorrectnessConstraint=''><CompositeRoles>"
            + "<CompositeRole Id='4' Name='Subject' CompletenessConstraint='' CorrectnessConstraint=''/>"
            + "</CompositeRoles></Composite></Composites>"
            + "<ConceptLinks><ConceptLink HeadConcept='4' TailConcept='1'/><ConceptLink HeadConcept='2' TailConcept='1'/></ConceptLinks>"
            + "</DesignModel>").getPath(), "in");
        File saved = new File(dir.getRoot(), "saved.xml").getAbsoluteFile();
        SAXWriter writer = new SAXWriter();
        FileOutputStream out = new FileOutputStream(saved);
        writer.setOutputStream(out);
        model.toXML(writer, false, saved.getPath());
        // The stream is closed before reading back, so the saved file is complete.
        out.close();

        Model back = new Model(saved.getPath(), "saved");
        Concept stock = (Concept)back.getNodeFromId(1);
        assertEquals("Class", stock.getForm());
        assertEquals("Ticker", ((Composite)back.getNodeFromId(3)).getName());
        // Four nodes with ids 1 to 4 come back: two concepts, the composite and its role.
        assertEquals(4, back.getAbstractConcepts().size());
        assertEquals(Collections.list(model.getLinks()).size(), Collections.list(back.getLinks()).size());
        // Both of Stock's links survive: one to the Subject role (id 4) and one to Display (id 2).
        assertTrue(back.getLinkedNodes(stock).contains(back.getNodeFromId(4)));
        assertTrue(back.getLinkedNodes(stock).contains(back.getNodeFromId(2)));
    }

    @Test
    public void compositeTypeFromRepositoryFile() throws Exception {
        File gen = write("Gen.xml", "<ImplementationGenerator><RolePart RoleName='Subject' ConceptForm='Class'/>"
            + "</ImplementationGenerator>");
        // The file sits in target/<folder>/, so the DOCTYPE path up two levels resolves to dtd
        // under the working directory.
        File type = write("Observer.xml", "<?xml version='1.0'?>\n"
            + "<!DOCTYPE CompositeType SYSTEM '../../dtd/CompositeType.dtd'>\n"
            + "<CompositeType Type='Observer' ShowIconOnly='No'>\n <CompositeRoles>\n"
            + "  <CompositeRole Name='Subject'>\n   <Multiplicity LowerBound='1' UpperBound='1'/>\n  </CompositeRole>\n"
            + " </CompositeRoles>\n <ImplementationGenerators>\n"
            + "  <ImplementationGenerator Language='Java' Filename='./target/" + dir.getRoot().getName() + "/Gen.xml'/>\n"
            + " </ImplementationGenerators>\n</CompositeType>\n");
        Composite composite = new Composite();
        // The composite takes its type, role multiplicities and generators from the repository
        // file.
        composite.copyAttributes(new CompositeType(type.getPath()));

        assertEquals("Observer", composite.getType());
        assertEquals(CompositeRole.MULT_ONE, composite.getRole("Subject").getMultUpperBound());
        ImplementationGenerator generator = (ImplementationGenerator)composite.getImplementations("Java").nextElement();
        // The generator's single role part gives Subject exactly the Class form.
        assertEquals(Collections.singleton("Class"), generator.getRoleForms("Subject", null));
    }

    @Test
    public void indentedModelWithoutDoctypeOpens() throws Exception {
        // Whitespace between elements and a missing DOCTYPE must not stop loading.
        Model model = new Model(write("indented.xml", "<DesignModel TargetLanguage='Java'>\n <Concepts>\n"
            + "  <Concept Id='1' Name='Stock'>\n   <Comments>Prices</Comments>\n  </Concept>\n </Concepts>\n"
            + "</DesignModel>\n").getPath(), "indented");
        // A nested Comments element is read as the concept's comment text.
        assertEquals("Prices", ((Concept)model.getNodeFromId(1)).getComments());
    }

    @Test
    public void writerKeepsTextAndEmptyChildOfTheSameName() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SAXWriter writer = new SAXWriter();
        writer.setOutputStream(out);
        // The writer serves as the parser's content handler, so every SAX event it receives must
        // be written out.
        javax.xml.parsers.SAXParserFactory.newInstance().newSAXParser().parse(
            new InputSource(new java.io.StringReader("<a>t<?p d?>u<b/><a/></a>")), writer);
        org.w3c.dom.Element a = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new java.io.ByteArrayInputStream(out.toByteArray())).getDocumentElement();
        // Whitespace is stripped in case the writer indents; the DOM text content leaves out
        // processing instructions, so only t and u remain.
        assertEquals("tu", a.getTextContent().replaceAll("\\s", ""));
        // The inner empty a must come back as a child of its own, not be merged with the outer
        // closing tag.
        assertEquals("a", a.getLastChild().getPreviousSibling().getNodeName());
    }

    @Test
    public void saveOutsideTheWorkingDirectoryIsRefused() throws Exception {
        SAXWriter writer = new SAXWriter();
        writer.setOutputStream(new ByteArrayOutputStream());
        try {
            // The target is in the parent of the working directory, just outside the allowed tree.
            new Model().toXML(writer, false, new File(new File("").getAbsoluteFile().getParentFile(), "x.xml").getPath());
            fail();
        } catch (SAXException e) {
            assertEquals("The file must be stored in the CoCompose directory or one of its subdirectories", e.getMessage());
        }
    }
}
