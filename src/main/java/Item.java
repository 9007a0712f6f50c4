/**
 * One record of equipment (kind 0), a consumable (kind 1) or a skill (kind 2). ItemData builds
 * items from its tables; Inventory.list* fills in the owned quantity.
 *
 * Battle use (for the battle code):
 * - Consumable, category 0 or 2: restores restoreHp / restoreMp / restoreRage (Character.useItem
 *   applies them, capped at the maxima). targetScope 2 applies it to every fighting member,
 *   otherwise to the user. special = true: it does not use the turn (特级药品不耗出手); otherwise
 *   it does (普通药品消耗出手). curesStatus = true: it clears the harmful Fighter.status. escape =
 *   true: the substitute puppet, the party escapes the battle for sure (替身傀儡战斗逃脱).
 *   usable = false: not usable in battle (Inventory.listItems(cats, false) leaves it out).
 * - Skill: costs mpCostPercent * maxMp / 100 + mpCostFlat MP (skillType 0) or rageCostPercent *
 *   maxRage / 100 + rageCostFlat rage (skillType 1); Character.payCost takes it. targetScope 0:
 *   hits a window of targetCount consecutive enemies (GameScreens.selectTargets(enemies,
 *   targetCount, true)), each for an attack roll (attackMin..attackMax) * power / 100 minus the
 *   target's defense. targetScope 2: heals every living fighting member by power HP.
 */
public class Item
{
  /** 0 equipment, 1 consumable, 2 skill. */
  public int kind;
  public int itemId;
  public String itemName;
  /** Tooltip; '|' breaks lines. */
  public String description;
  /** Buy price; shops charge price / GameCore.rank. */
  public int price;
  /** Sell price, half the buy price. */
  public int salePrice;
  /** Owned count, set by Inventory.listEquipment / listItems. */
  public int quantity;

  /** Equipment: slot 0 weapon, 1 armour, 2 head, 3 accessory. */
  public int slot;
  /** Weapon: 0 any hero may wield it, otherwise only the hero of kind weaponOwner. */
  public int weaponClass;
  public int weaponOwner;
  /** Equipment and consumable category 1 (manual): level needed to use it. */
  public int requiredLevel;
  /**
   * Stat bonus in the Character.getStats layout {attackMin, attackMax, maxHp, maxMp, defense,
   * critRate x100, dodgeRate x100}: while equipped (equipment), or for good once read (manual).
   */
  public int[] stats = new int[7];

  /**
   * Consumable: 0 restores a member, 1 manual (秘籍, needs requiredLevel), 2 battle-only item,
   * 3 cannot be used. Skill: 0 strike, 1 heal, 2 rage skill (the icon).
   */
  public int category;
  /** Consumable: usable in battle. */
  public boolean usable;
  /** 2 = the whole party (consumable and skill), 0 = one member / a window of enemies. */
  public int targetScope;
  public int restoreHp;
  public int restoreMp;
  public int restoreRage;
  /** Consumable: does not use the turn. */
  public boolean special;
  /** Consumable: clears the harmful status. */
  public boolean curesStatus;
  /** Consumable: sure escape from battle. */
  public boolean escape;

  /** Skill: 0 costs MP, 1 costs rage. */
  public int skillType;
  public int mpCostPercent;
  public int mpCostFlat;
  public int rageCostPercent;
  public int rageCostFlat;
  /** Skill: damage percent of an attack roll, or HP healed (targetScope 2). */
  public int power;
  /** Skill: width of the window of enemies hit. */
  public int targetCount;

  /**
   * Builds an item from an ItemData row {name, description, int[] values}. The values are, by
   * kind:
   * 0: price, slot, weaponClass, weaponOwner, requiredLevel, stats[0..6]
   * 1: price, category, targetScope, requiredLevel, usable (0/1), restoreHp, restoreMp,
   *    restoreRage, flags (1 special, 2 curesStatus, 4 escape), stats[0..6]
   * 2: price, category, skillType, mpCostPercent, mpCostFlat, rageCostPercent, rageCostFlat,
   *    power, targetCount, targetScope
   */
  public Item(int kind, int id, Object[] row)
  {
    this.kind = kind;
    itemId = id;
    itemName = (String) row[0];
    description = (String) row[1];
    int[] v = (int[]) row[2];
    price = v[0];
    salePrice = price / 2;
    if (kind == 0) {
      slot = v[1];
      weaponClass = v[2];
      weaponOwner = v[3];
      requiredLevel = v[4];
      System.arraycopy(v, 5, stats, 0, 7);
    } else if (kind == 1) {
      category = v[1];
      targetScope = v[2];
      requiredLevel = v[3];
      usable = v[4] != 0;
      restoreHp = v[5];
      restoreMp = v[6];
      restoreRage = v[7];
      special = (v[8] & 1) != 0;
      curesStatus = (v[8] & 2) != 0;
      escape = (v[8] & 4) != 0;
      System.arraycopy(v, 9, stats, 0, 7);
    } else {
      category = v[1];
      skillType = v[2];
      mpCostPercent = v[3];
      mpCostFlat = v[4];
      rageCostPercent = v[5];
      rageCostFlat = v[6];
      power = v[7];
      targetCount = v[8];
      targetScope = v[9];
    }
  }
}
