import java.io.DataInputStream;
import java.io.IOException;

/**
 * A playable hero, one record of /MateData.bin. Stats follow from level, equipment and manual
 * bonuses (refreshStats). Equipped items are out of the bag: equipping takes one copy from
 * GameCore.team, unequipping puts it back.
 */
public class Character extends Fighter
{
  /** Exp gathered towards the next level, which needs GameCore.expTable[level]. */
  public int exp;
  public int maxRage = 100;
  /** Takes part in battles (at most three; kind 0 always). */
  public boolean inBattle;
  /** Battle action state; -1 after an item was used from the menu. */
  public int actionState;
  /** Result of the last canUse / useItem, shown by the menus. */
  public String message = "";
  /** From /MateData.bin; 0 marks a hero that has not joined yet (GameCore sets locked). */
  public int tier;
  public boolean locked;
  /** Set to have the next refreshStats restore HP and MP to full. */
  public boolean needsRefresh;
  /** Set to 300 by GameCore.applyRules in hard mode; the model does not read it. */
  public int durability;

  /** Stats at level 1, gain per level and manual bonuses, all in the getStats layout. */
  int[] base = new int[7];
  int[] growth = new int[7];
  int[] bonus = new int[7];
  /** Equipped items by slot (0 weapon, 1 armour, 2 head, 3 accessory). */
  Item[] equip = new Item[4];

  /**
   * Record layout: UTF name, byte kind, byte tier, short level, int exp, short maxRage,
   * 7 shorts base stats, 7 shorts growth per level (both in the getStats layout), 4 shorts
   * equipment ids by slot (-1 none), boolean inBattle. Rereading resets the hero completely
   * and leaves HP and MP full.
   */
  public void readFrom(DataInputStream in) throws IOException
  {
    name = in.readUTF();
    kind = in.readByte();
    tier = in.readByte();
    level = in.readShort();
    exp = in.readInt();
    maxRage = in.readShort();
    for (int i = 0; i < 7; i++) {
      base[i] = in.readShort();
    }
    for (int i = 0; i < 7; i++) {
      growth[i] = in.readShort();
    }
    for (int i = 0; i < 4; i++) {
      equip[i] = ItemData.createItem(0, in.readShort());
    }
    inBattle = in.readBoolean();
    bonus = new int[7];
    locked = false;
    rage = 0;
    actionState = 0;
    durability = 0;
    message = "";
    clearStatus();
    needsRefresh = true;
    refreshStats();
  }

  /** {attackMin, attackMax, maxHp, maxMp, defense, critRate x100, dodgeRate x100}, a new array. */
  public int[] getStats()
  {
    return statsWith(-1, null);
  }

  /** The stats with item in slot (slot -1: as equipped now). */
  private int[] statsWith(int slot, Item item)
  {
    int[] s = new int[7];
    for (int i = 0; i < 7; i++) {
      s[i] = base[i] + growth[i] * (level - 1) + bonus[i];
    }
    for (int k = 0; k < equip.length; k++) {
      Item e = k == slot ? item : equip[k];
      if (e != null) {
        for (int i = 0; i < 7; i++) {
          s[i] += e.stats[i];
        }
      }
    }
    return s;
  }

  /**
   * Recomputes the stats from level, equipment and manuals. HP and MP are kept within the new
   * maxima, or filled when needsRefresh is set (which it clears).
   */
  public void refreshStats()
  {
    int[] s = getStats();
    attackMin = s[0];
    attackMax = Math.max(s[0], s[1]);
    maxHp = Math.max(1, s[2]);
    maxMp = Math.max(1, s[3]);
    defense = s[4];
    critRate = s[5];
    dodgeRate = s[6];
    if (needsRefresh) {
      hp = maxHp;
      mp = maxMp;
      needsRefresh = false;
    }
    hp = Math.min(hp, maxHp);
    mp = Math.min(mp, maxMp);
    rage = Math.min(rage, maxRage);
  }

  /**
   * Adds exp and raises the level while it reaches GameCore.expTable[level] (the excess carries
   * over; level 99 is the last). A level-up refreshes the stats and fills HP and MP.
   *
   * @return true if the hero gained a level
   */
  public boolean gainExp(int amount)
  {
    int[] table = GameCore.expTable;
    int last = table.length - 1;
    boolean up = false;
    exp += amount;
    while (level < last && exp >= table[level]) {
      exp -= table[level];
      level++;
      up = true;
    }
    if (level >= last) {
      exp = Math.min(exp, table[last]);
    }
    if (up) {
      needsRefresh = true;
      refreshStats();
    }
    return up;
  }

  public Item getEquip(int slot)
  {
    return equip[slot];
  }

  /**
   * Equips item in slot, or unequips with null. The old item goes back to GameCore.team's bag,
   * the new one is taken out of it.
   */
  public void setEquip(int slot, Item item)
  {
    Inventory team = GameCore.team;
    if (equip[slot] != null) {
      team.storeEquipment(equip[slot].itemId, 1);
    }
    equip[slot] = item;
    if (item != null) {
      team.removeEquipment(item.itemId, 1);
    }
    refreshStats();
  }

  /** Bag equipment for slot that this hero can wear, without copies of current. */
  public Item[] getEquipCandidates(Item current, int slot)
  {
    Item[] bag = GameCore.team.listEquipment(new int[] { slot });
    Item[] found = new Item[bag.length];
    int n = 0;
    for (int i = 0; i < bag.length; i++) {
      if (wearError(bag[i]) == null && (current == null || bag[i].itemId != current.itemId)) {
        found[n++] = bag[i];
      }
    }
    Item[] result = new Item[n];
    System.arraycopy(found, 0, result, 0, n);
    return result;
  }

  /** Stat change if item replaced the equipment in its slot, in the getStats layout. */
  public int[] getEquipStatDelta(Item item)
  {
    int[] now = getStats();
    int[] with = statsWith(item.slot, item);
    for (int i = 0; i < 7; i++) {
      with[i] -= now[i];
    }
    return with;
  }

  /** Why this hero cannot wear item, or null if it can. */
  private String wearError(Item item)
  {
    if (item.kind != 0) {
      return "不是装备";
    }
    if (level < item.requiredLevel) {
      return item.requiredLevel + "级才能装备";
    }
    if (item.slot == 0 && item.weaponClass != 0 && item.weaponOwner != kind) {
      return name + "不能使用此武器";
    }
    return null;
  }

  /**
   * Whether the hero can use item: mode 0 equip it, 1 use the consumable on himself, 2 cast
   * the skill. On failure the message says why.
   */
  public boolean canUse(int mode, Item item)
  {
    String error = null;
    if (mode == 0) {
      error = wearError(item);
    } else if (mode == 1) {
      if (item.category == 1) {
        if (level < item.requiredLevel) {
          error = item.requiredLevel + "级才能修炼";
        }
      } else if (item.category == 0 || item.category == 2) {
        boolean needed = item.escape
            || (item.curesStatus && status != statusNone)
            || (item.restoreHp > 0 && hp < maxHp)
            || (item.restoreMp > 0 && mp < maxMp)
            || (item.restoreRage > 0 && rage < maxRage);
        if (!needed) {
          error = name + "不需要使用";
        }
      } else {
        error = "当前物品不能用";
      }
    } else if (mode == 2) {
      if (status == statusSealed) {
        error = "穴道被封,无法施展";
      } else if (item.skillType == 0 && mp < mpCost(item)) {
        error = "真气不足";
      } else if (item.skillType == 1 && rage < rageCost(item)) {
        error = "怒气不足";
      }
    } else {
      error = "不能使用";
    }
    if (error != null) {
      message = error;
      return false;
    }
    return true;
  }

  /** MP a skill costs this hero. */
  public int mpCost(Item skill)
  {
    return skill.skillType == 0 ? skill.mpCostPercent * maxMp / 100 + skill.mpCostFlat : 0;
  }

  /** Rage a skill costs this hero. */
  public int rageCost(Item skill)
  {
    return skill.skillType == 1 ? skill.rageCostPercent * maxRage / 100 + skill.rageCostFlat : 0;
  }

  /** Takes the MP or rage of a skill that canUse(2, skill) allowed. */
  public void payCost(Item skill)
  {
    mp = Math.max(0, mp - mpCost(skill));
    rage = Math.max(0, rage - rageCost(skill));
  }

  /**
   * Applies a consumable to this hero: restores HP/MP/rage and cures the status (category 0
   * and 2), or adds a manual's bonus for good (category 1). The caller removes the item from
   * the team; the message describes the result.
   */
  public void useItem(Inventory team, Item item)
  {
    if (item.category == 1) {
      StringBuffer gains = new StringBuffer();
      String[] labels = { "攻击", "攻击", "生命", "真气", "防御", "暴击", "闪避" };
      for (int i = 0; i < 7; i++) {
        bonus[i] += item.stats[i];
        // attackMin and attackMax rise together, so attack is named once.
        if (item.stats[i] != 0 && i != 1) {
          gains.append('|').append(labels[i]).append('+').append(i >= 5 ? item.stats[i] / 100 : item.stats[i]);
        }
      }
      refreshStats();
      message = name + "修炼" + item.itemName + gains.toString();
      return;
    }
    hp = Math.min(maxHp, hp + item.restoreHp);
    mp = Math.min(maxMp, mp + item.restoreMp);
    rage = Math.min(maxRage, rage + item.restoreRage);
    if (item.curesStatus) {
      clearStatus();
    }
    message = name + "使用了" + item.itemName;
  }

  /**
   * Learned skills: the ids of GameCore.skillLookup[kind][0..level], as new Items without
   * nulls, in the order learned.
   */
  public Item[] getSkills()
  {
    short[] row = kind >= 0 && kind < GameCore.skillLookup.length ? GameCore.skillLookup[kind] : new short[0];
    int last = Math.min(level, row.length - 1);
    Item[] found = new Item[last + 1 > 0 ? last + 1 : 0];
    int n = 0;
    for (int lv = 0; lv <= last; lv++) {
      if (row[lv] >= 0) {
        Item skill = ItemData.createItem(2, row[lv]);
        if (skill != null) {
          found[n++] = skill;
        }
      }
    }
    Item[] result = new Item[n];
    System.arraycopy(found, 0, result, 0, n);
    return result;
  }
}
