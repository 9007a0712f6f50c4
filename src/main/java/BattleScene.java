import javax.microedition.lcdui.Graphics;

/**
 * The map/story scene the party walks in (not a battle, despite the name). GameCore.runScene
 * creates one per scene change and calls update(), which loops until the scene ends.
 *
 * A scene is a 10x13 grid of 24-pixel tiles with events on some tiles. Events the leader faces
 * and acts on with OK (shops, speakers, messages, notices, artifacts) block walking; events he
 * steps on (narration, exits, encounters, the ending) run when he walks onto their tile.
 */
public class BattleScene {

    // ── event kinds ──────────────────────────────────────────────────────────
    // Acted on from the next tile with OK
    static final int shop     = 0;   // {shop, x, y, shopTable id}
    static final int talk     = 1;   // {talk, x, y, portrait kind 0..3}, texts {speaker, line}
    static final int message  = 2;   // {message, x, y}, texts {message}
    static final int paged    = 3;   // {paged, x, y}, texts {title, body}
    static final int artifact = 4;   // {artifact, x, y, artifactGroups row}
    // Run when stepped on
    static final int narrate  = 5;   // {narrate, x, y, lineMode 0 horizontal / 1 vertical}, texts {content}
    static final int exit     = 6;   // {exit, x, y, scene id, x, y, facing}; -1s = that scene's start
    static final int fight    = 7;   // {fight, x, y, background 1..3, monster id, ...}
    static final int ending   = 8;   // {ending, x, y}

    // Spot colour and one-character label of each kind, in kind order
    private static final int[]    kindColors = {12615728, 3174592, 3182752, 8413248, 12624896, 7368816, 2105376, 10494000, 9453728};
    private static final String[] kindLabels = {"店", "人", "言", "告", "宝", "景", "门", "怪", "终"};

    // ── scene data ───────────────────────────────────────────────────────────
    static final int cols = 10;
    static final int rows = 13;
    static final int tile = 24;

    // Facing 0 up, 1 right, 2 down, 3 left
    static final int[] dx = {0, 1, 0, -1};
    static final int[] dy = {-1, 0, 1, 0};

    /** {scene id, start x, start y, start facing, ground colour, chapter picture (-1 = first)} */
    private static final int[][] scenes = {
            {34, 4, 10, 0, 3035694, -1},
            {35, 4, 11, 0, 6044196, 0}};

    /** Chapter card text of each scene, shown when the leader enters at the scene's start. */
    private static final String[] chapters = {
            "第一章 青石镇|师门遭劫|师父下落不明|你与师妹一同下山|先到青石镇打听消息",
            "第二章 落霞坡|山道崎岖|妖气弥漫|师父的踪迹|就在坡顶"};

    /** Events of each scene, one row per event; layouts are given at the kind constants. */
    private static final short[][][] sceneEvents = {
            {
                    {shop, 1, 2, 0},             // drugstore: goods only
                    {shop, 8, 2, 20},            // smithy: goods, artifact, weapon upgrade
                    {talk, 5, 5, 1},             // the younger sister
                    {message, 7, 8},             // well
                    {paged, 2, 8},               // notice board
                    {narrate, 1, 11, 0},         // street corner, horizontal
                    {exit, 4, 0, 35, -1, -1, -1} // north gate to the slope
            },
            {
                    {exit, 4, 12, 34, 4, 1, 2},  // back to the town's north gate
                    {narrate, 8, 10, 1},         // sunset, vertical
                    {fight, 3, 8, 1, 0, 1},
                    {fight, 6, 5, 2, 2, 3, 4},
                    {fight, 2, 3, 3, 5, 6, 7, 8, 9},
                    {artifact, 8, 3, 1},         // old altar
                    {ending, 4, 0}               // the summit
            }};

    /** Texts of each event, in the order of sceneEvents; null where an event has none. */
    private static final String[][][] sceneTexts = {
            {
                    null,
                    null,
                    {"师妹", "师兄，镇北落霞坡近来常有妖物出没，我们先备些药品再走吧。"},
                    {"井水清凉|喝了一口|精神一振"},
                    {"告示", "近日落霞坡|妖物横行|过往行人|务必结伴|切勿夜行|青石镇衙门"},
                    {"镇上人来人往|却人人面带忧色"},
                    null
            },
            {
                    null,
                    {"夕阳如血|山风阵阵"},
                    null,
                    null,
                    null,
                    null,
                    null
            }};

    // ── scene state ──────────────────────────────────────────────────────────
    /** Set by GameCore (load, quit to title, scene change); update() returns once it is set. */
    public boolean exitRequested = false;
    /** Cleared by GameCore together with exitRequested; update() returns once it is false. */
    public boolean active        = true;
    public Leader  leader;

    private int        width;
    private int        height;
    private int        originX;
    private int        originY;
    private int[]      info;
    private String     chapter;
    private short[][]  events;
    private String[][] texts;

    /**
     * The party leader on the map. GameCore sets column/row/facing from a save or an exit, and
     * mode 8 / phase 2 while flying (AnimatedSprite.travelMode 2).
     */
    public static class Leader {
        public int column;   // tile x
        public int row;      // tile y
        public int facing;   // 0 up, 1 right, 2 down, 3 left
        public int mode;     // 8 while flying, 0 walking
        public int phase;    // 2 while flying, 0 walking

        /** The leader has no turning animation, so the flag changes nothing. */
        public void setFacing(int dir, boolean immediate) {
            facing = dir;
        }

        /** Back to walking. */
        public void refreshStats() {
            mode  = 0;
            phase = 0;
        }
    }

    /**
     * Builds scene sceneId (an unknown id falls back to scene 34) behind the loading screen.
     */
    public static BattleScene create(int sceneId, int w, int h) {
        // Each load shows the next tip.
        GameCore.loadingTipIndex = (GameCore.loadingTipIndex + 1) % GameCore.loadingTips.length;
        GameScreens.drawLoadingScreen(0);

        int index = 0;
        for (int i = 0; i < scenes.length; i++) {
            if (scenes[i][0] == sceneId) index = i;
        }
        BattleScene scene = new BattleScene();
        scene.width   = w;
        scene.height  = h;
        scene.originX = (w - cols * tile) / 2;
        scene.originY = (h - rows * tile) / 2;
        scene.info    = scenes[index];
        scene.chapter = chapters[index];
        scene.events  = sceneEvents[index];
        scene.texts   = sceneTexts[index];
        GameScreens.drawLoadingScreen(50);

        scene.leader        = new Leader();
        scene.leader.column = scene.info[1];
        scene.leader.row    = scene.info[2];
        scene.leader.facing = scene.info[3];
        GameScreens.drawLoadingScreen(100);
        return scene;
    }

    /**
     * Scene loop: walk, act, menus and events, one frame per pass, until the scene ends.
     */
    public void update() {
        Graphics graphics = GameCore.graphics;

        // Entering at the scene's start (new game, or an exit without a position) shows its card.
        if (leader.column == info[1] && leader.row == info[2]) {
            GameScreens.showChapterTitle(info[5], chapter);
        }

        while (!exitRequested && active) {
            Screen.pollKeys();
            int dir    = -1;
            int action = 0;   // 1 system menu, 2 act, 3 party menu, 4 fly
            if (Screen.isKeyPressed(1))         dir = 0;
            else if (Screen.isKeyPressed(4))    dir = 1;
            else if (Screen.isKeyPressed(16))   dir = 2;
            else if (Screen.isKeyPressed(64))   dir = 3;
            // The left soft key is also an OK key, so it is tested before confirmPressed.
            else if (Screen.isKeyPressed(4096)) action = 1;
            else if (Screen.confirmPressed())   action = 2;
            else if (Screen.cancelPressed())    action = 3;
            else if (Screen.isKeyPressed(512))  action = 4;
            Screen.clearKeys();

            if (dir >= 0) {
                leader.facing = dir;
                int x = leader.column + dx[dir];
                int y = leader.row + dy[dir];
                // The edge and the acted-on events stop him.
                if (x >= 0 && x < cols && y >= 0 && y < rows && (eventAt(x, y) < 0 || events[eventAt(x, y)][0] >= narrate)) {
                    leader.column = x;
                    leader.row  = y;
                    if (eventAt(x, y) >= 0) runEvent(eventAt(x, y));
                }
            } else if (action == 1) {
                GameScreens.runSystemMenu(graphics, this);
            } else if (action == 2) {
                int e = eventAt(leader.column + dx[leader.facing], leader.row + dy[leader.facing]);
                if (e >= 0 && events[e][0] < narrate) runEvent(e);
            } else if (action == 3) {
                GameScreens.runPartyMenu(graphics, this);
            } else if (action == 4) {
                if (AnimatedSprite.travelMode == 2) {
                    AnimatedSprite.travelMode = 0;
                    leader.refreshStats();
                } else {
                    AnimatedSprite.travelMode = 2;
                    leader.mode  = 8;
                    leader.phase = 2;
                }
            }
            if (exitRequested || !active) return;

            render(graphics);
            GameCore.display.flush();
            GameCore.limitFrameRate();
        }
    }

    /** Index of the event on tile (x, y), or -1. */
    private int eventAt(int x, int y) {
        for (int i = 0; i < events.length; i++) {
            if (events[i][1] == x && events[i][2] == y) return i;
        }
        return -1;
    }

    private void runEvent(int index) {
        Graphics graphics = GameCore.graphics;
        short[]  event    = events[index];
        String[] text     = texts[index];
        render(graphics);
        switch (event[0]) {
        case shop:
            GameScreens.runShopMenu(graphics, event[3], this);
            break;
        case talk:
            // Portrait stands on the right, above the panel, clear of the name tab.
            GameScreens.drawRoleHead(graphics, event[3], 0, 140, 236);
            GameScreens.typewriterText(graphics, text[0], text[1], 40, 8, 236, 224, 76, false);
            break;
        case message:
            GameScreens.showMessage(graphics, text[0], -1, 1);
            break;
        case paged:
            GameScreens.showPagedText(graphics, text[0], text[1], false);
            break;
        case artifact:
            GameScreens.showArtifact(GameCore.artifactGroups[event[3]][0]);
            break;
        case narrate:
            if (event[3] == 0) {
                GameScreens.typewriterInBox(this, graphics, text[0], 1, 0, 24, 20, 192, 60, 16, 20);
            } else {
                GameScreens.typewriterInBox(this, graphics, text[0], 1, 1, 80, 40, 80, 200, 20, 20);
            }
            break;
        case exit:
            GameCore.setPendingScene(event[3], event[4], event[5], event[6]);
            break;
        case fight:
            // Flying passes over encounters.
            if (leader.mode == 8) break;
            short[] monsters = new short[event.length - 4];
            for (int i = 0; i < monsters.length; i++) {
                monsters[i] = event[4 + i];
            }
            // A defeat sends BattleField back to the last save or the title, which sets
            // exitRequested.
            BattleField.fight(monsters, event[3]);
            break;
        case ending:
            GameScreens.showEnding(graphics);
            GameCore.setPendingScene(0, -1, -1, -1);
            break;
        default:
            break;
        }
    }

    /**
     * Ground, grid, event spots and the leader, in plain shapes.
     */
    public void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(info[4]);
        g.fillRect(originX, originY, cols * tile, rows * tile);

        // Grid lines at half the ground's brightness
        g.setColor((info[4] & 16711422) >> 1);
        for (int x = 0; x <= cols; x++) {
            g.drawLine(originX + x * tile, originY, originX + x * tile, originY + rows * tile);
        }
        for (int y = 0; y <= rows; y++) {
            g.drawLine(originX, originY + y * tile, originX + cols * tile, originY + y * tile);
        }

        for (int i = 0; i < events.length; i++) {
            int kind = events[i][0];
            int x    = originX + events[i][1] * tile;
            int y    = originY + events[i][2] * tile;
            g.setColor(kindColors[kind]);
            g.fillRect(x + 2, y + 2, tile - 3, tile - 3);
            g.setColor(16777215);
            g.drawRect(x + 2, y + 2, tile - 4, tile - 4);
            // Anchor 17 is TOP|HCENTER.
            g.drawString(kindLabels[kind], x + tile / 2, y + 4, 17);
        }

        int x    = originX + leader.column * tile;
        int y    = originY + leader.row * tile;
        int lift = 0;
        if (leader.mode == 8) {
            // Flying: a shadow on the ground, the body raised over a sword.
            lift = 6;
            g.setColor(2105376);
            g.fillArc(x + 5, y + 18, 14, 5, 0, 360);
            g.setColor(8438015);
            g.fillRect(x + 2, y + 20 - lift, 20, 2);
        }
        g.setColor(15790320);
        g.fillRect(x + 5, y + 3 - lift, 14, 17);
        g.setColor(0);
        g.drawRect(x + 5, y + 3 - lift, 13, 16);
        // A red mark on the side he faces
        g.setColor(14688288);
        g.fillRect(x + 10 + dx[leader.facing] * 6, y + 9 - lift + dy[leader.facing] * 7, 4, 4);
    }
}
