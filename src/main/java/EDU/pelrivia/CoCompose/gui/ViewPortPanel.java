/*
 * Holds a ViewportScroller above a Center button and passes size and offset calls straight through
 * to it. Change events from the scroller and presses of Center are re-sent to this panel's
 * ChangeListeners as a ChangeEvent whose source is this panel, so listeners register here rather
 * than on the scroller. Center sets the offset so that the port sits in the middle of the content.
 */
package EDU.pelrivia.CoCompose.gui;

import EDU.auburn.VGJ.util.DDimension;
import EDU.auburn.VGJ.util.DPoint;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ViewPortPanel extends JPanel
{
   /**
    * The wrapped control; the size, offset and dragging accessors below delegate to it.
    */
   private ViewportScroller portScroller = new ViewportScroller();
   /**
    * One event shared by all notifications, created on first use; transient so it is not
    * serialized with the panel.
    */
   protected transient ChangeEvent changeEvent;
   ImageIcon centerIcon = new ImageIcon("images/center.gif");
   JPanel portScrollerPanel = new JPanel();
   BorderLayout borderLayout1 = new BorderLayout();
   JPanel portButtonPanel = new JPanel();
   JButton centerBtn = new JButton();
   FlowLayout flowLayout1 = new FlowLayout();
   FlowLayout flowLayout2 = new FlowLayout();

   public ViewPortPanel()
   {
      try
      {
	 jbInit();
      }
      catch (Exception e)
      {
	 e.printStackTrace();
      }
   }

   private void jbInit() throws Exception
   {
      this.setLayout(borderLayout1);
      centerBtn.setIcon(centerIcon);
      centerBtn.setText("Center");
      centerBtn.addActionListener(new ActionListener()
	 {
	    public void actionPerformed(ActionEvent e)
	    {
	       centerBtn_actionPerformed(e);
	    }
	 });
      portScrollerPanel.setLayout(flowLayout1);
      portButtonPanel.setLayout(flowLayout2);
      portScroller.addChangeListener(new ChangeListener()
      {
	 public void stateChanged(ChangeEvent e)
	 {
	    portScroller_stateChanged(e);
	 }
      });
      this.add(portScrollerPanel, BorderLayout.CENTER);
      this.add(portButtonPanel, BorderLayout.SOUTH);
      portButtonPanel.add(centerBtn, null);
      portScrollerPanel.add(portScroller, null);
   }

   /**
    * Computes the offset that centers the port. With content 1000x800 and port 400x300, x =
    * (1000-400)/2 = 300 and y = (800-300)/2 = 250. A port larger than the content gives a negative
    * offset.
    */
   void centerBtn_actionPerformed(ActionEvent e)
   {
      DDimension port_dim = getPortSize();
      DDimension cont_dim = getContentSize();
      double x = (cont_dim.width - port_dim.width)/ 2.0;
      double y = (cont_dim.height - port_dim.height)/ 2.0;
      setOffset(new DPoint(x,y));
      fireStateChanged();
   }

   /**
    * Re-sends each scroller change to this panel's listeners, with this panel as the source.
    */
   void portScroller_stateChanged(ChangeEvent e)
   {
      fireStateChanged();
   }

   /**
    * Sends the shared ChangeEvent to each registered ChangeListener, the last added first.
    */
   protected void fireStateChanged()
   {
     // Guaranteed to return a non-null array
     Object[] listeners = listenerList.getListenerList();
     // Process the listeners last to first, notifying
     // those that are interested in this event

     for (int i = listeners.length-2; i>=0; i-=2)
     {
       // The listener list stores pairs of (class, listener), so the loop steps by two from the
       // last pair. The class sits at i and its listener at i+1.
       if (listeners[i]==ChangeListener.class)
       {
         // Lazily create the event:
         if (changeEvent == null)
           changeEvent = new ChangeEvent(this);
         ((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
       }
     }
   }

   public void setVisible(boolean aFlag)
   {
      // Shows or hides the scroller together with the panel.
      super.setVisible(aFlag);
      portScroller.setVisible(aFlag);
   }

   /**
    * The scroller's component size, as opposed to getPortSize, which asks the scroller for its
    * port as a DDimension.
    */
   public Dimension getPortScrollerSize()
   {
      return portScroller.getSize();
   }

   public void setPortScrollerSize(Dimension size)
   {
      portScroller.setSize(size);
   }

   public DDimension getContentSize()
   {
      return portScroller.getContentSize();
   }

   public void setContentSize(DDimension size)
   {
      portScroller.setContentSize(size);
   }

   public DDimension getPortSize()
   {
      return portScroller.getPortSize();
   }

   public void setPortSize(DDimension size)
   {
      portScroller.setPortSize(size);
   }

   public boolean isDragging()
   {
      return portScroller.isDragging();
   }

   public DPoint getOffset()
   {
      return portScroller.getOffset();
   }

   public void setOffset(DPoint offset)
   {
      portScroller.setOffset(offset);
   }

   /**
    * Adds a ChangeListener to this panel.
    */
   public void addChangeListener(ChangeListener l)
   {
      // Stored in the panel's own listener list, which fireStateChanged reads.
      listenerList.add(ChangeListener.class, l);
   }

   public void removeChangeListener(ChangeListener l)
   {
      listenerList.remove(ChangeListener.class, l);
   }

}
