import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The Canvas the MIDlet shows. Everything is drawn into one 240x320 back buffer, whose Graphics
 * getGraphics returns, and flush shows it. Keys arrive as bits: UP 1, RIGHT 4, DOWN 16, LEFT 64,
 * FIRE 256, key 9 512, right soft key 2048, left soft key 4096, key 5 8192.
 */
public class Screen extends Canvas
{
  public static Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public static int lineHeight = menuFont.getHeight() + 2;
  /** Bits pressed since the last poll or clear; pollKeys moves them into pressed. */
  private static int latched = 0;
  private static int pressed = 0;
  private static int held = 0;
  private final Image buffer = Image.createImage(240, 320);
  private final Graphics bufferGraphics = buffer.getGraphics();

  public Screen() {
    setFullScreenMode(true);
  }

  public Graphics getGraphics() {
    return bufferGraphics;
  }

  public void flush() {
    repaint();
    serviceRepaints();
  }

  protected void paint(Graphics g) {
    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  public void drawRegion(Image src, int sx, int sy, int w, int h, int transform, int dx, int dy, int anchor) {
    // A gauge or bar fill can be 0 pixels wide, which drawRegion refuses.
    if (w > 0 && h > 0) {
      bufferGraphics.drawRegion(src, sx, sy, w, h, transform, dx, dy, anchor);
    }
  }

  public void drawTransformed(Image img, int x, int y, int transform, int anchor) {
    drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
  }

  /**
   * Draws one line in g's colour. VCENTER, which drawString refuses, centres on the font height;
   * an axis the anchor leaves out defaults to LEFT or TOP.
   */
  public void drawText(Graphics g, String s, int x, int y, int anchor) {
    int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
    int v = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= g.getFont().getHeight() / 2;
      v = Graphics.TOP;
    }
    g.drawString(s, x, y, (h == 0 ? Graphics.LEFT : h) | (v == 0 ? Graphics.TOP : v));
  }

  public static void setClip(Graphics g, int x, int y, int w, int h) {
    g.setClip(x, y, w, h);
  }

  public static void resetClip(Graphics g) {
    g.setClip(0, 0, 240, 320);
  }

  /**
   * Returns the Sprite transform: TRANS_MIRROR mirrors left-right, TRANS_MIRROR_ROT180 flips
   * top-bottom, and the two together give TRANS_ROT180.
   */
  public static int flipMode(boolean mirrorX, boolean mirrorY) {
    return (mirrorX ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE) | (mirrorY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
  }

  protected void keyPressed(int keyCode) {
    int bit = toBit(keyCode);
    latched |= bit;
    held |= bit;
  }

  protected void keyReleased(int keyCode) {
    held &= ~toBit(keyCode);
  }

  private int toBit(int keyCode) {
    switch (keyCode) {
    case KEY_NUM5:
      return 8192;
    case KEY_NUM9:
      return 512;
    case -6: case -21:
      return 4096;
    case -7: case -22:
      return 2048;
    }
    int action = 0;
    try {
      action = getGameAction(keyCode);
    } catch (IllegalArgumentException e) {
      return 0;
    }
    switch (action) {
    case UP:
      return 1;
    case RIGHT:
      return 4;
    case DOWN:
      return 16;
    case LEFT:
      return 64;
    case FIRE:
      return 256;
    }
    return 0;
  }

  /** Takes the keys pressed since the last poll or clear as this frame's snapshot. */
  public static void pollKeys() {
    pressed = latched;
    latched = 0;
  }

  /**
   * Ends a frame's key queries: drops the presses no poll has taken yet, so a wait that begins
   * with it starts fresh. The snapshot of the last poll stays readable until the next poll.
   */
  public static void clearKeys() {
    latched = 0;
  }

  public static void resetKeys() {
    latched = 0;
    pressed = 0;
  }

  public static boolean isKeyPressed(int mask) {
    return (pressed & mask) != 0;
  }

  public static boolean keyHeld(int mask) {
    return (held & mask) != 0;
  }

  public static boolean confirmPressed() {
    return isKeyPressed(12544);
  }

  public static boolean cancelPressed() {
    return isKeyPressed(2048);
  }

  public static boolean altPressed() {
    return isKeyPressed(4096);
  }

  public static boolean isInputPressed() {
    return pressed != 0;
  }
}
