import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The player's team (GameCore.team): gold, the party and the bag. The bag counts equipment and
 * consumables by id (ids below maxId, at most maxStack of each). Equipped items are not in the
 * bag (see Character.setEquip).
 */
public class Inventory extends TeamState
{
  public static final int maxStack = 99;
  private static final int maxId = 256;

  public int gold;
  /** The heroes (GameCore.heroes[0..3]); party[0..partyCount) have joined. */
  public Character[] party = new Character[0];
  public int partyCount;
  /** Owned counts, [0][id] equipment, [1][id] consumables. */
  private int[][] counts = new int[2][maxId];

  /**
   * Kind 0 equipment, 1 consumable. Selling: the owned count. Buying: how many more can be held
   * (0 when full).
   */
  public int countItems(int id, int kind, boolean isSell)
  {
    int owned = count(kind, id);
    return isSell ? owned : maxStack - owned;
  }

  private int count(int kind, int id)
  {
    return id >= 0 && id < maxId ? counts[kind][id] : 0;
  }

  /** Changes an owned count, kept within 0..maxStack. */
  private void change(int kind, int id, int qty)
  {
    if (id >= 0 && id < maxId) {
      counts[kind][id] = Math.max(0, Math.min(maxStack, counts[kind][id] + qty));
    }
  }

  /** Adds consumables. */
  public void addItem(int id, int qty)
  {
    change(1, id, qty);
  }

  public void removeItem(int id, int qty)
  {
    change(1, id, -qty);
  }

  /**
   * Adds equipment the team obtains. Each artifact (an id in GameCore.artifactGroups) adds one
   * to GameCore.swordCount.
   */
  public void addEquipment(int id, int qty)
  {
    if (isArtifact(id)) {
      GameCore.swordCount += qty;
    }
    change(0, id, qty);
  }

  /** Whether id is in one of the artifact groups 1.. of GameCore.artifactGroups. */
  private static boolean isArtifact(int id)
  {
    for (int g = 1; g < GameCore.artifactGroups.length; g++) {
      for (int k = 0; k < GameCore.artifactGroups[g].length; k++) {
        if (GameCore.artifactGroups[g][k] == id) {
          return true;
        }
      }
    }
    return false;
  }

  /** Puts equipment back into the bag without counting it as obtained (unequipping). */
  void storeEquipment(int id, int qty)
  {
    change(0, id, qty);
  }

  public void removeEquipment(int id, int qty)
  {
    change(0, id, -qty);
  }

  /** Owned equipment of those slots, slot by slot in the given order, each by id, with quantity. */
  public Item[] listEquipment(int[] slots)
  {
    return list(0, slots, true);
  }

  /**
   * Owned consumables of those categories, category by category in the given order, each by id,
   * with quantity. all = false leaves out items not usable in battle (Item.usable).
   */
  public Item[] listItems(int[] categories, boolean all)
  {
    return list(1, categories, all);
  }

  private Item[] list(int kind, int[] groups, boolean all)
  {
    Item[] found = new Item[maxId];
    int n = 0;
    for (int g = 0; g < groups.length; g++) {
      for (int id = 0; id < maxId; id++) {
        if (counts[kind][id] > 0) {
          Item item = ItemData.createItem(kind, id);
          if (item != null && (kind == 0 ? item.slot : item.category) == groups[g] && (all || item.usable)) {
            item.quantity = counts[kind][id];
            found[n++] = item;
          }
        }
      }
    }
    Item[] result = new Item[n];
    System.arraycopy(found, 0, result, 0, n);
    return result;
  }

  /** The joined members that take part in battles, null for the others. */
  protected Fighter[] fighters()
  {
    Fighter[] result = new Fighter[partyCount];
    for (int i = 0; i < partyCount && i < party.length; i++) {
      if (party[i] != null && party[i].inBattle) {
        result[i] = party[i];
      }
    }
    return result;
  }

  /**
   * The starting team of /OwnTeam.bin: int gold, short partyCount, then the bag: short n and n
   * pairs (short id, short count) of equipment, the same for consumables. The party itself is
   * set by GameCore.resetGame. A read error keeps what was read.
   */
  public void readFrom(DataInputStream in)
  {
    try {
      gold = in.readInt();
      partyCount = in.readShort();
      readBag(in);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void readBag(DataInputStream in) throws IOException
  {
    counts = new int[2][maxId];
    for (int kind = 0; kind < 2; kind++) {
      int n = in.readShort();
      for (int i = 0; i < n; i++) {
        int id = in.readShort();
        change(kind, id, in.readShort());
      }
    }
  }

  /**
   * The team part of save record 1: int gold, short partyCount, the bag as in readFrom, then
   * short heroCount and for each of GameCore.heroes: short level, int exp, int hp, int mp,
   * 4 shorts equipment ids (-1 none), boolean inBattle, 7 ints manual bonus. Skills follow from
   * the level.
   */
  public void writeTo(DataOutputStream out) throws IOException
  {
    out.writeInt(gold);
    out.writeShort(partyCount);
    for (int kind = 0; kind < 2; kind++) {
      int n = 0;
      for (int id = 0; id < maxId; id++) {
        if (counts[kind][id] > 0) {
          n++;
        }
      }
      out.writeShort(n);
      for (int id = 0; id < maxId; id++) {
        if (counts[kind][id] > 0) {
          out.writeShort(id);
          out.writeShort(counts[kind][id]);
        }
      }
    }
    Character[] heroes = GameCore.heroes;
    out.writeShort(heroes.length);
    for (int i = 0; i < heroes.length; i++) {
      Character h = heroes[i];
      out.writeShort(h.level);
      out.writeInt(h.exp);
      out.writeInt(h.hp);
      out.writeInt(h.mp);
      for (int s = 0; s < 4; s++) {
        out.writeShort(h.equip[s] == null ? -1 : h.equip[s].itemId);
      }
      out.writeBoolean(h.inBattle);
      for (int s = 0; s < 7; s++) {
        out.writeInt(h.bonus[s]);
      }
    }
  }

  /**
   * Reads back what writeTo wrote, into this team and the freshly loaded GameCore.heroes, and
   * rebuilds party from GameCore.heroes[0..3] as GameCore.resetGame does.
   */
  public void readExtras(DataInputStream in) throws IOException
  {
    gold = in.readInt();
    partyCount = in.readShort();
    readBag(in);
    Character[] heroes = GameCore.heroes;
    int saved = in.readShort();
    for (int i = 0; i < saved; i++) {
      Character h = i < heroes.length ? heroes[i] : new Character();
      h.level = in.readShort();
      h.exp = in.readInt();
      int hp = in.readInt();
      int mp = in.readInt();
      for (int s = 0; s < 4; s++) {
        h.equip[s] = ItemData.createItem(0, in.readShort());
      }
      h.inBattle = in.readBoolean();
      for (int s = 0; s < 7; s++) {
        h.bonus[s] = in.readInt();
      }
      h.clearStatus();
      h.needsRefresh = false;
      h.refreshStats();
      h.hp = Math.min(hp, h.maxHp);
      h.mp = Math.min(mp, h.maxMp);
    }
    party = new Character[Math.min(4, heroes.length)];
    for (int i = 0; i < party.length; i++) {
      party[i] = heroes[i];
    }
  }
}
