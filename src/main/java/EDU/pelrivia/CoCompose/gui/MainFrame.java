/*
 * Main launcher window: a menu bar, New and Open buttons, a tree listing the XML composite types
 * under ./repository, and a status bar. The repository tree is rebuilt recursively from disk on
 * start-up and on every refresh; each .xml file becomes a leaf named without its extension. New
 * and Open each create a ModelFrame, cascade it to the right of this frame and pass this frame to
 * it through setRepositoryContainer. getSelectedComposite turns the selected tree path back into a
 * file path and loads a Composite from it. setStatus shows a message that a one-shot timer resets
 * to "Ready", reportError shows failures in a modal dialog, and closing this window exits the JVM.
 */
package EDU.pelrivia.CoCompose.gui;

import EDU.pelrivia.CoCompose.lang.AbstractConcept;
import EDU.pelrivia.CoCompose.lang.Composite;
import EDU.pelrivia.CoCompose.lang.CompositeType;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.util.CoComposeException;
import EDU.pelrivia.CoCompose.util.DirFileFilter;
import EDU.pelrivia.CoCompose.util.ErrorReporter;
import EDU.pelrivia.CoCompose.util.RepositoryContainer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class MainFrame extends JFrame implements RepositoryContainer, ErrorReporter
{

  /**
   * Counts every model window created and is never decremented; it drives both the cascade offset
   * and the number in each new window's title.
   */
  private int modelFrameCount_ = 0;
  /**
   * One-shot 2000 ms timer created in jbInit; each setStatus call restarts it, so the text returns
   * to "Ready" two seconds after the last update.
   */
  private Timer statusTimeout_;

  /**
   * Icon paths are relative to the working directory, so launching from another directory leaves
   * the menus and buttons without images.
   */
  ImageIcon appIcon = new ImageIcon("images/cocompose_icon.gif");
  ImageIcon aboutIcon = new ImageIcon("images/concept.gif");
  ImageIcon newIcon = new ImageIcon("images/new.gif");
  ImageIcon openIcon = new ImageIcon("images/open.gif");
  ImageIcon helpIcon = new ImageIcon("images/help.gif");
  ImageIcon exitIcon = new ImageIcon("images/door.gif");
  ImageIcon refreshIcon = new ImageIcon("images/refresh.gif");

  JMenuBar menuBar1 = new JMenuBar();
  JMenu menuFile = new JMenu();
  JMenuItem menuFileExit = new JMenuItem();
  JMenu menuHelp = new JMenu();
  JMenuItem menuHelpAbout = new JMenuItem();
  JLabel statusBar = new JLabel();
  BorderLayout borderLayout1 = new BorderLayout();
  CompoundBorder titledBorder1;
  CompoundBorder titledBorder2;
  JMenuItem menuFileNew = new JMenuItem();
  JMenuItem menuFileOpen = new JMenuItem();
  JPanel jPanel1 = new JPanel();
  /**
   * Starts with an empty model; mInit replaces it through buildRepository.
   */
  JTree reposTree = new JTree(new Hashtable());
  BorderLayout borderLayout2 = new BorderLayout();
  JPanel jPanel2 = new JPanel();
  JButton newBtn = new JButton();
  JButton openBtn = new JButton();
  GridLayout gridLayout1 = new GridLayout();
  JPopupMenu treePopup = new JPopupMenu();
  JMenuItem menuRefreshTree = new JMenuItem();
  JMenuItem menuRepositoryRefresh = new JMenuItem();
  JMenuItem menuAPIHelp = new JMenuItem();
  JMenuItem menuToolHelp = new JMenuItem();
  JMenuItem MenuReadme = new JMenuItem();
  //Construct the frame
  public MainFrame()
  {
    // Window events are enabled so processWindowEvent receives the closing event without a
    // registered listener.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try
    {
      // jbInit must run first because it creates the status timer and the tree that mInit fills;
      // an exception from either is only printed, leaving the frame partly built.
      jbInit();
      mInit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  //Component initialization
  private void jbInit() throws Exception
  {
    titledBorder1 = BorderFactory.createCompoundBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140)),"Main menu"),BorderFactory.createEmptyBorder(0,1,1,1));
    titledBorder2 = BorderFactory.createCompoundBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140)),"Composite Repository"),BorderFactory.createEmptyBorder(0,1,1,1));
    getContentPane().setLayout(borderLayout1);
    // Initial size; mInit may raise the height to 80% of the screen.
    setSize(new Dimension(211, 670));
    setTitle("CoCompose");
    statusBar.setBorder(BorderFactory.createEtchedBorder());
    statusBar.setText("Ready");
    menuFile.setIcon(newIcon);
    menuFile.setText("File");
    menuFileExit.setIcon(exitIcon);
    menuFileExit.setText("Exit");
    menuFileExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, Event.ALT_MASK, false));
    menuFileExit.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        fileExit_actionPerformed(e);
      }
    });
    menuHelp.setIcon(helpIcon);
    menuHelp.setText("Help");
    menuHelpAbout.setIcon(aboutIcon);
    menuHelpAbout.setText("About");
    menuHelpAbout.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        helpAbout_actionPerformed(e);
      }
    });
    menuFileOpen.setIcon(openIcon);
    menuFileOpen.setText("Open model");
    menuFileOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Event.CTRL_MASK, false));
    menuFileOpen.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        menuFileOpen_actionPerformed(e);
      }
    });
    menuFileNew.setIcon(newIcon);
    menuFileNew.setText("New model");
    menuFileNew.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Event.CTRL_MASK, false));
    menuFileNew.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        menuFileNew_actionPerformed(e);
      }
    });
    jPanel1.setLayout(borderLayout2);
    reposTree.setBorder(BorderFactory.createLoweredBevelBorder());
    // The tiny preferred height has no visible effect, because BorderLayout.CENTER stretches the
    // tree to fill the panel.
    reposTree.setPreferredSize(new Dimension(200, 4));
    reposTree.addMouseListener(new java.awt.event.MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        reposTree_mousePressed(e);
      }
    });
    jPanel1.setBorder(titledBorder2);
    newBtn.setHorizontalAlignment(SwingConstants.LEFT);
    newBtn.setIcon(newIcon);
    newBtn.setText("New model");
    newBtn.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        menuFileNew_actionPerformed(e);
      }
    });
    openBtn.setIcon(openIcon);
    openBtn.setText("Open model");
    openBtn.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        menuFileOpen_actionPerformed(e);
      }
    });
    openBtn.setToolTipText("Open File");
    openBtn.setHorizontalAlignment(SwingConstants.LEFT);
    jPanel2.setLayout(gridLayout1);
    gridLayout1.setColumns(1);
    gridLayout1.setRows(2);
    jPanel2.setBorder(titledBorder1);
    // The popup is tied to the tree; reposTree_mousePressed opens it at the click position.
    treePopup.setInvoker(reposTree);
    menuRefreshTree.setIcon(refreshIcon);
    menuRefreshTree.setText("Refresh");
    menuRefreshTree.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        menuRefreshTree_actionPerformed(e);
      }
    });
    menuRepositoryRefresh.setIcon(refreshIcon);
    menuRepositoryRefresh.setText("Refresh repository");
    menuRepositoryRefresh.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Event.CTRL_MASK, false));
    // Both refresh items share one handler, so the menu entry, Ctrl+R and the tree popup behave
    // the same.
    menuRepositoryRefresh.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        menuRefreshTree_actionPerformed(e);
      }
    });
    menuAPIHelp.setIcon(helpIcon);
    menuAPIHelp.setText("API Help");
    menuAPIHelp.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        menuAPIHelp_actionPerformed(e);
      }
    });
    menuToolHelp.setIcon(helpIcon);
    menuToolHelp.setText("Tool Help");
    menuToolHelp.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        menuToolHelp_actionPerformed(e);
      }
    });
    MenuReadme.setIcon(helpIcon);
    MenuReadme.setText("Readme");
    MenuReadme.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        menuReadme_actionPerformed(e);
      }
    });
    menuFile.add(menuFileNew);
    menuFile.add(menuFileOpen);
    menuFile.addSeparator();
    menuFile.add(menuRepositoryRefresh);
    menuFile.addSeparator();
    menuFile.add(menuFileExit);
    menuHelp.add(MenuReadme);
    menuHelp.add(menuToolHelp);
    menuHelp.add(menuAPIHelp);
    menuHelp.addSeparator();
    menuHelp.add(menuHelpAbout);
    menuBar1.add(menuFile);
    menuBar1.add(menuHelp);
    this.setJMenuBar(menuBar1);
    this.getContentPane().add(jPanel1, BorderLayout.CENTER);
    jPanel1.add(reposTree, BorderLayout.CENTER);
    this.getContentPane().add(statusBar, BorderLayout.SOUTH);
    this.getContentPane().add(jPanel2,  BorderLayout.NORTH);
    jPanel2.add(newBtn, null);
    jPanel2.add(openBtn, null);
    treePopup.add(menuRefreshTree);
    statusTimeout_ = new Timer(2000, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        statusBar_timeout(e);
      }
    });
    // Without this the timer would keep firing every two seconds; as a one-shot it fires once
    // after each restart.
    statusTimeout_.setRepeats(false);
  }

  /**
   * Keeps the larger of the current height and 80% of the screen height: a 1080-pixel screen gives
   * 864, which replaces 670, while a 768-pixel screen gives 614, so 670 stays.
   */
  private void mInit()
  {
    setIconImage(appIcon.getImage());
    buildRepository();
    Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
    Dimension size=this.getSize();
    size.height=Math.max(size.height,(int)(screenSize.height*0.8));
    this.setSize(size);
  }

  /**
   * Recursive: the node is labelled with the directory's name, so the root "./repository/" becomes
   * "repository", and getSelectedComposite later rebuilds file paths from these labels.
   */
  private MutableTreeNode buildRepository(File dir)
  {
    DefaultMutableTreeNode node=new DefaultMutableTreeNode(dir.getName());
    DirFileFilter filter=new DirFileFilter(".xml");
    filter.setAcceptDirs(false);
    filter.setAcceptFiles(true);
    File[] files=dir.listFiles(filter);
    // The one filter is reconfigured between the two listings, so files receives the accepted
    // files and dirs the accepted directories, as set by these flags.
    filter.setAcceptDirs(true);
    filter.setAcceptFiles(false);
    File[] dirs=dir.listFiles(filter);
    //A missing or unreadable directory yields an empty node
    if (files==null) files=new File[0];
    if (dirs==null) dirs=new File[0];
    // Subdirectories are added before files, each in the order listFiles returns them.
    int dirIdx;
    int fileIdx;
    MutableTreeNode childNode;
    String name;
    for (dirIdx=0;dirIdx<dirs.length;dirIdx++)
    {
      childNode=buildRepository(dirs[dirIdx]);
      // Drops subdirectories that end up with no children (no matching files at any depth); the
      // root itself is always returned, even when empty.
      if (childNode.getChildCount()>0)
      {
        node.add(childNode);
      }
    }
    for (fileIdx=0;fileIdx<files.length;fileIdx++)
    {
      name=files[fileIdx].getName(); //Build a childnode representing the composite-type found.
      // Cuts the last four characters and so relies on the filter passing only names ending in
      // ".xml": "Tracer.xml" becomes "Tracer".
      name=name.substring(0,name.length()-4);
      node.add(new DefaultMutableTreeNode(name));
    }
    return node;
  }

  private ModelFrame buildModelFrame()
  {
    // Opens a window on a fresh, empty Model.
    return buildModelFrame(new Model());
  }

  private ModelFrame buildModelFrame(Model model_in)
  {
    Dimension frameSize=this.getSize();
    ModelFrame model_window=new ModelFrame(model_in);
    // Offsets repeat every eight windows: with a count of 9, cascade is 1, so the window sits 20
    // px right of this frame's right edge and 20 px down.
    int cascade=modelFrameCount_ % 8;
    model_window.setLocation(frameSize.width+(cascade*20),cascade*20);
    // Incremented before the title is set, so the first window is "Design Model 1".
    modelFrameCount_++;
    model_window.setTitle("CoCompose Design Model "+modelFrameCount_);
    model_window.setRepositoryContainer(this);
    // pack sets the natural size, which the next lines adjust.
    model_window.pack();
    Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
    Dimension modelFrameSize=model_window.getSize();
    // Height is at least this frame's height; width is height+200, capped so the window fits
    // beside this frame: with a 211x864 main frame, a packed height of 400 and a 1920-wide screen,
    // the result is min(1064, 1709) = 1064 by 864.
    modelFrameSize.height=Math.max(modelFrameSize.height,frameSize.height);
    modelFrameSize.width=Math.min(modelFrameSize.height+200,screenSize.width-frameSize.width);
    model_window.setSize(modelFrameSize);
    model_window.show();
    return model_window;
  }

  //File | Exit action performed
  void fileExit_actionPerformed(ActionEvent e)
  {
    // Ends the JVM, closing every open model window without a prompt.
    System.exit(0);
  }

  //Help | About action performed
  void helpAbout_actionPerformed(ActionEvent e)
  {
    setStatus("About");
    MainFrame_AboutBox dlg = new MainFrame_AboutBox(this);
    Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
    Dimension dlgSize =dlg.getPreferredSize();
    // Clamps the dialog size to the screen so the centring below never gives a negative position.
    if (dlgSize.height > screenSize.height)
    {
       dlgSize.height = screenSize.height;
    }
    if (dlgSize.width > screenSize.width)
    {
       dlgSize.width = screenSize.width;
    }
    dlg.setLocation((screenSize.width - dlgSize.width) / 2,(screenSize.height - dlgSize.height) / 2);
    // Modal, so show blocks input to other windows until the dialog is closed.
    dlg.setModal(true);
    dlg.show();
  }

  void menuToolHelp_actionPerformed(ActionEvent e)
  {
    try
    {
      // Resolved against the working directory; a failure from toURL, the dialog or setPage is
      // caught and reported.
      File helpFile=new File("./help/index.html");
      TextViewDialog viewDlg=new TextViewDialog(this,"CoCompose Tool Help",false);
      viewDlg.setPage(helpFile.toURL());
      viewDlg.show();
    }
    catch (Exception exc)
    {
      reportError(new CoComposeException("Could not open tool help file: "+exc.getMessage()));
    }
  }

  void menuAPIHelp_actionPerformed(ActionEvent e)
  {
    try
    {
      File helpFile=new File("./doc/index.html");
      TextViewDialog viewDlg=new TextViewDialog(this,"CoCompose API Help",false);
      viewDlg.setPage(helpFile.toURL());
      viewDlg.show();
    }
    catch (Exception exc)
    {
      // Fallback for a missing or unreadable API index: opens no-index.html, passing true rather
      // than false as the dialog's third argument; only if this also fails is an error reported.
      try
      {

        File helpFile=new File("./doc/no-index.html");
        TextViewDialog viewDlg=new TextViewDialog(this,"CoCompose API Help",true);
        viewDlg.setPage(helpFile.toURL());
        viewDlg.show();

      }
      catch (Exception exc2)
      {
        reportError(new CoComposeException("Could not open API help file: "+exc2.getMessage()));
      }
    }
  }

  void menuReadme_actionPerformed(ActionEvent e)
  {
    try
    {
      File helpFile=new File("./Readme.html");
      TextViewDialog viewDlg=new TextViewDialog(this,"CoCompose Readme",false);
      viewDlg.setPage(helpFile.toURL());
      viewDlg.show();
    }
    catch (Exception exc)
    {
      reportError(new CoComposeException("Could not open readme file: "+exc.getMessage()));
    }
  }

  void menuFileNew_actionPerformed(ActionEvent e)
  {
    setStatus("Creating new model...");
    buildModelFrame();
    setStatus("New model created");
  }

  void statusBar_timeout(ActionEvent e)
  {
    statusBar.setText("Ready");
  }

  void menuRefreshTree_actionPerformed(ActionEvent e)
  {
    buildRepository();
  }

  void reposTree_mousePressed(MouseEvent e)
  {
    // Compares for exact equality, so only a right-button press with no modifier keys held opens
    // the popup.
    if (e.getModifiers()==InputEvent.BUTTON3_MASK)
    {
      treePopup.show(reposTree,e.getX(),e.getY());
    }
  }

  void menuFileOpen_actionPerformed(ActionEvent e)
  {
    // The chooser starts in ./models, relative to the working directory.
    JFileChooser openDlg=new JFileChooser("./models");
    DirFileFilter filter=new DirFileFilter(".xml");
    try
    {
      openDlg.setFileFilter(filter);
      openDlg.setDialogTitle("Open model");
      // Cancelling the dialog does nothing and leaves the status text unchanged.
      if (openDlg.showOpenDialog(this)==JFileChooser.APPROVE_OPTION)
      {
        File file=openDlg.getSelectedFile();
        setStatus("Loading model...");
        String uri=file.getAbsolutePath();
        try
        {
          String name=file.getName();
          // Strips ".xml" when present, so "Shop.xml" becomes model name "Shop"; other names are
          // kept whole.
          if (name.endsWith(".xml"))
          {
            name=name.substring(0,name.length()-4);
          }
          Model model=new Model(uri,name);
          ModelFrame modelFrame=buildModelFrame(model);
          // Replaces the numbered title that buildModelFrame set with the model's name.
          modelFrame.setTitle(name);
          setStatus("Model loaded");
        }
        catch (Exception exc)
        {
          reportError(new CoComposeException("There was an error parsing the XML file: "+exc.getMessage()));
          setStatus("Error loading model");
        }
      }
    }
    catch (Exception exc)
    {
      reportError(new CoComposeException("It appears your VM does not allow file loading: "+exc.getMessage()));
    }
  }

  //Overridden so we can exit when window is closed
  protected void processWindowEvent(WindowEvent e)
  {
    // The superclass runs first so normal closing handling still happens before the JVM exits.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
    {
      fileExit_actionPerformed(null);
    }
  }

  /**
   * Installs a new tree model each time, so the previous expansion and selection state is lost.
   */
  public void buildRepository()
  {
    File rootDir=new File("./repository/");
    TreeNode root=buildRepository(rootDir);
    reposTree.setModel(new DefaultTreeModel(root));
  }

  /**
   * Returns null when nothing is selected or when loading fails; either way the caller gets no
   * exception.
   */
  public Composite getSelectedComposite()
  {
    Composite selectedComposite=null;
    TreePath selectedPath=reposTree.getSelectionPath();
    if (selectedPath!=null)
    {
      setStatus("Loading composite from repository...");
      String filepath="./";
      // Joins the node labels with "/": the path [repository, logging, Tracer] gives
      // "./repository/logging/Tracer.xml".
      for (int i=0;i<selectedPath.getPathCount();i++)
      {
        if (i>0)
        {
          filepath=filepath+"/";
        }
        filepath=filepath+selectedPath.getPathComponent(i);
      }
      File path=new File(filepath+".xml");
      filepath=path.getAbsolutePath();
      try
      {
        CompositeType compositeType=new CompositeType(filepath);
        // The returned Composite is a new object with the type's attributes copied in, not the
        // CompositeType that was loaded.
        selectedComposite=new Composite();
        selectedComposite.copyAttributes(compositeType);
        setStatus("Composite loaded from repository");
      }
      catch (Exception exc)
      {
        reportError(new CoComposeException("There was an error parsing the XML file: "+exc.getMessage()));
        setStatus("Error loading composite from repository");
      }
    }
    return selectedComposite;
  }

  public void reportError(CoComposeException error)
  {
    // A concept attached to the error is highlighted in red before the dialog opens.
    AbstractConcept concept=error.getConcept();
    String type=error.getType();
    String message=error.getMessage();
    if (concept!=null) concept.setFillColor(Color.red);
    MessageDialog errDlg=new MessageDialog(this,type,true);
    // The type is compared with equals, so it must not be null; icon 0, 1 or 2 is chosen for
    // "Error", "Warning" or "Info", and any other type leaves the icon unset.
    if (type.equals("Error"))
    {
      errDlg.setIcon(0);
    }
    else if (type.equals("Warning"))
    {
      errDlg.setIcon(1);
    }
    else if (type.equals("Info"))
    {
      errDlg.setIcon(2);
    }
    errDlg.setMessage(message);
    // The dialog is modal, so the method returns only after it is dismissed.
    errDlg.show();
  }

  public void notify(Object sender)
  {
    //MainFrame considers nothing to be important
  }

  /**
   * Paints the frame at once through getGraphics, so the text appears even when the event thread
   * goes straight on to long work, such as loading a model, before normal repainting can run.
   */
  public void setStatus(String status)
  {
    statusBar.setText(status);
    Graphics g=this.getGraphics();
    this.paint(g);
    g.dispose();
    // Restarting, rather than starting, pushes the reset to "Ready" back two seconds after each
    // new message.
    statusTimeout_.restart();
  }
  
}
