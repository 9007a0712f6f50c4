/** Starts battles as a scene's encounter does and plays them with keys. */
public class Battles
{
  public static boolean won;

  /** Starts the fight on a thread of its own. */
  public static Thread start(final short[] monsters) {
    return Host.play(new Runnable() {
      public void run() {
        won = BattleField.fight(monsters, 1);
      }
    });
  }

  /** Presses key until the battle ends. */
  public static void pressUntilOver(Thread battle, int key) {
    Host.pressUntil("the battle to end", key, Host.ended(battle));
  }
}
