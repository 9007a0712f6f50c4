/*
 * Builds a game state by hand, saves it to slot 1, resets, loads it back and compares a one-line
 * text fingerprint of the state taken before and after. The leader's column, row and facing are
 * not in the fingerprint; they are read from GameCore's pending fields after the load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveLoadTest
{
  /**
   * Joins gold, party size, both bag lists, each member's stats and equipment slots 0 to 3 (-1 for
   * an empty slot), and the story counters into one string, so a single equality shows any field
   * that the save or the load lost.
   */
  private static String describe() {
    Inventory team = GameCore.team;
    StringBuffer s = new StringBuffer("gold " + team.gold + " party " + team.partyCount);
    Item[] bag = team.listEquipment(new int[] { 0, 1, 2, 3 });
    for (int i = 0; i < bag.length; i++) {
      s.append(" e").append(bag[i].itemId).append('x').append(bag[i].quantity);
    }
    bag = team.listItems(new int[] { 0, 1, 2, 3 }, true);
    for (int i = 0; i < bag.length; i++) {
      s.append(" i").append(bag[i].itemId).append('x').append(bag[i].quantity);
    }
    for (int i = 0; i < team.partyCount; i++) {
      Character hero = team.party[i];
      s.append(" | ").append(hero.name).append(" lv").append(hero.level).append(" exp").append(hero.exp)
          .append(" hp").append(hero.hp).append(" mp").append(hero.mp).append(" skills").append(hero.getSkills().length)
          .append(" fights ").append(hero.inBattle);
      for (int slot = 0; slot < 4; slot++) {
        s.append(" s").append(hero.getEquip(slot) == null ? -1 : hero.getEquip(slot).itemId);
      }
    }
    // The four counters are appended with no separator, so 5, 4, 3 and 2 read as 5432; the string
    // only has to match itself, never be parsed.
    s.append(" | favour ").append(GameCore.storyValues[17]).append(" counters ").append(GameCore.battleCount)
        .append(GameCore.escapeCount).append(GameCore.retryCount).append(GameCore.swordCount)
        .append(" scene ").append(GameCore.sceneId).append(" flying ").append(AnimatedSprite.travelMode);
    return s.toString();
  }

  @Test
  public void aSaveReadBackGivesTheSameGame() {
    Host.startIdle();
    GameCore.resetGame();
    GameCore.scene = BattleScene.create(34, 240, 320);
    // loadGame answers false here, before this test has saved anything.
    assertFalse(GameCore.loadGame());
    Character hero = GameCore.team.party[1];
    hero.gainExp(200);
    hero.hp = 3;
    hero.mp = 2;
    hero.inBattle = false;
    GameCore.team.addEquipment(19, 1);
    hero.setEquip(1, ItemData.createItem(0, 19));
    GameCore.team.addItem(13, 2);
    GameCore.team.gold = 4321;
    GameCore.storyValues[17] = 30;
    GameCore.battleCount = 5;
    GameCore.escapeCount = 4;
    GameCore.retryCount = 3;
    GameCore.swordCount = 2;
    AnimatedSprite.travelMode = 2;
    // These three values are not part of describe; after the load they are checked through
    // pendingX, pendingY and pendingFacing instead.
    GameCore.scene.leader.column = 3;
    GameCore.scene.leader.row = 6;
    GameCore.scene.leader.facing = 1;
    String saved = describe();
    GameCore.saveGame(1);

    // The reset in between makes the load, not leftover state, the source of every value compared
    // next.
    GameCore.resetGame();
    assertTrue(GameCore.loadGame());
    assertEquals(saved, describe());
    assertEquals(3, ((Integer) Host.get(GameCore.class, "pendingX")).intValue());
    assertEquals(6, ((Integer) Host.get(GameCore.class, "pendingY")).intValue());
    assertEquals(1, ((Integer) Host.get(GameCore.class, "pendingFacing")).intValue());
  }
}
