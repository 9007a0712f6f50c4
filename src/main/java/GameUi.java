/*
 * Draws every screen of the game's interface on a 176×208 canvas: framed panels, text with inline
 * format codes, pixel-font numbers, modal dialogs and menus, the status, inventory, formation and
 * shop pages, the battle HUD, particle effects and the ending sequence. Each modal routine runs
 * its own blocking loop of Renderer.poll, input handling, Renderer.end, drawing, renderer.flush
 * and GameCore.tick, so the caller resumes only once the player has answered. Static fields carry
 * state between methods: parseFormatCode writes textColor and the lineWidthLeft/lineHeightLeft
 * counters that the text drawers read, and selectedIndex/scrollOffset carry the list cursor across
 * runItemList calls. initLayout must run before any page that uses the panel geometry or
 * menuActions, and copyPartyMembers must run before the status and shop pages. The battle images
 * and activeMembers exist only between initBattleUi and releaseBattleUi.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================================
// 游戏 UI 渲染工具类 — 绘制面板、窗口、菜单等界面元素 
// ============================================================
public class GameUi {

    /**
     * Layout arithmetic throughout assumes these two values. Many calls also hard-code 88, half of
     * SCREEN_WIDTH, as the horizontal centre, so changing the width alone would move those items
     * off centre.
     */
    private static final int SCREEN_WIDTH = 176;
    private static final int SCREEN_HEIGHT = 208;

    // 按键位
    private static final int KEY_UP = 1;
    /**
     * The key codes are distinct bits, so two of them can be ORed into one mask, as runMainMenu
     * does with KEY_UP | KEY_LEFT.
     */
    private static final int KEY_RIGHT = 4;
    private static final int KEY_DOWN = 16;
    private static final int KEY_LEFT = 64;

    // ----------------------------------------------------------
    // 颜色常量
    // ----------------------------------------------------------
    public static int colorGold  = 15654848;     // 浅金色 (0xEEDFC0)
    public static int colorRed   = 16711680;     // 红色 (0xFF0000)
    /**
     * The value persists between calls. A colour code met while measuring or drawing one string
     * stays in force for later text drawn with textColor, including confirmDialog, chooseOption
     * and the typewriter text.
     */
    public static int textColor  = 0;           // 当前文字颜色（可被 # 格式码修改）
    public static int colorWhite = 16777215;    // 白色 (0xFFFFFF)

    /**
     * Layout loops decrement this as glyphs are placed. In horizontal mode a '|' makes
     * parseFormatCode set it to w - 1, one pixel less than the current glyph width, so the next
     * width test fails and forces a new line. Example: w 7 gives 6, and a 7-pixel glyph then
     * wraps.
     */
    public static int lineWidthLeft  = 0;       // 当前行剩余可用像素宽度
    /**
     * Counts down as lines are used. In vertical mode a '|' sets it just below one cell height,
     * which forces a column break. The page-full tests in the text drawers compare against this
     * value.
     */
    public static int lineHeightLeft = 0;       // 当前面板剩余可用像素高度
	/**
	 * drawTypewriterText overwrites this with textSpeed × 80 before each use and passes it to
	 * GameCore.pause at every page break and at the end.
	 */
	public static int pageDelay = 10000;// 翻页等待时间
    /**
     * Holds the instance taken from GameCore.renderer when this class is initialised. It is used
     * for drawRegion, drawText and flush, while clipping and input go through static Renderer
     * methods. drawScrollBar reads GameCore.renderer directly instead.
     */
    public static Renderer renderer = GameCore.renderer; // 渲染器引用

    // ----------------------------------------------------------
    // 平铺背景图资源
    // ----------------------------------------------------------
    // 平铺背景图资源路径
    private static final String[] backgroundImagePaths = { 
        "/u_3.png", "/u_4.png", "/u_5.png", "/u_5.png",
         "/u_25.png", "/u_26.png", "/u_27.png", "/u_46.png" 
    };
    private static final int[] rowColors = {
        11632982, 13676921, 16637861, 16637861,
        8484451, 10591108, 13683378
    };
    // 面板外边框渐变色数组
    private static final int[] borderColorsOuter = {
        3741696, 12407312, 9191952, 14067034, 15187323, 15715988
    };
    // 面板内边框渐变色数组
    private static final int[] borderColorsInner = {
        2105376, 6908265, 4539717, 13814965
    };
    
    // 字符尺寸表 {宽, 高}，对应不同字体大小
    public static final byte[][] glyphSizes = {
        {7, 9}, {7, 10}, {6, 7}, {12, 16}, {13, 19}
    };
    // 数字字符图片资源路径
    private static final String[] digitImagePaths = {
        "/u_12.png", "/u_19.png", "/u_20.png", "/u_39.png", "/u_40.png"
    };

    /**
     * Created lazily by drawPortrait with four slots, one per castId 0-3. A slot is rebuilt
     * whenever its sprite or the sprite's body is null.
     */
    private static Sprite[] roleHeads; // 角色头像精灵数组

    // ----------------------------------------------------------
    // 视口偏移坐标
    // ----------------------------------------------------------
    private static int originX = 0;
    /**
     * The origin offsets are added to the tab, panel and pause-menu positions, so the whole status
     * layout can be shifted by changing them before initLayout runs.
     */
    private static int originY = 0;

    // ----------------------------------------------------------
    // 面板区域坐标与尺寸
    // ----------------------------------------------------------
    private static int panelX;
    /**
     * Set by initLayout. With origin 0 they come to panelX 8, panelY 32, panelWidth 176 − 16 = 160
     * and panelHeight 208 − 32 − 24 = 152, the main content rectangle of the status, shop and
     * artifact pages.
     */
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    
    // ----------------------------------------------------------
    // 主菜单
    // ----------------------------------------------------------
	private static byte[] menuActions;
	/**
	 * The position of each entry equals its case number in runPauseMenu's switch, so reordering
	 * this array changes which action a row runs.
	 */
	private static final String[] pauseMenuItems = {
        "即时存档",  
        "读取进度",  
        "双倍经验",  
        "购买金钱",  
        "打折卡片",  
        "音乐开关",  
        "退出游戏"
    };
    /**
     * Filled by copyPartyMembers and set back to null by releasePartyMembers. Every status,
     * inventory, formation and shop routine indexes it, so it must be filled before they run.
     */
    private static Fighter[] partyMembers = null;   // 队伍成员数组
    // 标签页名称
    private static final String[] tabNames = {"属性", "装备", "物品", "队列"};

    private static int gridColumns = 2;
    private static int rowHeight = 18;
    private static int margin = 5;
    /**
     * Works out to 128 − 18 − 4 − 13 = 93. initLayout recomputes it with the same expression.
     */
    private static int contentHeight = 128 - rowHeight - 4 - 13;

    // 状态面板边框颜色
    private static final int[] panelBorderColors = { 12407826, 15315286 };
    // 商人列表边框颜色
    private static final int[] listBorderColors  = { 6842461, 13486000, 6842461 };


    // ----------------------------------------------------------
    // 选项菜单
    // ----------------------------------------------------------
	private static int selectedIndex; 
	/**
	 * Together with selectedIndex, this is the cursor of runItemList. Both survive between calls
	 * so a page can reopen its list on the same row; runStatusMenu and runShop reset both to 0
	 * when a page starts.
	 */
	private static int scrollOffset;
	/**
	 * A two-entry menu for ordinary equipment. runEquipmentPage uses equipOptions, whose third
	 * entry opens the artifact viewer, only when findArtifactGroup finds the item.
	 */
	private static final String[] equipMenuItems = {"装备使用", "淘汰出售"};
	// 装备相关菜单选项文字 {装备使用, 淘汰出售, 神器鉴赏}
	private static final String[] equipOptions = {"装备使用", "淘汰出售", "神器鉴赏"};
	// 物品相关菜单选项文字 {使用物品, 淘汰出售}
	private static final String[] itemOptions      = { "使用物品", "淘汰出售" };

	
	
	// ----------------------------------------------------------
	// 战斗选择相关
	// ----------------------------------------------------------
	private static Sprite selectSprite; // 选择光标精灵
	private static Sprite wheelSprite;  // 转轮精灵

	/**
	 * Starts as an empty array so drawPartyStatus draws nothing before initBattleUi fills it.
	 * releaseBattleUi sets it to null.
	 */
	private static Fighter[] activeMembers = new Fighter[0]; // 参战成员数组
	
	// ----------------------------------------------------------
	// 背景图片资源
	// ----------------------------------------------------------
    private static Image battleBackground;   // 战斗界面背景图
    /**
     * All of these images are loaded by initBattleUi and cleared by releaseBattleUi. The battle
     * drawing methods assume they are set.
     */
    private static Image bottomBackground;    // 底部装饰图
    private static Image gaugeImage;          // 战斗槽条图
    private static Image gaugeCapImage;       // 槽条两端图
    private static Image gaugeCapBlinkImage;  // 槽条两端闪烁图
    private static Image partyCardImage;      // 队员名字图
	
	/**
	 * Values 1-3 pick the b_batN.png background and its fill colour. initBattleUi replaces any
	 * other value with 1 and prints a console message.
	 */
	public static int backgroundIndex = 0; // 当前背景图索引
	private static int backgroundColor = 0; // 当前背景颜色
	/**
	 * drawBattleGauges draws a full gauge's cap with the alternate image on positive even values,
	 * so counting this value up makes the cap blink every other frame.
	 */
	public static int blinkTick = 0; // 闪烁计时器
	private static String pageTitle; // 页面标题文字
	
	
	/**
	 * Shake displacement in pixels with decaying amplitude. drawBattleBackground reads one entry
	 * per frame for seven frames after startShake, and the offset is zero after that.
	 */
	private static final int[] shakeOffsets = { 15, 0, -9, 0, 6, 0, -3 };
	private static boolean fullBlack = false;
	private static int shakeStep = 0; // 震动步骤计数
	private static boolean shakeVertical = false;   // 纵向震动
	private static boolean shakeHorizontal = false; // 横向震动
	/**
	 * startFlash stores twice the requested count. drawBattleBackground decrements it once per
	 * frame and fills the screen only on even remainders, so flash frames alternate with normal
	 * frames.
	 */
	private static int flashCount = 0; // 闪烁次数
	private static int flashColor = 0; // 闪烁颜色

	/**
	 * Sets the number of rows initParticles allocates for the falling particles on the title menu
	 * and in cutscenes.
	 */
	private static short particleCount = 10; // 粒子总数
	private static short particleMinX = 0; // 粒子最小 X 坐标
	private static short particleMinY = 0; // 粒子最小 Y 坐标
	private static short particleMaxX = SCREEN_WIDTH; // 粒子最大 X 坐标 (屏幕宽度)
	private static short particleMaxY = SCREEN_HEIGHT; // 粒子最大 Y 坐标 (屏幕高度)
	/**
	 * Each row is {x, y, frame row, horizontal step, flag bits}. Rows are filled by resetParticle
	 * and updated by drawParticles.
	 */
	private static short[][] particles; // 粒子数据数组
	/**
	 * Each row is {source x, source y, width, height} of one particle image inside u_lizi.png,
	 * selected by the particle's third field.
	 */
	private static final byte[][] particleFrames = {
			{ 20, 10, 10, 10 },
			{ 30, 20, 10, 10 },
			{ 20, 30, 20, 10 },
			{ 0, 30, 20, 10 },
			{ 40, 20, 20, 20 },
			{ 30, 0, 30, 20 }
	};
	
    /**
     * Set by initEffect and cleared by releaseEffect. drawEffect and resetEffectParticle read
     * these fields without null checks, so a call to them needs a preceding initEffect.
     */
    private static int[] effectBounds = null;            // 特效边界 {x, y, w, h}
    private static short[][] effectParticles;            // 特效粒子数据 {x, y, dx, dy}
    private static int effectCount = 20;                 // 特效粒子数量
    private static int effectType = 0;                   // 特效类型
    private static int effectBaseX = 0;                  // 粒子图源 X 偏移
    private static int effectBaseY = 0;                  // 粒子图源 Y 偏移

	
	// ============================================================
    // 文本测量
    // ============================================================
    // 测量字符串像素宽度，支持格式码 | (换行) 和 # (换颜色)
    public static int measureString(Graphics g, String text, int gap) {
        // Null yields width 0. Each ordinary character adds its font width plus gap, and format
        // codes add nothing. Example: "ab" with widths 6 and 5 and gap 1 gives 13. Measuring also
        // runs parseFormatCode, so a '#' code in the text updates textColor as a side effect.
        if (text == null) return 0;
        int w = 0, h = 0, width = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            w = g.getFont().charWidth(ch);
            h = g.getFont().getHeight() + 2;
            // Mode 0 is horizontal, so a '|' here also resets lineWidthLeft to w − 1.
            int skip = parseFormatCode(text, 0, w, h, i);
            if (skip != 0) { 
            	// The loop's own i++ supplies the last step, so a skip of 7 moves past '#' and its
            	// six hex digits.
            	i += skip - 1;
            }else {
                width += w + gap;
            }
        }
        return width;
    }

    // 解析格式码 | (换行) 和 # (切换文字颜色)，返回需跳过的字符数
    private static int parseFormatCode(String text, int mode, int w, int h, int idx) {
        // Returns 1 for '|', 7 for '#', and 0 for any other character, which the caller then
        // draws. A '#' needs six hex digits after it: a shorter tail makes substring throw, and
        // non-hex digits make parseInt throw.
        int skip = 0;
        char ch = text.charAt(idx);
        if (ch == '|') {
            // Mode 0 lowers the width budget and mode 1 lowers the height budget. Either way the
            // caller's next fit test fails, which turns '|' into a line or column break.
            if (mode == 0) lineWidthLeft  = w - 1;
            else           lineHeightLeft = h - 1;
            skip = 1;
        } else if (ch == '#') {
            // Reads the six characters after '#' as a base-16 RGB value.
            textColor = Integer.parseInt(text.substring(idx + 1, idx + 7), 16);
            skip = 7;
        }
        return skip;
    }

    // 字符串转数字/符号字形索引（数字'0'-'9'对应索引1-10，+/-/斜杠等映射为特殊字形）
    public static byte[] toGlyphIndices(String s) {
        // Produces cell numbers for drawNumber's digit strips: space is 0, digits 0-9 are 1-10,
        // and '/', '+', '-' are 11-13. Example: "12/5" gives {2, 3, 11, 6}. Other characters go
        // through the digit formula and fall outside these cells.
        byte[] result = new byte[s.length()];
        for (int i = 0; i < result.length; i++) {
            char c = s.charAt(i);
            switch (c) {
                case ' ': result[i] = 0;  break;   // 空格
                case '/': result[i] = 11; break;   // 斜杠
                case '+': result[i] = 12; break;   // 加号
                case '-': result[i] = 13; break;   // 减号
                // Three specific CJK characters get their own cells, 14 to 16, used by the battle
                // number displays.
                case '\u95ea': result[i] = 14; break;  // 闪字符
                case '\u548c': result[i] = 15; break;  // 和字符
                case '\u907f': result[i] = 16; break;  // 避字符
                default:
                    result[i] = (byte)(c - 48 + 1); // '0'-'9' → 1-10
                    break;
            }
        }
        return result;
    }

    // ============================================================
    // 贴图绘制
    // ============================================================

    // 在指定剪切区域内平铺绘制背景子图像
    private static void drawTiledFrame(Graphics g, int x, int y, int w, int h, int style) {
        // A negative style draws nothing, which lets callers pass −1 for "no background".
        if (style < 0) return;
        Image img = GameCore.loadImage(backgroundImagePaths[style]);
        int tileW = img.getWidth(), tileH = img.getHeight();
        // Adding one column and one row covers the partial tile at the right and bottom edges, and
        // the clip trims the overflow. Example: w 100 with 32-pixel tiles gives 4 columns, 128
        // pixels, clipped to 100.
        int cols = w / tileW + 1, rows = h / tileH + 1;
        Renderer.clip(g, x, y, w, h);
        for (int i = 0; i < cols; i++)
            for (int j = 0; j < rows; j++)
                g.drawImage(img, x + i * tileW, y + j * tileH, 0);
        Renderer.unclip(g);
    }

    // 绘制一个带外边框和两角饰品的矩形面板
    private static void drawFramedBox(Graphics g, int x, int y, int w, int h, int style, int[] borderColors, boolean withOrnaments) {
        // The tiled fill is inset by 1 pixel so the border drawn next covers its edge.
        drawTiledFrame(g, x + 1, y + 1, w - 2, h - 2, style);
        if (borderColors != null) drawGradientBorder(g, x, y, w, h, borderColors, false);
        if (withOrnaments) {
            // The inset equals the six lines of the outer border, so the two ornaments sit just
            // inside a border of that thickness.
            int inset = borderColorsOuter.length;
            Image cornerImg = GameCore.loadImage("/u_15.png");
            g.drawImage(cornerImg, x + inset, y + inset, 0);
            // The same ornament, mirrored on both axes, is anchored to the bottom-right corner at
            // the same inset.
            renderer.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), Renderer.flip(true, true), x + w - inset - cornerImg.getWidth(), y + h - inset - cornerImg.getHeight(), 0);
        }
    }

    // 绘制主窗口框架（用于显示标题/内容）
    private static void drawWindow(Graphics g, boolean doCorners, boolean compact) {
        int x = 0, y = 0, w = SCREEN_WIDTH, h = SCREEN_HEIGHT;
        if (compact && w > SCREEN_WIDTH) { w = SCREEN_WIDTH; h = SCREEN_HEIGHT; x = originX; y = originY; }
        // Tile style 0 fills the whole window, and a two-pixel outline is then drawn in one fixed
        // colour.
        drawTiledFrame(g, x, y, w, h, 0);
        g.setColor(7612435);
        g.drawRect(x + 0, y + 0, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        // Soft-key icons go in the bottom corners of the area inset 4 pixels from the frame.
        if (doCorners) drawCornerFrame(g, x + 4, y + 4, w - 8, h - 8, true, true, false);
    }
    
    // 绘制带渐变边框的矩形面板
    private static void drawPanel(Graphics g, int x, int y, int w, int h, boolean doCorners, int type) {
        // Non-negative types tile a background with that style. Negative types skip the tiles and
        // rely on the border and the optional fill below.
        if (type >= 0) drawTiledFrame(g, x + 1, y + 1, w - 2, h - 2, type);
        // Types −1 and −4 use two fewer than the outer palette's length, and the rest use the
        // inner palette's length; with the current arrays both come to four rings.
        int count = type != -1 && type != -4 ? borderColorsInner.length : borderColorsOuter.length - 2;
        for (int i = 0; i < count; i++) {
            // Types −2 and −1 through 3 take their ring colours from borderColorsOuter, and other
            // types, such as −3, −4 or 6, take them from borderColorsInner.
            if (type == -2 || type == -1 || type == 0 || type == 1 || type == 2 || type == 3) g.setColor(borderColorsOuter[i]);
            else g.setColor(borderColorsInner[i]);
            // Only the outermost ring is rounded. The inner rings are square, which fills the
            // corners inside the rounded edge.
            if (i == 0) g.drawRoundRect(x + i, y + i, w - i * 2 - 1, h - i * 2 - 1, 2, 2);
            else g.drawRect(x + i, y + i, w - i * 2 - 1, h - i * 2 - 1);
        }
        // Types −2 and −3 also fill the interior inside the four rings: −2 with the last outer
        // colour, −3 with the last inner colour.
        if (type == -2 || type == -3) {
            int fillInset = type == -2 ? borderColorsOuter.length - 2 : borderColorsInner.length;
            if (type == -2) g.setColor(borderColorsOuter[borderColorsOuter.length - 1]);
            else g.setColor(borderColorsInner[fillInset - 1]);
            g.fillRect(x + fillInset, y + fillInset, w - fillInset * 2, h - fillInset * 2);
        }
        // Type 3 adds the same two ornaments as drawFramedBox. drawTypewriterText uses it for its
        // dialogue panel.
        if (type == 3) {
            int inset = borderColorsOuter.length;
            Image cornerImg = GameCore.loadImage("/u_15.png");
            g.drawImage(cornerImg, x + inset, y + inset, 0);
            renderer.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), Renderer.flip(true, true), x + w - inset - cornerImg.getWidth(), y + h - inset - cornerImg.getHeight(), 0);
        }
        // Corner pieces are added only with doCorners, and only for outer-colour types.
        if (!doCorners) return;
        if (type == -2 || type == -1 || type == 0 || type == 1 || type == 2 || type == 3) {
            // The u_1 corner piece is mirrored into all four corners: as loaded at top-left,
            // flipped horizontally at top-right, vertically at bottom-left, and both ways at
            // bottom-right.
            Image cornerImg = GameCore.loadImage("/u_1.png");
            int cornerW = cornerImg.getWidth(), cornerH = cornerImg.getHeight();
            g.drawImage(cornerImg, x, y, 0);
            renderer.drawRegion(cornerImg, 0, 0, cornerW, cornerH, Renderer.flip(true, false), x + w - cornerW, y, 0);
            renderer.drawRegion(cornerImg, 0, 0, cornerW, cornerH, Renderer.flip(false, true), x, y + h - cornerH, 0);
            renderer.drawRegion(cornerImg, 0, 0, cornerW, cornerH, Renderer.flip(true, true), x + w - cornerW, y + h - cornerH, 0);
        }
    }

    // 绘制渐变彩色边框（从内到外依次用数组中的颜色）
    private static void drawGradientBorder(Graphics g, int x, int y, int w, int h, int[] colors, boolean fill) {
        // Draws from the innermost ring, index length − 1 at inset length − 1, out to index 0 at
        // the edge, so colors[0] is the outermost ring.
        for (int i = colors.length - 1; i >= 0; i--) {
            g.setColor(colors[i]);
            g.drawRoundRect(x + i, y + i, w - i * 2 - 1, h - i * 2 - 1, 2, 2);
            // These four one-pixel dots fill the diagonal gap just inside each rounded corner of
            // the ring.
            g.drawLine(x + i + 1, y + i + 1, x + i + 1, y + i + 1);
            g.drawLine(x - i + w - 2, y + i + 1, x - i + w - 2, y + i + 1);
            g.drawLine(x + i + 1, y - i + h - 2, x + i + 1, y - i + h - 2);
            g.drawLine(x - i + w - 2, y - i + h - 2, x - i + w - 2, y - i + h - 2);
        }
        // The fill uses the innermost colour inside all the rings. Example: 3 colours on a 20×20
        // box fill a 14×14 square at offset 3.
        if (fill) {
            g.setColor(colors[colors.length - 1]);
            g.fillRect(x + colors.length, y + colors.length, w - colors.length * 2, h - colors.length * 2);
        }
    }

    // 在左下角和右下角绘制软键图标
    public static void drawCornerFrame(Graphics g, int x, int y, int w, int h, boolean showLeft, boolean showRight, boolean highlight) {
        // u_2 stacks two icons vertically: the top half goes in the bottom-left corner and the
        // bottom half in the bottom-right, both aligned to the area's bottom edge.
        Image img = GameCore.loadImage("/u_2.png");
        int iconW = img.getWidth(), iconH = img.getHeight() / 2;
        if (showLeft) renderer.drawRegion(img, 0, 0, iconW, iconH, Renderer.flip(false, false), x, y + h - iconH, 0);
        if (showRight) renderer.drawRegion(img, 0, iconH, iconW, iconH, Renderer.flip(false, false), x + w - iconW, y + h - iconH, 0);
    }

    // 绘制左右软键文字图（leftLabel/rightLabel 为图中行号，-1 不画）
    public static void drawSoftKeys(Graphics g, int x, int y, int w, int h, int leftLabel, int rightLabel) {
        // u_33 holds five rows. leftLabel and rightLabel pick the rows shown in the left and right
        // corners. The area is inset 6 px at the left, right and bottom.
        int inset = 6;
        x = x + inset; w -= inset * 2; h -= inset;
        Image img = GameCore.loadImage("/u_33.png");
        int srcX = 0, labelW = img.getWidth(), labelH = img.getHeight() / 5;
        // The label number multiplies the row height to select the source row, and each label sits
        // on the inset bottom edge.
        if (leftLabel != -1) renderer.drawRegion(img, srcX, labelH * leftLabel, labelW, labelH, 0, x, y + h - labelH, 0);
        if (rightLabel != -1) renderer.drawRegion(img, srcX, labelH * rightLabel, labelW, labelH, 0, x + w - labelW, y + h - labelH, 0);
    }

    // 按 mode 的位绘制上(2)、下(4)、左(8)、右(16)方向箭头
    private static void drawSideArrows(Graphics g, int x, int y, int w, int h, int mode, boolean altHint) {
        // mode is a bit set: 2 up, 4 down, 8 left, 16 right. runMessage passes mode 1 as a "none"
        // base and ORs bits onto it, and the check below returns when nothing was added.
        int spacing = 2;
        if (mode == 1) return;
        Image arrowImg = GameCore.loadImage(altHint ? "/u_36.png" : "/u_17.png");
        int szX = 9, headW = 8, sz = 11;
        // The up arrow is the 11×11 cell starting at x 8 of the arrow image, and the down arrow is
        // the same cell flipped vertically.
        if ((mode & 0x2) != 0) {
            // An h of 0 selects a one-line layout: up sits 2 pixels above the left end (x, y) and
            // down 2 pixels below the right end (x + w). Otherwise both are centred horizontally
            // at the top and bottom of the area.
            if (h == 0) renderer.drawRegion(arrowImg, headW, 0, sz, sz, Renderer.flip(false, false), x, y - 2, 0);
            else renderer.drawRegion(arrowImg, headW, 0, sz, sz, Renderer.flip(false, false), x + (w - szX) / 2, y, 0);
        }
        if ((mode & 0x4) != 0) {
            if (h == 0) renderer.drawRegion(arrowImg, headW, 0, sz, sz, Renderer.flip(false, true), x + w, y + 2, 0);
            else renderer.drawRegion(arrowImg, headW, 0, sz, sz, Renderer.flip(false, true), x + (w - szX) / 2, y + h - sz, 0);
        }
        // The left arrow draws the whole image mirrored, shifted so an 11-pixel clip window at the
        // left edge shows only one arrow head.
        if ((mode & 0x8) != 0) {
            Renderer.clip(g, x + spacing, y + (h - sz) / 2, sz, sz);
            renderer.drawFlipped(arrowImg, x + spacing - sz, y + (h - sz) / 2, Renderer.flip(true, false), 0);
            Renderer.unclip(g);
        }
        // The right arrow is the first 8 columns of the image, drawn 2 pixels inside the right
        // edge and centred vertically.
        if ((mode & 0x10) != 0) renderer.drawRegion(arrowImg, 0, 0, headW, sz, Renderer.flip(false, false), x + w - headW - spacing, y + (h - sz) / 2, 0);
    }

    // 绘制物品卡片（圆角矩形 + 图标 + 文字，支持文字颜色切换）
    public static void drawItemCard(Graphics g, Image itemIcon, String title, int x, int y, int w, int h, boolean doCorners) {
        // Panel type −2 gives a filled background with no tiles. The icon and text are centred
        // together as one block inside the card.
        drawPanel(g, x, y, w, h, doCorners, -2);
        int iconGap = 0, iconH = 0, fontH = 20;
        if (itemIcon != null) { iconGap = itemIcon.getWidth() + 2; iconH = itemIcon.getHeight(); }
        // Gap 1 matches the drawX += glyphW + 1 step below, so the measured width equals the drawn
        // width.
        int textW = iconGap + measureString(g, title, 1);
        int drawX = x + (w - textW) / 2, iconY = y + (h - iconH) / 2;
        // Text is centred using a fixed height of 20 rather than the font's height.
        int textY = y + (h - fontH) / 2 + 1;
        int glyphW = 0;
        if (itemIcon != null) { g.drawImage(itemIcon, drawX, iconY, 0); drawX += iconGap; }
        // A null title still shows the icon, since it was drawn before this check; measureString
        // has already counted the title as 0 wide.
        if (title == null) return;
        int i = 0;
        while (i < title.length()) {
            char ch = title.charAt(i);
            glyphW = g.getFont().charWidth(ch);
            int skip = parseFormatCode(title, 0, glyphW, fontH, i);
            if (skip != 0) { i += skip - 1; }
            else { g.setColor(textColor); g.drawChar(title.charAt(i), drawX, textY, 0); drawX += glyphW + 1; }
            i++;
        }
    }

    // ============================================================
    // 数字与角色头像
    // ============================================================

    // 绘制像素数字行（font 决定使用哪套字体图片）
    public static void drawNumber(Graphics g, int font, int gap, byte[] digits, int x, int y, int align) {
        if (digits == null || digits.length == 0) return;
        // font selects both the size row in glyphSizes and the image in digitImagePaths, so
        // both tables must keep the same order.
        byte glyphW = glyphSizes[font][0];
        byte glyphH = glyphSizes[font][1];
        switch (align) {
            // Align 1 treats x as the right edge and align 2 as the centre; any other value draws
            // left-aligned from x. Example: three 7-pixel digits with gap 0 and align 2 start 10
            // pixels left of x.
            case 1: x -= glyphW * digits.length + gap * (digits.length - 1); break;
            case 2: x -= (glyphW * digits.length + gap * (digits.length - 1)) / 2; break;
        }
        for (int i = 0; i < digits.length; i++) {
            byte n = digits[i];
            Image img = GameCore.loadImage(digitImagePaths[font]);
            // The glyph cell number times the glyph width gives the source x, so cell 0, which
            // toGlyphIndices uses for a space, is the strip's first cell.
            renderer.drawRegion(img, n * glyphW, 0, glyphW, glyphH, 0, x + glyphW * i + gap * i, y, 0);
        }
    }

    // ============================================================
    // 滚动列表
    // ============================================================

    // 逐条轮换显示文字（居中，换条时向上滚动）
    private static void drawRollingList(Graphics graphics, int tick, String[] texts, int x, int y, int w, int h, int bgStyle, int color) {
        // Each entry holds for 30 ticks, then scrolls up 2 pixels per tick for 12 ticks, a cycle
        // of 42 ticks. That moves 24 pixels, the same as ih, so the next entry reaches the centre
        // just as its own cycle begins.
        int ih = 24;
        int hold = 30;
        int gap = 12;
        int textY = y + h / 2;
        if (bgStyle != -1) {
            drawTiledFrame(graphics, x, y, w, h, bgStyle);
        }
        if (texts == null) {
            return;
        }
        // Example: with 3 texts, tick 75 gives index 1 and offset 33. Since 33 > 30, the current
        // text has risen 6 pixels and text 2 is drawn 24 pixels below it.
        tick %= (texts.length * (hold + gap));
        int index = tick / (hold + gap);
        int offset = tick % (hold + gap);
        graphics.setColor(color);
        Renderer.clip(graphics, x, y, w, h);
        // A single entry never scrolls. After the last entry the incoming text is entry 0, so the
        // list loops.
        if (offset > hold && texts.length > 1) {
            textY -= (offset - hold) * 2;
            renderer.drawText(graphics, texts[index + 1 < texts.length ? index + 1 : 0], x + w / 2, textY + ih, 3);
        }
        renderer.drawText(graphics, texts[index], x + w / 2, textY, 3);
        Renderer.unclip(graphics);
    }

    // 整体向上循环滚动的文字列表
    private static void drawScrollList(Graphics g, int pixelOffset, String[] lines, int x, int y, int w, int h, int shadow, int fill) {
        int itemPitch = 17;
        int scrollSpeed = 1;
        if (lines == null) return;
        // One cycle is pitch × lines + h pixels. Subtracting h starts the first line at the bottom
        // of the area, so text enters from below and scrolls up until the last line has left.
        // Example: 3 lines with h 50 repeat every 101 ticks.
        int offset = pixelOffset % ((itemPitch * lines.length + h) / scrollSpeed) * scrollSpeed - h;
        Renderer.clip(g, x, y, w, h);
        for (int i = 0; i < lines.length; i++) {
            // Lines more than 8 pixels beyond either edge are skipped, and the clip trims partly
            // visible ones.
            if (i * itemPitch - offset > -8 && i * itemPitch - offset < h + 8)
                Util.drawText(g, lines[i], x + w / 2, y - offset + i * itemPitch, shadow, fill, 3);
        }
        Renderer.unclip(g);
    }
    // ============================================================
    // 加载与分隔
    // ============================================================

    // 绘制加载进度条
    public static void showLoading(int percent) {
        // Draws straight to the back buffer and flushes, so it can be called between loading steps
        // without any other loop running.
        Graphics g = GameCore.backBuffer;
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        Image img = GameCore.loadImage("/u_loading.png");
        // The loading image holds two equal halves side by side: the left half is the empty bar
        // and the right half the full one.
        int iw = img.getWidth() / 2, ih = img.getHeight();
        int ix = (SCREEN_WIDTH - iw) / 2, iy = (SCREEN_HEIGHT - ih) / 2;
        // Example: a 40-pixel-high image at 25 percent reveals the bottom 10 rows of the full
        // half, so the bar fills from the bottom up.
        int fillH = ih * percent / 100;
        g.setColor(colorWhite);
        Renderer.clip(g, ix, iy, iw, ih);
        g.drawImage(img, ix, iy, 0);
        // Shifting the image left by one half puts its right half in the same place, and this clip
        // limits it to the filled rows.
        Renderer.clip(g, ix, iy + ih - fillH, iw, fillH);
        g.drawImage(img, ix - iw, iy, 0);
        // Clipping to the whole screen removes the bar clips before the text is drawn.
        Renderer.clip(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        String s = String.valueOf(percent) + '%';
        Util.drawText(g, s, SCREEN_WIDTH / 2, iy + ih + 10, 5576452, 16421915, 3);
        s = GameCore.loadingTips[GameCore.loadingTipIndex];
        Util.drawText(g, s, SCREEN_WIDTH / 2, iy + ih + 40, 5576452, 16421915, 3);
        renderer.flush();
        GameCore.sleep(50L);
    }



    // 对话框按键循环：等待玩家确认/取消
    private static boolean runDialogLoop(boolean cancelsDialog) {
        // Blocks until the player presses fire (true) or back (false). When both register in the
        // same poll, fire wins because it is tested second. It draws nothing, so callers flush
        // their frame first, as askYesNo and showStatDiff do.
        boolean result = false;
        boolean done = false;
        Renderer.begin();
        while (!done) {
            Renderer.poll();
            if (Renderer.back()) { done = true; result = false; }
            if (Renderer.fire()) { done = true; result = true; }
            Renderer.end();
            GameCore.tick();
        }
        return result;
    }

    
    
    /**
     * 显示可上下滚动的文字确认框。
     * @return true=按确认键，false=按返回键
     */
    public static boolean confirmDialog(Graphics g, String body, boolean centred) {
        int pad = 10, titleH = 20, contentTop = 46, contentH = 104, lineH = Renderer.lineHeight;
        drawWindow(g, true, false);
        // The body splits on '|' and wraps at 131 pixels, the width of the content area inside the
        // padding.
        String[] wrappedLines = Util.splitLines(body, '|', 131);
        // Example: lineH 20 gives visibleLines 5. Two lines are then centred in whole-line steps:
        // y0 = 46 + (3 / 2) * 20 = 66.
        int visibleLines = contentH / lineH;
        int top = 0;
        boolean resultYes = false;
        boolean done = false;
        while (!done) {
            Renderer.poll();
            // 背景框
            drawPanel(g, pad, titleH, SCREEN_WIDTH - (pad * 2), 156, true, 2);
            // 内容区
            drawTiledFrame(g, pad + 4, contentTop, SCREEN_WIDTH - (pad * 2) - 8, contentH, 1);
            g.setColor(textColor);
            // 文字行绘制（滚动偏移）
            if (wrappedLines.length < visibleLines) {
                int y0 = contentTop + ((visibleLines - wrappedLines.length) / 2) * lineH;
                for (int i = 0; i < wrappedLines.length; i++) {
                    if (centred) {
                        renderer.drawText(g, wrappedLines[i], 88, y0 + i * lineH, 0x11);
                    } else {
                        renderer.drawText(g, wrappedLines[i], pad + 8, y0 + i * lineH, 0);
                    }
                }
            } else {
                // This branch assumes wrappedLines has at least visibleLines entries. top is kept
                // between 0 and length − visibleLines by the checks below.
                for (int i = 0; i < visibleLines; i++) {
                    if (centred) {
                        renderer.drawText(g, wrappedLines[top + i], 88, contentTop + i * lineH, 0x11);
                    } else {
                        renderer.drawText(g, wrappedLines[top + i], pad + 8, contentTop + i * lineH, 0);
                    }
                }
                // An arrow is drawn and its key honoured only while there is room to move that
                // way, so the text cannot scroll past either end.
                if (top > 0) {
                    drawSideArrows(g, pad, titleH + 4, 156, 148, 2, false);
                    if (Renderer.pressed(KEY_UP)) top--;
                }
                if (top < wrappedLines.length - visibleLines) {
                    drawSideArrows(g, pad, titleH + 4, 156, 148, 4, false);
                    if (Renderer.pressed(KEY_DOWN)) top++;
                }
            }
            // 按键
            if (Renderer.confirmKey()) { resultYes = true; done = true; }
            else if (Renderer.back()) { resultYes = false; done = true; }
            Renderer.end();
            renderer.flush();
            GameCore.tick();
        }
        return resultYes;
    }

    // 买卖数量对话框（mode 0/1 出售，2/3 购买，4 收藏，5 商人购买）
    private static boolean tradeDialog(Graphics g, int mode, Item item) {
        // Modes 0 and 1 sell, and the others buy. Modes 0, 2 and 4 handle equipment (category 0),
        // and the rest handle items. Mode 5 is the merchant's grey style used in battle, and it
        // also picks the battle toast style.
        Party party = GameCore.party;
        int[] borderColors = {13342273, 3807750, 7612435};
        int[] grayColors = {7434609, 11974326};
        boolean selling = false;
        if (mode == 0 || mode == 1) {
            selling = true;
        }
        int category = 1;
        // The category sets which party store tradableCount and the add/remove calls below work
        // on.
        if (mode == 2 || mode == 0 || mode == 4) {
            category = 0;
        }
        String title = (selling ? "\u51fa\u552e" : mode == 4 ? "\u6536\u85cf" : "\u8d2d\u4e70") + item.name;
        // Buying divides the list price by GameCore.discount using integer division. Example:
        // price 150 with discount 2 costs 75, and price 151 also costs 75.
        int unitPrice = selling ? (int) item.sellPrice : item.price / GameCore.discount;
        int maxCount = party.tradableCount(item.id, category, selling);
        // When buying and nothing more can be held, a toast appears and the routine returns false
        // without opening the dialog.
        if (!selling && maxCount <= 0) {
            showToast(g, "\u5df2\u7ecf\u8fbe\u5230\u6700\u5927\u6570\u91cf", 10, mode == 5 ? 3 : 2);
            return false;
        }
        int count = 1;
        int gold = party.gold;
        // The glyph arrays are rebuilt only when count changes, not every frame.
        byte[] priceDigits = toGlyphIndices(String.valueOf(unitPrice));
        byte[] countDigits = toGlyphIndices("" + count + "/" + maxCount);
        byte[] totalDigits = toGlyphIndices(String.valueOf(unitPrice * count));
        byte[] goldDigits = toGlyphIndices(String.valueOf(gold));
        boolean result = false;
        boolean done = false;
        while (!done) {
            Renderer.poll();
            // Up lowers the count and down raises it, within 1 to maxCount. The arrows drawn below
            // show only the directions that are still open.
            if (Renderer.pressed(KEY_UP)) {
                if (count > 1) {
                    count--;
                    countDigits = toGlyphIndices("" + count + '/' + maxCount);
                    totalDigits = toGlyphIndices("" + unitPrice * count);
                }
            } else if (Renderer.pressed(KEY_DOWN)) {
                if (count < maxCount) {
                    count++;
                    countDigits = toGlyphIndices("" + count + '/' + maxCount);
                    totalDigits = toGlyphIndices("" + unitPrice * count);
                }
            } else if (Renderer.fire()) {
                // Selling credits gold before removing the stock, and the sold count is at most
                // maxCount from tradableCount.
                if (selling) {
                    party.gold += unitPrice * count;
                    if (category == 0) {
                        party.removeEquipment(item.id, count);
                    } else {
                        party.removeItem(item.id, count);
                    }
                } else {
                    // When gold is short, the player is offered product 1 through purchase. If
                    // gold is still short afterwards the dialog returns false; otherwise the trade
                    // goes ahead.
                    if (party.gold < unitPrice * count) {
                        showToast(g, "\u60a8\u7684\u94b1\u4e0d\u591f!", 10, mode == 5 ? 3 : 2);
                        purchase(g, 1);
                        if (party.gold < unitPrice * count) {
                            return false;
                        }
                    }
                    if (category == 0) {
                        party.addEquipment(item.id, count);
                    } else {
                        party.addItem(item.id, count);
                    }
                    party.gold -= unitPrice * count;
                    maxCount = party.tradableCount(item.id, category, selling);
                    showToast(g, "\u4ea4\u6613\u6210\u529f!", 10, mode == 5 ? 3 : 0);
                }
                result = true;
                done = true;
            } else if (Renderer.back()) {
                result = false;
                done = true;
            }
            // The frame is drawn after input is handled, so it already shows the updated count.
            Renderer.end();
            drawDialogBox(g, null, true, mode == 5);
            drawSoftKeys(g, 24, 40, 128, 128, selling ? 4 : 2, 3);
            // Four 20-pixel fields stacked 22 pixels apart from y 50 hold the title, the count,
            // the total and the gold.
            for (int i = 0; i < 4; i++) {
                if (mode == 5) {
                    drawFramedBox(g, 34, 50 + 22 * i, 108, 20, 5, grayColors, false);
                } else {
                    drawFramedBox(g, 34, 50 + 22 * i, 108, 20, 1, borderColors, false);
                }
            }
            if (mode == 5) {
                g.setColor(255, 255, 255);
                renderer.drawText(g, title, 88, 59, 3);
            } else {
                Util.drawShadowText(g, title, 88, 59, 10027008, colorWhite, 3);
            }
            if (count > 1) {
                // h 0 selects the one-line layout of drawSideArrows. The up mark sits at the left
                // end of the count field and the down mark at the right end.
                drawSideArrows(g, 42, 76, 50, 0, 2, mode == 5);
            }
            if (count < maxCount) {
                drawSideArrows(g, 42, 76, 50, 0, 4, mode == 5);
            }
            drawNumber(g, 1, 0, countDigits, 72, 77, 2);
            // The unit price box sits on the count row, to the right of the count field.
            drawGradientBorder(g, 107, 75, 32, 14, mode == 5 ? grayColors : borderColors, true);
            drawNumber(g, 1, 0, priceDigits, 123, 77, 2);
            if (mode == 5) {
                g.setColor(255, 255, 255);
                renderer.drawText(g, "\u603b\u4ef7:", 38, 103, 6);
            } else {
                Util.drawShadowText(g, "\u603b\u4ef7:", 38, 103, 10027008, colorWhite, 6);
            }
            // The total and the gold are right-aligned on x 134.
            drawNumber(g, 1, 0, totalDigits, 134, 99, 1);
            if (mode == 5) {
                g.setColor(255, 255, 255);
                renderer.drawText(g, "\u91d1\u94b1:", 38, 125, 6);
            } else {
                Util.drawShadowText(g, "\u91d1\u94b1:", 38, 125, 10027008, colorWhite, 6);
            }
            drawNumber(g, 1, 0, goldDigits, 134, 121, 1);
            renderer.flush();
            GameCore.tick();
        }
        return result;
    }

    // ============================================================
    // 对话框
    // ============================================================

    // 画对话框框架
    private static void drawDialogBox(Graphics g, String s, boolean centerText, boolean altHint) {
        // The box is a fixed 128×128 at (24, 40), centred on x 88. Its body is 102 pixels high and
        // its footer strip below is 24.
        int boxW = 128, boxH = 128, boxX = 24, boxY = 40, footerH = 26, lineH = 22;
        int[] colors = borderColorsOuter;
        if (altHint) colors = borderColorsInner;
        if (altHint) {
            // Mode-5 styling picks a different pair of tile styles for the body and footer.
            drawTiledFrame(g, 25, 41, boxW - 2, boxH - footerH, 6);
            drawTiledFrame(g, 25, 143, boxW - 2, footerH - 2, 4);
        } else {
            drawTiledFrame(g, 25, 41, boxW - 2, boxH - footerH, 2);
            drawTiledFrame(g, 25, 143, boxW - 2, footerH - 2, 0);
        }
        if (altHint) drawPanel(g, boxX, boxY, boxW, boxH, true, -4);
        else drawPanel(g, boxX, boxY, boxW, boxH, true, -1);
        if (s != null) {
            g.setColor(0);
            String[] lines = Util.splitLines(s, '|', 103);
            for (int i = 0; i < lines.length; i++) {
                if (centerText) renderer.drawText(g, lines[i], 88, 60 + i * lineH, 3);
                else renderer.drawText(g, lines[i], boxX + 10, 60 + i * lineH, 6);
            }
        }
        // The separator above the footer is half the palette plus one lines thick: 4 lines with
        // the six outer colours, 3 with the four inner colours. It starts at y 142.
        for (int i = 0; i < colors.length / 2 + 1; i++) {
            g.setColor(colors[i]);
            g.drawLine(28, boxY + i + boxH - footerH, 148, boxY + i + boxH - footerH);
        }
    }
 // 单选 是/否 对话框
    public static boolean askYesNo(Graphics g, String question) {
        // Shows soft-key labels 0 and 1, then returns true on fire and false on back.
        drawDialogBox(g, question, false, false);
        drawSoftKeys(g, 24, 40, 128, 128, 0, 1);
        renderer.flush();
        return runDialogLoop(false);
    }
    // 购买确认：确认后执行付费
    public static boolean confirmCode(String codePrefix, int costGold) {
        boolean ret = false;
        // Util.canPay runs only after the dialog is confirmed, because && skips it on a refusal.
        if (confirmDialog(GameCore.backBuffer, codePrefix + Util.text((byte) 2), false) && Util.canPay(costGold))
            ret = true;
        return ret;
    }
    // 显示可滚动的消息框，按确认或返回键关闭
    public static void runMessage(Graphics g, String title, String msg, boolean altHint) {
        int boxW = 160 , lineH = 24;
        // Wraps at the 160-pixel box width. An empty result returns at once without drawing.
        String[] lines = Util.splitLines(msg, '|', boxW);
        if (lines.length <= 0) return;
        int maxItems = Math.min(4, lines.length);
        // Example: 6 lines show 4 at a time, so h is 4 × 24 + 40 = 136 and y0 is (208 − 136) / 2 =
        // 36.
        int h = maxItems * lineH + 40;
        int x0 = 8;
        int y0 = (SCREEN_HEIGHT - h) >> 1;
        boolean done = false;
        int top = 0;
        while (!done) {
            drawPanel(g, x0, y0 - 4, boxW, h + 8, true, 6);
            if (title != null && title.length() > 0)
                Util.drawText(g, title, SCREEN_WIDTH / 2, y0 + 6, 15658734, 3551526, 17);
            for (int i = 0; i < maxItems; i++) {
                renderer.drawText(g, lines[top + i], SCREEN_WIDTH / 2, y0 + lineH * i + 40, 3);
            }
            // Starts at 1 so drawSideArrows draws nothing when no scrolling is possible, and adds
            // bit 2 or 4 for each open direction.
            int mode = 1;
            if (top > 0) mode |= 2;
            if (top + maxItems < lines.length) mode |= 4;
            drawSideArrows(g, x0, y0 + 20, boxW, h - 20, mode, true);
            renderer.flush();
            Renderer.poll();
            // The frame is drawn before polling, so a key press shows on the next frame. Fire and
            // back both just close the box.
            if (Renderer.pressed(KEY_UP)) { if (top > 0) top--; }
            else if (Renderer.pressed(KEY_DOWN)) { if (top + maxItems < lines.length) top++; }
            else if (Renderer.fire()) { done = true; }
            else if (Renderer.back()) { done = true; }
            Renderer.end();
            GameCore.tick();
        }
    }

    /**
     * 显示选项菜单，支持上下滚动。
     * @return 用户选择的索引（-1=取消）
     */
    public static int chooseOption(Graphics g, String title, String[] options, boolean cancelable, boolean altHint) {
        final int MENU_W = 150;
        final int ITEM_H = 24;
        final int TITLE_H = 60;

        // At most four rows are shown, and the list scrolls under them.
        int visibleItems = Math.min(4, options.length);
        // A title adds 60 pixels and no title adds 18. Example: 3 options without a title give
        // height 90, topY 59, titleY 39, and rows at y 79, 103 and 127.
        int contentH = visibleItems * ITEM_H + (title != null && title.length() > 0 ? TITLE_H : TITLE_H - 42);
        int topY = (SCREEN_HEIGHT - contentH) >> 1;
        int[] colors = {9126164, 12342546};
        // Without a title, titleY moves 20 pixels above the panel top, which keeps the row offsets
        // below the same in both layouts.
        int titleY = title != null && title.length() > 0 ? topY : topY - 20;

        int sel = 0;
        int scroll = 0;
        boolean done = false;
        int blinkCnt = 0;

        while (!done) {
            Renderer.poll();
            if (Renderer.pressed(KEY_UP)) {
                // scroll follows sel so the selected row stays in the visible window.
                if (sel > 0) { sel--; if (sel < scroll) scroll--; }
            } else if (Renderer.pressed(KEY_DOWN)) {
                if (sel < options.length - 1) { sel++; if (sel >= scroll + visibleItems) scroll++; }
            } else if (Renderer.fire()) {
                done = true;
            } else if (cancelable && Renderer.back()) {
                // Cancelling returns −1 immediately, without drawing another frame.
                return -1;
            }

            // 背景
            drawPanel(g, 13, topY, MENU_W, contentH, true, 2);
            if (title != null && title.length() > 0) {
                Util.drawText(g, title, SCREEN_WIDTH / 2, titleY + 10, 16041596, 3551526, 17);
            }

            // 选项
            for (int i = 0; i < visibleItems; i++) {
                int idx = i + scroll;
                if (sel == idx) {
                    // 选中项高亮
                    drawFramedBox(g, 36, titleY + ITEM_H * i + 40 - 12, 104, ITEM_H, 1, colors, false);
                    Util.drawText(g, options[idx], SCREEN_WIDTH / 2, titleY + ITEM_H * i + 40, 7546642, colorWhite, 3);
                    // This counter advances only while the selected row is drawn, on a 6-step
                    // cycle: for 0-2 the left and right arrows move in by one pixel a step, and
                    // for 3-5 they move back out.
                    blinkCnt++;
                    blinkCnt %= 6;
                    if (blinkCnt < 3) {
                        drawSideArrows(g, 19 + blinkCnt, titleY + ITEM_H * i + 30, MENU_W - blinkCnt * 2 - 12, 20, 0x18, false);
                    } else {
                        drawSideArrows(g, 25 - blinkCnt, titleY + ITEM_H * i + 30, MENU_W - (6 - blinkCnt) * 2 - 12, 20, 0x18, false);
                    }
                } else {
                    g.setColor(textColor);
                    renderer.drawText(g, options[idx], SCREEN_WIDTH / 2, titleY + ITEM_H * i + 40, 3);
                }
            }

            // 软键
            if (title != null && title.length() > 0) {
                // Soft keys appear only with a title. A non-cancelable menu shows only the left
                // label.
                if (cancelable) {
                    drawSoftKeys(g, 13, topY, MENU_W, contentH, 0, 1);
                } else {
                    drawSoftKeys(g, 13, topY, MENU_W, contentH, 0, -1);
                }
            }

            Renderer.end();
            renderer.flush();
            GameCore.tick();
        }
        return sel;
    }

    // 逐行显示提示条（duration<0 表示一直等到按确认键）
    public static void showToast(Graphics g, String msg, int duration, int mode) {
        // Null or empty text shows nothing.
        if (msg == null || msg.length() == 0) return;
        String[] lines = Util.splitLines(msg, '|', 140);
        // Mode 1 repaints the title menu and mode 3 repaints one battle frame when battle images
        // are loaded; other modes draw over the current screen.
        if (mode == 1) GameCore.titleMenu.draw(g);
        else if (mode == 3 && battleBackground != null) redrawBattle(1);
        // 展开动画
        for (int i = 1; i < 4; i++) {
            drawPanel(g, (SCREEN_WIDTH - 44 * i) / 2, (SCREEN_HEIGHT - 6 * i) * 2 / 5, 44 * i, 6 * i, false, mode == 3 ? -3 : -2);
            renderer.flush();
            GameCore.tick();
        }
        Image overlayImg = GameCore.loadImage("/u_16.png");
        for (int n = 0; n < lines.length; n++) {
            int waited = 0;
            // Each line gets its own full-width 26-pixel bar at y 72. Mode 3 uses the inner-colour
            // fill and leaves out the u_16 ornaments.
            drawPanel(g, 0, 72, SCREEN_WIDTH, 26, false, mode == 3 ? -3 : -2);
            if (mode != 3) {
                g.drawImage(overlayImg, 0, 72, 0);
                renderer.drawRegion(overlayImg, 0, 0, 16, 26, Renderer.flip(true, false), 160, 72, 0);
            }
            g.setColor(0);
            renderer.drawText(g, lines[n], 88, 85, 3);
            renderer.flush();
            // With duration 0 the line is not held at all, and with a negative duration it waits
            // until fire. For a positive duration, fire can end the wait only after more than 5
            // ticks.
            while (waited++ < duration || duration < 0) {
                Renderer.poll();
                if (Renderer.fire() && (duration <= 0 || waited > 5)) break;
                Renderer.end();
                GameCore.tick();
            }
        }
    }
    
    // 打字机逐字显示文本到指定面板（textSpeed×80 为翻页等待时间）
    public static void drawTypewriterText(Graphics g, String speaker, String text, int textSpeed, int x, int y, int w, int h, boolean hasBox) {
        // Empty text, or an area smaller than one line or than the first glyph, returns without
        // drawing.
        if (text == null || text.length() == 0) return;
        if (h < g.getFont().getHeight()) return;
        if (w < g.getFont().charWidth(text.charAt(0))) return;
        // Example: textSpeed 5 gives 400, which is passed to each page pause.
        pageDelay = textSpeed * 80;
        // Panel type 3 draws the tiled background, the rings and both ornaments.
        drawPanel(g, x, y, w, h, true, 3);
        if (speaker != null && speaker.length() > 0) {
            // The speaker tab shows the lower 21-pixel row of u_6, drawn twice 43 pixels apart to
            // make an 86-pixel tab, with a tiled name field over it.
            int speakerBoxW = 86, height = 21;
            Image boxImg = GameCore.loadImage("/u_6.png");
            Renderer.clip(g, x, y - 1 - height, speakerBoxW, height);
            g.drawImage(boxImg, x, y - 1 - height - height, 0);
            g.drawImage(boxImg, x + speakerBoxW - 43, y - 1 - height - height, 0);
            Renderer.unclip(g);
            drawTiledFrame(g, x + 14, y - height, 58, 19, 2);
            g.setColor(0);
            renderer.drawText(g, speaker, x + 43, y - 11, 3);
        }
        // Six pixels of margin on each side leave w − 12 by h − 12 for text.
        lineWidthLeft = w - 12;
        lineHeightLeft = h - 12;
        int skip = 0;
        int lineH = g.getFont().getHeight();
        int startX = x + 6 + 2, startY = y + 6 + 2;
        // A fire press draws the rest of the current page instantly. The flag is cleared at each
        // page break, so the next page animates again.
        int skipAnim = 0;
        int i = 0;
        while (i < text.length()) {
            Renderer.poll();
            if (Renderer.fire()) skipAnim = 1;
            int glyphW = g.getFont().charWidth(text.charAt(i));
            skip = parseFormatCode(text, 0, glyphW, lineH, i);
            if (skip != 0) { i += skip - 1; }
            else {
                if (lineWidthLeft < glyphW) {
                    lineHeightLeft -= lineH + 2;
                    lineWidthLeft = w - 12;
                    startX = x + 6 + 2; startY += lineH + 2;
                }
                // When no more than one line's height is left, the full page is shown for
                // pageDelay, the panel is redrawn to clear it, and text resumes at the top left.
                if (lineHeightLeft <= lineH) {
                    skipAnim = 0;
                    renderer.flush();
                    GameCore.pause(pageDelay, 12544);
                    drawPanel(g, x, y, w, h, true, 3);
                    lineHeightLeft = h - 12; lineWidthLeft = w - 12;
                    startX = x + 6 + 2; startY = y + 6 + 2;
                }
                if (skipAnim == 0) {
                    int j = 3;
                    while (j > 0) {
                        Renderer.clip(g, startX, startY, (glyphW + 2) / j, (lineH + 2) / j);
                        g.setColor(textColor);
                        g.drawChar(text.charAt(i), startX, startY, 0);
                        Renderer.unclip(g);
                        renderer.flush(); j--;
                    }
                    GameCore.sleep(80L);
                } else {
                    g.setColor(textColor);
                    g.drawChar(text.charAt(i), startX, startY, 0);
                }
                startX += glyphW + 2; lineWidthLeft -= glyphW + 2;
            }
            i++;
        }
        // After the last glyph the final page is held for the same pageDelay.
        renderer.flush();
        GameCore.pause(pageDelay, 12544);
    }

    // 绘制角色头像（从精灵库中取指定帧）
    public static void drawPortrait(Graphics g, int castId, int action, int x, int y) {
        // A castId outside 0-3 or an action outside 0-7 draws nothing.
        if (castId < 0 || castId > 3) return;
        if (action < 0 || action > 7) return;
        if (roleHeads == null || roleHeads.length == 0) roleHeads = new Sprite[4];
        // The sprite for a castId is built on first use, or again if its body is null, from the
        // head resource names listed here.
        if (roleHeads[castId] == null || roleHeads[castId].body == null) {
            String[] heads = {"a_rolehead01", "a_rolehead02", "a_rolehead03", "a_rolehead04"};
            roleHeads[castId] = new Sprite(heads[castId], 0, true);
        }
        roleHeads[castId].body.draw(g, x, y, false, false, action);
    }

    // 剧情文字逐字显示（vertical=0 横排，1 竖排从右往左），写满一页后等待按键并重绘场景
    public static void drawStoryText(Scene scene, Graphics g, String text, int unused, int vertical, int x, int y, int width, int height, int charW, int charH) {
        // Uses fixed cells of charW × charH with no extra spacing. Horizontal text runs left to
        // right, and vertical text fills columns top to bottom from the right edge.
        if (text == null) {
            return;
        }
        if (height < g.getFont().getHeight()) {
            System.out.println("Error: not enough HEIGHT to draw.");
            return;
        }
        if (width < g.getFont().charWidth(text.charAt(0))) {
            System.out.println("Error: not enough WIDTH to draw.");
            return;
        }
        lineWidthLeft = width;
        lineHeightLeft = height;
        int cx = x;
        int cy = y;
        // Vertical layout starts in the rightmost column.
        if (vertical == 1) {
            cx = x + width - charW;
        }
        int skipAnim = 0;
        for (int i = 0; i < text.length(); i++) {
            // The layout direction doubles as parseFormatCode's mode, so '|' breaks a line when
            // horizontal and a column when vertical.
            int skip = parseFormatCode(text, vertical, charW, charH, i);
            if (skip != 0) {
                i += skip - 1;
            } else {
                if (vertical == 0) {
                    // Example: width 100 with 12-pixel cells fits 8 characters, leaving 4, which
                    // is too narrow for a ninth, so it wraps.
                    if (lineWidthLeft < charW) {
                        lineHeightLeft -= charH;
                        lineWidthLeft = width;
                        cx = x;
                        cy += charH;
                    }
                    // A full page waits for any key, then scene.draw repaints the background,
                    // since the page of text is drawn directly over it.
                    if (lineHeightLeft < charH) {
                        skipAnim = 0;
                        renderer.flush();
                        GameCore.waitKey();
                        scene.draw(g);
                        lineHeightLeft = height;
                        lineWidthLeft = width;
                        cx = x;
                        cy = y;
                    }
                } else {
                    // In vertical mode a full column steps one cell to the left, and running out
                    // of width ends the page.
                    if (lineHeightLeft < charH) {
                        lineWidthLeft -= charW;
                        lineHeightLeft = height;
                        cy = y;
                        cx -= charW;
                    }
                    if (lineWidthLeft < charW) {
                        skipAnim = 0;
                        renderer.flush();
                        GameCore.waitKey();
                        scene.draw(g);
                        lineHeightLeft = height;
                        lineWidthLeft = width;
                        cx = x + width - charW;
                        cy = y;
                    }
                }
                // Input is polled once per character. Fire makes the rest of the page appear at
                // once.
                Renderer.poll();
                if (Renderer.fire()) {
                    skipAnim = 1;
                }
                Renderer.end();
                int innerColor = 16765952;
                int outerColor = 9712389;
                if (skipAnim == 0) {
                    // Same three-step reveal as the typewriter, but with an outlined text style
                    // and 100 ms per character.
                    for (int k = 3; k > 0; k--) {
                        Renderer.clip(g, cx - 1, cy - 1, (charW + 2) / k, (charH + 2) / k);
                        Util.drawText(g, text.substring(i, i + 1), cx, cy, outerColor, innerColor, 0);
                        Renderer.unclip(g);
                        renderer.flush();
                    }
                    GameCore.delay(100L);
                } else {
                    Util.drawText(g, text.substring(i, i + 1), cx, cy, outerColor, innerColor, 0);
                }
                if (vertical == 0) {
                    cx += charW;
                    lineWidthLeft -= charW;
                } else {
                    cy += charH;
                    lineHeightLeft -= charH;
                }
            }
        }
        // After the text, the end hint is drawn and the routine waits for a key.
        drawEndHint(g);
        renderer.flush();
        GameCore.waitKey();
    }

    // 全屏文字页（帮助/关于），可上下翻行
    public static void showTextPage(Graphics g, String text, boolean centered) {
        // Sets Renderer.font so the wrap width and Renderer.lineHeight match the font used to
        // draw.
        g.setFont(Renderer.font);
        String[] lines = Util.splitLines(text, '|', 151);
        // Example: a line height of 16 shows 12 lines within the 192 usable pixels.
        int visible = 192 / Renderer.lineHeight;
        int top = 0;
        boolean done = false;
        while (!done) {
            Renderer.poll();
            drawPanel(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, true, 2);
            g.setColor(0);
            for (int i = 0; i < visible && top + i < lines.length; i++) {
                if (centered) {
                    renderer.drawText(g, lines[top + i], SCREEN_WIDTH / 2, 10 + i * Renderer.lineHeight, 1);
                } else {
                    renderer.drawText(g, lines[top + i], 10, 10 + i * Renderer.lineHeight, 0);
                }
            }
            drawCornerFrame(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, false, true, false);
            // Only back closes the page, and only the right corner icon is shown. A down press in
            // the same frame takes the else branch, so back is not checked then.
            if (Renderer.pressed(KEY_UP) && top > 0) {
                top--;
            }
            if (Renderer.pressed(KEY_DOWN)) {
                if (top + visible < lines.length) {
                    top++;
                }
            } else if (Renderer.back()) {
                done = true;
            }
            Renderer.end();
            renderer.flush();
            // Paces frames with a 60 ms sleep instead of GameCore.tick.
            GameCore.sleep(60L);
        }
    }

    // 计算面板布局并确定主菜单项
    public static void initLayout() {
        // The panel geometry depends on originX and originY, so they must be set before this runs.
        contentHeight = 128 - rowHeight - 4 - 13;
        panelY = originY + 32;
        panelHeight = SCREEN_HEIGHT - panelY - 24;
        panelX = originX + 8;
        panelWidth = SCREEN_WIDTH - panelX * 2;
        // Each code is both a case of runMainMenu's switch and the row drawn from u_41.png. With a
        // portal link, code 10 replaces code 4 as the fourth entry.
        if (Util.hasPortalLink()) {
            menuActions = new byte[]{0, 1, 3, 10, 6};
        } else {
            menuActions = new byte[]{0, 1, 3, 4, 6};
        }
    }

    // 计费购买：确认后付费并生效
    public static boolean purchase(Graphics g, int productId) {
        // The prompt is the product's entry in Util.purchasePrompts followed by shared text 2.
        StringBuffer buffer = new StringBuffer();
        buffer.append(Util.purchasePrompts[productId]);
        buffer.append(Util.text((byte) 2));
        // Success requires the confirm dialog and then Util.canPay. The result toast waits for
        // fire because its duration is −1.
        if (confirmDialog(g, buffer.toString(), true)) {
            if (Util.canPay(productId)) {
                GameCore.applyPurchase(productId);
                showToast(g, Util.purchaseResults[productId], -1, 2);
                return true;
            }
            showToast(g, "\u6fc0\u6d3b\u5931\u8d25", -1, 2);
        }
        return false;
    }

    // 标题画面主菜单
    public static void runMainMenu(Graphics g) {
        // Starts the title music and the falling particles before the loop.
        Util.playMusic(0, true);
        initParticles();
        int sel = 0;
        Image particleImg = GameCore.loadImage("/u_lizi.png");
        Image menuImg = GameCore.loadImage("/u_41.png");
        Image bgImg = GameCore.loadImage("/u_42.png");
        int itemW = menuImg.getWidth();
        // u_41 stacks 11 equal rows, and a menu code picks a row.
        int itemH = menuImg.getHeight() / 11;
        int itemX = (SCREEN_WIDTH - menuImg.getWidth()) / 2;
        int itemY = SCREEN_HEIGHT - itemH - 10;
        // The right arrow is a copy of the left sprite, set to flipped; both play the same
        // animation on either side of the menu item.
        Sprite leftArrow = new Sprite("a_jiantou", 0, true);
        Sprite rightArrow = leftArrow.copy();
        leftArrow.start(0, true, false, true, false, itemX - 20, itemY + itemH);
        rightArrow.start(0, true, false, true, false, itemX + itemW + 20, itemY + itemH);
        rightArrow.flipped = true;
        boolean done = false;
        int idle = 0;
        while (!done) {
            Renderer.poll();
            idle++;
            if (Renderer.fire()) {
                // The switch is on the action code, not the row position. Each continue restarts
                // the outer loop, which skips the key handling and drawing for that frame.
                switch (menuActions[sel]) {
                    case 0:
                        GameCore.newGame();
                        done = true;
                        continue;
                    case 1:
                        // When loading fails, a toast appears and the menu stays open.
                        if (GameCore.loadGame()) {
                            done = true;
                            continue;
                        }
                        showToast(g, "\u6ca1\u6709\u6e38\u620f\u8bb0\u5f55!", 10, 0);
                        continue;
                    case 2:
                        GameCore.openOptions();
                        continue;
                    case 3:
                        showTextPage(g, Util.text((byte) 0), false);
                        continue;
                    case 4:
                        showTextPage(g, Util.text((byte) 1), true);
                        continue;
                    case 5:
                        done = Util.openUrl(Util.text((byte) 20), true);
                        if (done) {
                            GameCore.exitApp();
                        }
                        continue;
                    // Sets done and calls GameCore.exitApp. With a portal link it then asks
                    // whether to open the link.
                    case 6:
                        done = true;
                        GameCore.exitApp();
                        if (Util.hasPortalLink() && confirmDialog(g,
                                "\u66f4\u591a\u6e38\u620f\u5fc3\u5f97\uff0c|\u767e\u4e07\u7ecf\u5178\u5927\u4f5c|\u5c3d\u5728wap.portal.example|\u662f\u5426\u8df3\u8f6c\u661f\u5149\u5b98\u7f51\uff1f",
                                true)) {
                            Util.openUrl(Util.text((byte) 21), true);
                        }
                        continue;
                    case 10:
                        done = Util.openUrl(Util.text((byte) 21), true);
                        if (done) {
                            GameCore.exitApp();
                        }
                        continue;
                    default:
                        continue;
                }
            }
            // Left and up move back and down and right move forward, wrapping at both ends.
            if (Renderer.pressed(KEY_UP | KEY_LEFT)) {
                idle = 0;
                if (sel > 0) {
                    sel--;
                } else {
                    sel = menuActions.length - 1;
                }
            } else if (Renderer.pressed(KEY_DOWN | KEY_RIGHT)) {
                idle = 0;
                if (sel < menuActions.length - 1) {
                    sel++;
                } else {
                    sel = 0;
                }
            }
            Renderer.end();
            // Anchor 3 is Graphics.HCENTER | VCENTER, so the backdrop is centred on the screen.
            g.drawImage(bgImg, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 3);
            renderer.drawRegion(menuImg, 0, menuActions[sel] * itemH, itemW, itemH, 0, itemX, itemY, 0);
            leftArrow.draw(g, 0, 0);
            rightArrow.draw(g, 0, 0);
            leftArrow.advance();
            rightArrow.advance();
            drawParticles(g, particleImg);
            renderer.flush();
            GameCore.tick();
        }
        // Cleanup runs once the menu has ended: the particle array is dropped, state 0 is set and
        // cache group 2 is freed.
        releaseParticles();
        GameCore.setState(0);
        GameCore.releaseCache(2);
    }

    // 游戏中暂停菜单
    public static void runPauseMenu(Graphics g, Scene scene) {
        // Example: seven rows of 24 pixels start at y (208 − 168) / 2 = 20.
        int itemH = 24;
        int count = pauseMenuItems.length;
        int top = (SCREEN_HEIGHT - itemH * count) / 2;
        int sel = 0;
        int blinkPeriod = 14;
        // The selected row's outline colour walks forward through this gradient and back over 14
        // ticks; rows 0-6 of blinkColors are read.
        int[] blinkColors = Util.makeGradient(blinkPeriod / 2, colorRed, 0);
        boolean done = false;
        int tick = 0;
        while (!done) {
            Renderer.poll();
            tick++;
            if (Renderer.fire()) {
                switch (sel) {
                    case 0:
                        // With free saving it asks, saves slot 1 and closes the menu. Otherwise
                        // saving needs product 10, and the menu stays open afterwards.
                        if (GameCore.freeSave) {
                            if (askYesNo(g, "\u662f\u5426\u786e\u5b9a\u8981\u5b58\u6863?")) {
                                GameCore.saveGame(1);
                                showToast(g, "\u5b58\u6863\u5b8c\u6210!", 10, 0);
                                done = true;
                            }
                            break;
                        }
                        // The save runs only when purchase returns true.
                        if (purchase(g, 10)) {
                            GameCore.saveGame(1);
                            showToast(g, "\u5b58\u6863\u5b8c\u6210!", 10, 0);
                        }
                        break;
                    case 1:
                        if (askYesNo(g, "\u662f\u5426\u786e\u5b9a\u8981\u8bfb\u53d6\u6e38\u620f\u8bb0\u5f55?")) {
                            if (GameCore.loadGame()) {
                                GameCore.reloadScene();
                                done = true;
                            } else {
                                showToast(g, "\u6ca1\u6709\u6e38\u620f\u8bb0\u5f55!", 10, 0);
                            }
                        }
                        break;
                    case 2:
                        // An active multiplier or discount blocks buying it again and shows a
                        // toast instead.
                        if (GameCore.expMultiplier > 1) {
                            showToast(g, "\u53cc\u500d\u7ecf\u9a8c\u5df2\u7ecf\u5f00\u542f|\u4e0d\u80fd\u91cd\u590d\u8d2d\u4e70", 10, 0);
                            break;
                        }
                        purchase(g, 0);
                        break;
                    case 3:
                        purchase(g, 1);
                        break;
                    case 4:
                        if (GameCore.discount > 1) {
                            showToast(g, "\u5f53\u524d\u6298\u62635\u6298|\u4e0d\u80fd\u91cd\u590d\u8d2d\u4e70", 10, 0);
                            break;
                        }
                        purchase(g, 9);
                        break;
                    // Toggles music, shows a toast and closes the menu.
                    case 5:
                        if (Util.musicOn) {
                            Util.musicOn = false;
                            Util.stopMusic();
                            showToast(g, "\u5df2\u7ecf\u5173\u95ed\u97f3\u4e50!", 10, 0);
                        } else {
                            Util.musicOn = true;
                            Util.playMusic(Util.currentMusic, true);
                            showToast(g, "\u5df2\u7ecf\u6253\u5f00\u97f3\u4e50!", 10, 0);
                        }
                        done = true;
                        break;
                    case 6:
                        // A confirmed exit switches to state 0 through changeState.
                        if (askYesNo(g, "\u662f\u5426\u786e\u5b9a\u9000\u56de\u4e3b\u83dc\u5355?")) {
                            GameCore.changeState(0, -1, -1, -1);
                            done = true;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                if (Renderer.back()) {
                    done = true;
                    continue;
                }
                // Moving the cursor resets tick, so the blink restarts on the new row.
                if (Renderer.pressed(KEY_UP)) {
                    tick = 0;
                    if (sel > 0) {
                        sel--;
                    } else {
                        sel = pauseMenuItems.length - 1;
                    }
                } else if (Renderer.pressed(KEY_DOWN)) {
                    tick = 0;
                    if (sel < pauseMenuItems.length - 1) {
                        sel++;
                    } else {
                        sel = 0;
                    }
                }
            }
            drawPanel(g, originX, originY, SCREEN_WIDTH - originX * 2, SCREEN_HEIGHT, true, 2);
            for (int i = 0; i < pauseMenuItems.length; i++) {
                if (sel != i) {
                    Util.drawShadowText(g, pauseMenuItems[i], 88, top + i * itemH, 5841425, 16737792, 17);
                } else if (tick % blinkPeriod < blinkPeriod / 2) {
                    Util.drawText(g, pauseMenuItems[sel], 88, top + i * itemH, blinkColors[tick % blinkPeriod], colorWhite, 17);
                } else {
                    Util.drawText(g, pauseMenuItems[sel], 88, top + i * itemH, blinkColors[blinkPeriod - 1 - tick % blinkPeriod], colorWhite, 17);
                }
            }
            drawCornerFrame(g, 4, 4, 168, 200, true, true, false);
            Renderer.end();
            renderer.flush();
            GameCore.tick();
        }
        // releasePartyMembers runs on every exit from this menu.
        releasePartyMembers();
    }

    // 复制当前队伍成员列表
    private static void copyPartyMembers() {
        // Copies references into an array of memberCount entries, so changes to a Fighter here
        // change the party member itself.
        partyMembers = new Fighter[GameCore.party.memberCount];
        for (int i = 0; i < partyMembers.length; i++) {
            partyMembers[i] = GameCore.party.members[i];
        }
    }

    public static void releasePartyMembers() {
        // Hands the working array to Util.applyMembers, drops it and frees cache group 2.
        Util.applyMembers(partyMembers);
        partyMembers = null;
        GameCore.releaseCache(2);
    }

    // 状态菜单（属性/装备/物品/队列四个标签页，左右切换）
    public static void runStatusMenu(Graphics g, Scene scene) {
        // Copying first is needed because every tab page indexes partyMembers.
        copyPartyMembers();
        int tab = 0;
        boolean done = false;
        while (!done) {
            drawWindow(g, true, true);
            Renderer.poll();
            // Each page starts at the top of its list.
            selectedIndex = 0;
            scrollOffset = 0;
            switch (tab) {
                case 0:
                    runAttributePage(g);
                    break;
                case 1:
                    runEquipmentPage(g);
                    break;
                case 2:
                    runInventoryPage(g);
                    break;
                case 3:
                    runFormationPage(g);
                    break;
                default:
                    break;
            }
            // A page returns on back or on left/right. These checks then either close the menu or
            // move to the neighbouring tab, clamped to 0-3 with no wraparound.
            if (Renderer.back()) {
                done = true;
            } else if (Renderer.held(KEY_LEFT)) {
                tab = Util.clamp(tab - 1, 0, 3);
            } else if (Renderer.held(KEY_RIGHT)) {
                tab = Util.clamp(tab + 1, 0, 3);
            }
            Renderer.end();
            renderer.flush();
            GameCore.tick();
        }
        releasePartyMembers();
    }

    // 属性标签页
    private static void runAttributePage(Graphics g) {
        // sel picks the party member shown and is clamped to the party size.
        int sel = 0;
        boolean done = false;
        int tick = 0;
        while (!done) {
            Renderer.poll();
            if (Renderer.fire()) {
                selectedIndex = 0;
                scrollOffset = 0;
                // Any sub-page opened here uses runItemList, so its cursor is reset first.
                Fighter fighter = partyMembers[sel];
                switch (chooseOption(g, null,
                        new String[]{"\u8be6\u7ec6\u5c5e\u6027", "\u66f4\u6362\u88c5\u5907", "\u67e5\u770b\u6280\u80fd"},
                        true, false)) {
                    case 0:
                        showStatDiff(g, fighter.stats(), false, fighter.castId, true, false);
                        break;
                    case 1:
                        runEquipPage(g, fighter);
                        break;
                    case 2:
                        runSkillPage(g, fighter);
                        break;
                    default:
                        break;
                }
            } else if (Renderer.back()) {
                done = true;
            } else if (Renderer.pressed(KEY_UP)) {
                sel = Util.clamp(sel - 1, 0, partyMembers.length - 1);
            } else if (Renderer.pressed(KEY_DOWN)) {
                sel = Util.clamp(sel + 1, 0, partyMembers.length - 1);
            } else if (Renderer.held(KEY_LEFT) || Renderer.held(KEY_RIGHT)) {
                done = true;
            }
            Renderer.end();
            // The content area, window, tabs and stats are all redrawn every frame.
            drawTiledFrame(g, originX + 10, originY + 30, panelWidth - 10, panelHeight - 15, 0);
            drawWindow(g, true, true);
            drawTabs(g, null, 0);
            drawFighterStats(g, partyMembers[sel], tick++);
            renderer.flush();
            GameCore.tick();
        }
    }

    // 更换单个角色的装备
    private static void runEquipPage(Graphics g, Fighter fighter) {
        String[] names = new String[4];
        String[] descriptions = new String[4];
        byte[] icons = new byte[4];
        // The weapon slot icon depends on castId: 1 gets icon 1, 2 gets icon 2, and any other
        // castId gets icon 0. The other slots use icons 3 to 5, as iconFor does.
        if (fighter.castId != 0 && fighter.castId != 3) {
            if (fighter.castId == 1) {
                icons[0] = 1;
            } else {
                icons[0] = 2;
            }
        } else {
            icons[0] = 0;
        }
        icons[1] = 3;
        icons[2] = 4;
        icons[3] = 5;
        // Names are rebuilt on every pass so an equip change shows at once. An empty slot shows
        // the placeholder name and a blank description.
        while (true) {
            for (int i = 0; i < names.length; i++) {
                Item item = fighter.equipmentAt(i);
                if (item != null) {
                    names[i] = item.name;
                    descriptions[i] = item.description;
                } else {
                    names[i] = "\u65e0";
                    descriptions[i] = "";
                }
            }
            // listType 0 shows slots without values and ignores left/right. −1 (back) leaves the
            // page.
            int slot = runItemList(g, icons, names, null, 0, descriptions, null);
            if (slot < 0) {
                return;
            }
            // choices[0] is the unequip entry, so candidate i appears at position i + 1.
            Item[] candidates = fighter.equipCandidates(fighter.equipmentAt(slot), slot);
            String[] choices = new String[candidates.length + 1];
            choices[0] = "\u5378\u4e0b\u88c5\u5907";
            for (int i = 0; i < candidates.length; i++) {
                choices[i + 1] = candidates[i].name;
            }
            int choice = chooseOption(g, "\u9009\u62e9\u88c5\u5907", choices, true, false);
            // A candidate is equipped only if the stat-difference preview is confirmed. Either way
            // the loop returns to the slot list.
            if (choice > 0) {
                if (showStatDiff(g, fighter.statChange(candidates[choice - 1]), true, fighter.castId, true, false)) {
                    fighter.equip(slot, candidates[choice - 1]);
                    names[slot] = candidates[choice - 1].name;
                }
                continue;
            }
            // Choosing entry 0 empties the slot, and −1 returns to the list unchanged.
            if (choice == 0) {
                fighter.equip(slot, null);
            }
        }
    }

    // 查看角色技能
    private static void runSkillPage(Graphics g, Fighter fighter) {
        // A null skill leaves its name null, and drawItemList leaves such rows blank.
        Item[] skills = fighter.skills();
        String[] names = new String[skills.length];
        String[] descriptions = new String[skills.length];
        byte[] icons = new byte[skills.length];
        for (int i = 0; i < names.length; i++) {
            Item skill = skills[i];
            if (skill != null) {
                icons[i] = iconFor(2, skill);
                names[i] = skill.name;
                descriptions[i] = skill.description;
            }
        }
        boolean done = false;
        while (!done) {
            // Choosing a skill only reopens the list. The page ends only when runItemList returns
            // −1.
            if (runItemList(g, icons, names, null, 1, descriptions, null) < 0) {
                done = true;
            }
        }
    }

    // 绘制四个标签页（activeTab 为 4/5 时改为绘制居中标题）
    private static void drawTabs(Graphics g, String title, int activeTab) {
        // Tabs are 43 pixels wide from originX + 4, at x 4, 47, 90 and 133 with origin 0.
        int tabW = 43;
        int tabH = 21;
        Image icons = GameCore.loadImage("/u_34.png");
        int tabY = originY + 8;
        // Values 4 and 5 draw a centred title banner instead of the four tabs.
        if (activeTab != 4 && activeTab != 5) {
            Image tabImg = GameCore.loadImage("/u_6.png");
            for (int i = 0; i < 4; i++) {
                int tabX = originX + i * tabW + 4;
                if (i == activeTab) {
                    // u_6 has two 21-pixel rows: the lower one for the active tab, the upper one
                    // for the others.
                    renderer.drawRegion(tabImg, 0, tabH, tabImg.getWidth(), tabH, 0, tabX, tabY, 0);
                } else {
                    renderer.drawRegion(tabImg, 0, 0, tabImg.getWidth(), tabH, 0, tabX, tabY, 0);
                }
            }
            // u_34 is a 2-column by 4-row icon sheet: row i holds tab i, with the active icon in
            // column 1.
            int iconW = icons.getWidth() / 2;
            int iconH = icons.getHeight() / 4;
            int iconY = originY + 8 + (tabH - iconH) / 2;
            for (int i = 0; i < 4; i++) {
                int iconX = originX + i * tabW + 4 + tabW / 2 + 1 - iconW / 2;
                if (i == activeTab) {
                    renderer.drawRegion(icons, iconW, i * iconH, iconW, iconH, 0, iconX, iconY, 0);
                } else {
                    renderer.drawRegion(icons, 0, i * iconH, iconW, iconH, 0, iconX, iconY, 0);
                }
            }
            return;
        }
        // The banner uses the same two-copy tab trick as the speaker tab in drawTypewriterText,
        // with the title centred on x 88.
        int x = panelX;
        int w = panelWidth;
        Image tabImg = GameCore.loadImage("/u_6.png");
        Renderer.clip(g, x, tabY, w, tabH);
        g.drawImage(tabImg, x, tabY - tabH, 0);
        g.drawImage(tabImg, x + w - tabW, tabY - tabH, 0);
        Renderer.unclip(g);
        drawTiledFrame(g, x + 14, tabY + 1, w - 28, 19, 2);
        Util.drawText(g, title, 88, tabY + tabH / 2, 0, colorWhite, 3);
    }

    // 属性页：头像、等级与生命/真气/经验条
    private static void drawFighterStats(Graphics g, Fighter fighter, int tick) {
        // With the default layout halfW is (160 − 4) / 2 = 78 and the right card starts at rightX
        // = 176 − 78 − 8 = 90.
        int halfW = (panelWidth - 4) / 2;
        int rightX = SCREEN_WIDTH - halfW - panelX;
        // Rows: current values {hp, mp, exp}, maxima {maxHp, maxMp, exp for this level}, source x
        // of each fill in the bar image, and the fill width when full. The casts require the
        // member to be a Hero.
        int[][] stats = {{((Hero) fighter).hp, ((Hero) fighter).mp, fighter.exp},
                {((Hero) fighter).maxHp, ((Hero) fighter).maxMp, GameCore.levelExp[fighter.level]}, {60, 58, 58},
                {38, 47, 43}};
        Image frameImg = GameCore.loadImage("/u_7.png");
        Image nameImg = GameCore.loadImage("/u_8.png");
        Image levelImg = GameCore.loadImage("/u_11.png");
        Image labelImg = GameCore.loadImage("/u_10.png");
        Image barImg = GameCore.loadImage("/u_24.png");
        drawFramedBox(g, panelX, panelY, halfW, panelHeight, 2, panelBorderColors, false);
        Renderer.clip(g, panelX + 2, panelY + 2, halfW - 4, panelHeight - 4);
        // The portrait comes from the a_rolehead0N image for castId + 1, anchored with 36, which
        // is Graphics.LEFT | BOTTOM, to the card's bottom-left corner.
        g.drawImage(GameCore.loadTransformedImage("/a_rolehead0" + (fighter.castId + 1) + ".png", 0),
                panelX - 6, panelY + panelHeight, 36);
        Renderer.unclip(g);
        drawFramedBox(g, rightX, panelY, halfW, panelHeight, 2, panelBorderColors, true);
        g.drawImage(frameImg, originX + 10, originY + 36, 0);
        int nameH = nameImg.getHeight() / 4;
        renderer.drawRegion(nameImg, 0, fighter.castId * nameH, nameImg.getWidth(), nameH, 0, originX + 16, originY + 40, 0);
        // Up and down arrows (mode 6) bob beside the name when there is more than one member to
        // page through.
        if (partyMembers.length > 1) {
            int phase = tick % 6;
            if (phase < 3) {
                drawSideArrows(g, panelX + nameImg.getWidth() + 3, panelY + 2 + phase, 20, nameImg.getHeight() / 2 - phase * 2, 6, false);
            } else {
                drawSideArrows(g, panelX + nameImg.getWidth() + 3, panelY + 2 + (6 - phase), 20, nameImg.getHeight() / 2 - (6 - phase) * 2,
                        6, false);
            }
        }
        drawFramedBox(g, rightX + 6, panelY + 6, halfW - 12, 20, 0, panelBorderColors, false);
        g.drawImage(levelImg, rightX + 8, panelY + 8, 0);
        drawNumber(g, 1, 0, toGlyphIndices(String.valueOf(fighter.level)), rightX + 50, panelY + 11, 0);
        int labelH = labelImg.getHeight() / 3;
        int barH = barImg.getHeight() / 3;
        for (int i = 0; i < 3; i++) {
            renderer.drawRegion(labelImg, 0, i * labelH, labelImg.getWidth(), labelH, 0, rightX + halfW / 2 - labelImg.getWidth() / 2, panelY + 27 + i * 42,
                    20);
            renderer.drawRegion(barImg, 0, i * barH, barImg.getWidth() / 2, barH, 0, rightX + halfW / 2 - barImg.getWidth() / 4,
                    panelY + 55 + i * 42, 20);
            int fillW;
            // The fill is current × full width / maximum, 0 when the maximum is not positive, and
            // at least 1 pixel when the value is positive but rounds to 0. Example: hp 5 of 300
            // with a 38-pixel bar gives 0, raised to 1.
            if (stats[1][i] > 0) {
                int w = stats[0][i] * stats[3][i] / stats[1][i];
                fillW = w <= 0 && stats[0][i] > 0 ? 1 : w;
            } else {
                fillW = 0;
            }
            // Each fill is shifted by its source x minus 58, so the hp fill, which starts at
            // source x 60, lands 2 pixels right of the other two.
            renderer.drawRegion(barImg, stats[2][i], i * barH, fillW, barH, 0, rightX + halfW / 4 - 2 + (stats[2][i] - 58), panelY + 55 + i * 42, 0);
            // The experience row uses gap −1, which pulls its digits together.
            drawNumber(g, 0, i == 2 ? -1 : 0,
                    toGlyphIndices(String.valueOf(stats[0][i]) + '/' + String.valueOf(stats[1][i])),
                    rightX + halfW / 2, panelY + 47 + i * 42, 2);
        }
    }

    // 绘制列表行（图标、名称、数值）及滚动箭头
    private static void drawItemList(Graphics g, int selected, int scroll, byte[] icons, String[] names, String[] values, int listType, int tick,
            boolean[] disabled) {
        // listType 0 and 1 list slots or skills with the icon box moved 30 pixels right and no
        // value box. Types 2, 3 and 5 draw values in pixel digits, and type 4 draws them as text.
        int length = names.length;
        int iconX = originX + 18;
        int visible = Math.min(names.length, 4);
        int valueX = iconX + 103;
        int markOffset = 1;
        // The shift makes room for the header image that runItemList draws for types 0 and 1.
        if (listType == 0 || listType == 1) {
            iconX += 30;
        }
        int[][] borders = {{13342273, 3807750, 7612435}, {13342273, 16767236, 7612435}, {13342273, 16767236, 7612435},
                {13342273, 16711684, 7612435}};
        int[] textColors = {16696652, 16774032, colorWhite};
        for (int i = 0; i < visible; i++) {
            int rowY = originY + 26 * i + 44;
            int textY = rowY + 10;
            // The row state picks the border set: 1 for the selected row, 2 for the formation
            // list's first row when it is selected.
            int state = 0;
            if (selected != -1 && selected - scroll == i) {
                state = 1;
            }
            if (listType == 4 && i == 0 && selected == 0) {
                state = 2;
            }
            drawGradientBorder(g, iconX, rowY, 20, 20, borders[state], true);
            // A disabled row gets border set 3 drawn over its icon box.
            if (disabled != null && disabled.length > i + scroll && disabled[i + scroll]) {
                drawGradientBorder(g, iconX, rowY, 20, 20, borders[3], true);
            }
            drawFramedBox(g, iconX + 22, rowY, 79, 20, state == 1 ? 1 : 0, borders[state], false);
            if (listType != 0 && listType != 1) {
                drawGradientBorder(g, valueX, rowY, 38, 20, borders[state], true);
            }
            // Rows past the end of the list still draw empty boxes, so the panel always shows
            // min(length, 4) rows.
            if (i + scroll < length) {
                // The formation list's first row, the leader, uses a fixed grey text colour.
                if (i == 0 && listType == 4) {
                    g.setColor(14540253);
                } else {
                    g.setColor(textColors[state]);
                }
                if (names[i + scroll] != null) {
                    if (icons != null) {
                        drawIcon(icons[i + scroll], iconX, rowY);
                    }
                    renderer.drawText(g, names[i + scroll], iconX + 62, textY, 3);
                }
                // Types 0 and 1 show no value, type 4 draws it as text, and types 2, 3 and 5 use
                // pixel digits.
                if (listType != 2 && listType != 3 && listType != 5) {
                    if (listType == 4) {
                        renderer.drawText(g, String.valueOf(values[i + scroll]), valueX + 19, textY, 3);
                    }
                } else {
                    drawNumber(g, 1, 0, toGlyphIndices(values[i + scroll]), valueX + 19, rowY + 5, 2);
                }
            }
        }
        // Arrows show whichever directions can still scroll, and they bob with the same 6-tick
        // cycle used elsewhere.
        int mode = 0;
        if (scroll > 0) {
            mode |= 2;
        }
        if (scroll + visible < length) {
            mode |= 4;
        }
        int phase = tick % 6;
        if (phase < 3) {
            drawSideArrows(g, 0, panelY + phase - markOffset, SCREEN_WIDTH, 26 * visible + 20 - phase * 2, mode, false);
        } else {
            drawSideArrows(g, 0, panelY + 5 - phase - markOffset, SCREEN_WIDTH, 26 * visible + 20 - (5 - phase) * 2, mode, false);
        }
    }

    // 按种类（0 装备、1 物品、2 技能）取图标序号
    private static byte iconFor(int kind, Item item) {
        // Kind 0 picks icons by equipment slot, with weapons split by exclusive role. Kind 1 picks
        // by item category and kind 2 by skill category. Anything unmatched returns −1.
        int icon = -1;
        if (kind == 0) {
            if (item.slot == 0) {
                if (item.exclusive == 0) {
                    icon = 0;
                } else if (item.exclusiveRole == 1) {
                    icon = 1;
                } else if (item.exclusiveRole == 2) {
                    icon = 2;
                } else {
                    icon = 0;
                }
            } else if (item.slot == 1) {
                icon = 3;
            } else if (item.slot == 2) {
                icon = 4;
            } else if (item.slot == 3) {
                icon = 5;
            }
        } else if (kind == 1) {
            if (item.category == 1) {
                icon = 7;
            } else {
                icon = 6;
            }
        } else if (kind == 2) {
            if (item.category == 0) {
                icon = 8;
            } else if (item.category == 1) {
                icon = 9;
            } else if (item.category == 2) {
                icon = 10;
            } else {
                icon = 8;
            }
        }
        return (byte) icon;
    }

    private static void drawIcon(int icon, int x, int y) {
        // u_37 is a strip of 16×16 icons, drawn 2 pixels inside the 20-pixel icon box.
        Image img = GameCore.loadImage("/u_37.png");
        renderer.drawRegion(img, icon * 16, 0, 16, 16, 0, x + 2, y + 2, 0);
    }

    // 列表页按键循环，返回选中的下标（-1=取消或切页）
    private static int runItemList(Graphics g, byte[] icons, String[] names, String[] values, int listType, String[] descriptions, boolean[] disabled) {
        // A cursor left past the end of a shorter list goes back to the top.
        if (selectedIndex >= names.length) {
            selectedIndex = 0;
            scrollOffset = 0;
        }
        // The window, gold line and tabs are drawn once before the loop, and the loop redraws only
        // the panel, so they stay visible underneath.
        drawWindow(g, true, true);
        if (listType != 1 && listType != 0 && listType != 4) {
            drawGold(g);
        }
        switch (listType) {
            case 0:
            case 1:
                drawTabs(g, null, 0);
                break;
            case 2:
                drawTabs(g, null, 1);
                break;
            case 3:
                drawTabs(g, null, 2);
                break;
            case 4:
                drawTabs(g, null, 3);
                break;
            case 5:
                drawTabs(g, GameCore.discount > 1 ? "\u5f53\u524d\u6298\u62635\u6298" : "\u60a8\u6ca1\u6709\u6253\u6298\u5361", 4);
                break;
            default:
                break;
        }
        int visible = Math.min(names.length, 4);
        int result = -1;
        int tick = 0;
        String[] descLines = null;
        // Descriptions are wrapped once per cursor move, not every frame. An empty descriptions
        // array turns the rolling text off.
        if (descriptions.length > 0) {
            descLines = Util.splitLines(descriptions[selectedIndex], '|', panelWidth - 25);
        }
        boolean done = false;
        while (!done) {
            Renderer.poll();
            if (Renderer.fire()) {
                result = selectedIndex;
                done = true;
            } else if (Renderer.back()) {
                done = true;
            } else if (Renderer.pressed(KEY_UP)) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                    if (selectedIndex < scrollOffset) {
                        scrollOffset--;
                    }
                    if (descriptions.length > 0) {
                        descLines = Util.splitLines(descriptions[selectedIndex], '|', panelWidth - 25);
                    }
                    tick = 0;
                }
            } else if (Renderer.pressed(KEY_DOWN)) {
                // The −1 guard keeps an empty list's cursor where runEquipmentPage leaves it, so
                // fire then returns −1.
                if (selectedIndex > -1 && selectedIndex < names.length - 1) {
                    selectedIndex++;
                    if (selectedIndex >= scrollOffset + visible) {
                        scrollOffset++;
                    }
                    if (descriptions.length > 0) {
                        descLines = Util.splitLines(descriptions[selectedIndex], '|', panelWidth - 25);
                    }
                    tick = 0;
                }
            } else if (Renderer.held(KEY_LEFT) || Renderer.held(KEY_RIGHT)) {
                // On the tab pages, left or right returns −1 so runStatusMenu can change tabs. The
                // slot and skill sub-lists (types 0 and 1) ignore it.
                if (listType != 1 && listType != 0) {
                    done = true;
                }
            }
            Renderer.end();
            drawFramedBox(g, panelX, panelY, panelWidth, panelHeight, 2, panelBorderColors, true);
            Image header = GameCore.loadImage("/u_18.png");
            // The two halves of u_18 label the sub-lists: the left half for equipment slots, the
            // right half for skills.
            if (listType == 0) {
                renderer.drawRegion(header, 0, 0, header.getWidth() / 2, header.getHeight(), 0, panelX + 8, panelY + 12, 0);
            } else if (listType == 1) {
                renderer.drawRegion(header, header.getWidth() / 2, 0, header.getWidth() / 2, header.getHeight(), 0, panelX + 8, panelY + 12, 0);
            }
            // tick restarts at 0 on each cursor move, so the bobbing arrows and the rolling
            // description restart from the first line.
            drawItemList(g, selectedIndex, scrollOffset, icons, names, values, listType, tick++, disabled);
            if (descriptions != null && descriptions.length != 0) {
                int descY = panelY + panelHeight - 30;
                drawRollingList(g, tick, descLines, panelX + 2, descY, panelWidth - 4, 24, 1, 3748391);
            }
            renderer.flush();
            GameCore.tick();
        }
        return result;
    }

    private static void drawGold(Graphics g) {
        // The gold icon and amount sit just below the panel, with the amount right-aligned at
        // panelX + 120.
        g.drawImage(GameCore.loadImage("/u_gold.png"), panelX + 35, panelY + panelHeight + 9, 0);
        drawNumber(g, 1, 0, toGlyphIndices(String.valueOf(GameCore.party.gold)), panelX + 120, panelY + panelHeight + 6, 1);
    }

    // 装备标签页
    private static void runEquipmentPage(Graphics g) {
        boolean done = false;
        while (!done) {
            // The list is rebuilt every pass because selling or equipping changes the stock.
            Item[] items = GameCore.party.equipment(new int[]{0, 1, 2, 3});
            String[] names = new String[items.length];
            String[] counts = new String[items.length];
            String[] descriptions = new String[items.length];
            byte[] icons = new byte[items.length];
            for (int i = 0; i < items.length; i++) {
                icons[i] = iconFor(0, items[i]);
                names[i] = items[i].name;
                counts[i] = String.valueOf(items[i].count);
                descriptions[i] = items[i].description;
            }
            // A list that shrank pulls the cursor back. An empty list drives selectedIndex to −1,
            // and fire then returns −1 and the page closes.
            while (selectedIndex >= names.length) {
                selectedIndex--;
                scrollOffset = Math.max(0, scrollOffset - 1);
            }
            // Type 2 shows counts, the gold line and the equipment tab.
            int index = runItemList(g, icons, names, counts, 2, descriptions, null);
            if (index >= 0) {
                Item item = items[index];
                int choice;
                // Artifacts get the third option, which opens the artifact viewer.
                if (findArtifactGroup(item.id) > -1) {
                    choice = chooseOption(g, null, equipOptions, true, false);
                } else {
                    choice = chooseOption(g, null, equipMenuItems, true, false);
                }
                switch (choice) {
                    // The item is equipped in its own slot after the member passes canUse and the
                    // preview is confirmed; a refusal shows the fighter's message.
                    case 0: {
                        Fighter fighter = chooseMember(g);
                        if (fighter != null) {
                            if (fighter.canUse(0, item)) {
                                if (showStatDiff(g, fighter.statChange(item), true, fighter.castId, true, false)) {
                                    fighter.equip(item.slot, item);
                                }
                                continue;
                            }
                            showToast(g, fighter.message, -1, 2);
                        }
                        continue;
                    }
                    // Sells through the equipment sale mode of tradeDialog.
                    case 1:
                        tradeDialog(g, 0, item);
                        continue;
                    case 2:
                        showArtifactInfo(item.id, false);
                        continue;
                    default:
                        continue;
                }
            }
            done = true;
        }
    }

    // 物品标签页
    private static void runInventoryPage(Graphics g) {
        Party party = GameCore.party;
        int length = partyMembers.length;
        boolean done = false;
        while (!done) {
            // Rebuilt every pass, since using or selling an item changes the counts.
            Item[] items = GameCore.party.items(new int[]{0, 2, 1, 3}, true);
            String[] names = new String[items.length];
            String[] counts = new String[items.length];
            String[] descriptions = new String[items.length];
            byte[] icons = new byte[items.length];
            boolean[] disabled = new boolean[items.length];
            for (int i = 0; i < items.length; i++) {
                names[i] = items[i].name;
                counts[i] = String.valueOf(items[i].count);
                descriptions[i] = items[i].description;
                // Category 1 descriptions get the required level appended after a comma.
                if (items[i].category == 1) {
                    descriptions[i] = descriptions[i] + "," + items[i].requiredLevel + "\u7ea7\u53ef\u7528";
                }
                icons[i] = iconFor(1, items[i]);
                // Categories 0 and 2 are marked disabled when the item's usable flag is false.
                if (items[i].category == 0 || items[i].category == 2) {
                    disabled[i] = !items[i].usable;
                }
            }
            while (selectedIndex >= names.length) {
                selectedIndex--;
                scrollOffset = Math.max(0, scrollOffset - 1);
            }
            int index = runItemList(g, icons, names, counts, 3, descriptions, disabled);
            if (index >= 0) {
                Item item = items[index];
                switch (chooseOption(g, null, itemOptions, true, false)) {
                    case 0: {
                        // A category-0 item with target 2 works on everyone at once: it applies to
                        // each member that canUse accepts and consumes one item in total, with no
                        // member picker.
                        if (item.category == 0 && item.target == 2) {
                            // 作用于全体队员
                            boolean any = false;
                            boolean[] usable = new boolean[partyMembers.length];
                            for (int k = 0; k < partyMembers.length; k++) {
                                if (partyMembers[k].canUse(1, item)) {
                                    any = true;
                                    usable[k] = true;
                                }
                            }
                            if (!any) {
                                showToast(g, "\u4e0d\u80fd\u4f7f\u7528!", -1, 2);
                                continue;
                            }
                            // hp, mp and energy are recorded before and after use so showStatGain
                            // can animate the change.
                            int[][] before = new int[length][3];
                            for (int k = 0; k < length; k++) {
                                before[k][0] = ((Hero) partyMembers[k]).hp;
                                before[k][1] = ((Hero) partyMembers[k]).mp;
                                before[k][2] = ((Hero) partyMembers[k]).energy;
                            }
                            for (int k = 0; k < usable.length; k++) {
                                if (usable[k]) {
                                    partyMembers[k].useItem(party, item);
                                    partyMembers[k].actionState = -1;
                                }
                            }
                            party.removeItem(item.id, 1);
                            int[][] after = new int[length][3];
                            for (int k = 0; k < length; k++) {
                                after[k][0] = ((Hero) partyMembers[k]).hp;
                                after[k][1] = ((Hero) partyMembers[k]).mp;
                                after[k][2] = ((Hero) partyMembers[k]).energy;
                            }
                            showStatGain(g, before, after, partyMembers);
                            continue;
                        }
                        // The member picker opens before the category is checked, so other
                        // categories still ask for a member before showing their toast.
                        Fighter fighter = chooseMember(g);
                        if (item.category == 0) {
                            if (fighter != null) {
                                if (fighter.canUse(1, item)) {
                                    int[][] before = new int[1][3];
                                    for (int k = 0; k < before.length; k++) {
                                        before[k][0] = ((Hero) fighter).hp;
                                        before[k][1] = ((Hero) fighter).mp;
                                        before[k][2] = ((Hero) fighter).energy;
                                    }
                                    fighter.useItem(party, item);
                                    fighter.actionState = -1;
                                    int[][] after = new int[1][3];
                                    for (int k = 0; k < after.length; k++) {
                                        after[k][0] = ((Hero) fighter).hp;
                                        after[k][1] = ((Hero) fighter).mp;
                                        after[k][2] = ((Hero) fighter).energy;
                                    }
                                    showStatGain(g, before, after, new Fighter[]{fighter});
                                    party.removeItem(item.id, 1);
                                    continue;
                                }
                                showToast(g, fighter.message, -1, 2);
                            }
                            continue;
                        }
                        // Category 1 is used and consumed only if canUse passes. The fighter's
                        // message is shown either way.
                        if (item.category == 1) {
                            if (fighter != null) {
                                if (fighter.canUse(1, item)) {
                                    fighter.useItem(party, item);
                                    party.removeItem(item.id, 1);
                                }
                                showToast(g, fighter.message, -1, 2);
                            }
                            continue;
                        }
                        // Any other category cannot be used from this menu.
                        showToast(g, "\u5f53\u524d\u7269\u54c1\u4e0d\u80fd\u7528", -1, 2);
                        continue;
                    }
                    case 1:
                        // Sells through the item sale mode of tradeDialog.
                        tradeDialog(g, 1, item);
                        continue;
                    default:
                        continue;
                }
            }
            done = true;
        }
    }

    // 队列标签页：设置出战成员
    private static void runFormationPage(Graphics g) {
        // Each pass rebuilds icons, names, a state label from inBattle, and a note line, so a
        // toggle shows at once.
        String[] names = new String[partyMembers.length];
        String[] states = new String[partyMembers.length];
        String[] notes = new String[partyMembers.length];
        byte[] icons = new byte[partyMembers.length];
        boolean done = false;
        while (!done) {
            // Icons follow castId: 0 and 3 get 0, 1 gets 1, 2 gets 2, and others get −1.
            for (int i = 0; i < partyMembers.length; i++) {
                if (partyMembers[i].castId != 0 && partyMembers[i].castId != 3) {
                    if (partyMembers[i].castId == 1) {
                        icons[i] = 1;
                    } else if (partyMembers[i].castId == 2) {
                        icons[i] = 2;
                    } else {
                        icons[i] = -1;
                    }
                } else {
                    icons[i] = 0;
                }
                names[i] = partyMembers[i].name;
                states[i] = partyMembers[i].inBattle ? "\u6218\u6597" : "\u5f85\u547d";
                String label = "";
                // The leader's note shows the formation name. The label is the first name whose
                // threshold is at least the power value, and the last name when none is. Example:
                // thresholds {10, 20, 30} with power 25 give the third name.
                if (partyMembers[i].castId == 0) {
                    GameCore.party.refreshFormation();
                    int power = ((PartyBase) GameCore.party).formationPower;
                    for (int k = 0; k < GameCore.formationThresholds.length; k++) {
                        label = GameCore.formationNames[k];
                        if (GameCore.formationThresholds[k] >= power) {
                            break;
                        }
                    }
                    notes[i] = "\u5f53\u524d\u9635\u6cd5:" + label;
                } else {
                    // The other members show an affection label from storyValues[15 + castId],
                    // chosen by the same threshold search.
                    int affection = GameCore.storyValues[15 + partyMembers[i].castId];
                    for (int k = 0; k < GameCore.affectionThresholds.length; k++) {
                        label = GameCore.affectionNames[k];
                        if (GameCore.affectionThresholds[k] >= affection) {
                            break;
                        }
                    }
                    notes[i] = "\u597d\u611f:" + label;
                }
            }
            int index = runItemList(g, icons, names, states, 4, notes, null);
            // Selecting an active member benches it at once. Selecting a benched one adds it,
            // unless it is castId 3 and not yet unlocked, in which case product 3 is offered
            // instead.
            if (index > 0) {
                Fighter fighter = partyMembers[index];
                if (fighter.inBattle) {
                    fighter.inBattle = false;
                    continue;
                }
                if (fighter.castId == 3 && GameCore.unlockState != 2) {
                    purchase(g, 3);
                } else {
                    fighter.inBattle = true;
                }
                // After a member joins, more than three active members undoes the join with a
                // toast.
                int fighting = 0;
                for (int k = 0; k < partyMembers.length; k++) {
                    if (partyMembers[k].inBattle) {
                        fighting++;
                    }
                }
                if (fighting > 3) {
                    showToast(g, "\u6700\u591a\u4e09\u4eba\u53c2\u6218", 10, 2);
                    fighter.inBattle = false;
                }
                continue;
            }
            // Row 0, the leader, cannot be toggled, and −1 leaves the page.
            if (index == 0) {
                showToast(g, "\u4e3b\u89d2\u5fc5\u987b\u52a0\u5165\u6218\u6597", 10, 2);
                continue;
            }
            done = true;
        }
    }

    // 选择一名队员，取消返回 null
    private static Fighter chooseMember(Graphics g) {
        // The picker is cancelable and returns null on cancel.
        String[] names = new String[partyMembers.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = partyMembers[i].name;
        }
        int index = chooseOption(g, "\u9009\u62e9\u4eba\u7269", names, true, false);
        if (index < 0) {
            return null;
        }
        return partyMembers[index];
    }

    // 商店主菜单
    public static void runShop(Graphics g, int shopId, Scene scene) {
        // Each shop's header row is read here: entry 1 above 0 is an artifact item id, and entry 3
        // above 0 enables weapon upgrades.
        copyPartyMembers();
        int appraiseIndex = -2;
        int upgradeIndex = -2;
        // The option list and its index variables are built to match. Unused indexes stay −2,
        // which chooseOption never returns.
        boolean hasArtifacts = GameCore.shopTable[shopId][0][1] > 0;
        boolean hasUpgrade = GameCore.shopTable[shopId][0][3] > 0;
        String[] options;
        int buyIndex;
        if (hasArtifacts && hasUpgrade) {
            options = new String[]{"\u8d2d\u4e70\u5546\u54c1", "\u9274\u8d4f\u795e\u5668", "\u6b66\u5668\u5f3a\u5316",
                    "\u9000\u51fa\u5546\u5e97"};
            buyIndex = 0;
            appraiseIndex = 1;
            upgradeIndex = 2;
        } else if (hasArtifacts) {
            options = new String[]{"\u8d2d\u4e70\u5546\u54c1", "\u9274\u8d4f\u795e\u5668", "\u9000\u51fa\u5546\u5e97"};
            buyIndex = 0;
            appraiseIndex = 1;
        } else if (hasUpgrade) {
            options = new String[]{"\u8d2d\u4e70\u5546\u54c1", "\u6b66\u5668\u5f3a\u5316", "\u9000\u51fa\u5546\u5e97"};
            buyIndex = 0;
            upgradeIndex = 1;
        } else {
            options = new String[]{"\u8d2d\u4e70\u5546\u54c1", "\u9000\u51fa\u5546\u5e97"};
            buyIndex = 0;
        }
        selectedIndex = 0;
        scrollOffset = 0;
        boolean done = false;
        while (!done) {
            scene.draw(g);
            int choice = chooseOption(g, "\u6b22\u8fce\u5149\u4e34", options, true, false);
            // Cancel (−1) and the exit entry match no index and end the loop. scene.draw repaints
            // the scene behind the menu on each pass.
            if (choice == buyIndex) {
                runShopBuy(g, shopId);
                continue;
            }
            if (choice == appraiseIndex) {
                showArtifactInfo(GameCore.shopTable[shopId][0][1], true);
                continue;
            }
            if (choice == upgradeIndex) {
                upgradeWeapon(g, shopId);
                continue;
            }
            done = true;
        }
        releasePartyMembers();
    }

    // 商店购买列表
    private static void runShopBuy(Graphics g, int shopId) {
        // Header entry 0 is the shop type, used both as the ItemData list type and as iconFor's
        // kind.
        short type = GameCore.shopTable[shopId][0][0];
        boolean done = false;
        while (!done) {
            // The stock is rebuilt from the shop's second row on every pass.
            Item[] items = ItemData.listOf(type, GameCore.shopTable[shopId][1]);
            String[] names = new String[items.length];
            String[] prices = new String[items.length];
            String[] descriptions = new String[items.length];
            byte[] icons = new byte[items.length];
            for (int i = 0; i < items.length; i++) {
                icons[i] = iconFor(type, items[i]);
                names[i] = items[i].name;
                // The list shows undiscounted prices; tradeDialog divides by the discount, and the
                // banner tells whether a discount is active.
                prices[i] = String.valueOf(items[i].price);
                descriptions[i] = items[i].description;
                if (type == 1 && items[i].category == 1) {
                    descriptions[i] = descriptions[i] + "," + items[i].requiredLevel + "\u7ea7\u53ef\u7528";
                }
            }
            int index = runItemList(g, icons, names, prices, 5, descriptions, null);
            if (index >= 0) {
                // Equipment shops (type 0) trade in mode 2 and other shops in mode 3.
                if (type == 0) {
                    tradeDialog(g, 2, items[index]);
                    continue;
                }
                tradeDialog(g, 3, items[index]);
                continue;
            }
            done = true;
        }
    }

    // 武器强化：按成功率升级、降级或退回初始武器
    private static void upgradeWeapon(Graphics g, int shopId) {
        // The upgrade applies to the chosen member's slot-0 weapon. Cancelling the member picker
        // or having no weapon ends it.
        Fighter fighter = chooseMember(g);
        if (fighter == null) {
            return;
        }
        // The row of weaponTable depends on castId: 1 and 2 have their own rows, and the rest
        // share row 0.
        int weaponType = 0;
        if (fighter.castId != 0 && fighter.castId != 3) {
            if (fighter.castId == 1) {
                weaponType = 1;
            } else if (fighter.castId == 2) {
                weaponType = 2;
            }
        } else {
            weaponType = 0;
        }
        Item weapon = fighter.equipmentAt(0);
        if (weapon == null) {
            showToast(g, "\u89d2\u8272\u672a\u88c5\u5907\u6b66\u5668", -1, 2);
            return;
        }
        // The grade is the weapon id's offset from column 3 of that row. Ids outside 0 to
        // upgradeCosts.length − 1 cannot be upgraded and get message 0.
        int grade = weapon.id - GameCore.weaponTable[weaponType][3];
        if (grade >= 0 && grade < GameCore.upgradeCosts.length) {
            // Lacking gold shows message 1 and offers product 1, then returns without upgrading.
            if (GameCore.upgradeCosts[grade] > GameCore.party.gold) {
                showToast(g, GameCore.upgradeMessages[1], -1, 2);
                purchase(g, 1);
                return;
            }
            // Gold is charged and the weapon is unequipped and removed before the roll, so each
            // outcome below adds exactly one weapon back.
            GameCore.party.gold -= GameCore.upgradeCosts[grade];
            fighter.equip(0, null);
            GameCore.party.removeEquipment(weapon.id, 1);
            // 每级 {成功率, 降级率}
            int[][] odds = {{90, 0}, {75, 10}, {60, 20}, {45, 30}, {30, 40}, {15, 50}};
            int successRate = odds[grade][0];
            int downgradeRate = odds[grade][1];
            // The odds table indexed by grade gives success and downgrade percentages. Example at
            // grade 2: below 60 upgrades; otherwise a second roll below 20 goes down a grade, and
            // anything else resets.
            if (Util.random(99) < successRate) {
                int newId = weapon.id + 1;
                // A success at the top grade gives the weapon in column 5 of the row instead of id
                // + 1.
                if (grade >= GameCore.upgradeCosts.length - 1) {
                    newId = GameCore.weaponTable[weaponType][5];
                }
                showToast(g, "\u83b7\u5f97\u65b0\u6b66\u5668" + ItemData.table[newId][0], -1, 2);
                GameCore.party.addEquipment(newId, 1);
                showToast(g, GameCore.upgradeMessages[2], -1, 2);
            } else if (Util.random(99) < downgradeRate && grade > 0) {
                GameCore.party.addEquipment(weapon.id - 1, 1);
                showToast(g, GameCore.upgradeMessages[3], -1, 2);
            } else {
                // A reset gives back the weapon in column 2 of the row.
                GameCore.party.addEquipment(GameCore.weaponTable[weaponType][2], 1);
                showToast(g, GameCore.upgradeMessages[4], -1, 2);
            }
            return;
        }
        showToast(g, GameCore.upgradeMessages[0], -1, 2);
    }

    // 进入战斗时载入界面资源并整理参战成员
    public static void initBattleUi() {
        // Counts members flagged inBattle, then copies them into activeMembers in party order, so
        // each member's slot number matches its bottom status card.
        Party party = GameCore.party;
        int count = 0;
        for (int i = 0; i < party.memberCount; i++) {
            if (GameCore.party.members[i].inBattle && count <= 3) {
                count++;
            }
        }
        activeMembers = new Fighter[count];
        int n = 0;
        for (int i = 0; i < party.memberCount; i++) {
            if (GameCore.party.members[i].inBattle && count <= 3) {
                activeMembers[n++] = GameCore.party.members[i];
            }
        }
        // These sprites and images stay loaded for the whole battle; releaseBattleUi frees them.
        selectSprite = new Sprite("a_xuanze", 0, true);
        wheelSprite = new Sprite("a_chilun", 0, true);
        wheelSprite.start(0, false, false, true, false, 88, 26);
        partyCardImage = GameCore.loadImage("/u_38.png");
        gaugeImage = GameCore.loadImage("/u_28.png");
        gaugeCapImage = GameCore.loadImage("/u_29.png");
        gaugeCapBlinkImage = GameCore.loadTransformedImage("/u_29.png", 4);
        bottomBackground = GameCore.loadImage("/u_23.png");
        // Only backgrounds 1-3 exist, and the same index picks the fill colour from the table
        // below.
        int index = backgroundIndex;
        if (index < 1 || index > 3) {
            System.out.println("\u6218\u6597\u80cc\u666f\u597d\u50cf\u6709\u95ee\u9898\uff0c\u81ea\u52a8\u8f6c\u4e3a\u7b2c\u4e00\u4e2a\u6218\u6597\u80cc\u666f");
            index = 1;
        }
        battleBackground = GameCore.loadImage("/b_bat" + index + ".png");
        backgroundColor = (new int[]{0, 15325300, 13150817, 15390369})[index];
    }

    public static void releaseBattleUi() {
        // Releases both sprites and clears every battle image, then frees cache group 2.
        selectSprite.release();
        wheelSprite.release();
        selectSprite = null;
        wheelSprite = null;
        battleBackground = null;
        bottomBackground = null;
        gaugeImage = null;
        gaugeCapImage = null;
        partyCardImage = null;
        gaugeCapBlinkImage = null;
        activeMembers = null;
        GameCore.releaseCache(2);
    }

    // 战斗顶部双方槽条
    public static void drawBattleGauges(Graphics g) {
        // Gauges sit 8 pixels from the top on this 208-pixel screen.
        int top = SCREEN_HEIGHT == 320 ? 12 : 8;
        int halfW = gaugeImage.getWidth() / 2;
        int height = gaugeImage.getHeight();
        renderer.drawRegion(gaugeImage, 0, 0, halfW, height, 0, 16, top, 0);
        Renderer.clip(g, 160 - halfW, top, halfW, height);
        renderer.drawFlipped(gaugeImage, 160, top, Renderer.flip(true, false), 24);
        Renderer.unclip(g);
        // Gauge values up to 300 map to 50 pixels. Example: 150 fills 25 pixels. The right gauge's
        // fill grows leftward from x 160 through a clip window.
        int leftFill = Battle.current.left.gauge * 50 / 300;
        renderer.drawRegion(gaugeImage, 60, 0, leftFill, height, 0, 18, top, 0);
        int rightFill = Battle.current.right.gauge * 50 / 300;
        Renderer.clip(g, 160 - rightFill, top, rightFill, height);
        renderer.drawFlipped(gaugeImage, 160 + halfW, top, Renderer.flip(true, false), 24);
        Renderer.unclip(g);
        wheelSprite.draw(g, 0, 0);
        wheelSprite.advance();
        Image head = gaugeCapImage;
        // The blink image replaces the cap only on positive even blinkTick values.
        if (blinkTick > 0 && blinkTick % 2 == 0) {
            head = gaugeCapBlinkImage;
        }
        int headW = gaugeCapImage.getWidth() / 2;
        // A full gauge, 300 or more, gets the blinking cap on its side. The left side is tested
        // first, so when both are full only the left one blinks.
        if (Battle.current.left.gauge >= 300) {
            renderer.drawRegion(head, 0, 0, headW, gaugeCapImage.getHeight(), 0, 4, top, 0);
            renderer.drawRegion(gaugeCapImage, headW, 0, headW, gaugeCapImage.getHeight(), 0, 172 - headW, top, 0);
        } else if (Battle.current.right.gauge >= 300) {
            renderer.drawRegion(head, headW, 0, headW, gaugeCapImage.getHeight(), 0, 172 - headW, top, 0);
            renderer.drawRegion(gaugeCapImage, 0, 0, headW, gaugeCapImage.getHeight(), 0, 4, top, 0);
        } else {
            renderer.drawRegion(gaugeCapImage, 0, 0, headW, gaugeCapImage.getHeight(), 0, 4, top, 0);
            renderer.drawRegion(gaugeCapImage, headW, 0, headW, gaugeCapImage.getHeight(), 0, 172 - headW, top, 0);
        }
    }

    public static void setPageTitle(String title) {
        // Stores the title so drawBattleBackground can redraw it each frame, then clears the top
        // 30 pixels of the back buffer and draws it at once.
        pageTitle = title;
        Graphics g = GameCore.backBuffer;
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, 30);
        drawPageTitle(g);
    }

    private static void drawPageTitle(Graphics g) {
        // Draws only when a title is set, in white at the top left.
        if (pageTitle != null && pageTitle != "") {
            g.setColor(colorWhite);
            if (SCREEN_WIDTH == 176) {
                renderer.drawText(g, pageTitle, 6, 11, 2);
            } else {
                renderer.drawText(g, pageTitle, 16, 16, 2);
            }
        }
    }

    // 选择连续的 maxCount 个目标，取消返回 null
    public static Hero[] chooseTargets(Hero[] targets, int maxCount, boolean cancellable) {
        // Returns an empty array for no targets or maxCount 0, and null when cancelled. Otherwise
        // it returns the selected heroes in array order, not cursor order.
        if (targets.length != 0 && maxCount != 0) {
            Renderer.begin();
            // span consecutive targets starting at the cursor are marked, wrapping past the end of
            // the array.
            int span = Math.min(maxCount, targets.length);
            Vector chosen = new Vector();
            int cursor = 0;
            // The page title shows the name of the target under the cursor, refreshed on each
            // move.
            setPageTitle(targets[cursor].name);
            boolean done = false;
            while (!done) {
                Renderer.poll();
                if (Renderer.pressed(KEY_UP)) {
                    if (--cursor < 0) {
                        cursor += targets.length;
                    }
                    setPageTitle(targets[cursor].name);
                } else if (Renderer.pressed(KEY_DOWN)) {
                    cursor++;
                    cursor %= targets.length;
                    setPageTitle(targets[cursor].name);
                } else if (Renderer.fire()) {
                    // Fire collects the flags set by the previous frame's marking pass.
                    for (int i = 0; i < targets.length; i++) {
                        if (targets[i].selected) {
                            chosen.addElement(targets[i]);
                        }
                    }
                    done = true;
                } else if (cancellable && Renderer.back()) {
                    for (int i = 0; i < targets.length; i++) {
                        targets[i].selected = false;
                    }
                    Renderer.end();
                    return null;
                }
                Renderer.end();
                for (int i = 0; i < targets.length; i++) {
                    // Example: 5 targets, span 2, cursor 4 mark indexes 4 and 0, because the
                    // wrapped part counts from index 0.
                    if (i >= span - (targets.length - cursor) && (i < cursor || i >= cursor + span)) {
                        targets[i].selected = false;
                    } else {
                        targets[i].selected = true;
                    }
                }
                // One battle frame is drawn per loop pass, so the marks are visible while
                // choosing.
                redrawBattle(1);
            }
            // All flags are cleared before returning, so no marks are left on the heroes.
            for (int i = 0; i < targets.length; i++) {
                targets[i].selected = false;
            }
            Hero[] result = new Hero[chosen.size()];
            for (int i = 0; i < chosen.size(); i++) {
                result[i] = (Hero) chosen.elementAt(i);
            }
            return result;
        }
        return new Hero[0];
    }

    // 战斗指令选择（方向键选择，返回 -1 表示取消）
    public static int chooseCommand(Fighter fighter) {
        // Commands 2-5 surround a centre command 1: up gives 5, down 3, left 2, right 4. Pressing
        // the opposite direction returns to 1. Back returns −1.
        int command = 1;
        Graphics g = GameCore.backBuffer;
        selectSprite.start(0, true, false, true, false, 88, 134);
        // Maps a command number to the frame of the selection sprite.
        byte[] frames = {0, 0, 3, 2, 1, 4};
        selectSprite.setFrame(1, frames[command]);
        boolean done = false;
        while (!done) {
            Renderer.poll();
            // Pressing a direction that is already selected keeps it selected.
            if (Renderer.pressed(KEY_UP)) {
                if (command == 3) {
                    command = 1;
                } else {
                    command = 5;
                }
                selectSprite.setFrame(1, frames[command]);
            } else if (Renderer.pressed(KEY_DOWN)) {
                if (command == 5) {
                    command = 1;
                } else {
                    command = 3;
                }
                selectSprite.setFrame(1, frames[command]);
            } else if (Renderer.pressed(KEY_LEFT)) {
                if (command == 4) {
                    command = 1;
                } else {
                    command = 2;
                }
                selectSprite.setFrame(1, frames[command]);
            } else if (Renderer.pressed(KEY_RIGHT)) {
                if (command == 2) {
                    command = 1;
                } else {
                    command = 4;
                }
                selectSprite.setFrame(1, frames[command]);
            } else if (Renderer.fire()) {
                done = true;
            } else if (Renderer.back()) {
                command = -1;
                done = true;
            }
            Renderer.end();
            drawBattleBackground(g);
            drawActiveFighter(g, fighter);
            selectSprite.draw(g, 0, 0);
            renderer.flush();
            GameCore.tick();
        }
        return command;
    }

    // 用药后生命/真气/怒气条的增长动画
    private static void showStatGain(Graphics g, int[][] before, int[][] after, Fighter[] fighters) {
        // Animates hp, mp and energy bars for each fighter from the before values to the after
        // values, then waits for fire or back.
        Image nameImg = GameCore.loadImage("/u_8.png");
        int nameH = nameImg.getHeight() / 4;
        int length = fighters.length;
        int boxW = 130;
        // The box is 30 pixels plus one name row per fighter plus 10 pixels between fighters.
        int boxH = 30 + nameH * fighters.length + (length - 1) * 10;
        int boxX = SCREEN_WIDTH - boxW >> 1;
        int boxY = SCREEN_HEIGHT - boxH >> 1;
        int step = 1;
        int steps = 20;
        drawPanel(g, boxX, boxY, boxW, boxH, true, 2);
        int[][] diff = new int[length][3];
        boolean[][] changed = new boolean[length][3];
        for (int i = 0; i < after.length; i++) {
            diff[i][0] = after[i][0] - before[i][0];
            if (diff[i][0] != 0) {
                changed[i][0] = true;
            }
            diff[i][1] = after[i][1] - before[i][1];
            if (diff[i][1] != 0) {
                changed[i][1] = true;
            }
            diff[i][2] = after[i][2] - before[i][2];
            if (diff[i][2] != 0) {
                changed[i][2] = true;
            }
        }
        int changes = 0;
        for (int i = 0; i < after.length; i++) {
            for (int k = 0; k < 3; k++) {
                if (changed[i][k]) {
                    changes++;
                }
            }
        }
        // All bars are scaled to 50 pixels of their maximum.
        int[][] fromW = new int[length][3];
        for (int i = 0; i < after.length; i++) {
            fromW[i][0] = before[i][0] * 50 / ((Hero) fighters[i]).maxHp;
            fromW[i][1] = before[i][1] * 50 / ((Hero) fighters[i]).maxMp;
            fromW[i][2] = before[i][2] * 50 / fighters[i].maxEnergy;
        }
        int[][] toW = new int[after.length][3];
        for (int i = 0; i < after.length; i++) {
            toW[i][0] = after[i][0] * 50 / ((Hero) fighters[i]).maxHp;
            toW[i][1] = after[i][1] * 50 / ((Hero) fighters[i]).maxMp;
            toW[i][2] = after[i][2] * 50 / fighters[i].maxEnergy;
        }
        int[][] speed = new int[after.length][3];
        for (int i = 0; i < after.length; i++) {
            // The step is diff / 20 scaled to pixels, plus 1, so each bar moves at least one pixel
            // per step. Example: hp 100→250 of 500 goes from 10 to 25 pixels at 1 pixel per step
            // and reaches 25 at step 15.
            speed[i][0] = diff[i][0] / steps * 50 / ((Hero) fighters[i]).maxHp + 1;
            speed[i][1] = diff[i][1] / steps * 50 / ((Hero) fighters[i]).maxMp + 1;
            speed[i][2] = diff[i][2] / steps * 50 / fighters[i].maxEnergy + 1;
        }
        boolean done = false;
        while (!done) {
            for (int i = 0; i < after.length; i++) {
                renderer.drawRegion(nameImg, 0, fighters[i].castId * nameH, nameImg.getWidth(), nameH, 0, boxX + 10, boxY + 15 + 25 * i, 20);
            }
            for (int i = 0; i < after.length; i++) {
                int barX = boxX + 8 + nameImg.getWidth();
                g.setColor(0);
                g.drawRect(barX + 7, boxY + 8 + 25 * i + 5, 51, 3);
                g.drawRect(barX + 7, boxY + 15 + 25 * i + 5, 51, 3);
                g.drawRect(barX + 7, boxY + 22 + 25 * i + 5, 51, 3);
                g.setColor(colorRed);
                // The width stops at the target. For a drop, the start is already past the target,
                // so the bar shows the new width at once.
                g.fillRect(barX + 8, boxY + 9 + 25 * i + 5,
                        fromW[i][0] + speed[i][0] * step < toW[i][0] ? fromW[i][0] + speed[i][0] * step : toW[i][0], 2);
                g.setColor(49149);
                g.fillRect(barX + 8, boxY + 16 + 25 * i + 5,
                        fromW[i][1] + speed[i][1] * step < toW[i][1] ? fromW[i][1] + speed[i][1] * step : toW[i][1], 2);
                g.setColor(16774656);
                g.fillRect(barX + 8, boxY + 23 + 25 * i + 5,
                        fromW[i][2] + speed[i][2] * step < toW[i][2] ? fromW[i][2] + speed[i][2] * step : toW[i][2], 2);
            }
            renderer.flush();
            GameCore.sleep(60L);
            // Runs up to 20 steps, or a single frame when nothing changed.
            if (++step < steps && changes != 0) {
                continue;
            }
            done = true;
        }
        // Waits for fire or back after the animation.
        runDialogLoop(false);
    }

    // 属性详情/装备前后属性对比框（最后两项按百分比除以 100）
    public static boolean showStatDiff(Graphics g, int[] stats, boolean signed, int castId, boolean withKeys, boolean pauseStyle) {
        // Changes the caller's array: its last two entries are divided by 100 before display,
        // which turns stored hundredths into whole numbers.
        stats[stats.length - 2] /= 100;
        stats[stats.length - 1] /= 100;
        Image nameImg = GameCore.loadImage("/u_8.png");
        Image labelImg = GameCore.loadImage("/u_32.png");
        String[] texts = new String[stats.length];
        for (int i = 0; i < stats.length; i++) {
            // In difference mode, non-negative values get a '+'.
            if (signed && stats[i] >= 0) {
                texts[i] = "+" + String.valueOf(stats[i]);
            } else {
                texts[i] = String.valueOf(stats[i]);
            }
        }
        int boxH = withKeys ? 144 : 128;
        int boxY = SCREEN_HEIGHT - boxH >> 1;
        int rowH = 15;
        // Each row's label is a cell of the 26-pixel strip in u_32.
        byte[][] labels = {{4}, {0}, {1}, {5}, {6}, {7}};
        int labelW = 26;
        int labelH = labelImg.getHeight();
        if (pauseStyle) {
            drawPanel(g, 24, boxY, 128, boxH, true, 6);
        } else {
            drawPanel(g, 24, boxY, 128, boxH, true, 2);
        }
        int nameH = nameImg.getHeight() / 4;
        renderer.drawRegion(nameImg, 0, castId * nameH, nameImg.getWidth(), nameH, 0, 24 + (128 - nameImg.getWidth()) / 2, boxY + 10, 0);
        for (int row = 0; row < 6; row++) {
            // Digit font 0 is used for rows whose value is nonzero and font 1 for zero rows. Row 0
            // shows stats[0] and stats[1] as a pair, and rows 1-5 show stats[2] to stats[6], so
            // the array needs at least seven entries.
            int font = 1;
            int rowY = boxY + 10 + row * rowH + 20;
            int labelX = 34;
            for (int k = 0; k < labels[row].length; k++) {
                renderer.drawRegion(labelImg, labels[row][k] * labelW, 0, labelW, labelH, 0, labelX + k * labelW, rowY, 0);
            }
            if (row == 0) {
                if (stats[0] != 0 || stats[1] != 0) {
                    font = 0;
                }
                drawNumber(g, font, 0, toGlyphIndices(texts[0] + '/' + texts[1]), 142, rowY + 2, 1);
            } else {
                if (stats[row + 1] != 0) {
                    font = 0;
                }
                drawNumber(g, font, 0, toGlyphIndices(texts[row + 1]), 142, rowY + 2, 1);
            }
        }
        if (withKeys) {
            drawSoftKeys(g, 24, boxY, 128, boxH, 0, 1);
        }
        renderer.flush();
        return runDialogLoop(false);
    }

    // 底部队员状态（名字、生命、真气）
    private static void drawMemberStatus(Graphics g, Image nameImg, Fighter fighter, int slot) {
        // Lays out up to three 37-pixel member cards with equal gaps.
        int nameW = 37;
        int nameH = 17;
        // Example: (176 − 111) / 4 gives gaps of 16, so the cards start at x 16, 69 and 122.
        int gap = (SCREEN_WIDTH - nameW * 3) / 4;
        int[] barColors = {3355443, 10066329};
        int x = gap + (gap + nameW) * slot;
        renderer.drawRegion(nameImg, 0, fighter.castId * nameH, nameW, nameH, 0, x, 160, 0);
        drawGradientBorder(g, x - 2, 158, nameW + 4, nameH + 4, barColors, false);
        drawNumber(g, 2, -1, toGlyphIndices(((Hero) fighter).hp + "/" + ((Hero) fighter).maxHp), x + nameW / 2, 180, 2);
        drawGradientBorder(g, x, 186, nameW, 6, barColors, false);
        // The bars are value × 33 / maximum, 33 being the card width minus 4 pixels of border.
        int hpW = ((Hero) fighter).hp * (nameW - 4) / ((Hero) fighter).maxHp;
        g.setColor(colorRed);
        g.fillRect(x + 2, 188, hpW, 2);
        drawNumber(g, 2, -1, toGlyphIndices(((Hero) fighter).mp + "/" + ((Hero) fighter).maxMp), x + nameW / 2, 192, 2);
        drawGradientBorder(g, x, 198, nameW, 6, barColors, false);
        int mpW = ((Hero) fighter).mp * (nameW - 4) / ((Hero) fighter).maxMp;
        g.setColor(255);
        g.fillRect(x + 2, 200, mpW, 2);
    }

    public static void drawPartyStatus(Graphics g) {
        // Draws one card per active member, with its index as the card slot.
        for (int i = 0; i < activeMembers.length; i++) {
            drawMemberStatus(g, partyCardImage, activeMembers[i], i);
        }
    }

    // 当前行动角色：头像、生命/真气条与怒气槽
    private static void drawActiveFighter(Graphics g, Fighter fighter) {
        // Draws the acting fighter's portrait, its hp and mp bars with numbers, and an energy
        // gauge in the top-right corner.
        drawPortrait(g, fighter.castId, 0, 0, 228);
        int[][] stats = {{((Hero) fighter).hp, ((Hero) fighter).mp}, {((Hero) fighter).maxHp, ((Hero) fighter).maxMp}, {60, 58}, {38, 47}};
        Image labelImg = GameCore.loadImage("/u_10.png");
        Image barImg = GameCore.loadImage("/u_24.png");
        int barH = barImg.getHeight() / 3;
        for (int i = 0; i < 2; i++) {
            renderer.drawRegion(labelImg, 0, i * 20, 37, 20, 0, 76, 168 + i * 20 - 3, 20);
            renderer.drawRegion(barImg, 0, i * barH, barImg.getWidth() / 2, barH, 0, 113, 168 + i * 20 + 5, 20);
            int w = stats[0][i] * stats[3][i] / stats[1][i];
            int fillW = w <= 0 && stats[0][i] > 0 ? 1 : w;
            renderer.drawRegion(barImg, stats[2][i], i * barH, fillW, barH, 0, 117 + (stats[2][i] - 58), 168 + i * 20 + 5, 20);
            drawNumber(g, 2, 2,
                    toGlyphIndices(String.valueOf(stats[0][i]) + '/' + String.valueOf(stats[1][i])),
                    113 + barImg.getWidth() / 4, 168 + i * 20 - 2, 2);
        }
        // The first 28 columns of u_21 are the empty gauge and the rest is the full one.
        Image energyImg = GameCore.loadImage("/u_21.png");
        int marginRight = 15;
        int frameW = 28;
        renderer.drawRegion(energyImg, 0, 0, frameW, energyImg.getHeight(), 0, SCREEN_WIDTH - frameW - marginRight, 0, 0);
        // Only the part below fillTop is drawn from the full gauge, so the gauge fills from the
        // bottom up. Example: height 60 at half energy gives fillTop 30.
        int fillTop = energyImg.getHeight() - energyImg.getHeight() * ((Hero) fighter).energy / fighter.maxEnergy;
        renderer.drawRegion(energyImg, frameW, fillTop, energyImg.getWidth() - frameW, energyImg.getHeight(), 0, SCREEN_WIDTH - frameW - marginRight + 1, fillTop, 0);
        byte[] digits = toGlyphIndices(String.valueOf(((Hero) fighter).energy));
        drawNumber(g, 2, -1, digits, SCREEN_WIDTH, 20, 1);
    }

    // 战斗中选择技能或物品（kind 1 物品、2 技能），取消返回 null
    public static Item chooseSkill(Item[] skills, Fighter fighter, int kind) {
        // Shows two rows at a time. The selected entry's description goes into the page title.
        Item chosen = null;
        Graphics g = GameCore.backBuffer;
        Image costImg = GameCore.loadImage("/u_35.png");
        int[][] borders = {{12237498, 3421236, 6842461}, {12237498, colorRed, 6842461}, {12237498, 3421236, 6842461}};
        int sel = 0;
        int top = 0;
        // An empty list sets no title.
        if (skills.length > 0) {
            setPageTitle(skills[sel].description);
        }
        boolean done = false;
        while (!done) {
            Renderer.poll();
            if (Renderer.pressed(KEY_UP)) {
                if (sel > 0) {
                    sel--;
                    setPageTitle(skills[sel].description);
                    if (sel < top) {
                        top--;
                    }
                }
            } else if (Renderer.pressed(KEY_DOWN)) {
                if (sel < skills.length - 1) {
                    sel++;
                    setPageTitle(skills[sel].description);
                    // top advances once the selection is more than one row below it, which keeps
                    // the selection on one of the two visible rows.
                    if (sel - top > 1 && top < skills.length - 1) {
                        top++;
                    }
                }
            } else if (Renderer.fire()) {
                // Fire does nothing on an empty list.
                if (skills.length == 0) {
                    continue;
                }
                chosen = skills[sel];
                // A choice that fails canUse shows the fighter's message in battle toast style,
                // and the list stays open.
                if (!fighter.canUse(kind, chosen)) {
                    showToast(g, fighter.message, -1, 3);
                } else {
                    done = true;
                }
            } else if (Renderer.back()) {
                chosen = null;
                done = true;
            }
            Renderer.end();
            drawBattleBackground(g);
            drawPortrait(g, fighter.castId, 0, 0, 228);
            for (int row = 0; row < 2; row++) {
                int[] border;
                int color;
                if (row + top != sel) {
                    border = borders[0];
                    color = 10066329;
                } else {
                    border = borders[1];
                    color = 16776960;
                }
                drawGradientBorder(g, 76, 163 + row * 20, 18, 18, border, true);
                drawGradientBorder(g, 98, 163 + row * 20, 60, 18, border, true);
                g.setColor(color);
                if (top + row < skills.length) {
                    // Unselected rows turn red for unusable items and for energy-cost skills.
                    if (row + top != sel && (kind == 1 && !skills[top + row].usable || kind == 2 && skills[top + row].costType == 1)) {
                        g.setColor(colorRed);
                    }
                    drawIcon(iconFor(kind, skills[row + top]), 75, 162 + row * 20);
                    renderer.drawText(g, skills[top + row].name, 128, 163 + row * 20 + 9, 3);
                }
            }
            if (skills.length > 0) {
                boolean showCost = false;
                int cost = -1;
                int costIcon = -1;
                // MP skills cost a percentage of maxMp plus a flat part, shown negative. Example:
                // 10 percent of 200 plus 5 shows −25. Energy skills use maxEnergy the same way,
                // and items show their count.
                if (kind == 2) {
                    if (skills[sel].costType == 0) {
                        showCost = true;
                        cost = -(skills[sel].mpCostPercent * ((Hero) fighter).maxMp / 100 + skills[sel].mpCost);
                        costIcon = 5;
                    } else if (skills[sel].costType == 1) {
                        showCost = true;
                        cost = -(skills[sel].energyCostPercent * fighter.maxEnergy / 100 + skills[sel].energyCost);
                        costIcon = 7;
                    }
                } else if (kind == 1) {
                    showCost = true;
                    costIcon = 9;
                    cost = skills[sel].count;
                }
                if (showCost) {
                    renderer.drawRegion(costImg, 13 * costIcon, 0, 26, costImg.getHeight(), 0, 112, 141, 0);
                    renderer.drawRegion(costImg, 26, 0, 13, costImg.getHeight(), 0, 138, 141, 0);
                    drawNumber(g, 1, 0, toGlyphIndices(String.valueOf(cost)), 151, 143, 0);
                }
            }
            // The scroll bar maps the selection over the last index.
            drawScrollBar(g, sel, skills.length - 1, 160, 161, 40);
            renderer.flush();
            GameCore.tick();
        }
        return chosen;
    }

    // 竖向滚动条
    private static void drawScrollBar(Graphics g, int pos, int max, int x, int y, int h) {
        // Draws a track between two end caps, the lower cap drawn from the same image with
        // transform 1, then a 3-pixel knob.
        int[] knobColors = {4006941, 15054406, 5978653};
        int[] knobShades = {3618607, 8158324, colorWhite, 8158324};
        Image cap = GameCore.loadImage("/u_scrtop.png");
        int capH = cap.getHeight();
        int capW = cap.getWidth();
        g.setColor(3618607);
        // The track fills the space between the caps.
        g.fillRect(x + 3, y + capH, 7, h - 2 * capH);
        g.setColor(13421772);
        g.drawLine(x + 4, y + capH, x + 4, y + h);
        g.drawLine(x + 8, y + capH, x + 8, y + h);
        g.drawImage(cap, x, y, 0);
        GameCore.renderer.drawRegion(cap, 0, 0, capW, capH, 1, x, y + h - capH, 0);
        // With one or no entries, max is 0 or less, so no knob is drawn.
        if (max <= 0) {
            return;
        }
        int knobX = x + knobColors.length - 1;
        // The knob travels the track length minus 3 pixels. Example: h 40, cap 8, pos 1 of max 2
        // puts it at y + 7 + 10 = y + 17.
        int knobY = y + capH - 1 + (h - capH * 2 - 3) * pos / max;
        int knobW = capW - knobColors.length * 2 + 1;
        int knobH = 3;
        g.setColor(15054406);
        g.fillRect(knobX + 1, knobY + 1, knobW - 1, knobH - 1);
        g.setColor(knobShades[0]);
        g.drawLine(knobX, knobY, knobX + knobW, knobY);
        g.drawLine(knobX, knobY + knobH, knobX + knobW, knobY + knobH);
        g.setColor(knobShades[2]);
        g.drawLine(knobX, knobY + 1, knobX + knobW - 1, knobY + 1);
        g.drawLine(knobX, knobY + 1, knobX, knobY + knobH - 1);
        g.setColor(knobShades[3]);
        g.drawLine(knobX, knobY + knobH - 1, knobX + knobW, knobY + knobH - 1);
        g.drawLine(knobX + knobW, knobY + 1, knobX + knobW, knobY + knobH - 1);
    }

    // 战斗中的商人购买界面
    public static void runMerchant(Fighter fighter, Item[] items) {
        // The page title tells whether a discount card is active.
        if (GameCore.discount > 1) {
            setPageTitle("\u5f53\u524d\u6298\u62635\u6298");
        } else {
            setPageTitle("\u672a\u8d2d\u4e70\u6253\u6298\u5361");
        }
        int[][] rowBorders = {{0}, {colorRed}};
        Graphics g = GameCore.backBuffer;
        int tick = 0;
        int scrollTick = 0;
        String[] names = new String[items.length];
        String[] prices = new String[items.length];
        // Descriptions are wrapped once at 104 pixels, ahead of the loop.
        String[][] descriptions = new String[items.length][];
        for (int i = 0; i < items.length; i++) {
            names[i] = items[i].name;
            prices[i] = String.valueOf(items[i].price) + '\u4e24';
            descriptions[i] = Util.splitLines(items[i].description, '|', 104);
        }
        int sel = 0;
        int top = 0;
        boolean done = false;
        while (!done) {
            Renderer.poll();
            // Fire opens the merchant purchase dialog, and the list stays open afterwards.
            if (Renderer.fire()) {
                tradeDialog(g, 5, items[sel]);
            } else if (Renderer.back()) {
                done = true;
            } else if (Renderer.pressed(KEY_UP)) {
                if (sel > 0) {
                    scrollTick = 0;
                    if (--sel < top) {
                        top--;
                    }
                }
            } else if (Renderer.pressed(KEY_DOWN) && sel < names.length - 1) {
                scrollTick = 0;
                sel++;
                // Three rows are shown. top advances once the selection is more than two rows
                // below it.
                if (sel - top > 2 && top < names.length - 1) {
                    top++;
                }
            }
            Renderer.end();
            drawBattleBackground(g);
            drawPartyStatus(GameCore.backBuffer);
            drawFramedBox(g, 0, 20, 132, 126, 6, listBorderColors, false);
            tick++;
            drawTiledFrame(g, 7, 116, 118, 23, 4);
            // Adding 2 per frame rolls the description twice as fast as in runItemList. It
            // restarts on each cursor move.
            scrollTick += 2;
            drawRollingList(g, scrollTick, descriptions[sel], 7, 116, 118, 23, 5, colorWhite);
            tick %= 6;
            if (tick < 3) {
                drawSideArrows(g, 0, 20 + tick, 132, -tick * 2 + 72 + 30 - 2, 6, true);
            } else {
                drawSideArrows(g, 0, 20 + (6 - tick), 132, -(6 - tick) * 2 + 72 + 30 - 2, 6, true);
            }
            // Each visible row gets a box bordered in black or in red for the selection, then the
            // name on the left and the price right-aligned.
            for (int row = 0; row < 3; row++) {
                if (sel != top + row) {
                    drawFramedBox(g, 7, 35 + row * 24, 117, 21, 5, rowBorders[0], false);
                    g.setColor(rowBorders[0][0]);
                } else {
                    drawFramedBox(g, 7, 35 + row * 24, 117, 21, 5, rowBorders[1], false);
                    g.setColor(rowBorders[1][0]);
                }
                drawFramedBox(g, 7, 35 + row * 24, 117, 21, 5, new int[]{g.getColor()}, false);
                if (top + row < names.length) {
                    renderer.drawText(g, names[top + row], 14, 35 + row * 24 + 11, 6);
                    renderer.drawText(g, prices[top + row], 118, 35 + row * 24 + 11, 10);
                }
            }
            renderer.flush();
            GameCore.tick();
        }
    }

    // 重绘若干帧战斗画面
    public static void redrawBattle(int frames) {
        // Draws the background and member cards for the given number of frames, ticking after
        // each.
        for (int i = 0; i < frames; i++) {
            drawBattleBackground(GameCore.backBuffer);
            drawPartyStatus(GameCore.backBuffer);
            renderer.flush();
            GameCore.tick();
        }
    }

    // 战斗背景（含黑屏、闪屏与震动）
    public static void drawBattleBackground(Graphics g) {
        // Priority is full black, then a flash frame, then the normal scene. Battle.current.update
        // runs and the title is drawn in every case.
        if (fullBlack) {
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        } else if (flashCount-- > 0 && flashCount % 2 == 0) {
            g.setColor(flashColor);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        } else {
            int offsetX = 0;
            int offsetY = 0;
            // shakeStep is incremented before indexing, so the seven shake frames read entries 1
            // to 6 and then entry 0.
            if (shakeStep++ < shakeOffsets.length) {
                if (shakeHorizontal) {
                    offsetX += shakeOffsets[shakeStep % shakeOffsets.length];
                }
                if (shakeVertical) {
                    offsetY += shakeOffsets[shakeStep % shakeOffsets.length];
                }
            }
            int tileW = battleBackground.getWidth();
            g.setColor(backgroundColor);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // Integer division draws only whole tiles, so any leftover strip shows
            // backgroundColor.
            for (int i = 0; i < SCREEN_WIDTH / tileW; i++) {
                g.drawImage(battleBackground, offsetX + i * tileW, offsetY, 0);
            }
            // Anchor 36 is Graphics.LEFT | BOTTOM, pinning the decoration to the bottom-left
            // corner.
            g.drawImage(bottomBackground, 0, SCREEN_HEIGHT, 36);
        }
        Battle.current.update();
        drawPageTitle(g);
    }

    public static void setFullBlack(boolean black) {
        fullBlack = black;
    }

    public static void startShake(boolean horizontal, boolean vertical) {
        // Vibrates, restarts the seven-frame shake and sets its axes.
        Util.vibrate(500);
        shakeStep = 0;
        shakeVertical = vertical;
        shakeHorizontal = horizontal;
    }

    public static void startFlash(int count, int color) {
        flashColor = color;
        // Each flash takes two frames, a normal one and a filled one.
        flashCount = count * 2;
    }

    // ============================================================
    // 飘落粒子
    // ============================================================

    private static void initParticles() {
        // Allocates the particle rows and places each one at a random start.
        particles = new short[particleCount][5];
        for (int i = 0; i < particles.length; i++) {
            resetParticle(i);
        }
    }

    private static void resetParticle(int i) {
        // A particle starts at a random x across the screen and a random y up to one screen height
        // above it, so particles drift in over time.
        particles[i][0] = (short) Util.randomRange(0, particleMaxX);
        particles[i][1] = (short) Util.randomRange(-particleMaxY, 0);
        particles[i][2] = (short) Util.random(4);
        particles[i][3] = (short) Util.randomRange(-1, 1);
    }

    private static void releaseParticles() {
        particles = null;
    }

    /**
     * Each particle may reverse its horizontal direction at random, then moves right or left by a
     * random step and downward.
     */
    private static void drawParticles(Graphics g, Image img) {
        for (int i = 0; i < particles.length; i++) {
            // The chance of reversing depends on the particle's frame row.
            if (Util.random(30 - particles[i][2]) == 0) {
                if ((particles[i][4] & 8) != 0) {
                    particles[i][4] &= 8;
                    particles[i][4] |= 0x10;
                } else {
                    particles[i][4] &= 0x10;
                    particles[i][4] |= 8;
                }
                particles[i][3] *= -1;
            } else if (Util.random(50) == 0) {
                if ((particles[i][4] & 2) != 0) {
                    particles[i][4] &= 2;
                    particles[i][4] |= 4;
                } else {
                    particles[i][4] &= 4;
                    particles[i][4] |= 2;
                }
            }
            // The horizontal move multiplies the particle's direction by a random 1-4.
            particles[i][0] += particles[i][3] * Util.randomRange(1, 4);
            particles[i][1] += Util.randomRange(2, 2);
            // A particle that passes the bottom, or goes more than 20 pixels past the left edge,
            // respawns at the top.
            if (particles[i][0] + 20 >= particleMinX && particles[i][1] + 20 <= particleMaxY) {
                byte sx = particleFrames[particles[i][2]][0];
                byte sy = particleFrames[particles[i][2]][1];
                byte sw = particleFrames[particles[i][2]][2];
                byte sh = particleFrames[particles[i][2]][3];
                renderer.drawRegion(img, sx, sy, sw, sh, Renderer.flip(false, false), particles[i][0], particles[i][1], 0);
            } else {
                resetParticle(i);
            }
        }
    }

    // 左下角“结束”提示
    private static void drawEndHint(Graphics g) {
        // Draws the end label in white with a dark outline at (10, 188), the lower-left corner.
        Util.drawText(g, "\u7ed3\u675f", 10, 188, colorWhite, 2236962, 0);
    }

    // 过场画面：插图加滚动文字
    public static void showCutscene(int type, String text) {
        // Shows a picture with scrolling text below it and falling particles until the player
        // presses fire or back.
        initParticles();
        Image particleImg = GameCore.loadImage("/u_lizi.png");
        Graphics g = GameCore.backBuffer;
        int pictureH = 122;
        // Example: a 122-pixel picture sits at y (208 − 122) / 4 = 21, centred horizontally by
        // anchor 17 (HCENTER | TOP).
        int pictureY = (SCREEN_HEIGHT - pictureH) / 4;
        Image picture = GameCore.loadImage(type == -1 ? "/u_cg1.png" : "/u_cg2.png");
        String[] lines = Util.splitLines(text, '|', 116);
        int scroll = -20;
        while (true) {
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.drawImage(picture, 88, pictureY, 17);
            drawScrollList(g, scroll++, lines, 30, pictureY + pictureH, 116, SCREEN_HEIGHT - pictureH, colorRed, colorWhite);
            drawParticles(g, particleImg);
            // Input is read only once scroll passes 10, after 31 frames from −20, so a key pressed
            // just before the cutscene does not skip it.
            if (scroll > 10) {
                drawEndHint(g);
                Renderer.poll();
                if (Renderer.fire()) {
                    releaseParticles();
                    return;
                }
                if (Renderer.back()) {
                    releaseParticles();
                    return;
                }
                Renderer.end();
            }
            renderer.flush();
            GameCore.tick();
        }
    }

    /**
     * Opens the artifact viewer without the buy option.
     */
    public static void showArtifact(int itemId) {
        showArtifactInfo(itemId, false);
    }

    // 神器鉴赏界面（canBuy 为 true 时确认键进入购买）
    private static void showArtifactInfo(int itemId, boolean canBuy) {
        Graphics g = GameCore.backBuffer;
        // Non-artifacts return at once, since findArtifactGroup gives −1 for them.
        int group = findArtifactGroup(itemId);
        if (group <= 0) {
            return;
        }
        // 每组 {粒子帧, 特效类型, 粒子数, 主色}
        int[][] effects = {new int[0], {7, 1, 20, 25115}, {2, 4, 21, 10888211}, {3, 3, 20, 10763839}, {8, 5, 20, 2651650},
                {5, 3, 20, 10178700}, {4, 4, 20, 4693916}, {5, 1, 20, 10106647}, {6, 3, 20, 7541642},
                {6, 2, 20, 8466114}, {7, 3, 20, 1729302}, {0, 5, 20, 6890270}, {7, 1, 20, 747837}};
        // Rows 1 to 12 of the effects table give each group's particle frame, effect type,
        // particle count and main colour, so the group number must stay within them.
        int frame = effects[group][0];
        int type = effects[group][1];
        // The border gradient fades from the group colour, and its last entry is set to 0.
        int[] colors = Util.makeGradient(10, effects[group][3], 0);
        colors[colors.length - 1] = 0;
        int x = panelX;
        int y = panelY;
        int w = panelWidth;
        int h = panelHeight;
        // The effect is bounded by the content panel.
        initEffect(type, frame, effects[group][2], new int[]{x, y, w, h});
        Item item = ItemData.get(0, itemId);
        Image image = GameCore.loadImage("/u_hv" + group + ".png");
        String[] lines = Util.splitLines(item.description, '|', w - 20);
        int tick = 0;
        drawWindow(g, true, true);
        drawTabs(g, item.name, 5);
        boolean done = false;
        while (!done) {
            drawFramedBox(g, panelX, panelY, panelWidth, panelHeight, 1, panelBorderColors, false);
            drawGradientBorder(g, panelX, panelY, panelWidth, panelHeight, colors, true);
            g.drawImage(image, x + w / 2, y + 9, 17);
            drawScrollList(g, tick++, lines, panelX, panelY + 94, panelWidth, 50, colors[0], colorWhite);
            if (canBuy) {
                drawSoftKeys(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 2, 1);
            }
            drawEffect(g, tick);
            Renderer.poll();
            // With canBuy, fire opens the equipment purchase dialog. Fire or back then closes the
            // viewer and releases the effect.
            if (Renderer.fire()) {
                if (canBuy) {
                    tradeDialog(g, 2, item);
                }
                done = true;
            } else if (Renderer.back()) {
                done = true;
            }
            Renderer.end();
            renderer.flush();
            GameCore.tick();
        }
        releaseEffect();
    }

    // 查找物品所属的神器组，不是神器返回 -1
    private static int findArtifactGroup(int itemId) {
        // Searches groups from index 1 and returns the first that contains the id, or −1. Row 0 is
        // never searched.
        int group = -1;
        for (int i = 1; i < GameCore.artifactGroups.length; i++) {
            for (int k = 0; k < GameCore.artifactGroups[i].length; k++) {
                if (itemId == GameCore.artifactGroups[i][k]) {
                    group = i;
                    break;
                }
            }
            if (group > 0) {
                return group;
            }
        }
        return group;
    }

    // ============================================================
    // 区域粒子特效
    // ============================================================

    private static void resetEffectParticle(int i) {
        // Types 0-2 start at a random x in the bounds with a sideways drift of −1 to 1.
        switch (effectType) {
            case 0:
            case 1:
            case 2:
                effectParticles[i][0] = (short) (effectBounds[0] + Util.random(effectBounds[2]));
                effectParticles[i][2] = (short) Util.randomRange(-1, 1);
                // Type 0 starts up to one height above the area and falls 1-2 pixels a frame, so
                // particles enter from the top.
                if (effectType == 0) {
                    effectParticles[i][1] = (short) (effectBounds[1] - effectBounds[3] + Util.random(effectBounds[3]));
                    effectParticles[i][3] = (short) Util.randomRange(1, 2);
                    break;
                }
                // Types 1 and 2 start up to one height below the area and move upward.
                effectParticles[i][1] = (short) (effectBounds[1] + effectBounds[3] + Util.random(effectBounds[3]));
                effectParticles[i][3] = (short) Util.randomRange(-1, -2);
                break;
            // Type 3 starts at the centre with random speeds of 1-4 on each axis.
            case 3:
                effectParticles[i][0] = (short) (effectBounds[0] + effectBounds[2] / 2);
                effectParticles[i][1] = (short) (effectBounds[1] + effectBounds[3] / 2);
                effectParticles[i][2] = (short) (Util.randomRange(1, 4) * (Util.random(1) > 0 ? 1 : -1));
                effectParticles[i][3] = (short) (Util.randomRange(1, 4) * (Util.random(1) > 0 ? 1 : -1));
                break;
            default:
                break;
        }
    }

    /**
     * The frame number picks a 10-pixel cell in u_lizi.png, three cells to a row. Example: frame 5
     * uses source (20, 10).
     */
    private static void initEffect(int type, int frame, int count, int[] bounds) {
        effectType = type;
        effectCount = count;
        effectBounds = bounds;
        effectBaseX = frame % 3 * 10;
        effectBaseY = frame / 3 * 10;
        effectParticles = new short[effectCount][4];
        for (int i = 0; i < effectCount; i++) {
            resetEffectParticle(i);
        }
    }

    private static void releaseEffect() {
        effectBounds = null;
        effectParticles = null;
    }

    // 类型 0 下落、1/2 上升、3 四散、4/5 绕圈
    private static void drawEffect(Graphics g, int tick) {
        // Moves every particle according to the effect type, then draws the ones still in play. A
        // continue skips drawing for that particle, and a break out of the switch draws it.
        Image img = GameCore.loadImage("/u_lizi.png");
        for (int i = 0; i < effectCount; i++) {
            switch (effectType) {
                case 0:
                case 1:
                case 2:
                    effectParticles[i][0] += effectParticles[i][2];
                    // Type 2 climbs 3 pixels a frame while in the lower half, then continues at
                    // its own speed.
                    if (2 == effectType && effectParticles[i][1] > effectBounds[1] + effectBounds[3] / 2) {
                        effectParticles[i][1] -= 3;
                    } else {
                        effectParticles[i][1] += effectParticles[i][3];
                    }
                    // A particle outside the sides respawns.
                    if (effectParticles[i][0] >= effectBounds[0] && effectParticles[i][0] + 10 <= effectBounds[0] + effectBounds[2]) {
                        // Above the top edge, a falling type-0 particle is still entering, so it
                        // is kept but not drawn; rising types have left the area and respawn.
                        if (effectParticles[i][1] < effectBounds[1]) {
                            if (effectType != 1 && effectType != 2) {
                                continue;
                            }
                            resetEffectParticle(i);
                            continue;
                        }
                        // Past the bottom edge, type 0 has left the area and respawns, while
                        // rising types are still entering and are only hidden.
                        if (effectParticles[i][1] + 10 > effectBounds[1] + effectBounds[3]) {
                            if (effectType == 0) {
                                resetEffectParticle(i);
                            }
                            continue;
                        }
                        break;
                    }
                    resetEffectParticle(i);
                    continue;
                case 3:
                    effectParticles[i][0] += effectParticles[i][2];
                    effectParticles[i][1] += effectParticles[i][3];
                    // Type 3 is drawn while fully inside the bounds and returns to the centre
                    // otherwise.
                    if (effectParticles[i][0] >= effectBounds[0] && effectParticles[i][1] >= effectBounds[1]
                            && effectParticles[i][0] + 10 <= effectBounds[0] + effectBounds[2]
                            && effectParticles[i][1] + 10 <= effectBounds[1] + effectBounds[3]) {
                        break;
                    }
                    resetEffectParticle(i);
                    continue;
                case 4: {
                    // Type 4 places particles on a circle around (88, panelY + 44), spaced by
                    // their index.
                    int px = Util.sin(tick + i * 72 / effectCount) / 6;
                    int py = Util.cos(tick + i * 72 / effectCount) / 6;
                    // The first two particles of every seven are not drawn, which leaves gaps in
                    // the ring.
                    if (i % 7 < 2) {
                        continue;
                    }
                    effectParticles[i][0] = (short) (px + 88);
                    effectParticles[i][1] = (short) (py + panelY + 44);
                    break;
                }
                case 5: {
                    // Type 5 places each particle on a spiral around (88, 104) whose radius
                    // shrinks by 3 pixels per particle index.
                    int phase = i * 3;
                    effectParticles[i][0] = (short) ((Util.sin(tick + phase) * (80 - phase) >> 8) + 88);
                    effectParticles[i][1] = (short) ((Util.cos(tick + phase) * (80 - phase) >> 8) + 104);
                    break;
                }
                default:
                    break;
            }
            // Even-numbered type-0 particles draw only the top half of the cell.
            if (effectType == 0 && i % 2 == 0) {
                renderer.drawRegion(img, effectBaseX, effectBaseY, 10, 5, 0, effectParticles[i][0], effectParticles[i][1], 0);
            } else {
                renderer.drawRegion(img, effectBaseX, effectBaseY, 10, 10, 0, effectParticles[i][0], effectParticles[i][1], 0);
            }
        }
    }

    // ============================================================
    // 结局
    // ============================================================

    // 根据通关数据给出主角评价
    private static String rankTitle() {
        // Ranks are tested in order, and the first match wins.
        String title;
        if (GameCore.gameMode == 0 && GameCore.party.members[0].level >= 99 && GameCore.battleCount >= GameCore.masterBattleCount
                && GameCore.fleeCount == 0) {
            title = "\u5929\u4e0b\u65e0\u654c";
        } else if (GameCore.storyValues[16] >= GameCore.affectionThresholds[2] && GameCore.storyValues[17] >= GameCore.affectionThresholds[2]
                && GameCore.storyValues[18] >= GameCore.affectionThresholds[2]) {
            title = "\u98ce\u6d41\u501c\u50a5";
        } else if (GameCore.battleCount >= GameCore.heroBattleCount) {
            title = "\u82f1\u59ff\u98d2\u723d";
        } else {
            title = "\u788c\u788c\u65e0\u4e3a";
        }
        return title;
    }

    // 通关结局：存档、片名、角色总结滚动与致谢
    public static void showEnding(Graphics g) {
        // Keeps the remaining gold as inheritedGold and saves to slot 2 before anything is shown.
        GameCore.inheritedGold = GameCore.party.gold;
        GameCore.saveGame(2);
        Util.playMusic(2, true);
        StringBuffer buffer = new StringBuffer();
        // The title card fades in and out centred.
        showFadingText(g, "\u6ee1\u6c5f\u7ea2III|\u4fa0\u9aa8\u67d4\u60c5", colorRed, true, false);
        buffer.append("\u795e\u5251\u6570\u91cf:");
        buffer.append(GameCore.swordCount);
        buffer.append("|\u5269\u4f59\u91d1\u94b1:");
        buffer.append(GameCore.party.gold);
        buffer.append("|\u603b\u6218\u6597\u573a\u6b21:");
        buffer.append(GameCore.battleCount);
        // Builds one '|'-separated script. Each hero adds a blank line, a "##" + castId marker
        // line, six empty lines of room for the portrait, and then its details.
        for (int i = 0; i < GameCore.heroes.length; i++) {
            Hero hero = GameCore.heroes[i];
            buffer.append("||");
            buffer.append("##");
            buffer.append(hero.castId);
            buffer.append("||||||");
            buffer.append("\u540d\u5b57:");
            buffer.append(hero.name);
            // Companions show an affection label from the threshold search, and the leader (castId
            // 0) shows the rank from rankTitle.
            if (hero.castId != 0) {
                int affection = GameCore.storyValues[15 + hero.castId];
                String label = null;
                for (int k = 0; k < GameCore.affectionThresholds.length; k++) {
                    label = GameCore.affectionNames[k];
                    if (GameCore.affectionThresholds[k] >= affection) {
                        break;
                    }
                }
                buffer.append("|\u597d\u611f:" + label);
            } else {
                buffer.append("|\u8bc4\u4ef7:" + rankTitle());
            }
            buffer.append("|\u7b49\u7ea7:");
            buffer.append(hero.level);
            buffer.append("|\u751f\u547d:");
            buffer.append(hero.maxHp);
            buffer.append("|\u771f\u6c14:");
            buffer.append(hero.maxMp);
            buffer.append("|\u653b\u51fb:");
            buffer.append(hero.attackMin);
            buffer.append("/");
            buffer.append(hero.attackMax);
            buffer.append("|\u9632\u5fa1:");
            buffer.append(hero.defense);
            buffer.append("|\u66b4\u51fb:");
            // Critical and dodge values are divided by 100, as in showStatDiff.
            buffer.append(hero.crit / 100);
            buffer.append("|\u95ea\u907f:");
            buffer.append(hero.dodge / 100);
            buffer.append("|");
        }
        showCredits(g, buffer.toString());
        showFadingText(g, "\u91cd\u590d\u6e38\u620f|\u91d1\u94b1\u7ee7\u627f\u529f\u80fd|\u5df2\u7ecf\u5f00\u542f", 16776960,
                true, false);
        showFadingText(g, "\u611f\u8c22\u60a8\u7684\u652f\u6301|\u661f\u5149\u8f6f\u4ef6|2009\u5e744\u6708", 16776960, true,
                true);
        // The last fading card holds at full colour, and a key press then ends the sequence.
        GameCore.waitKey();
    }

    // 黑底文字淡入（holdAtEnd 为 false 时再淡出）
    private static void showFadingText(Graphics g, String text, int color, boolean centered, boolean holdAtEnd) {
        // Each line is 24 pixels high, and the block is centred vertically.
        int lineH = 24;
        String[] lines = Util.splitLines(text, '|', SCREEN_WIDTH);
        int top = (SCREEN_HEIGHT - lines.length * lineH) / 2;
        int[] fade = Util.makeGradient(20, 0, color);
        // 60 frames in all: fading in over 20, holding for 20, then fading out over the last 20
        // unless holdAtEnd keeps the full colour.
        for (int frame = 0; frame < 60; frame++) {
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            int current;
            if (frame < 20) {
                current = fade[frame];
            } else if (!holdAtEnd && frame >= 40) {
                current = fade[59 - frame];
            } else {
                current = fade[19];
            }
            g.setColor(current);
            for (int i = 0; i < lines.length; i++) {
                if (centered) {
                    renderer.drawText(g, lines[i], SCREEN_WIDTH / 2, top + lineH * i, 3);
                } else {
                    renderer.drawText(g, lines[i], (SCREEN_WIDTH - 100) / 2, top + lineH * i, 6);
                }
            }
            renderer.flush();
            GameCore.tick();
        }
    }

    // 向上滚动的角色总结，"##n" 行绘制第 n 个角色头像
    private static void showCredits(Graphics g, String text) {
        // Uses a full-screen falling effect (type 0, frame 5, 40 particles) behind the text.
        int[] bounds = new int[4];
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = SCREEN_WIDTH;
        bounds[3] = SCREEN_HEIGHT;
        initEffect(0, 5, 40, bounds);
        int lineH = 24;
        // Wraps at the screen width minus both panel margins, 160 pixels with the default layout.
        String[] lines = Util.splitLines(text, '|', SCREEN_WIDTH - panelX * 2);
        // Text starts below the screen and rises 2 pixels a frame until the last line has passed
        // the top.
        int scrollY = 232;
        int portraitOffset = 118;
        int textX = (SCREEN_WIDTH - 100) / 2;
        int tick = 0;
        while (scrollY + lines.length * lineH > 0) {
            scrollY -= 2;
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setColor(colorWhite);
            for (int i = 0; i < lines.length; i++) {
                int lineY = scrollY + i * lineH;
                // The visible window reaches 118 pixels above the top, so a portrait drawn 118
                // pixels below its marker stays visible while the marker line is off screen.
                if (lineY > -portraitOffset && lineY < SCREEN_HEIGHT) {
                    // The character after "##" is read as a single-digit castId for drawPortrait.
                    if (lines[i].startsWith("##")) {
                        drawPortrait(g, Integer.parseInt(lines[i].substring(2, 3)), 0, textX, scrollY + lineH * i + portraitOffset);
                    } else {
                        Util.drawShadowText(g, lines[i], textX, scrollY + lineH * i, 4473924, colorWhite, 6);
                    }
                }
            }
            drawEffect(g, tick++);
            renderer.flush();
            GameCore.tick();
        }
        releaseEffect();
    }
}
