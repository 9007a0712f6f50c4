/*
 * Loading with no save shows a message and returns to the title menu. A new game that accepts
 * record 2's money then starts in scene 34 with that gold and the four heroes at full hp.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest
{
  @Test
  public void loadWithoutSaveThenNewGameInheritsTheFinishedGamesMoney() {
    Host.start(Host.LEFT_SOFT);
    // DOWN moves to load, the second entry.
    Host.press(Host.DOWN);
    Host.press(Host.FIRE);
    Host.waitForScreen("showMessage");
    Host.waitFor("the title menu again", new Host.Condition() {
      public boolean met() {
        return !Host.inScreen("showMessage") && Host.state() == 1;
      }
    });
    // A finished game left its money in record 2.
    GameCore.savedGold = 700;
    GameCore.saveGame(2);
    // UP goes back to new game.
    Host.press(Host.UP);
    Host.press(Host.FIRE);
    Host.answerYes();
    Host.waitFor("the scene", new Host.Condition() {
      public boolean met() {
        return Host.state() == 0;
      }
    });
    assertEquals(700, GameCore.team.gold);
    assertEquals(34, GameCore.sceneId);
    for (int i = 0; i < 4; i++) {
      assertSame(GameCore.heroes[i], GameCore.team.party[i]);
      assertTrue(GameCore.heroes[i].hp > 0);
      assertEquals(GameCore.heroes[i].maxHp, GameCore.heroes[i].hp);
    }
  }
}
