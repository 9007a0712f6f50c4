/*
 * Starts a new game in scene 34 and steps the leader with the arrow keys, checking column, row and
 * facing after each run of presses. Five presses left from column 4 end at column 0, not at -1, so
 * the edge stops the leader while the facing still turns.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SceneWalkTest
{
  private static void assertLeader(int column, int row, int facing) {
    BattleScene.Leader leader = GameCore.scene.leader;
    assertEquals(column + "," + row + " facing " + facing, leader.column + "," + leader.row + " facing " + leader.facing);
  }

  @Test
  public void theLeaderWalksFourWaysAndStopsAtTheEdge() {
    Host.start(Host.LEFT_SOFT);
    Host.newGame();
    assertEquals(34, GameCore.sceneId);
    assertLeader(4, 10, 0);
    Host.press(Host.LEFT, 5);
    assertLeader(0, 10, 3);
    Host.press(Host.DOWN, 3);
    assertLeader(0, 12, 2);
    Host.press(Host.RIGHT);
    assertLeader(1, 12, 1);
    Host.press(Host.LEFT);
    Host.press(Host.UP);
    assertLeader(0, 11, 0);
  }
}
