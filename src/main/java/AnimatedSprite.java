import javax.microedition.lcdui.Graphics;

/**
 * A sprite loaded from "/<name>.png": a strip of square frames, played in a loop (animation 0) or
 * held on one frame (any other animation). Its layout position is the bottom centre.
 */
public class AnimatedSprite
{
  /** The leader's travel mode, saved with the game: 2 is flying. */
  public static int travelMode = 0;
  public SpriteFrames frames;
  public boolean mirrored = false;
  private int animation = 0;
  private int frame = 0;
  private int x;
  private int y;

  public AnimatedSprite(String name, int variant, boolean loop) {
    frames = new SpriteFrames(GameCore.loadImageIndexed("/" + name + ".png", variant));
  }

  public AnimatedSprite copy() {
    AnimatedSprite sprite = new AnimatedSprite();
    sprite.frames = frames;
    return sprite;
  }

  private AnimatedSprite() {}

  /** Starts the animation from its first frame at (x, y). */
  public void setLayout(int animation, boolean b1, boolean b2, boolean b3, boolean b4, int x, int y) {
    this.animation = animation;
    frame = 0;
    this.x = x;
    this.y = y;
  }

  public void setFrame(int animation, int frame) {
    this.animation = animation;
    this.frame = frame;
  }

  public void draw(Graphics g, int dx, int dy) {
    if (frames != null) {
      frames.drawFrame(g, x + dx - frames.size / 2, y + dy, mirrored, false, frame);
    }
  }

  public void update() {
    if (animation == 0 && frames != null) {
      frame = (frame + 1) % frames.count;
    }
  }

  public void release() {
    frames = null;
  }
}
