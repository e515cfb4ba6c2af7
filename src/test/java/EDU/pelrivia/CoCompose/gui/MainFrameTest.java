/*
 * Starts the program and checks the main window, its repository tree, a new model window beside
 * it, the help pages and the about box. The first test launches through CoCompose.main, the second
 * builds the main window directly. Each help dialog is awaited with the windows that existed
 * before its menu action excluded, since earlier dialogs are still showing. Page text is polled
 * because it may still be loading.
 */
package EDU.pelrivia.CoCompose.gui;

import static EDU.pelrivia.CoCompose.gui.Gui.*;
import static org.junit.Assert.*;

import EDU.pelrivia.CoCompose.CoCompose;

import java.awt.Window;

import javax.swing.tree.TreeNode;

import org.junit.After;
import org.junit.Test;

/** Jobs 1-3 and 5: start, repository tree, new model, help and about. */
public class MainFrameTest
{
  @After
  public void tearDown()
  {
    closeAll();
  }

  @Test
  public void startShowsMainWindowWithRepositoryAndNewModelOpensBesideIt() throws Exception
  {
    CoCompose.main(new String[0]);
    MainFrame mf = await(MainFrame.class);
    assertEquals(0, mf.getX());
    assertEquals(211, mf.getWidth());
    TreeNode root = (TreeNode) mf.reposTree.getModel().getRoot();
    assertEquals("repository", root.toString());
    assertTrue(root.toString(), java.util.Collections.list(root.children()).toString().contains("Observer"));

    ModelFrame f = newModel(mf);
    assertEquals(0, f.canvas.getModel().numberOfNodes());
    // The main window sits at x 0 and is 211 px wide, so x 211 places the model window right
    // beside it.
    assertEquals(211, f.getX());
    assertEquals("CoCompose Design Model 1", f.getTitle());
  }

  @Test
  public void helpPagesAndAboutBoxOpen() throws Exception
  {
    MainFrame mf = mainFrame();
    Window[] old = Window.getWindows();
    edt(() -> mf.menuReadme_actionPerformed(null));
    TextViewDialog readme = await(TextViewDialog.class, old);
    poll(() -> readme.textArea.getText().contains("design models"));
    old = Window.getWindows();
    edt(() -> mf.menuToolHelp_actionPerformed(null));
    TextViewDialog help = await(TextViewDialog.class, old);
    poll(() -> help.textArea.getText().contains("Model window"));
    // There is no generated API documentation, so the fallback page opens, modally.
    Window[] before = Window.getWindows();
    // The fallback page opens modally, so the call must not wait on the event thread.
    later(() -> mf.menuAPIHelp_actionPerformed(null));
    TextViewDialog api = await(TextViewDialog.class, before);
    assertTrue(api.isModal());
    poll(() -> api.textArea.getText().contains("API documentation"));
    edt(api::dispose);
    later(() -> mf.helpAbout_actionPerformed(null));
    MainFrame_AboutBox about = await(MainFrame_AboutBox.class);
    assertEquals("CoCompose", about.productLabel.getText());
    edt(() -> about.okBtn.doClick());
    // OK must close the about box.
    assertFalse(about.isShowing());
  }
}
