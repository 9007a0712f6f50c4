import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It shows GameCore's Screen and starts the game thread once; the
 * game thread itself ends the MIDlet through destroyApp when the player exits.
 */
public class GameMIDlet extends MIDlet
{
  public static GameMIDlet instance;
  private Thread gameThread;

  public GameMIDlet() {
    instance = this;
  }

  protected void startApp() {
    GameCore core = GameCore.getInstance();
    Display.getDisplay(this).setCurrent(GameCore.display);
    if (gameThread == null) {
      gameThread = new Thread(core);
      gameThread.start();
    }
  }

  protected void pauseApp() {}

  protected void destroyApp(boolean unconditional) {
    MathUtil.stopMusic();
    notifyDestroyed();
  }
}
