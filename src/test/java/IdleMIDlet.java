import javax.microedition.midlet.MIDlet;

/** A MIDlet that starts nothing, so that a test can drive GameCore and GameScreens itself. */
public class IdleMIDlet extends MIDlet
{
  static volatile boolean started = false;

  protected void startApp() {
    started = true;
  }

  protected void pauseApp() {}

  protected void destroyApp(boolean unconditional) {}
}
