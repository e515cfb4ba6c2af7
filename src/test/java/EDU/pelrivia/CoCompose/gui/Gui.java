package EDU.pelrivia.CoCompose.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import static org.junit.Assert.assertTrue;

/**
 * Test helpers: the program's windows driven on the event thread, and modal dialogs found from
 * the test thread while the action that opened them waits.
 */
class Gui
{
  interface Action { void run() throws Exception; }

  static void edt(Action a) throws Exception
  {
    if (SwingUtilities.isEventDispatchThread())
    {
      a.run();
      return;
    }
    Exception[] failure = new Exception[1];
    SwingUtilities.invokeAndWait(() -> { try { a.run(); } catch (Exception e) { failure[0] = e; } });
    if (failure[0] != null) throw failure[0];
  }

  /** Runs an action that may open a modal dialog, without waiting for it. */
  static void later(Action a)
  {
    SwingUtilities.invokeLater(() -> { try { a.run(); } catch (Exception e) { throw new RuntimeException(e); } });
  }

  /** Waits for a showing window of the class that is not in the given list. */
  static <T extends Window> T await(Class<T> c, Window... old) throws Exception
  {
    List<Window> known = Arrays.asList(old);
    for (int i = 0; i < 200; i++)
    {
      Thread.sleep(50);
      for (Window w : Window.getWindows())
        if (c.isInstance(w) && w.isShowing() && !known.contains(w)) return c.cast(w);
    }
    throw new AssertionError("no " + c.getSimpleName() + " shown");
  }

  /** Waits until the condition holds (a visitor, a page load), and asserts it. */
  static void poll(BooleanSupplier condition) throws Exception
  {
    // A help page still loading in the background may fail to read; that counts as not yet.
    for (int i = 0; i < 100; i++, Thread.sleep(50))
      try { if (condition.getAsBoolean()) return; } catch (RuntimeException e) { }
    assertTrue(condition.getAsBoolean());
  }

  static MainFrame mainFrame() throws Exception
  {
    MainFrame[] mf = new MainFrame[1];
    edt(() -> { mf[0] = new MainFrame(); mf[0].setVisible(true); });
    return mf[0];
  }

  /** File › New model in the main window; returns the model window, painted. */
  static ModelFrame newModel(MainFrame mf) throws Exception
  {
    Window[] old = Window.getWindows();
    edt(() -> mf.menuFileNew_actionPerformed(null));
    ModelFrame f = await(ModelFrame.class, old);
    edt(() -> f.canvas.paintImmediately(f.canvas.getVisibleRect()));
    return f;
  }

  /** Message of the next error dialog, which is then closed. */
  static String message() throws Exception
  {
    MessageDialog d = await(MessageDialog.class);
    String text = d.messageArea.getText();
    edt(d::dispose);
    return text;
  }

  /** Picks the file in the next file chooser, as the user would. */
  static void choose(File file) throws Exception
  {
    Window w = await(Window.class, Window.getWindows());
    JFileChooser chooser = find(w, JFileChooser.class);
    edt(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); });
  }

  static <T> T find(Container c, Class<T> type)
  {
    for (Component child : c.getComponents())
    {
      if (type.isInstance(child)) return type.cast(child);
      if (child instanceof Container)
      {
        T found = find((Container) child, type);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The button or menu item with the text, anywhere in the window. */
  static AbstractButton button(Container c, String text)
  {
    for (Component child : c instanceof javax.swing.JMenu ? ((javax.swing.JMenu) c).getMenuComponents() : c.getComponents())
    {
      if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) return (AbstractButton) child;
      if (child instanceof Container)
      {
        AbstractButton found = button((Container) child, text);
        if (found != null) return found;
      }
    }
    return null;
  }

  static AbstractButton menu(ModelFrame f, String text)
  {
    return button(f.getJMenuBar(), text);
  }

  /** A mouse event on the component: MOUSE_PRESSED, MOUSE_RELEASED or MOUSE_DRAGGED. */
  static void mouse(Component c, int id, int x, int y, int clicks) throws Exception
  {
    edt(() -> c.dispatchEvent(new MouseEvent(c, id, 0, InputEvent.BUTTON1_MASK, x, y, clicks, false, MouseEvent.BUTTON1)));
  }

  static void click(Component c, int x, int y) throws Exception
  {
    mouse(c, MouseEvent.MOUSE_PRESSED, x, y, 1);
    mouse(c, MouseEvent.MOUSE_RELEASED, x, y, 1);
  }

  /** Chooses the mouse mode in the tool bar and clicks the canvas at (dx, dy) from its centre. */
  static void insert(ModelFrame f, String mode, int dx, int dy) throws Exception
  {
    edt(() -> button(f.toolBar, mode).doClick());
    click(f.canvas, f.canvas.getWidth() / 2 + dx, f.canvas.getHeight() / 2 + dy);
  }

  static void closeAll()
  {
    for (Window w : Window.getWindows()) w.dispose();
  }

  static File tempFile(String name)
  {
    File dir = new File("target/guitest");
    dir.mkdirs();
    File file = new File(dir, name);
    file.delete();
    return file;
  }
}
