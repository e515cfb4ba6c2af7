/*
 * Covers the model window's menu jobs: model properties, save and reopen, adding a composite to
 * the repository, EPS export, zoom, the overview port and rotation. setUp opens a fresh main
 * window and model window, and tearDown disposes them all. Files the chooser is asked to write are
 * checked on disk after an empty edt() call, which returns only once the events queued before it,
 * including the write, have run.
 */
package EDU.pelrivia.CoCompose.gui;

import static EDU.pelrivia.CoCompose.gui.Gui.*;
import static org.junit.Assert.*;

import EDU.pelrivia.CoCompose.lang.Composite;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.util.CoComposeException;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 4 and 12-16: model properties, save and open, add to repository, EPS and the view. */
public class ModelFrameTest
{
  MainFrame mf;
  ModelFrame f;

  @Before
  public void setUp() throws Exception
  {
    mf = mainFrame();
    f = newModel(mf);
  }

  @After
  public void tearDown()
  {
    closeAll();
  }

  @Test
  public void propertiesSaveAsAndOpenAgain() throws Exception
  {
    insert(f, "Concept", -150, 0);
    insert(f, "Composite", 150, 0);
    insert(f, "Composite role", 150, 0);
    insert(f, "Link", -150, 0);
    // The model has a concept, a composite holding a role, and a link from the concept to the
    // composite, so three nodes and one link are expected after reopening.
    click(f.canvas, f.canvas.getWidth() / 2 + 150, f.canvas.getHeight() / 2);
    later(() -> menu(f, "Properties...").doClick());
    ModelPropertiesDialog d = await(ModelPropertiesDialog.class);
    // All the fields are filled and both buttons clicked in one event-thread block. Add stores the
    // language item before OK closes the dialog.
    edt(() -> {
      d.langEdit.setText("Java");
      d.langItemEdit.setText("Java");
      d.formItemEdit.setText("Class");
      d.addBtn.doClick();
      d.okButton.doClick();
    });
    assertEquals("Java", f.canvas.getModel().getTargetLanguage());

    File file = tempFile("saved.xml");
    later(() -> menu(f, "Save as...").doClick());
    // The chooser is given "saved" with no extension, yet saved.xml is expected on disk and
    // "saved" as the title.
    choose(new File(file.getAbsoluteFile().getParentFile(), "saved"));
    edt(() -> {});
    assertTrue(file.exists());
    assertEquals("saved", f.getTitle());

    Window[] old = Window.getWindows();
    later(() -> mf.menuFileOpen_actionPerformed(null));
    choose(file.getAbsoluteFile());
    // The reopened model is read from a new ModelFrame; old excludes the one under test.
    Model m = await(ModelFrame.class, old).canvas.getModel();
    assertEquals(3, m.numberOfNodes());
    assertEquals(1, Collections.list(m.getLinks()).size());
    assertEquals("Java", m.getTargetLanguage());
    // The priority list for Java added in the dialog must survive the round trip, with Class
    // first.
    assertEquals("Class", m.getTransPriorities("Java").nextElement());
  }

  @Test
  public void saveOutsideTheProgramFolderIsRefused() throws Exception
  {
    // The parent of the working folder, so the file would land outside it.
    File outside = new File(new File("").getAbsoluteFile().getParentFile(), "GuiTestOutside.xml");
    try
    {
      // edt() rethrows the checked exception unchanged, so the CoComposeException reaches the
      // catch below.
      edt(() -> f.save(outside));
      fail();
    }
    catch (CoComposeException e)
    {
      assertEquals("The file must be stored in the CoCompose directory or one of its subdirectories", e.getMessage());
    }
    finally
    {
      // delete() returning false shows that no file was created.
      assertFalse(outside.delete());
    }
  }

  @Test
  public void addCompositeToRepositoryThenRefresh() throws Exception
  {
    File file = new File("repository/GuiTestType.xml");
    try
    {
      insert(f, "Composite", 0, 0);
      ((Composite) f.canvas.getSelectedNode()).setType("GuiTestType");
      edt(() -> menu(f, "Add composite to repository").doClick());
      assertTrue(file.exists());
      assertTrue(treeText().contains("GuiTestType"));
      // The written type is read back from the tree into the canvas.
      edt(() -> {
        // Selects the tree row labelled GuiTestType, so From repository inserts that type.
        for (int r = 0; r < mf.reposTree.getRowCount(); r++)
          if (mf.reposTree.getPathForRow(r).getLastPathComponent().toString().equals("GuiTestType"))
            mf.reposTree.setSelectionRow(r);
      });
      later(() -> insert(f, "From repository", -200, -150));
      poll(() -> f.canvas.getModel().numberOfNodes() == 2);
      file.delete();
      // After the file is removed, Refresh must drop the type from the tree, so the tree is
      // expected to be rebuilt from the folder.
      edt(() -> mf.menuRefreshTree.doClick());
      assertFalse(treeText().contains("GuiTestType"));
    }
    finally
    {
      // Removes the repository file whether or not the assertions passed.
      file.delete();
    }
  }

  /**
   * The root's children as one string, for the contains checks.
   */
  String treeText()
  {
    Object root = mf.reposTree.getModel().getRoot();
    return Collections.list(((javax.swing.tree.TreeNode) root).children()).toString();
  }

  @Test
  public void exportEPS() throws Exception
  {
    insert(f, "Concept", 0, 0);
    File file = tempFile("drawing.eps");
    later(() -> menu(f, "Export EPS...").doClick());
    // As with Save as, the name is given without an extension and drawing.eps is expected.
    choose(new File(file.getAbsoluteFile().getParentFile(), "drawing"));
    edt(() -> {});
    String eps = new String(Files.readAllBytes(file.toPath()));
    assertTrue(eps.startsWith("%!PS-Adobe-3.0 EPSF-3.0"));
    // The EPS title is expected to be the window title of the new model.
    assertTrue(eps.contains("%%Title: CoCompose Design Model 1"));
  }

  @Test
  public void zoomViewPortAndRotation() throws Exception
  {
    edt(() -> menu(f, "Zoom in").doClick());
    assertEquals(1.25, f.canvas.getScale(), 1e-9);
    edt(() -> menu(f, "Zoom out").doClick());
    assertEquals(1.0, f.canvas.getScale(), 1e-9);

    assertEquals(f.modelPanel.getContentSize().width, f.viewPort.getContentSize().width, 1e-9);
    // Dragging the overview's port scrolls the canvas.
    ViewportScroller scroller = find(f.viewPort, ViewportScroller.class);
    double x = f.modelPanel.getOffset().x;
    mouse(scroller, MouseEvent.MOUSE_PRESSED, 50, 50, 1);
    mouse(scroller, MouseEvent.MOUSE_DRAGGED, 70, 50, 1);
    mouse(scroller, MouseEvent.MOUSE_RELEASED, 70, 50, 1);
    // A 20 px drag in the overview must move the panel by over 50 px, so each overview pixel
    // stands for more than 2.5 canvas pixels.
    assertTrue(f.modelPanel.getOffset().x > x + 50);
    assertEquals(f.modelPanel.getOffset().x, f.canvas.getOffset().x, 1.0);
    // Centre returns the panel to the offset it had before the drag.
    edt(() -> f.viewPort.centerBtn.doClick());
    assertEquals(x, f.modelPanel.getOffset().x, 1.0);
    // Past the far edge the canvas stops where the scroll bars stop.
    edt(() -> f.modelPanel.scrollTo(1e6, 1e6));
    assertEquals(f.modelPanel.hScrollBar.getValue(), f.canvas.getOffset().x, 1.0);
    assertEquals(f.modelPanel.vScrollBar.getValue(), f.canvas.getOffset().y, 1.0);

    // Dragging the rotation control turns the canvas's view; XY turns it back.
    AngleControl control = find(f.angles, AngleControl.class);
    double m00 = f.canvas.viewTransform.matrix[0][0];
    mouse(control, MouseEvent.MOUSE_PRESSED, 50, 50, 1);
    mouse(control, MouseEvent.MOUSE_DRAGGED, 150, 50, 1);
    mouse(control, MouseEvent.MOUSE_RELEASED, 150, 50, 1);
    // A 100 px horizontal drag is expected to give matrix[0][0] = cos(-1.0) ≈ 0.540, as for a turn
    // of one radian.
    assertEquals(Math.cos(-1.0), f.canvas.viewTransform.matrix[0][0], 1e-9);
    edt(() -> f.angles.xyBtn.doClick());
    assertEquals(m00, f.canvas.viewTransform.matrix[0][0], 1e-9);
    // XY restores the original matrix entry and sets the y angle to π/2.
    assertEquals(Math.PI / 2, f.angles.getAngles().y, 0.0);
  }
}
