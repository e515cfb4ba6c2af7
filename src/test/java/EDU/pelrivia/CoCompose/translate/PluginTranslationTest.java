/*
 * Runs visitors end to end on the shipped StockTicker model, starting them through startModel and
 * blocking in run until the ErrorReporter hears back. One test translates the model, checks the
 * generated sources for key members, and compiles them with the system Java compiler. Another
 * renames Display to a Java keyword and expects a constraint to refuse translation. A third adds
 * an Observer solution pattern and expects flattening to yield two alternatives: one that keeps
 * the composite and one solved by the pattern.
 */
package EDU.pelrivia.CoCompose.translate;

import static org.junit.Assert.*;

import EDU.pelrivia.CoCompose.lang.AbstractConcept;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.lang.ModelVisitor;
import EDU.pelrivia.CoCompose.util.CoComposeException;
import EDU.pelrivia.CoCompose.util.ErrorReporter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.tools.ToolProvider;
import org.junit.Test;

/** Translation (17), flattening into alternatives (21) and a constraint plug-in (22), with the plug-ins from plugins/classes. */
public class PluginTranslationTest {
    static final String MODEL = "models/StockTicker.xml";

    // Starts the visitor as the model window does and waits for its report; returns the error, if any
    static CoComposeException run(ModelVisitor visitor, Model model) throws Exception {
        // A one-element array lets the anonymous reporter hand back a result that run reads after
        // waiting.
        CoComposeException[] error = new CoComposeException[1];
        // A count of one means the first report of either kind releases await; later reports
        // change nothing.
        CountDownLatch done = new CountDownLatch(1);
        visitor.setErrorReporter(new ErrorReporter() {
            // The error is stored before countDown, so the read after await sees it.
            public void reportError(CoComposeException e) { error[0] = e; done.countDown(); }
            public void notify(Object message) { done.countDown(); }
        });
        visitor.startModel(model);
        // Fails instead of hanging when neither reportError nor notify is called within 60
        // seconds.
        assertTrue("visitor finished", done.await(60, TimeUnit.SECONDS));
        // Null means notify came without an error.
        return error[0];
    }

    @Test
    public void translatesShippedModelIntoCompilingJava() throws Exception {
        Path out = Path.of("output");
        // Old outputs are deleted first, so the reads below see files written by this run, not a
        // previous one.
        for (String f : new String[] {"Stock.java", "Display.java", "StockTicker.dmp"}) Files.deleteIfExists(out.resolve(f));
        assertNull(run(new TranslateVisitor(), new Model(MODEL, "StockTicker")));
        String stock = Files.readString(out.resolve("Stock.java"));
        String display = Files.readString(out.resolve("Display.java"));
        assertTrue(stock, stock.contains("private double price;") && stock.contains("public void addDisplay(Display o)")
                && stock.contains("public void notifyObservers()"));
        assertTrue(display, display.contains("public class Display") && display.contains("public void updateStock(Stock s)"));
        assertTrue(Files.exists(out.resolve("StockTicker.dmp")));
        // Compiled classes go to a temporary directory so the project tree is not touched.
        File classes = Files.createTempDirectory("gen").toFile();
        // A return of 0 means both generated files compiled; the null arguments make the compiler
        // use the standard streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
                "output/Stock.java", "output/Display.java"));
    }

    @Test
    public void failingConstraintRefusesTranslation() throws Exception {
        Model model = new Model(MODEL, "StockTicker");
        // "class" is a Java keyword, so the renamed concept fails the identifier constraint, and
        // the expected message quotes it.
        model.getAbstractConcept("Display", "StockTicker").setName("class");
        CoComposeException e = run(new TranslateVisitor(), model);
        assertTrue(String.valueOf(e), e != null && e.getMessage().contains("\"class\" is not a Java identifier"));
    }

    @Test
    public void flattensIntoGeneratorAndPatternAlternatives() throws Exception {
        Model model = new Model(MODEL, "StockTicker");
        SolutionPattern pattern = new SolutionPattern();
        pattern.setFilename("src/test/resources/ObserverSolution.xml");
        // Adding a solution pattern to the composite gives flattening a second alternative besides
        // the implementation generator.
        model.firstComposite().addSolution(pattern);
        FlattenVisitor flatten = new FlattenVisitor();
        assertNull(run(flatten, model));
        // The first flat model keeps its composite (the generator alternative); the second has
        // none and holds the pattern's concepts instead.
        assertEquals(2, flatten.getFlatModels().size());
        Iterator models = flatten.getFlatModels().iterator();
        assertNotNull(((Model) models.next()).firstComposite());
        Model solved = (Model) models.next();
        assertNull(solved.firstComposite());
        assertTrue(names(solved).toString(), names(solved).containsAll(Arrays.asList("StockState", "ObserverInterface")));
    }

    /**
     * Collects the names of all abstract concepts so assertions can compare them with expected
     * names regardless of order.
     */
    static Set names(Model model) {
        Set names = new HashSet();
        for (Object c : model.getAbstractConcepts()) names.add(((AbstractConcept) c).getName());
        return names;
    }
}
