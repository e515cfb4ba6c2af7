/**
 * Declares one callback, updateSlider, which receives a Slider.
 */
public interface AbstractObserver {
    public void updateSlider(Slider s);
}
