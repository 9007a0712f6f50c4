/*
 * Drives shop 20's menu on its own thread and checks gold and bag after each purchase and upgrade,
 * with ScriptedRandom fixing the upgrade dice so each outcome is forced in turn. Every check comes
 * after back, which waits until the menu is showing with no dialog over it, so the values read are
 * settled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Shop 20 (goods, artifact and weapon upgrade) through GameScreens' shop screens. */
public class ShopTest
{
  private static Inventory team;

  /**
   * Host.inScreen can report the menu while a dialog is open over it, so each dialog's name must
   * be absent as well.
   */
  private static void back(final String screen) {
    Host.waitFor(screen, new Host.Condition() {
      public boolean met() {
        return Host.inScreen(screen) && !Host.inScreen("showMessage") && !Host.inScreen("showItemTrade")
            && !Host.inScreen("showTextChoice") && !Host.inScreen("runArtifactView") && !Host.inScreen("runWeaponUpgrade");
      }
    });
  }

  /** Upgrades the leader's weapon id with the dice given, from the shop's menu. */
  private static void upgrade(int weapon, int[] dice) throws Exception {
    Character leader = team.party[0];
    // A negative id equips nothing, so the upgrade runs on whatever slot 0 already holds.
    if (weapon >= 0) {
      team.addEquipment(weapon, 1);
      leader.setEquip(0, ItemData.createItem(0, weapon));
    }
    ScriptedRandom.use(dice);
    Host.press(Host.DOWN, 2);
    Host.press(Host.FIRE);
    Host.waitForScreen("runWeaponUpgrade");
    Host.press(Host.FIRE);
    // The upgrade shows its result over more than one screen, so FIRE is pressed until the upgrade
    // screen has closed.
    Host.pressUntil("the upgrade to close", Host.FIRE, new Host.Condition() {
      public boolean met() {
        return !Host.inScreen("runWeaponUpgrade");
      }
    });
    back("runShopMenu");
  }

  @Test
  public void buyingCountsTheCardPriceMoneyAndTheArtifactAndTheUpgradeHasThreeOutcomes() throws Exception {
    Host.startIdle();
    GameCore.resetGame();
    final BattleScene scene = BattleScene.create(34, 240, 320);
    GameCore.scene = scene;
    team = GameCore.team;
    GameCore.rank = 2;
    team.gold = 10000;
    Item sword = ItemData.createItem(0, GameCore.shopTable[20][1][0]);
    int owned = team.countItems(sword.itemId, 0, true);
    Host.play(new Runnable() {
      public void run() {
        GameScreens.runShopMenu(GameCore.graphics, 20, scene);
      }
    });
    Host.waitForScreen("showOptionMenu");
    Host.press(Host.FIRE);
    Host.waitForScreen("runShopItemList");
    Host.press(Host.FIRE);
    Host.waitForScreen("showItemTrade");
    // DOWN raises the quantity from one to two before FIRE confirms the trade.
    Host.press(Host.DOWN);
    Host.press(Host.FIRE);
    back("runShopItemList");
    assertEquals(owned + 2, team.countItems(sword.itemId, 0, true));
    // Each sword costs price / 2 with integer division: a price of 75 would take 2 * 37 = 74 gold.
    assertEquals(10000 - 2 * (sword.price / 2), team.gold);

    // Full: the dialog says so and closes before it opens.
    team.addEquipment(sword.itemId, Inventory.maxStack);
    owned = team.countItems(sword.itemId, 0, true);
    Host.press(Host.FIRE);
    Host.waitForScreen("showMessage");
    back("runShopItemList");
    assertEquals(owned, team.countItems(sword.itemId, 0, true));

    // Short of money: the money offer, unpaid, buys nothing.
    team.removeEquipment(sword.itemId, 5);
    owned = team.countItems(sword.itemId, 0, true);
    team.gold = 0;
    Host.press(Host.FIRE);
    Host.waitForScreen("showItemTrade");
    Host.press(Host.FIRE);
    // The yes answer takes the money offer, which the billing service declines, so gold stays 0
    // and no sword arrives.
    Host.answerYes();
    back("runShopItemList");
    assertEquals(owned, team.countItems(sword.itemId, 0, true));
    assertEquals(0, team.gold);

    // The shop's artifact, bought, counts one sword.
    Host.press(Host.RIGHT_SOFT);
    back("runShopMenu");
    team.gold = 100000;
    Host.press(Host.DOWN);
    Host.press(Host.FIRE);
    Host.waitForScreen("runArtifactView");
    Host.press(Host.FIRE);
    Host.waitForScreen("showItemTrade");
    Host.press(Host.FIRE);
    back("runShopMenu");
    assertEquals(1, team.countItems(GameCore.shopTable[20][0][1], 0, true));
    // Buying the artifact also raises swordCount to 1.
    assertEquals(1, GameCore.swordCount);
    team.gold = 100000;

    // Tier 1 succeeds, tier 2 drops a tier, tier 1 breaks into 仙掌棒, each for 200 gold.
    upgrade(1, new int[] { 0 });
    assertNull(team.party[0].getEquip(0));
    assertEquals(100000 - 200, team.gold);
    assertEquals(1, team.countItems(2, 0, true));
    // ScriptedRandom hands out its values in order and wraps round, so { 0 } answers 0 to every
    // roll and { 99, 0 } answers 99 first.
    upgrade(2, new int[] { 99, 0 });
    assertEquals(1, team.countItems(1, 0, true));
    upgrade(1, new int[] { 99, 99 });
    assertEquals(1, team.countItems(42, 0, true));
    // No weapon, and a weapon off the upgrade lines, cost nothing.
    upgrade(-1, new int[] { 0 });
    upgrade(42, new int[] { 0 });
    // Five upgrades ran, but only the first three charged 200 each, so 600 gold is gone in all.
    assertEquals(100000 - 600, team.gold);
  }
}
