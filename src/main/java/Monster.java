import java.io.DataInputStream;
import java.io.IOException;

/**
 * An enemy, one record of /MonsterData.bin (GameCore.loadMonsters). Its turn speed is
 * GameCore.monsterSpeeds[id].
 */
public class Monster extends Fighter
{
  /** Monster id, the record's index in /MonsterData.bin. */
  public int id;
  /** Gold and exp the party gains for defeating it. */
  public int gold;
  public int exp;
  /** Status its attack may inflict (Fighter.statusNone, statusPoison or statusSealed), and the chance in percent. */
  public int inflict;
  public int inflictChance;

  /**
   * Record layout: short id, UTF name, short level, int maxHp, int maxMp, short attackMin,
   * short attackMax, short defense, short critRate (x100), short dodgeRate (x100), int gold,
   * int exp, byte inflict, byte inflictChance. The monster starts at full HP and MP.
   */
  public void readFrom(DataInputStream in) throws IOException
  {
    id = in.readShort();
    name = in.readUTF();
    level = in.readShort();
    maxHp = in.readInt();
    maxMp = in.readInt();
    attackMin = in.readShort();
    attackMax = in.readShort();
    defense = in.readShort();
    critRate = in.readShort();
    dodgeRate = in.readShort();
    gold = in.readInt();
    exp = in.readInt();
    inflict = in.readByte();
    inflictChance = in.readByte();
    hp = maxHp;
    mp = maxMp;
    rage = 0;
    status = statusNone;
  }
}
