import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The party menu's four tabs, through GameScreens' own screens. */
public class PartyMenuTest
{
  private static Inventory team;

  /** Holds a tab key until the menu shows tab, as a player does. */
  private static void tab(int key, String tab) {
    GameCore.display.keyPressed(key);
    Host.waitForScreen(tab);
    GameCore.display.keyReleased(key);
    Host.pause(300);
    assertTrue(Host.inScreen(tab));
  }

  private static void back(final String screen) {
    Host.waitFor(screen, new Host.Condition() {
      public boolean met() {
        return Host.inScreen(screen) && !Host.inScreen("showMessage") && !Host.inScreen("showOptionMenu")
            && !Host.inScreen("showStatPanel") && !Host.inScreen("drawStatChange") && !Host.inScreen("showItemTrade")
            && !Host.inScreen("showTextChoice");
      }
    });
  }

  /** Moves the list's selection from the top to the entry of id in the list given. */
  private static void select(Item[] list, int id) {
    Host.press(Host.UP, 8);
    for (int i = 0; list[i].itemId != id; i++) {
      Host.press(Host.DOWN);
    }
  }

  private static Item[] items() {
    return team.listItems(new int[] { 0, 2, 1, 3 }, true);
  }

  @Test
  public void statsEquipItemsManualsSaleAndBattleOrder() {
    Host.startIdle();
    GameCore.resetGame();
    final BattleScene scene = BattleScene.create(34, 240, 320);
    GameCore.scene = scene;
    team = GameCore.team;
    Character leader = team.party[0];
    Character second = team.party[1];
    // The lists show the bag as it is when they open.
    team.addEquipment(19, 1);
    team.addItem(13, 1);
    team.addItem(70, 1);
    team.addEquipment(67, 1);
    // Level 6 teaches the leader two skills.
    leader.gainExp(80);
    Thread menu = Host.play(new Runnable() {
      public void run() {
        GameScreens.runPartyMenu(GameCore.graphics, scene);
      }
    });

    // Attributes: the detailed stats, which leave the stats as they were, then armour with its preview.
    int[] stats = leader.getStats();
    Host.waitForScreen("runAttributeTab");
    Host.press(Host.FIRE);
    Host.press(Host.FIRE);
    Host.waitForScreen("waitForConfirm");
    Host.press(Host.FIRE);
    back("runAttributeTab");
    assertArrayEquals(stats, leader.getStats());
    Item armour = ItemData.createItem(0, 19);
    int[] delta = leader.getEquipStatDelta(armour);
    Host.press(Host.FIRE);
    Host.press(Host.DOWN);
    Host.press(Host.FIRE);
    Host.waitForScreen("runEquipTab");
    Host.press(Host.DOWN);
    Host.press(Host.FIRE);
    Host.waitForScreen("showOptionMenu");
    Host.press(Host.DOWN);
    Host.press(Host.FIRE);
    Host.waitForScreen("waitForConfirm");
    Host.press(Host.FIRE);
    back("runEquipTab");
    assertEquals(19, leader.getEquip(1).itemId);
    int[] after = leader.getStats();
    for (int i = 0; i < 7; i++) {
      assertEquals(stats[i] + delta[i], after[i]);
    }
    Host.press(Host.RIGHT_SOFT);
    back("runAttributeTab");
    Host.press(Host.FIRE);
    Host.press(Host.DOWN, 2);
    Host.press(Host.FIRE);
    Host.waitForScreen("runSkillView");
    // The list holds the learned skills: moving down past them stops at the last.
    Host.press(Host.DOWN, leader.getSkills().length);
    assertEquals(leader.getSkills().length - 1, ((Integer) Host.get(GameScreens.class, "selectedIndex")).intValue());
    Host.press(Host.RIGHT_SOFT);
    back("runAttributeTab");

    // The equipment bag: view the artifact, then sell it.
    tab(Host.RIGHT, "runEquipmentTab");
    Item[] bag = team.listEquipment(new int[] { 0, 1, 2, 3 });
    select(bag, 67);
    Host.press(Host.FIRE);
    Host.press(Host.DOWN, 2);
    Host.press(Host.FIRE);
    Host.waitForScreen("runArtifactView");
    Host.press(Host.RIGHT_SOFT);
    back("runEquipmentTab");
    int gold = team.gold;
    Host.press(Host.FIRE);
    Host.press(Host.DOWN);
    Host.press(Host.FIRE);
    Host.waitForScreen("showItemTrade");
    Host.press(Host.FIRE);
    back("runEquipmentTab");
    assertEquals(0, team.countItems(67, 0, true));
    assertEquals(gold + ItemData.createItem(0, 67).salePrice, team.gold);

    // Items: a potion on one member, a party potion on all, a manual too early, a sale.
    tab(Host.RIGHT, "runItemTab");
    second.hp = 1;
    int potions = team.countItems(0, 1, true);
    select(items(), 0);
    Host.press(Host.FIRE);
    Host.press(Host.FIRE);
    Host.waitForScreen("pickPartyMember");
    Host.press(Host.DOWN);
    Host.press(Host.FIRE);
    Host.waitForScreen("waitForConfirm");
    Host.press(Host.FIRE);
    back("runItemTab");
    assertEquals(potions - 1, team.countItems(0, 1, true));
    assertTrue(second.hp > 1);

    leader.hp = second.hp = 1;
    select(items(), 13);
    Host.press(Host.FIRE);
    Host.press(Host.FIRE);
    Host.waitForScreen("waitForConfirm");
    Host.press(Host.FIRE);
    back("runItemTab");
    assertEquals(0, team.countItems(13, 1, true));
    assertTrue(leader.hp > 1 && second.hp > 1);

    Item manual = ItemData.createItem(1, 70);
    assertTrue(manual.requiredLevel > leader.level);
    select(items(), 70);
    Host.press(Host.FIRE);
    Host.press(Host.FIRE);
    Host.waitForScreen("pickPartyMember");
    Host.press(Host.FIRE);
    Host.waitForScreen("showMessage");
    assertEquals(manual.requiredLevel + "级才能修炼", leader.message);
    Host.press(Host.FIRE);
    back("runItemTab");
    assertEquals(1, team.countItems(70, 1, true));

    gold = team.gold;
    select(items(), 70);
    Host.press(Host.FIRE);
    Host.press(Host.DOWN);
    Host.press(Host.FIRE);
    Host.waitForScreen("showItemTrade");
    Host.press(Host.FIRE);
    back("runItemTab");
    assertEquals(0, team.countItems(70, 1, true));
    assertEquals(gold + manual.salePrice, team.gold);

    // Battle order: the leader stays, at most three fight, the fourth member waits for her offer.
    tab(Host.RIGHT, "runBattleOrderMenu");
    Host.press(Host.UP, 4);
    Host.press(Host.FIRE);
    Host.waitForScreen("showMessage");
    back("runBattleOrderMenu");
    Host.press(Host.DOWN);
    Host.press(Host.FIRE);
    assertEquals(false, second.inBattle);
    Host.press(Host.DOWN, 2);
    Host.press(Host.FIRE);
    Host.waitForScreen("showTextChoice");
    Host.press(Host.RIGHT_SOFT);
    back("runBattleOrderMenu");
    assertEquals(false, team.party[3].inBattle);
    GameCore.eventStage = 2;
    Host.press(Host.FIRE);
    assertEquals(true, team.party[3].inBattle);
    Host.press(Host.UP, 2);
    Host.press(Host.FIRE);
    Host.waitForScreen("showMessage");
    back("runBattleOrderMenu");
    assertEquals("true false true true", leader.inBattle + " " + second.inBattle + " " + team.party[2].inBattle + " " + team.party[3].inBattle);
    Host.press(Host.RIGHT_SOFT);
    Host.finish(menu);
  }
}
