/*
 * A Swing dialog that edits the list of implementations attached to one concept, each holding a
 * language, a concept form, content text and constraints that map other concepts of the model to
 * lists of forms. The editor fields stand for a working Implementation, currentImpl_, which
 * getCurrentImplementation refreshes from the text fields on every call; selecting a row loads a
 * copy of the stored instance, so typing does not reach the concept until Add or Update.
 * implementations_, constraints_ and constraintConcepts_ run parallel to the rows of the two lists
 * and the items of the concept combo box, so widget indexes are used directly as vector indexes.
 * show() fills the combo box and both lists before the dialog appears, and every change is applied
 * straight to concept_.
 */
package EDU.pelrivia.CoCompose.gui;

import EDU.auburn.VGJ.graph.Node;
import EDU.pelrivia.CoCompose.lang.AbstractConcept;
import EDU.pelrivia.CoCompose.lang.Concept;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.lang.PublishedConcept;
import EDU.pelrivia.CoCompose.lang.SolutionRole;
import EDU.pelrivia.CoCompose.translate.Implementation;
import EDU.pelrivia.CoCompose.util.CoComposeException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;

public class ImplementationsDialog extends CoComposeDialog
{
	/**
	 * The concept whose implementations are listed and changed; Add, Update, Remove and the move
	 * buttons all write to it immediately.
	 */
	private Concept 						concept_;
    /**
     * Mirrors the rows of implementationsList in the same order, so a selected list index is also
     * an index here; rebuilt by readImplementations.
     */
    private Vector 							implementations_ = new Vector();
    /**
     * Working implementation behind the editor fields; its language, form and content come from
     * the text fields, while its constraints live only in this object.
     */
    private Implementation                  currentImpl_ = new Implementation();
    /**
     * Keys of the current implementation's constraint table, in the order their rows appear in
     * constraintsList, so a selected row index finds the concept.
     */
    private Vector 							constraints_ = new Vector();
    /**
     * Concepts matching the items of constraintConceptBox one for one; readConcepts fills both
     * together so the combo box index stays valid here.
     */
    private Vector 							constraintConcepts_ = new Vector();
	JPanel panel1 						    = new JPanel();
	BorderLayout borderLayout1 		        = new BorderLayout();
    JPanel implementationsPanel = new JPanel();
    JPanel buttonPanel = new JPanel();
    JButton okBtn = new JButton();
    FlowLayout flowLayout1 = new FlowLayout();
    JLabel jLabel1 = new JLabel();
    JPanel languagePanel = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    JPanel implementationPanel = new JPanel();
    JPanel filenamePanel = new JPanel();
    BorderLayout borderLayout3 = new BorderLayout();
    JButton browseBtn = new JButton();
    JPanel implementationPanel2 = new JPanel();
    BorderLayout borderLayout4 = new BorderLayout();
    JPanel addRemovePanel = new JPanel();
    JButton addBtn = new JButton();
    JButton removeBtn = new JButton();
    JTextField languageEdit = new JTextField();
    FlowLayout flowLayout2 = new FlowLayout();
    FlowLayout flowLayout3 = new FlowLayout();
    FlowLayout flowLayout4 = new FlowLayout();
    JPanel listPanel = new JPanel();
    FlowLayout flowLayout5 = new FlowLayout();
    JScrollPane jScrollPane1 = new JScrollPane();
    JLabel jLabel3 = new JLabel();
    JList implementationsList = new JList();
    JButton upBtn = new JButton();
    JButton downBtn = new JButton();
    JPanel implementationPanel4 = new JPanel();
    BorderLayout borderLayout5 = new BorderLayout();
    JLabel jLabel4 = new JLabel();
    FlowLayout flowLayout6 = new FlowLayout();
    JTextField formEdit = new JTextField();
    JPanel formPanel = new JPanel();
    JPanel implementationPanel5 = new JPanel();
    BorderLayout borderLayout6 = new BorderLayout();
    JPanel contentPanel = new JPanel();
    FlowLayout flowLayout7 = new FlowLayout();
    JLabel jLabel5 = new JLabel();
    JScrollPane jScrollPane2 = new JScrollPane();
    JTextPane contentPane = new JTextPane();
    JPanel implementationsPanel1 = new JPanel();
    BorderLayout borderLayout7 = new BorderLayout();
    JPanel constraintsPanel = new JPanel();
    BorderLayout borderLayout8 = new BorderLayout();
    JPanel constraintsPanel1 = new JPanel();
    JLabel jLabel6 = new JLabel();
    Border border1;
    TitledBorder titledBorder1;
    Border border2;
    TitledBorder titledBorder2;
    Border border3;
    JPanel implementationPanel3 = new JPanel();
    BorderLayout borderLayout9 = new BorderLayout();
    Border border4;
    Border border5;
    TitledBorder titledBorder3;
    JPanel implementationsPanel2 = new JPanel();
    Border border6;
    TitledBorder titledBorder4;
    BorderLayout borderLayout10 = new BorderLayout();
    JPanel constraintsPanel2 = new JPanel();
    JPanel constraintsPanel3 = new JPanel();
    FlowLayout flowLayout8 = new FlowLayout();
    BorderLayout borderLayout11 = new BorderLayout();
    JLabel jLabel7 = new JLabel();
    JTextField constraintFormEdit = new JTextField();
    JPanel constraintsPanel4 = new JPanel();
    BorderLayout borderLayout12 = new BorderLayout();
    JPanel constraintsPanel5 = new JPanel();
    FlowLayout flowLayout9 = new FlowLayout();
    JButton addConstraintBtn = new JButton();
    JButton removeConstraintBtn = new JButton();
    JPanel constraintsPanel6 = new JPanel();
    FlowLayout flowLayout10 = new FlowLayout();
    JLabel jLabel8 = new JLabel();
    JList constraintsList = new JList();
    JScrollPane jScrollPane3 = new JScrollPane();
    JButton clearConstraintsBtn = new JButton();
    JButton updateBtn = new JButton();
    JComboBox constraintConceptBox = new JComboBox();

    /**
     * Builds the widget tree and packs it; if layout setup throws, the trace is printed and the
     * dialog is still constructed.
     */
    public ImplementationsDialog(Frame frame, String title, boolean modal, Concept concept)
	{
		super(frame, title, modal);
        concept_ = concept;
		try
		{
			jbInit();
			pack();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
    /**
     * Delegates with no owner frame, an empty title, non-modal and no concept.
     */
    ImplementationsDialog()
	{
		this(null, "", false, null);
	}
	
	/**
	 * Creates the borders, sets texts, sizes and listeners, then nests the panels; every button
	 * and list is wired to one of the handler methods below.
	 */
	void jbInit() throws Exception
	{
        // Etched borders and their titled wrappers frame the Constraints, Implementation and
        // Implementations groups.
        border1 = BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140));
        titledBorder1 = new TitledBorder(border1,"Constraints");
        border2 = BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140));
        titledBorder2 = new TitledBorder(border2,"Implementations");
        border3 = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(SystemColor.controlText,1),BorderFactory.createEmptyBorder(5,5,5,5));
        border4 = BorderFactory.createEmptyBorder(5,5,5,5);
        border5 = BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140));
        titledBorder3 = new TitledBorder(border5,"Implementation");
        border6 = BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140));
        titledBorder4 = new TitledBorder(border6,"Implementations");
        panel1.setLayout(borderLayout1);
        okBtn.setText("OK");
        okBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okBtn_actionPerformed(e);
            }
        });
        buttonPanel.setLayout(flowLayout1);
        jLabel1.setMaximumSize(new Dimension(200, 17));
        jLabel1.setMinimumSize(new Dimension(200, 17));
        jLabel1.setPreferredSize(new Dimension(200, 17));
        jLabel1.setText("Language:");
        implementationsPanel.setLayout(borderLayout2);
        implementationPanel.setLayout(borderLayout3);
        browseBtn.setText("Browse for implementation file");
        browseBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                browseBtn_actionPerformed(e);
            }
        });
        implementationPanel2.setLayout(borderLayout4);
        addBtn.setText("Add");
        addBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addBtn_actionPerformed(e);
            }
        });
        removeBtn.setText("Remove");
        removeBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeBtn_actionPerformed(e);
            }
        });
        languageEdit.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        languageEdit.setPreferredSize(new Dimension(400, 21));
        languagePanel.setLayout(flowLayout3);
        // The combo box borrows the text field's border and a matching width so it lines up with
        // the fields above it.
        constraintConceptBox.setBorder(languageEdit.getBorder());
        constraintConceptBox.setMaximumSize(new Dimension(32767, 24));
        constraintConceptBox.setMinimumSize(new Dimension(126, 24));
        constraintConceptBox.setPreferredSize(new Dimension(400, 24));
        languagePanel.add(jLabel1, null);
        languagePanel.add(languageEdit, null);
        implementationPanel.add(languagePanel, BorderLayout.NORTH);
        filenamePanel.setLayout(flowLayout2);
        addRemovePanel.setLayout(flowLayout4);
        listPanel.setLayout(flowLayout5);
        jScrollPane1.setBorder(languageEdit.getBorder());
        jScrollPane1.setPreferredSize(new Dimension(400, 100));
        jLabel3.setMaximumSize(new Dimension(200, 17));
        jLabel3.setMinimumSize(new Dimension(200, 17));
        jLabel3.setPreferredSize(new Dimension(200, 17));
        jLabel3.setText("Installed implementations:");
        implementationsList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                implementationsList_valueChanged(e);
            }
        });
        upBtn.setText("Move up");
        upBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                upBtn_actionPerformed(e);
            }
        });
        downBtn.setText("Move down");
        downBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                downBtn_actionPerformed(e);
            }
        });
        panel1.setBorder(BorderFactory.createEtchedBorder());
        implementationPanel4.setLayout(borderLayout5);
        jLabel4.setText("Concept form:");
        jLabel4.setPreferredSize(new Dimension(200, 17));
        jLabel4.setMinimumSize(new Dimension(200, 17));
        jLabel4.setMaximumSize(new Dimension(200, 17));
        formEdit.setPreferredSize(new Dimension(400, 21));
        formEdit.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        formPanel.setLayout(flowLayout6);
        implementationPanel5.setLayout(borderLayout6);
        contentPanel.setLayout(flowLayout7);
        jLabel5.setMaximumSize(new Dimension(200, 17));
        jLabel5.setMinimumSize(new Dimension(200, 17));
        jLabel5.setPreferredSize(new Dimension(200, 17));
        jLabel5.setText("Implementation content:");
        jScrollPane2.setBorder(languageEdit.getBorder());
        jScrollPane2.setPreferredSize(new Dimension(400, 96));
        implementationsPanel1.setLayout(borderLayout7);
        constraintsPanel.setLayout(borderLayout8);
        jLabel6.setMaximumSize(new Dimension(200, 17));
        jLabel6.setMinimumSize(new Dimension(200, 17));
        jLabel6.setPreferredSize(new Dimension(200, 17));
        jLabel6.setText("Concept:");
        constraintsPanel.setBorder(titledBorder1);
        implementationPanel3.setLayout(borderLayout9);
        implementationPanel.setBorder(titledBorder3);
        implementationsPanel2.setBorder(titledBorder4);
        implementationsPanel2.setLayout(borderLayout10);
        constraintsPanel1.setLayout(flowLayout8);
        constraintsPanel2.setLayout(borderLayout11);
        jLabel7.setText("Equals concept form:");
        jLabel7.setPreferredSize(new Dimension(200, 17));
        jLabel7.setMinimumSize(new Dimension(200, 17));
        jLabel7.setMaximumSize(new Dimension(200, 17));
        constraintFormEdit.setPreferredSize(new Dimension(400, 21));
        constraintFormEdit.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        constraintsPanel4.setLayout(borderLayout12);
        constraintsPanel5.setLayout(flowLayout9);
        addConstraintBtn.setText("Set");
        addConstraintBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addConstraintBtn_actionPerformed(e);
            }
        });
        removeConstraintBtn.setText("Remove");
        removeConstraintBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeConstraintBtn_actionPerformed(e);
            }
        });
        constraintsPanel6.setLayout(flowLayout10);
        jLabel8.setText("Installed constraints:");
        jLabel8.setPreferredSize(new Dimension(200, 17));
        jLabel8.setMinimumSize(new Dimension(200, 17));
        jLabel8.setMaximumSize(new Dimension(200, 17));
        constraintsList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                constraintsList_valueChanged(e);
            }
        });
        jScrollPane3.setPreferredSize(new Dimension(400, 100));
        jScrollPane3.setBorder(languageEdit.getBorder());
        clearConstraintsBtn.setText("Clear");
        clearConstraintsBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                clearConstraintsBtn_actionPerformed(e);
            }
        });
        // Single selection is required because every handler reads only getSelectedIndex and
        // treats it as the one row to act on.
        constraintsList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        implementationsList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        updateBtn.setText("Update");
        updateBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateBtn_actionPerformed(e);
            }
        });
        // panel1 holds the editor and list in its centre and the OK button at the bottom; the
        // editor stacks language, form, browse button, content and the constraints group, with the
        // Add/Update/Remove/move buttons and installed list underneath.
        getContentPane().add(panel1);
        panel1.add(implementationsPanel, BorderLayout.CENTER);
        implementationsPanel.add(implementationPanel, BorderLayout.NORTH);
        implementationPanel.add(implementationPanel2, BorderLayout.CENTER);
        addRemovePanel.add(addBtn, null);
        addRemovePanel.add(updateBtn, null);
        addRemovePanel.add(removeBtn, null);
        addRemovePanel.add(upBtn, null);
        addRemovePanel.add(downBtn, null);
        implementationsPanel2.add(listPanel, BorderLayout.CENTER);
        implementationsPanel1.add(implementationsPanel2, BorderLayout.NORTH);
        implementationsPanel2.add(addRemovePanel, BorderLayout.NORTH);
        listPanel.add(jLabel3, null);
        listPanel.add(jScrollPane1, null);
        jScrollPane1.getViewport().add(implementationsList, null);
        formPanel.add(jLabel4, null);
        formPanel.add(formEdit, null);
        implementationPanel3.add(implementationPanel4, BorderLayout.CENTER);
        panel1.add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.add(okBtn, null);
        contentPanel.add(jLabel5, null);
        contentPanel.add(jScrollPane2, null);
        implementationPanel3.add(filenamePanel, BorderLayout.NORTH);
        filenamePanel.add(browseBtn, null);
        implementationPanel2.add(formPanel, BorderLayout.NORTH);
        implementationPanel4.add(implementationPanel5, BorderLayout.CENTER);
        implementationPanel5.add(constraintsPanel, BorderLayout.CENTER);
        constraintsPanel.add(constraintsPanel1, BorderLayout.NORTH);
        jScrollPane2.getViewport().add(contentPane, null);
        implementationPanel4.add(contentPanel, BorderLayout.NORTH);
        constraintsPanel1.add(jLabel6, null);
        constraintsPanel1.add(constraintConceptBox, null);
        implementationsPanel.add(implementationsPanel1, BorderLayout.CENTER);
        implementationPanel2.add(implementationPanel3, BorderLayout.CENTER);
        constraintsPanel.add(constraintsPanel2, BorderLayout.CENTER);
        constraintsPanel2.add(constraintsPanel3, BorderLayout.NORTH);
        constraintsPanel3.add(jLabel7, null);
        constraintsPanel3.add(constraintFormEdit, null);
        constraintsPanel2.add(constraintsPanel4, BorderLayout.CENTER);
        constraintsPanel4.add(constraintsPanel5, BorderLayout.NORTH);
        constraintsPanel5.add(addConstraintBtn, null);
        constraintsPanel5.add(removeConstraintBtn, null);
        constraintsPanel5.add(clearConstraintsBtn, null);
        constraintsPanel4.add(constraintsPanel6, BorderLayout.CENTER);
        constraintsPanel6.add(jLabel8, null);
        constraintsPanel6.add(jScrollPane3, null);
        jScrollPane3.getViewport().add(constraintsList, null);
	}

    /**
     * Rebuilds the constraint concept choices from the model of the edited concept, skipping any
     * node whose shown name is empty.
     */
    private void readConcepts()
    {
        Model model = concept_.getModel();
        if (model != null) {
            constraintConceptBox.removeAllItems();
            constraintConcepts_.clear();

            // Walks the model's nodes in model order; Concept and SolutionRole nodes are offered
            // by name and PublishedConcept nodes by public name.
            for (Node thisNode = model.firstNode(); thisNode != null; thisNode = model.nextNode(thisNode)) {
                if (thisNode instanceof Concept || thisNode instanceof SolutionRole) {
                    AbstractConcept concept = (AbstractConcept)thisNode;
                    // The edited concept itself is left out, so a constraint cannot point at the
                    // concept it belongs to.
                    if (concept != concept_) {
                        if (concept.getName().length() > 0) {
                            // Combo box item and concept are added in the same step so index i in
                            // the box always means element i of constraintConcepts_.
                            constraintConceptBox.addItem(concept.getName());
                            constraintConcepts_.add(concept);
                        }
                    }
                }
                else if (thisNode instanceof PublishedConcept) {
                    PublishedConcept pub = (PublishedConcept)thisNode;
                    
                    if (pub.getPublicName().length() > 0) {
                        constraintConceptBox.addItem(pub.getPublicName());
                        constraintConcepts_.add(pub);
                    }
                }
            }
        }
    }

    /**
     * Reloads implementations_ and the list rows from concept_, labelling each row as language and
     * concept form, for example "Java, foo" for language Java and form foo.
     */
    private void readImplementations()
    {
        Vector                  implementationNames = new Vector();

        // The visible rows are replaced by setListData below, which also clears the list
        // selection.
        implementationsList.removeAll();
        implementations_.clear();
        
        // With no concept the list stays empty and implementations_ stays cleared.
        if (concept_ == null) return;
        Enumeration implementations = concept_.getImplementations();
        while (implementations.hasMoreElements()) {
            Implementation implementation = (Implementation)implementations.nextElement();

            implementations_.add(implementation);
            implementationNames.add(implementation.getLanguage() + ", " + implementation.getConceptForm());
        }
        implementationsList.setListData(implementationNames);
    }
    
    /**
     * Rebuilds the constraint rows from the working implementation's constraint table, writing
     * each as the concept's shown name, " = " and its forms joined by single spaces.
     */
    private void readConstraints()
    {
        Implementation implementation = getCurrentImplementation();
        Hashtable constraints = implementation.getConstraints();
        Vector                  constraintNames = new Vector();

        constraintsList.removeAll();
        constraints_.clear();

        // Hashtable key order is not defined, so constraints_ records the keys in the order the
        // rows are added to keep row indexes and concepts aligned.
        Enumeration concepts = constraints.keys();
        while (concepts.hasMoreElements()) {
            AbstractConcept concept = (AbstractConcept)concepts.nextElement();
            constraints_.add(concept);
            
            Collection conceptForms = (Collection)constraints.get(concept);
            Iterator conceptFs = conceptForms.iterator();
            // Each form collection must hold at least one string, since the first next() is not
            // guarded; forms ["a", "b"] produce "a b".
            String forms = (String)conceptFs.next();
            while (conceptFs.hasNext()) {
                forms += ' ' + (String)conceptFs.next();
            }
            // Published concepts are shown by public name to match the text used for them in the
            // concept combo box.
            if (concept instanceof PublishedConcept) {
                constraintNames.add(((PublishedConcept)concept).getPublicName() + " = " + forms);
            }
            else {
                constraintNames.add(concept.getName() + " = " + forms);
            }
        }
        constraintsList.setListData(constraintNames);
        
        // Clears the concept choice and form text so a new constraint starts from empty fields.
        constraintConceptBox.setSelectedItem(null);
        constraintFormEdit.setText("");
    }

    
    /**
     * Loads a file chosen by the user into the content pane, starting the chooser in the
     * implementations folder under the working directory.
     */
    void browseBtn_actionPerformed(ActionEvent e) 
    {
        JFileChooser browseDlg = new JFileChooser("./implementations");

        browseDlg.setDialogTitle("Browse for implementation file");
        if (browseDlg.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;

        File file = browseDlg.getSelectedFile();
        try {
            FileInputStream stream = new FileInputStream(file);
            try {
                // The buffer is sized from available() and filled by a single read call, then
                // decoded with the platform default charset.
                byte[] buffer = new byte[stream.available()];
                int length = stream.read(buffer);

                // read() returns -1 for an empty file
                contentPane.setText(new String(buffer, 0, Math.max(length, 0)));
            }
            finally {
                stream.close();
            }
        }
        catch (Exception exc) {
            // Any failure to open or read the file is shown in an error dialog and leaves the
            // content pane unchanged.
            reportError("Could not read the file: " + exc.getMessage(), "Error", null);
        }
    }
    
    /**
     * Adds the working implementation to the concept; the language and concept form must be
     * non-empty, while content may be empty.
     */
    void addBtn_actionPerformed(ActionEvent e) 
    {
        if (languageEdit.getText().length() == 0 || formEdit.getText().length() == 0) {
            reportError("Implementation language and concept form must be set", "Error", null);
            return;
        }
        
        // Refreshes the working instance from the text fields; this same instance, not a copy, is
        // handed to the concept.
        Implementation implementation = getCurrentImplementation();
        
        concept_.addImplementation(implementation);
        readImplementations();
        // Because setListData cleared the selection, selecting the last row fires a selection
        // event that swaps currentImpl_ for a copy of that row, so later typing stops changing the
        // instance just added.
        implementationsList.setSelectedIndex(implementations_.size() - 1);
    }

    /**
     * Copies the editor's attributes and constraints onto the selected stored implementation and
     * keeps it at the same row position.
     */
    void updateBtn_actionPerformed(ActionEvent e)
    {
        if (implementationsList.getSelectedIndex() < 0) return;

        // Read first so the working instance holds the latest field text before its values are
        // copied.
        Implementation currentImpl = getCurrentImplementation();
        Implementation implementation = (Implementation)implementations_.get(implementationsList.getSelectedIndex());

        // The stored instance is removed from the concept before copying in the edited attributes
        // and constraints, then put back at its row. The instance keeps its identity, so the
        // implementations_ entry still refers to it.
        concept_.removeImplementation(implementation);
        implementation.copyAttributes(currentImpl);
        try {
            implementation.copyConstraints(currentImpl);
        }
        catch (CoComposeException exc) {
            // A failed constraint copy is only printed; the implementation is still reinserted
            // with the attributes already copied.
            exc.printStackTrace();
        }
        concept_.insertImplementation(implementation, implementationsList.getSelectedIndex());
        // The list selection is cleared afterwards, while the editor keeps showing the working
        // copy.
        readImplementations();
    }
    
    /**
     * Removes the selected implementation from the concept after emptying its constraint table;
     * the editor fields keep their current text.
     */
    void removeBtn_actionPerformed(ActionEvent e) 
    {
        if (implementationsList.getSelectedIndex() < 0) return;

        Implementation implementation = (Implementation)implementations_.get(implementationsList.getSelectedIndex());
        implementation.clearConstraints();
        concept_.removeImplementation(implementation);
        readImplementations();
    }
    
    /**
     * Only closes the dialog; every edit has already been applied to concept_, so there is nothing
     * to save or discard here.
     */
    void okBtn_actionPerformed(ActionEvent e) 
    {
		dispose();
    }

    /**
     * Loads the selected stored implementation into the editor as a fresh copy, so editing the
     * fields or constraints does not alter the stored one until Update.
     */
    void implementationsList_valueChanged(ListSelectionEvent e) 
    {
        // Clearing the selection, as setListData does, fires this with index -1 and is ignored
        // here.
        if (implementationsList.getSelectedIndex() < 0) return;

        Implementation listImpl = (Implementation)implementations_.get(implementationsList.getSelectedIndex());
        Implementation implementation = new Implementation();
        
        implementation.copyAttributes(listImpl);
        try {
            implementation.copyConstraints(listImpl);
        }
        catch (CoComposeException exc) {
            // If copying the constraints fails the trace is printed and the copy is shown with
            // whatever constraints it received.
            exc.printStackTrace();
        }
        
        // Replaces any unsaved editor changes with the copy and rebuilds the constraint list for
        // it.
        setCurrentImplementation(implementation);
    }
    
    /**
     * Moves the selected implementation one place earlier by removing it and reinserting it at
     * index - 1; the first row (index 0) and no selection are ignored.
     */
    void upBtn_actionPerformed(ActionEvent e) 
    {
        int index = implementationsList.getSelectedIndex();

        if (index < 1) return;
        Implementation implementation = (Implementation)implementations_.get(index);
        concept_.removeImplementation(implementation);
        concept_.insertImplementation(implementation, index - 1);
        
        readImplementations();
        // Reselecting the moved row fires the selection handler, which reloads that implementation
        // into the editor.
        implementationsList.setSelectedIndex(index - 1);
    }
    
    /**
     * Moves the selected implementation one place later; with three rows, index 1 is reinserted at
     * 2, while the last row (index 2) is left alone.
     */
    void downBtn_actionPerformed(ActionEvent e) 
    {
        int index = implementationsList.getSelectedIndex();

        if (index < 0 || index >= implementations_.size() - 1) return;
        Implementation implementation = (Implementation)implementations_.get(index);
        concept_.removeImplementation(implementation);
        concept_.insertImplementation(implementation, index + 1);
        
        readImplementations();
        implementationsList.setSelectedIndex(index + 1);
    }
    
    /**
     * Shows the selected constraint in the edit fields: its concept is chosen in the combo box by
     * shown name and its forms are joined by spaces.
     */
    void constraintsList_valueChanged(ListSelectionEvent e) 
    {
        Implementation implementation = getCurrentImplementation();
        Hashtable constraints = implementation.getConstraints();

        // Clearing the list in readConstraints fires this with index -1, which returns before
        // anything is read.
        if (constraintsList.getSelectedIndex() < 0) return;

        AbstractConcept concept = (AbstractConcept)constraints_.get(constraintsList.getSelectedIndex());
        String name;
        if (concept instanceof PublishedConcept) name = ((PublishedConcept)concept).getPublicName();
        else name = concept.getName();
        Collection conceptForms = (Collection)constraints.get(concept);
        Iterator conceptFs = conceptForms.iterator();
        String forms = (String)conceptFs.next();
        while (conceptFs.hasNext()) {
            forms += ' ' + (String)conceptFs.next();
        }
        // Selection is by name string, so when two concepts share a name the combo box index
        // refers to the first matching item.
        constraintConceptBox.setSelectedItem(name);
        constraintFormEdit.setText(forms);
    }

    /**
     * Sets a constraint on the working implementation from the chosen concept and the
     * space-separated forms text, then rebuilds the constraint list.
     */
    void addConstraintBtn_actionPerformed(ActionEvent e) 
    {
        Implementation implementation = getCurrentImplementation();
        AbstractConcept concept;
        int             index = constraintConceptBox.getSelectedIndex();
        String          forms = constraintFormEdit.getText();
        Collection      conceptForms = new Vector();

        if (index < 0 || forms.length() == 0) {
            reportError("Constraint concept name and forms must be set", "Error", null);
            return;
        }
                
        // Uses the combo box index directly because constraintConcepts_ holds the concepts in item
        // order.
        concept = (AbstractConcept)constraintConcepts_.get(index);

        if (concept == null) {
            reportError("Constraint concept not found", "Error", null);
            return;
        }
        
        // Splits on every single space, so "a b" gives ["a", "b"], "a  b" gives ["a", "", "b"] and
        // a trailing space adds an empty last form.
        int prevIndex = 0;
        int sepIndex;
        while ((sepIndex = forms.indexOf(' ', prevIndex)) != -1) {
            conceptForms.add(forms.substring(prevIndex, sepIndex));
            prevIndex = sepIndex + 1;
        }
        conceptForms.add(forms.substring(prevIndex));

        // The constraint goes to the working copy only; it reaches the concept when that copy is
        // added or used for Update.
        implementation.addConstraint(concept, conceptForms);
        readConstraints();
    }

    /**
     * Removes the constraint of the selected row from the working implementation, finding its
     * concept through constraints_.
     */
    void removeConstraintBtn_actionPerformed(ActionEvent e) 
    {
        if (constraintsList.getSelectedIndex() < 0) return;
        
        Implementation implementation = getCurrentImplementation();
        AbstractConcept concept = (AbstractConcept)constraints_.get(constraintsList.getSelectedIndex());
        
        implementation.removeConstraint(concept);
        readConstraints();
    }
    
    /**
     * Empties the working implementation's constraint table and the constraint list.
     */
    void clearConstraintsBtn_actionPerformed(ActionEvent e) 
    {
        Implementation implementation = getCurrentImplementation();
        
        implementation.clearConstraints();
        readConstraints();
    }
    
    /**
     * Pushes the working implementation's language, form and content into the fields, then
     * rebuilds its constraint list.
     */
    protected void refresh()
    {
        Implementation implementation = getCurrentImplementation();

        languageEdit.setText(implementation.getLanguage());
        formEdit.setText(implementation.getConceptForm());
        contentPane.setText(implementation.getContent());
        
        readConstraints();
    }

    /**
     * Writes the current field text into the working implementation before returning it, so
     * callers always see what the user has typed.
     */
    public Implementation getCurrentImplementation()
    {
        currentImpl_.setLanguage(languageEdit.getText());
        currentImpl_.setConceptForm(formEdit.getText());
        currentImpl_.setContent(contentPane.getText());
        
        return currentImpl_;
    }
    
    /**
     * Makes impl the working implementation and fills the editor fields and constraint list from
     * it.
     */
    public void setCurrentImplementation(Implementation impl)
    {
        languageEdit.setText(impl.getLanguage());
        formEdit.setText(impl.getConceptForm());
        contentPane.setText(impl.getContent());

        currentImpl_ = impl;

        refresh();
    }
    
    /**
     * Fills the concept choices, the implementation list and the constraint list before the dialog
     * is displayed, so each opening reflects the concept's current state.
     */
    public void show()
    {
        readConcepts();
        readImplementations();
        readConstraints();

        super.show();
    }
}
