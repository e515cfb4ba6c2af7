package EDU.pelrivia.CoCompose.gui;

import EDU.auburn.VGJ.util.DDimension;
import EDU.auburn.VGJ.util.DPoint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Overview of a scrolled canvas: the whole content as a scaled-down rectangle and the visible port
 * as a smaller rectangle at the offset. Dragging with the mouse moves the port; a change event is
 * fired on every drag step and once more on release, when isDragging() is false again. The
 * setters only store and repaint, they do not fire.
 */
public class ViewportScroller extends JPanel
{
  private DDimension contentSize_ = new DDimension(0.0, 0.0);
  private DDimension portSize_ = new DDimension(0.0, 0.0);
  private DPoint offset_ = new DPoint(0.0, 0.0);
  private boolean dragging_ = false;
  private int pressX_, pressY_;
  private DPoint pressOffset_;
  protected transient ChangeEvent changeEvent;

  public ViewportScroller()
  {
    setPreferredSize(new Dimension(150, 150));
    setBorder(BorderFactory.createLoweredBevelBorder());
    setBackground(Color.white);
    addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        dragging_ = true;
        pressX_ = e.getX();
        pressY_ = e.getY();
        pressOffset_ = new DPoint(offset_.x, offset_.y);
      }

      public void mouseReleased(MouseEvent e)
      {
        if (dragging_)
        {
          dragging_ = false;
          fireStateChanged();
        }
      }
    });
    addMouseMotionListener(new MouseMotionAdapter()
    {
      public void mouseDragged(MouseEvent e)
      {
        double scale = getScale();
        if (!dragging_ || scale <= 0.0)
          return;
        setOffset(new DPoint(pressOffset_.x + (e.getX() - pressX_) / scale,
                             pressOffset_.y + (e.getY() - pressY_) / scale));
        fireStateChanged();
      }
    });
  }

  /**
   * Pixels of this overview per canvas pixel; 0 while the content is empty.
   */
  private double getScale()
  {
    if (contentSize_.width <= 0.0 || contentSize_.height <= 0.0)
      return 0.0;
    return Math.min((getWidth() - 4) / contentSize_.width, (getHeight() - 4) / contentSize_.height);
  }

  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    double scale = getScale();
    if (scale <= 0.0)
      return;
    g.setColor(Color.lightGray);
    g.fillRect(2, 2, (int) (contentSize_.width * scale), (int) (contentSize_.height * scale));
    g.setColor(Color.blue);
    g.drawRect(2 + (int) (offset_.x * scale), 2 + (int) (offset_.y * scale),
               (int) (portSize_.width * scale) - 1, (int) (portSize_.height * scale) - 1);
  }

  protected void fireStateChanged()
  {
    Object[] listeners = listenerList.getListenerList();
    for (int i = listeners.length - 2; i >= 0; i -= 2)
    {
      if (listeners[i] == ChangeListener.class)
      {
        if (changeEvent == null)
          changeEvent = new ChangeEvent(this);
        ((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
      }
    }
  }

  public void addChangeListener(ChangeListener l)
  {
    listenerList.add(ChangeListener.class, l);
  }

  public void removeChangeListener(ChangeListener l)
  {
    listenerList.remove(ChangeListener.class, l);
  }

  public DDimension getContentSize()
  {
    return contentSize_;
  }

  public void setContentSize(DDimension size)
  {
    contentSize_ = size;
    repaint();
  }

  public DDimension getPortSize()
  {
    return portSize_;
  }

  public void setPortSize(DDimension size)
  {
    portSize_ = size;
    repaint();
  }

  public boolean isDragging()
  {
    return dragging_;
  }

  public DPoint getOffset()
  {
    return offset_;
  }

  /**
   * Stores the offset clamped to 0 .. content - port on each axis, so the port stays inside the
   * content.
   */
  public void setOffset(DPoint offset)
  {
    offset_ = new DPoint(Math.max(0.0, Math.min(offset.x, contentSize_.width - portSize_.width)),
                         Math.max(0.0, Math.min(offset.y, contentSize_.height - portSize_.height)));
    repaint();
  }
}
