/*
 * Edits the ordered list of solution patterns held by a Composite. Each change (add, remove or
 * move) is made on the composite first, and then readSolutions rebuilds both the shown list and
 * solutions_ from it, so a row index points to the same pattern in solutions_. The file name field
 * is read-only. Browse fills it with the chosen file as a path relative to the working directory,
 * and selecting a row fills it with that row's file name; Add reads it from there. show reloads
 * the list each time the dialog appears.
 */
package EDU.pelrivia.CoCompose.gui;

import EDU.pelrivia.CoCompose.lang.Composite;
import EDU.pelrivia.CoCompose.translate.SolutionPattern;
import EDU.pelrivia.CoCompose.util.DirFileFilter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SolPattDialog extends CoComposeDialog
{
  /**
   * Composite whose patterns are edited. With null (the no-argument constructor), readSolutions
   * leaves solutions_ empty.
   */
  private Composite composite_;
  /**
   * SolutionPattern objects in the same order as the list rows. The list itself holds only their
   * file names, so handlers look up the object here by the selected index.
   */
  private Vector solutions_ = new Vector();
  JPanel panel1 = new JPanel();
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel solutionsPanel = new JPanel();
  JPanel buttonPanel = new JPanel();
  JButton okBtn = new JButton();
  FlowLayout flowLayout1 = new FlowLayout();
  BorderLayout borderLayout2 = new BorderLayout();
  JButton browseBtn = new JButton();
  FlowLayout flowLayout2 = new FlowLayout();
  JPanel filenamePanel = new JPanel();
  JTextField filenameEdit = new JTextField();
  JLabel jLabel2 = new JLabel();
  JButton addBtn = new JButton();
  JScrollPane jScrollPane1 = new JScrollPane();
  JButton downBtn = new JButton();
  JPanel solutionsPanel2 = new JPanel();
  FlowLayout flowLayout5 = new FlowLayout();
  BorderLayout borderLayout3 = new BorderLayout();
  FlowLayout flowLayout4 = new FlowLayout();
  JPanel listPanel = new JPanel();
  JButton upBtn = new JButton();
  JLabel jLabel3 = new JLabel();
  JPanel addRemovePanel = new JPanel();
  JButton removeBtn = new JButton();
  JList solutionsList = new JList();

  public SolPattDialog(Frame frame, String title, boolean modal, 
		       Composite composite)
  {
    super(frame, title, modal);
    composite_ = composite;
    try
    {
      // A failure while building is only printed; the dialog is still returned.
      jbInit();
      pack();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Package-private; gives a dialog with no owner, an empty title and no composite.
   */
  SolPattDialog()
  {
     this(null, "", false, null); 
  }

  void jbInit() throws Exception
  {
    panel1.setLayout(borderLayout1);
    okBtn.setText("OK");
    okBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
	okBtn_actionPerformed(e);
      }
    });
    buttonPanel.setLayout(flowLayout1);
    solutionsPanel.setLayout(borderLayout2);
    panel1.setBorder(BorderFactory.createEtchedBorder());
    browseBtn.setText("Browse");
    browseBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
	browseBtn_actionPerformed(e);
      }
    });
    filenamePanel.setLayout(flowLayout2);
    // The read-only field is painted in the dialog background so it looks like a label. Its text
    // is what Add uses.
    filenameEdit.setBackground(getBackground());
    filenameEdit.setFont(new Font("Dialog", Font.PLAIN, 12));
    filenameEdit.setPreferredSize(new Dimension(318, 21));
    filenameEdit.setEditable(false);
    jLabel2.setText("File name:");
    jLabel2.setPreferredSize(new Dimension(200, 17));
    jLabel2.setMinimumSize(new Dimension(200, 17));
    jLabel2.setMaximumSize(new Dimension(200, 17));
    addBtn.setText("Add");
    addBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
	addBtn_actionPerformed(e);
      }
    });
    jScrollPane1.setBorder(filenameEdit.getBorder());
    jScrollPane1.setPreferredSize(new Dimension(400, 100));
    downBtn.setText("Move down");
    downBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
	downBtn_actionPerformed(e);
      }
    });
    solutionsPanel2.setLayout(borderLayout3);
    listPanel.setLayout(flowLayout5);
    upBtn.setText("Move up");
    upBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
	upBtn_actionPerformed(e);
      }
    });
    jLabel3.setMaximumSize(new Dimension(200, 17));
    jLabel3.setMinimumSize(new Dimension(200, 17));
    jLabel3.setPreferredSize(new Dimension(200, 17));
    jLabel3.setText("Installed solution patterns:");
    addRemovePanel.setLayout(flowLayout4);
    removeBtn.setText("Remove");
    removeBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
	removeBtn_actionPerformed(e);
      }
    });
    solutionsList.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
	solutionsList_valueChanged(e);
      }
    });
    getContentPane().add(panel1);
    panel1.add(solutionsPanel, BorderLayout.CENTER);
    solutionsPanel.add(filenamePanel, BorderLayout.NORTH);
    filenamePanel.add(jLabel2, null);
    filenamePanel.add(filenameEdit, null);
    filenamePanel.add(browseBtn, null);
    solutionsPanel.add(solutionsPanel2, BorderLayout.CENTER);
    addRemovePanel.add(addBtn, null);
    addRemovePanel.add(removeBtn, null);
    addRemovePanel.add(upBtn, null);
    addRemovePanel.add(downBtn, null);
    solutionsPanel2.add(listPanel, BorderLayout.CENTER);
    solutionsPanel2.add(addRemovePanel, BorderLayout.NORTH);
    listPanel.add(jLabel3, null);
    listPanel.add(jScrollPane1, null);
    jScrollPane1.getViewport().add(solutionsList, null);
    panel1.add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.add(okBtn, null);
  }

  private void readSolutions()
  {
    Vector solutionNames = new Vector();
    // removeAll clears the list's child components; the rows themselves are replaced by
    // setListData at the end.
    solutionsList.removeAll();
    // Emptied before refilling so that it holds exactly the composite's current patterns, in
    // enumeration order.
    solutions_.clear();
    // Without a composite, solutions_ stays empty and setListData is not reached.
    if (composite_ == null)
      return;
    SolutionPattern solution;
    for (Enumeration solutions = composite_.getSolutions();
	 solutions.hasMoreElements(); )
    {
      solution =  (SolutionPattern) solutions.nextElement();
      solutions_.add(solution);
      // Index i of solutionNames matches index i of solutions_.
      solutionNames.add(solution.getFilename());
    }
    // Replacing the list data clears the selection, so callers that want a row selected set it
    // afterwards.
    solutionsList.setListData(solutionNames);
  }

  /**
   *Event handler for the 'Browse' button
   */
  void browseBtn_actionPerformed(ActionEvent e)
  {
    // Opens in the models folder under the working directory. Cancelling returns before the field
    // is touched.
    JFileChooser browseDlg = new JFileChooser("./models");
    DirFileFilter filter = new DirFileFilter(".xml");
    browseDlg.setDialogTitle("Browse for solution pattern file");
    browseDlg.setFileFilter(filter);
    if (browseDlg.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
      return;
    File file = browseDlg.getSelectedFile();
    String path;
    try
    {
      // Normalized first, so that ".." cannot lead out of the working directory past the check.
      path = file.getAbsoluteFile().toPath().normalize().toString();
      // The absolute form of "./" ends in a separator and a dot. The check below drops only the
      // dot, and the cut below keeps the separator.
      File pathF = new File("./");    
      // Turns the absolute path into one relative to the working directory. With working directory
      // /home/cc, new File("./") gives "/home/cc/." (10 characters), so substring(8) of
      // "/home/cc/models/a.xml" is "/models/a.xml", shown as "./models/a.xml". A path outside the
      // working directory throws, and the error is reported.
      if (!path.startsWith(pathF.getAbsolutePath().substring(0, pathF.getAbsolutePath().length()-1)))
        throw new Exception(path);
      path = path.substring(pathF.getAbsolutePath().length()-2);
      // Backslashes become slashes so that a path chosen on Windows is stored in the same form,
      // e.g. "\models\a.xml" becomes "./models/a.xml".
      filenameEdit.setText("." + path.replace('\\', '/'));
    }
    catch (Exception exc)
    {
      // Any exception from the block, including the one thrown for an outside path, ends here, and
      // the field keeps its previous text.
      reportError("The file must be stored in the CoCompose directory or one of its subdirectories",
		  "Error", null);
    }
  }

  /**
   *Event handler for the 'Add' button
   */
  void addBtn_actionPerformed(ActionEvent e)
  {
    SolutionPattern solution = new SolutionPattern();
    // The field cannot be edited, so it only gets text from Browse or from selecting a row. It is
    // checked before setFilename, which turns "" into "./".
    if (filenameEdit.getText().length() == 0)
    {
      reportError("Solution pattern filename must be set",
		  "Error", null);
      return;
    }
    solution.setFilename(filenameEdit.getText());
    // The pattern is added to the composite, then the list is rebuilt and its last row selected.
    // The selection copies that row's file name back into the field.
    composite_.addSolution(solution);
    readSolutions();
    solutionsList.setSelectedIndex(solutions_.size()-1);
  }

  /**
   *Event handler for the 'Remove' button
   */
  void removeBtn_actionPerformed(ActionEvent e)
  {
    // A selected index of -1 means no row is selected, so there is nothing to remove.
    if (solutionsList.getSelectedIndex() < 0)
      return;
    SolutionPattern solution = 
      (SolutionPattern) solutions_.get(solutionsList.getSelectedIndex());
    // Removed by object from the composite; after the rebuild no row is selected.
    composite_.removeSolution(solution);
    readSolutions();
  }

  /**
   *Event handler for the 'OK' button
   */
  void okBtn_actionPerformed(ActionEvent e)
  {
    dispose();
  }

  /**
   *Event handler for the solutions list selection 
   *@param e event that caused the action
   */
  void solutionsList_valueChanged(ListSelectionEvent e)
  {
    // Returns when no row is selected, as happens when the selection is cleared by a rebuild.
    if (solutionsList.getSelectedIndex() < 0)
      return;
    SolutionPattern solution = 
      (SolutionPattern) solutions_.get(solutionsList.getSelectedIndex());
    // Because the name is copied into the field, a following Add adds a second pattern with the
    // same file name.
    filenameEdit.setText(solution.getFilename());
  }

  /**
   *Event handler for the 'Up' button
   */
  void upBtn_actionPerformed(ActionEvent e)
  {
    int index = solutionsList.getSelectedIndex();
    // Index 0 is already at the top, and -1 means no selection.
    if (index < 1)
      return;
    SolutionPattern solution = 
      (SolutionPattern) solutions_.get(index);
    // The pattern is taken out and put back at index-1, then the list is rebuilt and row index-1
    // is selected; with index 2 that is row 1.
    composite_.removeSolution(solution);
    composite_.insertSolution(solution, index-1);
    readSolutions();
    solutionsList.setSelectedIndex(index-1);
  }

  /**
   *Event handler for the 'Down' button
   */
  void downBtn_actionPerformed(ActionEvent e)
  {
    int index = solutionsList.getSelectedIndex();
    // Returns when nothing is selected or the last row is selected: with 3 patterns, index 2
    // equals size-1 and cannot move down.
    if (index < 0 ||
	index >= solutions_.size()-1)
      return;
    SolutionPattern solution = 
      (SolutionPattern) solutions_.get(index);
    // Removal comes first, so index+1 counts positions in the list already shortened by one.
    composite_.removeSolution(solution);
    composite_.insertSolution(solution, index+1);
    readSolutions();
    solutionsList.setSelectedIndex(index+1);
  }

  /**
   *Redefined to show everything up to date
   */
  public void show()
  {
    // Reloads from the composite every time the dialog is shown, so changes made to it since the
    // last showing appear.
    readSolutions();
    super.show();
  }

}
