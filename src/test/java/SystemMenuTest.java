/*
 * Opens the system menu in a new game and walks its entries from the top: the first entry answered
 * yes, each offer declined and then refused once stage or rank is set, and music turned off. It
 * then flies with key 9, saves, moves and lands, and loads, checking that the flying state and
 * position come back, and finally returns to the title, where a new game starts afresh.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SystemMenuTest
{
  /**
   * The menu counts as back only when no message or choice dialog is drawn over it.
   */
  private static void menuBack() {
    Host.waitFor("the system menu", new Host.Condition() {
      public boolean met() {
        return Host.inScreen("runSystemMenu") && !Host.inScreen("showMessage") && !Host.inScreen("showTextChoice");
      }
    });
  }

  /** Chooses the current entry, which makes an offer, and says no to it. */
  private static void declineOffer() {
    Host.press(Host.FIRE);
    Host.waitForScreen("showTextChoice");
    Host.press(Host.RIGHT_SOFT);
    menuBack();
  }

  /** Chooses the current entry of a product already bought: it is refused without an offer. */
  private static void refused() {
    Host.press(Host.FIRE);
    Host.waitForScreen("showMessage");
    assertFalse(Host.inScreen("showTextChoice"));
    menuBack();
  }

  @Test
  public void offersSaveLoadWithFlyingMusicAndBackToTheTitle() throws Exception {
    Host.start(Host.LEFT_SOFT);
    Host.newGame();
    Host.press(Host.LEFT_SOFT);
    Host.waitForScreen("runSystemMenu");
    Host.press(Host.FIRE);
    Host.answerYes();
    menuBack();
    // The first entry, answered yes, leaves the Save34 record store with no records.
    assertEquals(0, RecordStore.openRecordStore("Save34", true).getNumRecords());
    Host.press(Host.DOWN, 2);
    declineOffer();
    // Setting stage 2 makes the same entry refuse at once, with no offer, as for a product already
    // bought.
    GameCore.stage = 2;
    refused();
    Host.press(Host.DOWN);
    declineOffer();
    Host.press(Host.DOWN);
    declineOffer();
    GameCore.rank = 2;
    refused();
    Host.press(Host.DOWN);
    Host.press(Host.FIRE);
    Host.settle();
    assertFalse(MathUtil.musicOn);

    // Key 9 starts flying: travelMode becomes 2 and the leader's mode 8.
    Host.press(Host.NUM9);
    assertEquals(2, AnimatedSprite.travelMode);
    assertEquals(8, GameCore.scene.leader.mode);
    // One step left from column 4 puts the leader at 3,10, the place that the later load restores.
    Host.press(Host.LEFT);
    GameCore.bonusC = true;
    Host.press(Host.LEFT_SOFT);
    Host.press(Host.FIRE);
    Host.waitForScreen("showConfirm");
    Host.press(Host.FIRE);
    Host.settle();
    Host.press(Host.NUM9);
    // Key 9 again and two steps right land the leader and move it, so the load below has a changed
    // position and travel mode to put back.
    Host.press(Host.RIGHT, 2);
    assertEquals(0, AnimatedSprite.travelMode);

    Host.press(Host.LEFT_SOFT);
    Host.press(Host.DOWN);
    Host.press(Host.FIRE);
    Host.waitForScreen("showConfirm");
    Host.press(Host.FIRE);
    Host.settle();
    BattleScene.Leader leader = GameCore.scene.leader;
    assertEquals("3,10 mode 8 phase 2", leader.column + "," + leader.row + " mode " + leader.mode + " phase " + leader.phase);
    assertEquals(2, AnimatedSprite.travelMode);

    Inventory team = GameCore.team;
    Host.press(Host.LEFT_SOFT);
    Host.press(Host.UP);
    Host.press(Host.FIRE);
    Host.waitForScreen("showConfirm");
    Host.press(Host.FIRE);
    Host.waitForScreen("runTitleMenu");
    Host.press(Host.FIRE);
    Host.settle();
    // A new game from the title replaces the team object and puts the leader back at 4,10 in mode
    // 0 in scene 34.
    assertNotSame(team, GameCore.team);
    assertEquals(34, GameCore.sceneId);
    assertEquals("4,10 mode 0", GameCore.scene.leader.column + "," + GameCore.scene.leader.row + " mode " + GameCore.scene.leader.mode);
  }
}
