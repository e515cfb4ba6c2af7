/**
 * A raw camera frame: 3 bytes R, G, B per pixel when rgb is set, else 1 grey byte per pixel,
 * row by row.
 */
public class RawImage {
    private int width, height;
    private byte[] imageData;
    private boolean rgb;

    public RawImage(int width, int height, byte[] imageData, boolean rgb) {
        this.width = width;
        this.height = height;
        this.imageData = imageData;
        this.rgb = rgb;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public byte[] getImageData() { return imageData; }
    public boolean getRgb() { return rgb; }
}
