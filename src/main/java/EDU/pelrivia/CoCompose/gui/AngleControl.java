package EDU.pelrivia.CoCompose.gui;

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
 * Rotation control: holds the view angles theta (about z) and phi (tilt about x) in radians, and
 * shows the three axes as ModelCanvas projects them. A horizontal drag turns theta, a vertical
 * drag phi; a change event is fired on every drag step and once more on release, when
 * isDragging() is false again. setAngles only stores the values, it does not fire.
 */
public class AngleControl extends JPanel
{
  /**
   * Radians per pixel of mouse movement.
   */
  private final static double STEP = 0.01;

  // The xy plane, the view ModelCanvas starts with.
  private double theta_ = 0.0;
  private double phi_ = Math.PI / 2;
  private boolean dragging_ = false;
  private int lastX_, lastY_;
  protected transient ChangeEvent changeEvent;

  public AngleControl()
  {
    setPreferredSize(new Dimension(150, 150));
    setBorder(BorderFactory.createLoweredBevelBorder());
    setBackground(Color.white);
    addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        dragging_ = true;
        lastX_ = e.getX();
        lastY_ = e.getY();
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
        if (!dragging_)
          return;
        theta_ += (e.getX() - lastX_) * STEP;
        phi_ += (e.getY() - lastY_) * STEP;
        lastX_ = e.getX();
        lastY_ = e.getY();
        repaint();
        fireStateChanged();
      }
    });
  }

  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    int cx = getWidth() / 2;
    int cy = getHeight() / 2;
    double len = Math.min(cx, cy) * 0.6;
    String[] names = {"X", "Y", "Z"};
    g.setColor(Color.black);
    for (int axis = 0; axis < 3; axis++)
    {
      double[] p = project(axis == 0 ? len : 0.0, axis == 1 ? len : 0.0, axis == 2 ? len : 0.0);
      g.drawLine(cx, cy, cx + (int) p[0], cy + (int) p[1]);
      g.drawString(names[axis], cx + (int) (p[0] * 1.25) - 3, cy + (int) (p[1] * 1.25) + 5);
    }
  }

  /**
   * Screen x and y of a model point, with the rotations of ModelCanvas.setViewAngles: first theta
   * about z, then phi about x.
   */
  private double[] project(double x, double y, double z)
  {
    double a = -theta_;
    double b = -phi_ + Math.PI / 2.0;
    double x1 = Math.cos(a) * x - Math.sin(a) * y;
    double y1 = Math.sin(a) * x + Math.cos(a) * y;
    return new double[] {x1, -Math.cos(b) * y1 - Math.sin(b) * z};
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

  /**
   * x is theta and y is phi, exactly as last set or dragged.
   */
  public DPoint getAngles()
  {
    return new DPoint(theta_, phi_);
  }

  public void setAngles(double theta, double phi)
  {
    theta_ = theta;
    phi_ = phi;
    repaint();
  }

  public boolean isDragging()
  {
    return dragging_;
  }
}
