package EDU.pelrivia.CoCompose.gui;

import EDU.auburn.VGJ.util.DPoint;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AngleControlPanel extends JPanel {
    /**
     * Angle control
     */
    private AngleControl angleControl = new AngleControl();

    /**
     * ChangeEvent used to define the interaction notifications
     */
    protected transient ChangeEvent changeEvent;

    BorderLayout borderLayout1 = new BorderLayout();
    JPanel angleControlPanel = new JPanel();
    JPanel angleButtonPanel = new JPanel();
    JLabel jLabel1 = new JLabel();
    JButton xyBtn = new JButton();
    JButton xzBtn = new JButton();
    JButton yzBtn = new JButton();
    FlowLayout flowLayout2 = new FlowLayout();
    BorderLayout borderLayout2 = new BorderLayout();
    Border border1;

    /**
     * Exceptions from jbInit are only printed, so a failure leaves the panel partly built instead
     * of failing construction.
     */
    public AngleControlPanel() {
        try {
            jbInit();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    private void jbInit() throws Exception {
	border1 = BorderFactory.createEmptyBorder(5,5,5,5);
	this.setLayout(borderLayout1);
	jLabel1.setText("Plane:");
	xyBtn.setMargin(new Insets(2, 8, 2, 8));
	xyBtn.setText("XY");
	xyBtn.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
        		xyBtn_actionPerformed(e);
    		}
	});
	xzBtn.setMargin(new Insets(2, 8, 2, 8));
	xzBtn.setText("XZ");
	xzBtn.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
        		xzBtn_actionPerformed(e);
    		}
	});
	yzBtn.setMargin(new Insets(2, 8, 2, 8));
	yzBtn.setText("YZ");
	yzBtn.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
        		yzBtn_actionPerformed(e);
    		}
	});
	angleControlPanel.setLayout(borderLayout2);
	angleButtonPanel.setLayout(flowLayout2);
	// Changes made inside the inner control are passed on, so listeners of this panel see them
	// with this panel as the event source.
	angleControl.addChangeListener(new ChangeListener() {
	    public void stateChanged(ChangeEvent e) {
		angleControl_stateChanged(e);
	    }
	});
	angleControlPanel.setBorder(border1);
	this.add(angleControlPanel, BorderLayout.CENTER);
	this.add(angleButtonPanel, BorderLayout.SOUTH);
	angleButtonPanel.add(jLabel1, null);
	angleButtonPanel.add(xyBtn, null);
	angleButtonPanel.add(xzBtn, null);
	angleButtonPanel.add(yzBtn, null);
	angleControlPanel.add(angleControl, BorderLayout.CENTER);
    }

    /**
     * Each plane button sets a fixed pair of angles in radians and then notifies: XY is (0, PI/2),
     * XZ is (0, 0), YZ is (PI/2, 0).
     */
    void xyBtn_actionPerformed(ActionEvent e) {
	// Set angles for plane XY
	setAngles(new DPoint(0.0, Math.PI / 2));
	// Notify the new angles
	fireStateChanged();
    }

    void xzBtn_actionPerformed(ActionEvent e) {
	// Set angles for plane XZ
	setAngles(new DPoint(0.0, 0.0));
	// Notify the new angles
	fireStateChanged();
    }

    void yzBtn_actionPerformed(ActionEvent e) {
	// Set angles for plane YZ
	setAngles(new DPoint(Math.PI / 2, 0.0));
	// Notify the new angles
	fireStateChanged();
    }

    void angleControl_stateChanged(ChangeEvent e) {
	// Notify inner angles control changes
	fireStateChanged();
    }

    /**
     * Notify all listeners that have registered interest for
     * notification on this event type.
     */
    protected void fireStateChanged() {
      // Guaranteed to return a non-null array
      Object[] listeners = this.listenerList.getListenerList();
      // Process the listeners last to first, notifying
      // those that are interested in this event
      for (int i = listeners.length-2; i>=0; i-=2) {
          // The listener list stores class and listener in pairs, so even slots hold the class and
          // the next slot its listener; hence the step of two.
          if (listeners[i]==ChangeListener.class) {
             // One event is created on first use and reused for every later notification.
             if (changeEvent == null)
                 changeEvent = new ChangeEvent(this);
             ((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
          }
      }
    }

    /**
     * Returns the current angles values
     */
    public DPoint getAngles() {
	return angleControl.getAngles();
    }

    /**
     * Sets the current angles values
     */
    public void setAngles(DPoint angles) {
	// A null argument throws NullPointerException here.
	angleControl.setAngles(angles.x, angles.y);
    }

    /**
     * Sets angle control's visibility
     */
    public void setVisible(boolean aFlag) {
	super.setVisible(aFlag);
	// The inner control's visibility is kept in step with the panel.
	angleControl.setVisible(aFlag);		// Set angle control's visibility
    }

    /**
     * Returns true if angle control is in dragging state
     */
    public boolean isDragging() {
	return angleControl.isDragging();
    }

    /* Changes Listeners */
    /**
     * Add an object to the list of ChangeListeners.
     */
    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    /**
     * Remove an object from the list of ChangeListeners.
     */
    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }
}
