/*
 * Opens the help and about texts from the title menu and closes each with the right soft key, then
 * starts a new game by wrapping down from about. It waits for state 0 with a team in place before
 * checking that the game begins in scene 34.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TitleMenuTest
{
  @Test
  public void helpAndAboutOpenAndCloseAndTheListWrapsToNewGame() {
    Host.start(Host.LEFT_SOFT);
    Host.press(Host.DOWN, 2);
    Host.press(Host.FIRE);
    Host.waitForScreen("showScrollText");
    // DOWN scrolls the text, and the right soft key still closes it at once.
    Host.press(Host.DOWN);
    Host.press(Host.RIGHT_SOFT);
    assertFalse(Host.inScreen("showScrollText"));
    Host.press(Host.RIGHT);
    Host.press(Host.FIRE);
    Host.waitForScreen("showScrollText");
    Host.press(Host.RIGHT_SOFT);
    assertFalse(Host.inScreen("showScrollText"));
    // About is entry 4 of 5: two steps down wrap round to new game.
    Host.press(Host.DOWN, 2);
    Host.press(Host.FIRE);
    Host.waitFor("a new game", new Host.Condition() {
      public boolean met() {
        return Host.state() == 0 && GameCore.team != null;
      }
    });
    assertEquals(34, GameCore.sceneId);
  }
}
