import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Shared helpers: text layout, numbers, image variants, sound, texts, the paid products and the
 * platform requests.
 */
public class MathUtil
{
  public static boolean musicOn = false;
  /** The track playTrack was last asked for, resumed when music is switched back on. */
  public static int currentTrack = 0;
  /** The purchase prompt of each paid product; the index is the applyReward type. */
  public static String[] hintTexts = { "开启双倍经验,战斗经验翻倍", "购买金钱8800两", "恢复全队并获得1000两", "第四位队友加入并获赠装备", "提升等级上限", "", "", "", "", "购买打折卡片,商店物品半价", "开启即时存档功能" };
  /** The message shown once each product is applied. */
  public static String[] resultTexts = { "双倍经验已经开启", "获得金钱8800两", "全队已经恢复", "队友已经加入", "等级上限已经提升", "", "", "", "", "打折卡片已经生效", "即时存档已经开启" };
  private static Random random;
  private static int[] sineTable;
  private static Player player;

  public static void init() {
    random = new Random(System.currentTimeMillis());
    // 72 steps a turn, amplitude 256.
    sineTable = new int[72];
    for (int i = 0; i < sineTable.length; i++) {
      sineTable[i] = (int)(Math.sin(Math.PI * 2 * i / 72) * 256);
    }
  }

  public static String textById(byte id) {
    switch (id) {
    case 0:
      return "游戏帮助||【地图】|方向键或2468键:行走|5键或确认键:调查与对话|左软键:系统菜单|右软键:队伍菜单|9键:御剑飞行||【战斗】|双方的行动条满时行动|中:攻击  左:技能|右:物品  上:战斗商店|下:逃跑|右软键:返回上一步||【队伍】|属性:查看属性与更换装备|装备:装备、出售、鉴赏神器|物品:使用、出售、修炼秘籍|队列:最多三人参战||【商店】|上下键选择数量,确认购买|武器强化每次200两";
    case 1:
      return "关于游戏||仙侠角色扮演游戏|版本 1.0||感谢游玩";
    case 2:
      return "|是否确定？";
    case 20:
      return "http://localhost/games";
    case 21:
      return "http://localhost/";
    }
    return "";
  }

  /**
   * Splits text at sep and wraps each piece to maxWidth pixels of the menu font. Empty pieces stay
   * as empty lines.
   */
  public static String[] wrapText(String text, char sep, int maxWidth) {
    Font font = Screen.menuFont;
    Vector lines = new Vector();
    int start = 0;
    int width = 0;
    for (int i = 0; i <= text.length(); i++) {
      if (i == text.length() || text.charAt(i) == sep) {
        lines.addElement(text.substring(start, i));
        start = i + 1;
        width = 0;
        continue;
      }
      int w = font.charWidth(text.charAt(i));
      if (width + w > maxWidth && i > start) {
        lines.addElement(text.substring(start, i));
        start = i;
        width = 0;
      }
      width += w;
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /** Draws s in shadow one pixel down and right, then in fill at (x, y). */
  public static void drawTextShadow(Graphics g, String s, int x, int y, int shadow, int fill, int anchor) {
    g.setColor(shadow);
    GameCore.display.drawText(g, s, x + 1, y + 1, anchor);
    g.setColor(fill);
    GameCore.display.drawText(g, s, x, y, anchor);
  }

  /** Draws s in fill with a one-pixel outline around it. */
  public static void drawOutlinedText(Graphics g, String s, int x, int y, int outline, int fill, int anchor) {
    g.setColor(outline);
    GameCore.display.drawText(g, s, x - 1, y, anchor);
    GameCore.display.drawText(g, s, x + 1, y, anchor);
    GameCore.display.drawText(g, s, x, y - 1, anchor);
    GameCore.display.drawText(g, s, x, y + 1, anchor);
    g.setColor(fill);
    GameCore.display.drawText(g, s, x, y, anchor);
  }

  /** Returns 0..n, both ends included. */
  public static int random(int n) {
    return random.nextInt(n + 1);
  }

  /** Returns a value between a and b, both included, in either order. */
  public static int randomRange(int a, int b) {
    int lo = Math.min(a, b);
    return lo + random.nextInt(Math.max(a, b) - lo + 1);
  }

  public static int clamp(int value, int min, int max) {
    return value < min ? min : (value > max ? max : value);
  }

  /** Sine of angle in 72 steps a turn, scaled to 256. */
  public static int sin(int angle) {
    return sineTable[((angle % 72) + 72) % 72];
  }

  public static int cos(int angle) {
    return sin(angle + 18);
  }

  /** n colours from fromRGB (index 0) to toRGB (index n - 1). */
  public static int[] makeColorRamp(int n, int fromRGB, int toRGB) {
    int[] ramp = new int[n];
    for (int i = 0; i < n; i++) {
      int color = 0;
      for (int shift = 0; shift <= 16; shift += 8) {
        int a = (fromRGB >> shift) & 255;
        int b = (toRGB >> shift) & 255;
        color |= (a + (b - a) * i / Math.max(1, n - 1)) << shift;
      }
      ramp[i] = color;
    }
    return ramp;
  }

  public static boolean contains(short v, short[] set) {
    for (int i = 0; i < set.length; i++) {
      if (set[i] == v) {
        return true;
      }
    }
    return false;
  }

  public static int hashBytes(byte a, byte b, byte c, byte d) {
    return ((a & 255) << 24) | ((b & 255) << 16) | ((c & 255) << 8) | (d & 255);
  }

  /** The given variant of the image at path: 0 is the image itself, each step above it is lighter. */
  public static Image createIndexedImage(int variant, String path) throws Exception {
    Image img = Image.createImage(path);
    if (variant == 0) {
      return img;
    }
    int[] rgb = new int[img.getWidth() * img.getHeight()];
    img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
    for (int i = 0; i < rgb.length; i++) {
      int color = rgb[i] & 0xFF000000;
      for (int shift = 0; shift <= 16; shift += 8) {
        int c = (rgb[i] >> shift) & 255;
        color |= (c + (255 - c) * variant / 8) << shift;
      }
      rgb[i] = color;
    }
    return Image.createRGBImage(rgb, img.getWidth(), img.getHeight(), true);
  }

  /** Builds an image from PNG bytes that belong to path. */
  public static Image createImageFromBytes(String path, int channel, byte[] data) {
    return Image.createImage(data, 0, data.length);
  }

  /** Plays "/music<track>.mid" when music is on; a missing or unplayable track is skipped. */
  public static void playTrack(int track, boolean loop) {
    currentTrack = track;
    if (!musicOn) {
      return;
    }
    stopMusic();
    try {
      InputStream in = GameCore.class.getResourceAsStream("/music" + track + ".mid");
      if (in == null) {
        return;
      }
      player = Manager.createPlayer(in, "audio/midi");
      player.setLoopCount(loop ? -1 : 1);
      player.start();
    } catch (Exception e) {
      player = null;
    }
  }

  public static void stopMusic() {
    if (player != null) {
      player.close();
      player = null;
    }
  }

  public static void vibrate(int ms) {
    if (GameMIDlet.instance != null) {
      Display.getDisplay(GameMIDlet.instance).vibrate(ms);
    }
  }

  /** The payment step of paid product id, handed to the billing service. */
  public static boolean hasRequirement(int id) {
    return SmsBilling.service.charge(id);
  }

  /** Remote features (more games, the site link) are on only when the start sets game.remote. */
  public static boolean isRemoteEnabled() {
    return "true".equals(System.getProperty("game.remote"));
  }

  /** Hands url to the host; true means the MIDlet must exit first. */
  public static boolean requestUrl(String url, boolean exit) {
    try {
      return GameMIDlet.instance.platformRequest(url);
    } catch (ConnectionNotFoundException e) {
      return false;
    }
  }

  /** Writes the party menu's working copy, with its order and count, back to the team. */
  public static void commitParty(Character[] party) {
    if (party == null) {
      return;
    }
    for (int i = 0; i < party.length; i++) {
      GameCore.team.party[i] = party[i];
    }
    GameCore.team.partyCount = party.length;
  }
}
