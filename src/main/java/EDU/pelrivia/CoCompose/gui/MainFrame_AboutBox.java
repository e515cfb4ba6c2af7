/*
 * Lays out a fixed-size dialog with an icon on the left, three stacked text lines in the centre
 * and a button row at the bottom. Both the OK button and the close box dispose it.
 */
package EDU.pelrivia.CoCompose.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * About box of the main window: product name, version and an OK button. MainFrame places it in
 * the centre of the screen before showing it.
 */
public class MainFrame_AboutBox extends JDialog
{
  /**
   * The icon path is resolved against the working directory. A missing file makes no exception;
   * the label simply shows no image.
   */
  ImageIcon aboutIcon = new ImageIcon("images/cocompose_icon.gif");
  JPanel panel1 = new JPanel();
  JPanel textPanel = new JPanel();
  JPanel buttonPanel = new JPanel();
  JLabel iconLabel = new JLabel();
  JLabel productLabel = new JLabel();
  JLabel versionLabel = new JLabel();
  JLabel commentsLabel = new JLabel();
  JButton okBtn = new JButton();

  public MainFrame_AboutBox(Frame parent)
  {
    super(parent);
    try
    {
      // Any layout failure is printed instead of thrown, so the constructor always returns a
      // dialog, possibly with parts missing.
      jbInit();
      // Packs after jbInit so that the size fits the finished components.
      pack();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception
  {
    setTitle("About");
    setResizable(false);
    // The close box disposes the dialog, as OK does.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    panel1.setLayout(new BorderLayout(10, 10));
    panel1.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    iconLabel.setIcon(aboutIcon);
    // Three equal rows, one each for the product, version and comment labels.
    textPanel.setLayout(new GridLayout(3, 1));
    productLabel.setText("CoCompose");
    versionLabel.setText("Version 0.1.19");
    commentsLabel.setText("Design models built from concepts and composites");
    buttonPanel.setLayout(new FlowLayout());
    okBtn.setText("OK");
    okBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        dispose();
      }
    });
    getContentPane().add(panel1);
    panel1.add(iconLabel, BorderLayout.WEST);
    panel1.add(textPanel, BorderLayout.CENTER);
    panel1.add(buttonPanel, BorderLayout.SOUTH);
    textPanel.add(productLabel, null);
    textPanel.add(versionLabel, null);
    textPanel.add(commentsLabel, null);
    buttonPanel.add(okBtn, null);
    // Makes Enter press OK.
    getRootPane().setDefaultButton(okBtn);
  }
}
