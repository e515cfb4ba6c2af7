/*
 * Centers the dialog over its owner frame each time it is shown and reports problems through a
 * modal message dialog, tinting the given concept red. Centering uses the frame saved at
 * construction; with no frame the dialog keeps its default location.
 */
package EDU.pelrivia.CoCompose.gui;

import EDU.pelrivia.CoCompose.lang.AbstractConcept;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;

import javax.swing.JDialog;

public class CoComposeDialog extends JDialog {
    private Frame frame_;

    public CoComposeDialog(Frame frame, String title, boolean modal) {
	super(frame, title, modal);
	frame_ = frame;
    }

    public CoComposeDialog() {
	this(null, "", false);
    }

    protected void centerPosition() {
	if (frame_ != null) {
	  Dimension frameSize = frame_.getSize();
	  Point framePos = frame_.getLocationOnScreen();
	  Dimension size = this.getPreferredSize();
	  // Clamping to the frame size keeps the offset from going negative: a 500-wide dialog over a
	  // 400-wide frame at x=100 is treated as 400 wide and placed at x=100.
	  if (size.height > frameSize.height)
	    size.height = frameSize.height;
	  if (size.width > frameSize.width)
	    size.width = frameSize.width;
	  this.setLocation(framePos.x + (frameSize.width - size.width) / 2,
			   framePos.y + (frameSize.height - size.height) / 2);
	}
    }

    /**
     * Reports an error
     */
    public void reportError(String message, String type, AbstractConcept concept) {
	if (concept != null)
	  concept.setFillColor(Color.red);
	MessageDialog errDlg = new MessageDialog(frame_, type, true);
	// Only "Error", "Warning" and "Info" pick icon 0, 1 or 2; any other type leaves the icon
	// unset.
	if (type.equals("Error"))
	  errDlg.setIcon(0);
	else if (type.equals("Warning"))
	  errDlg.setIcon(1);
	else if (type.equals("Info"))
	  errDlg.setIcon(2);
	errDlg.setMessage(message);
	errDlg.show();
    }
    /**
     * Notification hook for the given sender; does nothing here
     */
    public void notify(Object sender) {
    }

    /**
     * Show the dialog in the screen
     */
    public void show() {
      // The location is set before the superclass shows the window.
      centerPosition();
      super.show();
    }
}
