import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frames of an AnimatedSprite: one image holding square frames side by side, each as wide as
 * the image is tall.
 */
public class SpriteFrames
{
  public final Image image;
  public final int size;
  public final int count;

  public SpriteFrames(Image image) {
    this.image = image;
    size = image.getHeight();
    count = Math.max(1, image.getWidth() / size);
  }

  /** Draws frame with its bottom-left corner at (x, y). */
  public void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame) {
    g.drawRegion(image, (frame % count) * size, 0, size, size, Screen.flipMode(flipX, flipY), x, y, Graphics.BOTTOM | Graphics.LEFT);
  }
}
