package EDU.pelrivia.CoCompose.gui;

import EDU.pelrivia.CoCompose.util.Logger;

import java.awt.Frame;

import javax.swing.SwingUtilities;

/**
 * Non-modal log window for the visitors of a model window. Each message is indented by two spaces
 * per log level. The visitors log from their own thread, so the text is appended on the event
 * thread; the indent is taken when the message arrives, so it stays in step with the level.
 */
public class LogDialog extends TextViewDialog implements Logger
{
  private int level_ = 0;

  public LogDialog(Frame frame, String title)
  {
    super(frame, title, false);
  }

  public synchronized void log(String message)
  {
    StringBuffer line = new StringBuffer();
    for (int i = 0; i < level_; i++)
      line.append("  ");
    final String text = line.append(message).append("\n").toString();
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        appendText(text);
      }
    });
  }

  public synchronized void incLogLevel()
  {
    level_++;
  }

  public synchronized void decLogLevel()
  {
    if (level_ > 0)
      level_--;
  }

  /**
   * Empties the log for a new run.
   */
  public synchronized void clear()
  {
    level_ = 0;
    setText("text/plain", "");
  }
}
