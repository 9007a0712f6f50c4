/*
 * The right soft key at the music question turns music off and reaches the title menu.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MusicOffTest
{
  @Test
  public void rightSoftKeyAnswersNo() {
    Host.start(Host.RIGHT_SOFT);
    assertFalse(MathUtil.musicOn);
    assertTrue(Host.inScreen("runTitleMenu"));
  }
}
