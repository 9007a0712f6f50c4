import java.io.DataInputStream;
import java.io.IOException;

/**
 * The item tables of /ArmData.bin (kind 0), /ItemData.bin (kind 1) and /SkillData.bin (kind 2),
 * loaded once at start-up, and the factory that builds Items from them.
 */
public class ItemData
{
  /** Number of int values per record, by kind (see Item's constructor for their meaning). */
  private static final int[] valueCounts = { 12, 16, 10 };
  /** Rows {String name, String description, int[] values} indexed [kind][id]; null = no item. */
  private static Object[][][] tables = new Object[3][][];
  /** The equipment rows, null until /ArmData.bin is loaded; equipmentData[id][0] is the name. */
  public static Object[][] equipmentData;

  /**
   * Loads one table. Layout: short count, then count records of short id, UTF name, UTF
   * description and valueCounts[kind] ints. The table is indexed by id, so ids need not be
   * consecutive. A read error keeps the records read so far.
   */
  public static void loadDataFile(String path, int kind)
  {
    Object[][] rows = new Object[0][];
    try {
      // ItemData.class, not path.getClass(): String.class finds no application resource on Java 9+.
      DataInputStream in = new DataInputStream(ItemData.class.getResourceAsStream(path));
      int count = in.readShort();
      for (int i = 0; i < count; i++) {
        int id = in.readShort();
        String name = in.readUTF();
        String description = in.readUTF();
        int[] values = new int[valueCounts[kind]];
        for (int k = 0; k < values.length; k++) {
          values[k] = in.readInt();
        }
        if (id >= rows.length) {
          Object[][] grown = new Object[id + 1][];
          System.arraycopy(rows, 0, grown, 0, rows.length);
          rows = grown;
        }
        rows[id] = new Object[] { name, description, values };
      }
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println(path);
    }
    tables[kind] = rows;
    if (kind == 0) {
      equipmentData = rows;
    }
  }

  /** A new Item of that kind and id, or null if the table has no such id. */
  public static Item createItem(int kind, int id)
  {
    Object[][] rows = tables[kind];
    if (rows == null || id < 0 || id >= rows.length || rows[id] == null) {
      return null;
    }
    return new Item(kind, id, rows[id]);
  }

  /** New Items for the ids, in order; unknown ids are left out. */
  public static Item[] createItems(int kind, short[] ids)
  {
    Item[] found = new Item[ids.length];
    int n = 0;
    for (int i = 0; i < ids.length; i++) {
      Item item = createItem(kind, ids[i]);
      if (item != null) {
        found[n++] = item;
      }
    }
    Item[] result = new Item[n];
    System.arraycopy(found, 0, result, 0, n);
    return result;
  }
}
