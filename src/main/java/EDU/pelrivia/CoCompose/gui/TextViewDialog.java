/*
 * Shows text or HTML in a read-only text pane inside a scroll pane, with a Close button. Callers
 * fill it through setText, setPage or appendText. Activated hyperlinks in the shown HTML load
 * their target into the same pane, and a link that fails to load replaces the content with an
 * error message wrapped in header and footer.
 */
package EDU.pelrivia.CoCompose.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

public class TextViewDialog extends CoComposeDialog
{
  /**
   * Wraps the error text shown for a failed link so that it renders in the Dialog font at size 2.
   */
  String header = "<HTML><BODY><FONT Face=\"Dialog\" Size=\"2\">";
  String footer = "</FONT></BODY></HTML>";

  JPanel panel1 = new JPanel();
  BorderLayout borderLayout1 = new BorderLayout();
  JButton okBtn = new JButton();
  JPanel jPanel3 = new JPanel();
  JPanel jPanel1 = new JPanel();
  FlowLayout flowLayout1 = new FlowLayout();
  BorderLayout borderLayout2 = new BorderLayout();
  JScrollPane jScrollPane1 = new JScrollPane();
  /**
   * Declared as JEditorPane but built as a JTextPane; only JEditorPane methods are used on it
   * here.
   */
  JEditorPane textArea = new JTextPane();

  public TextViewDialog(Frame frame, String title, boolean modal)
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

  public TextViewDialog()
  {
    this(null, "", false);
  }

  void jbInit() throws Exception
  {
    panel1.setLayout(borderLayout1);
    okBtn.setText("Close");
    okBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
	okBtn_actionPerformed(e);
      }
    });
    jPanel1.setLayout(borderLayout2);
    jPanel3.setLayout(flowLayout1);
    borderLayout2.setHgap(5);
    borderLayout2.setVgap(5);
    panel1.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(Color.white,
      new Color(148, 145, 140)), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    // Asks for an 800x600 content area, and pack in the constructor sizes the dialog around it.
    panel1.setPreferredSize(new Dimension(800, 600));
    borderLayout1.setHgap(5);
    borderLayout1.setVgap(5);
    // Same background as the dialog, and not editable. Swing only fires hyperlink events from an
    // HTML pane while it is not editable.
    textArea.setBackground(getBackground());
    textArea.setEditable(false);
    textArea.addHyperlinkListener(new HyperlinkListener()
    {
      public void hyperlinkUpdate(HyperlinkEvent e)
      {
	textArea_hyperlinkUpdate(e);
      }
    });
    jScrollPane1.setBorder(BorderFactory.createLoweredBevelBorder());
    getContentPane().add(panel1);
    panel1.add(jPanel3, BorderLayout.SOUTH);
    jPanel3.add(okBtn, null);
    panel1.add(jPanel1, BorderLayout.CENTER);
    jPanel1.add(jScrollPane1, BorderLayout.CENTER);
    jScrollPane1.getViewport().add(textArea, null);
  }

  void okBtn_actionPerformed(ActionEvent e)
  {
    dispose();
  }

  void textArea_hyperlinkUpdate(HyperlinkEvent e)
  {
    // Entering and leaving a link are ignored; only a click (ACTIVATED) is handled.
    if ( e.getEventType() == HyperlinkEvent.EventType.ACTIVATED )
    {
      try
      {
	// Links inside HTML frames are handed to the document, which loads the target into the right
	// frame rather than replacing the whole page.
	if( e instanceof HTMLFrameHyperlinkEvent )
	{
	  HTMLDocument doc = (HTMLDocument)textArea.getDocument();
	  doc.processHTMLFrameHyperlinkEvent(
	    (HTMLFrameHyperlinkEvent)e );
	}
	else
	{
	  try
	  {
	    // Any other link replaces the whole content of the pane with the linked page.
	    textArea.setPage(e.getURL());
	  }
	  catch (Exception exc)
	  {
	    // On failure, the exception message is shown in place of the page.
	    textArea.setText(header + "Error: could not open " +
	      exc.getMessage() + footer);
	  }
	}
      }
      catch( Exception ex )
      {
      }
    }
  }

  public void setText(String type, String text)
  {
    // The content type is set first because it decides how the following text is parsed, e.g.
    // "text/html" or "text/plain".
    textArea.setContentType(type);
    textArea.setText(text);
    // Moves the caret to the start so the view scrolls to the top of the new text.
    textArea.setCaretPosition(0);
  }

  public void setPage(URL url) throws IOException
  {
    // Load errors reach the caller as IOException; the caret is reset as in setText.
    textArea.setPage(url);
    textArea.setCaretPosition(0);
  }

  public void appendText(String text)
  {
    // Inserts at the current end of the document with no attributes. A BadLocationException is
    // only printed.
    Document doc = textArea.getDocument();
    try
    {
      doc.insertString(doc.getLength(), text, null);
    }
    catch (BadLocationException e)
    {
      e.printStackTrace();
    }
  }
}
