/*
 * Draws and runs the game's screens on a 240x320 canvas: text layout with inline colour and break
 * markers, tiled and bordered panels, digit-font numbers, modal dialogs, the title and system
 * menus, the party and shop menus, the battle HUD, and particle, shake, flash and ending effects.
 * Each interactive screen is its own blocking loop that polls keys, acts on them, clears them,
 * redraws, flushes through screenRenderer and paces itself with GameCore.limitFrameRate or a fixed
 * wait. Static fields carry state between calls: parseTextMarker writes textColor and the wrap
 * counters during text layout, and selectedIndex and scrollOffset keep a list's position across
 * runItemList calls. partyMembers is built by ensureActiveParty and handed back by clearPartyMenu.
 * The battle images must be loaded by initBattleScreen before drawBattleBackground,
 * drawBattleGauges or playFrames run, and initLayout must run before the compact-frame menus
 * because it sets their panel metrics.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreens {

    // ── colour constants ─────────────────────────────────────────────────────
    public static int colorAmber  = 15654848;
    public static int colorRed    = 16711680;
    /**
     * Current glyph colour for marker-aware text. parseTextMarker overwrites it whenever it meets
     * a '#' marker, and the new value stays in force for later text, on this screen or another,
     * until a later marker changes it.
     */
    public static int textColor   = 0;
    public static int colorWhite  = 16777215;

    // Remaining space on the current line / page while laying out text
    public static int wrapRemainWidth  = 0;
    /**
     * Both counters are shared by typewriterText and typewriterInBox, and each of those methods
     * resets them when it starts. A '|' marker sets one of them to the glyph size minus one, so
     * the caller's next "remaining < glyph" test starts a new line or column.
     */
    public static int wrapRemainHeight = 0;
    /**
     * Page-wait timeout that typewriterText passes to GameCore.waitForKeyCode. It is set to
     * textSpeed * 80, so a speed of 5 gives 400.
     */
    public static int sleepMillis      = 10000;

    // ── renderer reference ────────────────────────────────────────────────────
    public static Screen screenRenderer = GameCore.display;

    // ── UI theme tables ───────────────────────────────────────────────────────
    private static final String[] backgroundPaths   = {"/u_3.png", "/u_4.png", "/u_5.png", "/u_5.png", "/u_25.png", "/u_26.png",
            "/u_27.png", "/u_46.png"};
    private static final int[]    frameColors        = {11632982, 13676921, 16637861, 16637861, 8484451, 10591108, 13683378};
    /**
     * Six colours. drawPanel draws four border layers from the start of this table for variants
     * -2..3 and uses its last entry as the -2 fill. The length, 6, is also the inset used for the
     * u_15 ornaments.
     */
    private static final int[]    borderColorsDark   = {3741696, 12407312, 9191952, 14067034, 15187323, 15715988};
    /**
     * Four colours, used by drawPanel for variants outside -2..3 (for example -3, -4, 5 and 6) and
     * for the -3 fill.
     */
    private static final int[]    borderColorsLight  = {2105376, 6908265, 4539717, 13814965};
    // Cell width / height of each digit font
    public  static final byte[][] glyphSizes         = {{7, 9}, {7, 10}, {6, 7}, {12, 16}, {13, 19}};
    /**
     * Each sheet is a single row of cells laid out left to right and addressed by the numbers from
     * toGlyphIndices. Cell 0 is the space, and cells 1..10 hold the digits 0..9.
     */
    private static final String[] digitImagePaths    = {"/u_12.png", "/u_19.png", "/u_20.png", "/u_39.png", "/u_40.png"};

    /**
     * Created lazily by drawRoleHead with one slot per portrait kind 0..3. A slot stays null until
     * that kind is drawn for the first time.
     */
    private static AnimatedSprite[] roleHeads;

    // ── Layout metrics ────────────────────────────────────────────────────────
    private static int panelX = 0;
    /**
     * panelX and panelY are 0 until initLayout sets them to 32 and 56, the top-left corner of the
     * 176x208 compact frame.
     */
    private static int panelY = 0;
    /**
     * The inner rectangle is derived in initLayout: innerX = 32 + 8 = 40, innerY = 56 + 32 = 88,
     * innerWidth = 240 - 80 = 160 and innerHeight = 208 - 88 - 24 + 56 = 152.
     */
    private static int innerX;
    private static int innerY;
    private static int innerWidth;
    private static int innerHeight;

    // ── navigation state ──────────────────────────────────────────────────────
    private static byte[] menuActions;

    // ── static string data ────────────────────────────────────────────────────
    private static final String[] systemMenuItems = {"即时存档", "读取进度", "双倍经验", "购买金钱", "打折卡片", "音乐开关", "退出游戏"};
    /**
     * Working copy of the party. Tab and picker code reads it by index, and runBattleOrderMenu
     * treats index 0 as the member that may not leave battle.
     */
    private static Character[]    partyMembers  = null;
    private static final String[] tabNames      = {"属性", "装备", "物品", "队列"};

    private static int spacingSmall = 2;
    private static int rowHeight    = 18;
    private static int padding      = 5;
    /**
     * With the initial rowHeight of 18 this is 128 - 18 - 4 - 13 = 93.
     */
    private static int bottomOffset = 128 - rowHeight - 4 - 13;

    // ── colour tables ─────────────────────────────────────────────────────────
    private static final int[] panelBorderColors = {12407826, 15315286};
    /**
     * Three border layers of the discount-shop list panel, passed to drawBorderedPanel, which
     * draws them through drawLayeredBorder.
     */
    private static final int[] listBorderColors  = {6842461, 13486000, 6842461};

    // ── list selection state ──────────────────────────────────────────────────
    private static int selectedIndex;
    /**
     * selectedIndex and scrollOffset survive between runItemList calls, so a list reopens on the
     * same row. runPartyMenu zeroes both before each tab, and the equipment and item tabs step
     * them back when their list has shrunk.
     */
    private static int scrollOffset;

    /**
     * Order matters: showOptionMenu returns the option index, and runEquipmentTab maps 0 to equip,
     * 1 to sell and 2 (present only in equipTradeOptions) to the artifact viewer.
     */
    private static final String[] equipOptions      = {"装备使用", "淘汰出售"};
    private static final String[] equipTradeOptions = {"装备使用", "淘汰出售", "神器鉴赏"};
    /**
     * runItemTab maps index 0 to use and index 1 to sell.
     */
    private static final String[] itemUseOptions    = {"使用物品", "淘汰出售"};

    // ── battle screen state ───────────────────────────────────────────────────
    private static AnimatedSprite selectArrow;
    private static AnimatedSprite turnWheel;
    /**
     * Fighting members in party order, filled by initBattleScreen. drawStatCard puts the member at
     * position i into card slot i.
     */
    private static Character[]    activeParty = new Character[0];
    /**
     * The battle images stay null until initBattleScreen loads them, and releaseBattleScreen sets
     * them back to null. drawBattleBackground and drawBattleGauges read them without null checks.
     */
    private static Image          battleBackground;
    private static Image          footerImage;
    private static Image          gaugeImage;
    private static Image          gaugeCapImage;
    private static Image          gaugeCapBlinkImage;
    private static Image          partyCardImage;
    /**
     * Requested background number. initBattleScreen accepts 1..3 and falls back to 1 for any other
     * value, then uses the result for both the image name and the fill-colour table.
     */
    public  static int            battleBackgroundIndex = 0;
    /**
     * Filled across the whole screen before the background tiles are drawn, so any width the tiles
     * leave uncovered shows this colour.
     */
    private static int            backgroundColor       = 0;
    /**
     * When positive and even, drawBattleGauges draws the blinking cap image on the side whose
     * gauge is full.
     */
    public  static int            flashTick             = 0;
    /**
     * Text of the battle top bar. setTitleText sets it, and drawBattleBackground redraws it on
     * each call.
     */
    private static String         titleText;
    /**
     * Damped offset sequence that drawBattleBackground reads while shakeTick is below its length
     * of 7.
     */
    private static final int[]    shakeOffsets          = {15, 0, -9, 0, 6, 0, -3};
    /**
     * When true, drawBattleBackground fills the screen with black and skips the background, flash
     * and shake. Units and the title bar are still drawn on top.
     */
    private static boolean        screenBlack           = false;
    /**
     * startShake resets this to 0, and drawBattleBackground increments it once per non-black,
     * non-flash frame, so a shake lasts seven such frames.
     */
    private static int            shakeTick             = 0;
    private static boolean        shakeVertical         = false;
    private static boolean        shakeHorizontal       = false;

    // Flash
    private static int flashCountdown = 0;
    /**
     * startFlash sets flashCountdown to twice the flash count. drawBattleBackground decrements it
     * once per non-black frame and fills the screen with flashColor when the decremented value is
     * even, so each flash takes two frames.
     */
    private static int flashColor     = 0;

    // ── particle system ───────────────────────────────────────────────────────
    private static short      particleCount = 10;
    /**
     * Bounds in screen pixels for the title and chapter particles. resetParticle spawns inside
     * particleMaxX and above the screen, and updateParticles uses particleMinX and particleMaxY as
     * its respawn limits.
     */
    private static short      particleMinX  = 0;
    private static short      particleMinY  = 0;
    private static short      particleMaxX  = 240;
    private static short      particleMaxY  = 320;
    /**
     * One row per particle: [0] x, [1] y, [2] frame index into particleFrames, [3] horizontal
     * direction sign, and [4] flag bits that updateParticles toggles.
     */
    private static short[][]  particles;
    /**
     * Each row is the {srcX, srcY, width, height} of one particle image in u_lizi.png.
     */
    private static final byte[][] particleFrames = {{20, 10, 10, 10}, {30, 20, 10, 10}, {20, 30, 20, 10}, {0, 30, 20, 10},
            {40, 20, 20, 20}, {30, 0, 30, 20}};

    // ── effect particles confined to an area ──────────────────────────────────
    private static int[]     effectArea  = null;
    /**
     * Rows are {x, y, dx, dy}. Modes 0..3 step x and y by dx and dy, while modes 4 and 5 recompute
     * x and y from sin and cos on each tick.
     */
    private static short[][] effectParticles;
    private static int       effectCount = 20;
    /**
     * Motion mode set by initEffect: 0 falls, 1 and 2 rise, 3 bursts out from the centre, and 4
     * and 5 orbit.
     */
    private static int       effectType  = 0;
    /**
     * effectSrcX and effectSrcY give the top-left corner of the chosen 10-pixel cell in
     * u_lizi.png, derived by initEffect from a frame index in a three-column grid.
     */
    private static int       effectSrcX  = 0;
    private static int       effectSrcY  = 0;


    // =========================================================================
    // == Text & font primitives
    // =========================================================================

    /**
     * Measure the pixel width of {@code text} with the current font, skipping
     * inline markers.
     */
    public static int measureText(Graphics graphics, String text, int charSpacing) {
        // A null string has zero width.
        if (text == null) return 0;

        // lineH is handed to parseTextMarker, but in mode 0 that method reads only the width
        // argument, so lineH does not change the result.
        int lineH      = graphics.getFont().getHeight() + 2;
        int totalWidth = 0;

        for (int i = 0; i < text.length(); i++) {
            int glyphWidth = graphics.getFont().charWidth(text.charAt(i));
            // Measuring has the same side effects as drawing: a '|' sets wrapRemainWidth and a '#'
            // sets textColor.
            int skip = parseTextMarker(text, 0, glyphWidth, lineH, i);

            if (skip != 0) {
                // Markers add no width. For "#123456AB" the loop skips seven characters and then
                // counts only 'A' and 'B', each with its glyph width plus charSpacing.
                i += (skip - 1); // advance past marker characters
            } else {
                totalWidth += glyphWidth + charSpacing;
            }
        }
        return totalWidth;
    }

    /**
     * Inspect text at position {@code pos} for special markers:
     *   '|'  → forces a break before the next glyph
     *   '#'  → colour: reads 6-digit RRGGBB hex into textColor
     *
     * @return the number of characters consumed by the marker (0 if no marker)
     */
    private static int parseTextMarker(String text, int mode, int charW, int charH, int pos) {
        int skipped = 0;
        char ch = text.charAt(pos);

        if (ch == '|') {
            // The break works by making the remaining space one pixel smaller than the current
            // glyph, so the caller's next "remaining < glyph" check starts a new line (mode 0) or
            // a new column (any other mode).
            if (mode == 0) wrapRemainWidth  = charW - 1;
            else           wrapRemainHeight = charH - 1;
            skipped = 1;
        } else if (ch == '#') {
            // The six characters after '#' must exist and be hex digits. A short or malformed
            // marker throws from substring or parseInt.
            textColor = Integer.parseInt(text.substring(pos + 1, pos + 7), 16);
            skipped = 7;   // '#' + 6 hex digits
        }

        return skipped;
    }

    /**
     * Convert a digit string to cell indices of a digit font.
     * Digits 0-9 map to 1-10; space=0; other symbols are remapped.
     */
    public static byte[] toGlyphIndices(String text) {
        // Returns one cell number per character, so the result has the same length as the text.
        byte[] glyphIndices = new byte[text.length()];

        for (int i = 0; i < glyphIndices.length; i++) {
            char ch = text.charAt(i);
            byte gi;
            switch (ch) {
            // Cells 11..16, after the digits, hold '/', '+', '-' and three CJK glyphs. The digit
            // sheets must keep their cells in this order.
            case ' ': gi = 0;  break;
            case '+': gi = 12; break;
            case '-': gi = 13; break;
            case '/': gi = 11; break;
            case '\u548c': gi = 15; break;   // '和'
            case '\u907f': gi = 16; break;   // '避'
            case '\u95ea': gi = 14; break;   // '闪'
            // Digits map to cell ch - 47, so '0' is cell 1 and '9' is cell 10. For example, '7'
            // (code 55) becomes 55 - 48 + 1 = 8.
            default:       gi = (byte) (ch - 48 + 1); break;
            }
            glyphIndices[i] = gi;
        }

        return glyphIndices;
    }


    // =========================================================================
    // == Panel drawing primitives
    // =========================================================================

    /** Tile a background image across a clipped rectangle; tile &lt; 0 draws nothing. */
    private static void drawTiledPanel(Graphics graphics, int x, int y, int w, int h, int tile) {
        if (tile < 0) return;

        // The image is fetched through loadImageSecondary on every call. backgroundPaths entries 2
        // and 3 name the same file, so those two tile indices look the same.
        Image background = GameCore.loadImageSecondary(backgroundPaths[tile]);
        int tileW = background.getWidth();
        int tileH = background.getHeight();
        // One extra column and row cover the remainder, and the clip trims the overhang. For
        // example, w = 212 with a 40-pixel tile gives 212 / 40 + 1 = 6 columns (240 pixels),
        // clipped to 212.
        int cols  = w / tileW + 1;
        int rows  = h / tileH + 1;

        // The clip keeps the tiles inside the rectangle. resetClip afterwards restores it for
        // whatever is drawn next.
        Screen.setClip(graphics, x, y, w, h);
        for (int col = 0; col < cols; col++)
            for (int row = 0; row < rows; row++)
                graphics.drawImage(background, x + col * tileW, y + row * tileH, 0);
        Screen.resetClip(graphics);
    }

    /**
     * Tiled background inset by one pixel, optional nested colour border and
     * optional corner sprites.
     */
    private static void drawBorderedPanel(Graphics graphics, int x, int y, int w, int h, int tile, int[] borderColors, boolean withOrnaments) {
        // The background is inset by one pixel so that the outermost border layer drawn next sits
        // on the panel edge.
        drawTiledPanel(graphics, x + 1, y + 1, w - 2, h - 2, tile);

        if (borderColors != null) {
            drawLayeredBorder(graphics, x, y, w, h, borderColors, false);
        }

        if (withOrnaments) {
            // The ornaments sit inside the border at an inset of borderColorsDark.length (6),
            // whatever the number of layers in borderColors.
            int   inset     = borderColorsDark.length;
            Image cornerSpr = GameCore.loadImageSecondary("/u_15.png");

            graphics.drawImage(cornerSpr, x + inset, y + inset, 0);
            // The second ornament is the same sprite flipped on both axes and placed in the
            // bottom-right corner, so one image serves both corners.
            screenRenderer.drawRegion(cornerSpr, 0, 0, cornerSpr.getWidth(), cornerSpr.getHeight(), Screen.flipMode(true, true),
                x + w - inset - cornerSpr.getWidth(), y + h - inset - cornerSpr.getHeight(), 0);
        }
    }

    /** Full-screen (or compact 176x208) frame with gold border. */
    private static void drawMainFrame(Graphics graphics, boolean doCorners, boolean compact) {
        int x = 0;
        int y = 0;
        int w = 240;
        int h = 320;

        // w starts at 240, so the compact flag alone selects the 176x208 frame at panelX/panelY.
        // That position is (0,0) until initLayout has run.
        if (compact && w > 176) {
            w = 176;
            h = 208;
            x = panelX;
            y = panelY;
        }

        drawTiledPanel(graphics, x, y, w, h, 0);

        // Gold outer border
        graphics.setColor(7612435);
        // Two nested one-pixel rectangles make a two-pixel gold edge. The corner ornaments are
        // then drawn 4 pixels inside it.
        graphics.drawRect(x + 0, y + 0, w - 1, h - 1);
        graphics.drawRect(x + 1, y + 1, w - 3, h - 3);

        if (doCorners) {
            drawCornerFrame(graphics, x + 4, y + 4, w - 8, h - 8, true, true, false);
        }
    }

    /**
     * Panel with optional tiled background (variant &gt;= 0) and a border whose
     * colours and decorations depend on {@code variant}.
     */
    private static void drawPanel(Graphics graphics, int x, int y, int w, int h, boolean doCorners, int variant) {
        // The variant doubles as a tile index: values of 0 and above tile
        // backgroundPaths[variant], while -1..-4 draw borders only, and -2 and -3 add a solid
        // fill.
        if (variant >= 0) {
            drawTiledPanel(graphics, x + 1, y + 1, w - 2, h - 2, variant);
        }

        // Both branches give four layers: borderColorsLight has 4 entries, and
        // borderColorsDark.length - 2 is 6 - 2 = 4.
        int borderCount = variant != -1 && variant != -4 ? borderColorsLight.length : borderColorsDark.length - 2;

        for (int i = 0; i < borderCount; i++) {
            // Variants -2..3 take the dark colours. Every other variant, for example -3, -4, 5 or
            // 6, takes the light colours.
            if (variant != -2 && variant != -1 && variant != 0 && variant != 1 && variant != 2 && variant != 3) {
                graphics.setColor(borderColorsLight[i]);
            } else {
                graphics.setColor(borderColorsDark[i]);
            }

            // Only layer 0 is rounded. The inner layers are plain rectangles, each one pixel
            // further in than the last.
            if (i == 0) {
                graphics.drawRoundRect(x + i, y + i, w - i * 2 - 1, h - i * 2 - 1, 2, 2);
            } else {
                graphics.drawRect(x + i, y + i, w - i * 2 - 1, h - i * 2 - 1);
            }
        }

        // Solid inner fill for variants -2 and -3
        if (variant == -2 || variant == -3) {
            // The fill starts inside the four border layers: -2 uses 6 - 2 = 4 and -3 uses the
            // light length 4, so both leave a 4-pixel rim.
            int fillInset = variant == -2 ? borderColorsDark.length - 2 : borderColorsLight.length;

            // -2 fills with the last dark colour, and -3 fills with the last light colour.
            if (variant == -2) graphics.setColor(borderColorsDark[borderColorsDark.length - 1]);
            else               graphics.setColor(borderColorsLight[fillInset - 1]);

            graphics.fillRect(x + fillInset, y + fillInset, w - fillInset * 2, h - fillInset * 2);
        }

        // Variant 3 adds the same u_15 ornament pair that drawBorderedPanel draws when asked for
        // ornaments. typewriterText draws its dialogue panels with this variant.
        if (variant == 3) {
            int   inset     = borderColorsDark.length;
            Image cornerSpr = GameCore.loadImageSecondary("/u_15.png");

            graphics.drawImage(cornerSpr, x + inset, y + inset, 0);
            screenRenderer.drawRegion(cornerSpr, 0, 0, cornerSpr.getWidth(), cornerSpr.getHeight(), Screen.flipMode(true, true),
                x + w - inset - cornerSpr.getWidth(), y + h - inset - cornerSpr.getHeight(), 0);
        }

        if (!doCorners) return;

        // The u_1.png corner sprite is mirrored into all four corners, but only for the
        // dark-colour variants.
        if (variant == -2 || variant == -1 || variant == 0 || variant == 1 || variant == 2 || variant == 3) {
            Image cornerSpr = GameCore.loadImageSecondary("/u_1.png");
            int   sprW      = cornerSpr.getWidth();
            int   sprH      = cornerSpr.getHeight();

            graphics.drawImage(cornerSpr, x, y, 0);
            screenRenderer.drawRegion(cornerSpr, 0, 0, sprW, sprH, Screen.flipMode(true, false), x + w - sprW, y, 0);
            screenRenderer.drawRegion(cornerSpr, 0, 0, sprW, sprH, Screen.flipMode(false, true), x, y + h - sprH, 0);
            screenRenderer.drawRegion(cornerSpr, 0, 0, sprW, sprH, Screen.flipMode(true, true), x + w - sprW, y + h - sprH, 0);
        }
    }

    /**
     * Nested round-rect border, outermost layer first in {@code borderColors},
     * with single-pixel corner highlights. Optionally fills the centre.
     */
    private static void drawLayeredBorder(Graphics graphics, int x, int y, int w, int h, int[] borderColors, boolean fillCenter) {
        // Layers are drawn from innermost to outermost. Each layer's corner pixels, drawn right
        // after its round rect, therefore land on top of the next inner layer's rounded corner.
        for (int layer = borderColors.length - 1; layer >= 0; --layer) {
            graphics.setColor(borderColors[layer]);

            graphics.drawRoundRect(x + layer, y + layer,
                w - layer * 2 - 1, h - layer * 2 - 1, 2, 2);

            // A drawLine with equal endpoints sets one pixel. These four calls fill the corners
            // just inside this layer's rounded rectangle.
            graphics.drawLine(x + layer + 1,        y + layer + 1,        x + layer + 1,        y + layer + 1);
            graphics.drawLine(x - layer + w - 2,    y + layer + 1,        x - layer + w - 2,    y + layer + 1);
            graphics.drawLine(x + layer + 1,        y - layer + h - 2,    x + layer + 1,        y - layer + h - 2);
            graphics.drawLine(x - layer + w - 2,    y - layer + h - 2,    x - layer + w - 2,    y - layer + h - 2);
        }

        if (fillCenter) {
            graphics.setColor(borderColors[borderColors.length - 1]);
            // The fill uses the innermost colour and starts at an inset equal to the layer count.
            // Three layers on a 20x20 cell give a 14x14 square at offset 3.
            graphics.fillRect(x + borderColors.length, y + borderColors.length, w - borderColors.length * 2, h - borderColors.length * 2);
        }
    }

    /** Bottom corner ornaments from {@code u_2.png}. */
    public static void drawCornerFrame(Graphics graphics, int x, int y, int w, int h, boolean showLeft, boolean showRight, boolean flag) {
        // The sprite stacks two halves. The top half is the left ornament and the bottom half is
        // the right ornament, and both sit on the rectangle's bottom edge.
        Image frameSpr = GameCore.loadImageSecondary("/u_2.png");

        int sprW    = frameSpr.getWidth();
        int sprHalf = frameSpr.getHeight() / 2;

        if (showLeft)
            screenRenderer.drawRegion(frameSpr, 0, 0, sprW, sprHalf, Screen.flipMode(false, false),
                x, y + h - sprHalf, 0);

        if (showRight)
            screenRenderer.drawRegion(frameSpr, 0, sprHalf, sprW, sprHalf, Screen.flipMode(false, false),
                x + w - sprW, y + h - sprHalf, 0);
    }

    /**
     * Soft-key labels in the bottom corners of a panel, taken from the
     * 5-frame strip {@code u_33.png}; -1 hides a label.
     */
    public static void drawSoftKeys(Graphics graphics, int x, int y, int w, int h, int leftLabel, int rightLabel) {
        // The labels sit 6 pixels in from the left, right and bottom edges. The top edge needs no
        // inset because the labels are aligned to the bottom.
        int inset = 6;
        x += inset;
        w -= inset * 2;
        h -= inset;

        Image labelStrip = GameCore.loadImageSecondary("/u_33.png");
        int srcX   = 0;
        int labelW = labelStrip.getWidth();
        // The strip holds five equal label rows, and leftLabel and rightLabel pick a row, so valid
        // values are 0..4 or -1. With a 100-pixel strip each label is 20 high, and label 3 starts
        // at y 60.
        int labelH = labelStrip.getHeight() / 5;

        if (leftLabel != -1)
            screenRenderer.drawRegion(labelStrip, srcX, labelH * leftLabel, labelW, labelH, 0,
                x, y + h - labelH, 0);
        if (rightLabel != -1)
            screenRenderer.drawRegion(labelStrip, srcX, labelH * rightLabel, labelW, labelH, 0,
                x + w - labelW, y + h - labelH, 0);
    }

    /**
     * Scroll arrows around a panel selected by bitmask:
     * 2 = up, 4 = down, 8 = left, 16 = right. A mask of 1 draws nothing.
     * With {@code h == 0} the up/down arrows are placed at the panel edges.
     */
    private static void drawSideArrows(Graphics graphics, int x, int y, int w, int h, int shapeMask, boolean altHint) {
        if (shapeMask == 1) return;

        // altHint picks u_36.png instead of u_17.png. Both are cut with the same layout: an 8-wide
        // side arrow at x 0 and an 11-wide vertical arrow at x 8.
        Image arrowSprite = GameCore.loadImageSecondary(altHint ? "/u_36.png" : "/u_17.png");

        if ((shapeMask & 2) != 0) {
            // With h == 0 the arrows flank a horizontal span: up at (x, y - 2) and down at (x + w,
            // y + 2). This is the layout of showItemTrade's quantity stepper.
            if (h == 0) {
                screenRenderer.drawRegion(arrowSprite, 8, 0, 11, 11, Screen.flipMode(false, false), x, y - 2, 0);
            } else {
                // Otherwise the up arrow is centred horizontally on the top edge of the rectangle.
                screenRenderer.drawRegion(arrowSprite, 8, 0, 11, 11, Screen.flipMode(false, false), x + (w - 9) / 2, y, 0);
            }
        }

        // The down arrow is the same 11x11 cell flipped vertically, placed either at the end of
        // the span or on the bottom edge.
        if ((shapeMask & 4) != 0) {
            if (h == 0) {
                screenRenderer.drawRegion(arrowSprite, 8, 0, 11, 11, Screen.flipMode(false, true), x + w, y + 2, 0);
            } else {
                screenRenderer.drawRegion(arrowSprite, 8, 0, 11, 11, Screen.flipMode(false, true), x + (w - 9) / 2, y + h - 11, 0);
            }
        }

        if ((shapeMask & 8) != 0) {
            // Left and right share one 8x11 cell, with the left arrow mirrored. Both are centred
            // vertically at (h - 11) / 2.
            screenRenderer.drawRegion(arrowSprite, 0, 0, 8, 11, Screen.flipMode(true, false), x, y + (h - 11) / 2, 0);
        }

        if ((shapeMask & 16) != 0) {
            // The right arrow sits 2 pixels inside the right edge.
            screenRenderer.drawRegion(arrowSprite, 0, 0, 8, 11, Screen.flipMode(false, false), x + w - 8 - 2, y + (h - 11) / 2, 0);
        }
    }

    /**
     * Render an image and text inside a box, centred by total width.
     */
    public static void drawLabeledImage(Graphics graphics, Image image, String text, int x, int y, int w, int h, boolean doCorners) {
        // Variant -2 gives the solid, filled message-box style, with corner sprites when doCorners
        // is set.
        drawPanel(graphics, x, y, w, h, doCorners, -2);

        int itemW = 0;
        int itemH = 0;
        if (image != null) {
            // The 2-pixel gap between icon and text is counted in the total width used for
            // centring.
            itemW = image.getWidth() + 2;
            itemH = image.getHeight();
        }
        itemW += measureText(graphics, text, 1);

        // Text is centred with a fixed 20-pixel height, not the font height, and is then moved
        // down by 1.
        int fontH = 20;
        int lx    = x + (w - itemW) / 2;
        int iconY = y + (h - itemH) / 2;
        int textY = y + (h - fontH) / 2 + 1;

        if (image != null) {
            graphics.drawImage(image, lx, iconY, 0);
            lx += image.getWidth() + 2;
        }

        if (text == null) return;

        // Characters are drawn one at a time so that inline markers can change textColor partway
        // through. Each glyph advances by its width plus 1, the same spacing measureText was
        // given.
        for (int i = 0; i < text.length(); i++) {
            int glyphW = graphics.getFont().charWidth(text.charAt(i));
            int skip = parseTextMarker(text, 0, glyphW, fontH, i);

            if (skip != 0) {
                i += (skip - 1);
            } else {
                graphics.setColor(textColor);
                graphics.drawChar(text.charAt(i), lx, textY, 0);
                lx += glyphW + 1;
            }
        }
    }

    /**
     * Render glyph indices with a digit font.
     *
     * @param align 1 = right, 2 = centre, otherwise left
     */
    public static void drawDigits(Graphics graphics, int font, int kerning, byte[] glyphIndices, int dx, int dy, int align) {
        if (glyphIndices == null || glyphIndices.length == 0) return;

        // font indexes glyphSizes and digitImagePaths alike, so the two tables must stay in the same
        // order.
        byte cellW = glyphSizes[font][0];
        byte cellH = glyphSizes[font][1];

        switch (align) {
            case 1:
                // Right alignment moves dx left by the whole run width. The last glyph has no
                // trailing kerning, so the width is (cellW + kerning) * n - kerning. For font 1 (7
                // wide), kerning 0 and "120", that is 21, so the run ends at the given dx.
                dx -= (cellW + kerning) * glyphIndices.length - kerning;
                break;
            case 2:
                // Centring moves dx left by half of the same run width, rounded down.
                dx -= ((cellW + kerning) * glyphIndices.length - kerning) / 2;
                break;
            default:
                break;
        }

        for (int i = 0; i < glyphIndices.length; i++) {
            // Each cell is cut from the sheet at x = glyphIndex * cellW on the single row, and
            // glyph i is placed at i * (cellW + kerning).
            screenRenderer.drawRegion(GameCore.loadImageSecondary(digitImagePaths[font]), glyphIndices[i] * cellW, 0, cellW, cellH, 0,
                dx + i * cellW + kerning * i, dy, 0);
        }
    }


    // =========================================================================
    // == Animation helpers
    // =========================================================================

    /**
     * Show one line of {@code items} at a time; every 42 ticks the next line
     * slides up into view.
     */
    private static void drawRollingList(Graphics graphics, int tick, String[] items, int x, int y, int w, int h, int tile, int color) {
        int slotCentreY = y + h / 2;

        if (tile != -1) drawTiledPanel(graphics, x, y, w, h, tile);

        if (items == null) return;

        // Each item owns 42 ticks, and phase cycles through all of them. With 3 items, tick 100
        // gives phase 100, item 2 and local tick 16.
        int phase     = tick % (42 * items.length);
        int itemIndex = phase / 42;
        int localTick = phase % 42;

        graphics.setColor(color);
        Screen.setClip(graphics, x, y, w, h);

        // During the last 11 ticks of an item (31..41) the current line moves up 2 pixels per
        // tick, with the next line following 24 pixels below and wrapping to item 0. By tick 41
        // the shift is 22.
        if (localTick > 30 && items.length > 1) {
            slotCentreY -= (localTick - 30) * 2;
            int nextIdx = itemIndex + 1 < items.length ? itemIndex + 1 : 0;
            screenRenderer.drawText(graphics, items[nextIdx], x + w / 2, slotCentreY + 24, 3);
        }

        screenRenderer.drawText(graphics, items[itemIndex], x + w / 2, slotCentreY, 3);

        // The clip is reset so that later drawing is not confined to the ticker box.
        Screen.resetClip(graphics);
    }

    /**
     * Scroll a list of lines upward through a clip rectangle, wrapping around.
     */
    private static void drawScrollingList(Graphics graphics, int tick, String[] items, int x, int y, int w, int h, int shadow, int fill) {
        if (items == null) return;

        int scrollY = tick % (items.length * 21 + h) - h;

        Screen.setClip(graphics, x, y, w, h);
        for (int i = 0; i < items.length; i++) {
            // Skip lines outside the visible area
            if (i * 21 - scrollY > -10 && i * 21 - scrollY < h + 10) {
                MathUtil.drawTextShadow(graphics, items[i], x + w / 2, y - scrollY + i * 21, shadow, fill, 3);
            }
        }
        Screen.resetClip(graphics);
    }

    /**
     * Loading screen whose sprite fills bottom-to-top with {@code progress}.
     *
     * @param progress loading progress in percent (0–100)
     */
    public static void drawLoadingScreen(int progress) {
        Graphics graphics = GameCore.graphics;

        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        Image loadingSpr = GameCore.loadImageSecondary("/u_loading.png");

        // u_loading.png holds two frames side by side. The left half is drawn as the empty state,
        // and the right half, shifted left by halfSprW, is drawn as the filled state.
        int halfSprW = loadingSpr.getWidth() / 2;
        int sprH     = loadingSpr.getHeight();

        int dx    = (240 - halfSprW) / 2;
        int dy    = (320 - sprH) / 2;
        // For an 80-pixel-tall sprite at 25%, the fill is 80 * 25 / 100 = 20 pixels, counted from
        // the bottom.
        int fillH = sprH * progress / 100;

        graphics.setColor(colorWhite);

        // Empty half of the sprite
        Screen.setClip(graphics, dx, dy, halfSprW, sprH);
        graphics.drawImage(loadingSpr, dx, dy, 0);

        // Filled half, clipped to the progress height from the bottom
        Screen.setClip(graphics, dx, dy + sprH - fillH, halfSprW, fillH);
        graphics.drawImage(loadingSpr, dx - halfSprW, dy, 0);

        // The clip is reset to the full screen because the percentage and the tip text are drawn
        // below the sprite.
        Screen.setClip(graphics, 0, 0, 240, 320);

        String pctLabel = String.valueOf(progress) + '%';
        MathUtil.drawTextShadow(graphics, pctLabel, 240 / 2, dy + sprH + 10, 5576452, 16421915, 3);

        // GameCore.loadingTipIndex must be a valid index into loadingTips.
        String tipText = GameCore.loadingTips[GameCore.loadingTipIndex];
        MathUtil.drawTextShadow(graphics, tipText, 240 / 2, dy + sprH + 40, 5576452, 16421915, 3);

        // Each call draws and flushes a single frame and then waits 50, so a loader can call it
        // repeatedly as it advances without needing its own paint loop.
        screenRenderer.flush();
        GameCore.waitMillis(50L);
    }


    // =========================================================================
    // == Confirmation / option dialogs
    // =========================================================================

    /**
     * Block until the player presses OK or Cancel.
     *
     * @return true if OK was pressed
     */
    private static boolean waitForConfirm(boolean doDraw) {
        boolean result   = false;
        int     exitLoop = 0;
        // Keys are reset before the loop starts. After that, each frame polls once and checks
        // cancel before confirm.
        Screen.resetKeys();
        while (exitLoop == 0) {
            Screen.pollKeys();

            if (Screen.cancelPressed()) {
                exitLoop = 1;
                result   = false;
            }
            // Because confirm is tested after cancel, confirm wins if both register in the same
            // frame.
            if (Screen.confirmPressed()) {
                exitLoop = 1;
                result   = true;
            }

            Screen.clearKeys();
            GameCore.limitFrameRate();
        }
        return result;
    }

    /**
     * Scrollable text dialog answered with the alternate key (true) or
     * cancel (false).
     */
    public static boolean showTextChoice(Graphics graphics, String msg, boolean centred) {
        drawMainFrame(graphics, true, false);

        // Lines are wrapped at 195 pixels, with '|' forcing breaks, to fit the 212-wide text area
        // drawn below.
        String[] lines = MathUtil.wrapText(msg, '|', 195);

        // The text area is 160 pixels high, so a 20-pixel line height fits 8 lines.
        int visLines  = 160 / Screen.lineHeight;
        int scrollIdx = 0;
        int exitLoop  = 0;
        boolean result = false;

        while (exitLoop == 0) {
            Screen.pollKeys();

            drawPanel(graphics, 10, 32, 220, 240, true, 2);
            drawTiledPanel(graphics, 14, 72, 212, 160, 1);

            graphics.setColor(textColor);

            // Text shorter than the area is centred vertically. Text of exactly visLines lines
            // takes the scrolling branch, which then shows no arrows.
            if (lines.length < visLines) {
                // All text fits — centre it vertically
                int startY = 72 + (visLines - lines.length) / 2 * Screen.lineHeight;
                for (int l = 0; l < lines.length; l++) {
                    if (centred) screenRenderer.drawText(graphics, lines[l], 120, startY + l * Screen.lineHeight, 17);
                    else         screenRenderer.drawText(graphics, lines[l], 18, startY + l * Screen.lineHeight, 0);
                }
            } else {
                int startY = 72;
                for (int l = 0; l < visLines; l++) {
                    if (centred) screenRenderer.drawText(graphics, lines[scrollIdx + l], 120, startY + l * Screen.lineHeight, 17);
                    else         screenRenderer.drawText(graphics, lines[scrollIdx + l], 18, startY + l * Screen.lineHeight, 0);
                }

                // The scroll keys are read only while the matching arrow is drawn, which keeps
                // scrollIdx within 0..lines.length - visLines.
                if (scrollIdx > 0) {
                    drawSideArrows(graphics, 10, 36, 220, 232, 2, false);
                    if (Screen.isKeyPressed(1)) scrollIdx--;
                }
                if (scrollIdx < lines.length - visLines) {
                    drawSideArrows(graphics, 10, 36, 220, 232, 4, false);
                    if (Screen.isKeyPressed(16)) scrollIdx++;
                }
            }

            // The alternate key answers yes, and cancel answers no. The confirm key is not tested
            // here, and its presses are cleared without effect.
            if (Screen.altPressed()) {
                result   = true;
                exitLoop = 1;
            } else if (Screen.cancelPressed()) {
                result   = false;
                exitLoop = 1;
            }

            Screen.clearKeys();
            screenRenderer.flush();
            GameCore.limitFrameRate();
        }
        return result;
    }

    /**
     * Buy/sell quantity dialog.
     *
     * @param mode 0/1 = sell equipment/item, 2/3 = buy equipment/item,
     *             4 = collect, 5 = discount shop
     * @return true if the player confirmed the transaction
     */
    private static boolean showItemTrade(Graphics graphics, int mode, Item item) {
        Inventory team = GameCore.team;

        int[] btnColors  = {13342273, 3807750, 7612435};
        int[] grayColors = {7434609, 11974326};

        boolean isSell = false;
        // Only modes 0 and 1 sell. Every other mode, including 4, buys.
        if (mode == 0 || mode == 1) {
            isSell = true;
        }
        int itemKind = 1;
        // itemKind 0 (equipment) applies to modes 0, 2 and 4. Modes 1, 3 and 5 treat the item as a
        // consumable.
        if (mode == 2 || mode == 0 || mode == 4) {
            itemKind = 0;
        }

        String itemTitle = (isSell ? "出售" : mode == 4 ? "收藏" : "购买") + item.itemName;
        // Selling pays the item's salePrice. Buying divides the list price by GameCore.rank, so
        // with rank 2 a 300-gold item costs 150.
        int    unitPrice = isSell ? item.salePrice : item.price / GameCore.rank;

        // maxQty comes from team.countItems with the sell flag. The buy path treats 0 or less as
        // no room and stops early, and the stepper below caps currentQty at this limit.
        int maxQty = team.countItems(item.itemId, itemKind, isSell);

        if (!isSell && maxQty <= 0) {
            showMessage(graphics, "已经达到最大数量", 10, mode == 5 ? 3 : 2);
            return false;
        }

        int currentQty = 1;
        int playerGold = team.gold;

        // The digit cells are rebuilt only when the quantity changes, not on every frame.
        byte[] priceDigits = toGlyphIndices(String.valueOf(unitPrice));
        // stockDigits shows "quantity/limit", for example "3/12". The '/' becomes cell 11 of the
        // digit font.
        byte[] stockDigits = toGlyphIndices("" + currentQty + "/" + maxQty);
        byte[] totalDigits = toGlyphIndices(String.valueOf(unitPrice * currentQty));
        byte[] goldDigits  = toGlyphIndices(String.valueOf(playerGold));

        boolean confirmed = false;
        int     exit      = 0;

        while (exit == 0) {
            Screen.pollKeys();

            if (Screen.isKeyPressed(1)) {
                if (currentQty > 1) {
                    currentQty--;
                    stockDigits = toGlyphIndices("" + currentQty + '/' + maxQty);
                    totalDigits = toGlyphIndices("" + unitPrice * currentQty);
                }
            } else if (Screen.isKeyPressed(16)) {
                if (currentQty < maxQty) {
                    currentQty++;
                    stockDigits = toGlyphIndices("" + currentQty + '/' + maxQty);
                    totalDigits = toGlyphIndices("" + unitPrice * currentQty);
                }
            } else if (Screen.confirmPressed()) {
                if (isSell) {
                    // A sale credits gold first and then removes the sold quantity from the
                    // matching store, equipment or consumables.
                    team.gold += unitPrice * currentQty;
                    if (itemKind == 0)
                        team.removeEquipment(item.itemId, currentQty);
                    else
                        team.removeItem(item.itemId, currentQty);
                } else {
                    // If funds are short, the player is offered the money purchase (feature 1) and
                    // the check is repeated. The trade goes ahead only if gold now covers the
                    // total.
                    if (team.gold < unitPrice * currentQty) {
                        // Offer to buy money, then check again
                        showMessage(graphics, "您的钱不够!", 10, mode == 5 ? 3 : 2);
                        confirmUnlockItem(graphics, 1);
                        if (team.gold < unitPrice * currentQty)
                            return false;
                    }

                    if (itemKind == 0)
                        team.addEquipment(item.itemId, currentQty);
                    else
                        team.addItem(item.itemId, currentQty);

                    // Gold is debited after the items are added, and maxQty is recomputed
                    // afterwards.
                    team.gold -= unitPrice * currentQty;
                    maxQty = team.countItems(item.itemId, itemKind, isSell);
                    showMessage(graphics, "交易成功!", 10, mode == 5 ? 3 : 0);
                }
                confirmed = true;
                exit      = 1;
            } else if (Screen.cancelPressed()) {
                confirmed = false;
                exit      = 1;
            }
            // Keys are cleared before drawing, so the frame shows the state after this frame's
            // input.
            Screen.clearKeys();

            // ── render ──────────────────────────────────────────────────────
            if (mode == 5) drawTradeFrame(graphics, null, true, true);
            else           drawTradeFrame(graphics, null, true, false);

            // The left label is row 4 for selling and row 2 for buying, and the right label is row
            // 3.
            drawSoftKeys(graphics, 56, 96, 128, 128, isSell ? 4 : 2, 3);

            // Four 20-pixel rows, 22 apart, start at y 106 inside the 128x128 frame at (56, 96).
            for (int row = 0; row < 4; row++) {
                if (mode == 5)
                    drawBorderedPanel(graphics, 66, 106 + 22 * row, 108, 20, 5, grayColors, false);
                else
                    drawBorderedPanel(graphics, 66, 106 + 22 * row, 108, 20, 1, btnColors, false);
            }

            if (mode == 5) {
                graphics.setColor(255, 255, 255);
                screenRenderer.drawText(graphics, itemTitle, 120, 115, 3);
            } else {
                MathUtil.drawOutlinedText(graphics, itemTitle, 120, 115, 10027008, colorWhite, 3);
            }

            // An arrow flanks the quantity only while a step in that direction is possible.
            if (currentQty > 1)
                drawSideArrows(graphics, 74, 132, 50, 0, 2, mode == 5);
            if (currentQty < maxQty)
                drawSideArrows(graphics, 74, 132, 50, 0, 4, mode == 5);

            drawDigits(graphics, 1, 0, stockDigits, 104, 133, 2);
            // The unit price sits in its own filled cell to the right of the quantity.
            drawLayeredBorder(graphics, 139, 131, 32, 14, mode == 5 ? grayColors : btnColors, true);
            drawDigits(graphics, 1, 0, priceDigits, 155, 133, 2);

            if (mode == 5) {
                graphics.setColor(255, 255, 255);
                screenRenderer.drawText(graphics, "总价:", 70, 159, 6);
            } else {
                MathUtil.drawOutlinedText(graphics, "总价:", 70, 159, 10027008, colorWhite, 6);
            }
            drawDigits(graphics, 1, 0, totalDigits, 166, 155, 1);

            if (mode == 5) {
                graphics.setColor(255, 255, 255);
                screenRenderer.drawText(graphics, "金钱:", 70, 181, 6);
            } else {
                MathUtil.drawOutlinedText(graphics, "金钱:", 70, 181, 10027008, colorWhite, 6);
            }
            drawDigits(graphics, 1, 0, goldDigits, 166, 177, 1);

            screenRenderer.flush();
            GameCore.limitFrameRate();
        }
        return confirmed;
    }

    /**
     * Shared 128x128 dialog frame with optional text and a divider above the
     * soft-key row.
     */
    private static void drawTradeFrame(Graphics graphics, String headerText, boolean headerCentred, boolean altHint) {
        int[] activeBorderColors = borderColorsDark;
        if (altHint) {
            activeBorderColors = borderColorsLight;
        }

        // The frame body and the soft-key strip use different tiles: 102 rows above and 24 rows
        // below, starting at y 199.
        if (altHint) {
            drawTiledPanel(graphics, 57, 97, 126, 102, 6);
            drawTiledPanel(graphics, 57, 199, 126, 24, 4);
        } else {
            drawTiledPanel(graphics, 57, 97, 126, 102, 2);
            drawTiledPanel(graphics, 57, 199, 126, 24, 0);
        }

        // Both variants draw only the border. -1 also gets corner sprites, because drawPanel adds
        // them only for the dark variants and -4 is a light one.
        if (altHint)
            drawPanel(graphics, 56, 96, 128, 128, true, -4);
        else
            drawPanel(graphics, 56, 96, 128, 128, true, -1);

        if (headerText != null) {
            graphics.setColor(0);
            String[] headerLines = MathUtil.wrapText(headerText, '|', 103);
            for (int i = 0; i < headerLines.length; i++) {
                if (headerCentred) {
                    screenRenderer.drawText(graphics, headerLines[i], 120, 116 + i * 22, 3);
                } else {
                    screenRenderer.drawText(graphics, headerLines[i], 66, 116 + i * 22, 6);
                }
            }
        }

        // Divider above the soft-key row
        for (int colorDepth = 0; colorDepth < activeBorderColors.length / 2 + 1; colorDepth++) {
            // The divider stacks the first length / 2 + 1 border colours as one-pixel lines from y
            // 198: four lines for the dark set (6 / 2 + 1) and three for the light set (4 / 2 +
            // 1).
            graphics.setColor(activeBorderColors[colorDepth]);
            graphics.drawLine(60, 96 + colorDepth + 128 - 26, 180, 96 + colorDepth + 128 - 26);
        }
    }

    /**
     * Modal yes/no confirmation dialog.
     *
     * @return true if player confirmed
     */
    public static boolean showConfirm(Graphics graphics, String prompt) {
        // The dialog is drawn and flushed once. Nothing is redrawn while waitForConfirm runs, so
        // the screen stays as flushed.
        drawTradeFrame(graphics, prompt, false, false);
        // Label rows 0 and 1 mark the two answers that waitForConfirm reads.
        drawSoftKeys(graphics, 56, 96, 128, 128, 0, 1);

        screenRenderer.flush();
        return waitForConfirm(false);
    }

    /**
     * Ask the player to accept {@code code} and check requirement {@code reqId}.
     *
     * @return true if accepted and the requirement is met
     */
    public static boolean verifyAndUnlock(String code, int reqId) {
        boolean result = false;
        // The prompt is the code followed by fixed text 2 from MathUtil.textById.
        String  prompt = code + MathUtil.textById((byte) 2);

        // && evaluates hasRequirement only when the player accepted, so declining never runs the
        // check.
        if (showTextChoice(GameCore.graphics, prompt, false) && MathUtil.hasRequirement(reqId)) {
            result = true;
        }

        return result;
    }

    /**
     * Scrolling text viewer showing up to four lines at a time.
     */
    public static void showPagedText(Graphics graphics, String title, String msg, boolean altHint) {
        String[] lines = MathUtil.wrapText(msg, '|', 160);
        if (lines.length <= 0) return;

        // Up to four lines are shown. boxH grows by 24 per line plus 40 for the title, so 4 lines
        // give 136.
        int visLines  = Math.min(4, lines.length);
        int boxH      = visLines * 24 + 40;
        // Subtraction binds tighter than >>, so this is (320 - boxH) / 2. A box height of 136
        // gives 92.
        int boxY      = 320 - boxH >> 1;  // vertically centre
        int scrollIdx = 0;

        int exitLoop = 0;
        while (exitLoop == 0) {
            // The whole panel is repainted each frame with tile 6 and the light border, so
            // scrolled text leaves nothing behind.
            drawPanel(graphics, 40, boxY - 4, 160, boxH + 8, true, 6);

            if (title != null && title.length() > 0) {
                MathUtil.drawTextShadow(graphics, title, 120, boxY + 6, 15658734, 3551526, 17);
            }

            for (int l = 0; l < visLines; l++) {
                screenRenderer.drawText(graphics, lines[scrollIdx + l], 120, boxY + 24 * l + 40, 3);
            }

            // The mask starts at 1, the value that makes drawSideArrows return when nothing is
            // ORed in. The up and down bits are added as scrolling becomes possible.
            int arrowMask = 1;
            if (scrollIdx > 0)                       arrowMask |= 2;
            if (scrollIdx + visLines < lines.length) arrowMask |= 4;
            drawSideArrows(graphics, 40, boxY + 20, 160, boxH - 20, arrowMask, true);

            // This loop flushes before polling, so a key press shows on the next frame's draw.
            screenRenderer.flush();

            Screen.pollKeys();
            if (Screen.isKeyPressed(1)) {
                if (scrollIdx > 0) scrollIdx--;
            } else if (Screen.isKeyPressed(16)) {
                if (scrollIdx + visLines < lines.length) scrollIdx++;
            } else if (Screen.confirmPressed()) {
                // Confirm and cancel both close the viewer, and nothing reports which one was
                // pressed.
                exitLoop = 1;
            } else if (Screen.cancelPressed()) {
                exitLoop = 1;
            }

            Screen.clearKeys();
            GameCore.limitFrameRate();
        }
    }

    /**
     * Modal option menu.
     *
     * @return the index of the chosen option, or -1 if cancelled
     */
    public static int showOptionMenu(Graphics graphics, String title, String[] options, boolean cancelable, boolean altHint) {
        int visCount = Math.min(4, options.length);
        // Extra space needed if a title is shown
        int boxH     = visCount * 24 + (title != null && title.length() > 0 ? 60 : 18);
        // Subtraction binds tighter than >>, so this is (320 - boxH) / 2.
        int boxY     = 320 - boxH >> 1;

        int[] selShapeColors = {9126164, 12342546};
        // Without a title the rows move up 20 pixels into the space the title would take.
        int textTop = title != null && title.length() > 0 ? boxY : boxY - 20;

        int chooseIndex = 0;
        int scroll      = 0;
        int exitLoop    = 0;
        int blinkPhase  = 0;

        while (exitLoop == 0) {
            Screen.pollKeys();

            if (Screen.isKeyPressed(1)) {
                // Moving up past the top of the window scrolls by one row. The selection does not
                // wrap at either end.
                if (chooseIndex > 0 && --chooseIndex < scroll) scroll--;
            } else if (Screen.isKeyPressed(16)) {
                if (chooseIndex < options.length - 1) {
                    chooseIndex++;
                    // Moving down past the last visible row scrolls the window by one.
                    if (chooseIndex >= scroll + visCount) scroll++;
                }
            } else if (Screen.confirmPressed()) {
                exitLoop = 1;
            } else if (cancelable && Screen.cancelPressed()) {
                // Cancel returns at once, without drawing this frame.
                return -1;
            }

            // Variant 2 gives tile 2 behind a dark border, with corner sprites.
            drawPanel(graphics, 45, boxY, 150, boxH, true, 2);

            if (title != null && title.length() > 0) {
                MathUtil.drawTextShadow(graphics, title, 120, textTop + 10, 16041596, 3551526, 17);
            }

            for (int l = 0; l < visCount; ++l) {
                int itemIdx = l + scroll;

                if (chooseIndex == itemIdx) {
                    // The highlight bar is 104 wide, centred at x 120, and spans 12 pixels above
                    // and below the row's text line.
                    drawBorderedPanel(graphics, 68, textTop + 24 * l + 40 - 12, 104, 24, 1, selShapeColors, false);
                    MathUtil.drawTextShadow(graphics, options[itemIdx], 120, textTop + 24 * l + 40, 7546642, colorWhite, 3);

                    // Flanking arrows move in and out over a 6-frame cycle
                    blinkPhase++;
                    // blinkPhase advances only while the selected row is drawn, which happens once
                    // per frame.
                    blinkPhase %= 6;

                    if (blinkPhase < 3) {
                        // Mask 24 is left (8) plus right (16). The arrows move 1 pixel inward per
                        // phase step, and the span shrinks by 2: phase 2 puts them at x 53 with
                        // width 134.
                        drawSideArrows(graphics, 51 + blinkPhase, textTop + 24 * l + 30, 150 - blinkPhase * 2 - 12, 20, 24, false);
                    } else {
                        // Phases 3..5 move the arrows back out. Phase 5 gives x 52 and width 136.
                        drawSideArrows(graphics, 57 - blinkPhase, textTop + 24 * l + 30, 150 - (6 - blinkPhase) * 2 - 12, 20, 24, false);
                    }
                } else {
                    graphics.setColor(textColor);
                    screenRenderer.drawText(graphics, options[itemIdx], 120, textTop + 24 * l + 40, 3);
                }
            }

            // Soft keys are drawn only for menus with a title.
            if (title != null && title.length() > 0) {
                if (cancelable) drawSoftKeys(graphics, 45, boxY, 150, boxH, 0, 1);
                else            drawSoftKeys(graphics, 45, boxY, 150, boxH, 0, -1);
            }

            Screen.clearKeys();
            screenRenderer.flush();
            GameCore.limitFrameRate();
        }
        return chooseIndex;
    }


    // =========================================================================
    // == Message boxes and text screens
    // =========================================================================

    /**
     * Pop-up message box, one wrapped line at a time.
     *
     * @param holdFrames frames each line stays; negative waits for OK
     * @param mode       1 = redraw the scene first, 3 = battle style
     */
    public static void showMessage(Graphics graphics, String msg, int holdFrames, int mode) {
        if (msg == null || msg.length() == 0) return;

        // Text is wrapped at 140 pixels, and one wrapped line is shown per box.
        String[] lines = MathUtil.wrapText(msg, '|', 140);

        // Mode 1 repaints the scene behind the box. Mode 3 repaints one battle frame when battle
        // resources are loaded. Other modes draw over whatever is already on screen.
        if (mode == 1) {
            GameCore.scene.render(graphics);
        } else if (mode == 3 && battleBackground != null) {
            playFrames(1);
        }

        // Animate the box opening
        for (int i = 1; i < 4; i++) {
            // Three growing boxes of 44 * i by 6 * i are centred horizontally at two fifths of the
            // height. i = 3 gives 132x18 at (54, 120).
            drawPanel(graphics, (240 - 44 * i) / 2, (320 - 6 * i) * 2 / 5, 44 * i, 6 * i, false, mode == 3 ? -3 : -2);
            screenRenderer.flush();
            GameCore.limitFrameRate();
        }

        Image labelImg = GameCore.loadImageSecondary("/u_16.png");

        for (int i = 0; i < lines.length; i++) {
            int holdTimer = 0;

            // Each line repaints the whole 176x26 box, so the previous line is covered.
            drawPanel(graphics, 32, 117, 176, 26, false, mode == 3 ? -3 : -2);

            // Boxes outside battle get u_16 end caps. The right cap is mirrored and placed at x
            // 192, which is 32 + 176 - 16.
            if (mode != 3) {
                graphics.drawImage(labelImg, 32, 117, 0);
                screenRenderer.drawRegion(labelImg, 0, 0, 16, 26, Screen.flipMode(true, false), 192, 117, 0);
            }

            graphics.setColor(0);
            screenRenderer.drawText(graphics, lines[i], 120, 130, 3);

            screenRenderer.flush();

            // With holdFrames >= 0 the line waits that many frames, and confirm can end it early
            // only after frame 5. A negative value waits for confirm alone. holdFrames 10 holds
            // for 10 frames, or 6 to 10 frames if the player presses.
            while (holdTimer++ < holdFrames || holdFrames < 0) {
                Screen.pollKeys();
                if (Screen.confirmPressed() && (holdFrames <= 0 || holdTimer > 5)) break;
                Screen.clearKeys();
                GameCore.limitFrameRate();
            }
        }
    }

    /**
     * Typewriter-style text reveal inside a panel, one character at a time.
     *
     * @param speaker   name shown in a tab above the panel; null = none
     * @param textSpeed multiplied by 80 to give the page wait time
     */
    public static void typewriterText(Graphics graphics, String speaker, String content, int textSpeed, int x, int y, int w, int h, boolean fastForward) {
        if (content == null || content.length() == 0) return;

        // Panel too small for one line or one character
        if (h < graphics.getFont().getHeight()) return;
        if (w < graphics.getFont().charWidth(content.charAt(0))) return;

        // sleepMillis is static, so this call's speed stays in force for any later reader.
        sleepMillis = textSpeed * 80;

        // Variant 3 draws tile 3 behind a dark border, with corner sprites and the u_15 ornaments.
        drawPanel(graphics, x, y, w, h, true, 3);

        if (speaker != null && speaker.length() > 0) {
            // The name tab is 86 wide and 21 high, directly above the panel. The banner image is
            // drawn at y - 43 under a clip, so only its second 21-pixel row shows, once at each
            // end of the tab.
            int   headerW   = 86;
            Image bannerImg = GameCore.loadImageSecondary("/u_6.png");
            Screen.setClip(graphics, x, y - 1 - 21, headerW, 21);
            graphics.drawImage(bannerImg, x, y - 1 - 21 - 21, 0);
            graphics.drawImage(bannerImg, x + headerW - 43, y - 1 - 21 - 21, 0);
            Screen.resetClip(graphics);
            // A tiled strip fills the tab between its end pieces: 58 wide from x + 14, and 14 + 58
            // + 14 = 86.
            drawTiledPanel(graphics, x + 14, y - 21, 58, 19, 2);
            graphics.setColor(0);
            // The speaker's name is centred at x + 43, half of the tab's 86.
            screenRenderer.drawText(graphics, speaker, x + 43, y - 11, 3);
        }

        // There is a 6-pixel margin on each side. Text starts 8 pixels in, 2 pixels beyond the
        // margin.
        wrapRemainWidth  = w - 12;
        wrapRemainHeight = h - 12;

        int lineH = graphics.getFont().getHeight();
        int curX  = x + 6 + 2;
        int curY  = y + 6 + 2;

        int skipAnim = 0;  // set when the player presses OK mid-animation

        for (int i = 0; i < content.length(); i++) {
            Screen.pollKeys();
            // A confirm press switches the rest of the current page to instant drawing. Turning
            // the page resets skipAnim, so the next page animates again.
            if (Screen.confirmPressed()) {
                skipAnim = 1;
            }

            int glyphWidth = graphics.getFont().charWidth(content.charAt(i));
            // Markers are handled inline: '#' changes the colour of the glyphs that follow, and
            // '|' shrinks wrapRemainWidth so the wrap test below fires.
            int skip = parseTextMarker(content, 0, glyphWidth, lineH, i);

            if (skip != 0) {
                i += (skip - 1);
            } else {
                // ── end-of-line wrapping ──────────────────────────────────────
                if (wrapRemainWidth < glyphWidth) {
                    // Each line advances by the font height plus 2, both for the cursor and for
                    // the remaining height.
                    wrapRemainHeight -= lineH + 2;
                    wrapRemainWidth   = w - 12;
                    curX              = x + 6 + 2;
                    curY             += lineH + 2;
                }

                // ── end-of-panel paging ───────────────────────────────────────
                if (wrapRemainHeight <= lineH) {
                    // The page is full when no more than one line height remains. The key or
                    // timeout wait turns the page, after which the panel is redrawn empty and the
                    // cursor returns to the top.
                    skipAnim = 0;
                    screenRenderer.flush();
                    // Waits up to sleepMillis for a key matching 12544 before the next page is
                    // drawn.
                    GameCore.waitForKeyCode(sleepMillis, 12544);

                    drawPanel(graphics, x, y, w, h, true, 3);
                    wrapRemainHeight = h - 12;
                    wrapRemainWidth  = w - 12;
                    curX             = x + 6 + 2;
                    curY             = y + 6 + 2;
                }

                if (skipAnim == 0) {
                    // Reveal the glyph in three growing clip steps
                    for (int scale = 3; scale > 0; scale--) {
                        // Three passes widen the clip from a third of the glyph cell to the whole
                        // cell, drawing the glyph each time, so it grows from its top-left corner.
                        // A glyph 12 wide on a 14-pixel line uses clips of 4x5, 7x8 and 14x16.
                        Screen.setClip(graphics, curX, curY, (glyphWidth + 2) / scale, (lineH + 2) / scale);
                        graphics.setColor(textColor);
                        graphics.drawChar(content.charAt(i), curX, curY, 0);
                        Screen.resetClip(graphics);
                        screenRenderer.flush();
                    }
                    // Each animated glyph is followed by an 80 wait, which sets the typing pace.
                    GameCore.waitMillis(80L);
                } else {
                    graphics.setColor(textColor);
                    graphics.drawChar(content.charAt(i), curX, curY, 0);
                }

                // The cursor and the remaining width both move by the glyph width plus 2.
                curX            += glyphWidth + 2;
                wrapRemainWidth -= glyphWidth + 2;
            }
        }

        screenRenderer.flush();
        // A final wait keeps the last page on screen until a key is pressed or the timeout ends.
        GameCore.waitForKeyCode(sleepMillis, 12544);
    }

    /** Draw a role portrait frame; kind 0-3, frame 0-7. */
    public static void drawRoleHead(Graphics graphics, int kind, int frame, int x, int y) {
        // A kind outside 0..3 or a frame outside 0..7 draws nothing.
        if (kind >= 0 && kind <= 3 && frame >= 0 && frame <= 7) {
            // The array is created with four slots on first use.
            if (roleHeads == null || roleHeads.length == 0) {
                roleHeads = new AnimatedSprite[4];
            }
            // A slot is rebuilt when it was never created or when its sprite has no frame data.
            if (roleHeads[kind] == null || roleHeads[kind].frames == null) {
                String[] names = {"a_rolehead01", "a_rolehead02", "a_rolehead03", "a_rolehead04"};
                roleHeads[kind] = new AnimatedSprite(names[kind], 0, true);
            }
            roleHeads[kind].frames.drawFrame(graphics, x, y, false, false, frame);
        }
    }

    /**
     * Animated text box that redraws {@code scene} when a page is full.
     *
     * @param lineMode 0 = horizontal lines, otherwise vertical columns right to left
     */
    public static void typewriterInBox(BattleScene scene, Graphics graphics, String content, int textSpeed, int lineMode, int x, int y, int w, int h, int glyphW, int glyphH) {
        if (content == null) return;

        // Each size check prints a message and returns. The box must hold at least one font-height
        // line and the first character's width.
        if (h < graphics.getFont().getHeight()) {
            System.out.println("Error: not enough HEIGHT to draw.");
            return;
        }
        if (w < graphics.getFont().charWidth(content.charAt(0))) {
            System.out.println("Error: not enough WIDTH to draw.");
            return;
        }

        // Here the counters start at the full box with no margin, unlike typewriterText.
        wrapRemainWidth  = w;
        wrapRemainHeight = h;

        int curX = x;
        int curY = y;

        // Vertical mode starts in the rightmost column, at x + w - glyphW.
        if (lineMode == 1) {
            curX = x + w - glyphW;
        }

        int skipAnim = 0;

        for (int i = 0; i < content.length(); i++) {
            // lineMode is passed as the marker mode, so '|' ends the current line in horizontal
            // mode or the current column in vertical mode.
            int skip = parseTextMarker(content, lineMode, glyphW, glyphH, i);

            if (skip != 0) {
                i += (skip - 1);
            } else {
                if (lineMode == 0) {
                    // Horizontal layout uses a fixed glyphW x glyphH grid rather than font
                    // metrics.
                    if (wrapRemainWidth < glyphW) {
                        wrapRemainHeight -= glyphH;
                        wrapRemainWidth   = w;
                        curX              = x;
                        curY             += glyphH;
                    }
                    // The page is full when less than one row remains. waitForInput blocks, then
                    // scene.render repaints the background before the next page begins.
                    if (wrapRemainHeight < glyphH) {
                        skipAnim = 0;
                        screenRenderer.flush();
                        GameCore.waitForInput();
                        scene.render(graphics);
                        wrapRemainHeight = h;
                        wrapRemainWidth  = w;
                        curX             = x;
                        curY             = y;
                    }
                } else {
                    // Vertical text: columns advance leftwards
                    if (wrapRemainHeight < glyphH) {
                        // Column break: the remaining width drops by one column, and the cursor
                        // moves one column left and back to the top.
                        wrapRemainWidth -= glyphW;
                        wrapRemainHeight = h;
                        curY             = y;
                        curX            -= glyphW;
                    }
                    // The page is full when no column of width glyphW remains. The cursor then
                    // restarts at the right edge after the scene is repainted.
                    if (wrapRemainWidth < glyphW) {
                        skipAnim = 0;
                        screenRenderer.flush();
                        GameCore.waitForInput();
                        scene.render(graphics);
                        wrapRemainHeight = h;
                        wrapRemainWidth  = w;
                        curX             = x + w - glyphW;
                        curY             = y;
                    }
                }

                // Keys are polled once per glyph, after layout, so a press skips the animation
                // from the current glyph onward.
                Screen.pollKeys();
                if (Screen.confirmPressed()) skipAnim = 1;
                Screen.clearKeys();

                int colorHi = 16765952;
                int colorLo = 9712389;

                if (skipAnim == 0) {
                    for (int scale = 3; scale > 0; scale--) {
                        // The clip starts one pixel up and left of the cell and is 2 pixels
                        // larger, using the same three-step reveal as typewriterText.
                        Screen.setClip(graphics, curX - 1, curY - 1, (glyphW + 2) / scale, (glyphH + 2) / scale);
                        MathUtil.drawTextShadow(graphics, content.substring(i, i + 1), curX, curY, colorLo, colorHi, 0);
                        Screen.resetClip(graphics);
                        screenRenderer.flush();
                    }
                    // waitForInputTimeout(100) paces each animated glyph.
                    GameCore.waitForInputTimeout(100L);
                } else {
                    MathUtil.drawTextShadow(graphics, content.substring(i, i + 1), curX, curY, colorLo, colorHi, 0);
                }

                if (lineMode == 0) {
                    curX            += glyphW;
                    wrapRemainWidth -= glyphW;
                } else {
                    curY             += glyphH;
                    wrapRemainHeight -= glyphH;
                }
            }
        }

        // The end label is drawn once all text has been shown, and the method then waits for
        // input.
        drawEndText(graphics);
        screenRenderer.flush();
        GameCore.waitForInput();
    }

    /**
     * Scrollable full-screen text viewer.
     */
    public static void showScrollText(Graphics graphics, String msg, boolean centered) {
        // menuFont is set on graphics here and stays set after the method returns.
        graphics.setFont(Screen.menuFont);

        // Text is wrapped at 215 pixels, inside the full-screen panel.
        String[] lines = MathUtil.wrapText(msg, '|', 215);
        // 304 pixels of text area starting at y 10. With 20-pixel lines that fits 15 lines.
        int visLines  = 304 / Screen.lineHeight;
        int scrollIdx = 0;
        int exitLoop  = 0;

        while (exitLoop == 0) {
            Screen.pollKeys();

            drawPanel(graphics, 0, 0, 240, 320, true, 2);

            graphics.setColor(0);

            // The loop also stops at the end of the text, so short text leaves the remaining rows
            // blank.
            for (int l = 0; l < visLines && scrollIdx + l < lines.length; l++) {
                if (centered)
                    screenRenderer.drawText(graphics, lines[scrollIdx + l], 240 / 2, 10 + l * Screen.lineHeight, 1);
                else
                    screenRenderer.drawText(graphics, lines[scrollIdx + l], 10, 10 + l * Screen.lineHeight, 0);
            }

            drawCornerFrame(graphics, 0, 0, 240, 320, false, true, false);

            // Scrolling up is a separate test from the down/cancel chain. One frame can therefore
            // both scroll up and then scroll down or exit.
            if (Screen.isKeyPressed(1) && scrollIdx > 0)
                scrollIdx--;

            if (Screen.isKeyPressed(16)) {
                if (scrollIdx + visLines < lines.length) scrollIdx++;
            } else if (Screen.cancelPressed()) {
                // Cancel is the only way out of this viewer.
                exitLoop = 1;
            }
            Screen.clearKeys();

            screenRenderer.flush();
            // A fixed 60 wait paces this loop instead of limitFrameRate.
            GameCore.waitMillis(60L);
        }
    }


    // =========================================================================
    // == Layout / unlock helpers
    // =========================================================================

    /**
     * Initialise layout metrics and the title menu entries.
     */
    public static void initLayout() {
        // Must run before any menu that uses innerX/innerY or the compact frame, because those
        // fields are 0 until it does.
        panelX      = 32;
        panelY      = 56;
        innerY      = panelY + 32;
        innerHeight = 208 - innerY - 24 + panelY;
        innerX      = panelX + 8;
        innerWidth  = 240 - innerX * 2;

        // menuActions maps title-menu rows to actions, and each action is also a row of the u_41
        // strip. The fourth row is action 10 when remote features are enabled and action 4
        // otherwise.
        if (MathUtil.isRemoteEnabled()) {
            menuActions = new byte[]{0, 1, 3, 10, 6};
        } else {
            menuActions = new byte[]{0, 1, 3, 4, 6};
        }
    }

    /**
     * Offer the paid feature {@code itemIndex} and apply it if accepted.
     *
     * @return true if unlocked
     */
    public static boolean confirmUnlockItem(Graphics graphics, int itemIndex) {
        StringBuffer promptBuf = new StringBuffer();
        promptBuf.append("");
        // The prompt is the hint text for the feature followed by fixed text 2.
        promptBuf.append(MathUtil.hintTexts[itemIndex]);
        promptBuf.append(MathUtil.textById((byte) 2));

        // Accepting runs the requirement check. A failed check shows a failure message, while a
        // declined prompt shows nothing.
        if (showTextChoice(graphics, promptBuf.toString(), true)) {
            if (MathUtil.hasRequirement(itemIndex)) {
                // The reward is applied before its result text is shown, and that text waits for
                // OK.
                GameCore.applyReward(itemIndex);
                showMessage(graphics, MathUtil.resultTexts[itemIndex], -1, 2);
                return true;
            }
            showMessage(graphics, "激活失败", -1, 2);
        }
        return false;
    }


    // =========================================================================
    // == Title and system menus
    // =========================================================================

    /**
     * Title / main menu screen — runs its own input loop.
     */
    public static void runTitleMenu(Graphics graphics) {
        // Track 0 loops while the menu runs. Particles are created here and released on exit.
        MathUtil.playTrack(0, true);
        initParticles();

        int selectedRow = 0;

        Image particleSprite = GameCore.loadImageSecondary("/u_lizi.png");
        Image menuStrip      = GameCore.loadImageSecondary("/u_41.png");
        Image titleLogo      = GameCore.loadImageSecondary("/u_42.png");
        int   entryW         = menuStrip.getWidth();
        // u_41.png holds 11 equal rows. The row drawn is menuActions[selectedRow], not
        // selectedRow, so action 10 uses row 10.
        int   entryH         = menuStrip.getHeight() / 11;
        int   menuX          = (240 - menuStrip.getWidth()) / 2;
        // The single visible entry sits 10 pixels above the bottom of the screen.
        int   menuY          = 320 - entryH - 10;

        // Flanking animated arrow sprites
        AnimatedSprite leftArrow  = new AnimatedSprite("a_jiantou", 0, true);
        // The right arrow is a copy of the left one, laid out on the other side of the entry and
        // mirrored.
        AnimatedSprite rightArrow = leftArrow.copy();
        leftArrow.setLayout(0, true, false, true, false, menuX - 20, menuY + entryH);
        rightArrow.setLayout(0, true, false, true, false, menuX + entryW + 20, menuY + entryH);
        rightArrow.mirrored = true;

        boolean exitMenu   = false;
        int     idleFrames = 0;

        while (!exitMenu) {
            Screen.pollKeys();
            idleFrames++;

            if (Screen.confirmPressed()) {
                // Actions: 0 starts a new game, 1 loads, 2 sets music, 3 and 4 show text screens,
                // 5 and 10 request remote pages, and 6 quits. Each case ends with continue, which
                // skips this frame's drawing.
                switch (menuActions[selectedRow]) {
                    case 0:
                        GameCore.resetGame();
                        exitMenu = true;
                        continue;
                    case 1:
                        // A failed load shows a message and stays in the menu.
                        if (GameCore.loadGame()) {
                            exitMenu = true;
                            continue;
                        }
                        showMessage(graphics, "没有游戏记录!", 10, 0);
                        continue;
                    case 2:
                        GameCore.askMusicSetting();
                        continue;
                    case 3:
                        showScrollText(graphics, MathUtil.textById((byte) 0), false);
                        continue;
                    case 4:
                        showScrollText(graphics, MathUtil.textById((byte) 1), true);
                        continue;
                    case 5:
                        // requestUrl's result decides whether the menu ends. On true, the game is
                        // stopped.
                        exitMenu = MathUtil.requestUrl(MathUtil.textById((byte) 20), true);
                        if (exitMenu) {
                            GameCore.stopGame();
                        }
                        continue;
                    case 6:
                        exitMenu = true;
                        GameCore.stopGame();
                        // Quitting stops the game first. With remote features on, a yes to the
                        // prompt then requests page text 21.
                        if (MathUtil.isRemoteEnabled() && showTextChoice(graphics,
                                "更多游戏心得，|百万经典大作|尽在wap.gamesite.example|是否跳转星游官网？",
                                true)) {
                            MathUtil.requestUrl(MathUtil.textById((byte) 21), true);
                        }
                        continue;
                    case 10:
                        exitMenu = MathUtil.requestUrl(MathUtil.textById((byte) 21), true);
                        if (exitMenu) {
                            GameCore.stopGame();
                        }
                        continue;
                    default:
                        continue;
                }
            }
            // Key codes 65 and 20 move to the previous and next row, wrapping at both ends.
            if (Screen.isKeyPressed(65)) {
                idleFrames = 0;
                if (selectedRow > 0) selectedRow--;
                else                 selectedRow = menuActions.length - 1;
            } else if (Screen.isKeyPressed(20)) {
                idleFrames = 0;
                if (selectedRow < menuActions.length - 1) selectedRow++;
                else                                      selectedRow = 0;
            }

            Screen.clearKeys();

            // ── rendering ─────────────────────────────────────────────────────
            graphics.drawImage(titleLogo, 240 / 2, 320 / 2, 3);

            // Currently selected menu entry
            screenRenderer.drawRegion(menuStrip, 0, menuActions[selectedRow] * entryH, entryW, entryH,
                0, menuX, menuY, 0);

            // The arrows are drawn and then advanced, so the next frame shows the next animation
            // step.
            leftArrow.draw(graphics, 0, 0);
            rightArrow.draw(graphics, 0, 0);
            leftArrow.update();
            rightArrow.update();

            // Particles move and draw over the logo and the menu entry.
            updateParticles(graphics, particleSprite);

            screenRenderer.flush();
            GameCore.limitFrameRate();
        }

        // On exit the particles are dropped, state 0 is set and cache group 2 is released.
        clearParticles();
        GameCore.setState(0);
        GameCore.releaseCache(2);
    }

    /**
     * In-game system menu.
     */
    public static void runSystemMenu(Graphics graphics, BattleScene scene) {
        int lineH      = 24;
        int totalItems = systemMenuItems.length;

        // Seven 24-pixel rows are centred vertically: (320 - 168) / 2 = 76.
        int menuTopY      = (320 - lineH * totalItems) / 2;
        int selectedEntry = 0;

        // Blinking cursor colour ramp
        int   blinkFrames  = 14;
        // A ramp of blinkFrames / 2 = 7 steps from red to black. The selected row walks it forward
        // and then back over 14 frames.
        int[] blinkColours = MathUtil.makeColorRamp(blinkFrames / 2, colorRed, 0);
        int   exitMenu     = 0;
        int   frameTick    = 0;

        while (exitMenu == 0) {
            Screen.pollKeys();
            frameTick++;

            if (Screen.confirmPressed()) {
                // Cases follow the order of systemMenuItems.
                switch (selectedEntry) {
                case 0:
                    // Save game; paid unless free saving is enabled
                    if (GameCore.bonusC) {
                        if (showConfirm(graphics, "是否确定要存档?")) {
                            GameCore.saveGame(1);
                            showMessage(graphics, "存档完成!", 10, 0);
                            // A free save closes the menu, while a paid save leaves it open.
                            exitMenu = 1;
                        }
                        break;
                    }
                    if (confirmUnlockItem(graphics, 10)) {
                        GameCore.saveGame(1);
                        showMessage(graphics, "存档完成!", 10, 0);
                    }
                    break;

                case 1:
                    if (showConfirm(graphics, "是否确定要读取游戏记录?")) {
                        // A successful load calls GameCore.retryPending and closes the menu. A
                        // failed load shows a message and keeps the menu open.
                        if (GameCore.loadGame()) {
                            GameCore.retryPending();
                            exitMenu = 1;
                        } else {
                            showMessage(graphics, "没有游戏记录!", 10, 0);
                        }
                    }
                    break;

                case 2:
                    // The messages show that stage above 1 means double experience is active, and
                    // rank above 1 likewise blocks a second discount purchase.
                    if (GameCore.stage > 1) {
                        showMessage(graphics, "双倍经验已经开启|不能重复购买", 10, 0);
                        break;
                    }
                    confirmUnlockItem(graphics, 0);
                    break;

                case 3:
                    confirmUnlockItem(graphics, 1);
                    break;

                case 4:
                    if (GameCore.rank > 1) {
                        showMessage(graphics, "当前折扣5折|不能重复购买", 10, 0);
                        break;
                    }
                    confirmUnlockItem(graphics, 9);
                    break;

                case 5:
                    // The flag is flipped before the music is stopped or restarted. Restarting
                    // replays MathUtil.currentTrack on a loop.
                    if (MathUtil.musicOn) {
                        MathUtil.musicOn = false;
                        MathUtil.stopMusic();
                        showMessage(graphics, "已经关闭音乐!", 10, 0);
                    } else {
                        MathUtil.musicOn = true;
                        MathUtil.playTrack(MathUtil.currentTrack, true);
                        showMessage(graphics, "已经打开音乐!", 10, 0);
                    }
                    // The music toggle closes the menu in both directions.
                    exitMenu = 1;
                    break;

                case 6:
                    if (showConfirm(graphics, "是否确定退回主菜单?")) {
                        // Returning to the title is scheduled as pending scene 0 rather than
                        // carried out here.
                        GameCore.setPendingScene(0, -1, -1, -1);
                        exitMenu = 1;
                    }
                    break;

                default:
                    break;
                }
            } else {
                // Cancel leaves without drawing this frame.
                if (Screen.cancelPressed()) {
                    exitMenu = 1;
                    continue;
                }
                if (Screen.isKeyPressed(1)) {
                    // Moving resets frameTick, so the new row starts its blink from the first
                    // colour.
                    frameTick = 0;
                    if (selectedEntry > 0) selectedEntry--;
                    else                   selectedEntry = systemMenuItems.length - 1;
                } else if (Screen.isKeyPressed(16)) {
                    frameTick = 0;
                    if (selectedEntry < systemMenuItems.length - 1) selectedEntry++;
                    else                                            selectedEntry = 0;
                }
            }

            // ── rendering ─────────────────────────────────────────────────────
            GameCore.scene.render(graphics);

            // The panel is 176x208 at (32, 56) once initLayout has run.
            drawPanel(graphics, panelX, panelY, 240 - panelX * 2, 208, true, 2);

            for (int i = 0; i < systemMenuItems.length; i++) {
                int itemY = menuTopY + i * lineH;
                if (selectedEntry != i) {
                    // Unselected rows use outlined text. The selected row is shadowed text whose
                    // shadow colour walks the ramp.
                    MathUtil.drawOutlinedText(graphics, systemMenuItems[i], 120, itemY, 5841425, 16737792, 17);
                } else if (frameTick % blinkFrames < blinkFrames / 2) {
                    MathUtil.drawTextShadow(graphics, systemMenuItems[selectedEntry], 120, itemY, blinkColours[frameTick % blinkFrames], colorWhite, 17);
                } else {
                    MathUtil.drawTextShadow(graphics, systemMenuItems[selectedEntry], 120, itemY, blinkColours[blinkFrames - 1 - frameTick % blinkFrames], colorWhite, 17);
                }
            }

            drawCornerFrame(graphics, 4, 4, 232, 312, true, true, false);

            Screen.clearKeys();
            screenRenderer.flush();
            GameCore.limitFrameRate();
        }

        clearPartyMenu();
    }


    // =========================================================================
    // == Party / character menu screens
    // =========================================================================

    /** Build a working copy of the party list. */
    private static void ensureActiveParty() {
        // Copies references, not characters. A change made through partyMembers changes the team's
        // member too. Only the array's order and membership are separate.
        partyMembers = new Character[GameCore.team.partyCount];

        for (int i = 0; i < partyMembers.length; i++)
            partyMembers[i] = GameCore.team.party[i];
    }

    /** Hand the working copy back and release it. */
    public static void clearPartyMenu() {
        // Hands the array, with any change of order or count, to commitParty. partyMembers is
        // non-null only while a party or shop menu has built it.
        MathUtil.commitParty(partyMembers);
        partyMembers = null;
        GameCore.releaseCache(2);
    }

    /**
     * Party / inventory menu with four tabs.
     */
    public static void runPartyMenu(Graphics graphics, BattleScene scene) {
        // partyMembers must exist before any tab runs, because every tab reads it by index.
        ensureActiveParty();

        int currentTab = 0;
        int exitMenu   = 0;

        // Each pass runs one tab's own loop to completion, then checks cancel or the held tab keys
        // to leave the menu or change tab.
        while (exitMenu == 0) {
            drawMainFrame(graphics, true, true);
            Screen.pollKeys();

            // The list position resets on every tab change.
            selectedIndex = 0;
            scrollOffset  = 0;

            switch (currentTab) {
            case 0: runAttributeTab(graphics);    break;
            case 1: runEquipmentTab(graphics);    break;
            case 2: runItemTab(graphics);         break;
            case 3: runBattleOrderMenu(graphics); break;
            default: break;
            }

            if (Screen.cancelPressed()) {
                exitMenu = 1;
            } else if (Screen.keyHeld(64)) {
                // clamp keeps the tab within 0..3, with no wrap-around.
                currentTab = MathUtil.clamp(currentTab - 1, 0, 3);
            } else if (Screen.keyHeld(4)) {
                currentTab = MathUtil.clamp(currentTab + 1, 0, 3);
            }

            Screen.clearKeys();
            screenRenderer.flush();
            GameCore.limitFrameRate();
        }

        clearPartyMenu();
    }

    /**
     * Tab 0 — stats of the selected party member; OK opens a sub-menu.
     */
    private static void runAttributeTab(Graphics graphics) {
        // Each entry to this tab starts on member 0.
        int partyIndex  = 0;
        int done        = 0;
        int animCounter = 0;

        while (done == 0) {
            Screen.pollKeys();

            if (Screen.confirmPressed()) {
                selectedIndex = 0;
                scrollOffset  = 0;

                Character activeMember = partyMembers[partyIndex];

                // Cancelling the option menu returns -1, which falls to the default case and
                // changes nothing.
                switch (showOptionMenu(graphics, null, new String[]{"详细属性", "更换装备", "查看技能"}, true, false)) {
                case 0:
                    showStatPanel(graphics, activeMember.getStats(), false, activeMember.kind, true, false);
                    break;
                case 1:
                    runEquipTab(graphics, activeMember);
                    break;
                case 2:
                    runSkillView(graphics, activeMember);
                    break;
                default:
                    break;
                }
            } else if (Screen.cancelPressed()) {
                done = 1;
            } else if (Screen.isKeyPressed(1)) {
                // clamp keeps the member index within the party, with no wrap-around.
                partyIndex = MathUtil.clamp(partyIndex - 1, 0, partyMembers.length - 1);
            } else if (Screen.isKeyPressed(16)) {
                partyIndex = MathUtil.clamp(partyIndex + 1, 0, partyMembers.length - 1);
            } else if (Screen.keyHeld(64) || Screen.keyHeld(4)) {
                done = 1;
            }

            Screen.clearKeys();

            // ── render ────────────────────────────────────────────────────────
            drawTiledPanel(graphics, panelX + 10, panelY + 30, innerWidth - 10, innerHeight - 15, 0);
            drawMainFrame(graphics, true, true);
            drawTabBar(graphics, null, 0);
            drawDetailedStats(graphics, partyMembers[partyIndex], animCounter++);

            screenRenderer.flush();
            GameCore.limitFrameRate();
        }
    }

    /**
     * Equipment slots of one character; choose a slot, then an item or unequip.
     */
    private static void runEquipTab(Graphics graphics, Character hero) {
        String[] slotNames = new String[4];
        String[] slotTips  = new String[4];
        byte[]   slotIcons = new byte[4];

        // Kinds 0 and 3 use weapon icon 0, kind 1 uses icon 1 and the rest icon 2. Slots 1..3 use
        // icons 3..5, matching toItemIcon.
        if (hero.kind != 0 && hero.kind != 3) {
            if (hero.kind == 1) {
                slotIcons[0] = 1;
            } else {
                slotIcons[0] = 2;
            }
        } else {
            slotIcons[0] = 0;
        }
        slotIcons[1] = 3;
        slotIcons[2] = 4;
        slotIcons[3] = 5;

        // Loops until the slot list is cancelled. Each pass rebuilds the slot names from the
        // current equipment.
        while (true) {
            for (int i = 0; i < slotNames.length; i++) {
                Item equip = hero.getEquip(i);
                if (equip != null) {
                    slotNames[i] = equip.itemName;
                    slotTips[i]  = equip.description;
                } else {
                    slotNames[i] = "无";
                    slotTips[i]  = "";
                }
            }

            // Mode 0 shows the slot list with the u_18 header and no value column.
            int slot = runItemList(graphics, slotIcons, slotNames, null, 0, slotTips, null);
            if (slot < 0) {
                return;
            }

            // Candidates are fetched for the chosen slot and its current item. Option 0 unequips,
            // and options from 1 up map to candidates[choice - 1].
            Item[]   candidates = hero.getEquipCandidates(hero.getEquip(slot), slot);
            String[] options    = new String[candidates.length + 1];
            options[0] = "卸下装备";
            for (int i = 0; i < candidates.length; i++) {
                options[i + 1] = candidates[i].itemName;
            }

            int choice = showOptionMenu(graphics, "选择装备", options, true, false);
            if (choice > 0) {
                // The change is applied only if the player confirms the stat-difference panel.
                if (showStatPanel(graphics, hero.getEquipStatDelta(candidates[choice - 1]), true, hero.kind, true, false)) {
                    hero.setEquip(slot, candidates[choice - 1]);
                    slotNames[slot] = candidates[choice - 1].itemName;
                }
                continue;
            }
            // Choice -1 (cancel) leaves the slot as it is.
            if (choice == 0) {
                hero.setEquip(slot, null);
            }
        }
    }

    /**
     * Read-only skill list of one character.
     */
    private static void runSkillView(Graphics graphics, Character hero) {
        Item[]   skills           = hero.getSkills();
        String[] slotNames        = new String[skills.length];
        String[] slotDescriptions = new String[skills.length];
        byte[]   slotIcons        = new byte[skills.length];

        for (int i = 0; i < slotNames.length; i++) {
            Item skillObj = skills[i];
            // A null skill leaves its name null and its icon 0. drawItemRows draws nothing for a
            // null name.
            if (skillObj != null) {
                slotIcons[i]        = toItemIcon(2, skillObj);
                slotNames[i]        = skillObj.itemName;
                slotDescriptions[i] = skillObj.description;
            }
        }

        // runItemList returns the chosen index on confirm, so only cancel ends the view. Confirm
        // reopens the list on the same row.
        int exitLoop = 0;
        while (exitLoop == 0) {
            if (runItemList(graphics, slotIcons, slotNames, null, 1, slotDescriptions, null) < 0) {
                exitLoop = 1;
            }
        }
    }

    /**
     * Tab bar of the party menu (tabs 0-3), or a titled header for tab 4/5.
     */
    private static void drawTabBar(Graphics graphics, String title, int tab) {
        int   tabW    = 43;
        int   tabH    = 21;
        Image tabIcon = GameCore.loadImageSecondary("/u_34.png");
        int   tabTop  = panelY + 8;

        // Tabs 0..3 draw the four-tab strip. Tabs 4 and 5 draw a single titled header instead.
        if (tab != 4 && tab != 5) {
            Image tabImg = GameCore.loadImageSecondary("/u_6.png");
            for (int i = 0; i < 4; i++) {
                int tabX = panelX + i * tabW + 4;
                if (i == tab) {
                    // The selected tab is cut from y 21 of u_6.png, and the other tabs from y 0.
                    screenRenderer.drawRegion(tabImg, 0, tabH, tabImg.getWidth(), tabH, 0, tabX, tabTop, 0);
                } else {
                    screenRenderer.drawRegion(tabImg, 0, 0, tabImg.getWidth(), tabH, 0, tabX, tabTop, 0);
                }
            }
            // u_34.png is a 2x4 grid: the column selects the state and the row selects the tab.
            int iconW = tabIcon.getWidth() / 2;
            int iconH = tabIcon.getHeight() / 4;
            int iconY = panelY + 8 + (tabH - iconH) / 2;
            for (int i = 0; i < 4; i++) {
                // Each icon is centred in its 43-pixel tab. Tab 1 at panelX 32 is centred on 32 +
                // 43 + 4 + 21 + 1 = 101.
                int iconX = panelX + i * tabW + 4 + tabW / 2 + 1 - iconW / 2;
                if (i == tab) {
                    screenRenderer.drawRegion(tabIcon, iconW, i * iconH, iconW, iconH, 0, iconX, iconY, 0);
                } else {
                    screenRenderer.drawRegion(tabIcon, 0, i * iconH, iconW, iconH, 0, iconX, iconY, 0);
                }
            }
            return;
        }

        int   headerX = innerX;
        int   headerW = innerWidth;
        Image tabImg  = GameCore.loadImageSecondary("/u_6.png");
        // The header reuses the second 21-pixel row of u_6.png at both ends, like the speaker tab
        // in typewriterText.
        Screen.setClip(graphics, headerX, tabTop, headerW, tabH);
        graphics.drawImage(tabImg, headerX, tabTop - tabH, 0);
        graphics.drawImage(tabImg, headerX + headerW - tabW, tabTop - tabH, 0);
        Screen.resetClip(graphics);
        drawTiledPanel(graphics, headerX + 14, tabTop + 1, headerW - 28, 19, 2);
        MathUtil.drawTextShadow(graphics, title, 120, tabTop + tabH / 2, 0, colorWhite, 3);
    }

    /**
     * Character card: portrait, level and HP / MP / EXP bars.
     */
    private static void drawDetailedStats(Graphics graphics, Character hero, int animTick) {
        // Two columns of (160 - 4) / 2 = 78 pixels. The right column starts at 240 - 78 - 40 =
        // 122.
        int colW   = (innerWidth - 4) / 2;
        int rightX = 240 - colW - innerX;
        // Rows hold current values, maxima, the fill's source x in the bar image, and the fill
        // width in pixels.
        int[][] stats = {{hero.hp, hero.mp, hero.exp},
                {hero.maxHp, hero.maxMp, GameCore.expTable[hero.level]}, {60, 58, 58},
                {38, 47, 43}};
        Image portraitFrame = GameCore.loadImageSecondary("/u_7.png");
        Image nameImg       = GameCore.loadImageSecondary("/u_8.png");
        Image levelImg      = GameCore.loadImageSecondary("/u_11.png");
        Image labelImg      = GameCore.loadImageSecondary("/u_10.png");
        Image barImg        = GameCore.loadImageSecondary("/u_24.png");

        drawBorderedPanel(graphics, innerX, innerY, colW, innerHeight, 2, panelBorderColors, false);
        Screen.setClip(graphics, innerX + 2, innerY + 2, colW - 4, innerHeight - 4);
        // The portrait is anchored at its bottom-left (Graphics.BOTTOM | LEFT = 36) at the left
        // column's bottom, and clipped to that column's inner area.
        graphics.drawImage(GameCore.loadImageIndexed("/a_rolehead0" + (hero.kind + 1) + ".png", 0),
                innerX - 6, innerY + innerHeight, 36);
        Screen.resetClip(graphics);
        drawBorderedPanel(graphics, rightX, innerY, colW, innerHeight, 2, panelBorderColors, true);

        graphics.drawImage(portraitFrame, panelX + 10, panelY + 36, 0);
        int nameH = nameImg.getHeight() / 4;
        // u_8.png stacks four name plates, one per kind.
        screenRenderer.drawRegion(nameImg, 0, hero.kind * nameH, nameImg.getWidth(), nameH, 0, panelX + 16, panelY + 40, 0);

        // Pulsing arrows when there are other members to switch to
        if (partyMembers.length > 1) {
            // A 6-frame pulse with mask 6 (up and down): phases 0..2 draw the two arrows closer by
            // 2 pixels per step, and phases 3..5 move them apart again.
            int phase = animTick % 6;
            if (phase < 3) {
                drawSideArrows(graphics, innerX + nameImg.getWidth() + 3, innerY + 2 + phase, 20, nameImg.getHeight() / 2 - phase * 2, 6, false);
            } else {
                drawSideArrows(graphics, innerX + nameImg.getWidth() + 3, innerY + 2 + (6 - phase), 20, nameImg.getHeight() / 2 - (6 - phase) * 2,
                        6, false);
            }
        }

        drawBorderedPanel(graphics, rightX + 6, innerY + 6, colW - 12, 20, 0, panelBorderColors, false);
        graphics.drawImage(levelImg, rightX + 8, innerY + 8, 0);
        // The level digits are drawn left-aligned at rightX + 50.
        drawDigits(graphics, 1, 0, toGlyphIndices(String.valueOf(hero.level)), rightX + 50, innerY + 11, 0);

        // Three rows 42 apart, for HP, MP and experience. The label and bar images each hold three
        // equal rows.
        int labelH = labelImg.getHeight() / 3;
        int barH   = barImg.getHeight() / 3;
        for (int i = 0; i < 3; i++) {
            screenRenderer.drawRegion(labelImg, 0, i * labelH, labelImg.getWidth(), labelH, 0, rightX + colW / 2 - labelImg.getWidth() / 2, innerY + 27 + i * 42,
                    20);
            screenRenderer.drawRegion(barImg, 0, i * barH, barImg.getWidth() / 2, barH, 0, rightX + colW / 2 - barImg.getWidth() / 4,
                    innerY + 55 + i * 42, 20);
            int fillW;
            if (stats[1][i] > 0) {
                // The fill is value * width / max, so HP 120 of 480 on the 38-pixel bar gives 9
                // pixels.
                int scaled = stats[0][i] * stats[3][i] / stats[1][i];
                // A non-empty value always shows at least one pixel
                fillW = scaled <= 0 && stats[0][i] > 0 ? 1 : scaled;
            } else {
                fillW = 0;
            }
            // The fill is cut from source x stats[2][i] and shifted by stats[2][i] - 58, so the HP
            // fill (source x 60) lands 2 pixels to the right of the others.
            screenRenderer.drawRegion(barImg, stats[2][i], i * barH, fillW, barH, 0, rightX + colW / 4 - 2 + (stats[2][i] - 58), innerY + 55 + i * 42, 0);
            // The experience digits use -1 kerning so longer numbers fit.
            drawDigits(graphics, 0, i == 2 ? -1 : 0,
                    toGlyphIndices(String.valueOf(stats[0][i]) + '/' + String.valueOf(stats[1][i])),
                    rightX + colW / 2, innerY + 47 + i * 42, 2);
        }
    }

    /**
     * Visible rows of an item list with icon, name and value cells.
     */
    private static void drawItemRows(Graphics graphics, int sel, int scroll, byte[] icons, String[] names, String[] values, int mode, int tick,
            boolean[] locked) {
        int length     = names.length;
        int rowX       = panelX + 18;
        int visCount   = Math.min(names.length, 4);
        int valueX     = rowX + 103;
        int arrowShift = 1;
        // Modes 0 and 1 shift the rows right by 30 pixels and draw no value cell.
        if (mode == 0 || mode == 1) {
            rowX += 30;
        }
        int[][] rowColors = {{13342273, 3807750, 7612435}, {13342273, 16767236, 7612435}, {13342273, 16767236, 7612435},
                {13342273, 16711684, 7612435}};
        int[] rowTextColors = {16696652, 16774032, colorWhite};

        for (int r = 0; r < visCount; r++) {
            // Rows are 26 pixels apart, starting at panelY + 44.
            int rowY  = panelY + 26 * r + 44;
            int textY = rowY + 10;
            int style = 0;
            // sel - scroll is the selection's row within the window. A sel of -1 disables the
            // highlight.
            if (sel != -1 && sel - scroll == r) {
                style = 1;
            }
            // In mode 4 the first row takes style 2 when it is selected.
            if (mode == 4 && r == 0 && sel == 0) {
                style = 2;
            }
            drawLayeredBorder(graphics, rowX, rowY, 20, 20, rowColors[style], true);
            // A locked entry gets a second icon cell drawn over the first, in the rowColors[3]
            // set.
            if (locked != null && locked.length > r + scroll && locked[r + scroll]) {
                drawLayeredBorder(graphics, rowX, rowY, 20, 20, rowColors[3], true);
            }
            // The name cell uses tile 1 when the row is selected and tile 0 otherwise.
            drawBorderedPanel(graphics, rowX + 22, rowY, 79, 20, style == 1 ? 1 : 0, rowColors[style], false);
            if (mode != 0 && mode != 1) {
                drawLayeredBorder(graphics, valueX, rowY, 38, 20, rowColors[style], true);
            }
            if (r + scroll < length) {
                if (r == 0 && mode == 4) {
                    graphics.setColor(14540253);
                } else {
                    graphics.setColor(rowTextColors[style]);
                }
                if (names[r + scroll] != null) {
                    if (icons != null) {
                        drawItemIcon(icons[r + scroll], rowX, rowY);
                    }
                    screenRenderer.drawText(graphics, names[r + scroll], rowX + 62, textY, 3);
                }
                // Modes 2, 3 and 5 show values with the digit font, mode 4 shows them as text, and
                // modes 0 and 1 show none.
                if (mode != 2 && mode != 3 && mode != 5) {
                    if (mode == 4) {
                        screenRenderer.drawText(graphics, String.valueOf(values[r + scroll]), valueX + 19, textY, 3);
                    }
                } else {
                    drawDigits(graphics, 1, 0, toGlyphIndices(values[r + scroll]), valueX + 19, rowY + 5, 2);
                }
            }
        }

        // Bit 2 is set when rows lie above the window and bit 4 when rows lie below it.
        int arrowMask = 0;
        if (scroll > 0) {
            arrowMask |= 2;
        }
        if (scroll + visCount < length) {
            arrowMask |= 4;
        }
        int phase = tick % 6;
        if (phase < 3) {
            // The arrows span the full screen width, so drawSideArrows centres them at (240 - 9) /
            // 2.
            drawSideArrows(graphics, 0, innerY + phase - arrowShift, 240, 26 * visCount + 20 - phase * 2, arrowMask, false);
        } else {
            drawSideArrows(graphics, 0, innerY + 5 - phase - arrowShift, 240, 26 * visCount + 20 - (5 - phase) * 2, arrowMask, false);
        }
    }

    /**
     * Icon index for an item.
     *
     * @param groupId 0 = equipment, 1 = consumable, 2 = skill
     */
    private static byte toItemIcon(int groupId, Item item) {
        int icon = -1;
        if (groupId == 0) {
            // Weapons of class 0 use icon 0. Other weapons take icon 1 or 2 by owner, and any
            // other owner falls back to icon 0.
            if (item.slot == 0) {
                if (item.weaponClass == 0) {
                    icon = 0;
                } else if (item.weaponOwner == 1) {
                    icon = 1;
                } else if (item.weaponOwner == 2) {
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
        } else if (groupId == 1) {
            // Consumables in category 1 use icon 7, and all others use icon 6.
            if (item.category == 1) {
                icon = 7;
            } else {
                icon = 6;
            }
        } else if (groupId == 2) {
            // Skills use icons 8..10 by category, and any other category uses 8.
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
        // An unmatched group or slot returns -1.
        return (byte) icon;
    }

    /** Draw a 16x16 item icon from {@code u_37.png}. */
    private static void drawItemIcon(int icon, int x, int y) {
        Image iconStrip = GameCore.loadImageSecondary("/u_37.png");
        // Icon n is cut at x = n * 16 from a single-row strip and placed 2 pixels inside the 20x20
        // cell.
        screenRenderer.drawRegion(iconStrip, icon * 16, 0, 16, 16, 0, x + 2, y + 2, 0);
    }

    /**
     * Item list loop with description ticker.
     *
     * @param mode 0/1 = equipment slots / skills, 2 = equipment, 3 = items,
     *             4 = battle order, 5 = shop
     * @return the chosen index, or -1 if cancelled
     */
    private static int runItemList(Graphics graphics, byte[] icons, String[] names, String[] values, int mode, String[] tips, boolean[] locked) {
        // A stored selection past the end of this list resets to the top.
        if (selectedIndex >= names.length) {
            selectedIndex = 0;
            scrollOffset  = 0;
        }
        drawMainFrame(graphics, true, true);
        // The gold amount is shown for modes 2, 3 and 5.
        if (mode != 1 && mode != 0 && mode != 4) {
            drawGoldBar(graphics);
        }
        switch (mode) {
            case 0:
            case 1:
                drawTabBar(graphics, null, 0);
                break;
            case 2:
                drawTabBar(graphics, null, 1);
                break;
            case 3:
                drawTabBar(graphics, null, 2);
                break;
            case 4:
                drawTabBar(graphics, null, 3);
                break;
            case 5:
                drawTabBar(graphics, GameCore.rank > 1 ? "当前折扣5折" : "您没有打折卡", 4);
                break;
            default:
                break;
        }
        int visCount = Math.min(names.length, 4);
        int result   = -1;
        int tick     = 0;
        String[] tipLines = null;
        if (tips.length > 0) {
            // Tips are wrapped once per selection change rather than every frame, at innerWidth -
            // 25 = 135 pixels.
            tipLines = MathUtil.wrapText(tips[selectedIndex], '|', innerWidth - 25);
        }
        int exitLoop = 0;
        while (exitLoop == 0) {
            Screen.pollKeys();
            if (Screen.confirmPressed()) {
                result   = selectedIndex;
                exitLoop = 1;
            } else if (Screen.cancelPressed()) {
                exitLoop = 1;
            } else if (Screen.isKeyPressed(1)) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                    if (selectedIndex < scrollOffset) {
                        scrollOffset--;
                    }
                    if (tips.length > 0) {
                        tipLines = MathUtil.wrapText(tips[selectedIndex], '|', innerWidth - 25);
                    }
                    tick = 0;
                }
            } else if (Screen.isKeyPressed(16)) {
                if (selectedIndex > -1 && selectedIndex < names.length - 1) {
                    selectedIndex++;
                    if (selectedIndex >= scrollOffset + visCount) {
                        scrollOffset++;
                    }
                    if (tips.length > 0) {
                        tipLines = MathUtil.wrapText(tips[selectedIndex], '|', innerWidth - 25);
                    }
                    tick = 0;
                }
            } else if (Screen.keyHeld(64) || Screen.keyHeld(4)) {
                // Switching tabs leaves the list, except on character sub-lists
                if (mode != 1 && mode != 0) {
                    exitLoop = 1;
                }
            }
            Screen.clearKeys();

            // The panel, header and rows are repainted every frame. The frame, gold bar and tab
            // bar are drawn only once, before the loop.
            drawBorderedPanel(graphics, innerX, innerY, innerWidth, innerHeight, 2, panelBorderColors, true);
            Image headerImg = GameCore.loadImageSecondary("/u_18.png");
            if (mode == 0) {
                screenRenderer.drawRegion(headerImg, 0, 0, headerImg.getWidth() / 2, headerImg.getHeight(), 0, innerX + 8, innerY + 12, 0);
            } else if (mode == 1) {
                screenRenderer.drawRegion(headerImg, headerImg.getWidth() / 2, 0, headerImg.getWidth() / 2, headerImg.getHeight(), 0, innerX + 8, innerY + 12, 0);
            }
            // tick counts frames and resets on each move, so the tip ticker restarts at its first
            // line.
            drawItemRows(graphics, selectedIndex, scrollOffset, icons, names, values, mode, tick++, locked);
            if (tips != null && tips.length != 0) {
                int tipY = innerY + innerHeight - 30;
                // The tip ticker is 24 pixels high, 30 pixels above the panel bottom, on a tile 1
                // background.
                drawRollingList(graphics, tick, tipLines, innerX + 2, tipY, innerWidth - 4, 24, 1, 3748391);
            }
            screenRenderer.flush();
            GameCore.limitFrameRate();
        }
        return result;
    }

    /** Gold amount below the list panel. */
    private static void drawGoldBar(Graphics graphics) {
        // The gold amount is right-aligned at innerX + 120, below the list panel.
        graphics.drawImage(GameCore.loadImageSecondary("/u_gold.png"), innerX + 35, innerY + innerHeight + 9, 0);
        drawDigits(graphics, 1, 0, toGlyphIndices(String.valueOf(GameCore.team.gold)), innerX + 120, innerY + innerHeight + 6, 1);
    }

    /**
     * Tab 1 — equipment in the bag: equip, sell or view artifact.
     */
    private static void runEquipmentTab(Graphics graphics) {
        int exitLoop = 0;
        while (exitLoop == 0) {
            // The list is rebuilt on each pass, so names and quantities reflect the last action.
            Item[]   items  = GameCore.team.listEquipment(new int[]{0, 1, 2, 3});
            String[] names  = new String[items.length];
            String[] counts = new String[items.length];
            String[] tips   = new String[items.length];
            byte[]   icons  = new byte[items.length];
            for (int i = 0; i < items.length; i++) {
                icons[i]  = toItemIcon(0, items[i]);
                names[i]  = items[i].itemName;
                counts[i] = String.valueOf(items[i].quantity);
                tips[i]   = items[i].description;
            }
            // If the list shrank, the selection and scroll step back until the selection fits. An
            // empty list leaves selectedIndex at -1, and runItemList then returns -1, which ends
            // the tab.
            while (selectedIndex >= names.length) {
                selectedIndex--;
                scrollOffset = Math.max(0, scrollOffset - 1);
            }
            int choice = runItemList(graphics, icons, names, counts, 2, tips, null);
            if (choice >= 0) {
                Item item = items[choice];
                int action;
                // Artifacts get a third option, which opens runArtifactView.
                if (findArtifactGroup(item.itemId) > -1) {
                    action = showOptionMenu(graphics, null, equipTradeOptions, true, false);
                } else {
                    action = showOptionMenu(graphics, null, equipOptions, true, false);
                }
                switch (action) {
                    case 0:
                        {
                            // Equipping asks for a member, checks canUse with mode 0, and shows
                            // the stat difference before applying the change.
                            Character member = pickPartyMember(graphics);
                            if (member != null) {
                                if (member.canUse(0, item)) {
                                    if (showStatPanel(graphics, member.getEquipStatDelta(item), true, member.kind, true, false)) {
                                        member.setEquip(item.slot, item);
                                    }
                                    continue;
                                }
                                // member.message explains why canUse refused.
                                showMessage(graphics, member.message, -1, 2);
                            }
                            continue;
                        }
                    case 1:
                        {
                            // Selling uses trade mode 0, for equipment.
                            showItemTrade(graphics, 0, item);
                            continue;
                        }
                    case 2:
                        runArtifactView(item.itemId, false);
                        continue;
                    default:
                        continue;
                }
            }
            exitLoop = 1;
        }
    }

    /**
     * Tab 2 — consumable items: use or sell.
     */
    private static void runItemTab(Graphics graphics) {
        Inventory team      = GameCore.team;
        int       partySize = partyMembers.length;
        int       exitLoop  = 0;
        while (exitLoop == 0) {
            Item[]    items  = GameCore.team.listItems(new int[]{0, 2, 1, 3}, true);
            String[]  names  = new String[items.length];
            String[]  counts = new String[items.length];
            String[]  tips   = new String[items.length];
            byte[]    icons  = new byte[items.length];
            boolean[] locked = new boolean[items.length];
            for (int i = 0; i < items.length; i++) {
                names[i]  = items[i].itemName;
                counts[i] = String.valueOf(items[i].quantity);
                tips[i]   = items[i].description;
                // Category 1 tips have the required level appended.
                if (items[i].category == 1) {
                    tips[i] = tips[i] + "," + items[i].requiredLevel + "级可用";
                }
                icons[i] = toItemIcon(1, items[i]);
                // Categories 0 and 2 are marked locked when their item is not usable. Category 1
                // entries stay unlocked.
                if (items[i].category == 0 || items[i].category == 2) {
                    locked[i] = !items[i].usable;
                }
            }
            while (selectedIndex >= names.length) {
                selectedIndex--;
                scrollOffset = Math.max(0, scrollOffset - 1);
            }
            int choice = runItemList(graphics, icons, names, counts, 3, tips, locked);
            if (choice >= 0) {
                Item item = items[choice];
                switch (showOptionMenu(graphics, null, itemUseOptions, true, false)) {
                    case 0:
                        {
                            // Item that affects the whole party
                            if (item.category == 0 && item.targetScope == 2) {
                                // usableCount works as a flag: it is set to 1 as soon as any
                                // member can use the item.
                                int       usableCount = 0;
                                boolean[] targets     = new boolean[partyMembers.length];
                                for (int k = 0; k < partyMembers.length; k++) {
                                    if (partyMembers[k].canUse(1, item)) {
                                        usableCount = 1;
                                        targets[k] = true;
                                    }
                                }
                                if (usableCount == 0) {
                                    showMessage(graphics, "不能使用!", -1, 2);
                                    continue;
                                }
                                // HP, MP and rage are recorded for every member before and after
                                // use, so drawStatChange can animate the change.
                                int[][] before = new int[partySize][3];
                                for (int k = 0; k < partySize; k++) {
                                    before[k][0] = partyMembers[k].hp;
                                    before[k][1] = partyMembers[k].mp;
                                    before[k][2] = partyMembers[k].rage;
                                }
                                for (int k = 0; k < targets.length; k++) {
                                    if (targets[k]) {
                                        partyMembers[k].useItem(team, item);
                                        // Each target's actionState is set to -1 after it uses the
                                        // item.
                                        partyMembers[k].actionState = -1;
                                    }
                                }
                                // Only one item is removed for the whole party.
                                team.removeItem(item.itemId, 1);
                                int[][] after = new int[partySize][3];
                                for (int k = 0; k < partySize; k++) {
                                    after[k][0] = partyMembers[k].hp;
                                    after[k][1] = partyMembers[k].mp;
                                    after[k][2] = partyMembers[k].rage;
                                }
                                drawStatChange(graphics, before, after, partyMembers);
                                continue;
                            }
                            Character member = pickPartyMember(graphics);
                            // Category 0 plays the stat animation and then removes the item.
                            // Category 1 uses the item without animation and shows member.message
                            // whether or not it could be used.
                            if (item.category == 0) {
                                if (member != null) {
                                    if (member.canUse(1, item)) {
                                        int[][] before = new int[1][3];
                                        for (int k = 0; k < before.length; k++) {
                                            before[k][0] = member.hp;
                                            before[k][1] = member.mp;
                                            before[k][2] = member.rage;
                                        }
                                        member.useItem(team, item);
                                        member.actionState = -1;
                                        int[][] after = new int[1][3];
                                        for (int k = 0; k < after.length; k++) {
                                            after[k][0] = member.hp;
                                            after[k][1] = member.mp;
                                            after[k][2] = member.rage;
                                        }
                                        drawStatChange(graphics, before, after, new Character[]{member});
                                        team.removeItem(item.itemId, 1);
                                        continue;
                                    }
                                    showMessage(graphics, member.message, -1, 2);
                                }
                                continue;
                            }
                            if (item.category == 1) {
                                if (member != null) {
                                    if (member.canUse(1, item)) {
                                        member.useItem(team, item);
                                        team.removeItem(item.itemId, 1);
                                    }
                                    showMessage(graphics, member.message, -1, 2);
                                }
                                continue;
                            }
                            // Any other category cannot be used from this menu.
                            showMessage(graphics, "当前物品不能用", -1, 2);
                            continue;
                        }
                    case 1:
                        {
                            showItemTrade(graphics, 1, item);
                            continue;
                        }
                    default:
                        continue;
                }
            }
            exitLoop = 1;
        }
    }

    /**
     * Tab 3 — choose which members take part in battles (at most three).
     */
    private static void runBattleOrderMenu(Graphics graphics) {
        String[] names  = new String[partyMembers.length];
        String[] states = new String[partyMembers.length];
        String[] tips   = new String[partyMembers.length];
        byte[]   icons  = new byte[partyMembers.length];
        int exitLoop = 0;
        while (exitLoop == 0) {
            for (int i = 0; i < partyMembers.length; i++) {
                // The icon follows the member's kind: kinds 0 and 3 use 0, kind 1 uses 1, kind 2
                // uses 2, and any other kind uses -1.
                if (partyMembers[i].kind != 0 && partyMembers[i].kind != 3) {
                    if (partyMembers[i].kind == 1) {
                        icons[i] = 1;
                    } else if (partyMembers[i].kind == 2) {
                        icons[i] = 2;
                    } else {
                        icons[i] = -1;
                    }
                } else {
                    icons[i] = 0;
                }
                names[i]  = partyMembers[i].name;
                states[i] = partyMembers[i].inBattle ? "战斗" : "待命";
                String label = "";
                // The formation name is the first whose threshold is at least formationPower, or
                // the last name if none is. Thresholds {10, 20, 30} with power 15 give name 1.
                if (partyMembers[i].kind == 0) {
                    GameCore.team.updateFormation();
                    int power = GameCore.team.formationPower;
                    for (int k = 0; k < GameCore.formationThresholds.length; k++) {
                        label = GameCore.formationNames[k];
                        if (GameCore.formationThresholds[k] >= power) {
                            break;
                        }
                    }
                    tips[i] = "当前阵法:" + label;
                } else {
                    // Favour for kinds 1..3 lives in storyValues 16..18.
                    int favor = GameCore.storyValues[15 + partyMembers[i].kind];
                    // The favour label uses the same first-threshold-at-or-above rule as the
                    // formation name.
                    for (int k = 0; k < GameCore.favorThresholds.length; k++) {
                        label = GameCore.favorNames[k];
                        if (GameCore.favorThresholds[k] >= favor) {
                            break;
                        }
                    }
                    tips[i] = "好感:" + label;
                }
            }
            int choice = runItemList(graphics, icons, names, states, 4, tips, null);
            // Index 0 cannot be toggled. Any other member toggles inBattle.
            if (choice > 0) {
                Character member = partyMembers[choice];
                if (member.inBattle) {
                    member.inBattle = false;
                    continue;
                }
                // Kind 3 can join only at eventStage 2. Before that, feature 3 is offered and the
                // member is not added here.
                if (member.kind == 3 && GameCore.eventStage != 2) {
                    confirmUnlockItem(graphics, 3);
                } else {
                    member.inBattle = true;
                }
                // If more than three members are now fighting, the change is reverted with a
                // message.
                int fighting = 0;
                for (int k = 0; k < partyMembers.length; k++) {
                    if (partyMembers[k].inBattle) {
                        fighting++;
                    }
                }
                if (fighting > 3) {
                    showMessage(graphics, "最多三人参战", 10, 2);
                    member.inBattle = false;
                }
                continue;
            }
            if (choice == 0) {
                showMessage(graphics, "主角必须加入战斗", 10, 2);
                continue;
            }
            exitLoop = 1;
        }
    }

    /** Let the player pick a party member; null if cancelled. */
    private static Character pickPartyMember(Graphics graphics) {
        String[] names = new String[partyMembers.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = partyMembers[i].name;
        }
        // Names are listed in partyMembers order. Cancel returns -1, which gives null.
        int choice = showOptionMenu(graphics, "选择人物", names, true, false);
        if (choice < 0) {
            return null;
        }
        // The menu index equals the partyMembers index.
        return partyMembers[choice];
    }


    // =========================================================================
    // == Shops
    // =========================================================================

    /**
     * Shop entry menu; the options depend on the shop's artifact / upgrade flags.
     */
    public static void runShopMenu(Graphics graphics, int shopId, BattleScene scene) {
        // Builds partyMembers for pickPartyMember; clearPartyMenu hands it back on exit.
        ensureActiveParty();
        // -2 never matches a showOptionMenu result (an index or -1), so options a shop lacks can
        // never be selected.
        int artifactOption = -2;
        int upgradeOption  = -2;
        // shopTable[shopId][0] holds the shop settings. Entry [1] is an artifact item id, and a
        // positive value enables the viewer. A positive entry [3] enables weapon upgrades.
        int hasArtifacts = GameCore.shopTable[shopId][0][1] > 0 ? 1 : 0;
        int hasUpgrade   = GameCore.shopTable[shopId][0][3] > 0 ? 1 : 0;
        String[] options;
        int buyOption;
        if (hasArtifacts != 0 && hasUpgrade != 0) {
            options = new String[]{"购买商品", "鉴赏神器", "武器强化", "退出商店"};
            buyOption      = 0;
            artifactOption = 1;
            upgradeOption  = 2;
        } else if (hasArtifacts != 0) {
            options = new String[]{"购买商品", "鉴赏神器", "退出商店"};
            buyOption      = 0;
            artifactOption = 1;
        } else if (hasUpgrade != 0) {
            options = new String[]{"购买商品", "武器强化", "退出商店"};
            buyOption     = 0;
            upgradeOption = 1;
        } else {
            options = new String[]{"购买商品", "退出商店"};
            buyOption = 0;
        }
        selectedIndex = 0;
        scrollOffset  = 0;
        int exitLoop = 0;
        while (exitLoop == 0) {
            // The scene is repainted behind the menu on each pass.
            scene.render(graphics);
            int choice = showOptionMenu(graphics, "欢迎光临", options, true, false);
            if (choice == buyOption) {
                runShopItemList(graphics, shopId);
                continue;
            }
            if (choice == artifactOption) {
                runArtifactView(GameCore.shopTable[shopId][0][1], true);
                continue;
            }
            if (choice == upgradeOption) {
                runWeaponUpgrade(graphics, shopId);
                continue;
            }
            // Any other result, the exit option or cancel (-1), leaves the shop.
            exitLoop = 1;
        }
        clearPartyMenu();
    }

    /** Goods of one shop. */
    private static void runShopItemList(Graphics graphics, int shopId) {
        short category = GameCore.shopTable[shopId][0][0];
        int exitLoop = 0;
        while (exitLoop == 0) {
            // The goods list shopTable[shopId][1] is turned into Item objects on every pass.
            Item[]   items  = ItemData.createItems(category, GameCore.shopTable[shopId][1]);
            String[] names  = new String[items.length];
            String[] prices = new String[items.length];
            String[] tips   = new String[items.length];
            byte[]   icons  = new byte[items.length];
            for (int i = 0; i < items.length; i++) {
                // category doubles as the toItemIcon group: 0 for equipment and 1 for consumables.
                icons[i]  = toItemIcon(category, items[i]);
                names[i]  = items[i].itemName;
                prices[i] = String.valueOf(items[i].price);
                tips[i]   = items[i].description;
                if (category == 1 && items[i].category == 1) {
                    tips[i] = tips[i] + "," + items[i].requiredLevel + "级可用";
                }
            }
            int choice = runItemList(graphics, icons, names, prices, 5, tips, null);
            if (choice >= 0) {
                // Equipment is bought with trade mode 2 and consumables with mode 3.
                if (category == 0) {
                    showItemTrade(graphics, 2, items[choice]);
                    continue;
                }
                showItemTrade(graphics, 3, items[choice]);
                continue;
            }
            exitLoop = 1;
        }
    }

    /**
     * Pay to upgrade a member's weapon; it may improve, drop a tier or be
     * replaced by the line's base weapon.
     */
    private static void runWeaponUpgrade(Graphics graphics, int shopId) {
        Character member = pickPartyMember(graphics);
        if (member == null) {
            return;
        }
        int weaponLine = 0;
        if (member.kind != 0 && member.kind != 3) {
            if (member.kind == 1) {
                weaponLine = 1;
            } else if (member.kind == 2) {
                weaponLine = 2;
            }
        } else {
            weaponLine = 0;
        }
        Item weapon = member.getEquip(0);
        if (weapon == null) {
            showMessage(graphics, "角色未装备武器", -1, 2);
            return;
        }
        // The tier is the weapon's offset from the line's base id, weaponTable[line][3]. Weapons
        // outside 0..upgradeCosts.length - 1 are refused.
        int tier = weapon.itemId - GameCore.weaponTable[weaponLine][3];
        if (tier >= 0 && tier < GameCore.upgradeCosts.length) {
            // With too little gold, a message and the money offer are shown, and the method
            // returns without upgrading even if money was bought.
            if (GameCore.upgradeCosts[tier] > GameCore.team.gold) {
                showMessage(graphics, GameCore.upgradeMessages[1], -1, 2);
                confirmUnlockItem(graphics, 1);
                return;
            }
            // The cost is paid, and the weapon is unequipped and removed, before the roll. Each of
            // the three outcomes below adds one weapon back.
            GameCore.team.gold -= GameCore.upgradeCosts[tier];
            member.setEquip(0, null);
            GameCore.team.removeEquipment(weapon.itemId, 1);
            // {success %, downgrade %} per tier
            int[][] chances = {{90, 0}, {75, 10}, {60, 20}, {45, 30}, {30, 40}, {15, 50}};
            int successChance   = chances[tier][0];
            int downgradeChance = chances[tier][1];
            // At tier 2 the first roll is tested against 60.
            if (MathUtil.random(99) < successChance) {
                int newId = weapon.itemId + 1;
                // The top tier upgrades to weaponTable[line][5] instead of to id + 1.
                if (tier >= GameCore.upgradeCosts.length - 1) {
                    newId = GameCore.weaponTable[weaponLine][5];
                }
                showMessage(graphics, "获得新武器" + ItemData.equipmentData[newId][0],
                        -1, 2);
                GameCore.team.addEquipment(newId, 1);
                showMessage(graphics, GameCore.upgradeMessages[2], -1, 2);
            } else if (MathUtil.random(99) < downgradeChance && tier > 0) {
                GameCore.team.addEquipment(weapon.itemId - 1, 1);
                showMessage(graphics, GameCore.upgradeMessages[3], -1, 2);
            } else {
                // If neither roll succeeds, the weapon is replaced by weaponTable[line][2].
                GameCore.team.addEquipment(GameCore.weaponTable[weaponLine][2], 1);
                showMessage(graphics, GameCore.upgradeMessages[4], -1, 2);
            }
            return;
        }
        showMessage(graphics, GameCore.upgradeMessages[0], -1, 2);
    }


    // =========================================================================
    // == Battle screen
    // =========================================================================

    /** Load battle screen resources and collect the fighting members. */
    public static void initBattleScreen() {
        Inventory team = GameCore.team;
        // Fighters are counted first, and then an array of that size is filled in party order.
        int count = 0;
        for (int i = 0; i < team.partyCount; i++) {
            if (GameCore.team.party[i].inBattle && count <= 3) {
                count++;
            }
        }
        activeParty = new Character[count];
        int next = 0;
        for (int i = 0; i < team.partyCount; i++) {
            if (GameCore.team.party[i].inBattle && count <= 3) {
                activeParty[next++] = GameCore.team.party[i];
            }
        }
        selectArrow = new AnimatedSprite("a_xuanze", 0, true);
        turnWheel   = new AnimatedSprite("a_chilun", 0, true);
        // The turn wheel is centred at (120, 26), between the two gauges.
        turnWheel.setLayout(0, false, false, true, false, 120, 26);
        partyCardImage     = GameCore.loadImageSecondary("/u_38.png");
        gaugeImage         = GameCore.loadImageSecondary("/u_28.png");
        gaugeCapImage      = GameCore.loadImageSecondary("/u_29.png");
        // The blinking cap is u_29.png loaded through loadImageIndexed with argument 4.
        gaugeCapBlinkImage = GameCore.loadImageIndexed("/u_29.png", 4);
        footerImage        = GameCore.loadImageSecondary("/u_23.png");
        int bgIndex = battleBackgroundIndex;
        // Only backgrounds 1..3 are accepted. Any other value falls back to 1, with a console
        // note.
        if (bgIndex < 1 || bgIndex > 3) {
            System.out.println("战斗背景好像有问题，自动转为第一个战斗背景");
            bgIndex = 1;
        }
        battleBackground = GameCore.loadImageSecondary("/b_bat" + bgIndex + ".png");
        // Index 0 of the colour table cannot be reached after the check above.
        backgroundColor  = (new int[]{0, 15325300, 13150817, 15390369})[bgIndex];
    }

    /** Release battle screen resources. */
    public static void releaseBattleScreen() {
        // initBattleScreen must have run first, because both sprites are released through their
        // references.
        selectArrow.release();
        turnWheel.release();
        selectArrow        = null;
        turnWheel          = null;
        battleBackground   = null;
        footerImage        = null;
        gaugeImage         = null;
        gaugeCapImage      = null;
        partyCardImage     = null;
        gaugeCapBlinkImage = null;
        activeParty        = null;
        GameCore.releaseCache(2);
    }

    /** Turn gauges of both sides at the top of the battle screen. */
    public static void drawBattleGauges(Graphics graphics) {
        int barY  = 12;
        // The left half of u_28.png is the empty bar, and the fill is read from x 60.
        int halfW = gaugeImage.getWidth() / 2;
        int barH  = gaugeImage.getHeight();
        screenRenderer.drawRegion(gaugeImage, 0, 0, halfW, barH, 0, 16, barY, 0);
        // The right bar is the same image mirrored, clipped to a half-width ending at x 224.
        Screen.setClip(graphics, 224 - halfW, barY, halfW, barH);
        screenRenderer.drawTransformed(gaugeImage, 224, barY, Screen.flipMode(true, false), 24);
        Screen.resetClip(graphics);
        // A gauge of 0..300 maps to 0..50 pixels, so 150 gives 25.
        int leftFill = BattleField.instance.playerSide.gauge * 50 / 300;
        screenRenderer.drawRegion(gaugeImage, 60, 0, leftFill, barH, 0, 18, barY, 0);
        int rightFill = BattleField.instance.enemySide.gauge * 50 / 300;
        // The enemy fill grows leftward from x 224, done by clipping the mirrored image.
        Screen.setClip(graphics, 224 - rightFill, barY, rightFill, barH);
        screenRenderer.drawTransformed(gaugeImage, 224 + halfW, barY, Screen.flipMode(true, false), 24);
        Screen.resetClip(graphics);
        turnWheel.draw(graphics, 0, 0);
        turnWheel.update();
        Image activeEnd = gaugeCapImage;
        // When flashTick is positive and even, the full side's cap blinks.
        if (flashTick > 0 && flashTick % 2 == 0) {
            activeEnd = gaugeCapBlinkImage;
        }
        // If both gauges are full, the player side's cap blinks.
        if (BattleField.instance.playerSide.gauge >= 300) {
            screenRenderer.drawRegion(activeEnd, 0, 0, gaugeCapImage.getWidth() / 2, gaugeCapImage.getHeight(), 0, 4, barY, 0);
            screenRenderer.drawRegion(gaugeCapImage, gaugeCapImage.getWidth() / 2, 0, gaugeCapImage.getWidth() / 2, gaugeCapImage.getHeight(), 0, 236 - gaugeCapImage.getWidth() / 2, barY, 0);
        } else if (BattleField.instance.enemySide.gauge >= 300) {
            screenRenderer.drawRegion(activeEnd, gaugeCapImage.getWidth() / 2, 0, gaugeCapImage.getWidth() / 2, gaugeCapImage.getHeight(), 0, 236 - gaugeCapImage.getWidth() / 2, barY, 0);
            screenRenderer.drawRegion(gaugeCapImage, 0, 0, gaugeCapImage.getWidth() / 2, gaugeCapImage.getHeight(), 0, 4, barY, 0);
        } else {
            screenRenderer.drawRegion(gaugeCapImage, 0, 0, gaugeCapImage.getWidth() / 2, gaugeCapImage.getHeight(), 0, 4, barY, 0);
            screenRenderer.drawRegion(gaugeCapImage, gaugeCapImage.getWidth() / 2, 0, gaugeCapImage.getWidth() / 2, gaugeCapImage.getHeight(), 0, 236 - gaugeCapImage.getWidth() / 2, barY, 0);
        }
    }

    /** Set and immediately draw the text in the top bar. */
    public static void setTitleText(String text) {
        // Clears the 30-pixel top strip and draws the text without flushing. The next flush shows
        // it.
        titleText = text;
        Graphics graphics = GameCore.graphics;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 30);
        drawTitleBar(graphics);
    }

    /**
     * Draws titleText in white at (16, 16). A null title draws nothing.
     */
    private static void drawTitleBar(Graphics graphics) {
        if (titleText != null && titleText != "") {
            graphics.setColor(colorWhite);
            screenRenderer.drawText(graphics, titleText, 16, 16, 2);
        }
    }

    /**
     * Let the player move a window of {@code count} consecutive targets.
     *
     * @return the selected targets, or null if cancelled
     */
    public static Fighter[] selectTargets(Fighter[] targets, int count, boolean cancelable) {
        // An empty target list or a zero count returns an empty array without waiting for input.
        if (targets.length != 0 && count != 0) {
            Screen.resetKeys();
            // The window size is capped at the number of targets.
            int    span   = Math.min(count, targets.length);
            Vector chosen = new Vector();
            int    cursor = 0;
            setTitleText(targets[cursor].name);
            int exitLoop = 0;
            while (exitLoop == 0) {
                Screen.pollKeys();
                if (Screen.isKeyPressed(1)) {
                    // The cursor wraps at both ends.
                    if (--cursor < 0) {
                        cursor += targets.length;
                    }
                    setTitleText(targets[cursor].name);
                } else if (Screen.isKeyPressed(16)) {
                    cursor++;
                    cursor %= targets.length;
                    setTitleText(targets[cursor].name);
                } else if (Screen.confirmPressed()) {
                    // The result is whatever targets carry the selected flag at confirm time, in
                    // array order.
                    for (int k = 0; k < targets.length; k++) {
                        if (targets[k].selected) {
                            chosen.addElement(targets[k]);
                        }
                    }
                    exitLoop = 1;
                } else if (cancelable && Screen.cancelPressed()) {
                    for (int k = 0; k < targets.length; k++) {
                        targets[k].selected = false;
                    }
                    Screen.clearKeys();
                    return null;
                }
                Screen.clearKeys();
                // Mark the window starting at the cursor, wrapping round the end
                for (int k = 0; k < targets.length; k++) {
                    // With 5 targets, span 2 and cursor 4: k = 0 is below 2 - (5 - 4) = 1 and
                    // stays selected, and k = 4 lies within 4..5, so targets 4 and 0 are marked.
                    if (k >= span - (targets.length - cursor) && (k < cursor || k >= cursor + span)) {
                        targets[k].selected = false;
                    } else {
                        targets[k].selected = true;
                    }
                }
                // playFrames(1) redraws the battle scene and paces the loop.
                playFrames(1);
            }
            // The flags are cleared before returning, so later frames show no selection.
            for (int k = 0; k < targets.length; k++) {
                targets[k].selected = false;
            }
            Fighter[] result = new Fighter[chosen.size()];
            for (int k = 0; k < chosen.size(); k++) {
                result[k] = (Fighter) chosen.elementAt(k);
            }
            return result;
        }
        return new Fighter[0];
    }

    /**
     * Battle command selector (centre 1 plus four directions).
     *
     * @return the chosen command, or -1 if cancelled
     */
    public static int chooseBattleCommand(Character hero) {
        // Commands run 1..5, with 1 the centre. Each direction key jumps to its command (1 to 5,
        // 16 to 3, 64 to 2, 4 to 4), except that pressing it from the opposite command returns to
        // 1.
        int command = 1;
        Graphics graphics = GameCore.graphics;
        selectArrow.setLayout(0, true, false, true, false, 120, 190);
        // Commands start at 1, so index 0 only pads this frame table.
        byte[] frames = {0, 0, 3, 2, 1, 4};
        selectArrow.setFrame(1, frames[command]);
        int exitLoop = 0;
        while (exitLoop == 0) {
            Screen.pollKeys();
            if (Screen.isKeyPressed(1)) {
                if (command == 3) {
                    command = 1;
                } else {
                    command = 5;
                }
                selectArrow.setFrame(1, frames[command]);
            } else if (Screen.isKeyPressed(16)) {
                if (command == 5) {
                    command = 1;
                } else {
                    command = 3;
                }
                selectArrow.setFrame(1, frames[command]);
            } else if (Screen.isKeyPressed(64)) {
                if (command == 4) {
                    command = 1;
                } else {
                    command = 2;
                }
                selectArrow.setFrame(1, frames[command]);
            } else if (Screen.isKeyPressed(4)) {
                if (command == 2) {
                    command = 1;
                } else {
                    command = 4;
                }
                selectArrow.setFrame(1, frames[command]);
            } else if (Screen.confirmPressed()) {
                exitLoop = 1;
            } else if (Screen.cancelPressed()) {
                // Cancel returns -1.
                command  = -1;
                exitLoop = 1;
            }
            Screen.clearKeys();
            drawBattleBackground(graphics);
            drawActorStatus(graphics, hero);
            selectArrow.draw(graphics, 0, 0);
            screenRenderer.flush();
            GameCore.limitFrameRate();
        }
        return command;
    }

    /**
     * Animate HP / MP / rage bars growing from the values in {@code before}
     * to those in {@code after}.
     */
    private static void drawStatChange(Graphics graphics, int[][] before, int[][] after, Character[] chars) {
        Image nameImg = GameCore.loadImageSecondary("/u_8.png");
        int nameH = nameImg.getHeight() / 4;
        int count = chars.length;
        int boxW  = 130;
        // Box height is 30, plus a name plate per member, plus 10 for each gap between members.
        int boxH  = 30 + nameH * chars.length + (count - 1) * 10;
        // Subtraction binds tighter than >>, so both coordinates centre the box.
        int boxX  = 240 - boxW >> 1;
        int boxY  = 320 - boxH >> 1;
        int step  = 1;
        // The loop draws steps 1..19, each followed by a 60 wait.
        int steps = 20;
        drawPanel(graphics, boxX, boxY, boxW, boxH, true, 2);
        int[][]     delta   = new int[count][3];
        boolean[][] changed = new boolean[count][3];
        for (int k = 0; k < after.length; k++) {
            delta[k][0] = after[k][0] - before[k][0];
            if (delta[k][0] != 0) {
                changed[k][0] = true;
            }
            delta[k][1] = after[k][1] - before[k][1];
            if (delta[k][1] != 0) {
                changed[k][1] = true;
            }
            delta[k][2] = after[k][2] - before[k][2];
            if (delta[k][2] != 0) {
                changed[k][2] = true;
            }
        }
        // If nothing changed, the loop draws one frame and stops.
        int changedCount = 0;
        for (int k = 0; k < after.length; k++) {
            for (int s = 0; s < 3; s++) {
                if (changed[k][s]) {
                    changedCount++;
                }
            }
        }
        // Bar widths (max 50) before, after and per animation step
        int[][] startW = new int[count][3];
        for (int k = 0; k < after.length; k++) {
            // Widths are scaled to 50 pixels, so 300 of 600 HP gives 25.
            startW[k][0] = before[k][0] * 50 / chars[k].maxHp;
            startW[k][1] = before[k][1] * 50 / chars[k].maxMp;
            startW[k][2] = before[k][2] * 50 / chars[k].maxRage;
        }
        int[][] endW = new int[after.length][3];
        for (int k = 0; k < after.length; k++) {
            endW[k][0] = after[k][0] * 50 / chars[k].maxHp;
            endW[k][1] = after[k][1] * 50 / chars[k].maxMp;
            endW[k][2] = after[k][2] * 50 / chars[k].maxRage;
        }
        int[][] stepW = new int[after.length][3];
        for (int k = 0; k < after.length; k++) {
            // The growth per step is the per-step change in pixels plus 1, so the bar moves by at
            // least 1 pixel per step. +200 HP of 600 gives 200 / 20 * 50 / 600 + 1 = 0 + 1 = 1.
            stepW[k][0] = delta[k][0] / steps * 50 / chars[k].maxHp + 1;
            stepW[k][1] = delta[k][1] / steps * 50 / chars[k].maxMp + 1;
            stepW[k][2] = delta[k][2] / steps * 50 / chars[k].maxRage + 1;
        }
        int exitLoop = 0;
        while (exitLoop == 0) {
            for (int k = 0; k < after.length; k++) {
                screenRenderer.drawRegion(nameImg, 0, chars[k].kind * nameH, nameImg.getWidth(), nameH, 0, boxX + 10, boxY + 15 + 25 * k, 20);
            }
            for (int k = 0; k < after.length; k++) {
                graphics.setColor(0);
                // Three 51x3 outlines per member, 7 pixels apart, to the right of the name plate.
                graphics.drawRect(boxX + 8 + nameImg.getWidth() + 7, boxY + 8 + 25 * k + 5, 51, 3);
                graphics.drawRect(boxX + 8 + nameImg.getWidth() + 7, boxY + 15 + 25 * k + 5, 51, 3);
                graphics.drawRect(boxX + 8 + nameImg.getWidth() + 7, boxY + 22 + 25 * k + 5, 51, 3);
                graphics.setColor(colorRed);
                // Each bar draws the smaller of start + step * stepW and the end width, so it
                // grows toward the end width and stops there.
                graphics.fillRect(boxX + 8 + nameImg.getWidth() + 8, boxY + 9 + 25 * k + 5,
                        startW[k][0] + stepW[k][0] * step < endW[k][0] ? startW[k][0] + stepW[k][0] * step : endW[k][0], 2);
                graphics.setColor(49149);
                graphics.fillRect(boxX + 8 + nameImg.getWidth() + 8, boxY + 16 + 25 * k + 5,
                        startW[k][1] + stepW[k][1] * step < endW[k][1] ? startW[k][1] + stepW[k][1] * step : endW[k][1], 2);
                graphics.setColor(16774656);
                graphics.fillRect(boxX + 8 + nameImg.getWidth() + 8, boxY + 23 + 25 * k + 5,
                        startW[k][2] + stepW[k][2] * step < endW[k][2] ? startW[k][2] + stepW[k][2] * step : endW[k][2], 2);
            }
            screenRenderer.flush();
            GameCore.waitMillis(60L);
            if (++step < steps && changedCount != 0) {
                continue;
            }
            exitLoop = 1;
        }
        // Waits for OK or cancel before returning.
        waitForConfirm(false);
    }

    /**
     * Stat panel of a character; the last two values are divided by 100.
     *
     * @param signed   prefix non-negative values with '+'
     * @param withKeys draw soft-key labels (taller panel)
     * @return true if the player confirmed
     */
    public static boolean showStatPanel(Graphics graphics, int[] stats, boolean signed, int charKind, boolean withKeys, boolean altFrame) {
        // The last two entries are divided by 100 inside the caller's array, so a second call on
        // the same array divides them again.
        stats[stats.length - 2] /= 100;
        stats[stats.length - 1] /= 100;
        Image nameImg  = GameCore.loadImageSecondary("/u_8.png");
        Image labelImg = GameCore.loadImageSecondary("/u_32.png");
        String[] texts = new String[stats.length];
        for (int i = 0; i < stats.length; i++) {
            // Non-negative values get a '+' when signed is set, so 0 is shown as +0.
            if (signed && stats[i] >= 0) {
                texts[i] = "+" + String.valueOf(stats[i]);
            } else {
                texts[i] = String.valueOf(stats[i]);
            }
        }
        int boxH = withKeys ? 144 : 128;
        int boxY = 320 - boxH >> 1;
        // Row r draws label cell labels[r][0] from u_32.png, whose cells are 26 pixels wide.
        byte[][] labels = {{4}, {0}, {1}, {5}, {6}, {7}};
        int labelH = labelImg.getHeight();
        if (altFrame) {
            drawPanel(graphics, 56, boxY, 128, boxH, true, 6);
        } else {
            drawPanel(graphics, 56, boxY, 128, boxH, true, 2);
        }
        int nameH = nameImg.getHeight() / 4;
        screenRenderer.drawRegion(nameImg, 0, charKind * nameH, nameImg.getWidth(), nameH, 0, 56 + (128 - nameImg.getWidth()) / 2, boxY + 10, 0);
        for (int row = 0; row < 6; row++) {
            int font   = 1;
            int rowY   = boxY + 10 + row * 15 + 20;
            int labelX = 66;
            for (int k = 0; k < labels[row].length; k++) {
                screenRenderer.drawRegion(labelImg, labels[row][k] * 26, 0, 26, labelH, 0, labelX + k * 26, rowY, 0);
            }
            // Row 0 combines stats 0 and 1, and rows 1..5 show stats 2..6, so the array needs at
            // least seven entries.
            if (row == 0) {
                // First row shows two values joined by '/'
                if (stats[0] != 0 || stats[1] != 0) {
                    // Font 0 is used when a value is non-zero, and font 1 when it is zero.
                    font = 0;
                }
                drawDigits(graphics, font, 0, toGlyphIndices(texts[0] + '/' + texts[1]), 174,
                        rowY + 2, 1);
            } else {
                if (stats[row + 1] != 0) {
                    font = 0;
                }
                drawDigits(graphics, font, 0, toGlyphIndices(texts[row + 1]), 174, rowY + 2, 1);
            }
        }
        if (withKeys) {
            drawSoftKeys(graphics, 56, boxY, 128, boxH, 0, 1);
        }
        screenRenderer.flush();
        return waitForConfirm(false);
    }

    /** Party member card with HP and MP bars at the bottom of the battle screen. */
    private static void drawStatCard(Graphics graphics, Image cardImage, Character hero, int slot) {
        int cardW = 37;
        int cardH = 17;
        // Three cards of 37 pixels with equal gaps: (240 - 111) / 4 = 32, so card 1 starts at 32 +
        // 69 = 101.
        int gap   = (240 - cardW * 3) / 4;
        int[] barColors = {3355443, 10066329};
        int cardX = gap + (gap + cardW) * slot;
        // The card image has one 17-pixel row per kind.
        screenRenderer.drawRegion(cardImage, 0, hero.kind * cardH, cardW, cardH, 0, cardX, 272, 0);
        drawLayeredBorder(graphics, cardX - 2, 270, cardW + 4, cardH + 4, barColors, false);
        drawDigits(graphics, 2, -1, toGlyphIndices(hero.hp + "/" + hero.maxHp),
                cardX + cardW / 2, 292, 2);
        drawLayeredBorder(graphics, cardX, 298, cardW, 6, barColors, false);
        // The HP bar is 33 pixels wide, so 50 of 100 HP gives 16.
        int hpW = hero.hp * (cardW - 4) / hero.maxHp;
        graphics.setColor(colorRed);
        graphics.fillRect(cardX + 2, 300, hpW, 2);
        drawDigits(graphics, 2, -1, toGlyphIndices(hero.mp + "/" + hero.maxMp),
                cardX + cardW / 2, 304, 2);
        drawLayeredBorder(graphics, cardX, 310, cardW, 6, barColors, false);
        int mpW = hero.mp * (cardW - 4) / hero.maxMp;
        graphics.setColor(255);
        graphics.fillRect(cardX + 2, 312, mpW, 2);
    }

    /** Cards of all fighting members. */
    public static void drawPartyStatus(Graphics graphics) {
        // A member's card slot equals its position in activeParty.
        for (int i = 0; i < activeParty.length; i++) {
            drawStatCard(graphics, partyCardImage, activeParty[i], i);
        }
    }

    /** Portrait, HP / MP bars and rage gauge of the acting character. */
    private static void drawActorStatus(Graphics graphics, Character hero) {
        drawRoleHead(graphics, hero.kind, 0, 0, 340);
        // The same layout data as drawDetailedStats, limited to HP and MP.
        int[][] stats = {{hero.hp, hero.mp}, {hero.maxHp, hero.maxMp}, {60, 58}, {38, 47}};
        Image labelImg = GameCore.loadImageSecondary("/u_10.png");
        Image barImg   = GameCore.loadImageSecondary("/u_24.png");
        int barH = barImg.getHeight() / 3;
        for (int i = 0; i < 2; i++) {
            screenRenderer.drawRegion(labelImg, 0, i * 20, 37, 20, 0, 140, 280 + i * 20 - 3, 20);
            screenRenderer.drawRegion(barImg, 0, i * barH, barImg.getWidth() / 2, barH, 0, 177, 280 + i * 20 + 5, 20);
            // The same fill rule as drawDetailedStats: a positive value that scales to zero still
            // draws one pixel.
            int scaled = stats[0][i] * stats[3][i] / stats[1][i];
            int fillW  = scaled <= 0 && stats[0][i] > 0 ? 1 : scaled;
            screenRenderer.drawRegion(barImg, stats[2][i], i * barH, fillW, barH, 0, 181 + (stats[2][i] - 58), 280 + i * 20 + 5, 20);
            drawDigits(graphics, 2, 2,
                    toGlyphIndices(String.valueOf(stats[0][i]) + '/' + String.valueOf(stats[1][i])),
                    177 + barImg.getWidth() / 4, 280 + i * 20 - 2, 2);
        }
        Image rageImg = GameCore.loadImageSecondary("/u_21.png");
        screenRenderer.drawRegion(rageImg, 0, 0, 28, rageImg.getHeight(), 0, 240 - 28 - 15, 0, 0);
        // The rage fill rises from the bottom, starting at row H - H * rage / maxRage. Rage 50 of
        // 100 on a 40-high image starts at row 20.
        int rageTop = rageImg.getHeight() - rageImg.getHeight() * hero.rage / hero.maxRage;
        screenRenderer.drawRegion(rageImg, 28, rageTop, rageImg.getWidth() - 28, rageImg.getHeight() - rageTop, 0, 240 - 28 - 15 + 1, rageTop, 0);
        byte[] rageDigits = toGlyphIndices(String.valueOf(hero.rage));
        // The rage number is right-aligned at the screen's right edge.
        drawDigits(graphics, 2, -1, rageDigits, 240, 20, 1);
    }

    /**
     * Battle list of items (mode 1) or skills (mode 2) for {@code hero}.
     *
     * @return the chosen entry, or null if cancelled
     */
    public static Item selectItemFromList(Item[] items, Character hero, int mode) {
        Item     picked   = null;
        Graphics graphics = GameCore.graphics;
        Image    costImg  = GameCore.loadImageSecondary("/u_35.png");
        int[][] rowColors = {{12237498, 3421236, 6842461}, {12237498, colorRed, 6842461}, {12237498, 3421236, 6842461}};
        int sel    = 0;
        int scroll = 0;
        // The top bar shows the selected entry's description and is updated on each move.
        if (items.length > 0) {
            setTitleText(items[sel].description);
        }
        int exitLoop = 0;
        while (exitLoop == 0) {
            Screen.pollKeys();
            if (Screen.isKeyPressed(1)) {
                if (sel > 0) {
                    sel--;
                    setTitleText(items[sel].description);
                    if (sel < scroll) {
                        scroll--;
                    }
                }
            } else if (Screen.isKeyPressed(16)) {
                if (sel < items.length - 1) {
                    sel++;
                    setTitleText(items[sel].description);
                    // Two rows are visible. The window scrolls once the selection is more than one
                    // row below its top.
                    if (sel - scroll > 1 && scroll < items.length - 1) {
                        scroll++;
                    }
                }
            } else if (Screen.confirmPressed()) {
                if (items.length == 0) {
                    // Confirm does nothing on an empty list, so only cancel leaves it.
                    continue;
                }
                picked = items[sel];
                // canUse with the list mode decides. A refusal shows hero.message in battle style
                // and keeps the list open.
                if (!hero.canUse(mode, picked)) {
                    showMessage(graphics, hero.message, -1, 3);
                } else {
                    exitLoop = 1;
                }
            } else if (Screen.cancelPressed()) {
                picked   = null;
                exitLoop = 1;
            }
            Screen.clearKeys();
            drawBattleBackground(graphics);
            drawRoleHead(graphics, hero.kind, 0, 0, 340);
            for (int r = 0; r < 2; r++) {
                int[] colors;
                int   rowTextColor;
                if (r + scroll != sel) {
                    colors       = rowColors[0];
                    rowTextColor = 10066329;
                } else {
                    colors       = rowColors[1];
                    rowTextColor = 16776960;
                }
                drawLayeredBorder(graphics, 120, 275 + r * 20, 18, 18, colors, true);
                drawLayeredBorder(graphics, 142, 275 + r * 20, 60, 18, colors, true);
                graphics.setColor(rowTextColor);
                if (scroll + r < items.length) {
                    // Unusable entries are shown in red
                    if (r + scroll != sel && (mode == 1 && !items[scroll + r].usable || mode == 2 && items[scroll + r].skillType == 1)) {
                        graphics.setColor(colorRed);
                    }
                    // mode doubles as the toItemIcon group, 1 for consumables and 2 for skills.
                    drawItemIcon(toItemIcon(mode, items[r + scroll]), 119, 274 + r * 20);
                    screenRenderer.drawText(graphics, items[scroll + r].itemName, 172, 275 + r * 20 + 9, 3);
                }
            }
            if (items.length > 0) {
                int showValue = 0;
                int value     = -1;
                int iconIdx   = -1;
                if (mode == 2) {
                    if (items[sel].skillType == 0) {
                        showValue = 1;
                        // The cost is shown negative: a percentage of the maximum plus a flat
                        // amount. 10% of 200 MP plus 5 gives -25.
                        value     = -(items[sel].mpCostPercent * hero.maxMp / 100 + items[sel].mpCostFlat);
                        iconIdx   = 5;
                    } else if (items[sel].skillType == 1) {
                        showValue = 1;
                        value     = -(items[sel].rageCostPercent * hero.maxRage / 100 + items[sel].rageCostFlat);
                        iconIdx   = 7;
                    }
                } else if (mode == 1) {
                    showValue = 1;
                    iconIdx   = 9;
                    value     = items[sel].quantity;
                }
                if (showValue != 0) {
                    // u_35.png cells are 13 wide, and the 26-wide label starts at 13 * iconIdx.
                    screenRenderer.drawRegion(costImg, 13 * iconIdx, 0, 26, costImg.getHeight(), 0, 156, 253, 0);
                    screenRenderer.drawRegion(costImg, 26, 0, 13, costImg.getHeight(), 0, 182, 253, 0);
                    drawDigits(graphics, 1, 0, toGlyphIndices(String.valueOf(value)), 195, 255, 0);
                }
            }
            // The thumb sits at sel / (n - 1). A one-item list gives max 0, which draws no thumb.
            drawScrollBar(graphics, sel, items.length - 1, 204, 273, 40);
            screenRenderer.flush();
            GameCore.limitFrameRate();
        }
        return picked;
    }

    /** Vertical scroll bar with end caps and a thumb at {@code pos / max}. */
    private static void drawScrollBar(Graphics graphics, int pos, int max, int x, int y, int h) {
        int[] edgeColors  = {4006941, 15054406, 5978653};
        int[] shadeColors = {3618607, 8158324, colorWhite, 8158324};
        Image cap  = GameCore.loadImageSecondary("/u_scrtop.png");
        int   capH = cap.getHeight();
        int   capW = cap.getWidth();
        graphics.setColor(3618607);
        // The track fills the space between the two caps. The bottom cap is the top cap drawn with
        // transform 1.
        graphics.fillRect(x + 3, y + capH, 7, h - 2 * capH);
        graphics.setColor(13421772);
        graphics.drawLine(x + 4, y + capH, x + 4, y + h);
        graphics.drawLine(x + 8, y + capH, x + 8, y + h);
        graphics.drawImage(cap, x, y, 0);
        GameCore.display.drawRegion(cap, 0, 0, capW, capH, 1, x, y + h - capH, 0);
        // A max of 0 or less draws no thumb, which also avoids dividing by zero below.
        if (max <= 0) {
            return;
        }
        int thumbX = x + edgeColors.length - 1;
        // The thumb travels over h - 2 * capH - 3 pixels. With a 6-pixel cap, h 40 and position 1
        // of 2, that is 25, giving an offset of 12.
        int thumbY = y + capH - 1 + (h - capH * 2 - 3) * pos / max;
        int thumbW = capW - edgeColors.length * 2 + 1;
        int thumbH = 3;
        graphics.setColor(15054406);
        graphics.fillRect(thumbX + 1, thumbY + 1, thumbW - 1, thumbH - 1);
        graphics.setColor(shadeColors[0]);
        graphics.drawLine(thumbX, thumbY, thumbX + thumbW, thumbY);
        graphics.drawLine(thumbX, thumbY + thumbH, thumbX + thumbW, thumbY + thumbH);
        graphics.setColor(shadeColors[2]);
        graphics.drawLine(thumbX, thumbY + 1, thumbX + thumbW - 1, thumbY + 1);
        graphics.drawLine(thumbX, thumbY + 1, thumbX, thumbY + thumbH - 1);
        graphics.setColor(shadeColors[3]);
        graphics.drawLine(thumbX, thumbY + thumbH - 1, thumbX + thumbW, thumbY + thumbH - 1);
        graphics.drawLine(thumbX + thumbW, thumbY + 1, thumbX + thumbW, thumbY + thumbH - 1);
    }

    /**
     * Discount shop shown over the battle screen.
     */
    public static void runDiscountShop(Character hero, Item[] items) {
        // The header text depends on rank, as in runItemList mode 5.
        if (GameCore.rank > 1) {
            setTitleText("当前折扣5折");
        } else {
            setTitleText("未购买打折卡");
        }
        int[][]  rowColors = {{0}, {colorRed}};
        Graphics graphics  = GameCore.graphics;
        int blink   = 0;
        int tipTick = 0;
        String[]   names  = new String[items.length];
        String[]   prices = new String[items.length];
        String[][] tips   = new String[items.length][];
        for (int i = 0; i < items.length; i++) {
            names[i]  = items[i].itemName;
            prices[i] = String.valueOf(items[i].price) + '两';
            // Descriptions are wrapped once, up front, at 152 pixels.
            tips[i]   = MathUtil.wrapText(items[i].description, '|', 152);
        }
        int sel      = 0;
        int scroll   = 0;
        int exitLoop = 0;
        while (exitLoop == 0) {
            Screen.pollKeys();
            if (Screen.confirmPressed()) {
                // Confirm opens trade mode 5 and returns to the list afterwards.
                showItemTrade(graphics, 5, items[sel]);
            } else if (Screen.cancelPressed()) {
                exitLoop = 1;
            } else if (Screen.isKeyPressed(1)) {
                if (sel > 0) {
                    tipTick = 0;
                    if (--sel < scroll) {
                        scroll--;
                    }
                }
            } else if (Screen.isKeyPressed(16) && sel < names.length - 1) {
                tipTick = 0;
                sel++;
                // Seven rows are visible, and scrolling starts when the selection moves past row
                // 6.
                if (sel - scroll > 6 && scroll < names.length - 1) {
                    scroll++;
                }
            }
            Screen.clearKeys();
            drawBattleBackground(graphics);
            drawPartyStatus(GameCore.graphics);
            drawBorderedPanel(graphics, 0, 20, 180, 238, 6, listBorderColors, false);
            blink++;
            drawTiledPanel(graphics, 7, 228, 166, 23, 4);
            // The tip ticker advances two ticks per frame, so each tip line shows for 21 frames.
            tipTick += 2;
            drawRollingList(graphics, tipTick, tips[sel], 7, 228, 166, 23, 5, colorWhite);
            blink %= 6;
            // The arrows pulse around the list over a six-frame cycle.
            if (blink < 3) {
                drawSideArrows(graphics, 0, 20 + blink, 180, -blink * 2 + 168 + 30 - 2, 6, true);
            } else {
                drawSideArrows(graphics, 0, 20 + (6 - blink), 180, -(6 - blink) * 2 + 168 + 30 - 2, 6, true);
            }
            // The row background is tile 5. The selected row's border takes the second colour set.
            for (int r = 0; r < 7; r++) {
                if (sel != scroll + r) {
                    drawBorderedPanel(graphics, 7, 35 + r * 24, 165, 21, 5, rowColors[0], false);
                    graphics.setColor(rowColors[0][0]);
                } else {
                    drawBorderedPanel(graphics, 7, 35 + r * 24, 165, 21, 5, rowColors[1], false);
                    graphics.setColor(rowColors[1][0]);
                }
                drawBorderedPanel(graphics, 7, 35 + r * 24, 165, 21, 5, new int[]{graphics.getColor()}, false);
                if (scroll + r < names.length) {
                    screenRenderer.drawText(graphics, names[scroll + r], 14, 35 + r * 24 + 11, 6);
                    screenRenderer.drawText(graphics, prices[scroll + r], 166, 35 + r * 24 + 11, 10);
                }
            }
            screenRenderer.flush();
            GameCore.limitFrameRate();
        }
    }

    /** Render {@code frames} plain battle frames. */
    public static void playFrames(int frames) {
        // Each frame redraws the background, units and cards, then flushes and paces.
        for (int i = 0; i < frames; i++) {
            drawBattleBackground(GameCore.graphics);
            drawPartyStatus(GameCore.graphics);
            screenRenderer.flush();
            GameCore.limitFrameRate();
        }
    }


    // =========================================================================
    // == Background / particle / screen effects
    // =========================================================================

    /** Battle background with black-out, flash and shake effects. */
    public static void drawBattleBackground(Graphics graphics) {
        // Priority order: black-out, then flash frames, then the normal background.
        if (screenBlack) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        } else if (flashCountdown-- > 0 && flashCountdown % 2 == 0) {
            graphics.setColor(flashColor);
            graphics.fillRect(0, 0, 240, 320);
        } else {
            int offsetX = 0;
            int offsetY = 0;
            // Offsets are read after the increment, so frames use shakeOffsets[1..6] and then [0]:
            // 0, -9, 0, 6, 0, -3, 15.
            if (shakeTick++ < shakeOffsets.length) {
                if (shakeHorizontal) {
                    offsetX += shakeOffsets[shakeTick % shakeOffsets.length];
                }
                if (shakeVertical) {
                    offsetY += shakeOffsets[shakeTick % shakeOffsets.length];
                }
            }
            // The tiles cover 240 / tileW whole widths. Any remainder shows backgroundColor.
            int tileW = battleBackground.getWidth();
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, 240, 320);
            for (int k = 0; k < 240 / tileW; k++) {
                graphics.drawImage(battleBackground, offsetX + k * tileW, offsetY, 0);
            }
            // The footer is anchored at its bottom-left (36) at the screen bottom.
            graphics.drawImage(footerImage, 0, 320, 36);
        }
        // Units and the title bar are drawn on top in every branch, including black-out.
        BattleField.instance.renderUnits();
        drawTitleBar(graphics);
    }

    /**
     * drawBattleBackground draws black or the normal scene according to this flag until it is set
     * again.
     */
    public static void setScreenBlack(boolean black) {
        screenBlack = black;
    }

    /**
     * Restarts the seven-frame shake on the chosen axes and vibrates with MathUtil.vibrate(500).
     */
    public static void startShake(boolean horizontal, boolean vertical) {
        MathUtil.vibrate(500);
        shakeTick       = 0;
        shakeVertical   = vertical;
        shakeHorizontal = horizontal;
    }

    /** Flash the screen with {@code color} {@code times} times. */
    public static void startFlash(int times, int color) {
        // Overrides any flash still running with the new colour and count.
        flashColor     = color;
        flashCountdown = times * 2;
    }

    /**
     * Creates particleCount rows of five shorts and randomises each one with resetParticle. Column
     * 4 starts at 0.
     */
    private static void initParticles() {
        particles = new short[particleCount][5];
        for (int i = 0; i < particles.length; i++) {
            resetParticle(i);
        }
    }

    /**
     * Respawns a particle at a random x and at a height above the screen (between -particleMaxY
     * and 0), with a random frame and direction. Column 4 keeps its bits.
     */
    private static void resetParticle(int particleIndex) {
        particles[particleIndex][0] = (short) MathUtil.randomRange(0, particleMaxX);
        particles[particleIndex][1] = (short) MathUtil.randomRange(-particleMaxY, 0);
        particles[particleIndex][2] = (short) MathUtil.random(5);
        particles[particleIndex][3] = (short) MathUtil.randomRange(-1, 1);
    }

    /**
     * Drops the particle rows. updateParticles must not run again until initParticles has.
     */
    private static void clearParticles() {
        particles = null;
    }

    /** Move falling particles, drifting sideways, and draw them. */
    private static void updateParticles(Graphics graphics, Image particleSprite) {
        for (int i = 0; i < particles.length; i++) {
            // A particle flips direction when random(30 - frame) returns 0, so larger frame
            // indices flip more often.
            if (MathUtil.random(30 - particles[i][2]) == 0) {
                if ((particles[i][4] & 8) != 0) {
                    particles[i][4] &= 8;
                    particles[i][4] |= 0x10;
                } else {
                    particles[i][4] &= 0x10;
                    particles[i][4] |= 8;
                }
                particles[i][3] *= -1;
            } else if (MathUtil.random(50) == 0) {
                if ((particles[i][4] & 2) != 0) {
                    particles[i][4] &= 2;
                    particles[i][4] |= 4;
                } else {
                    particles[i][4] &= 4;
                    particles[i][4] |= 2;
                }
            }
            // Each frame the particle drifts sideways by its direction times a random 1..4 and
            // falls by randomRange(2, 2).
            particles[i][0] += particles[i][3] * MathUtil.randomRange(1, 4);
            particles[i][1] += MathUtil.randomRange(2, 2);
            // A particle left of particleMinX - 20 or below particleMaxY - 20 is respawned above
            // the screen instead of drawn.
            if (particles[i][0] + 20 >= particleMinX && particles[i][1] + 20 <= particleMaxY) {
                byte srcX = particleFrames[particles[i][2]][0];
                byte srcY = particleFrames[particles[i][2]][1];
                byte srcW = particleFrames[particles[i][2]][2];
                byte srcH = particleFrames[particles[i][2]][3];
                screenRenderer.drawRegion(particleSprite, srcX, srcY, srcW, srcH, Screen.flipMode(false, false), particles[i][0], particles[i][1], 0);
            } else {
                resetParticle(i);
            }
        }
    }

    /** "结束" label in the bottom-left corner. */
    private static void drawEndText(Graphics graphics) {
        // The label goes in the bottom-left corner, in white with a dark outline colour.
        MathUtil.drawTextShadow(graphics, "结束", 10, 300, colorWhite, 2236962, 0);
    }

    /**
     * Chapter picture with scrolling text; OK or cancel closes it once the
     * text has started.
     */
    public static void showChapterTitle(int index, String text) {
        initParticles();
        Image    particleSprite = GameCore.loadImageSecondary("/u_lizi.png");
        Graphics graphics       = GameCore.graphics;
        int artH = 166;
        // The art is 166 pixels high, with a top margin of (320 - 166) / 4 = 38.
        int artY = (320 - artH) / 4;
        // index -1 picks u_cg1.png, and any other value picks u_cg2.png.
        Image art = GameCore.loadImageSecondary(index == -1 ? "/u_cg1.png" : "/u_cg2.png");
        String[] lines = MathUtil.wrapText(text, '|', 180);
        // tick starts at -20, and input is ignored until tick passes 10, about 30 frames in.
        int tick = -20;
        while (true) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(art, 120, artY, 17);
            // The text scrolls in the 154-pixel area below the art.
            drawScrollingList(graphics, tick++, lines, 30, artY + artH, 180, 320 - artH, colorRed, colorWhite);
            updateParticles(graphics, particleSprite);
            if (tick > 10) {
                drawEndText(graphics);
                Screen.pollKeys();
                if (Screen.confirmPressed()) {
                    clearParticles();
                    return;
                }
                if (Screen.cancelPressed()) {
                    clearParticles();
                    return;
                }
                Screen.clearKeys();
            }
            screenRenderer.flush();
            GameCore.limitFrameRate();
        }
    }

    /** View an artifact without the option to buy it. */
    public static void showArtifact(int itemId) {
        // Opens the viewer without the buy option.
        runArtifactView(itemId, false);
    }

    /**
     * Artifact viewer with a particle effect; if {@code purchasable}, OK opens
     * the buy dialog.
     */
    private static void runArtifactView(int itemId, boolean purchasable) {
        Graphics graphics = GameCore.graphics;
        int group = findArtifactGroup(itemId);
        // Group 0 or -1 (not an artifact) shows nothing.
        if (group <= 0) {
            return;
        }
        // {particle frame, effect mode, particle count, colour} per artifact group
        int[][] effects = {new int[0], {7, 1, 20, 25115}, {2, 4, 21, 10888211}, {3, 3, 20, 10763839}, {8, 5, 20, 2651650},
                {5, 3, 20, 10178700}, {4, 4, 20, 4693916}, {5, 1, 20, 10106647}, {6, 3, 20, 7541642},
                {6, 2, 20, 8466114}, {7, 3, 20, 1729302}, {0, 5, 20, 6890270}, {7, 1, 20, 747837}};
        int effectFrame = effects[group][0];
        int effectMode  = effects[group][1];
        // A ten-step ramp from the group colour, with its last entry forced to 0. It is drawn as
        // the layered frame border and as the text shadow colour.
        int[] palette = MathUtil.makeColorRamp(10, effects[group][3], 0);
        palette[palette.length - 1] = 0;
        int areaX = innerX;
        int areaY = innerY;
        int areaW = innerWidth;
        int areaH = innerHeight;
        // The effect is confined to the inner panel.
        initEffect(effectMode, effectFrame, effects[group][2], new int[]{areaX, areaY, areaW, areaH});
        Item  item = ItemData.createItem(0, itemId);
        // The art is u_hv<group>.png, centred at the top of the panel.
        Image art  = GameCore.loadImageSecondary("/u_hv" + group + ".png");
        String[] lines = MathUtil.wrapText(item.description, '|', areaW - 20);
        int tick = 0;
        drawMainFrame(graphics, true, true);
        drawTabBar(graphics, item.itemName, 5);
        int exitLoop = 0;
        while (exitLoop == 0) {
            // The panel, border, art and text are repainted every frame, so the particles leave no
            // trail.
            drawBorderedPanel(graphics, innerX, innerY, innerWidth, innerHeight, 1, panelBorderColors, false);
            drawLayeredBorder(graphics, innerX, innerY, innerWidth, innerHeight, palette, true);
            graphics.drawImage(art, areaX + areaW / 2, areaY + 9, 17);
            drawScrollingList(graphics, tick++, lines, innerX, innerY + 94, innerWidth, 50, palette[0], colorWhite);
            if (purchasable) {
                // Soft keys are drawn only when buying is possible.
                drawSoftKeys(graphics, 0, 0, 240, 320, 2, 1);
            }
            updateEffect(graphics, tick);
            Screen.pollKeys();
            if (Screen.confirmPressed()) {
                if (purchasable) {
                    // Buying opens trade mode 2, and the viewer closes once the trade returns.
                    showItemTrade(graphics, 2, item);
                }
                exitLoop = 1;
            } else if (Screen.cancelPressed()) {
                exitLoop = 1;
            }
            Screen.clearKeys();
            screenRenderer.flush();
            GameCore.limitFrameRate();
        }
        clearEffect();
    }

    /** Index of the artifact group containing {@code itemId}, or -1. */
    private static int findArtifactGroup(int itemId) {
        int group = -1;
        // Group 0 is skipped, and the first group whose list contains itemId wins.
        for (int g = 1; g < GameCore.artifactGroups.length; g++) {
            for (int k = 0; k < GameCore.artifactGroups[g].length; k++) {
                if (itemId == GameCore.artifactGroups[g][k]) {
                    group = g;
                    break;
                }
            }
            if (group > 0) {
                return group;
            }
        }
        return group;
    }

    private static void resetEffectParticle(int particleIndex) {
        switch (effectType) {
            case 0:
            case 1:
            case 2:
                // Types 0..2 spawn at a random x across the area, with a sideways drift from
                // randomRange(-1, 1).
                effectParticles[particleIndex][0] = (short) (effectArea[0] + MathUtil.random(effectArea[2]));
                effectParticles[particleIndex][2] = (short) MathUtil.randomRange(-1, 1);
                if (effectType == 0) {
                    // Falling: start above the area
                    effectParticles[particleIndex][1] = (short) (effectArea[1] - effectArea[3] + MathUtil.random(effectArea[3]));
                    effectParticles[particleIndex][3] = (short) MathUtil.randomRange(1, 2);
                    break;
                }
                // Rising: start below the area
                effectParticles[particleIndex][1] = (short) (effectArea[1] + effectArea[3] + MathUtil.random(effectArea[3]));
                effectParticles[particleIndex][3] = (short) MathUtil.randomRange(-1, -2);
                break;
            case 3:
                // Type 3 bursts from the centre, with a speed of 1..4 and a random sign on each
                // axis.
                effectParticles[particleIndex][0] = (short) (effectArea[0] + effectArea[2] / 2);
                effectParticles[particleIndex][1] = (short) (effectArea[1] + effectArea[3] / 2);
                effectParticles[particleIndex][2] = (short) (MathUtil.randomRange(1, 4) * (MathUtil.random(1) > 0 ? 1 : -1));
                effectParticles[particleIndex][3] = (short) (MathUtil.randomRange(1, 4) * (MathUtil.random(1) > 0 ? 1 : -1));
                break;
            default:
                break;
        }
    }

    /**
     * Set up effect particles inside {@code area} ({x, y, w, h}).
     *
     * @param mode  0 falling, 1/2 rising, 3 bursting, 4/5 circling
     * @param frame particle frame in the 3-column sprite sheet
     */
    private static void initEffect(int mode, int frame, int count, int[] area) {
        effectType  = mode;
        effectCount = count;
        effectArea  = area;
        // Frame n is at column n % 3 and row n / 3 of 10-pixel cells, so frame 7 is at (10, 20).
        effectSrcX  = frame % 3 * 10;
        effectSrcY  = frame / 3 * 10;
        effectParticles = new short[effectCount][4];
        for (int i = 0; i < effectCount; i++) {
            resetEffectParticle(i);
        }
    }

    private static void clearEffect() {
        effectArea      = null;
        effectParticles = null;
    }

    /** Move and draw the effect particles. */
    private static void updateEffect(Graphics graphics, int tick) {
        Image sprite = GameCore.loadImageSecondary("/u_lizi.png");
        for (int i = 0; i < effectCount; i++) {
            switch (effectType) {
                case 0:
                case 1:
                case 2:
                    effectParticles[i][0] += effectParticles[i][2];
                    // Type 2 rises 3 pixels per tick while below the area's middle, and at its own
                    // dy after that.
                    if (2 == effectType && effectParticles[i][1] > effectArea[1] + effectArea[3] / 2) {
                        effectParticles[i][1] -= 3;
                    } else {
                        effectParticles[i][1] += effectParticles[i][3];
                    }
                    // Inside horizontally: above the top, rising types respawn while falling ones
                    // wait, since they start above. Below the bottom, falling types respawn while
                    // rising ones wait. Otherwise the particle is drawn.
                    if (effectParticles[i][0] >= effectArea[0] && effectParticles[i][0] + 10 <= effectArea[0] + effectArea[2]) {
                        if (effectParticles[i][1] < effectArea[1]) {
                            if (effectType != 1 && effectType != 2) {
                                continue;
                            }
                            resetEffectParticle(i);
                            continue;
                        }
                        if (effectParticles[i][1] + 10 > effectArea[1] + effectArea[3]) {
                            if (effectType == 0) {
                                resetEffectParticle(i);
                            }
                            continue;
                        }
                        break;
                    }
                    // A particle outside the area horizontally is respawned without being drawn.
                    resetEffectParticle(i);
                    continue;
                case 3:
                    effectParticles[i][0] += effectParticles[i][2];
                    effectParticles[i][1] += effectParticles[i][3];
                    // Type 3 is drawn only while fully inside the area. Leaving the area respawns
                    // it at the centre.
                    if (effectParticles[i][0] >= effectArea[0] && effectParticles[i][1] >= effectArea[1] && effectParticles[i][0] + 10 <= effectArea[0] + effectArea[2]
                            && effectParticles[i][1] + 10 <= effectArea[1] + effectArea[3]) {
                        break;
                    }
                    resetEffectParticle(i);
                    continue;
                case 4:
                    {
                        // The phase offset per particle is i * 72 / effectCount in integer
                        // division. With 20 particles, particle 5 runs 18 ticks ahead.
                        int px = MathUtil.sin(tick + i * 72 / effectCount) / 6;
                        int py = MathUtil.cos(tick + i * 72 / effectCount) / 6;
                        // Particles with i % 7 equal to 0 or 1 are skipped and not drawn in this
                        // mode.
                        if (i % 7 < 2) {
                            continue;
                        }
                        // The circle is centred at (120, innerY + 44).
                        effectParticles[i][0] = (short) (px + 120);
                        effectParticles[i][1] = (short) (py + innerY + 44);
                        break;
                    }
                case 5:
                    {
                        // Type 5 spirals: particle i lags 3i ticks behind, and its radius shrinks
                        // by 3i before scaling by >> 8. The spiral is centred at (120, 160).
                        int offset = i * 3;
                        effectParticles[i][0] = (short) ((MathUtil.sin(tick + offset) * (80 - offset) >> 8) + 120);
                        effectParticles[i][1] = (short) ((MathUtil.cos(tick + offset) * (80 - offset) >> 8) + 160);
                        break;
                    }
                default:
                    break;
            }
            // Falling type 0 draws every even-indexed particle as a 10x5 sliver.
            if (effectType == 0 && i % 2 == 0) {
                screenRenderer.drawRegion(sprite, effectSrcX, effectSrcY, 10, 5, 0, effectParticles[i][0], effectParticles[i][1], 0);
            } else {
                screenRenderer.drawRegion(sprite, effectSrcX, effectSrcY, 10, 10, 0, effectParticles[i][0], effectParticles[i][1], 0);
            }
        }
    }


    // =========================================================================
    // == Ending
    // =========================================================================

    /** Player rating shown in the ending credits. */
    private static String getRating() {
        String rating;
        // The checks run in order and the first match wins: a run with no retries or escapes at
        // level 99, then top favour with the members tracked in storyValues 16..18, then the
        // battle count.
        if (GameCore.retryCount == 0 && GameCore.team.party[0].level >= 99 && GameCore.battleCount >= GameCore.ratingBattleThreshold && GameCore.escapeCount == 0) {
            rating = "天下无敌";
        } else if (GameCore.storyValues[16] >= GameCore.favorThresholds[2] && GameCore.storyValues[17] >= GameCore.favorThresholds[2] && GameCore.storyValues[18] >= GameCore.favorThresholds[2]) {
            rating = "风流倜傥";
        } else if (GameCore.battleCount >= GameCore.heroBattleThreshold) {
            rating = "英姿飒爽";
        } else {
            rating = "碌碌无为";
        }
        return rating;
    }

    /**
     * Ending sequence: save, title, scrolling party summary and closing texts.
     */
    public static void showEnding(Graphics graphics) {
        // The gold amount is copied to savedGold before the ending save.
        GameCore.savedGold = GameCore.team.gold;
        GameCore.saveGame(2);
        MathUtil.playTrack(2, true);
        StringBuffer buffer = new StringBuffer();
        showFadeText(graphics, "满江红III|侠骨柔情", colorRed, true, false);
        buffer.append("神剑数量:");
        buffer.append(GameCore.swordCount);
        buffer.append("|剩余金钱:");
        buffer.append(GameCore.team.gold);
        buffer.append("|总战斗场次:");
        buffer.append(GameCore.battleCount);
        // Each hero adds a "##kind" line followed by blank lines. scrollCredits turns the marker
        // into a portrait drawn below the row, and the blank lines leave room for it.
        for (int i = 0; i < GameCore.heroes.length; i++) {
            Fighter member = GameCore.heroes[i];
            buffer.append("||");
            // "##" + kind marks a line where the portrait is drawn
            buffer.append("##");
            buffer.append(member.kind);
            buffer.append("||||||");
            buffer.append("名字:");
            buffer.append(member.name);
            if (member.kind != 0) {
                // The favour label uses the same first-threshold-at-or-above rule as
                // runBattleOrderMenu.
                int favor = GameCore.storyValues[15 + member.kind];
                String label = null;
                for (int k = 0; k < GameCore.favorThresholds.length; k++) {
                    label = GameCore.favorNames[k];
                    if (GameCore.favorThresholds[k] >= favor) {
                        break;
                    }
                }
                buffer.append("|好感:" + label);
            } else {
                // Kind 0 gets the overall rating instead of a favour label.
                buffer.append("|评价:" + getRating());
            }
            buffer.append("|等级:");
            buffer.append(member.level);
            buffer.append("|生命:");
            buffer.append(member.maxHp);
            buffer.append("|真气:");
            buffer.append(member.maxMp);
            buffer.append("|攻击:");
            buffer.append(member.attackMin);
            buffer.append("/");
            buffer.append(member.attackMax);
            buffer.append("|防御:");
            buffer.append(member.defense);
            buffer.append("|暴击:");
            // Crit and dodge are shown divided by 100, as showStatPanel does with its last two
            // entries.
            buffer.append(member.critRate / 100);
            buffer.append("|闪避:");
            buffer.append(member.dodgeRate / 100);
            buffer.append("|");
        }
        scrollCredits(graphics, buffer.toString());
        showFadeText(graphics, "重复游戏|金钱继承功能|已经开启", 16776960,
                true, false);
        showFadeText(graphics, "感谢您的支持|星游软件|2009年4月", 16776960, true,
                true);
        GameCore.waitForInput();
    }

    /**
     * Fade text in over 20 frames, hold it, then fade out unless
     * {@code holdAtEnd}.
     */
    private static void showFadeText(Graphics graphics, String text, int color, boolean centred, boolean holdAtEnd) {
        String[] lines = MathUtil.wrapText(text, '|', 240);
        // Lines are 24 pixels apart, centred vertically as a block.
        int topY = (320 - lines.length * 24) / 2;
        int[] ramp = MathUtil.makeColorRamp(20, 0, color);
        // Sixty frames: 0..19 fade in through the ramp, 20..39 hold, and 40..59 fade out through
        // ramp[19..0]. With holdAtEnd the last 40 frames stay at full colour.
        for (int frame = 0; frame < 60; frame++) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            int lineColor;
            if (frame < 20) {
                lineColor = ramp[frame];
            } else if (!holdAtEnd && frame >= 40) {
                lineColor = ramp[59 - frame];
            } else {
                lineColor = ramp[19];
            }
            graphics.setColor(lineColor);
            for (int l = 0; l < lines.length; l++) {
                if (centred) {
                    screenRenderer.drawText(graphics, lines[l], 240 / 2, topY + 24 * l, 3);
                } else {
                    // Lines that are not centred start at x 70.
                    screenRenderer.drawText(graphics, lines[l], (240 - 100) / 2, topY + 24 * l, 6);
                }
            }
            screenRenderer.flush();
            GameCore.limitFrameRate();
        }
    }

    /** Scroll the credit text upward; "##n" lines draw the portrait of role n. */
    private static void scrollCredits(Graphics graphics, String text) {
        int[] area = new int[4];
        area[0] = 0;
        area[1] = 0;
        area[2] = 240;
        area[3] = 320;
        // Full-screen falling particles: 40 of them, using frame 5.
        initEffect(0, 5, 40, area);
        // Text is wrapped at 160 pixels once initLayout has run (240 - 2 * 40).
        String[] lines = MathUtil.wrapText(text, '|', 240 - innerX * 2);
        // The text starts at 344, below the screen, and moves up 2 pixels per frame until the last
        // line passes above the top.
        int scrollY = 344;
        int textX   = (240 - 100) / 2;
        int tick    = 0;
        while (scrollY + lines.length * 24 > 0) {
            scrollY -= 2;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(colorWhite);
            for (int l = 0; l < lines.length; l++) {
                int rowY = scrollY + l * 24;
                // Rows between -118 and 320 are drawn. The wider top margin keeps a portrait,
                // drawn 118 pixels below its row, visible after its marker row has left the
                // screen.
                if (rowY > -118 && rowY < 320) {
                    if (lines[l].startsWith("##")) {
                        // The single character after "##" is parsed as the role kind. drawRoleHead
                        // draws kinds 0..3 and nothing for other values.
                        drawRoleHead(graphics, Integer.parseInt(lines[l].substring(2, 3)), 0, textX, scrollY + 24 * l + 118);
                    } else {
                        MathUtil.drawOutlinedText(graphics, lines[l], textX, scrollY + 24 * l, 4473924, colorWhite, 6);
                    }
                }
            }
            updateEffect(graphics, tick++);
            screenRenderer.flush();
            GameCore.limitFrameRate();
        }
        clearEffect();
    }
}
