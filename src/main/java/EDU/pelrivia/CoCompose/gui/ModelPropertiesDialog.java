/*
 * Edits a Model's target language and its translation priorities, which are ordered lists of
 * concept forms kept per language. Each time the dialog is shown, readProperties fills the target
 * language field and the language list. Selecting a language reloads the form list, and selecting
 * a form copies the pair into the edit fields. Add, Remove, Move up and Move down change model_ at
 * once and then rebuild the lists from it. OK writes back only the target language field before
 * disposing, and Cancel just disposes, so priority edits made so far stay in the model either way.
 * Load replaces the language and the priorities with those of a model read from an XML file.
 */
package EDU.pelrivia.CoCompose.gui;

import EDU.pelrivia.CoCompose.lang.Model;
import EDU.pelrivia.CoCompose.util.DirFileFilter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;

/**
 * Holds no copy of the model: every list shown is rebuilt from model_ after each change, so the
 * model stays the single source of the displayed priorities.
 */
public class ModelPropertiesDialog extends CoComposeDialog {
	/**
	 * The model edited in place. readProperties tolerates null, but setProperties and the priority
	 * handlers call it directly, so callers are expected to pass a real model.
	 */
	private Model model_;
	/**
	 * The path is relative, so the icon is looked up against the process's working directory.
	 */
	ImageIcon loadIcon = new ImageIcon("images/open.gif");
	JPanel panel1 = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel mainPanel = new JPanel();
	JPanel buttonPanel = new JPanel();
	JButton okButton = new JButton();
	JPanel targetLangPanel = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	TitledBorder titledBorder1;
	JPanel mainPanel2 = new JPanel();
	BorderLayout borderLayout3 = new BorderLayout();
	JPanel priorityPanel = new JPanel();
	TitledBorder titledBorder2;
	JLabel jLabel1 = new JLabel();
	JTextField langEdit = new JTextField();
	JPanel priorityItemPanel = new JPanel();
	BorderLayout borderLayout4 = new BorderLayout();
	JPanel priorityPanel2 = new JPanel();
	JLabel jLabel2 = new JLabel();
	FlowLayout flowLayout1 = new FlowLayout();
	JTextField langItemEdit = new JTextField();
	JButton cancelButton = new JButton();
	JLabel jLabel3 = new JLabel();
	JTextField formItemEdit = new JTextField();
	FlowLayout flowLayout2 = new FlowLayout();
	JPanel priorityButtonPanel = new JPanel();
	BorderLayout borderLayout5 = new BorderLayout();
	JPanel priorityPanel3 = new JPanel();
	BorderLayout borderLayout6 = new BorderLayout();
	FlowLayout flowLayout3 = new FlowLayout();
	JButton upBtn = new JButton();
	JButton removeBtn = new JButton();
	JButton addBtn = new JButton();
	JButton downBtn = new JButton();
	JPanel priorityListPanel = new JPanel();
	FlowLayout flowLayout4 = new FlowLayout();
	JScrollPane languageScrollPane = new JScrollPane();
	JScrollPane formScrollPane = new JScrollPane();
	JList languageList = new JList();
	JList formList = new JList();
	JLabel jLabel4 = new JLabel();
	JLabel jLabel5 = new JLabel();
	JLabel jLabel6 = new JLabel();
	JButton loadBtn = new JButton();

	/**
	 * Constructor
	 */
	public ModelPropertiesDialog(Frame frame, String title, boolean modal,
			Model model) {
		// The superclass sets owner, title and modality before any components exist. pack then
		// sizes the dialog from the preferred sizes set in jbInit.
		super(frame, title, modal);
		model_ = model;
		try {
			jbInit();
			pack();
		} catch (Exception ex) {
			// If building the components fails, the trace is printed and the dialog is left as far
			// as it got.
			ex.printStackTrace();
		}

	}

	/**
	 * Constructor
	 */
	public ModelPropertiesDialog() {
		// Builds a dialog with no owner frame, an empty title and no modality, editing a fresh
		// Model.
		this(null, "", false, new Model());
	}

	/**
	 * Component initialization
	 */
	void jbInit() throws Exception {
		titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(
				java.awt.Color.white, new java.awt.Color(148, 145, 140)),
				"Target language");
		titledBorder2 = new TitledBorder(BorderFactory.createEtchedBorder(
				java.awt.Color.white, new java.awt.Color(148, 145, 140)),
				"Translation priority");
		panel1.setLayout(borderLayout1);
		okButton.setText("OK");
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okButton_actionPerformed(e);
			}
		});
		mainPanel.setLayout(borderLayout2);
		targetLangPanel.setBorder(titledBorder1);
		targetLangPanel.setLayout(flowLayout1);
		mainPanel2.setLayout(borderLayout3);
		priorityPanel.setBorder(titledBorder2);
		priorityPanel.setLayout(borderLayout4);
		jLabel1.setMaximumSize(new java.awt.Dimension(900, 17));
		jLabel1.setMinimumSize(new java.awt.Dimension(200, 17));
		jLabel1.setPreferredSize(new java.awt.Dimension(100, 17));
		jLabel1.setText("Target language:");
		langEdit.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
		langEdit.setPreferredSize(new java.awt.Dimension(200, 21));
		loadBtn.setPreferredSize(new java.awt.Dimension(200, 21));
		loadBtn.setText("Load from model");
		loadBtn.setIcon(loadIcon);
		loadBtn
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(ActionEvent e) {
						loadBtn_actionPerformed(e);
					}
				});
		panel1.setBorder(BorderFactory.createEtchedBorder());
		jLabel2.setText("Target language:");
		jLabel2.setPreferredSize(new java.awt.Dimension(100, 17));
		jLabel2.setMinimumSize(new java.awt.Dimension(100, 17));
		jLabel2.setMaximumSize(new java.awt.Dimension(100, 17));
		langItemEdit.setPreferredSize(new java.awt.Dimension(200, 21));
		langItemEdit.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelButton_actionPerformed(e);
			}
		});
		jLabel3.setMaximumSize(new java.awt.Dimension(100, 17));
		jLabel3.setMinimumSize(new java.awt.Dimension(100, 17));
		jLabel3.setPreferredSize(new java.awt.Dimension(100, 17));
		jLabel3.setHorizontalAlignment(SwingConstants.TRAILING);
		jLabel3.setText("Concept form:");
		formItemEdit.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
		formItemEdit.setPreferredSize(new java.awt.Dimension(200, 21));
		priorityItemPanel.setLayout(flowLayout2);
		priorityPanel2.setLayout(borderLayout5);
		priorityPanel3.setLayout(borderLayout6);
		priorityButtonPanel.setLayout(flowLayout3);
		upBtn.setText("Move up");
		upBtn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				upBtn_actionPerformed(e);
			}
		});
		removeBtn.setText("Remove");
		removeBtn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeBtn_actionPerformed(e);
			}
		});
		addBtn.setText("Add");
		addBtn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addBtn_actionPerformed(e);
			}
		});
		downBtn.setText("Move down");
		downBtn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				downBtn_actionPerformed(e);
			}
		});
		priorityListPanel.setLayout(flowLayout4);
		// The scroll panes reuse the text fields' borders, so the two lists look like the edit
		// fields above them.
		languageScrollPane.setBorder(langItemEdit.getBorder());
		languageScrollPane.setPreferredSize(new java.awt.Dimension(200, 100));
		formScrollPane.setBorder(formItemEdit.getBorder());
		formScrollPane.setPreferredSize(new java.awt.Dimension(200, 100));
		jLabel4.setMaximumSize(new java.awt.Dimension(100, 17));
		jLabel4.setMinimumSize(new java.awt.Dimension(100, 17));
		jLabel4.setPreferredSize(new java.awt.Dimension(100, 17));
		jLabel4.setText("Target language:");
		jLabel5.setText("Concept form:");
		jLabel5.setHorizontalAlignment(SwingConstants.TRAILING);
		jLabel5.setPreferredSize(new java.awt.Dimension(100, 17));
		jLabel5.setMinimumSize(new java.awt.Dimension(100, 17));
		jLabel5.setMaximumSize(new java.awt.Dimension(100, 17));
		jLabel6.setMaximumSize(new java.awt.Dimension(900, 17));
		jLabel6.setMinimumSize(new java.awt.Dimension(3, 17));
		jLabel6.setPreferredSize(new java.awt.Dimension(100, 17));
		// Selecting a language reloads the form list for that language, which keeps the two lists
		// in step.
		languageList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				languageList_valueChanged(e);
			}
		});
		// Selecting a form copies the language and form into the edit fields, so they can be
		// changed and re-added.
		formList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				formList_valueChanged(e);
			}
		});
		priorityListPanel.add(jLabel4, null);
		getContentPane().add(panel1);
		panel1.add(mainPanel, BorderLayout.CENTER);
		panel1.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		mainPanel.add(targetLangPanel, BorderLayout.NORTH);
		mainPanel.add(mainPanel2, BorderLayout.CENTER);
		mainPanel2.add(priorityPanel, BorderLayout.CENTER);
		targetLangPanel.add(jLabel1, null);
		targetLangPanel.add(langEdit, null);
		targetLangPanel.add(jLabel6, null);
		targetLangPanel.add(loadBtn, null);
		priorityPanel.add(priorityItemPanel, BorderLayout.NORTH);
		priorityPanel.add(priorityPanel2, BorderLayout.CENTER);
		priorityItemPanel.add(jLabel2, null);
		priorityItemPanel.add(langItemEdit, null);
		priorityItemPanel.add(jLabel3, null);
		priorityItemPanel.add(formItemEdit, null);
		priorityPanel2.add(priorityButtonPanel, BorderLayout.NORTH);
		priorityPanel2.add(priorityPanel3, BorderLayout.CENTER);
		priorityPanel3.add(priorityListPanel, java.awt.BorderLayout.NORTH);
		priorityButtonPanel.add(addBtn, null);
		priorityButtonPanel.add(removeBtn, null);
		priorityButtonPanel.add(upBtn, null);
		priorityButtonPanel.add(downBtn, null);
		priorityListPanel.add(languageScrollPane, null);
		priorityListPanel.add(jLabel5, null);
		priorityListPanel.add(formScrollPane, null);
		languageScrollPane.getViewport().add(languageList, null);
		formScrollPane.getViewport().add(formList, null);
	}

	/**
	 * Refreshes the dialog from model_, leaving the fields as they are when there is no model.
	 */
	private void readProperties() {
		if (model_ != null) {
			langEdit.setText(model_.getTargetLanguage());
			readTargetLanguages();
		}
	}

	/**
	 * Only the target language goes to the model here, because priority changes were already
	 * applied as they were made.
	 */
	private void setProperties() {
		model_.setTargetLanguage(langEdit.getText());
	}

	/**
	 * Remembers the selected language, rebuilds the list from the model's languages in the model's
	 * order, then selects that language again if it is still present. Selecting it again triggers
	 * languageList_valueChanged, which reloads its forms.
	 */
	private void readTargetLanguages() {
		Vector langVec = new Vector();
		String language = "";
		String selected = (String) languageList.getSelectedValue();
		languageList.removeAll();
		for (Enumeration languages = model_.getTransLanguages(); languages
				.hasMoreElements();) {
			language = (String) languages.nextElement();
			langVec.add(language);
		}
		languageList.setListData(langVec);
		if (selected != null) {
			languageList.setSelectedValue(selected, true);
		}
	}

	/**
	 * The language comes straight from the list selection, so it may be null when nothing is
	 * selected. The previously selected form is selected again if it is still in the new list.
	 */
	private void readConceptForms(String language) {
		Vector formVec = new Vector();
		String form = "";
		String selected = (String) formList.getSelectedValue();
		formList.removeAll();
		for (Enumeration forms = model_.getTransPriorities(language); forms
				.hasMoreElements();) {
			form = (String) forms.nextElement();
			formVec.add(form);
		}
		formList.setListData(formVec);
		if (selected != null) {
			formList.setSelectedValue(selected, true);
		}
	}

	/**
	 * Clearing first makes the copy replace the target's priorities rather than merge with them.
	 */
	private void copyProperties(Model from, Model to) {
		to.setTargetLanguage(from.getTargetLanguage());
		to.clearTransPriorities();
		to.copyTransPriorities(from);
	}

	void okButton_actionPerformed(ActionEvent e) {
		setProperties();
		dispose();
	}

	void cancelButton_actionPerformed(ActionEvent e) {
		dispose();
	}

	/**
	 * Both fields must be non-empty, otherwise an error is shown and the model is left unchanged.
	 */
	void addBtn_actionPerformed(ActionEvent e) {
		String language = langItemEdit.getText();
		String form = formItemEdit.getText();
		if (language.length() == 0) {
			reportError("Target language must be set", "Error", null);
			return;
		}
		if (form.length() == 0) {
			reportError("Concept form must be set", "Error", null);
			return;
		}
		model_.addTransPriority(language, form);
		// The language is selected before the form because selecting the language is what reloads
		// the form list, so only then does the new form appear in it.
		readTargetLanguages();
		languageList.setSelectedValue(language, true);
		formList.setSelectedValue(form, true);
	}

	void languageList_valueChanged(ListSelectionEvent e) {
		String language = (String) languageList.getSelectedValue();
		readConceptForms(language);
	}

	/**
	 * Fills the edit fields only when both a language and a form are selected. Clearing a
	 * selection leaves the fields unchanged.
	 */
	void formList_valueChanged(ListSelectionEvent e) {
		String language = (String) languageList.getSelectedValue();
		String form = (String) formList.getSelectedValue();
		if (language != null && form != null) {
			langItemEdit.setText(language);
			formItemEdit.setText(form);
		}
	}

	/**
	 * Nothing happens unless both a language and a form are selected. Rebuilding the language list
	 * then also refreshes the form list through the selection listener.
	 */
	void removeBtn_actionPerformed(ActionEvent e) {
		String language = (String) languageList.getSelectedValue();
		String form = (String) formList.getSelectedValue();
		if (language != null && form != null) {
			model_.removeTransPriority(language, form);
			readTargetLanguages();
		}
	}

	/**
	 * An index below 1 covers both no selection (-1) and the top entry (0). Example: the form at
	 * index 2 is removed, inserted at 1, the list is reloaded in model order and index 1 is
	 * selected. This relies on the list order matching the model's priority order.
	 */
	void upBtn_actionPerformed(ActionEvent e) {
		String language = (String) languageList.getSelectedValue();
		String form = (String) formList.getSelectedValue();
		int index = formList.getSelectedIndex();
		if (index < 1 || language == null) {
			return;
		}
		model_.removeTransPriority(language, form);
		model_.insertTransPriority(language, form, index - 1);
		readConceptForms(language);
		formList.setSelectedIndex(index - 1);
	}

	/**
	 * Stops at the last entry. With 3 forms, index 2 returns at once, while index 1 is removed,
	 * inserted at 2 and selected there.
	 */
	void downBtn_actionPerformed(ActionEvent e) {
		String language = (String) languageList.getSelectedValue();
		String form = (String) formList.getSelectedValue();
		int index = formList.getSelectedIndex();
		if (index < 0 || index >= formList.getModel().getSize() - 1
				|| language == null) {
			return;
		}
		model_.removeTransPriority(language, form);
		model_.insertTransPriority(language, form, index + 1);
		readConceptForms(language);
		formList.setSelectedIndex(index + 1);
	}

	/**
	 * Opens a chooser in ./models filtered to .xml files. The model name is the file name without
	 * the extension, so "song.xml" becomes "song". The loaded model's language and priorities
	 * replace those of model_, and the dialog is refreshed from it.
	 */
	void loadBtn_actionPerformed(ActionEvent e) {
		JFileChooser openDlg = new JFileChooser("./models");
		DirFileFilter filter = new DirFileFilter(".xml");

		try {
			// open a "File open" dialog
			openDlg.setFileFilter(filter);
			openDlg.setDialogTitle("Open model");
			if (openDlg.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {

				File file = openDlg.getSelectedFile();
				String uri = file.getAbsolutePath();
				try {
					String name = file.getName();
					if (name.endsWith(".xml")) {
						name = name.substring(0, name.length() - 4);
					}
					Model model = new Model(uri, name);
					this.copyProperties(model, model_);
					readProperties();
				} catch (Exception exc) {
					reportError("There was an error parsing the XML file: "
							+ exc.getMessage(), "Error", null);
				}
			}
		} catch (Exception exc) {
			reportError("It appears your VM does not allow file loading: "
					+ exc.getMessage(), "Error", null);
		}
	}

	/**
	 * Overridden so the fields are reloaded from the model on each showing, which discards any
	 * unsaved text left in the target language field.
	 */
	public void show() {
		readProperties();
		super.show();
	}

}
