/*
 * Drives the battle command wheel through the emulator host, with the leader fighting alone. Each
 * test rebuilds a new game and scene 34's battle scene, runs BattleField.fight on its own thread
 * through Battles, and presses keys while waiting on method names in the threads' stacks. The
 * wheel's directions pick the commands: LEFT skills, RIGHT items, UP the shop and DOWN escape,
 * each confirmed with FIRE. Every test presses until its battle thread ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The command wheel's skill, item, shop and escape commands, with the leader fighting alone. */
public class BattleCommandsTest
{
  private Character leader;
  private Thread battle;

  @BeforeClass
  public static void startHost() {
    // Runs once per class: the idle host builds GameCore and reads the data files, and the tests
    // drive the battle themselves.
    Host.startIdle();
  }

  @Before
  public void newGameAgainstTheGuardian() {
    GameCore.resetGame();
    GameCore.scene = BattleScene.create(34, 240, 320);
    leader = GameCore.team.party[0];
    // Only the leader fights, so every command comes from his wheel and the outcome rests on his
    // stats.
    GameCore.team.party[1].inBattle = GameCore.team.party[2].inBattle = false;
    leader.defense = 1000;
    // The guardian's blows never land, so they seal no skills.
    leader.dodgeRate = 10000;
  }

  private void fight() {
    fight((short) 9);
  }

  private void fight(short monster) {
    battle = Battles.start(new short[] { monster });
    Host.waitForScreen("chooseBattleCommand");
  }

  private void command(int direction) {
    Host.press(direction);
    Host.press(Host.FIRE);
  }

  private void backAtTheWheel() {
    Host.waitFor("the wheel", new Host.Condition() {
      // The wheel's method stays on the stack under the windows it opens, so the check also
      // requires that no message, list or shop is open.
      public boolean met() {
        return Host.inScreen("chooseBattleCommand") && !Host.inScreen("showMessage")
            && !Host.inScreen("selectItemFromList") && !Host.inScreen("runDiscountShop");
      }
    });
  }

  /** Picks item id in the battle's item list. */
  private void useItem(int id) {
    command(Host.RIGHT);
    Host.waitForScreen("selectItemFromList");
    // The number of DOWN presses follows this listing's order, so it must match the list on
    // screen. An id that is not in it runs the index past the end and throws.
    Item[] items = GameCore.team.listItems(new int[] { 0, 2 }, false);
    for (int i = 0; items[i].itemId != id; i++) {
      Host.press(Host.DOWN);
    }
    Host.press(Host.FIRE);
  }

  private void winWithBlows() {
    // Blows of 99999 end the fight, and FIRE is pressed through the wheel, targets and messages
    // until the battle thread ends.
    leader.attackMin = leader.attackMax = 99999;
    Battles.pressUntilOver(battle, Host.FIRE);
  }

  @Test
  public void skillsCostTheirMpAndOneThatCannotBePaidIsRefusedAndCancelled() {
    leader.gainExp(100);
    assertTrue(leader.getSkills().length > 0);
    // The level-up refreshed the stats: the guardian's blows must miss again.
    leader.dodgeRate = 10000;
    leader.mp = 0;
    fight();
    command(Host.LEFT);
    Host.waitForScreen("selectItemFromList");
    Host.press(Host.FIRE);
    Host.waitForScreen("showMessage");
    assertEquals("真气不足", leader.message);
    Host.press(Host.FIRE);
    // FIRE closes the message, and the right soft key (the cancel bit) leaves the skill list.
    Host.press(Host.RIGHT_SOFT);
    backAtTheWheel();

    leader.mp = leader.maxMp;
    Item skill = leader.getSkills()[0];
    command(Host.LEFT);
    Host.press(Host.FIRE);
    Host.waitForScreen("selectTargets");
    Host.press(Host.FIRE);
    Host.waitFor("the skill", new Host.Condition() {
      public boolean met() {
        return leader.mp < leader.maxMp;
      }
    });
    // The cost is taken exactly once: a maxMp of 50 and a cost of 10 leave 40.
    assertEquals(leader.maxMp - leader.mpCost(skill), leader.mp);
    winWithBlows();
  }

  @Test
  public void ordinaryItemsUseTheTurnSpecialOnesDoNotAndTheyCurePoison() {
    GameCore.team.addItem(7, 1);
    leader.hp = 10;
    leader.status = Fighter.statusPoison;
    fight();
    useItem(7);
    backAtTheWheel();
    assertEquals(0, GameCore.team.countItems(7, 1, true));
    assertEquals(leader.maxHp, leader.hp);

    // 清心散 cures the poison when the turn's actions run.
    int cures = GameCore.team.countItems(6, 1, true);
    useItem(6);
    Host.waitFor("the cure", new Host.Condition() {
      public boolean met() {
        return leader.status == Fighter.statusNone;
      }
    });
    assertEquals(cures - 1, GameCore.team.countItems(6, 1, true));
    winWithBlows();
  }

  @Test
  public void theBattleShopSellsAtTheCardPriceAndOffersMoneyWhenShort() {
    // At rank 2, the shop's first item, id 7, is expected to cost 300 / 2 = 150 gold.
    GameCore.rank = 2;
    int gold = GameCore.team.gold;
    fight();
    command(Host.UP);
    Host.waitForScreen("runDiscountShop");
    Host.press(Host.FIRE);
    Host.waitForScreen("showItemTrade");
    Host.press(Host.FIRE);
    Host.waitFor("the purchase", new Host.Condition() {
      public boolean met() {
        return GameCore.team.countItems(7, 1, true) == 1;
      }
    });
    assertEquals(gold - 300 / 2, GameCore.team.gold);

    // With no gold the second purchase cannot be paid. The asserts require that saying yes to the
    // money offer changes neither the gold nor the count.
    GameCore.team.gold = 0;
    Host.waitFor("the shop", new Host.Condition() {
      public boolean met() {
        return !Host.inScreen("showItemTrade");
      }
    });
    Host.press(Host.FIRE);
    Host.waitForScreen("showItemTrade");
    Host.press(Host.FIRE);
    Host.answerYes();
    Host.waitFor("the shop", new Host.Condition() {
      public boolean met() {
        return !Host.inScreen("showItemTrade");
      }
    });
    assertEquals(1, GameCore.team.countItems(7, 1, true));
    assertEquals(0, GameCore.team.gold);
    Host.press(Host.RIGHT_SOFT);
    backAtTheWheel();
    winWithBlows();
  }

  @Test
  public void theSnakesBitePoisonsAndPoisonTakesATenthOfHpEachTurn() throws Exception {
    leader.dodgeRate = 0;
    // Every roll 0: the snake's bite lands and poisons.
    ScriptedRandom.use(new int[] { 0 });
    battle = Battles.start(new short[] { 2 });
    Host.pressUntil("the poison", Host.FIRE, new Host.Condition() {
      public boolean met() {
        return leader.status == Fighter.statusPoison;
      }
    });
    ScriptedRandom.use(null);
    Host.waitForScreen("chooseBattleCommand");
    // The two FIREs take the wheel's current command and then its target, so one turn runs.
    int hp = leader.hp;
    Host.press(Host.FIRE);
    Host.press(Host.FIRE);
    backAtTheWheel();
    // A bite does 1, or 2 when critical; the poison takes a tenth at the turn's start.
    assertTrue(hp - leader.hp >= leader.maxHp / 10 && leader.maxHp / 10 > 2);
    assertEquals(Fighter.statusPoison, leader.status);
    winWithBlows();
  }

  @Test
  public void aConfirmOnTheTargetWindowsFirstPollGoesBackToTheWheel() {
    fight();
    // Confirm mashed for a second lands, now and then, before the target window's first poll.
    long end = System.currentTimeMillis() + 1000;
    while (System.currentTimeMillis() < end) {
      // These calls go straight to the display with no wait between frames, so presses land at any
      // moment of a frame.
      GameCore.display.keyPressed(Host.FIRE);
    }
    GameCore.display.keyReleased(Host.FIRE);
    winWithBlows();
    assertNull(BattleField.instance);
  }

  @Test
  public void thePuppetMakesTheEscapeSure() {
    // One item 12 is added, and the escape must spend it.
    GameCore.team.addItem(12, 1);
    fight();
    command(Host.DOWN);
    Battles.pressUntilOver(battle, Host.FIRE);
    assertTrue(Battles.won);
    assertEquals(1, GameCore.escapeCount);
    assertEquals(1, GameCore.battleCount);
    assertEquals(0, GameCore.team.countItems(12, 1, true));
  }
}
