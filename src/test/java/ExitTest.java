/*
 * UP on the title menu's first entry wraps to exit, and FIRE on it must end the MIDlet.
 */
import org.junit.Test;

public class ExitTest
{
  @Test
  public void upFromTheFirstEntryWrapsToExitWhichEndsTheMidlet() {
    Host.start(Host.LEFT_SOFT);
    Host.press(Host.UP);
    Host.press(Host.FIRE);
    Host.waitFor("the MIDlet to end", new Host.Condition() {
      public boolean met() {
        return GameMIDlet.instance == null;
      }
    });
  }
}
