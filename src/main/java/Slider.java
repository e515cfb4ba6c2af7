/**
 * The concrete slider: setting its value notifies the observers.
 */
public class Slider extends AbstractSlider {
    private int value;

    public int getValue() { return value; }

    public void setValue(int v) {
        value = v;
        notifyObservers();
    }
}
