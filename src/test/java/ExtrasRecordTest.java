/*
 * Checks that the extras in record 2 outlast a new game while the gold resets, and that loading
 * the placeholder record 1 starts a new game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExtrasRecordTest
{
  /**
   * Runs the new game or the load on its own thread and declines the money question with the right
   * soft key.
   */
  private static void newGameDecliningTheMoney(final boolean load) {
    Thread game = Host.play(new Runnable() {
      public void run() {
        if (load) {
          GameCore.loadGame();
        } else {
          GameCore.resetGame();
        }
      }
    });
    Host.waitForScreen("showTextChoice");
    Host.press(Host.RIGHT_SOFT);
    Host.finish(game);
  }

  @Test
  public void purchasesAndMoneySurviveANewGameAndThePlaceholderRecordResets() {
    Host.startIdle();
    GameCore.resetGame();
    int startingGold = GameCore.team.gold;
    GameCore.stage = 2;
    GameCore.rank = 2;
    GameCore.bonusC = true;
    GameCore.eventStage = 2;
    GameCore.savedGold = 900;
    GameCore.saveGame(2);
    GameCore.stage = 1;
    GameCore.rank = 1;
    GameCore.bonusC = false;
    GameCore.eventStage = 0;
    // These are cleared so the asserts pass only if the new game reads them back from record 2.
    GameCore.savedGold = 0;

    newGameDecliningTheMoney(false);
    assertEquals(2, GameCore.stage);
    assertEquals(2, GameCore.rank);
    assertTrue(GameCore.bonusC);
    assertEquals(2, GameCore.eventStage);
    assertEquals(900, GameCore.savedGold);
    assertEquals(startingGold, GameCore.team.gold);

    // Record 1 is the one-byte placeholder saveGame(2) wrote: loading starts a new game.
    GameCore.team.gold = 1;
    newGameDecliningTheMoney(true);
    assertEquals(startingGold, GameCore.team.gold);
    assertEquals(34, GameCore.sceneId);
  }
}
