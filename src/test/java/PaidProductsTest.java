/*
 * Offers paid products through confirmUnlockItem, first with the default billing, where each one
 * is refused and changes nothing. Then, with a billing that always charges, each one takes effect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PaidProductsTest
{
  /**
   * Written by the offer thread and read only after that thread ends.
   */
  private boolean result;

  /** Offers product id through confirmUnlockItem, answers yes and dismisses the messages. */
  private boolean buy(final int id) {
    Thread offer = Host.play(new Runnable() {
      public void run() {
        result = GameScreens.confirmUnlockItem(GameCore.graphics, id);
      }
    });
    Host.waitForScreen("showTextChoice");
    Host.press(Host.LEFT_SOFT);
    // FIRE closes the messages that follow, until the offer's thread returns.
    Host.pressUntil("the offer to close", Host.FIRE, Host.ended(offer));
    return result;
  }

  @Test
  public void unpaidOffersFailAndPaidOnesTakeEffect() throws Exception {
    Host.startIdle();
    GameCore.resetGame();
    int gold = GameCore.team.gold;
    int[] products = { 0, 1, 3, 9, 10 };
    for (int i = 0; i < products.length; i++) {
      assertFalse(buy(products[i]));
    }
    assertEquals(1, GameCore.stage);
    assertEquals(gold, GameCore.team.gold);
    assertEquals(0, GameCore.eventStage);
    assertEquals(1, GameCore.rank);
    assertFalse(GameCore.bonusC);
    // Opening with create set to true makes an empty store if none exists, so zero records means
    // nothing was saved.
    assertEquals(0, RecordStore.openRecordStore("Save34", true).getNumRecords());

    SmsBilling.service = new SmsBilling() {
      public boolean charge(int id) {
        return true;
      }
    };
    assertTrue(buy(0));
    assertEquals(2, GameCore.stage);
    // Product 0 saves the game, leaving two records.
    assertEquals(2, RecordStore.openRecordStore("Save34", true).getNumRecords());
    assertTrue(buy(1));
    assertEquals(gold + 8800, GameCore.team.gold);
    assertTrue(buy(3));
    assertEquals(2, GameCore.eventStage);
    // Product 3 gives one of each of these items.
    int[] pieces = { 1, 19, 30, 36 };
    for (int i = 0; i < pieces.length; i++) {
      assertEquals(1, GameCore.team.countItems(pieces[i], 0, true));
    }
    assertTrue(buy(9));
    assertEquals(2, GameCore.rank);
    assertTrue(buy(10));
    assertTrue(GameCore.bonusC);
  }
}
