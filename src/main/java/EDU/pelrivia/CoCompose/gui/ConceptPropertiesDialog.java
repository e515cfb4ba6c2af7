/*
 * Shows a Swing dialog for editing the properties of one AbstractConcept. The constructor builds a
 * fixed widget tree in jbInit. mInit then fills the combo boxes from the constraints directory and
 * from the concept's model, and hangs extra panels under the main panel according to the concept's
 * subtype. Each call to show copies the concept's current values into the fields. OK writes the
 * fields back through setProperties and closes, while Cancel just closes. Composite and Concept
 * subjects also get buttons that open modal sub-dialogs on the same concept.
 */
package EDU.pelrivia.CoCompose.gui;

import EDU.auburn.VGJ.graph.Node;
import EDU.pelrivia.CoCompose.lang.AbstractConcept;
import EDU.pelrivia.CoCompose.lang.Composite;
import EDU.pelrivia.CoCompose.lang.CompositeRole;
import EDU.pelrivia.CoCompose.lang.Concept;
import EDU.pelrivia.CoCompose.lang.ConstrainedConcept;
import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.lang.PublishedConcept;
import EDU.pelrivia.CoCompose.lang.SolutionRole;
import EDU.pelrivia.CoCompose.util.CoComposeException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Implements FilenameFilter so that mInit can pass the dialog itself to File.list when it collects
 * constraint class files.
 */
public class ConceptPropertiesDialog extends CoComposeDialog implements FilenameFilter{
	/**
	 * A relative path, so File resolves it against the process working directory and not against
	 * this class's location.
	 */
	private final static String CONSTRAINTS_DIR = "plugins/classes/constraints";

	private Frame frame_;
	/**
	 * May be null when the no-argument constructor is used; mInit, readProperties and
	 * setProperties then return at once.
	 */
	private AbstractConcept concept_;
	/**
	 * Cursor for nesting subtype panels: each step puts a panel in the CENTER of the current one
	 * and then moves into it, so later panels land deeper in the tree.
	 */
	private JPanel addToPanel_;
	private Vector partOf_ = new Vector();

  JPanel mainPanel = new JPanel();
  JPanel typePanel = new JPanel(); // JPanel that will hold all fields specific for type
  JPanel boundsPanel1 = new JPanel();
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel propertiesPanel = new JPanel();
  JPanel buttonPanel = new JPanel();
  JButton okBtn = new JButton();
  JButton cancelBtn = new JButton();
  FlowLayout flowLayout1 = new FlowLayout();
  JLabel jLabel1 = new JLabel();
  JLabel jLabel2 = new JLabel();
  JLabel jLabel3 = new JLabel();
  JLabel jLabel4 = new JLabel();
  JPanel namePanel = new JPanel();
  FlowLayout flowLayout3 = new FlowLayout();
  JPanel commentsPanel = new JPanel();
  FlowLayout flowLayout4 = new FlowLayout();
  JPanel specificationPanel = new JPanel();
  FlowLayout flowLayout5 = new FlowLayout();
  JPanel specificationLangPanel = new JPanel();
  FlowLayout flowLayout6 = new FlowLayout();
  JPanel jPanel1 = new JPanel();
  JPanel jPanel2 = new JPanel();
  BorderLayout borderLayout2 = new BorderLayout();
  BorderLayout borderLayout3 = new BorderLayout();
  BorderLayout borderLayout4 = new BorderLayout();
  JPanel jPanel3 = new JPanel();
  BorderLayout borderLayout5 = new BorderLayout();
  FlowLayout flowLayout7 = new FlowLayout();
  JLabel jLabel5 = new JLabel();
  JLabel jLabel6 = new JLabel();
  JLabel jLabel7 = new JLabel();
  JPanel constraintPanel = new JPanel();
  BorderLayout borderLayout6 = new BorderLayout();
  JPanel correctnessPanel = new JPanel();
  JLabel jLabel8 = new JLabel();
  FlowLayout flowLayout8 = new FlowLayout();
  JPanel constraintPanel1 = new JPanel();
  JPanel completenessPanel = new JPanel();
  BorderLayout borderLayout7 = new BorderLayout();
  JLabel jLabel9 = new JLabel();
  FlowLayout flowLayout10 = new FlowLayout();
  BorderLayout borderLayout8 = new BorderLayout();
  JPanel boundsPanel = new JPanel();
  BorderLayout borderLayout10 = new BorderLayout();
  JPanel typePanel1 = new JPanel();
  BorderLayout borderLayout11 = new BorderLayout();
  JPanel iconOnlyPanel = new JPanel();
  FlowLayout flowLayout2 = new FlowLayout();
  JPanel typePanel2 = new JPanel();
  BorderLayout borderLayout14 = new BorderLayout();
  FlowLayout flowLayout12 = new FlowLayout();
  JPanel compositeButtonPanel = new JPanel();
  FlowLayout flowLayout13 = new FlowLayout();
  JButton solutionsBtn = new JButton();
  JTextField nameEdit = new JTextField();
  JScrollPane jScrollPane1 = new JScrollPane();
  JTextArea commentsEdit = new JTextArea();
  JScrollPane jScrollPane2 = new JScrollPane();
  JTextArea specificationEdit = new JTextArea();
  JTextField specificationLangEdit = new JTextField();
  /**
   * Read-only, because the realm is only displayed and is never written back in setProperties.
   */
  JTextField fromRealmEdit = new JTextField();
  JTextField typeEdit = new JTextField();
  JComboBox correctnessBox = new JComboBox();
  JComboBox completenessBox = new JComboBox();
  /**
   * Item index doubles as the stored value: index 0 is "0" and index 1 is "1".
   */
  JComboBox lowerBoundBox = new JComboBox();
  /**
   * Stored value is the item index plus one, so "1" maps to 1 and "n" maps to 2.
   */
  JComboBox upperBoundBox = new JComboBox();
  JCheckBox iconOnlyCheckBox = new JCheckBox();
  JPanel typePanel3 = new JPanel();
  BorderLayout borderLayout12 = new BorderLayout();
  JPanel implementationsPanel = new JPanel();
  FlowLayout flowLayout14 = new FlowLayout();
  JButton implementationsBtn = new JButton();
  JPanel implementationsPanel1 = new JPanel();
  BorderLayout borderLayout13 = new BorderLayout();
  JButton implPattButton = new JButton();
  JPanel partOfPanel = new JPanel();
  JComboBox partOfBox = new JComboBox();
  JLabel jLabel11 = new JLabel();
  JLabel jLabel12 = new JLabel();
  BorderLayout borderLayout9 = new BorderLayout();
  FlowLayout flowLayout9 = new FlowLayout();
  JPanel lastPanel = new JPanel();
  FlowLayout flowLayout11 = new FlowLayout();
  JPanel publicNamePanel = new JPanel();
  JTextField publicNameEdit = new JTextField();
  JLabel jLabel10 = new JLabel();
  JPanel realmPanel = new JPanel();
  JPanel realmPanel1 = new JPanel();

  /**
   * The order matters: mInit needs the widgets from jbInit, and pack must come after mInit
   * attaches the subtype panels, or the dialog would be sized without them. Field values are not
   * loaded here but in show. Exceptions are only printed, so a failure can leave a partly built
   * dialog.
   */
  public ConceptPropertiesDialog(Frame frame, String title, boolean modal, AbstractConcept concept) {
    super(frame, title, modal);
		frame_ = frame;
		concept_ = concept;

    try {
      jbInit();
			mInit();
      pack();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }

	/**
	 * With a null concept, mInit returns before it fills any combo box or attaches any subtype
	 * panel, so only the common fields and buttons appear.
	 */
	public ConceptPropertiesDialog() {
		this(null, "", false, null);
	}

  /**
   * Builds the common rows (name, comments, specification, language, part-of) and the OK/Cancel
   * bar. It also fills the optional panels (constraints, realm, type, bounds, implementations,
   * public name), but it leaves those detached for mInit to attach.
   */
  void jbInit() throws Exception {
  	fromRealmEdit.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
  	fromRealmEdit.setPreferredSize(new Dimension(400, 21));
  	fromRealmEdit.setEditable(false);
  	jLabel12.setText("From realm:");
    jLabel12.setPreferredSize(new Dimension(150, 17));
    jLabel12.setMinimumSize(new Dimension(150, 17));
    jLabel12.setMaximumSize(new Dimension(150, 17));
  	// The realm row sits at NORTH, which leaves CENTER free for the next nested panel that mInit
  	// may add.
  	realmPanel.setLayout(new BorderLayout());
  	realmPanel.setBounds(new Rectangle(0, 0, 564, 300));
  	realmPanel.add(realmPanel1, BorderLayout.NORTH);
    mainPanel.setLayout(borderLayout1);
    propertiesPanel.setLayout(borderLayout2);
    jLabel1.setMaximumSize(new Dimension(150, 17));
    jLabel1.setMinimumSize(new Dimension(150, 17));
    jLabel1.setPreferredSize(new Dimension(150, 17));
    jLabel1.setText("Name:");
    jLabel2.setText("Comments:");
    jLabel2.setMinimumSize(new Dimension(150, 17));
    jLabel2.setMaximumSize(new Dimension(150, 17));
    jLabel2.setPreferredSize(new Dimension(150, 17));
    jLabel3.setPreferredSize(new Dimension(150, 17));
    jLabel3.setMaximumSize(new Dimension(150, 17));
    jLabel3.setMinimumSize(new Dimension(150, 17));
    jLabel3.setText("Specification:");
    jLabel4.setText("Specification language:");
    jLabel4.setPreferredSize(new Dimension(150, 17));
    jLabel4.setMinimumSize(new Dimension(150, 17));
    jLabel4.setMaximumSize(new Dimension(150, 17));
    namePanel.setLayout(flowLayout3);
    commentsPanel.setLayout(flowLayout4);
    specificationPanel.setLayout(flowLayout5);
    specificationLangPanel.setLayout(flowLayout6);
    jPanel1.setLayout(borderLayout3);
    jPanel2.setLayout(borderLayout4);
    jPanel3.setLayout(borderLayout5);
    typePanel.setLayout(borderLayout11);
    boundsPanel1.setLayout(flowLayout7);
    jLabel5.setMaximumSize(new Dimension(150, 17));
    jLabel5.setMinimumSize(new Dimension(150, 17));
    jLabel5.setPreferredSize(new Dimension(150, 17));
    jLabel5.setText("Type:");
    jLabel6.setMaximumSize(new Dimension(150, 17));
    jLabel6.setMinimumSize(new Dimension(150, 17));
    jLabel6.setPreferredSize(new Dimension(150, 17));
    jLabel6.setText("Multiplicity:");
    jLabel7.setMaximumSize(new Dimension(32767, 17));
    jLabel7.setMinimumSize(new Dimension(2, 17));
    jLabel7.setPreferredSize(new Dimension(40, 17));
    jLabel7.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel7.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel7.setText("..");
    constraintPanel.setLayout(borderLayout6);
    jLabel8.setMaximumSize(new Dimension(150, 17));
    jLabel8.setMinimumSize(new Dimension(150, 17));
    jLabel8.setPreferredSize(new Dimension(150, 17));
    jLabel8.setText("Correctness constraint:");
    correctnessPanel.setLayout(flowLayout8);
    constraintPanel1.setLayout(borderLayout7);
    jLabel9.setText("Completeness constraint:");
    jLabel9.setPreferredSize(new Dimension(150, 17));
    jLabel9.setMinimumSize(new Dimension(150, 17));
    jLabel9.setMaximumSize(new Dimension(150, 17));
    completenessPanel.setLayout(flowLayout10);
    boundsPanel.setLayout(borderLayout10);
    typePanel1.setLayout(borderLayout14);
    iconOnlyPanel.setLayout(flowLayout2);
    typePanel2.setLayout(flowLayout12);
    compositeButtonPanel.setLayout(flowLayout13);
    solutionsBtn.setText("Solution patterns");
    solutionsBtn.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        solutionsBtn_actionPerformed(e);
      }
		});
    nameEdit.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    nameEdit.setPreferredSize(new Dimension(400, 21));
    // The scroll panes and combo boxes take the text field's border so all inputs share one look.
    jScrollPane1.setBorder(nameEdit.getBorder());
    jScrollPane1.setPreferredSize(new Dimension(400, 100));
    commentsEdit.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    commentsEdit.setTabSize(2);
	  jScrollPane2.setBorder(nameEdit.getBorder());
	  jScrollPane2.setPreferredSize(new Dimension(400, 100));
    specificationLangEdit.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    specificationLangEdit.setPreferredSize(new Dimension(400, 21));
    specificationEdit.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    specificationEdit.setTabSize(2);
    borderLayout1.setHgap(5);
    borderLayout1.setVgap(5);
    typeEdit.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    typeEdit.setPreferredSize(new Dimension(400, 21));
  	correctnessBox.setBorder(nameEdit.getBorder());
  	correctnessBox.setPreferredSize(new java.awt.Dimension(400, 24));
  	completenessBox.setBorder(nameEdit.getBorder());
	  completenessBox.setPreferredSize(new java.awt.Dimension(400, 24));
    lowerBoundBox.setBorder(nameEdit.getBorder());
    lowerBoundBox.setPreferredSize(new Dimension(175, 24));
    upperBoundBox.setBorder(nameEdit.getBorder());
    upperBoundBox.setPreferredSize(new Dimension(175, 24));
    iconOnlyCheckBox.setPreferredSize(new java.awt.Dimension(250, 25));
    iconOnlyCheckBox.setText("Show icon only");
    mainPanel.setBorder(BorderFactory.createEtchedBorder());
    typePanel3.setLayout(borderLayout12);
    implementationsBtn.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        implementationsBtn_actionPerformed(e);
      }
		});
    implementationsBtn.setText("Implementations");
    implementationsPanel1.setLayout(flowLayout14);
    implementationsPanel.setLayout(borderLayout13);
  	implPattButton.setText("Implementation generators");
  	implPattButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        implPattButton_actionPerformed(e);
      }
  	});
  	partOfPanel.setLayout(flowLayout9);
  	partOfBox.setBorder(nameEdit.getBorder());
  	partOfBox.setPreferredSize(new java.awt.Dimension(400, 24));
  	jLabel11.setText("Part of role:");
  	jLabel11.setPreferredSize(new java.awt.Dimension(150, 17));
  	jLabel11.setMinimumSize(new java.awt.Dimension(150, 17));
  	jLabel11.setMaximumSize(new java.awt.Dimension(150, 17));
  	lastPanel.setLayout(borderLayout9);
  	publicNamePanel.setLayout(flowLayout11);
  	publicNameEdit.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
  	publicNameEdit.setPreferredSize(new Dimension(400, 21));
  	jLabel10.setMaximumSize(new Dimension(150, 17));
  	jLabel10.setMinimumSize(new Dimension(150, 17));
  	jLabel10.setPreferredSize(new Dimension(150, 17));
  	jLabel10.setText("Published as (name):");
    // mainPanel gets the properties at NORTH and the buttons at SOUTH, leaving CENTER for the
    // first subtype panel from mInit.
    getContentPane().add(mainPanel);
    constraintPanel.add(constraintPanel1, BorderLayout.NORTH);
    constraintPanel1.add(correctnessPanel, BorderLayout.NORTH);
    correctnessPanel.add(jLabel8, null);
    correctnessPanel.add(correctnessBox, null);
    constraintPanel1.add(completenessPanel, BorderLayout.CENTER);
    completenessPanel.add(jLabel9, null);
    completenessPanel.add(completenessBox, null);
    buttonPanel.add(okBtn, null);
    buttonPanel.add(cancelBtn, null);
    mainPanel.add(propertiesPanel, BorderLayout.NORTH);
    propertiesPanel.add(namePanel, BorderLayout.NORTH);
    namePanel.add(jLabel1, null);
    namePanel.add(nameEdit, null);
    propertiesPanel.add(jPanel1, BorderLayout.CENTER);
    jPanel1.add(commentsPanel, BorderLayout.NORTH);
    commentsPanel.add(jLabel2, null);
    commentsPanel.add(jScrollPane1, null);
    jPanel1.add(jPanel2, BorderLayout.CENTER);
    jPanel2.add(specificationPanel, BorderLayout.NORTH);
    specificationPanel.add(jLabel3, null);
    specificationPanel.add(jScrollPane2, null);
    jPanel2.add(jPanel3, BorderLayout.CENTER);
    jPanel3.add(specificationLangPanel, BorderLayout.NORTH);
    specificationLangPanel.add(jLabel4, null);
    specificationLangPanel.add(specificationLangEdit, null);
    jPanel3.add(lastPanel, BorderLayout.CENTER);
  	lastPanel.add(partOfPanel, BorderLayout.NORTH);
  	partOfPanel.add(jLabel11, null);
  	partOfPanel.add(partOfBox, null);
    // Each text area goes into its scroll pane's viewport, so long comments or specifications
    // scroll inside the fixed 400x100 area.
    jScrollPane2.getViewport().add(specificationEdit, null);
    jScrollPane1.getViewport().add(commentsEdit, null);
    typePanel.add(typePanel1, BorderLayout.NORTH);
    typePanel1.add(typePanel2, BorderLayout.NORTH);
    typePanel2.add(jLabel5, null);
    typePanel2.add(typeEdit, null);
    typePanel1.add(typePanel3, BorderLayout.CENTER);
    typePanel3.add(compositeButtonPanel, BorderLayout.CENTER);
    compositeButtonPanel.add(solutionsBtn, null);
    typePanel3.add(iconOnlyPanel, BorderLayout.NORTH);
    iconOnlyPanel.add(iconOnlyCheckBox, null);
    implementationsPanel.add(implementationsPanel1, BorderLayout.NORTH);
    implementationsPanel1.add(implementationsBtn, null);
    boundsPanel.add(boundsPanel1, BorderLayout.NORTH);
    boundsPanel1.add(jLabel6, null);
    boundsPanel1.add(lowerBoundBox, null);
    boundsPanel1.add(jLabel7, null);
    boundsPanel1.add(upperBoundBox, null);
    compositeButtonPanel.add(implPattButton, null);
    okBtn.setText("OK");
    okBtn.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        okBtn_actionPerformed(e);
      }
    });
    cancelBtn.setText("Cancel");
    cancelBtn.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancelBtn_actionPerformed(e);
      }
    });
    buttonPanel.setLayout(flowLayout1);
    mainPanel.add(buttonPanel, BorderLayout.SOUTH);
  	publicNamePanel.add(jLabel10, null);
  	publicNamePanel.add(publicNameEdit, null);
  	realmPanel1.add(jLabel12);
  	realmPanel1.add(fromRealmEdit);
  }

	// Initialize all fields
	private void mInit() {
		// Without a concept there is no model or subtype to inspect, so the combo boxes stay
		// empty.
		if (concept_ == null) return;

		lowerBoundBox.addItem("0");
		lowerBoundBox.addItem("1");

		upperBoundBox.addItem("1");
		upperBoundBox.addItem("n");

		// Determine what kinds of constraints can be applied
		// At the moment, all constraints in the 'constraints' directory
		// are supported. E.g.
		// when the directory contains 'timing.class' and 'default.class',
		// the options 'timing' and 'default' can be selected
		correctnessBox.addItem("<<none>>");
		completenessBox.addItem("<<none>>");
		File dir = new File(CONSTRAINTS_DIR);
		String[] cfiles = dir.list(this);
		if (cfiles != null) {
			for (int fileIdx = 0; fileIdx < cfiles.length; fileIdx++) {
				// Drops the six characters of ".class": "order.class" has length 11, and
				// substring(0, 5) gives "order". Item order follows File.list, which does not
				// guarantee any order.
				correctnessBox.addItem(cfiles[fileIdx].substring(0, cfiles[fileIdx].length() - 6));
				completenessBox.addItem(cfiles[fileIdx].substring(0, cfiles[fileIdx].length() - 6));
			}
		}

		// Determine existing solution roles
		partOfBox.addItem("<<none>>");
		// Walks every node of the concept's model with firstNode and nextNode, and keeps only the
		// SolutionRole nodes as candidate parents.
		Model model = concept_.getModel();
		if (model != null) {
			Node thisNode = model.firstNode();
			while (thisNode != null) {
				if (thisNode instanceof SolutionRole) {
					// Labels can repeat. Saving is by index, so it stays exact, but readProperties
					// selects by label, and that resolves to the first matching item.
					partOfBox.addItem(thisNode.getLabel());
					partOf_.add(thisNode);
				}
				thisNode = model.nextNode(thisNode);
			}
		}

		// Add correct panels, depending on the kind of concept
		addToPanel_ = mainPanel;

		// Example: a concept that is both constrained and a Concept nests as mainPanel, then
		// constraintPanel, then realmPanel, then implementationsPanel, each in the CENTER of the
		// one before.
		if (concept_ instanceof ConstrainedConcept) {
			addToPanel_.add(constraintPanel, BorderLayout.CENTER);
			addToPanel_ = constraintPanel;
		}

		// Only the first matching branch of this chain runs, so a class that fits more than one of
		// these types gets only the panels of the earliest one.
		if (concept_ instanceof Concept) {
			addToPanel_.add(realmPanel, BorderLayout.CENTER);
			addToPanel_ = realmPanel;
			addToPanel_.add(implementationsPanel, BorderLayout.CENTER);
			addToPanel_ = implementationsPanel;
		}
		else if (concept_ instanceof Composite) {
			addToPanel_.add(realmPanel, BorderLayout.CENTER);
			addToPanel_ = realmPanel;
			addToPanel_.add(typePanel, BorderLayout.CENTER);
			addToPanel_ = typePanel;
		}
		else if (concept_ instanceof CompositeRole) {
			// Composite roles get the multiplicity row but no realm row, so readProperties may
			// fill fromRealmEdit even though it is never shown.
			addToPanel_.add(boundsPanel, BorderLayout.CENTER);
			addToPanel_ = boundsPanel;
		}
		else if (concept_ instanceof PublishedConcept) {
			addToPanel_.add(publicNamePanel, BorderLayout.CENTER);
			addToPanel_ = publicNamePanel;
		}
	}

	// Read existing properties of the concept into the fields
	private void readProperties() {
		// Called from show each time, so reopening the dialog shows the concept's current values
		// rather than those from the last edit.
		if (concept_ == null) return;

    nameEdit.setText(concept_.getName());
    commentsEdit.setText(concept_.getComments());
    specificationEdit.setText(concept_.getSpecification());
    specificationLangEdit.setText(concept_.getSpecificationLang());
		if (concept_.getPartOf() != null) partOfBox.setSelectedItem(concept_.getPartOf().getLabel());
		if (concept_.getUniqueRealm() != null) fromRealmEdit.setText(concept_.getUniqueRealm().getName());

		if (concept_ instanceof ConstrainedConcept) {
			// An empty constraint name, which is how "none" is saved, matches no item, so the box
			// keeps its current selection.
			correctnessBox.setSelectedItem(
					((ConstrainedConcept) concept_).getCorrectnessConstraint());
			completenessBox.setSelectedItem(
					((ConstrainedConcept) concept_).getCompletenessConstraint());
		}

		if (concept_ instanceof Composite) {
			typeEdit.setText(((Composite) concept_).getType());
			iconOnlyCheckBox.setSelected(((Composite) concept_).getShowIconOnly());
		}
		else if (concept_ instanceof CompositeRole) {
			// Uses the bound directly as the index, so it expects 0 or 1. setSelectedIndex rejects
			// any index outside the list.
			lowerBoundBox.setSelectedIndex(((CompositeRole) concept_).getMultLowerBound());
			// Upper bound 1 selects index 0 ("1") and upper bound 2 selects index 1 ("n").
			upperBoundBox.setSelectedIndex(((CompositeRole) concept_).getMultUpperBound() - 1);
		}
		else if (concept_ instanceof PublishedConcept) {
			publicNameEdit.setText(((PublishedConcept) concept_).getPublicName());
		}
	}

	// Set all properties to (possibly) new values
	private void setProperties() {
		// Copies the fields into the concept but does not refresh the combo lists: constraint
		// files or solution roles added after construction never show up, since mInit runs once.
		if (concept_ == null) return;

		// One try covers every setter, so the first CoComposeException skips all later setters,
		// while the ones already applied stay applied.
		try {
	    concept_.setName(nameEdit.getText());
	    concept_.setComments(commentsEdit.getText());
	    concept_.setSpecification(specificationEdit.getText());
	    concept_.setSpecificationLang(specificationLangEdit.getText());
			if (partOfBox.getSelectedIndex() > 0) {
				concept_.setPartOf((SolutionRole) partOf_.get(partOfBox.getSelectedIndex() - 1));
			}
			else concept_.setPartOf(null);
			
			if (concept_ instanceof ConstrainedConcept) {
				if (correctnessBox.getSelectedIndex() > 0) {
					((ConstrainedConcept) concept_).setCorrectnessConstraint(
						(String) correctnessBox.getSelectedItem());
				}
				else ((ConstrainedConcept) concept_).setCorrectnessConstraint("");

				if (completenessBox.getSelectedIndex() > 0) {
					((ConstrainedConcept) concept_).setCompletenessConstraint(
						(String) completenessBox.getSelectedItem());
				}
				else ((ConstrainedConcept) concept_).setCompletenessConstraint("");
			}

			// setType runs only when the new text or the existing type is non-empty, so an empty
			// field over an empty type makes no call. In the role branch, the lower bound saves as
			// the lower box index and the upper as index + 1, so "0".."n" saves 0 and 2.
			if (concept_ instanceof Composite) {
				if ( (typeEdit.getText().length() != 0)
				  || (((Composite) concept_).getType().length() != 0) ) {
					((Composite) concept_).setType(typeEdit.getText());
				}
				((Composite) concept_).setShowIconOnly(iconOnlyCheckBox.isSelected());
			}
			else if (concept_ instanceof CompositeRole) {
				((CompositeRole) concept_).setMultLowerBound(lowerBoundBox.getSelectedIndex());
				((CompositeRole) concept_).setMultUpperBound(upperBoundBox.getSelectedIndex() + 1);
			}
			else if (concept_ instanceof PublishedConcept) {
				((PublishedConcept) concept_).setPublicName(publicNameEdit.getText());
			}
		}
		catch (CoComposeException e) {
			// The error is reported, but okBtn_actionPerformed still disposes the dialog
			// afterwards, so the user cannot retry the edit in place.
			reportError("Couldn't set all properties: " + e.getMessage(), "Error", e.getConcept());
		}

		// Runs even after a failed setter, so it checks whatever mix of old and new values was
		// applied. A failure is only reported as a warning, and the changes are not rolled back.
		if (concept_ instanceof ConstrainedConcept) {
			try {
				((ConstrainedConcept) concept_).checkCorrectness();
			}
			catch (CoComposeException e) {
				reportError("The correctness constraints for \"" + concept_ +
						"\" no longer apply: " + e.getMessage(), "Warning", e.getConcept());
			}
		}
	}

  // Dismiss the dialog (without setting the properties)
  void cancelBtn_actionPerformed(ActionEvent e) {
    // Nothing has been written to the concept yet, since fields are only copied back in
    // setProperties.
    dispose();
  }

  // Dismiss the dialog and set the properties
  void okBtn_actionPerformed(ActionEvent e) {
	// Must run before dispose, because setProperties reads the widgets' contents.
	setProperties();
    dispose();
  }

	/**
	 * The button lives in typePanel, which mInit attaches only for a Composite; the guard keeps
	 * the cast below valid in any case.
	 */
	void solutionsBtn_actionPerformed(ActionEvent e) {
		if (!(concept_ instanceof Composite)) return;

		SolPattDialog solutionsDlg = new SolPattDialog(frame_,
				"Edit solution patterns", true, (Composite) concept_);
		// The sub-dialog is modal, so show blocks here until the user closes it.
		solutionsDlg.show();
	}

	/**
	 * Like the solution patterns button, this one sits in typePanel and only applies to a
	 * Composite.
	 */
	void implPattButton_actionPerformed(ActionEvent e) {
		if (!(concept_ instanceof Composite)) return;

		ImplGenDialog implGenDlg = new ImplGenDialog(frame_,
				"Edit implementation generators", true, (Composite) concept_);
		implGenDlg.show();
	}

	/**
	 * The button lives in implementationsPanel, which mInit attaches only when the concept is a
	 * Concept.
	 */
	void implementationsBtn_actionPerformed(ActionEvent e) {
		if (!(concept_ instanceof Concept)) return;

		ImplementationsDialog implementationsDlg = new ImplementationsDialog(frame_,
				"Edit implementations", true, (Concept) concept_);
		implementationsDlg.show();
	}

	/**
	 * A case-sensitive suffix test only, so any entry named with ".class", even a directory, is
	 * offered as a constraint.
	 */
	public boolean accept(File dir, String name) {
		return name.endsWith(".class");
	}

	/**
	 * Refreshes the fields from the concept each time before showing, so edits made elsewhere
	 * between openings are picked up.
	 */
	public void show() {
		readProperties();
		super.show();
	}
}
