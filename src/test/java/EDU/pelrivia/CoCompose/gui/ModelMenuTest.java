/*
 * Checks that each Model menu item runs on the window's model: translation with its log,
 * generation of a chosen alternative, flattening, copying positions, resetting forms and the
 * spring layout. setUp opens a fresh model window with one concept, c, at (-50, 0), and tearDown
 * disposes every window. Results that arrive after the menu action returns are checked with poll,
 * which retries until they hold.
 */
package EDU.pelrivia.CoCompose.gui;

import static EDU.pelrivia.CoCompose.gui.Gui.*;
import static org.junit.Assert.*;

import EDU.auburn.VGJ.util.DPoint;
import EDU.pelrivia.CoCompose.lang.Concept;
import EDU.pelrivia.CoCompose.translate.Implementation;

import java.awt.Window;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Model menu's wiring of jobs 17-21: each visitor or the spring runs on the window's model. */
public class ModelMenuTest
{
  ModelFrame f;
  Concept c;

  @Before
  public void setUp() throws Exception
  {
    f = newModel(mainFrame());
    insert(f, "Concept", -50, 0);
    c = (Concept) f.canvas.getModel().firstNode();
  }

  @After
  public void tearDown()
  {
    closeAll();
  }

  @Test
  public void translateLogsAndReportsOnTheEventThread() throws Exception
  {
    edt(() -> menu(f, "Translate").doClick());
    LogDialog log = await(LogDialog.class);
    // The log text is polled because it may arrive after the menu action has returned.
    poll(() -> log.textArea.getText().contains("-- Started translation process"));
    assertTrue(message().startsWith("Could not translate"));
  }

  @Test
  public void generatesTheChosenAlternative() throws Exception
  {
    c.setName("Chosen");
    // Two Java forms of one concept make two alternatives. The <Chosen> placeholder in each body
    // is expected to become the concept's name in the output.
    for (String form : new String[] {"Class", "Interface"})
    {
      Implementation impl = new Implementation();
      impl.setLanguage("Java");
      impl.setConceptForm(form);
      impl.setContent("public " + form.toLowerCase() + " <Chosen> { }");
      c.addImplementation(impl);
    }
    f.canvas.getModel().setTargetLanguage("Java");
    File out = new File("output/Chosen.java");
    // Any older output is removed first, so only a freshly generated file can pass the check
    // below.
    out.delete();
    Window[] old = Window.getWindows();
    edt(() -> menu(f, "Translate").doClick());
    // With two alternatives, Translate reports more than one model and opens a window for each.
    assertTrue(message().startsWith("More than one model"));
    ModelFrame first = await(ModelFrame.class, old);
    ModelFrame second = await(ModelFrame.class, append(old, first));
    // The two result windows must not be stacked at the same spot.
    assertNotEquals(first.getLocation(), second.getLocation());
    // Picks the window whose concept got the Interface form. Its output must start with "public
    // interface Chosen".
    ModelFrame chosen = ((Concept) first.canvas.getModel().firstNode()).getForm().equals("Interface") ? first : second;
    edt(() -> menu(chosen, "Generate implementation").doClick());
    // Read errors count as not yet, since the file may not exist until generation finishes.
    poll(() -> { try { return Files.readString(out.toPath()).startsWith("public interface Chosen"); } catch (Exception e) { return false; } });
  }

  /**
   * Copies the array with one extra slot, so the second await skips the first result window.
   */
  static Window[] append(Window[] old, Window w)
  {
    Window[] all = Arrays.copyOf(old, old.length + 1);
    all[old.length] = w;
    return all;
  }

  @Test
  public void flattenOpensAWindowPerFlatModel() throws Exception
  {
    Window[] old = Window.getWindows();
    edt(() -> menu(f, "Flatten").doClick());
    // Flattening a one-concept model opens a window holding that single node.
    assertEquals(1, await(ModelFrame.class, old).canvas.getModel().numberOfNodes());
  }

  @Test
  public void copyPositionsThenResetForms() throws Exception
  {
    File file = tempFile("positions.xml");
    edt(() -> f.save(file));
    c.setPosition(new DPoint(200.0, 50.0));
    later(() -> menu(f, "Copy positions from model...").doClick());
    choose(file.getAbsoluteFile());
    // The saved file holds c at x -50. Copying positions from it must undo the move to (200, 50).
    poll(() -> c.getPosition().x == -50.0);

    c.setForm("Class");
    edt(() -> menu(f, "Reset concept forms").doClick());
    // Reset concept forms empties the form that was just set.
    poll(() -> c.getForm().equals(""));
  }

  @Test
  public void springLayoutMovesFreeNodesUntilStopped() throws Exception
  {
    insert(f, "Concept", 100, 100);
    insert(f, "Link", -50, 0);
    click(f.canvas, f.canvas.getWidth() / 2 + 100, f.canvas.getHeight() / 2 + 100);
    edt(() -> menu(f, "Spring layout").doClick());
    // The same menu item starts the layout and, below, stops it.
    poll(() -> c.getPosition().x != -50.0);
    edt(() -> menu(f, "Spring layout").doClick());
    Thread.sleep(300);
    double x = c.getPosition().x;
    Thread.sleep(500);
    // After a 300 ms settle, a further 500 ms must leave c exactly where it was, so the layout has
    // stopped.
    assertEquals(x, c.getPosition().x, 0.0);
  }

  @Test
  public void springLayoutSeparatesUnlinkedNodesNearby() throws Exception
  {
    insert(f, "Concept", 100, 100);
    Concept d = (Concept) f.canvas.getModel().nextNode(c);
    edt(() -> button(f.toolBar, "Select").doClick());
    // A Select click at (5, 5), near the canvas corner, away from both concepts.
    click(f.canvas, 5, 5);
    c.setPosition(new DPoint(-300.0, 200.0));
    // Both unlinked concepts sit on one point. The layout must push them apart, but by less than
    // 300 in x plus y.
    d.setPosition(c.getPosition());
    edt(() -> menu(f, "Spring layout").doClick());
    poll(() -> !c.getPosition().equals(d.getPosition()));
    edt(() -> menu(f, "Spring layout").doClick());
    // Moved apart by at most about one ideal length (here some 100) on each axis.
    assertTrue(Math.abs(c.getPosition().x - d.getPosition().x) + Math.abs(c.getPosition().y - d.getPosition().y) < 300);
  }

  @Test
  public void springLayoutWaitsIdleOnAnEmptyModelAndLaysOutNodesAddedLater() throws Exception
  {
    edt(() -> menu(f, "Select all").doClick());
    edt(() -> menu(f, "Delete").doClick());
    Set<Thread> old = Thread.getAllStackTraces().keySet();
    edt(() -> menu(f, "Spring layout").doClick());
    Thread[] spring = new Thread[1];
    poll(() -> {
      for (Thread t : Thread.getAllStackTraces().keySet())
        if (!old.contains(t) && Arrays.toString(t.getStackTrace()).contains("ModelSpring")) spring[0] = t;
      return spring[0] != null;
    });
    // The layout thread waits for nodes instead of using up the second.
    long cpu = ManagementFactory.getThreadMXBean().getThreadCpuTime(spring[0].getId());
    Thread.sleep(1000);
    // Over one second idle the thread may use under 100,000,000 ns, that is 0.1 s, of CPU.
    assertTrue(ManagementFactory.getThreadMXBean().getThreadCpuTime(spring[0].getId()) - cpu < 100000000L);

    insert(f, "Concept", -50, 0);
    insert(f, "Concept", 100, 100);
    insert(f, "Link", -50, 0);
    click(f.canvas, f.canvas.getWidth() / 2 + 100, f.canvas.getHeight() / 2 + 100);
    Concept e = (Concept) f.canvas.getModel().firstNode();
    // The same running layout must move the nodes added later.
    poll(() -> e.getPosition().x != -50.0);
    // Stops the layout thread before tearDown.
    edt(() -> menu(f, "Spring layout").doClick());
  }
}
