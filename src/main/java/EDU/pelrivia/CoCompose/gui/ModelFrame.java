/*
 * Connects one model canvas to its surrounding controls and turns menu commands into canvas calls,
 * file writes or visitor runs. Change events flow in three directions: from the model panel into
 * the overview and the undo and redo menu state, from the overview back into the panel's
 * scrolling, and from the rotation control into the canvas view angles. Every menu item is
 * dispatched by its command string in menu_actionPerformed, which reports any CoComposeException
 * through the canvas. Visitors call reportError and notify from their own thread, and both switch
 * to the event thread. An optional spring layout is held in spring_ and is stopped before undo,
 * redo or closing.
 */
package EDU.pelrivia.CoCompose.gui;

import EDU.auburn.VGJ.util.DPoint;
import EDU.pelrivia.CoCompose.algorithm.ModelSpring;
import EDU.pelrivia.CoCompose.lang.Composite;
import EDU.pelrivia.CoCompose.lang.CompositeType;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.lang.ModelVisitor;
import EDU.pelrivia.CoCompose.translate.FlattenVisitor;
import EDU.pelrivia.CoCompose.translate.GenerateImplementationVisitor;
import EDU.pelrivia.CoCompose.translate.ResetFormsVisitor;
import EDU.pelrivia.CoCompose.translate.TranslateVisitor;
import EDU.pelrivia.CoCompose.util.CoComposeException;
import EDU.pelrivia.CoCompose.util.DirFileFilter;
import EDU.pelrivia.CoCompose.util.ErrorReporter;
import EDU.pelrivia.CoCompose.util.PositionVisitor;
import EDU.pelrivia.CoCompose.util.RepositoryContainer;
import EDU.pelrivia.CoCompose.xml.SAXWriter;

import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Window for one model: the canvas in its scrolling panel, the view-port overview and the rotation
 * control beside it, a tool bar of mouse modes and the File, Edit, View and Model menus. Every
 * action works on canvas.getModel() at the time it runs, because undo and redo swap the model
 * object. It is the error reporter of the visitors it starts. Closing it disposes only this
 * window.
 */
public class ModelFrame extends JFrame implements ErrorReporter
{
  ModelCanvas canvas;
  ModelPanel modelPanel;
  ViewPortPanel viewPort = new ViewPortPanel();
  AngleControlPanel angles = new AngleControlPanel();
  JPanel sidePanel = new JPanel();
  JToolBar toolBar = new JToolBar();
  ButtonGroup modeGroup = new ButtonGroup();
  JMenuBar menuBar1 = new JMenuBar();
  JMenuItem menuUndo = new JMenuItem();
  JMenuItem menuRedo = new JMenuItem();
  JCheckBoxMenuItem menuSpring = new JCheckBoxMenuItem();
  /**
   * One log window serves every visitor started here. Translate, generate and flatten clear it
   * before they start.
   */
  LogDialog logDialog;

  /**
   * Stays null until setRepositoryContainer is called. addToRepository refuses to run while it is
   * null.
   */
  private RepositoryContainer repository_;
  /**
   * Non-null only while a spring layout is running. The Spring layout check box is kept in step
   * with it.
   */
  private ModelSpring spring_;
  /**
   * Null until the first successful save, so Save falls back to Save as until then.
   */
  private File file_;

  public ModelFrame(Model model_in)
  {
    canvas = new ModelCanvas(model_in, this);
    modelPanel = new ModelPanel(canvas);
    logDialog = new LogDialog(this, "Translation log");
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception
  {
    getContentPane().setLayout(new BorderLayout());
    sidePanel.setLayout(new BorderLayout());
    getContentPane().add(toolBar, BorderLayout.NORTH);
    getContentPane().add(modelPanel, BorderLayout.CENTER);
    getContentPane().add(sidePanel, BorderLayout.EAST);
    sidePanel.add(viewPort, BorderLayout.NORTH);
    sidePanel.add(angles, BorderLayout.CENTER);

    // setSelected fires no action event, so this line presses the button without calling
    // canvas.setMouseMode.
    addMode("Select", ModelCanvas.SELECT_BOTH).setSelected(true);
    addMode("Link", ModelCanvas.CREATE_EDGES);
    addMode("Concept", ModelCanvas.CREATE_CONCEPTS);
    addMode("Solution role", ModelCanvas.CREATE_SOLROLE);
    addMode("Composite", ModelCanvas.CREATE_COMPOSITES);
    addMode("Composite role", ModelCanvas.CREATE_ROLES);
    addMode("Published concept", ModelCanvas.CREATE_PUBLISHED);
    addMode("From repository", ModelCanvas.CREATE_REPOS);

    modelPanel.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        modelPanel_stateChanged(e);
      }
    });
    viewPort.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        // Dragging the overview scrolls the panel. The panel's own change events are then not
        // echoed back while the drag lasts, because of the check in modelPanel_stateChanged.
        DPoint o = viewPort.getOffset();
        modelPanel.scrollTo(o.x, o.y);
      }
    });
    angles.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        DPoint a = angles.getAngles();
        // The drag steps draw in wireframe. The event fired on release reports isDragging false,
        // so the final view is drawn in full.
        canvas.setWireframe(angles.isDragging());
        canvas.setViewAngles(a.x, a.y);
      }
    });

    JMenu menuFile = new JMenu("File");
    addItem(menuFile, "Save", KeyEvent.VK_S, "save");
    addItem(menuFile, "Save as...", 0, "saveAs");
    addItem(menuFile, "Export EPS...", 0, "exportEPS");
    menuFile.addSeparator();
    addItem(menuFile, "Close", KeyEvent.VK_W, "close");
    JMenu menuEdit = new JMenu("Edit");
    menuEdit.add(menuUndo);
    menuEdit.add(menuRedo);
    setItem(menuUndo, "Undo", KeyEvent.VK_Z, "undo");
    setItem(menuRedo, "Redo", KeyEvent.VK_Y, "redo");
    menuUndo.setEnabled(false);
    menuRedo.setEnabled(false);
    menuEdit.addSeparator();
    // The ctrlKey of 0 gives no accelerator, so the plain Delete key is set here afterwards.
    addItem(menuEdit, "Delete", 0, "delete").setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    addItem(menuEdit, "Select all", KeyEvent.VK_A, "selectAll");
    addItem(menuEdit, "Find...", KeyEvent.VK_F, "find");
    JMenu menuChange = new JMenu("Change into");
    menuEdit.add(menuChange);
    // These commands are class names, picked out by the startsWith("EDU.") test in
    // menu_actionPerformed. No other command may begin that way.
    addItem(menuChange, "Concept", 0, "EDU.pelrivia.CoCompose.lang.Concept");
    addItem(menuChange, "Solution role", 0, "EDU.pelrivia.CoCompose.lang.SolutionRole");
    addItem(menuChange, "Composite", 0, "EDU.pelrivia.CoCompose.lang.Composite");
    addItem(menuEdit, "Add composite to repository", 0, "addToRepository");
    JMenu menuView = new JMenu("View");
    addItem(menuView, "Zoom in", 0, "zoomIn");
    addItem(menuView, "Zoom out", 0, "zoomOut");
    addItem(menuView, "Zoom 100%", 0, "zoom100");
    JMenu menuModel = new JMenu("Model");
    addItem(menuModel, "Properties...", 0, "properties");
    menuModel.addSeparator();
    addItem(menuModel, "Translate", KeyEvent.VK_T, "translate");
    addItem(menuModel, "Generate implementation", 0, "generate");
    addItem(menuModel, "Reset concept forms", 0, "resetForms");
    addItem(menuModel, "Copy positions from model...", 0, "copyPositions");
    addItem(menuModel, "Flatten", 0, "flatten");
    menuModel.add(menuSpring);
    setItem(menuSpring, "Spring layout", 0, "spring");
    menuModel.addSeparator();
    addItem(menuModel, "Show log", 0, "showLog");
    menuBar1.add(menuFile);
    menuBar1.add(menuEdit);
    menuBar1.add(menuView);
    menuBar1.add(menuModel);
    setJMenuBar(menuBar1);
  }

  /**
   * All buttons share modeGroup, so only one mode is pressed at a time. The final mode is captured
   * by the listener.
   */
  private JToggleButton addMode(String text, final int mode)
  {
    JToggleButton button = new JToggleButton(text);
    button.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        canvas.setMouseMode(mode);
      }
    });
    modeGroup.add(button);
    toolBar.add(button);
    return button;
  }

  private JMenuItem addItem(JMenu menu, String text, int ctrlKey, String command)
  {
    JMenuItem item = new JMenuItem();
    menu.add(item);
    setItem(item, text, ctrlKey, command);
    return item;
  }

  /**
   * Every item sends its command to menu_actionPerformed; ctrlKey 0 means no accelerator.
   */
  private void setItem(JMenuItem item, String text, int ctrlKey, String command)
  {
    item.setText(text);
    item.setActionCommand(command);
    if (ctrlKey != 0)
      item.setAccelerator(KeyStroke.getKeyStroke(ctrlKey, Event.CTRL_MASK, false));
    item.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        menu_actionPerformed(e);
      }
    });
  }

  void modelPanel_stateChanged(ChangeEvent e)
  {
    // Updates from the panel are not echoed into the view port while the user drags its port.
    if (!viewPort.isDragging())
    {
      viewPort.setContentSize(modelPanel.getContentSize());
      viewPort.setPortSize(modelPanel.getPortSize());
      viewPort.setOffset(modelPanel.getOffset());
    }
    // Undo and redo availability is refreshed on every panel change, not only after edits.
    menuUndo.setEnabled(canvas.canUndo());
    menuRedo.setEnabled(canvas.canRedo());
  }

  void menu_actionPerformed(ActionEvent e)
  {
    String command = e.getActionCommand();
    try
    {
      if (command.equals("save"))
      {
        if (file_ == null)
          saveAs();
        else
          save(file_);
      }
      else if (command.equals("saveAs"))
        saveAs();
      else if (command.equals("exportEPS"))
        exportEPS();
      else if (command.equals("close"))
      {
        // Stops the layout before the window goes away. The close box reaches the same call
        // through processWindowEvent.
        stopSpring();
        dispose();
      }
      else if (command.equals("undo"))
      {
        // The spring would go on laying out the model that undo swaps out.
        stopSpring();
        canvas.undo();
      }
      else if (command.equals("redo"))
      {
        stopSpring();
        canvas.redo();
      }
      else if (command.equals("delete"))
        canvas.deleteSelected();
      else if (command.equals("selectAll"))
        canvas.selectAll();
      else if (command.equals("find"))
        new SearchDialog(this, false, canvas).show();
      else if (command.startsWith("EDU."))
        canvas.changeNodeClass(command);
      else if (command.equals("addToRepository"))
        addToRepository();
      else if (command.equals("zoomIn"))
        canvas.setScale(canvas.getScale() * 1.25);
      else if (command.equals("zoomOut"))
        canvas.setScale(canvas.getScale() / 1.25);
      else if (command.equals("zoom100"))
        canvas.setScale(1.0);
      else if (command.equals("properties"))
        new ModelPropertiesDialog(this, "Model properties", true, canvas.getModel()).show();
      else if (command.equals("translate"))
      {
        logDialog.clear();
        logDialog.show();
        // When this visitor ends, notify opens a window for each model it returns.
        startVisitor(new TranslateVisitor());
      }
      else if (command.equals("generate"))
      {
        // Generates the model as it is, with the forms of the alternative the user chose.
        logDialog.clear();
        logDialog.show();
        // The visitor is chosen from the model's target language at the moment the command runs.
        startVisitor(TranslateVisitor.createImplementationVisitor(canvas.getModel().getTargetLanguage(), logDialog));
      }
      else if (command.equals("resetForms"))
        startVisitor(new ResetFormsVisitor());
      else if (command.equals("copyPositions"))
        copyPositions();
      else if (command.equals("flatten"))
      {
        FlattenVisitor flatten = new FlattenVisitor();
        flatten.setFull(true);
        // The log is cleared but not shown, unlike for translate and generate.
        logDialog.clear();
        startVisitor(flatten);
      }
      else if (command.equals("spring"))
      {
        if (menuSpring.isSelected())
        {
          ModelSpring spring = new ModelSpring();
          spring.start(canvas.getModel(), canvas);
          // spring_ is assigned only after start returns. If start throws, the old value stays and
          // the catch resets the check box from it.
          spring_ = spring;
        }
        else
          stopSpring();
      }
      else if (command.equals("showLog"))
        logDialog.show();
    }
    catch (CoComposeException exc)
    {
      // Leaves the Spring layout check box checked only if a layout is really running.
      menuSpring.setSelected(spring_ != null);
      // Menu actions already run on the event thread, so errors go straight to the canvas.
      canvas.reportError(exc);
    }
  }

  /**
   * Starts a visitor on the current model, with this window as its error reporter, the log
   * window as its logger and the canvas as the display it updates.
   */
  private void startVisitor(ModelVisitor visitor)
  {
    visitor.setLogger(logDialog);
    visitor.setErrorReporter(this);
    visitor.setUpdate(canvas);
    // The logger, reporter and canvas are set before startModel, so the run has them from its
    // first step.
    visitor.startModel(canvas.getModel());
  }

  private void stopSpring()
  {
    if (spring_ != null)
    {
      spring_.stop();
      spring_ = null;
    }
    // The check box is cleared even when no layout was running.
    menuSpring.setSelected(false);
  }

  private File chooseFile(String dir, String ending, String title, boolean save)
  {
    JFileChooser dlg = new JFileChooser(dir);
    dlg.setFileFilter(new DirFileFilter(ending));
    dlg.setDialogTitle(title);
    int result = save ? dlg.showSaveDialog(this) : dlg.showOpenDialog(this);
    // Cancel, or an error in the chooser, returns null, and the callers then do nothing.
    if (result != JFileChooser.APPROVE_OPTION)
      return null;
    File file = dlg.getSelectedFile();
    // A name typed without the extension gets it.
    if (save && !file.getName().endsWith(ending))
      file = new File(file.getPath() + ending);
    return file;
  }

  private void saveAs() throws CoComposeException
  {
    File file = chooseFile("./models", ".xml", "Save model", true);
    if (file != null)
      save(file);
  }

  /**
   * Writes the current model as XML. The file's base name becomes the model's name and title.
   */
  void save(File file) throws CoComposeException
  {
    String name = file.getName();
    // "shop.xml" becomes the model name "shop".
    if (name.endsWith(".xml"))
      name = name.substring(0, name.length() - 4);
    // Model.SystemPath makes the DTD path relative to the working directory, so only files below
    // it are saved, as the Browse buttons of the dialogs require.
    String path = file.getAbsoluteFile().toPath().normalize().toString();
    // normalize removes ".." first. "<workdir>/models/a.xml" passes, while "<workdir>/../a.xml"
    // and any file outside the working directory fail before anything is written.
    if (!path.startsWith(new File("").getAbsolutePath() + File.separator))
      throw new CoComposeException("The file must be stored in the CoCompose directory or one of its subdirectories");
    try
    {
      FileOutputStream fos = new FileOutputStream(file);
      try
      {
        SAXWriter writer = new SAXWriter();
        writer.setOutputStream(fos);
        // The name is set before writing so that the XML carries it. The new name stays even if
        // toXML then throws.
        canvas.getModel().setName(name);
        canvas.getModel().toXML(writer, false, path);
      }
      finally
      {
        // The stream is closed on failure too.
        fos.close();
      }
    }
    catch (Exception exc)
    {
      // Every failure, I/O or not, becomes one CoComposeException that names the path.
      throw new CoComposeException("Could not save model to " + file.getPath() + ": " + exc);
    }
    // The remembered file and the title change only after a write has succeeded.
    file_ = file;
    setTitle(name);
  }

  private void exportEPS() throws CoComposeException
  {
    File file = chooseFile("./output", ".eps", "Export EPS", true);
    if (file == null)
      return;
    try
    {
      FileWriter writer = new FileWriter(file);
      try
      {
        writer.write(canvas.toEPS());
      }
      finally
      {
        writer.close();
      }
    }
    catch (Exception exc)
    {
      throw new CoComposeException("Could not export to " + file.getPath() + ": " + exc);
    }
  }

  /**
   * Writes the selected composite as a type file repository/<type>.xml and rebuilds the main
   * window's tree. The path has no "./", which Model.SystemPath would count as a folder.
   */
  void addToRepository() throws CoComposeException
  {
    if (!(canvas.getSelectedNode() instanceof Composite))
      throw new CoComposeException("No composite selected");
    Composite composite = (Composite) canvas.getSelectedNode();
    if (composite.getType() == null || composite.getType().length() == 0)
      throw new CoComposeException("The composite has no type", composite, "Error");
    if (repository_ == null)
      throw new CoComposeException("Repository not set");
    // A type file of the same name is overwritten.
    File file = new File("repository/" + composite.getType() + ".xml");
    try
    {
      CompositeType type = new CompositeType();
      type.copyAttributes(composite);
      FileOutputStream fos = new FileOutputStream(file);
      try
      {
        SAXWriter writer = new SAXWriter();
        writer.setOutputStream(fos);
        type.toXML(writer, file.getAbsolutePath());
      }
      finally
      {
        fos.close();
      }
    }
    catch (Exception exc)
    {
      throw new CoComposeException("Could not write " + file.getPath() + ": " + exc);
    }
    // Rebuilds the repository after writing so that the new type shows in the main window's tree.
    repository_.buildRepository();
  }

  private void copyPositions() throws CoComposeException
  {
    File file = chooseFile("./models", ".xml", "Copy positions from model", false);
    if (file == null)
      return;
    String name = file.getName();
    if (name.endsWith(".xml"))
      name = name.substring(0, name.length() - 4);
    Model source;
    try
    {
      // Any failure while building the source model is reported as an XML parse error.
      source = new Model(file.getAbsolutePath(), name);
    }
    catch (Exception exc)
    {
      throw new CoComposeException("There was an error parsing the XML file: " + exc.getMessage());
    }
    // Copies positions into the current model. When the visitor ends, notify takes its last branch
    // and redraws the canvas.
    startVisitor(new PositionVisitor(source));
  }

  /**
   * Opens a window for a model that a visitor produced, step times 20 pixels below and right of
   * this one.
   */
  ModelFrame openModelFrame(Model model, int step)
  {
    ModelFrame frame = new ModelFrame(model);
    frame.setRepositoryContainer(repository_);
    frame.setTitle(model.getName());
    frame.pack();
    // Step 1 gives an offset of 20 pixels, and step 2 gives 40.
    frame.setLocation(getX() + 20 * step, getY() + 20 * step);
    // setSize after pack gives the new window this window's size instead of its packed size.
    frame.setSize(getSize());
    frame.show();
    return frame;
  }

  public void setRepositoryContainer(RepositoryContainer repositoryContainer)
  {
    repository_ = repositoryContainer;
    canvas.setRepositoryContainer(repositoryContainer);
  }

  /**
   * Called by the visitors on their own thread; the dialog is shown on the event thread.
   */
  public void reportError(final CoComposeException error)
  {
    // invokeLater returns at once, so the visitor does not wait for the error dialog.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        canvas.reportError(error);
      }
    });
  }

  /**
   * Called by a visitor when it ends: a window is opened for each model that a translation left
   * to choose from, or that flattening produced; after the other visitors the canvas is redrawn
   * with new bounds.
   */
  public void notify(final Object sender)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        Collection models = null;
        // Only translate and flatten results open windows. Any other sender, such as the forms or
        // positions visitor, leads to a redraw.
        if (sender instanceof TranslateVisitor)
        {
          models = ((TranslateVisitor) sender).getTransModels();
          // An empty result means the implementation was generated.
          if (models.isEmpty())
            logDialog.log("-- Implementation generated in " + GenerateImplementationVisitor.OUTPUT_DIR);
        }
        else if (sender instanceof FlattenVisitor)
          models = ((FlattenVisitor) sender).getFlatModels();
        else
          canvas.update(true);
        if (models != null)
        {
          // Counting starts at 1, so even the first new window is offset and does not cover this
          // one.
          int step = 0;
          for (Iterator i = models.iterator(); i.hasNext();)
            openModelFrame((Model) i.next(), ++step);
        }
      }
    });
  }

  protected void processWindowEvent(WindowEvent e)
  {
    // Stops the layout before the default handling disposes the window.
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
      stopSpring();
    super.processWindowEvent(e);
  }
}
