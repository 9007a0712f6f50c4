/**
 * Any combatant, hero or monster: HP, MP, rage, combat stats and the target mark of
 * GameScreens.selectTargets.
 */
public class Fighter
{
  /** No harmful status. */
  public static final int statusNone = 0;
  /** Poisoned (中毒): the battle takes HP each turn until cured. */
  public static final int statusPoison = 1;
  /** Sealed (封穴): cannot cast skills (Character.canUse mode 2 refuses). */
  public static final int statusSealed = 2;

  public String name = "";
  public int hp;
  public int mp;
  public int maxHp = 1;
  public int maxMp = 1;
  public int rage;
  /** Inside the target window while the player picks targets. */
  public boolean selected;
  /** Hero role 0..3 (portrait, weapon line, favour). */
  public int kind;
  public int level;
  public int attackMin;
  public int attackMax;
  public int defense;
  /** Percent x100 (1000 = 10%). */
  public int critRate;
  /** Percent x100. */
  public int dodgeRate;
  /** Harmful status, statusNone, statusPoison or statusSealed; cure items and clearStatus remove it. */
  public int status;

  /** Removes the harmful status. */
  public void clearStatus()
  {
    status = statusNone;
  }
}
