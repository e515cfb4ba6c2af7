package EDU.pelrivia.CoCompose.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Modal message box for errors, warnings and information, centred on its owner frame.
 */
public class MessageDialog extends CoComposeDialog
{
  JPanel panel1 = new JPanel();
  BorderLayout borderLayout1 = new BorderLayout();
  JLabel iconLabel = new JLabel();
  JTextArea messageArea = new JTextArea();
  JScrollPane jScrollPane1 = new JScrollPane();
  JPanel buttonPanel = new JPanel();
  JButton okBtn = new JButton();

  public MessageDialog(Frame frame, String title, boolean modal)
  {
    super(frame, title, modal);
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

  void jbInit() throws Exception
  {
    panel1.setLayout(borderLayout1);
    panel1.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    borderLayout1.setHgap(10);
    borderLayout1.setVgap(10);
    iconLabel.setVerticalAlignment(JLabel.TOP);
    // Messages may be long and hold file paths, so they wrap in a read-only text area.
    messageArea.setEditable(false);
    messageArea.setLineWrap(true);
    messageArea.setWrapStyleWord(true);
    messageArea.setBackground(panel1.getBackground());
    messageArea.setFont(iconLabel.getFont());
    jScrollPane1.setBorder(null);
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
    panel1.add(jScrollPane1, BorderLayout.CENTER);
    panel1.add(buttonPanel, BorderLayout.SOUTH);
    jScrollPane1.getViewport().add(messageArea, null);
    buttonPanel.add(okBtn, null);
    getRootPane().setDefaultButton(okBtn);
  }

  /**
   * 0 shows the error icon, 1 the warning icon and 2 the information icon.
   */
  public void setIcon(int type)
  {
    String[] keys = {"OptionPane.errorIcon", "OptionPane.warningIcon", "OptionPane.informationIcon"};
    iconLabel.setIcon(UIManager.getIcon(keys[type]));
    pack();
  }

  public void setMessage(String message)
  {
    messageArea.setText(message);
    // The text wraps at about 40 characters; the wrapped height is known only once the area has
    // that width, and it is capped so that long messages scroll.
    int width = messageArea.getFontMetrics(messageArea.getFont()).charWidth('m') * 40;
    messageArea.setSize(width, Short.MAX_VALUE);
    int height = Math.min(messageArea.getPreferredSize().height, 300);
    jScrollPane1.setPreferredSize(new Dimension(width + 4, height + 4));
    pack();
  }
}
