/*
 * Runs the title menu with the game.remote property set and collects every site address that the
 * emulator's message listener reports. The more-games entry must hand exactly one address, the
 * text with id 21, to the host, and the exit entry, once its choice is answered with the left soft
 * key, must hand a second one before the MIDlet ends.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class RemoteTest
{
  @Test
  public void moreGamesAndTheExitJumpHandTheSiteToTheHost() {
    final Vector urls = new Vector();
    Message.addListener(new MessageListener() {
      public void showMessage(int level, String title, String text, Throwable t) {
        // Only messages holding an address count, and only the text from its first http onward is
        // kept, so any wording before it is dropped.
        if (text.indexOf("http") >= 0) {
          urls.addElement(text.substring(text.indexOf("http")));
        }
      }
    });
    System.setProperty("game.remote", "true");
    Host.start(Host.LEFT_SOFT);
    Host.press(Host.DOWN, 3);
    Host.press(Host.FIRE);
    Host.waitFor("more games", new Host.Condition() {
      public boolean met() {
        return urls.size() == 1;
      }
    });
    assertEquals(MathUtil.textById((byte) 21), urls.elementAt(0));
    // The host did not ask to exit, so the menu goes on: exit asks about the site first.
    Host.press(Host.DOWN);
    Host.press(Host.FIRE);
    Host.waitForScreen("showTextChoice");
    Host.press(Host.LEFT_SOFT);
    Host.waitFor("the MIDlet to end", new Host.Condition() {
      public boolean met() {
        return GameMIDlet.instance == null;
      }
    });
    assertEquals(2, urls.size());
  }
}
