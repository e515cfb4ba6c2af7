/*
 * Builds small Observer models in a temporary folder and checks how DetermineFormsVisitor picks a
 * form for each concept. Forms come from the role parts of an implementation generator, limited by
 * cross-role constraints and by translation priorities. The tests also check how this visitor and
 * TranslateVisitor fail when no choice works. The model helper writes a generator file whose body
 * is the given role parts, plus a model file linking Stock to Subject and Display to Observer,
 * with extra XML appended inside DesignModel. The last two tests cover validations on cloned
 * AppliedPatterns and FlatteningOptionsVisitor on a published concept.
 */
package EDU.pelrivia.CoCompose.translate;

import static org.junit.Assert.*;

import EDU.pelrivia.CoCompose.lang.Concept;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.util.CoComposeException;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TranslateTest {
    /**
     * The folder lies under the relative target directory, so paths built from it stay relative to
     * the working directory.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder(new File("target"));

    /** Stock plays Subject and Display plays Observer in a composite whose generator has the given role parts. */
    private Model model(String roleParts, String more) throws Exception {
        File gen = new File(dir.getRoot(), "Gen.xml");
        // The generator file's root element wraps the role parts given by each test.
        Files.write(gen.toPath(), ("<G>" + roleParts + "</G>").getBytes("UTF-8"));
        File file = new File(dir.getRoot(), "m.xml");
        // The generator Filename is './' plus the relative generator path, which names the file
        // from the working directory. The extra XML goes just before the closing DesignModel tag,
        // so a test can add concepts, links or priorities.
        Files.write(file.toPath(), ("<DesignModel TargetLanguage='Java'><Comments/><Concepts>"
            + "<Concept Id='1' Name='Stock'/><Concept Id='2' Name='Display'/></Concepts>"
            + "<Composites><Composite Id='3' Name='Ticker' Type='Observer' ShowIconOnly='No'"
            + " CompletenessConstraint='' CorrectnessConstraint=''><CompositeRoles>"
            + "<CompositeRole Id='4' Name='Subject' CompletenessConstraint='' CorrectnessConstraint=''/>"
            + "<CompositeRole Id='5' Name='Observer' CompletenessConstraint='' CorrectnessConstraint=''/>"
            + "</CompositeRoles><ImplementationGenerators><ImplementationGenerator Language='Java' Filename='./"
            + gen.getPath() + "'/></ImplementationGenerators></Composite></Composites>"
            + "<ConceptLinks><ConceptLink HeadConcept='4' TailConcept='1'/><ConceptLink HeadConcept='5' TailConcept='2'/>"
            + "</ConceptLinks>" + more + "</DesignModel>").getBytes("UTF-8"));
        return new Model(file.getAbsolutePath(), "m");
    }

    @Test
    public void formsComeFromTheRoles() throws Exception {
        // Subject may be Class or Interface, while Observer as Class requires Subject not to be
        // Class. The only valid choice is therefore Stock as Interface and Display as Class.
        Model model = model("<RolePart RoleName='Subject' ConceptForm='Class'/>"
            + "<RolePart RoleName='Subject' ConceptForm='Interface'/><RolePart RoleName='Observer' ConceptForm='Class'>"
            + "<Constraint RoleName='Subject' NotEqualTo='Class'/></RolePart>", "");
        DetermineFormsVisitor forms = new DetermineFormsVisitor();
        model.accept(forms);
        Collection results = forms.getResultingModels();
        // Only the permutations that pass every constraint come back, so exactly one model
        // remains.
        assertEquals(1, results.size());
        Model result = (Model)results.iterator().next();
        assertEquals("Interface", ((Concept)result.getNodeFromId(1)).getForm());
        assertEquals("Class", ((Concept)result.getNodeFromId(2)).getForm());
    }

    @Test
    public void everyConceptOfARoleIsChecked() throws Exception {
        // The Class part's constraint walks its own role; Display2 as Interface still needs Stock not to be Class.
        Model model = model("<RolePart RoleName='Subject' ConceptForm='Class'/><RolePart RoleName='Observer' ConceptForm='Class'>"
            + "<Constraint RoleName='Observer' NotEqualTo='Enum'/></RolePart><RolePart RoleName='Observer' ConceptForm='Interface'>"
            + "<Constraint RoleName='Subject' NotEqualTo='Class'/></RolePart>",
            "<Concept Id='6' Name='Display2'/><ConceptLink HeadConcept='5' TailConcept='6'/>");
        DetermineFormsVisitor forms = new DetermineFormsVisitor();
        model.accept(forms);
        Collection results = forms.getResultingModels();
        assertEquals(1, results.size());
        // Stock can only be Class, so the Interface part's constraint fails for any Observer
        // concept. Display and Display2 must both be Class, which leaves one result.
        assertEquals("Class", ((Concept)((Model)results.iterator().next()).getNodeFromId(6)).getForm());
    }

    @Test
    public void allPermutationsInvalidIsAnError() throws Exception {
        // Loose takes both prioritised forms, so two permutations exist and both break the constraint.
        Model model = model("<RolePart RoleName='Subject' ConceptForm='Class'/><RolePart RoleName='Observer' ConceptForm='Class'>"
            + "<Constraint RoleName='Subject' NotEqualTo='Class'/></RolePart>",
            "<TranslationPriorities><TranslationPriority TargetLanguage='Java'><PriorityItem ConceptForm='Class'/>"
            + "<PriorityItem ConceptForm='Interface'/></TranslationPriority></TranslationPriorities>");
        // Loose is linked to no role, so its forms come only from the two priorities, which gives
        // two permutations.
        Concept loose = new Concept();
        model.insertNode(loose);
        loose.setName("Loose");
        try {
            model.accept(new DetermineFormsVisitor());
            fail();
        } catch (CoComposeException e) {
            // Stock and Display as Class break the Observer constraint in both permutations, so
            // form determination throws instead of returning nothing.
            assertTrue(e.getMessage(), e.getMessage().contains("No implementation generator works for Ticker"));
        }
    }

    /**
     * The timeout turns a translation that never ends into a failure.
     */
    @Test(timeout = 20000)
    public void translationWithoutFormsEnds() throws Exception {
        // Loose has no role, no implementation and no priorities, so no forms are found.
        Model model = model("<RolePart RoleName='Subject' ConceptForm='Class'/><RolePart RoleName='Observer' ConceptForm='Class'/>", "");
        Concept loose = new Concept();
        model.insertNode(loose);
        loose.setName("Loose");
        try {
            model.accept(new TranslateVisitor());
            fail();
        } catch (CoComposeException e) {
            // Loose has no role, implementation or priority, so no form is found, and translation
            // must end with this error.
            assertTrue(e.getMessage(), e.getMessage().contains("No design alternatives left"));
        }
    }

    @Test
    public void clonedAppliedPatternsKeepTheirOwnValidations() {
        AppliedPatterns original = new AppliedPatterns();
        SolutionPattern pattern = new SolutionPattern();
        pattern.setFilename("p.xml");
        ((AppliedPatterns)original.clone()).addValidatedPattern(pattern);
        assertFalse(original.isValidatedPattern(pattern.getFilename()));
    }

    @Test
    public void publishedConceptsAreCheckedWithoutAppliedPatterns() throws Exception {
        File file = new File(dir.getRoot(), "p.xml");
        Files.write(file.toPath(), ("<DesignModel TargetLanguage='Java'><Comments/><Composite Id='1' Name='Ticker'"
            + " Type='Observer' ShowIconOnly='No' CompletenessConstraint='' CorrectnessConstraint=''><PublishedConcept"
            + " Id='2' Name='ObserverInterface' CompletenessConstraint='' CorrectnessConstraint=''/><SolutionPattern"
            + " Filename='src/test/resources/ObserverSolution.xml'/></Composite></DesignModel>").getBytes("UTF-8"));
        FlatteningOptionsVisitor options = new FlatteningOptionsVisitor();
        options.setTargetLanguage("Java");
        // The composite carries a published concept and a solution pattern but no applied
        // patterns, and exactly one flattening option is expected.
        new Model(file.getAbsolutePath(), "p").firstComposite().accept(options);
        assertEquals(1, options.getOptions().size());
    }
}
