/*
 * Drives a model window's canvas the way a user would. setUp opens a fresh main window and model
 * window; each test then uses tool-bar modes, menu items and mouse events placed at offsets from
 * the canvas centre (cx, cy), and checks the Model's nodes, links and selection. Actions that open
 * a modal dialog go through later(), and the dialog is then picked up with await() or message(),
 * because edt() would block until the dialog closes. tearDown disposes every window so no test
 * sees another's frames.
 */
package EDU.pelrivia.CoCompose.gui;

import static EDU.pelrivia.CoCompose.gui.Gui.*;
import static org.junit.Assert.*;

import EDU.auburn.VGJ.graph.Node;
import EDU.pelrivia.CoCompose.lang.Composite;
import EDU.pelrivia.CoCompose.lang.CompositeRole;
import EDU.pelrivia.CoCompose.lang.Concept;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.lang.PublishedConcept;
import EDU.pelrivia.CoCompose.lang.SolutionRole;
import EDU.pelrivia.CoCompose.translate.Implementation;

import java.io.File;

import java.awt.event.MouseEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 6-11: editing a model on the canvas of a model window. */
public class CanvasTest
{
  MainFrame mf;
  ModelFrame f;
  /**
   * Canvas centre in pixels. insert() clicks at the same centre plus (dx, dy), so cx + dx, cy + dy
   * hits the node that insert put there.
   */
  int cx, cy;

  @Before
  public void setUp() throws Exception
  {
    mf = mainFrame();
    f = newModel(mf);
    // Read after newModel has painted the canvas, so the size is the laid-out one.
    cx = f.canvas.getWidth() / 2;
    cy = f.canvas.getHeight() / 2;
  }

  @After
  public void tearDown()
  {
    closeAll();
  }

  Model model()
  {
    return f.canvas.getModel();
  }

  /**
   * Walks the model in firstNode/nextNode order and returns the first node of the class, or null
   * if there is none.
   */
  Node node(Class c)
  {
    for (Node n = model().firstNode(); n != null; n = model().nextNode(n))
      if (c.isInstance(n)) return n;
    return null;
  }

  @Test
  public void eachModeInsertsItsKind() throws Exception
  {
    insert(f, "Concept", -150, -100);
    insert(f, "Solution role", -150, 100);
    insert(f, "Composite", 120, 0);
    // Clicks at the composite's own centre, so the role is placed inside it.
    insert(f, "Composite role", 120, 0);
    insert(f, "Published concept", 145, 0);
    for (Class c : new Class[] {Concept.class, SolutionRole.class, Composite.class, CompositeRole.class, PublishedConcept.class})
      assertNotNull(c.getSimpleName(), node(c));
    // The composite is expected to hold two part concepts once the role and the published concept
    // have been placed inside it.
    assertEquals(2, java.util.Collections.list(((Composite) node(Composite.class)).getPartConcepts()).size());
    // (-300, 250) lies outside every node. The refusal shows a modal message, hence later().
    later(() -> insert(f, "Composite role", -300, 250));
    assertEquals("Composite roles can only be created inside composites", message());
    // The refused insert adds nothing: the count stays at the five kinds above.
    assertEquals(5, model().numberOfNodes());

    insert(f, "Link", -150, -100);
    // In Link mode the first click, made by insert on the concept, picks one end, and this click
    // on the composite picks the other.
    click(f.canvas, cx + 120, cy);
    assertEquals(1, java.util.Collections.list(model().getLinks()).size());
  }

  @Test
  public void selectMovesResizesAndSelectsByRectangle() throws Exception
  {
    insert(f, "Concept", -150, -100);
    insert(f, "Composite", 150, 100);
    Node a = model().firstNode();
    edt(() -> button(f.toolBar, "Select").doClick());
    click(f.canvas, cx - 150, cy - 100);
    assertTrue(a.getSelected());
    // A press, two drags and a release, as a real drag sends them. The concept moves 50 px right,
    // from -150 to -100, and its model x is expected to follow the pixel offset from the centre.
    mouse(f.canvas, MouseEvent.MOUSE_PRESSED, cx - 150, cy - 100, 1);
    mouse(f.canvas, MouseEvent.MOUSE_DRAGGED, cx - 130, cy - 100, 1);
    mouse(f.canvas, MouseEvent.MOUSE_DRAGGED, cx - 100, cy - 100, 1);
    mouse(f.canvas, MouseEvent.MOUSE_RELEASED, cx - 100, cy - 100, 1);
    assertEquals(-100.0, a.getPosition().x, 0.1);
    // The left edge handle of a selected composite resizes it.
    Node b = model().nextNode(a);
    click(f.canvas, cx + 150, cy + 100);
    // Pressed 41 px left of the composite's centre, on its left edge handle, then dragged 40 px
    // further left (109 to 69).
    mouse(f.canvas, MouseEvent.MOUSE_PRESSED, cx + 109, cy + 101, 1);
    mouse(f.canvas, MouseEvent.MOUSE_DRAGGED, cx + 69, cy + 101, 1);
    mouse(f.canvas, MouseEvent.MOUSE_RELEASED, cx + 69, cy + 101, 1);
    assertEquals(157.0, b.getBoundingBox().width, 3.0);
    // A drag on empty space selects what the rectangle holds.
    mouse(f.canvas, MouseEvent.MOUSE_PRESSED, cx + 50, cy + 20, 1);
    mouse(f.canvas, MouseEvent.MOUSE_DRAGGED, cx + 250, cy + 200, 1);
    mouse(f.canvas, MouseEvent.MOUSE_RELEASED, cx + 250, cy + 200, 1);
    assertFalse(a.getSelected());
    assertTrue(b.getSelected());
  }

  @Test
  public void fromRepositoryInsertsTheSelectedType() throws Exception
  {
    // No repository row is selected yet, so the insert is refused with a modal message.
    later(() -> insert(f, "From repository", 0, 0));
    assertEquals("No composite type selected from repository", message());
    edt(() -> mf.reposTree.setSelectionRow(0));
    insert(f, "From repository", 0, 0);
    Composite c = (Composite) node(Composite.class);
    // The test expects row 0 of the repository tree to be a two-role type named Observer.
    assertEquals("Observer", c.getType());
    assertEquals(2, java.util.Collections.list(c.getRoles()).size());
  }

  @Test
  public void deleteSelectAllUndoRedo() throws Exception
  {
    insert(f, "Concept", -150, 0);
    insert(f, "Concept", 150, 0);
    insert(f, "Link", -150, 0);
    click(f.canvas, cx + 150, cy);
    // Clicking the link selects it; Delete removes it and clears the selection.
    edt(() -> button(f.toolBar, "Select").doClick());
    // The link runs straight between the concepts at x -150 and +150. Its middle is the centre,
    // and this click falls one pixel below it.
    click(f.canvas, cx, cy + 1);
    assertNotNull(f.canvas.getSelectedLink());
    edt(() -> menu(f, "Delete").doClick());
    assertEquals(0, java.util.Collections.list(model().getLinks()).size());
    assertNull(f.canvas.getSelectedLink());

    edt(() -> menu(f, "Select all").doClick());
    edt(() -> menu(f, "Delete").doClick());
    assertEquals(0, model().numberOfNodes());
    assertTrue(menu(f, "Undo").isEnabled());
    edt(() -> menu(f, "Undo").doClick());
    // The first Undo restores only the two nodes. The link's deletion was an earlier, separate
    // step, which the second Undo reverts.
    assertEquals(2, model().numberOfNodes());
    assertEquals(0, java.util.Collections.list(model().getLinks()).size());
    edt(() -> menu(f, "Undo").doClick());
    assertEquals(1, java.util.Collections.list(model().getLinks()).size());
    edt(() -> menu(f, "Redo").doClick());
    edt(() -> menu(f, "Redo").doClick());
    assertEquals(0, model().numberOfNodes());
    // After both deletions are redone, nothing is left to redo.
    assertFalse(menu(f, "Redo").isEnabled());
  }

  @Test
  public void undoRedoLeaveNoHiddenSelection() throws Exception
  {
    insert(f, "Concept", -150, 0);
    insert(f, "Concept", 150, 0);
    edt(() -> menu(f, "Undo").doClick());
    // Undo and Redo of the second insert come before the test selects the first concept.
    edt(() -> menu(f, "Redo").doClick());
    edt(() -> button(f.toolBar, "Select").doClick());
    click(f.canvas, cx - 150, cy);
    edt(() -> menu(f, "Delete").doClick());
    // If the redone concept still counted as selected, Delete would remove both nodes and leave
    // none. The survivor must be the one at x 150.
    assertEquals(1, model().numberOfNodes());
    assertEquals(150.0, model().firstNode().getPosition().x, 0.1);
  }

  @Test
  public void propertiesChangeIntoAndFind() throws Exception
  {
    insert(f, "Concept", -150, 0);
    insert(f, "Concept", 150, 0);
    edt(() -> button(f.toolBar, "Select").doClick());
    click(f.canvas, cx - 150, cy);
    // A press with a click count of 2 opens the modal properties dialog. The matching release is
    // sent only after the dialog has closed.
    later(() -> mouse(f.canvas, MouseEvent.MOUSE_PRESSED, cx - 150, cy, 2));
    ConceptPropertiesDialog d = await(ConceptPropertiesDialog.class);
    later(() -> d.implementationsBtn.doClick());
    // The implementations dialog is only opened and closed here, to show that the button reaches
    // it.
    edt(await(ImplementationsDialog.class)::dispose);
    edt(() -> { d.nameEdit.setText("Stock"); d.okBtn.doClick(); });
    mouse(f.canvas, MouseEvent.MOUSE_RELEASED, cx - 150, cy, 2);
    Concept stock = (Concept) model().firstNode();
    assertEquals("Stock", stock.getName());

    // The Solution role menu item turns the selected concept into a role that keeps its name and
    // position.
    edt(() -> menu(f, "Solution role").doClick());
    Node role = node(SolutionRole.class);
    assertEquals("Stock", ((SolutionRole) role).getName());
    assertEquals(-150.0, role.getPosition().x, 0.1);
    edt(() -> menu(f, "Composite").doClick());
    assertNotNull(node(Composite.class));
    assertNull(node(SolutionRole.class));
    // A composite's properties lead to its generators and solution patterns.
    later(() -> mouse(f.canvas, MouseEvent.MOUSE_PRESSED, cx - 150, cy, 2));
    // d is passed so that the first dialog is not taken for the new one.
    ConceptPropertiesDialog cd = await(ConceptPropertiesDialog.class, d);
    later(() -> cd.implPattButton.doClick());
    edt(await(ImplGenDialog.class)::dispose);
    later(() -> cd.solutionsBtn.doClick());
    SolPattDialog sp = await(SolPattDialog.class);
    later(() -> sp.addBtn.doClick());
    // Adding a solution pattern with no file name is refused and leaves the composite without
    // solutions.
    assertEquals("Solution pattern filename must be set", message());
    assertFalse(((Composite) node(Composite.class)).getSolutions().hasMoreElements());
    edt(sp::dispose);
    edt(() -> cd.cancelBtn.doClick());
    mouse(f.canvas, MouseEvent.MOUSE_RELEASED, cx - 150, cy, 2);
    // The Concept menu item turns the composite back, so no composite is left.
    edt(() -> menu(f, "Concept").doClick());
    assertNull(node(Composite.class));

    edt(() -> menu(f, "Find...").doClick());
    SearchDialog search = await(SearchDialog.class);
    // "toc" is a substring of "Stock". The search must select that node and leave the other
    // concept unselected.
    edt(() -> { search.textName.setText("toc"); search.searchBtn.doClick(); });
    assertTrue(((Node) f.canvas.getSelectedNode()).getSelected());
    assertEquals("Stock", ((Concept) f.canvas.getSelectedNode()).getName());
    assertFalse(model().nextNode(model().firstNode()).getSelected());
  }

  @Test
  public void browseOutsideTheProgramFolderIsRefused() throws Exception
  {
    // A name typed in the chooser that climbs out of the start folder.
    File outside = new File("implementations/../../GuiTestOutside.xml");
    ImplGenDialog ig = new ImplGenDialog(f, "", false, new Composite());
    later(() -> ig.browseBtn.doClick());
    choose(outside);
    assertEquals("The file must be stored in the CoCompose directory or one of its subdirectories", message());
    // After the refusal the file name field stays empty, and so does the same field in the
    // solution pattern dialog below.
    assertEquals("", ig.filenameEdit.getText());
    SolPattDialog sp = new SolPattDialog(f, "", false, new Composite());
    later(() -> sp.browseBtn.doClick());
    choose(outside);
    assertEquals("The file must be stored in the CoCompose directory or one of its subdirectories", message());
    assertEquals("", sp.filenameEdit.getText());
  }

  @Test
  public void updateKeepsTheImplementationInPlace() throws Exception
  {
    insert(f, "Concept", 0, 0);
    Concept c = (Concept) model().firstNode();
    for (String form : new String[] {"A", "B"})
    {
      Implementation i = new Implementation();
      i.setLanguage("Java");
      i.setConceptForm(form);
      c.addImplementation(i);
    }
    ImplementationsDialog d = new ImplementationsDialog(f, "", false, c);
    // The first implementation's form is changed from A to C. It must still be first in the list
    // afterwards.
    edt(() -> { d.show(); d.implementationsList.setSelectedIndex(0); d.formEdit.setText("C"); d.updateBtn.doClick(); });
    assertEquals("C", ((Implementation) java.util.Collections.list(c.getImplementations()).get(0)).getConceptForm());
  }
}
