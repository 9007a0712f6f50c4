import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walks both scenes through every kind of event, as a player would, to the ending. */
public class SceneEventsTest
{
  private static void walk(int key, int times) {
    for (int i = 0; i < times; i++) {
      Host.press(key);
      Host.settle();
    }
  }

  /** Presses key where an event opens screen, waits for it and plays it back to the scene. */
  private static void event(int key, String screen) {
    Host.press(key);
    Host.waitForScreen(screen);
    Host.settle(screen.equals("runShopMenu") ? Host.RIGHT_SOFT : Host.FIRE);
  }

  @Test
  public void everyEventPlaysAndGivesTheWalkBackUpToTheEnding() {
    Host.start(Host.LEFT_SOFT);
    Host.newGame();
    GameCore.team.party[0].attackMin = GameCore.team.party[0].attackMax = 9999;
    walk(Host.LEFT, 3);
    event(Host.DOWN, "typewriterInBox");
    walk(Host.UP, 2);
    walk(Host.RIGHT, 1);
    walk(Host.UP, 1);
    event(Host.FIRE, "showPagedText");
    walk(Host.LEFT, 1);
    walk(Host.UP, 7);
    event(Host.FIRE, "runShopMenu");
    walk(Host.RIGHT, 4);
    walk(Host.DOWN, 2);
    event(Host.FIRE, "typewriterText");
    walk(Host.RIGHT, 3);
    walk(Host.UP, 2);
    event(Host.FIRE, "runShopMenu");
    walk(Host.DOWN, 5);
    walk(Host.LEFT, 1);
    event(Host.FIRE, "showMessage");
    walk(Host.DOWN, 1);
    walk(Host.LEFT, 4);
    walk(Host.UP, 8);
    event(Host.UP, "showChapterTitle");
    assertEquals(35, GameCore.sceneId);
    walk(Host.RIGHT, 4);
    event(Host.UP, "typewriterInBox");
    walk(Host.LEFT, 5);
    walk(Host.UP, 1);
    event(Host.UP, "chooseBattleCommand");
    assertEquals(1, GameCore.battleCount);
    walk(Host.UP, 4);
    walk(Host.RIGHT, 5);
    walk(Host.UP, 1);
    event(Host.FIRE, "showArtifact");
    walk(Host.LEFT, 4);
    walk(Host.UP, 3);
    int gold = GameCore.team.gold;
    Host.press(Host.UP);
    Host.waitForScreen("showEnding");
    // The credits read no keys for over a minute; a key pressed then does not end the last text's wait.
    Host.press(Host.FIRE);
    Host.waitFor("the last text", 120000, new Host.Condition() {
      public boolean met() {
        return Host.inScreen("waitForInput");
      }
    });
    Host.pause(500);
    assertTrue(Host.inScreen("waitForInput"));
    Host.press(Host.FIRE);
    Host.waitForScreen("runTitleMenu");
    assertEquals(gold, GameCore.savedGold);
  }
}
