/*
 * Dialog for editing the ordered list of implementation generators held by one Composite, each
 * shown as its language and file name. The list box and the implementations_ vector are rebuilt
 * together from the composite by readImplementations, so a row index is also an index into the
 * vector. Every button handler changes the composite directly and then calls readImplementations
 * again; there is no cancel, and OK only closes the dialog. Selecting a row copies its values into
 * the two edit boxes, and Add builds a new generator from those boxes.
 */
package EDU.pelrivia.CoCompose.gui;

import EDU.pelrivia.CoCompose.lang.Composite;
import EDU.pelrivia.CoCompose.translate.ImplementationGenerator;
import EDU.pelrivia.CoCompose.util.CoComposeException;
import EDU.pelrivia.CoCompose.util.DirFileFilter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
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

/**
 * Dialog for maintaining the implementation generators of a Composite.
 * See also Composite.
 */
public class ImplGenDialog extends CoComposeDialog {
	/**
	 * The composite being edited; it may be null (as with the no-argument constructor), in which
	 * case the list stays empty.
	 */
	private Composite composite_;
	/**
	 * Parallel to the list rows: element i is the generator shown in row i, so selection indexes
	 * can be used directly as indexes here.
	 */
	private Vector    implementations_ = new Vector();

	JPanel panel1 = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel implementationsPanel = new JPanel();
	JPanel buttonPanel = new JPanel();
	JButton okBtn = new JButton();
	FlowLayout flowLayout1 = new FlowLayout();
	JLabel jLabel1 = new JLabel();
	JPanel languagePanel = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	JPanel implementationsPanel2 = new JPanel();
	JPanel filenamePanel = new JPanel();
	BorderLayout borderLayout3 = new BorderLayout();
	JLabel jLabel2 = new JLabel();
	JButton browseBtn = new JButton();
	JPanel implementationsPanel3 = new JPanel();
	BorderLayout borderLayout4 = new BorderLayout();
	JPanel addRemovePanel = new JPanel();
	JButton addBtn = new JButton();
	JButton removeBtn = new JButton();
	JTextField languageEdit = new JTextField();
	JTextField filenameEdit = new JTextField();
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


	public ImplGenDialog(Frame frame, String title, boolean modal, Composite composite) {
		super(frame, title, modal);
		composite_ = composite;
		try {
		  // If building the components fails, the stack trace is printed and the dialog is still
		  // constructed, possibly only partly laid out.
		  jbInit();
		  pack();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	ImplGenDialog() {
		this(null, "", false, null);
	}

	/**
	 * Builds the component tree: language row on top, file name row with Browse below it, then the
	 * Add/Remove/Move buttons, the list in a scroll pane, and OK at the bottom.
	 */
	void jbInit() throws Exception {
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
		implementationsPanel2.setLayout(borderLayout3);
		jLabel2.setText("File name:");
		jLabel2.setPreferredSize(new Dimension(200, 17));
		jLabel2.setMinimumSize(new Dimension(200, 17));
		jLabel2.setMaximumSize(new Dimension(200, 17));
		browseBtn.setText("Browse");
		browseBtn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browseBtn_actionPerformed(e);
			}
		});
		implementationsPanel3.setLayout(borderLayout4);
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
		// The file name box is read-only and takes the dialog's background; its text is set only
		// by Browse or by selecting a list row.
		filenameEdit.setBackground(getBackground());
		filenameEdit.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
		filenameEdit.setPreferredSize(new Dimension(318, 21));
		filenameEdit.setEditable(false);
		filenamePanel.setLayout(flowLayout2);
		languagePanel.setLayout(flowLayout3);
		addRemovePanel.setLayout(flowLayout4);
		listPanel.setLayout(flowLayout5);
		jScrollPane1.setBorder(languageEdit.getBorder());
		jScrollPane1.setPreferredSize(new Dimension(400, 100));
		jLabel3.setMaximumSize(new Dimension(200, 17));
		jLabel3.setMinimumSize(new Dimension(200, 17));
		jLabel3.setPreferredSize(new Dimension(200, 17));
		jLabel3.setText("Installed implementation generators:");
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
		getContentPane().add(panel1);
		panel1.add(implementationsPanel, BorderLayout.CENTER);
		implementationsPanel.add(languagePanel, BorderLayout.NORTH);
		languagePanel.add(jLabel1, null);
		languagePanel.add(languageEdit, null);
		implementationsPanel.add(implementationsPanel2, BorderLayout.CENTER);
		implementationsPanel2.add(filenamePanel, BorderLayout.NORTH);
		filenamePanel.add(jLabel2, null);
		filenamePanel.add(filenameEdit, null);
		filenamePanel.add(browseBtn, null);
		implementationsPanel2.add(implementationsPanel3, BorderLayout.CENTER);
		implementationsPanel3.add(addRemovePanel, BorderLayout.NORTH);
		addRemovePanel.add(addBtn, null);
		addRemovePanel.add(removeBtn, null);
		addRemovePanel.add(upBtn, null);
		addRemovePanel.add(downBtn, null);
		implementationsPanel3.add(listPanel, BorderLayout.CENTER);
		listPanel.add(jLabel3, null);
		listPanel.add(jScrollPane1, null);
		jScrollPane1.getViewport().add(implementationsList, null);
		panel1.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.add(okBtn, null);
	}

	// List all implementation generators of the composite in the listbox
	private void readImplementations() {
		Enumeration      implementations;
		ImplementationGenerator implementation;
		Vector           implementationNames = new Vector();

		// The list contents are replaced by setListData below, so old rows do not survive a
		// reread.
		implementationsList.removeAll();
		implementations_.clear();

		// With no composite, the vector stays cleared and the list keeps whatever it last showed.
		if (composite_ == null) return;

		for (implementations = composite_.getImplementations();
				 implementations.hasMoreElements();
				 ) {
			implementation = (ImplementationGenerator)implementations.nextElement();
			implementations_.add(implementation);
			// Each row reads "language, filename", built in the same order as the vector is
			// filled.
			implementationNames.add(implementation.getLanguage() + ", " +
					implementation.getFilename());
		}

		implementationsList.setListData(implementationNames);
	}

	// Browse button pressed
	// -> navigate for an XML file containing an implementation
	void browseBtn_actionPerformed(ActionEvent e) {
		DirFileFilter  filter;
		JFileChooser   browseDlg;
		File           file;
		String         path;
		File       pathF;

		// The chooser opens in the implementations folder under the working directory and shows
		// files matching ".xml".
		browseDlg = new JFileChooser("./implementations");
		filter = new DirFileFilter(".xml");
		browseDlg.setDialogTitle("Browse for implementation generator file");
		browseDlg.setFileFilter(filter);

		if( browseDlg.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			// On cancel the file name box keeps its previous text.
			return;
		}

		file = browseDlg.getSelectedFile();

		try {
			// Get relative path name. Normalized first, so that ".." cannot lead out of the
			// working directory past the check below.
			path = file.getAbsoluteFile().toPath().normalize().toString();
			pathF = new File("./");
			// Strips the working directory but keeps its last character. With working directory
			// "/a/b", "./" resolves to "/a/b/." (6 chars), so 4 chars are cut and
			// "/a/b/impl/x.xml" becomes "/impl/x.xml". A path outside the working directory
			// throws, which the catch reports.
			if (!path.startsWith(pathF.getAbsolutePath().substring(0, pathF.getAbsolutePath().length() - 1)))
				throw new Exception(path);
			path = path.substring(pathF.getAbsolutePath().length() - 2);

			// The stored name is relative and uses forward slashes on any platform: "/impl/x.xml"
			// or "\impl\x.xml" becomes "./impl/x.xml".
			filenameEdit.setText("." + path.replace('\\', '/'));
		} catch(Exception exc) {
				reportError("The file must be stored in the CoCompose directory or one of its subdirectories", "Error", null);
		}
	}

	// Add button pressed
	// -> add an implementation to the composite
	void addBtn_actionPerformed(ActionEvent e) {
		ImplementationGenerator implementation;

		// The generator is built from whatever is currently in the two edit boxes, including
		// values left there by selecting an existing row.
		implementation = new ImplementationGenerator();
		implementation.setLanguage(languageEdit.getText());
		try {
			// Setting the file name can throw CoComposeException, reported as a parse failure, so
			// the file is checked before the empty-field checks below run.
			implementation.setFilename(filenameEdit.getText());
		} catch (CoComposeException exc) {
				reportError("Implementation generator file could not be parsed: " + exc.getMessage(),
										"Error", exc.getConcept());
				return;
		}

		// An empty language or file name stops the add, so the composite is unchanged.
		if (implementation.getLanguage().length() == 0) {
				reportError("Implementation generator language must be set", "Error", null); return;
		}
		if (implementation.getFilename().length() == 0) {
				reportError("Implementation generator filename must be set", "Error", null); return;
		}

		// Add this implementation generator to the composite
		composite_.addImplementation(implementation);
		readImplementations();
		// Selects the last row, the position the newly added generator is expected to take; the
		// selection event then refills the edit boxes from it.
		implementationsList.setSelectedIndex(implementations_.size() - 1);
	}

	// Remove button pressed
	// -> remove an implementation generator from the composite
	void removeBtn_actionPerformed(ActionEvent e) {
		ImplementationGenerator implementation;

		// With no row selected the index is -1 and nothing is removed.
		if (implementationsList.getSelectedIndex() < 0) {
			return;
		}

		implementation = (ImplementationGenerator)implementations_.
				get(implementationsList.getSelectedIndex());
		composite_.removeImplementation(implementation);

		// After the reread no row is selected, so the edit boxes keep the removed generator's
		// values.
		readImplementations();
	}

	void okBtn_actionPerformed(ActionEvent e) {
		dispose();
	}

	// Selecting an item in the implementation generators list
	// -> fill the edit boxes with language name and file name
	void implementationsList_valueChanged(ListSelectionEvent e) {
		ImplementationGenerator implementation;

		// Rebuilding the list also fires selection events with index -1, which this check ignores.
		if (implementationsList.getSelectedIndex() < 0) {
			return;
		}
		implementation = (ImplementationGenerator)implementations_.
				get(implementationsList.getSelectedIndex());

		languageEdit.setText(implementation.getLanguage());
		filenameEdit.setText(implementation.getFilename());
	}

	// Move up button pressed
	// -> move the selected implementation generator one position up
	void upBtn_actionPerformed(ActionEvent e) {
		ImplementationGenerator implementation;
		int index;

		index = implementationsList.getSelectedIndex();
		// Index -1 means nothing is selected and 0 means the first row, so both return without
		// changes.
		if (index < 1) {
			return;     // Nothing selected or already topmost
		}

		implementation = (ImplementationGenerator)implementations_.
				get(index);

		composite_.removeImplementation(implementation);
		// The generator is taken out of the composite and put back one position earlier, then the
		// list is reread so row and vector indexes match the new order.
		composite_.insertImplementation(implementation, index - 1);

		readImplementations();
		// Keeps the moved generator selected, so pressing the button again keeps moving the same
		// entry.
		implementationsList.setSelectedIndex(index - 1);
	}

	// Move down button pressed
	// -> move the selected implementation generator one position down
	void downBtn_actionPerformed(ActionEvent e) {
		ImplementationGenerator implementation;
		int index;

		index = implementationsList.getSelectedIndex();

		// With 3 generators, index 2 is the last row and returns; index 1 passes and is moved to
		// position 2.
		if (index < 0 || index >= implementations_.size() - 1) {
			return;     // Nothing selected or already bottommost
		}

		implementation = (ImplementationGenerator)implementations_.
				get(index);

		composite_.removeImplementation(implementation);
		// Remove-then-insert as in Move up, but placed one position later.
		composite_.insertImplementation(implementation, index + 1);

		readImplementations();
		implementationsList.setSelectedIndex(index + 1);
	}

	/**
	 * Rereads the composite each time the dialog is shown, so it reflects changes made since it
	 * was last open.
	 */
	public void show() {
		readImplementations();
		super.show();
	}
}
