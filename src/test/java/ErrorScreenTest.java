/*
 * Creating a missing image shows the error screen. FIRE and then the left soft key leave it, and
 * createImage returns null.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ErrorScreenTest
{
  /**
   * Only a null shows that the load ran.
   */
  private Object image = "unset";

  @Test
  public void missingImageShowsOneErrorScreenThatLeftSoftKeyLeaves() {
    Host.startIdle();
    Thread load = Host.play(new Runnable() {
      public void run() {
        image = GameCore.createImage("/u_missing.png");
      }
    });
    Host.waitForScreen("showError");
    Host.press(Host.FIRE);
    Host.press(Host.LEFT_SOFT);
    Host.finish(load);
    assertNull(image);
  }
}
