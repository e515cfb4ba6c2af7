/*
 * Searches the concepts of the model shown in a ModelCanvas by part of their name. Pressing Search
 * walks every node of the model, paints each matching AbstractConcept blue and selects it, and
 * resets the fill colour and selection of every other concept. The canvas is redrawn once, after
 * the whole walk.
 */
package EDU.pelrivia.CoCompose.gui;

import EDU.auburn.VGJ.graph.Node;
import EDU.pelrivia.CoCompose.lang.AbstractConcept;
import EDU.pelrivia.CoCompose.lang.Model;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SearchDialog extends CoComposeDialog
{
  /**
   * Canvas whose model is searched. It is null when the dialog is built through the no-argument
   * constructor, and then Search does nothing.
   */
  private ModelCanvas modelCanvas_;

  ImageIcon searchIcon = new ImageIcon("images/zoom.gif");
  ImageIcon closeIcon = new ImageIcon("images/door.gif");
  JPanel buttonPanel = new JPanel();

  JButton searchBtn = new JButton();
  JButton closeBtn = new JButton();
  JPanel topPanel = new JPanel();
  JLabel jLabel1 = new JLabel();
  JPanel namePanel = new JPanel();
  JTextField textName = new JTextField();

  public SearchDialog(Frame frame, boolean modal, 
		      ModelCanvas modelCanvas)
  {
    super(frame, "Search", modal);
    modelCanvas_ = modelCanvas;
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try
    {
      // Builds and wires the components, and pack then sizes the dialog from the preferred sizes
      // set there. A failure is only printed, so the dialog is still returned, possibly half
      // built.
      jbInit();
      pack();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public SearchDialog() 
  {
    this(null, false, null);
  }

  private void jbInit() throws Exception
  {
    jLabel1.setText("Element name:");
    jLabel1.setMinimumSize(new Dimension(100, 22));
    jLabel1.setMaximumSize(new Dimension(100, 22));
    jLabel1.setPreferredSize(new Dimension(150, 22));
    textName.setText("");
    textName.setSize(new Dimension(200, 26));
    textName.setMinimumSize(new Dimension(100, 26));
    textName.setPreferredSize(new Dimension(250, 26));
    getContentPane().add(topPanel, BorderLayout.CENTER);
    getContentPane().add(buttonPanel,  BorderLayout.SOUTH);

    searchBtn.setText("Search");
    searchBtn.setIcon(searchIcon);
    buttonPanel.add(searchBtn, null);
    buttonPanel.add(closeBtn, null);
    closeBtn.setText("Close");
    closeBtn.setIcon(closeIcon);

    topPanel.setLayout(new BorderLayout());
    topPanel.add(namePanel, BorderLayout.NORTH);

    setBounds(new Rectangle(0, 0, 485, 156));
    closeBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
	closeBtnActionPerformed(e);
      }
    });
    searchBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
	searchBtnActionPerformed(e);
      }
    });

    namePanel.add(jLabel1, null);
    namePanel.add(textName, null);

  }

  /**
   * Only disposes the dialog; the colours and selection left by the last search stay on the
   * canvas.
   */
  void closeBtnActionPerformed(ActionEvent e)
  {
    dispose();
  }

   void searchBtnActionPerformed(ActionEvent e)
   {
     // There is nothing to search without a canvas or without a model shown in it.
     if (modelCanvas_ == null)
       return;
     Model model = modelCanvas_.getModel();
     if (model == null)
       return;
     // Walks the model with firstNode/nextNode until null. Nodes that are not AbstractConcepts
     // keep their colour and selection.
     Node node = model.firstNode();
     while (node != null)
     {
       if (node instanceof AbstractConcept)
       {
	 AbstractConcept concept = (AbstractConcept) node;
	 String conceptName = concept.getName().toLowerCase();
	 // Case-insensitive substring test: "Acc" matches "BankAccount" because
	 // "bankaccount".indexOf("acc") is 4. An empty field gives index 0, so every concept matches.
	 if (conceptName.indexOf(textName.getText().toLowerCase()) > -1)
	  {
	    concept.setFillColor(Color.blue);
	    // Selection goes through the canvas by id, while non-matches are deselected by setting the
	    // flag on the concept directly.
	    modelCanvas_.selectNode(concept.getId());
	  }
	  else
	  {
	    concept.setFillColor(concept.getDefaultFillColor());
	    concept.setSelected(false);
	  }
       }
       node = model.nextNode(node);
     }
     // A single redraw after the walk, so the changes to all nodes appear together.
     modelCanvas_.update(false);
   }

 }
