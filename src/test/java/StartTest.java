/*
 * Starts with the left soft key on the music prompt and checks that music is on, the title menu is
 * up, item 42 has a name and no error screen shows.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
  @Test
  public void musicYesThenTablesLoadedAndTitleMenu() {
    Host.start(Host.LEFT_SOFT);
    assertTrue(MathUtil.musicOn);
    assertTrue(Host.inScreen("runTitleMenu"));
    assertNotNull(ItemData.createItem(0, 42).itemName);
    assertFalse(Host.inScreen("showError"));
  }
}
