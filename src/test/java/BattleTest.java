/*
 * Plays whole battles through the emulator host and checks what they leave behind. It covers
 * rewards and level-ups after wins, where a defeat returns to, and monster records read through a
 * stream that skips less than asked. Battles run on their own thread, and FIRE is pressed until
 * that thread ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest
{
  @BeforeClass
  public static void startHost() {
    Host.startIdle();
  }

  @Test
  public void attacksWinGoldAndExperienceDoubledOnlyWithTheProductAndLevelUpsTeachSkills() {
    GameCore.resetGame();
    GameCore.scene = BattleScene.create(34, 240, 320);
    Character leader = GameCore.team.party[0];
    int gold = GameCore.team.gold;
    Thread battle = Battles.start(new short[] { 0 });
    Host.waitForScreen("chooseBattleCommand");
    Battles.pressUntilOver(battle, Host.FIRE);
    assertTrue(Battles.won);
    assertNull(BattleField.instance);
    assertEquals(1, GameCore.battleCount);
    // At stage 1, monster 0 gives 15 gold and 3 experience.
    assertEquals(gold + 15, GameCore.team.gold);
    assertEquals(3, leader.exp);

    // Stage 2 is what paid product 0 sets; with it, the same monster gives 6 experience.
    GameCore.stage = 2;
    battle = Battles.start(new short[] { 0 });
    Battles.pressUntilOver(battle, Host.FIRE);
    // 3 + 6 passes the 8 that level 1 needs.
    assertEquals(2, leader.level);
    // 3 + 6 = 9, less the 8 that level 1 needs, leaves 1.
    assertEquals(1, leader.exp);

    // A 魔教护法 gives 60 experience: the leader climbs levels and learns his first skills.
    leader.attackMin = leader.attackMax = 5000;
    int level = leader.level;
    int skills = leader.getSkills().length;
    battle = Battles.start(new short[] { 9 });
    Battles.pressUntilOver(battle, Host.FIRE);
    assertTrue(leader.level > level);
    assertTrue(leader.getSkills().length > skills);
  }

  @Test
  public void monstersHurtTheHeroesAndDefeatGoesBackToTheSaveOrToTheTitle() {
    GameCore.resetGame();
    GameCore.scene = BattleScene.create(34, 240, 320);
    Character leader = GameCore.team.party[0];
    leader.attackMin = leader.attackMax = 1;
    leader.hp = 1;
    GameCore.team.party[1].inBattle = GameCore.team.party[2].inBattle = false;
    Thread battle = Battles.start(new short[] { 10 });
    // Alone, with 1 hp and blows of 1, the leader loses to monster 10; with no save, the game goes
    // back to the title menu, state 1.
    Battles.pressUntilOver(battle, Host.FIRE);
    assertFalse(Battles.won);
    assertEquals(1, Host.state());

    GameCore.resetGame();
    GameCore.scene = BattleScene.create(34, 240, 320);
    // With record 1 saved, a defeat goes back to the save: the scene state 0, one retry, and the
    // leader's hp full as it was saved.
    GameCore.saveGame(1);
    GameCore.team.party[0].attackMin = GameCore.team.party[0].attackMax = 1;
    GameCore.team.party[0].hp = 1;
    GameCore.team.party[1].inBattle = GameCore.team.party[2].inBattle = false;
    battle = Battles.start(new short[] { 10 });
    Battles.pressUntilOver(battle, Host.FIRE);
    assertFalse(Battles.won);
    assertEquals(0, Host.state());
    assertEquals(1, GameCore.retryCount);
    assertEquals(GameCore.team.party[0].maxHp, GameCore.team.party[0].hp);
  }

  @Test
  public void monstersAfterSkippedRecordsReadRightWhenTheStreamSkipsLessThanAsked() throws Exception {
    // The game's classes again, in a loader whose resource streams skip one byte a call, as a
    // stream may.
    URL[] code = { GameCore.class.getProtectionDomain().getCodeSource().getLocation(),
        Image.class.getProtectionDomain().getCodeSource().getLocation(),
        ConnectionNotFoundException.class.getProtectionDomain().getCodeSource().getLocation() };
    // A null parent makes this loader define GameCore and the game's other classes afresh, apart
    // from the test's own copies.
    ClassLoader stingy = new URLClassLoader(code, null) {
      public InputStream getResourceAsStream(String name) {
        return new FilterInputStream(super.getResourceAsStream(name)) {
          public long skip(long n) throws IOException {
            return super.skip(Math.min(n, 1));
          }
        };
      }
    };
    Class core = stingy.loadClass("GameCore");
    // The fresh class takes its monster offsets from the test's GameCore, so both read the same
    // records.
    core.getField("monsterOffsets").set(null, GameCore.monsterOffsets);
    // Ids 3, 9 and 10 leave records between them that must be skipped.
    short[] wanted = { 3, 9, 10 };
    Object[] read = (Object[]) core.getMethod("loadMonsters", short[].class).invoke(null, wanted);
    Monster[] expected = GameCore.loadMonsters(wanted);
    for (int i = 0; i < wanted.length; i++) {
      // The returned array is indexed by monster id. Its fields are read by reflection, since its
      // classes are not the test's.
      Object monster = read[wanted[i]];
      assertEquals(expected[wanted[i]].name, monster.getClass().getField("name").get(monster));
      assertEquals(expected[wanted[i]].maxHp, monster.getClass().getField("maxHp").get(monster));
    }
  }
}
