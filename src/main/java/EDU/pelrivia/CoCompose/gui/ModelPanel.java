package EDU.pelrivia.CoCompose.gui;

import EDU.auburn.VGJ.util.DDimension;
import EDU.auburn.VGJ.util.DPoint;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A convenience JPanel subclass that provides scrolling controls 
 * for an underlying ModelCanvas.
 */
public class ModelPanel extends JPanel {

	// the fraction of the viewport size that is scrolled by one block
	// increment of the scrollbar
	private static final double PAGE_FRACTION = 0.25;

	private double xoffset_ = 0;

	private double yoffset_ = 0;

	private DDimension portSize_;

	private DDimension contentSize_;

	private ModelCanvas modelCanvas_;

	private boolean dontFireEvent_;

	protected transient ChangeEvent changeEvent;

	JPanel labelPanel = new JPanel();

	BorderLayout borderLayout1 = new BorderLayout();

	JLabel label = new JLabel();

	FlowLayout flowLayout1 = new FlowLayout();

	JPanel canvasPanel = new JPanel();

	BorderLayout borderLayout2 = new BorderLayout();

	JScrollBar vScrollBar = new JScrollBar();

	JPanel bottomPanel = new JPanel();

	BorderLayout borderLayout3 = new BorderLayout();

	JScrollBar hScrollBar = new JScrollBar();

	JPanel fillerPanel = new JPanel();

	/**
	 * Constructor
	 */
	public ModelPanel(ModelCanvas modelCanvas) {
		modelCanvas_ = modelCanvas;
		// Init failures are only printed, so the panel may be left partly built.
		try {
			jbInit();
			mInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Constructor
	 */
	public ModelPanel() {
		this(new ModelCanvas());
	}

	/**
	 * Component initialization
	 */
	private void jbInit() throws Exception {
		this.setLayout(borderLayout1);
		labelPanel.setLayout(flowLayout1);
		flowLayout1.setAlignment(FlowLayout.LEFT);
		canvasPanel.setLayout(borderLayout2);
		bottomPanel.setLayout(borderLayout3);
		hScrollBar.setOrientation(JScrollBar.HORIZONTAL);
		hScrollBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				hScrollBar_adjustmentValueChanged(e);
			}
		});
		// The filler fills the corner under the vertical bar, beside the horizontal bar.
		fillerPanel.setMinimumSize(new Dimension(16, 16));
		fillerPanel.setPreferredSize(new Dimension(16, 16));
		canvasPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		modelCanvas_.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				modelCanvas__stateChanged(e);
			}
		});
		modelCanvas_.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				modelCanvas__propertyChange(e);
			}
		});
		vScrollBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				vScrollBar_adjustmentValueChanged(e);
			}
		});
		label.setText(" ");
		this.add(labelPanel, BorderLayout.NORTH);
		labelPanel.add(label, null);
		this.add(canvasPanel, BorderLayout.CENTER);
		canvasPanel.add(vScrollBar, BorderLayout.EAST);
		canvasPanel.add(bottomPanel, BorderLayout.SOUTH);
		bottomPanel.add(hScrollBar, BorderLayout.CENTER);
		bottomPanel.add(fillerPanel, BorderLayout.EAST);
	}

	/**
	 * Finish initialization
	 */
	private void mInit() {
		canvasPanel.add(modelCanvas_, BorderLayout.CENTER);
	}

	void modelCanvas__stateChanged(ChangeEvent e) {
		// Reconfigure the scrollbars before notifying, so listeners see the new sizes and offset.
		configure();
		fireStateChanged();
	}

	void modelCanvas__propertyChange(PropertyChangeEvent e) {
		// Only the "Label" property is used, and its new value must be a String.
		if (e.getPropertyName().equals("Label")) {
			label.setText((String) e.getNewValue());
		}
	}

	void hScrollBar_adjustmentValueChanged(AdjustmentEvent e) {
		xoffset_ = hScrollBar.getValue();
		modelCanvas_.setOffset(xoffset_, yoffset_, true);
		if (!dontFireEvent_)
			fireStateChanged();
	}

	void vScrollBar_adjustmentValueChanged(AdjustmentEvent e) {
		yoffset_ = vScrollBar.getValue();
		modelCanvas_.setOffset(xoffset_, yoffset_, true);
		if (!dontFireEvent_)
			fireStateChanged();
	}

	protected void configure() {
		Dimension tmpD = modelCanvas_.getSize();
		portSize_ = new DDimension(tmpD.width, tmpD.height);
		contentSize_ = modelCanvas_.getContentSize();
		DPoint tmpdim = modelCanvas_.getOffset();
		xoffset_ = tmpdim.x;
		yoffset_ = tmpdim.y;

		// Extent is the viewport size and maximum is the content size. The double values are
		// truncated to int.
		hScrollBar.setValues((int) xoffset_, (int) portSize_.width, 0,
				(int) contentSize_.width);
		vScrollBar.setValues((int) yoffset_, (int) portSize_.height, 0,
				(int) contentSize_.height);

		// One block scrolls a quarter of the viewport, with a floor of 1 so a zero-sized canvas
		// still scrolls. For example, a width of 400 gives 100.
		double pageh = Math.max((portSize_.width) * PAGE_FRACTION, 1.0);
		double pagev = Math.max((portSize_.height) * PAGE_FRACTION, 1.0);

		hScrollBar.setBlockIncrement((int) pageh);
		vScrollBar.setBlockIncrement((int) pagev);
	}

	protected void fireStateChanged() {
		Object[] listeners = listenerList.getListenerList();
		// The listener list holds (class, listener) pairs, so step by two from the end. A single
		// ChangeEvent is created lazily and reused for every notification.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChangeListener.class) {
				if (changeEvent == null)
					changeEvent = new ChangeEvent(this);
				((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
			}
		}
	}

	/**
	 * Returns the size of the viewport, resp. the size of the drawing
	 * canvas.
	 */
	public DDimension getPortSize() {
		// portSize_ and contentSize_ stay null until configure has run, which happens on the
		// canvas's first state change. A copy is returned.
		return new DDimension(portSize_.width, portSize_.height);
	}

	/**
	 * Returns the content size for the current graph, i.e. the
	 * minimum size of the drawing canvas used for the current
	 * layout.
	 */
	public DDimension getContentSize() {
		return new DDimension(contentSize_.width, contentSize_.height);
	}

	/** 
	  * Returns the offset of the model canvas.
	  */
	public DPoint getOffset() {
		return new DPoint(xoffset_, yoffset_);
	}

	/**
	  * Scrolls the model canvas to the indicated position.
	  */
	public void scrollTo(double x, double y) {
		if (x < 0.0)
			x = 0.0;
		if (y < 0.0)
			y = 0.0;
		// The position is clamped to the bar's maximum, the content size that configure set, less
		// the visible amount, so the canvas stops where the bars stop.
		if (x > hScrollBar.getMaximum() - hScrollBar.getVisibleAmount())
			x = hScrollBar.getMaximum() - hScrollBar.getVisibleAmount();
		if (y > vScrollBar.getMaximum() - vScrollBar.getVisibleAmount())
			y = vScrollBar.getMaximum() - vScrollBar.getVisibleAmount();

		xoffset_ = x;
		yoffset_ = y;
		// Suppress change events while both scrollbars are set from code. Each setValue runs its
		// adjustment listener, which would otherwise fire a state change once per bar.
		dontFireEvent_ = true;
		hScrollBar.setValue((int) x);
		vScrollBar.setValue((int) y);
		dontFireEvent_ = false;
		// The canvas offset is set once here, after both bars have moved, using the clamped x and
		// y.
		modelCanvas_.setOffset(x, y, true);
	}

	/**
	  Register a changelistener with this ModelPanel. This listener
	  will be notified with a ChangeEvent when the contents of
	  the panel change.<BR>
	*/
	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	/**
	 * Unregisters a changelistener from this ModelPanel.
	 */
	public void removeChangeListener(ChangeListener l) {
		listenerList.remove(ChangeListener.class, l);
	}

}
