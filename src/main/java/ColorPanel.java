/**
 * Marker type that adds nothing to AbstractObserver's updateSlider callback.
 */
public interface ColorPanel extends AbstractObserver {
}
