/*
 * Exercises Model.clone and nearby copying code. A clone of a clone must keep concept forms,
 * applied patterns, the link from a concept to a composite role, and a mapping from an original
 * concept to its copy. A clone that the copy rejects must surface as a RuntimeException wrapping a
 * CoComposeException. The same failure inside a visitor's run must reach that visitor's
 * ErrorReporter. Two smaller tests cover Composite.updateAttributes and how UniqueString registers
 * a value in its realm.
 */
package EDU.pelrivia.CoCompose.lang;

import static org.junit.Assert.*;

import EDU.pelrivia.CoCompose.translate.ImplementationGenerator;
import EDU.pelrivia.CoCompose.translate.SolutionPattern;
import EDU.pelrivia.CoCompose.util.CoComposeException;
import EDU.pelrivia.CoCompose.util.DefaultUniqueRealm;
import EDU.pelrivia.CoCompose.util.ErrorReporter;
import EDU.pelrivia.CoCompose.util.UniqueString;

import java.util.Collections;

import org.junit.Test;

public class ModelCloneTest {
    @Test
    public void cloneKeepsFormsAppliedPatternsAndLineage() throws Exception {
        Model model = new Model();
        model.setTargetLanguage("Java");
        Concept stock = new Concept();
        model.insertNode(stock);
        stock.setName("Stock");
        stock.setForm("Class");
        Composite composite = new Composite();
        CompositeRole role = new CompositeRole();
        composite.addPartConcept(role);
        model.insertNode(composite);
        // An empty bend-point array gives a straight link from the concept to the role.
        model.insertLink(new Link(stock, role, new EDU.auburn.VGJ.util.DPoint3[0]));
        SolutionPattern pattern = new SolutionPattern();
        pattern.setFilename("./Observer.xml");
        model.getAppliedPatterns().addAppliedPattern(pattern, new Model(), new DefaultUniqueRealm());

        // Cloning twice checks that what the first clone records, such as the lineage from
        // original to copy, survives a second copy.
        Model copy = (Model)((Model)model.clone()).clone();

        // Ids carry over to the copy, so the original's id finds the copied node.
        Concept stockCopy = (Concept)copy.getNodeFromId(stock.getId());
        assertEquals("Class", stockCopy.getForm());
        assertTrue(copy.getAppliedPatterns().containsPattern("./Observer.xml"));
        // The copy maps the original stock node to exactly one node, its own copy, even after two
        // clones.
        assertEquals(Collections.singleton(stockCopy), copy.getAbstractConcepts(stock));
        assertTrue(copy.getNodeFromId(role.getId()) instanceof CompositeRole);
        assertTrue(copy.getLinkedNodes(stockCopy).contains(copy.getNodeFromId(role.getId())));
    }

    @Test
    public void cloneThatTheCopyRefusesThrows() throws Exception {
        Model model = new Model();
        Composite composite = new Composite();
        CompositeRole role = new CompositeRole();
        composite.addPartConcept(role);
        model.insertNode(composite);
        for (int i = 0; i < 2; i++) {
            Concept concept = new Concept();
            model.insertNode(concept);
            model.insertLink(new Link(concept, role, new EDU.auburn.VGJ.util.DPoint3[0]));
        }
        // The bound is lowered only after both concepts are linked, so the original holds two
        // concepts for a role that now allows one, and the copy rejects this.
        role.setMultUpperBound(CompositeRole.MULT_ONE);
        try {
            model.clone();
            fail();
        } catch (RuntimeException e) {
            // clone throws no checked exception here, so the CoComposeException comes wrapped as
            // the cause.
            assertTrue(e.getCause() instanceof CoComposeException);
        }
        // A visit that copies the model reports the error.
        java.util.List reported = new java.util.ArrayList();
        ModelVisitor copier = new ModelVisitor() { public void visitModel(Model m) { m.clone(); } };
        copier.setErrorReporter(new ErrorReporter() {
            public void reportError(CoComposeException e) { reported.add(e); }
            public void notify(Object message) { } });
        copier.startModel(model);
        // Polls up to 100 times at 50 ms, about five seconds, because the test does not assume the
        // report is in place when startModel returns.
        for (int i = 0; i < 100 && reported.isEmpty(); i++) Thread.sleep(50);
        assertEquals(1, reported.size());
    }

    @Test
    public void updateAttributesKeepsTheLanguageTable() throws Exception {
        Composite composite = new Composite();
        ImplementationGenerator generator = new ImplementationGenerator();
        generator.setLanguage("Java");
        composite.addImplementation(generator);
        // Updating from a fresh Composite removes the Java generator, so the implementation table
        // is taken from the argument.
        composite.updateAttributes(new Composite());
        assertFalse(composite.hasImplementations("Java"));
        // Model.refreshFromComposite also updates the composite it reads from.
        composite.addImplementation(generator);
        // Updating from itself must keep the table; code that cleared its own table before reading
        // the argument's would lose the generator here.
        composite.updateAttributes(composite);
        assertTrue(composite.hasImplementations("Java"));
    }

    @Test
    public void stringsNamedLaterShareTheirRealm() throws Exception {
        DefaultUniqueRealm realm = new DefaultUniqueRealm();
        new UniqueString(realm);
        new UniqueString(realm).setValue("Stock");
        // The second string gets its value only after construction, yet the realm must record it
        // as taken, so isUnique reports false.
        assertFalse(realm.isUnique("Stock"));
    }
}
