/*
 * Runs a two-character side-scrolling game on a MIDP canvas. The constructor decrypts a data block
 * into check strings and a splash image, and run() shows the splash for a fixed number of frames
 * before handing control to Main.initialize. From then on, update() advances one frame of the
 * current state (play, message, pause or item select). A play frame feeds keys to the active
 * character; then updateCamera eases the camera and repaints changed tiles into a wrapping buffer,
 * updateScene steps triggers, actors, collisions and expiry, and updateDependencies reacts to
 * changed flag bits. loadLevel reads the tile map, triggers, spawn records and events that the
 * frame code walks, and all of this state is static and shared, with several methods returning
 * early unless a hashed check string, less elapsedMs, matches a stored key.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas: level logic, camera, scene nodes and the splash screen that is shown
 * while the protected data block is unpacked.
 */
public final class KGame extends Canvas implements Runnable {
    /**
     * Time of the last play update in ms; -1 means there is no baseline yet, and the next play
     * frame takes one.
     */
    public static long lastFrameTime = -1L;
    /**
     * When set, the play logic is skipped until a frame whose counter is a multiple of 5 clears
     * it.
     */
    public static boolean frameSkip = false;
    public static boolean cheatEnabled = false;
    public static boolean loadingLevel = false;
    /**
     * Tile type codes compared with getTileType, which reads them from the tile set's extraData.
     * Type 2 is tested when the crosshair is placed, 4 is passed to snapToWall, and 8 is the tile
     * that isSolid treats as solid only in its right half.
     */
    public static int solidTile = 2;
    public static int ladderTile = 4;
    private static int halfTile = 8;
    /**
     * Set when the whole background buffer must be repainted, after a camera jump or a collapsed
     * tile; updateCamera repaints the buffer and clears the flag.
     */
    public static boolean redrawBackground;
    /**
     * Off-screen tile buffer used as a ring. Each tile is drawn at its pixel position modulo
     * bufferWidth and bufferHeight, and tilesAcross by tilesDown tiles cover the window.
     */
    public static Image backgroundBuffer;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int tilesAcross;
    public static int tilesDown;
    /**
     * Tile coordinates of the buffer window's top-left for this frame and the previous one; their
     * difference picks the columns and rows to redraw.
     */
    private static int tileX;
    private static int tileY;
    private static int prevTileX;
    private static int prevTileY;
    /**
     * Pixel offset of the window's start inside the wrapping buffer, read by the renderer.
     */
    public static int scrollX;
    public static int scrollY;
    public static int statCounter;
    /**
     * Per-frame counts, reset at the start of each updateScene: nodes with attributes, collision
     * pairs tested, and pairs that overlapped.
     */
    public static int actorCount;
    private static int weaponCycle;
    public static int collisionChecks;
    public static int collisionHits;
    /**
     * Index of the trigger the lead actor stands in, or -1 when the cursor trigger was tested and
     * not entered.
     */
    public static int activeTrigger;
    /**
     * Shared energy value. It is 500 at start, after a retry and on entering each world from 2 on,
     * and it is stored in the save.
     */
    public static int heroEnergy = 500;
    /**
     * Last digits pressed while aiming, at most cheatLength (7) of them, compared with the cheat
     * codes in update.
     */
    private static String cheatBuffer = "";
    private static int cheatLength = 7;
    public static int level = 0;
    public static int world = 0;
    /**
     * Number of levels in each of the five worlds. nextLevel moves to the next world when level
     * reaches this count, and after the fifth world it ends the game.
     */
    private static int[] levelsPerWorld = {7, 8, 3, 8, 12};
    public static final int[] worldCodes = {99, 88, 77, 66, 55};
    /**
     * Fade state. Fading in, fadeLevel falls from GameState.centerY to 0; fading out, it rises
     * from 0 to centerY.
     */
    public static boolean fadingIn = false;
    public static boolean fadingOut = false;
    /**
     * Set when a type 2 message fires during the current level, so that a retry can step
     * storyIndex back and the message shows again.
     */
    private static boolean storyMessageShown = false;
    public static int fadeLevel = 0;
    /**
     * Set by loadLevel. The first play frame runs the level-start events and clears it, and while
     * it is set the background buffer is not drawn.
     */
    public static boolean levelStarting;
    /**
     * Camera modes: 0 and 1 lead the target by -288 or +288 units across, 2 looks lower, 3 follows
     * the crosshair, and 4 leans vertically by timers[1].
     */
    public static int cameraMode = 1;
    /**
     * States: 0 play, 1 message, 2 paused, 3 set when the game is completed, 4 item selection, 5
     * hero dead. update moves state to nextState under the entry rules at its top.
     */
    public static int state;
    public static int nextState;
    private static int stateBeforePause;
    /**
     * Slot numbers in actors. heroIndex and kaneIndex are both set for a type 0 actor and
     * lynchIndex for type 1; heroIndex is -1 during a level change. activeCharacter holds
     * whichever of the two the keys control.
     */
    public static int heroIndex;
    public static int kaneIndex;
    public static int lynchIndex;
    public static int activeCharacter;
    /**
     * Top-left of the view in pixels, computed each updateScene; node screen positions are taken
     * relative to it.
     */
    public static int[] cameraTile = new int[2];
    /**
     * Camera centre in world units (8 per pixel), clamped every frame by updateCamera.
     */
    public static int[] camera = new int[2];
    /**
     * Entries 2 and 3 are the half-view sizes in units, used as the camera's lower clamp and for
     * culling. Entries 4 and 5 offset the background buffer window.
     */
    public static int[] viewExtents = new int[6];
    /**
     * Camera clamp used while aiming, as min x, min y, max x, max y; it is set when control passes
     * to the second character.
     */
    private static int[] aimCameraBounds = new int[4];
    /**
     * Crosshair clamp, as min x, min y, max x, max y, applied in the aiming branch of update.
     */
    private static int[] aimBounds = new int[4];
    /**
     * Entries 2 and 3 give the reach around the camera within which spawn records are placed and
     * spawned nodes stay alive.
     */
    public static int[] viewRange = new int[4];
    /**
     * Largest camera centre that keeps the view inside the map; set by loadLevel.
     */
    private static int[] cameraMax = new int[2];
    public static int cameraTarget;
    /**
     * Positions use 3 fractional bits, so 8 units make a pixel. A 32-pixel tile is 1 <<
     * worldShift = 256 units.
     */
    public static int shiftBits = 3;
    /**
     * With 5 bits, tiles are 32 pixels wide, so pixel >> 5 is a tile column; in units with 3
     * fraction bits, unit >> 8 (worldShift) gives the same column.
     */
    private static int tileShift = 5;
    public static int worldShift = 8;
    public static int tileSize = 32;
    /**
     * Three tiles in units: 3 * 32 << 3 = 768. This is the reach of the aim camera around the
     * second character.
     */
    private static int aimRange = 3 * tileSize << shiftBits;
    /**
     * Game flag bits, set and cleared by triggers, events and cheats. prevFlags is the value
     * updateDependencies last handled, and flagChanges is the XOR of the two during that pass.
     */
    public static int flags;
    public static int prevFlags;
    private static int flagChanges;
    /**
     * Slot layout of actors: 0 to 47 hold plain nodes, actorStart (48) to 95 hold actors, and
     * effectIndex (96) to 111 hold particle systems.
     */
    private static int actorStart = 48;
    public static int effectIndex = 96;
    public static GameNode[] actors = new GameNode[112];
    /**
     * Identity order over all 112 slots; updateScene runs only while it is set.
     */
    private static int[] nodeOrder;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Tile map, stored row-major at x + y * mapWidth. The low 7 bits are the tile number (0 is
     * empty), bit 0x80 is the solid bit, and the high byte holds the overlay tile that
     * collapseTile swaps in.
     */
    public static short[] map;
    /**
     * Width in units, counted per block of 32 or 16 columns; see loadLevel.
     */
    public static int worldSize;
    /**
     * Fill colour per world for empty tiles in the background buffer, as 0xRRGGBB ints indexed by
     * world.
     */
    private static int[] backgroundColors = {14204599, 0, 0, 5541494, 15896110, 0};
    public static Sprite tileSet;
    public static Sprite dialogSprite;
    public static Sprite hudSprite;
    public static Sprite overlaySprite;
    private static int spawnNodeCount;
    /**
     * Spawn records, 12 ints each: state (1 waiting, 3 or 2 once placed), trigger id, class (1
     * actor, 0 node), type byte, x, y, action word (also read as the spawn condition), mask, an
     * extra word, then three byte values.
     */
    public static int[] spawnNodes = null;
    /**
     * Scratch record for map actors, rewritten for each record read.
     */
    private static int[] nodeRecord = new int[12];
    /**
     * Offset of the active trigger's record, or -1 when none is active. activeTriggerId holds its
     * id, which protects nodes carrying that id from off-screen expiry.
     */
    private static int activeTriggerOffset;
    private static int activeTriggerId;
    /**
     * Round-robin index of the one trigger tested this frame, running over triggerCount records.
     */
    private static int triggerCursor;
    private static int triggerCount;
    /**
     * Trigger records, 13 ints each: state (0 armed), id, two bytes, x, y, width, height,
     * condition, mask, bits to set on entry, offset of the first spawn record, and spawn count.
     */
    private static int[] triggers = null;
    /**
     * Asks the next updateScene to sort the actor slots.
     */
    public static boolean sortPending = false;
    private static int eventCount;
    /**
     * Event records, 7 ints each: type (0 level start, 1 flag change, 2 filtered on field 4),
     * action, two arguments, condition, mask and flag bits.
     */
    public static int[] events = null;
    /**
     * One row per actor type. Column 0 goes to attributes[15], 1 to [18], 2 to [22], 3 to [19], 4
     * to [20], 5 to [21], 6 to [12] (the off-screen expiry limit), and 7 to [1] (behaviour bits,
     * where bit value 1 marks a colliding actor).
     */
    private static int[][] actorSetup = {{6, 252, 64, 192, 160, 204, 160, 61193}, {6, 252, 64, 192, 160, 204, 160, 93961},
            {6, 248, 64, 192, 160, 204, 160, 32013}, {6, 240, 64, 192, 160, 204, 160, 32013},
            {6, 248, 64, 192, 160, 204, 160, 32013}, {6, 248, 64, 192, 160, 204, 160, 32013},
            {6, 252, 64, 192, 160, 204, 160, 2829}, {6, 252, 64, 192, 160, 204, 160, 2829},
            {6, 248, 64, 192, 160, 204, 160, 265}, {6, 248, 64, 192, 160, 204, 160, 32009},
            {6, 248, 64, 192, 160, 204, 160, 11529}, {6, 248, 64, 192, 160, 204, 160, 256},
            {6, 252, 64, 192, 160, 204, 160, 769}, {6, 252, 64, 192, 160, 204, 160, 769},
            {6, 248, 64, 192, 160, 204, 160, 257}, {6, 248, 64, 192, 160, 204, 160, 257},
            {6, 248, 64, 192, 160, 204, 160, 265}, {6, 248, 64, 192, 160, 204, 160, 257},
            {6, 248, 64, 192, 160, 204, 160, 2825}, {6, 248, 64, 192, 160, 204, 160, 12041},
            {6, 248, 64, 192, 160, 204, 160, 12041}, {6, 248, 64, 192, 160, 204, 160, 2825},
            {6, 248, 64, 192, 160, 204, 160, 3841}, {6, 248, 64, 192, 160, 204, 160, 3841},
            {6, 248, 64, 192, 160, 204, 160, 3841}, {6, 248, 64, 192, 160, 204, 160, 3841},
            {6, 248, 64, 192, 160, 204, 160, 3841}, {6, 248, 64, 192, 160, 204, 160, 3841},
            {6, 248, 64, 192, 160, 204, 160, 3841}, {6, 248, 64, 192, 160, 204, 160, 3841},
            {6, 248, 64, 192, 160, 204, 160, 3841}, {6, 248, 64, 192, 160, 204, 160, 3841},
            {6, 248, 64, 192, 160, 204, 160, 3841}, {6, 248, 64, 192, 160, 204, 160, 3841},
            {6, 248, 64, 192, 160, 204, 160, 3841}, {6, 248, 64, 192, 160, 204, 160, 3841}};
    /**
     * Plain node setup, 3 ints per type: expiry limit (attributes[12]), lifetime (attributes[14])
     * and behaviour bits (attributes[1]).
     */
    private static int[] nodeSetup = {32, 16, 1, 0, 32, 9, 0, 32, 9, 32, 16, 1, 0, 32, 9, 0, 32, 9, 32, 16, 1, 0, 32, 9, 0,
            32, 9, 32, 16, 1, 32, 16, 1, 0, 32, 9, 0, 32, 9, 32, 16, 1, 0, 32, 9, 0, 32, 9, 32, 16, 1, 0, 32, 9, 0, 32, 9,
            32, 16, 1};
    /**
     * Eight values indexed by event action 3, cleared on each level load and by action 6.
     */
    public static int[] timers = new int[8];
    public static boolean messageClosing;
    public static boolean messageActive;
    /**
     * Message opacity, from 0 to 256 in steps of 16.
     */
    public static int messageAlpha;
    public static int messageType;
    public static int messageGroup;
    /**
     * Start of the current page pair in the dialog row; the text sits at index messagePage + 1.
     */
    public static int messagePage;
    public static int[] messageChars;
    public static int[] messageLines;
    private static int messageHeight;
    public static int messageWidth;
    public static int messageMargin;
    /**
     * Scroll offsets in 1/256 pixel. messageScroll eases towards messageScrollTarget, which stays
     * between 0 and messageScrollMax.
     */
    public static int messageScroll;
    private static int messageScrollTarget;
    private static int messageScrollMax;
    public static boolean gameCompleted = false;
    /**
     * Call count of the current collapse chain, and the tile saved to continue it on a later
     * frame; (0, 0) means nothing is saved.
     */
    private static int collapseDepth = 0;
    private static int[] pendingCollapse = new int[2];
    /**
     * The HUD's sizes, set from the screen height on each entry to the game (createNodes): the
     * splash loads this class before the screen size is known.
     */
    static int UNIT;
    static int UNIT_TWO_THIRDS;
    static int UNIT_QUARTER;
    /**
     * Filled by unpackData with decimal strings of 20 ints from the payload, then each is
     * rewritten once by decodeString during the splash paints. The key checks hash these strings.
     */
    private static String[] checkStrings = new String[20];
    /**
     * Encrypted block read by decryptData: a first byte that must equal keyIndex, seven more
     * header bytes, then data ending in a 20-byte check.
     */
    private static byte[] protectedData = {
            2, 38, 127, 20, 47, -18, -113, -113, 85, -104, -58, -28, -118, -63, -98, -78, 47, -27, 75, 123,
            -1, 3, -84, 79, -98, -52, -96, 115, 35, 5, 52, 49, -27, 77, 90, 75, 53, 60, -57, 72,
            -115, 19, 53, 65, -65, 42, -67, 73, 54, -125, 8, 11, 15, 64, -78, -122, -105, 98, -18, -122,
            98, -57, 71, 96, 49, -10, 55, 4, 93, -39, -102, -42, 57, 91, -113, -112, -62, 112, -76, -43,
            55, -47, -115, 22, -51, 18, 108, 56, -109, -16, 0, 107, -10, 51, -54, -105, 16, -107, 85, 43,
            104, -76, 35, 112, -88, -19, 105, -116, 61, -7, 24, 80, -83, -1, 14, -2, -71, 39, -14, -35,
            -111, 52, 67, 124, 4, 54, -79, -62, -2, 110, 84, 19, -83, 35, 28, 103, -27, -94, -6, -27,
            57, -39, -118, 27, 118, -88, -22, -113, 22, -93, 126, -37, 25, 84, 72, 56, 92, 58, 66, 114,
            -67, -26, 21, 95, -55, -99, -41, 55, 88, -72, -95, 89, -63, -111, 29, 86, 74, 3, -126, 24,
            -103, -108, 87, 103, -121, -58, 124, -46, -48, -78, -54, 54, 59, -42, 91, 92, 73, -123, 49, 47,
            -17, -30, -68, -7, -23, 17, -121, 105, -110, 44, -42, 126, -113, 10, -14, -10, -44, 39, -106, 0,
            -6, 58, 23, 78, 63, 113, -6, 19, -22, -74, -10, 111, 27, 41, 113, -69, 99, -35, -64, -28,
            -64, -102, -49, -55, -1, -29, -79, -116, -87, -26, 114, 57, 47, -77, -80, -39, -96, -100, 78, -18,
            -34, -25, 66, 43, 32, -117, -44, -30, 59, 28, -100, 91, -127, 36, -110, 71, -90, -82, 19, -39,
            56, 85, -29, 86, 36, -67, 96, 85, -49, 105, -106, -48, 97, 7, -43, -13, 78, -95, 116, 45,
            -115, -107, -98, -124, -99, 120, 76, 69, 32, -8, 38, -50, -115, -97, 50, -9, -110, 113, -44, -34,
            87, 105, 78, 120, -103, 89, -93, 20, 64, 65, -101, -15, -24, 107, 113, 51, -101, 55, -70, 61,
            -37, -114, -110, 27, 84, 72, 69, -1, 41, 2, -126, 27, -110, -25, 11, -104, -106, -18, 112, 39,
            7, 39, -20, 11, 35, -61, -69, -100, 10, 29, 7, -12, 22, 1, -87, 12, 9, -10, -1, -23,
            81, 112, 38, -26, 6, 16, -64, -11, -22, -126, 22, -11, -92, 102, -43, -16, 36, 7, 19, -78,
            -62, -75, -29, 39, -113, 69, -42, 72, -65, -127, 22, -125, 26, 50, -1, -101, -116, -69, -49, 89,
            127, -60, 77, 37, -45, 74, 3, 54, 98, -96, -20, -58, -39, 18, -57, 29, -122, -110, -125, -95,
            -8, -35, -125, 126, 63, 52, 80, -46, -106, 27, -38, 109, -66, -52, 126, 108, -106, -93, 66, 87,
            -98, -128, -56, -101, -41, -88, 58, -67, -74, 95, -108, -27, 105, 29, 37, 44, -6, 112, 51, -127,
            97, 99, -82, -8, -53, 106, 69, 118, 31, -30, 46, 22, -114, 23, 20, 76, 100, 64, 45, 75,
            16, 18, 44, 6, -123, -18, 59, -123, 123, 86, 21, 124, -26, -114, -93, -97, -89, -3, 13};

    private int paintCount = 0;

    /**
     * Splash pacing: one repaint every 64 ms until elapsedMs reaches 2048.
     */
    private int frameDelay;

    private long targetElapsed;

    /**
     * Splash time counted in frame steps. It starts at 0 and rises by 64 until it reaches
     * targetElapsed, so after the splash it stays at exactly 2048; the key checks subtract it from
     * their hashes.
     */
    private static long elapsedMs;

    private static MIDlet midlet;

    private Image splashImage;

    private byte keyIndex = 2;

    /**
     * RC4 permutation and its two running indices, kept between rc4Crypt calls.
     */
    private final byte[] rc4State = new byte[256];

    private int rc4I;

    private int rc4J;

    /**
     * SHA-1 state: five chaining words, a processed-bit count, a 64-byte block buffer and the
     * 80-word schedule.
     */
    private int digestH0;

    private int digestH1;

    private int digestH2;

    private int digestH3;

    private int digestH4;

    private long digestBits;

    private int digestBufLen;

    private byte[] digestBuffer;

    private int[] digestWords;

    /**
     * 0 during the splash and 1 once run() has finished it; currentTime and paint both switch on
     * this value.
     */
    private static int runState = 0;

    /**
     * Expected values for the key checks. Each is compared with hashString of one checkStrings
     * entry less elapsedMs: A and G use entries 1 and 19, and B, C, D, E and F use entries 2, 3,
     * 4, 5 and 7.
     */
    private static long licenseKeyA = -531976851;

    private static int licenseKeyB = -93731927;

    private static long licenseKeyC = -2053446855;

    private static int licenseKeyD = 440077889;

    private static long licenseKeyE = 987902690;

    private static long licenseKeyF = -136150828;

    private static long licenseKeyG = -531976851;

    static {
        int[] altBackgroundColors = {14922881, 0, 0, 10802622, 6720054, 0};
        int[] shadeColors = {5149852, 4937412, 9849540, 2828651, 1580608, 3103356};
    }

    public KGame() {
    }

    /**
     * Advances one frame of the current state. The whole frame is skipped unless key check A
     * matches.
     */
    public static void update() {
        if (licenseKeyA != hashString(checkStrings[1]) - elapsedMs) {
            return;
        }
        // A requested state is adopted only when its entry condition holds; until then nextState
        // just waits. Play (0) waits for the menu transition to end and for any message to fade
        // fully out, pause (2) is taken at once, and other states wait only for the transition.
        if (state != nextState) {
            switch (nextState) {
                case 0:
                    if (MenuScreen.transitionLevel == 0 && messageAlpha == 0) {
                        state = nextState;
                    }
                    break;
                case 2:
                    state = nextState;
                    break;
                default:
                    if (MenuScreen.transitionLevel == 0) {
                        state = nextState;
                    }
                    break;
            }
        }
        switch (state) {
            case 0:
                // On the first play frame after another state, the clock baseline is taken here,
                // so the stall test below sees a gap of zero.
                if (lastFrameTime == -1L) {
                    lastFrameTime = currentTime();
                }
                // A gap of more than 3000 ms between play updates is handed to GameState.pauseAll.
                // Other states reset lastFrameTime to -1 so that time spent there is not counted
                // as a stall.
                if (currentTime() - lastFrameTime > 3000L) {
                    System.out.println(" time : " + (currentTime() - lastFrameTime));
                    GameState.pauseAll();
                }
                lastFrameTime = currentTime();
                // Fade-in removes an eighth of what is left each frame, never less than 1, so it
                // eases and still ends. From 100, the steps are 12, 11, 9 and so on, down to
                // single steps until fadeLevel is 0 or below.
                if (fadingIn) {
                    int step;
                    if ((step = fadeLevel >> 3) < 1) {
                        step = 1;
                    }
                    if ((fadeLevel -= step) <= 0) {
                        fadingIn = false;
                    }
                }
                // Music is stopped on a fade-out frame that begins with fadeLevel equal to
                // centerY; world 2, level 2 also stops player 0 at that point.
                if (fadingOut) {
                    if (fadeLevel == GameState.centerY) {
                        if (world == 2 && level == 2) {
                            GameState.stopPlayer(0);
                        }
                        GameState.stopMusic(false);
                        System.out.println("stop muzak!");
                    }
                    int step;
                    // The step is an eighth of the remaining gap, never under 1. With centerY 160,
                    // fadeLevel goes 0, 20, 37, 52 and so on, then by single steps, so it always
                    // lands at or past centerY.
                    if ((step = GameState.centerY - fadeLevel >> 3) < 1) {
                        step = 1;
                    }
                    fadeLevel += step;
                    // In world 2, once the fade passes half of centerY, sound 2 is started on each
                    // frame where isSoundBlocked reports it free.
                    if (world == 2 && fadeLevel >= GameState.centerY >> 1 && !GameState.isSoundBlocked(false, 2)) {
                        GameState.startPlayer(2, false, false);
                        System.out.println("play shot!");
                    }
                    // The level is switched only when the fade reaches halfHeight. After the last
                    // world, nextLevel sets gameCompleted and loads no level, and the return skips
                    // the rest of the frame.
                    if (fadeLevel >= GameState.centerY) {
                        fadingOut = false;
                        nextLevel();
                        if (gameCompleted) {
                            return;
                        }
                    }
                }
                // Play logic is skipped while a menu transition runs (unless the level is just
                // starting), when world has run past the table, or on a frameSkip frame. frameSkip
                // clears only on a frame whose counter is a multiple of 5, so a skip lasts one to
                // five frames.
                if (MenuScreen.transitionLevel != 0 && !levelStarting || world >= levelsPerWorld.length || frameSkip) {
                    if (GameState.frameCounter % 5 == 0) {
                        frameSkip = false;
                    }
                } else {
                    // Level-start events (type 0) run once, on the first frame the play logic runs
                    // after loadLevel; the flag is then dropped so they do not repeat.
                    if (levelStarting) {
                        runEvents(0, 0);
                        levelStarting = false;
                    }
                    int[] cameraSnapshot = {camera[0], camera[1]};
                    // Key bit 64 pauses play: both music channels stop, and setPaused switches to
                    // state 2 and the pause menu.
                    if (FontRenderer.isPressed(64)) {
                        GameState.stopMusic(true);
                        GameState.stopMusic(false);
                        setPaused(true);
                    }
                    // The hero's own controls apply only while the character at kaneIndex is
                    // active and the hero is not in state 11. Otherwise, with a hero present, the
                    // keys steer the crosshair.
                    if (activeCharacter == kaneIndex && !((GameActor) actors[heroIndex]).isInState(11)) {
                        if (heroIndex != -1) {
                            // Key masks are bit sets read from FontRenderer. 8194 joins the bit
                            // the cheat entry reads as digit 6 with bit 2, and 2049 joins the
                            // digit 4 bit with bit 1. Each frame one is held on the ground,
                            // attributes[36] counts up; 32776 resets it, and it later picks jump
                            // state 5 or 6.
                            if (FontRenderer.isHeld(8194) && ((GameActor) actors[heroIndex]).onGround
                                    && !((GameActor) actors[heroIndex]).isInState(9)
                                    && !((GameActor) actors[heroIndex]).isInState(10)) {
                                ((GameActor) actors[heroIndex]).attributes[36]++;
                                // The change to timers[0] depends on the state. Outside states 1,
                                // 13, 2 and 3 the hero enters state 1 and timers[0] moves by 32;
                                // in 2 or 3 it moves by 1 only; in 1 or 13 it moves by 32 with no
                                // state change.
                                if (!((GameActor) actors[heroIndex]).isInState(1)
                                        && !((GameActor) actors[heroIndex]).isInState(13)) {
                                    if (!((GameActor) actors[heroIndex]).isInState(2)
                                            && !((GameActor) actors[heroIndex]).isInState(3)) {
                                        ((GameActor) actors[heroIndex]).setAnimState(1);
                                        actors[heroIndex].timers[0] += 32;
                                    } else if (((GameActor) actors[heroIndex]).isInState(2)
                                            || ((GameActor) actors[heroIndex]).isInState(3)) {
                                        actors[heroIndex].timers[0]++;
                                    }
                                } else {
                                    actors[heroIndex].timers[0] += 32;
                                }
                            }
                            if (FontRenderer.isHeld(2049) && ((GameActor) actors[heroIndex]).onGround
                                    && !((GameActor) actors[heroIndex]).isInState(9)
                                    && !((GameActor) actors[heroIndex]).isInState(10)) {
                                ((GameActor) actors[heroIndex]).attributes[36]++;
                                // Same rules as the block above, with timers[0] moved the other
                                // way.
                                if (!((GameActor) actors[heroIndex]).isInState(1)
                                        && !((GameActor) actors[heroIndex]).isInState(13)) {
                                    if (!((GameActor) actors[heroIndex]).isInState(2)
                                            && !((GameActor) actors[heroIndex]).isInState(3)) {
                                        ((GameActor) actors[heroIndex]).setAnimState(1);
                                        actors[heroIndex].timers[0] -= 32;
                                    } else if (((GameActor) actors[heroIndex]).isInState(2)
                                            || ((GameActor) actors[heroIndex]).isInState(3)) {
                                        actors[heroIndex].timers[0]--;
                                    }
                                } else {
                                    actors[heroIndex].timers[0] -= 32;
                                }
                            }
                            // The sign of timers[0] sets bit 8 of attributes[2] and the camera
                            // lead. Positive clears the bit and selects mode 1 (+288 units);
                            // negative sets it and selects mode 0 (-288). Zero leaves both
                            // unchanged.
                            if (((GameActor) actors[heroIndex]).timers[0] > 0) {
                                ((GameActor) actors[heroIndex]).attributes[2] &= ~8;
                                cameraMode = 1;
                            } else if (((GameActor) actors[heroIndex]).timers[0] < 0) {
                                ((GameActor) actors[heroIndex]).attributes[2] |= 8;
                                cameraMode = 0;
                            }
                            // 32776 joins the digit 8 bit with bit 8. Held outside states 9, 10, 6
                            // and 5, it zeroes the move counter and takes the first case that
                            // fits: a blocking tile at y plus 50 pixels starts state 12, state 7
                            // raises timers[1] by 20, and otherwise state 2 is set unless the hero
                            // is in 3, 18, 20 or 12.
                            if (FontRenderer.isHeld(32776) && !((GameActor) actors[heroIndex]).isInState(9)
                                    && !((GameActor) actors[heroIndex]).isInState(10)
                                    && !((GameActor) actors[heroIndex]).isInState(6)
                                    && !((GameActor) actors[heroIndex]).isInState(5)) {
                                ((GameActor) actors[heroIndex]).attributes[36] = 0;
                                if (GameActor.isBlockedAbove(actors[heroIndex].position[0], actors[heroIndex].position[1] + (50 << shiftBits))
                                        && !((GameActor) actors[heroIndex]).isInState(7)
                                        && !((GameActor) actors[heroIndex]).isInState(12)) {
                                    ((GameActor) actors[heroIndex]).setAnimState(12);
                                    cameraMode = 4;
                                } else if (((GameActor) actors[heroIndex]).isInState(7)
                                        && !((GameActor) actors[heroIndex]).isInState(12)) {
                                    actors[heroIndex].timers[1] += 20;
                                    cameraMode = 4;
                                } else if (!((GameActor) actors[heroIndex]).isInState(3)
                                        && !((GameActor) actors[heroIndex]).isInState(18)
                                        && !((GameActor) actors[heroIndex]).isInState(20)
                                        && !((GameActor) actors[heroIndex]).isInState(12)) {
                                    ((GameActor) actors[heroIndex]).setAnimState(2);
                                }
                            } else if (!((GameActor) actors[heroIndex]).isInState(2)
                                    && !((GameActor) actors[heroIndex]).isInState(4)
                                    && !((GameActor) actors[heroIndex]).isInState(3)) {
                                // Reached when 32776 is not held and the hero is outside 2, 4 and
                                // 3. The hero drops to state 8 only when on the ground, with
                                // timers[0] at zero and none of the other listed states active.
                                if (((GameActor) actors[heroIndex]).onGround
                                        && !((GameActor) actors[heroIndex]).isInState(20)
                                        && !((GameActor) actors[heroIndex]).isInState(18)
                                        && !((GameActor) actors[heroIndex]).isInState(3)
                                        && actors[heroIndex].timers[0] == 0
                                        && !((GameActor) actors[heroIndex]).isInState(9)
                                        && !((GameActor) actors[heroIndex]).isInState(10)
                                        && !((GameActor) actors[heroIndex]).isInState(12)) {
                                    ((GameActor) actors[heroIndex]).setAnimState(8);
                                }
                            } else if (!((GameActor) actors[heroIndex]).isInState(20)
                                    && !((GameActor) actors[heroIndex]).isInState(18)
                                    && !((GameActor) actors[heroIndex]).isInState(3)
                                    && !((GameActor) actors[heroIndex]).isInState(9)
                                    && !((GameActor) actors[heroIndex]).isInState(10)
                                    && !((GameActor) actors[heroIndex]).isInState(12)
                                    && !((GameActor) actors[heroIndex]).isInState(2)
                                    && !((GameActor) actors[heroIndex]).isInState(5)) {
                                ((GameActor) actors[heroIndex]).setAnimState(4);
                            }
                            // 516 joins the digit 2 bit with bit 4. Held outside 9 and 10, it
                            // takes the first case that fits: attributes[26] equal to 2 gives
                            // state 4; a blocking tile at the position gives state 7, lowers
                            // timers[1] and calls snapToWall; on the ground it starts a jump;
                            // state 7 moves to 12; state 12 stays. The cases with state 7 or 12
                            // select camera mode 4.
                            if (FontRenderer.isHeld(516) && !((GameActor) actors[heroIndex]).isInState(9)
                                    && !((GameActor) actors[heroIndex]).isInState(10)) {
                                if (actors[heroIndex].attributes[26] == 2) {
                                    ((GameActor) actors[heroIndex]).setAnimState(4);
                                } else if (GameActor.isBlockedAbove(actors[heroIndex].position[0], actors[heroIndex].position[1])
                                        && !((GameActor) actors[heroIndex]).isInState(12)) {
                                    ((GameActor) actors[heroIndex]).setAnimState(7);
                                    actors[heroIndex].timers[1] -= 20;
                                    ((GameActor) actors[heroIndex]).snapToWall(ladderTile);
                                    cameraMode = 4;
                                } else if (!((GameActor) actors[heroIndex]).isInState(2)
                                        && !((GameActor) actors[heroIndex]).isInState(5)
                                        && ((GameActor) actors[heroIndex]).onGround
                                        && !((GameActor) actors[heroIndex]).isInState(7)
                                        && !((GameActor) actors[heroIndex]).isInState(12)) {
                                    // A jump after fewer than two counted moving frames uses state
                                    // 5, otherwise state 6. A jump from standstill reads 0 and
                                    // takes 5; one after three moving frames reads 3 and takes 6.
                                    if (((GameActor) actors[heroIndex]).attributes[36] < 2) {
                                        ((GameActor) actors[heroIndex]).setAnimState(5);
                                        ((GameActor) actors[heroIndex]).jumpRequested = true;
                                    } else {
                                        ((GameActor) actors[heroIndex]).setAnimState(6);
                                        ((GameActor) actors[heroIndex]).jumpRequested = true;
                                    }
                                } else if (((GameActor) actors[heroIndex]).isInState(7)
                                        && !((GameActor) actors[heroIndex]).isInState(12)) {
                                    ((GameActor) actors[heroIndex]).setAnimState(12);
                                    ((GameActor) actors[heroIndex]).playSequence(((GameActor) actors[heroIndex]).attributes[26], 1, true);
                                    actors[heroIndex].timers[1] -= 20;
                                    cameraMode = 4;
                                } else if (((GameActor) actors[heroIndex]).isInState(12)) {
                                    ((GameActor) actors[heroIndex]).setAnimState(12);
                                    cameraMode = 4;
                                }
                            }
                            // Bits 256 and 1024 (digits 1 and 3) start a jump from the ground with
                            // a horizontal push of -64 or +64. jumpRequested stops a second start
                            // while the first is pending.
                            if (FontRenderer.isHeld(256) && ((GameActor) actors[heroIndex]).onGround
                                    && !((GameActor) actors[heroIndex]).jumpRequested) {
                                ((GameActor) actors[heroIndex]).setAnimState(6);
                                ((GameActor) actors[heroIndex]).jumpRequested = true;
                                ((GameActor) actors[heroIndex]).pendingVelocityX = -64;
                                actors[heroIndex].playSequence(actors[heroIndex].attributes[26], 1, true);
                            }
                            if (FontRenderer.isHeld(1024) && ((GameActor) actors[heroIndex]).onGround
                                    && !((GameActor) actors[heroIndex]).jumpRequested) {
                                ((GameActor) actors[heroIndex]).setAnimState(6);
                                ((GameActor) actors[heroIndex]).jumpRequested = true;
                                ((GameActor) actors[heroIndex]).pendingVelocityX = 64;
                                actors[heroIndex].playSequence(actors[heroIndex].attributes[26], 1, true);
                            }
                            // 4112 joins the digit 5 bit with bit 16. A press while overlapping a
                            // switch node whose attributes[34] is 0 uses that switch, and
                            // switchUsed stops the same press from also firing this frame.
                            int switchUsed = 0;
                            int switchIndex;
                            if (FontRenderer.isPressed(4112) && (switchIndex = findSwitch(actors[heroIndex], 14)) != -1) {
                                actors[switchIndex].useSwitch();
                                switchUsed = 1;
                            }
                            // Holding 4112 fires. The resulting state depends on attributes[28],
                            // the entry chosen in state 4: entry 1 maps to 16, 15 or 18, entry 3
                            // to 19 or 20, and any other to 13, 0 or 3. Which of these applies
                            // depends on whether the hero is in state 1, idle, or already firing.
                            if (FontRenderer.isHeld(4112) && switchUsed == 0 && !((GameActor) actors[heroIndex]).isInState(9)
                                    && !((GameActor) actors[heroIndex]).isInState(10)
                                    && !((GameActor) actors[heroIndex]).isInState(7)
                                    && !((GameActor) actors[heroIndex]).isInState(12)
                                    && !((GameActor) actors[heroIndex]).isInState(21)) {
                                if (!((GameActor) actors[heroIndex]).isInState(2)
                                        && !((GameActor) actors[heroIndex]).isInState(3)
                                        && !((GameActor) actors[heroIndex]).isInState(20)
                                        && !((GameActor) actors[heroIndex]).isInState(18)) {
                                    if (((GameActor) actors[heroIndex]).isInState(1)) {
                                        if (((GameActor) actors[heroIndex]).attributes[28] < 3) {
                                            if (((GameActor) actors[heroIndex]).attributes[28] == 1) {
                                                ((GameActor) actors[heroIndex]).setAnimState(16);
                                            } else {
                                                ((GameActor) actors[heroIndex]).setAnimState(13);
                                            }
                                        } else {
                                            if (((GameActor) actors[heroIndex]).attributes[28] == 3) {
                                                ((GameActor) actors[heroIndex]).setAnimState(19);
                                            } else {
                                                ((GameActor) actors[heroIndex]).setAnimState(0);
                                            }
                                            ((GameActor) actors[heroIndex]).timers[0] = 0;
                                        }
                                    } else if (!((GameActor) actors[heroIndex]).isInState(2)
                                            && !((GameActor) actors[heroIndex]).isInState(13)
                                            && !((GameActor) actors[heroIndex]).isInState(16)
                                            && !((GameActor) actors[heroIndex]).isInState(3)
                                            && !((GameActor) actors[heroIndex]).isInState(18)
                                            && !((GameActor) actors[heroIndex]).isInState(20)) {
                                        if (((GameActor) actors[heroIndex]).attributes[28] == 3) {
                                            ((GameActor) actors[heroIndex]).setAnimState(19);
                                        } else if (((GameActor) actors[heroIndex]).attributes[28] == 1) {
                                            ((GameActor) actors[heroIndex]).setAnimState(15);
                                        } else {
                                            ((GameActor) actors[heroIndex]).setAnimState(0);
                                        }
                                    }
                                } else if (((GameActor) actors[heroIndex]).attributes[28] == 3) {
                                    ((GameActor) actors[heroIndex]).setAnimState(20);
                                } else if (((GameActor) actors[heroIndex]).attributes[28] == 1) {
                                    ((GameActor) actors[heroIndex]).setAnimState(18);
                                } else {
                                    ((GameActor) actors[heroIndex]).setAnimState(3);
                                }
                                // weaponCycle counts firing frames and wraps at the number of
                                // 7-int records in the first EFFECT_DATA row; with a 28-int row it
                                // runs 0, 1, 2, 3, 0.
                                if (++weaponCycle >= ParticleSystem.EFFECT_DATA[0].length / 7) {
                                    weaponCycle = 0;
                                }
                            } else if (!((GameActor) actors[heroIndex]).isInState(13)
                                    && !((GameActor) actors[heroIndex]).isInState(16)) {
                                // With 4112 released and the hero outside 13 and 16, a firing
                                // state (3, 18 or 20) is ended through setActionState(2, true).
                                if (((GameActor) actors[heroIndex]).isInState(3)
                                        || ((GameActor) actors[heroIndex]).isInState(20)
                                        || ((GameActor) actors[heroIndex]).isInState(18)) {
                                    ((GameActor) actors[heroIndex]).setActionState(2, true);
                                }
                            } else {
                                // Reached with 4112 released while the hero is in 13 or 16. An
                                // actor of type 0 returns to state 1, but only when checkFailedA
                                // reports a match.
                                GameActor hero = (GameActor) actors[heroIndex];
                                if (!checkFailedA()) {
                                    switch (hero.attributes[0]) {
                                        case 0:
                                            hero.setAnimState(1);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // switch control to the second character and aim with the crosshair
                            if (FontRenderer.isPressed(262144) && !((GameActor) actors[lynchIndex]).isInState(4)
                                    && ((GameActor) actors[lynchIndex]).onGround) {
                                ((GameActor) actors[heroIndex]).setActionState(8, false);
                                ((GameActor) actors[heroIndex]).playSequence(((GameActor) actors[heroIndex]).attributes[26], 1, false);
                                actors[heroIndex].attributes[30] = -1;
                                ((GameActor) actors[lynchIndex]).setActionState(6, false);
                                ((GameActor) actors[lynchIndex]).playSequence(((GameActor) actors[lynchIndex]).attributes[26], 1, false);
                                ((GameActor) actors[lynchIndex]).timers[0] = 0;
                                ((GameActor) actors[lynchIndex]).timers[1] = 0;
                                ((GameActor) actors[lynchIndex]).attributes[27] = 0;
                                // From here the keys steer the crosshair instead of the hero. The
                                // crosshair (posX, posY) starts 24 pixels above the second
                                // character's position.
                                activeCharacter = lynchIndex;
                                ((GameActor) actors[lynchIndex]).posX = ((GameActor) actors[lynchIndex]).position[0];
                                ((GameActor) actors[lynchIndex]).posY = ((GameActor) actors[lynchIndex]).position[1] - (24 << shiftBits);
                                if (getTileType(((GameActor) actors[lynchIndex]).posX >> worldShift,
                                        ((GameActor) actors[lynchIndex]).posY >> worldShift) == solidTile
                                        || ((GameActor) actors[lynchIndex]).hasFlag(8)) {
                                    ((GameActor) actors[lynchIndex]).posX = ((GameActor) actors[lynchIndex]).position[0];
                                    ((GameActor) actors[lynchIndex]).posY = ((GameActor) actors[lynchIndex]).position[1] - (24 << shiftBits);
                                }
                                // Camera mode 3 follows the crosshair. aimCameraBounds keeps the
                                // camera within aimRange of the character and far enough from the
                                // map edges that the view stays inside. With centerX 88 the lower
                                // x limit is 704 units, and the upper limit is the map width in
                                // units less (88 + 6) << 3 = 752.
                                cameraMode = 3;
                                aimCameraBounds[0] = actors[lynchIndex].position[0] - aimRange;
                                if (aimCameraBounds[0] < 0 + (GameState.centerX << shiftBits)) {
                                    aimCameraBounds[0] = 0 + (GameState.centerX << shiftBits);
                                }
                                aimCameraBounds[1] = actors[lynchIndex].position[1] - aimRange;
                                if (aimCameraBounds[1] < 0 + (GameState.centerY << shiftBits)) {
                                    aimCameraBounds[1] = 0 + (GameState.centerY << shiftBits);
                                }
                                aimCameraBounds[2] = actors[lynchIndex].position[0] + aimRange;
                                if (aimCameraBounds[2] > (mapWidth << worldShift) - (GameState.centerX + 6 << shiftBits)) {
                                    aimCameraBounds[2] = (mapWidth << worldShift) - (GameState.centerX + 6 << shiftBits);
                                }
                                aimCameraBounds[3] = actors[lynchIndex].position[1] + aimRange;
                                if (aimCameraBounds[3] > (mapHeight << worldShift) - (GameState.centerY + 6 << shiftBits)) {
                                    aimCameraBounds[3] = (mapHeight << worldShift) - (GameState.centerY + 6 << shiftBits);
                                }
                                // aimBounds limits the crosshair itself to aimRange plus half a
                                // screen on each side of the character. It never goes below 0, nor
                                // past the map edge less 25 pixels across or 31 pixels down.
                                aimBounds[0] = actors[lynchIndex].position[0] - aimRange - (GameState.centerX << shiftBits);
                                if (aimBounds[0] < 0) {
                                    aimBounds[0] = 0;
                                }
                                aimBounds[1] = actors[lynchIndex].position[1] - aimRange - (GameState.centerY << shiftBits);
                                if (aimBounds[1] < 0) {
                                    aimBounds[1] = 0;
                                }
                                aimBounds[2] = actors[lynchIndex].position[0] + aimRange + (GameState.centerX << shiftBits) - (25 << shiftBits);
                                if (aimBounds[2] > (mapWidth << worldShift) - (25 << shiftBits)) {
                                    aimBounds[2] = (mapWidth << worldShift) - (25 << shiftBits);
                                }
                                aimBounds[3] = actors[lynchIndex].position[1] + aimRange + (GameState.centerY << shiftBits) - (25 << shiftBits);
                                if (aimBounds[3] > (mapHeight << worldShift) - (31 << shiftBits)) {
                                    aimBounds[3] = (mapHeight << worldShift) - (31 << shiftBits);
                                }
                            }
                            // Bit 128 (digit 0) requests state 4, where the entry stored in
                            // attributes[28] is chosen.
                            if (FontRenderer.isPressed(128)) {
                                nextState = 4;
                            }
                        }
                    } else if (heroIndex != -1) {
                        // Crosshair steering: each held direction adds 32 to a velocity component,
                        // and the digit 1, 3, 7 and 9 bits change both components at once. 516 and
                        // 256 both lower velocityY by 32, so holding both lowers it by 64.
                        if (FontRenderer.isHeld(516)) {
                            ((GameActor) actors[lynchIndex]).velocityY -= 32;
                        }
                        if (FontRenderer.isHeld(32776)) {
                            ((GameActor) actors[lynchIndex]).velocityY += 32;
                        }
                        if (FontRenderer.isHeld(2049)) {
                            ((GameActor) actors[lynchIndex]).velocityX -= 32;
                        }
                        if (FontRenderer.isHeld(8194)) {
                            ((GameActor) actors[lynchIndex]).velocityX += 32;
                        }
                        if (FontRenderer.isHeld(256)) {
                            ((GameActor) actors[lynchIndex]).velocityY -= 32;
                            ((GameActor) actors[lynchIndex]).velocityX -= 32;
                        }
                        if (FontRenderer.isHeld(1024)) {
                            ((GameActor) actors[lynchIndex]).velocityY -= 32;
                            ((GameActor) actors[lynchIndex]).velocityX += 32;
                        }
                        if (FontRenderer.isHeld(16384)) {
                            ((GameActor) actors[lynchIndex]).velocityX -= 32;
                            ((GameActor) actors[lynchIndex]).velocityY += 32;
                        }
                        if (FontRenderer.isHeld(65536)) {
                            ((GameActor) actors[lynchIndex]).velocityX += 32;
                            ((GameActor) actors[lynchIndex]).velocityY += 32;
                        }
                        // A moving crosshair is clamped to aimBounds, and its velocity is zeroed
                        // on the side it hits, before move() applies it.
                        if (((GameActor) actors[lynchIndex]).velocityX != 0 || ((GameActor) actors[lynchIndex]).velocityY != 0) {
                            if (aimBounds[0] > ((GameActor) actors[lynchIndex]).posX) {
                                ((GameActor) actors[lynchIndex]).velocityX = 0;
                                ((GameActor) actors[lynchIndex]).posX = aimBounds[0];
                            }
                            if (aimBounds[1] > ((GameActor) actors[lynchIndex]).posY) {
                                ((GameActor) actors[lynchIndex]).velocityY = 0;
                                ((GameActor) actors[lynchIndex]).posY = aimBounds[1];
                            }
                            if (aimBounds[2] < ((GameActor) actors[lynchIndex]).posX) {
                                ((GameActor) actors[lynchIndex]).velocityX = 0;
                                ((GameActor) actors[lynchIndex]).posX = aimBounds[2];
                            }
                            if (aimBounds[3] < ((GameActor) actors[lynchIndex]).posY) {
                                ((GameActor) actors[lynchIndex]).velocityY = 0;
                                ((GameActor) actors[lynchIndex]).posY = aimBounds[3];
                            }
                        }
                        ((GameActor) actors[lynchIndex]).move();
                        GameNode lynch = actors[lynchIndex];
                        GameActor shooter = (GameActor) actors[lynchIndex];
                        // The aim origin sits 48 pixels above the character's position. dy is
                        // taken as origin minus crosshair, so a crosshair higher on screen
                        // (smaller y) gives a positive dy and a positive angle.
                        int originX = shooter.position[0];
                        int originY = shooter.position[1] - (48 << shiftBits);
                        Decimal dx = new Decimal(shooter.posX - originX);
                        Decimal dy = new Decimal(originY - shooter.posY);
                        // aim angle in radians, then turned into one of twelve 30 degree sectors
                        Decimal angle;
                        if (dx.equals(new Decimal(0L))) {
                            if (dy.equals(new Decimal(0L))) {
                                angle = new Decimal(0L);
                            } else if (dy.greaterThan(new Decimal(0L))) {
                                angle = new Decimal(Decimal.PI).divideLong(2L);
                            } else {
                                angle = new Decimal(Decimal.PI).divideLong(2L).multiplyLong(3L);
                            }
                        } else if (dy.equalTo(new Decimal(0L))) {
                            if (dx.greaterThan(new Decimal(0L))) {
                                angle = new Decimal(0L);
                            } else {
                                angle = new Decimal(Decimal.PI);
                            }
                        } else if (dx.isNegative() && dy.isNegative()) {
                            // atan2 gives a negative angle when dy is negative; adding 2π brings
                            // every result into 0 to 2π, so the sector step sees 0 to 360 degrees.
                            angle = Decimal.atan2(dy, dx).add(Decimal.TWO_PI);
                        } else if (!dx.isNegative() && dy.isNegative()) {
                            angle = Decimal.atan2(dy, dx).add(Decimal.TWO_PI);
                        } else {
                            angle = Decimal.atan2(dy, dx);
                        }
                        Decimal degrees;
                        // The angle is turned into degrees, then the Decimal's mantissa is scaled
                        // until its exponent is 0, which drops the fraction. Mantissa 4523 with
                        // exponent -2 (45.23) becomes 452, then 45.
                        long exponent = (degrees = angle.multiplyLong(180L).divide(Decimal.PI)).exponent;
                        long mantissa = degrees.mantissa;
                        while (exponent != 0L) {
                            if (exponent < 0L) {
                                mantissa /= 10L;
                                exponent += 1L;
                                continue;
                            }
                            mantissa *= 10L;
                            exponent -= 1L;
                        }
                        int offset = 0;
                        int sector;
                        // Twelve 30-degree sectors centred on the multiples of 30. 45 degrees
                        // gives (45 + 15) / 30 = 2, 10 gives 0, and 350 gives 12, which is folded
                        // to 11 so the frame stays in 0 to 11.
                        if ((sector = ((int) mantissa + 15) / 30) == 12) {
                            sector = 11;
                        }
                        lynch.frame = sector;
                        // Firing while attributes[27] is 0 or less emits one particle burst near
                        // the crosshair and one 300 units above the character with random spread.
                        // It starts sound 6 if free and sets a 40-frame cooldown, which the next
                        // lines count down.
                        if (FontRenderer.isHeld(4112) && actors[lynchIndex].attributes[27] <= 0) {
                            ((ParticleSystem) actors[effectIndex]).emit(((GameActor) actors[lynchIndex]).posX + 112,
                                    ((GameActor) actors[lynchIndex]).posY + 112, 2, 0, 3, 14, 0, heroIndex);
                            ((ParticleSystem) actors[effectIndex]).emit(actors[lynchIndex].position[0], actors[lynchIndex].position[1] - 300,
                                    Main.random.nextInt() % 32, Main.random.nextInt() % 10, 25, 9, 0, heroIndex);
                            actors[lynchIndex].attributes[27] = 40;
                            if (!GameState.isSoundBlocked(false, 6)) {
                                GameState.startPlayer(6, false, false);
                            }
                        }
                        if (actors[lynchIndex].attributes[27] > 0) {
                            actors[lynchIndex].attributes[27]--;
                        }
                        // Every 18th frame the crosshair velocity gets a random nudge. nextInt() %
                        // 20 lies in -19 to 19, so the drift can go either way.
                        if (GameState.frameCounter % 18 == 0) {
                            ((GameActor) actors[lynchIndex]).velocityX += Main.random.nextInt() % 20;
                            ((GameActor) actors[lynchIndex]).velocityY += Main.random.nextInt() % 20;
                        }
                        // Bit 262144 hands control back. The hero returns to action state 1 and
                        // the second character to 0, the actor at kaneIndex gets the entry chosen
                        // in state 4, and the camera lead follows the hero's facing bit 8.
                        if (FontRenderer.isPressed(262144)) {
                            ((GameActor) actors[heroIndex]).setActionState(1, true);
                            ((GameActor) actors[lynchIndex]).setActionState(0, true);
                            activeCharacter = kaneIndex;
                            System.out.println("change to kane!");
                            actors[kaneIndex].attributes[28] = GameActor.counter;
                            if (((GameActor) actors[kaneIndex]).hasFlag(8)) {
                                cameraMode = 0;
                            } else {
                                cameraMode = 1;
                            }
                        }
                        // While aiming, every digit key press is appended to cheatBuffer. The bits
                        // map to digits as 4096 to 5, 512 to 2, 32768 to 8, 2048 to 4, 8192 to 6,
                        // 256 to 1, 1024 to 3, 16384 to 7, 65536 to 9 and 128 to 0.
                        if (FontRenderer.isPressed(4096)) {
                            cheatBuffer = cheatBuffer + "5";
                        }
                        if (FontRenderer.isPressed(512)) {
                            cheatBuffer = cheatBuffer + "2";
                        }
                        if (FontRenderer.isPressed(32768)) {
                            cheatBuffer = cheatBuffer + "8";
                        }
                        if (FontRenderer.isPressed(2048)) {
                            cheatBuffer = cheatBuffer + "4";
                        }
                        if (FontRenderer.isPressed(8192)) {
                            cheatBuffer = cheatBuffer + "6";
                        }
                        if (FontRenderer.isPressed(256)) {
                            cheatBuffer = cheatBuffer + "1";
                        }
                        if (FontRenderer.isPressed(1024)) {
                            cheatBuffer = cheatBuffer + "3";
                        }
                        if (FontRenderer.isPressed(16384)) {
                            cheatBuffer = cheatBuffer + "7";
                        }
                        if (FontRenderer.isPressed(65536)) {
                            cheatBuffer = cheatBuffer + "9";
                        }
                        if (FontRenderer.isPressed(128)) {
                            cheatBuffer = cheatBuffer + "0";
                        }
                        // Only the last seven digits are kept, so a code matches as soon as its
                        // digits are the latest presses, whatever came before them.
                        if (cheatBuffer.length() > cheatLength) {
                            cheatBuffer = cheatBuffer.substring(1);
                        }
                        // The first two codes subtract 1 << 28 from flags, so updateDependencies
                        // sees a flag change at the end of this frame. The second also sets level
                        // to 20, past every count in levelsPerWorld, so the next nextLevel call
                        // moves on a world. The third sets stateFlags 0 to 4, and the fourth sets
                        // cheatEnabled.
                        if (cheatBuffer.equals(new String("0567580"))) {
                            System.out.println("LOAD NEW LEVEL CHEAT!!!!");
                            flags -= 268435456;
                            cheatBuffer = "";
                        } else if (cheatBuffer.equals(new String("0567960"))) {
                            System.out.println("LOAD NEW WORLD CHEAT!!!!");
                            level = 20;
                            flags -= 268435456;
                            cheatBuffer = "";
                        } else if (cheatBuffer.equals(new String("0254860"))) {
                            GameActor.stateFlags[0] = true;
                            GameActor.stateFlags[1] = true;
                            GameActor.stateFlags[2] = true;
                            GameActor.stateFlags[3] = true;
                            GameActor.stateFlags[4] = true;
                            cheatBuffer = "";
                        } else if (cheatBuffer.equals(new String("0728260"))) {
                            cheatEnabled = true;
                        }
                    }
                    // The camera moves first so that updateScene culls and places nodes against
                    // this frame's view. updateDependencies then handles the flags that triggers
                    // or actors changed during the scene step.
                    updateCamera();
                    updateScene();
                    updateDependencies();
                }
                // Every 100th frame a garbage collection is requested and the thread sleeps 10 ms.
                // Both paths return rather than break, which ends the frame the same way.
                if (GameState.frameCounter % 100 == 0) {
                    System.gc();
                    try {
                        Thread.sleep(10L);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                break;
            case 1:
                lastFrameTime = -1L;
                if (!messageClosing) {
                    // A null messageChars means a new page: its text is encoded, wrapped to
                    // messageWidth and measured once, and the scroll is reset. Type 0 takes
                    // dialogTable text and leaves room for frame 1 of dialogSprite, type 1 takes a
                    // plain string by group, and type 2 takes dialogTable text with a fixed
                    // 40-pixel inset.
                    if (messageChars == null) {
                        FontRenderer.setFontMode(129);
                        switch (messageType) {
                            case 0:
                                // With a screen 176 pixels wide and a dialog frame 40 wide, the
                                // text gets 176 - 70 = 106 pixels and a left margin of 20 + 40 - 8
                                // = 52.
                                messageWidth = GameState.screenWidth - (30 + (dialogSprite == null ? (short) 0 : dialogSprite.getFrame(1)[2]));
                                messageMargin = 20 + (dialogSprite == null ? 0 : dialogSprite.getFrame(1)[2] - 8);
                                messageLines = FontRenderer.wrapText(messageChars = FontRenderer.encodeText(LanguageReader.getString(LanguageReader.dialogTable[messageGroup][messagePage + 1])),
                                        LanguageReader.getString(LanguageReader.dialogTable[messageGroup][messagePage + 1]), messageWidth);
                                break;
                            case 1:
                                messageWidth = GameState.screenWidth - 20;
                                messageMargin = 10;
                                messageLines = FontRenderer.wrapText(messageChars = FontRenderer.encodeText(LanguageReader.getString(0 + messageGroup)),
                                        LanguageReader.getString(0 + messageGroup), messageWidth);
                                break;
                            case 2:
                                messageWidth = GameState.screenWidth - 40;
                                messageMargin = 10;
                                messageLines = FontRenderer.wrapText(messageChars = FontRenderer.encodeText(LanguageReader.getString(LanguageReader.dialogTable[messageGroup][messagePage + 1])),
                                        LanguageReader.getString(LanguageReader.dialogTable[messageGroup][messagePage + 1]), messageWidth);
                                break;
                            default:
                                break;
                        }
                        messageHeight = FontRenderer.getTextHeight(messageLines, 0);
                        messageScroll = 0;
                        messageScrollTarget = 0;
                        // The scroll limit is in 1/256 pixel: the height by which the text exceeds
                        // half the screen less 10 pixels, shifted left by 8. Text 150 high on a
                        // 208-high screen gives (150 - 94) << 8 = 14336. Text that fits gives a
                        // negative value, which is held at 0.
                        if ((messageScrollMax = messageHeight - ((GameState.screenHeight >> 1) - 10) << 8) < 0) {
                            messageScrollMax = 0;
                        }
                    }
                    // Alpha rises by 16 per frame and is capped at 256. Keys are read only from
                    // the frame on which the cap is applied, so a page cannot be skipped while it
                    // is still appearing.
                    if ((messageAlpha += 16) > 256) {
                        messageAlpha = 256;
                        // 4144 (the digit 5 bit with bits 32 and 16) turns the page. Types 0 and 2
                        // step messagePage by 2 while it is below the row length less 2, clearing
                        // the text so the next frame lays out the new page. On the last page, and
                        // for type 1, the message starts closing.
                        if (FontRenderer.isPressed(4144)) {
                            switch (messageType) {
                                case 0:
                                case 2:
                                    if (messagePage < LanguageReader.dialogTable[messageGroup].length - 2) {
                                        messagePage += 2;
                                        messageChars = null;
                                        messageLines = null;
                                        break;
                                    }
                                    messageClosing = true;
                                    break;
                                case 1:
                                    messageClosing = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (FontRenderer.isPressed(64)) {
                            messageClosing = true;
                        }
                    }
                    // Holding 516 or 32776 moves the scroll target by 1024, four pixels per frame
                    // in 1/256-pixel units, held between 0 and messageScrollMax.
                    if (FontRenderer.isHeld(516) && (messageScrollTarget -= 1024) < 0) {
                        messageScrollTarget = 0;
                    }
                    if (FontRenderer.isHeld(32776) && (messageScrollTarget += 1024) >= messageScrollMax) {
                        messageScrollTarget = messageScrollMax;
                    }
                    // messageScroll closes 96/256 of the gap each frame. With the target at 1024
                    // and the scroll at 0, it moves 384, then 240, and so on.
                    messageScroll += (messageScrollTarget - messageScroll) * 96 >> 8;
                } else if ((messageAlpha -= 16) <= 0) {
                    // When the fade-out completes, a story message (type 2) advances storyIndex by
                    // one, the text is dropped, and play is requested.
                    if (2 == messageType) {
                        LanguageReader.storyIndex++;
                    }
                    messageAlpha = 0;
                    messageActive = false;
                    messageChars = null;
                    messageLines = null;
                    nextState = 0;
                }
                cameraMode = 1;
                // falls through
            case 2:
                // Message and pause frames both end here. Each frame the music lock is lifted, the
                // sound frame is closed and both music channels are stopped, and the return skips
                // the rest of update.
                GameState.musicLocked = false;
                GameState.endSoundFrame();
                GameState.stopMusic(true);
                GameState.stopMusic(false);
                return;
            case 4:
                lastFrameTime = -1L;
                // Item selection: the 2049 and 8194 bits move GameActor.counter through
                // stateFlags, wrapping at both ends. 4112 confirms only an entry whose flag is
                // set; it stores that entry in attributes[28] of the actor at kaneIndex and
                // resumes play.
                if (FontRenderer.isHeld(4112) && GameActor.stateFlags[GameActor.counter]) {
                    actors[kaneIndex].attributes[28] = GameActor.counter;
                    nextState = 0;
                }
                if (FontRenderer.isPressed(2049) && ++GameActor.counter > GameActor.stateFlags.length - 1) {
                    GameActor.counter = 0;
                }
                if (FontRenderer.isPressed(8194) && --GameActor.counter < 0) {
                    GameActor.counter = GameActor.stateFlags.length - 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Steps every node for one frame: one trigger test, AI updates, collision pairs, culling and
     * expiry, and any deferred tile collapse. It then runs the periodic actor sort and the sound
     * upkeep.
     */
    private static void updateScene() {
        // Nothing here runs between unloadLevel and createNodes, while actors or nodeOrder are
        // null.
        if (actors != null && nodeOrder != null) {
            actorCount = 0;
            collisionChecks = 0;
            collisionHits = 0;
            // cameraTile is the view's top-left in pixels: the camera centre less the half-extent,
            // shifted down by the 3 fraction bits.
            cameraTile[0] = camera[0] - viewExtents[2] >> shiftBits;
            cameraTile[1] = camera[1] - viewExtents[3] >> shiftBits;
            // Triggers are tested against the actor in slot actorStart; after a sort, that slot
            // holds the lowest type present.
            int[] leadPos = actors[actorStart].position;
            if (triggers != null) {
                // Only one trigger is tested per frame, at triggerCursor, which advances and wraps
                // below. With 20 triggers, each one comes round every 20 frames.
                int offset = triggerCursor * 13;
                if (activeTriggerOffset == -1) {
                    if (triggers[offset] == 0) {
                        int condition = triggers[offset + 8];
                        if (checkCondition(triggers[offset + 9], condition)) {
                            int x = triggers[offset + 4];
                            int y = triggers[offset + 5];
                            int width = triggers[offset + 6];
                            int height = triggers[offset + 7];
                            // Containment is a centre-distance test against half the rectangle. x
                            // 100 with width 200 gives centre 200, so the actor's x must lie
                            // between 100 and 300.
                            if (Math.abs(x + (width >> 1) - leadPos[0]) <= width >> 1
                                    && Math.abs(y + (height >> 1) - leadPos[1]) <= height >> 1) {
                                // A condition high byte of 1 makes entering the trigger set the
                                // bits in its field 10.
                                if ((condition & 0xff00) == 256) {
                                    flags |= triggers[offset + 10];
                                }
                                // While a trigger is active, no other trigger can become active.
                                // Its spawn records are all placed at once (force), and nodes
                                // carrying its id are spared from off-screen expiry below.
                                activeTriggerOffset = offset;
                                activeTriggerId = triggers[offset + 1];
                                activeTrigger = triggerCursor;
                                activateTrigger(offset, true);
                            } else {
                                activeTrigger = -1;
                            }
                        }
                    }
                } else {
                    int x = triggers[activeTriggerOffset + 4];
                    int y = triggers[activeTriggerOffset + 5];
                    int width = triggers[activeTriggerOffset + 6];
                    int height = triggers[activeTriggerOffset + 7];
                    // The active trigger is released as soon as the lead actor leaves its
                    // rectangle.
                    if (Math.abs(x + (width >> 1) - leadPos[0]) > width >> 1 || Math.abs(y + (height >> 1) - leadPos[1]) > height >> 1) {
                        activeTriggerId = -1;
                        activeTriggerOffset = -1;
                    }
                }
                // Any other armed trigger whose rectangle overlaps viewRange around the camera
                // places only those of its records that lie within that range, so spawns appear as
                // the view reaches them.
                if (offset != activeTriggerOffset && triggers[offset] == 0) {
                    int condition = triggers[offset + 8];
                    if (checkCondition(triggers[offset + 9], condition)) {
                        int halfWidth = triggers[offset + 6] >> 1;
                        int halfHeight = triggers[offset + 7] >> 1;
                        int[] center = {triggers[offset + 4] + halfWidth, triggers[offset + 5] + halfHeight};
                        int[] extents = {0, 0, halfWidth, halfHeight};
                        if (FontRenderer.overlaps(camera, viewRange, center, extents)) {
                            activateTrigger(offset, false);
                        }
                    }
                }
                if (++triggerCursor >= triggerCount) {
                    triggerCursor = 0;
                }
            }
            // While the second character is controlled, the loop updates the nodes only on even
            // frames, and that character gets a separate update every frame.
            if (activeCharacter != kaneIndex) {
                if (GameState.frameCounter % 2 == 0) {
                    for (int i = 0; i < actors.length; i++) {
                        if (actors[i] != null) {
                            if (actors[i].attributes != null) {
                                actorCount++;
                            }
                            actors[i].updateAi();
                        }
                    }
                }
                actors[lynchIndex].updateAi();
            } else {
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i] != null && actors[i].attributes != null) {
                        if (actors[i].attributes != null) {
                            actorCount++;
                        }
                        actors[i].updateAi();
                    }
                }
            }
            int kane = kaneIndex;
            // Hero collisions: the actor at kaneIndex is tested against every colliding node in
            // slots 0 to 95. The two must share bits in both maskX and maskY before the damage
            // boxes are compared, and a hit calls interact on both sides.
            for (int i = 0; i < actorStart + 48; i++) {
                if (actors[i] != null && actors[i].attributes != null && (actors[i].attributes[1] & 1) != 0
                        && (actors[kane].maskX & actors[i].maskX) != 0
                        && (actors[kane].maskY & actors[i].maskY) != 0) {
                    collisionChecks++;
                    if (FontRenderer.overlaps(actors[kane].position, actors[kane].damageBox, actors[i].position, actors[i].damageBox)) {
                        collisionHits++;
                        actors[kane].interact(actors[i]);
                        actors[i].interact(actors[kane]);
                    }
                }
            }
            // Actor pairs: each colliding actor after slot actorStart is tested once against every
            // later one, so the 47 slots give at most 47 * 46 / 2 = 1081 box tests per frame.
            // Plain nodes in slots 0 to 47 are tested only against the hero.
            for (int i = actorStart + 1; i < actorStart + 48; i++) {
                if (actors[i] != null && actors[i].attributes != null && (actors[i].attributes[1] & 1) != 0) {
                    for (int j = i + 1 < actorStart ? actorStart : i + 1; j < actorStart + 48; j++) {
                        if (actors[j] != null && actors[j].attributes != null && (actors[j].attributes[1] & 1) != 0
                                && (actors[i].maskX & actors[j].maskX) != 0
                                && (actors[i].maskY & actors[j].maskY) != 0) {
                            collisionChecks++;
                            if (FontRenderer.overlaps(actors[i].position, actors[i].damageBox, actors[j].position, actors[j].damageBox)) {
                                collisionHits++;
                                actors[i].interact(actors[j]);
                                actors[j].interact(actors[i]);
                            }
                        }
                    }
                }
            }
            // A node whose attributes have gone null is released here and its slot emptied.
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null && actors[i].attributes == null) {
                    actors[i].release();
                    actors[i] = null;
                }
                GameNode node;
                if (actors[i] != null && actors[i].attributes != null && (node = actors[i]).attributes != null) {
                    node.selected = false;
                    // A node with bit 2 of attributes[2] that overlaps the view is marked visible
                    // (flag 4) and gets a screen position. Being seen also resets its idle count,
                    // unless it has flag 16.
                    if ((node.attributes[2] & 2) != 0 && FontRenderer.overlaps(camera, viewExtents, node.position, node.hitBox)) {
                        node.setFlag(4);
                        node.renderPos[0] = (node.position[0] >> shiftBits) - cameraTile[0];
                        node.renderPos[1] = (node.position[1] >> shiftBits) - cameraTile[1];
                        if (!node.hasFlag(16)) {
                            node.attributes[13] = 0;
                        }
                    } else {
                        node.clearFlag(4);
                        // spawned nodes far away from the camera expire after a while
                        if (!node.hasFlag(16) && (node.attributes[1] & 4) != 0 && activeTriggerId != node.attributes[9]
                                && !FontRenderer.withinBounds(node.location[0], node.location[1], camera[0], camera[1], viewRange[2], viewRange[3])) {
                            // attributes[13] counts frames spent out of range and is compared with
                            // attributes[12] from the setup tables. With a limit of 160, the node
                            // is detached on the 161st such frame.
                            node.attributes[13]++;
                            if (node.attributes[13] > node.attributes[12]) {
                                node.detach();
                            }
                        }
                    }
                    // Flag 16 gives a fixed lifetime: attributes[13] counts every frame, seen or
                    // not, until it passes attributes[14].
                    if (node.hasFlag(16)) {
                        node.attributes[13]++;
                        if (node.attributes[13] > node.attributes[14]) {
                            node.detach();
                        }
                    }
                }
            }
            // A collapse that collapseTile deferred resumes here with the call count reset, so a
            // long chain spreads over several frames.
            if (pendingCollapse[0] != 0 || pendingCollapse[1] != 0) {
                int x = pendingCollapse[0];
                int y = pendingCollapse[1];
                pendingCollapse[0] = 0;
                pendingCollapse[1] = 0;
                collapseDepth = 0;
                collapseTile(x, y);
            }
        }
        // Every 600th frame, or after spawnActor, the live actors are packed and sorted by type
        // (attributes[0]), so lower types occupy the first actor slots.
        if (GameState.frameCounter % 600 == 0 || sortPending) {
            System.out.println("sort");
            GameActor[] sorted = new GameActor[48];
            int count = 0;
            int fill = 0;
            for (int slot = actorStart; slot < actorStart + 48; slot++) {
                if (actors[slot] != null && actors[slot].attributes != null) {
                    count++;
                    sorted[fill++] = (GameActor) actors[slot];
                }
            }
            if (sorted.length > 1) {
                // insertion sort by actor type
                for (int i = 1; i < count; i++) {
                    GameActor actor = sorted[i];
                    int j;
                    // Stable insertion sort on type: types 3, 0, 1 come out as 0, 1, 3, and equal
                    // types keep their order.
                    for (j = i; j > 0 && actor.attributes[0] < sorted[j - 1].attributes[0]; j--) {
                        sorted[j] = sorted[j - 1];
                    }
                    sorted[j] = actor;
                }
            }
            // Sorted actors are written back packed from actorStart, and the slots after them are
            // emptied, so no actor is left in two slots.
            int read = 0;
            for (int i = 0; i < 48; i++) {
                actors[actorStart + i] = i < count ? sorted[read++] : null;
            }
            sortPending = false;
        }
        if (GameState.frameCounter % 1000 == 0) {
            System.gc();
        }
        // Every third frame, world 2 starts player 0 when isSoundBlocked reports it free; other
        // worlds close the sound frame instead.
        if (GameState.frameCounter % 3 == 0) {
            if (world == 2) {
                if (!GameState.isSoundBlocked(true, 0)) {
                    GameState.startPlayer(0, true, true);
                    return;
                }
            } else {
                GameState.endSoundFrame();
            }
        }
    }

    /**
     * Eases the camera towards a target chosen by cameraMode and clamps it. It then brings the
     * wrapping background buffer up to date, either fully or only for newly exposed tiles.
     */
    private static void updateCamera() {
        switch (cameraMode) {
            case 0:
                // Each mode moves a fraction of the gap per frame: 160 >> 9 is about 31% across
                // and 160 >> 10 about 16% down. Mode 1 aims 288 units ahead, so a camera at 1000
                // following a target at 1000 moves (288 * 160) >> 9 = 90, to 1090.
                camera[0] += (actors[cameraTarget].position[0] - 288 - camera[0]) * 160 >> 9;
                camera[1] += (actors[cameraTarget].position[1] - 576 - camera[1]) * 160 >> 10;
                break;
            case 1:
                camera[0] += (actors[cameraTarget].position[0] + 288 - camera[0]) * 160 >> 9;
                camera[1] += (actors[cameraTarget].position[1] - 576 - camera[1]) * 160 >> 10;
                break;
            case 2:
                camera[0] += (actors[cameraTarget].position[0] - camera[0]) * 160 >> 9;
                // Mode 2 centres across and aims 288 units lower, with the slowest vertical rate,
                // 160 >> 11, about 8% per frame.
                camera[1] += (actors[cameraTarget].position[1] + 288 - camera[1]) * 160 >> 11;
                break;
            case 3:
                // Mode 3 follows the crosshair at 160 >> 8, about 62% of the gap per frame.
                camera[0] += (((GameActor) actors[lynchIndex]).posX - camera[0]) * 160 >> 8;
                camera[1] += (((GameActor) actors[lynchIndex]).posY - camera[1]) * 160 >> 8;
                break;
            case 4:
                camera[0] += (actors[cameraTarget].position[0] - camera[0]) * 160 >> 10;
                // Mode 4 leans vertically by the sign of timers[1]: positive aims 288 units lower,
                // negative 464 units higher, and zero centres.
                if (actors[cameraTarget].timers[1] > 0) {
                    camera[1] += (actors[cameraTarget].position[1] + 288 - camera[1]) * 160 >> 10;
                    break;
                }
                if (actors[cameraTarget].timers[1] < 0) {
                    camera[1] += (actors[cameraTarget].position[1] - 464 - camera[1]) * 160 >> 10;
                    break;
                }
                camera[1] += (actors[cameraTarget].position[1] - camera[1]) * 160 >> 10;
                break;
            default:
                break;
        }
        // Outside aiming, the camera centre stays between the half-view extents and cameraMax, so
        // the view does not leave the map. Aiming uses aimCameraBounds instead.
        if (cameraMode != 3) {
            if (camera[0] < viewExtents[2]) {
                camera[0] = viewExtents[2];
            }
            if (camera[1] < viewExtents[3]) {
                camera[1] = viewExtents[3];
            }
            if (camera[0] > cameraMax[0]) {
                camera[0] = cameraMax[0];
            }
            if (camera[1] > cameraMax[1]) {
                camera[1] = cameraMax[1];
            }
        } else {
            if (camera[0] < aimCameraBounds[0]) {
                camera[0] = aimCameraBounds[0];
            }
            if (camera[1] < aimCameraBounds[1]) {
                camera[1] = aimCameraBounds[1];
            }
            if (camera[0] > aimCameraBounds[2]) {
                camera[0] = aimCameraBounds[2];
            }
            if (camera[1] > aimCameraBounds[3]) {
                camera[1] = aimCameraBounds[3];
            }
        }
        // full redraw of the wrapping background buffer
        if (redrawBackground && !levelStarting && map != null) {
            // px and py are the buffer window's top-left in units, offset by the same 32 and 48
            // units that loadLevel subtracts from loaded positions.
            int px = camera[0] + 32 - viewExtents[4];
            int py = camera[1] + 48 - viewExtents[5];
            tileX = px >> worldShift;
            tileY = py >> worldShift;
            int sx = px >> shiftBits;
            int sy = py >> shiftBits;
            // A window starting at pixel x 300 in a 256-wide buffer starts at 44 inside it.
            scrollX = sx % bufferWidth;
            scrollY = sy % bufferHeight;
            Graphics graphics = backgroundBuffer.getGraphics();
            graphics.setColor(backgroundColors[world]);
            graphics.fillRect(0, 0, backgroundBuffer.getWidth(), backgroundBuffer.getHeight());
            // Tiles are placed at their map position modulo the buffer size, so the buffer works
            // as a ring. Tile column 10 (320 pixels) lands at 64 in a 256-wide buffer.
            int drawX0 = (tileX << tileShift) % bufferWidth;
            int drawY = (tileY << tileShift) % bufferHeight;
            int rowStart = tileY * mapWidth;
            for (int row = 0; row < tilesDown; row++) {
                if (rowStart < map.length) {
                    for (int col = 0; col < tilesAcross; col++) {
                        int drawX = (drawX0 + (col << tileShift)) % bufferWidth;
                        int index;
                        short tile;
                        // Only the low 7 bits pick a tile, and 0 is left as background colour; the
                        // solid bit and the overlay byte play no part in drawing.
                        if ((index = rowStart + (col + tileX)) < map.length && index > 0 && (tile = (short) (map[index] & 0x7f)) > 0) {
                            tileSet.draw(graphics, drawX, drawY, tile, false);
                        }
                    }
                }
                drawY = (drawY + tileSize) % bufferHeight;
                rowStart += mapWidth;
            }
            redrawBackground = false;
            return;
        }
        // incremental redraw of the columns and rows that scrolled into view
        if (!levelStarting && map != null) {
            int px = camera[0] + 32 - viewExtents[4];
            int py = camera[1] + 48 - viewExtents[5];
            // The previous window is kept so that only tiles that scrolled in are drawn; the rest
            // are already in the buffer from earlier frames.
            prevTileX = tileX;
            prevTileY = tileY;
            tileX = px >> worldShift;
            tileY = py >> worldShift;
            int sx = px >> shiftBits;
            int sy = py >> shiftBits;
            scrollX = sx % bufferWidth;
            scrollY = sy % bufferHeight;
            Graphics graphics = backgroundBuffer.getGraphics();
            if (tileX - prevTileX != 0) {
                int firstCol;
                int lastCol;
                // Newly exposed columns: moving from tile 5 to 6 with 9 tiles across redraws
                // column 14 only, and moving back from 6 to 5 redraws column 5. Each cell is first
                // cleared to the world colour, because the ring still holds the tile that left on
                // the other side.
                if (tileX > prevTileX) {
                    firstCol = prevTileX + tilesAcross;
                    lastCol = tileX + tilesAcross - 1;
                } else {
                    firstCol = tileX;
                    lastCol = prevTileX - 1;
                }
                // Columns past the map edge are not drawn, and rows past the map length are
                // skipped by the rowStart test.
                if (lastCol >= mapWidth) {
                    lastCol = mapWidth - 1;
                }
                int drawY = (tileY << tileShift) % bufferHeight;
                int rowStart = tileY * mapWidth;
                graphics.setColor(backgroundColors[world]);
                for (int row = 0; row < tilesDown; row++) {
                    if (rowStart < map.length) {
                        for (int col = firstCol; col <= lastCol; col++) {
                            int drawX = (col << tileShift) % bufferWidth;
                            int index;
                            if ((index = rowStart + col) < map.length && index > 0) {
                                short tile = (short) (map[index] & 0x7f);
                                graphics.fillRect(drawX, drawY, tileSize, tileSize);
                                if (tile > 0) {
                                    tileSet.draw(graphics, drawX, drawY, tile, false);
                                }
                            }
                        }
                    }
                    rowStart += mapWidth;
                    drawY = (drawY + tileSize) % bufferHeight;
                }
            }
            if (tileY - prevTileY != 0) {
                int firstRow;
                int lastRow;
                if (tileY > prevTileY) {
                    firstRow = prevTileY + tilesDown;
                    lastRow = tileY + tilesDown - 1;
                } else {
                    firstRow = tileY;
                    lastRow = prevTileY - 1;
                }
                if (lastRow >= mapHeight) {
                    lastRow = mapHeight - 1;
                }
                // Newly exposed rows are drawn across the current window's columns, by the same
                // rules as the columns above.
                int drawX0 = tileX << tileShift;
                int drawY = (firstRow << tileShift) % bufferHeight;
                graphics.setColor(backgroundColors[world]);
                for (int row = firstRow; row <= lastRow; row++) {
                    int rowStart;
                    if ((rowStart = row * mapWidth) < map.length) {
                        for (int col = 0; col < tilesAcross; col++) {
                            int drawX = (drawX0 + (col << tileShift)) % bufferWidth;
                            int index;
                            if ((index = rowStart + (col + tileX)) < map.length) {
                                short tile = (short) (map[index] & 0x7f);
                                graphics.fillRect(drawX, drawY, tileSize, tileSize);
                                if (tile > 0) {
                                    tileSet.draw(graphics, drawX, drawY, tile, false);
                                }
                            }
                        }
                    }
                    drawY = (drawY + tileSize) % bufferHeight;
                }
            }
        }
    }

    /**
     * Jumps the camera without easing and makes the next updateCamera repaint the whole buffer,
     * since the ring's old contents no longer match the view.
     */
    private static void setCamera(int[] position) {
        redrawBackground = true;
        camera[0] = position[0];
        camera[1] = position[1];
    }

    /**
     * Pausing is refused while already paused or during a menu transition; otherwise it takes
     * effect at once and remembers the state to return to. Unpausing only requests that state,
     * which update adopts under its usual entry rules.
     */
    public static void setPaused(boolean paused) {
        System.out.println("KGame.setPaused()");
        if (paused) {
            if (state != 2 && MenuScreen.transitionLevel == 0) {
                System.out.println("KGame.setPaused()");
                nextState = 2;
                stateBeforePause = state;
                state = nextState;
                MenuScreen.enterMenu(5, false);
                return;
            }
        } else if (state == 2) {
            nextState = stateBeforePause;
        }
    }

    /**
     * Any cell outside the map counts as solid, so the map edges act as walls. Passing -1 for
     * pixelX or pixelY skips the half-tile test. In that test, tile x 3 starts at 768 units, so
     * pixelX 900 is 132 units in, past 128, and blocks.
     */
    public static boolean isSolid(int x, int y, int pixelX, int pixelY) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            // A half tile without bit 0x80 is solid only in its right half. 1 << worldShift -
            // 1 is 1 << 7, which is 128 fixed units or half of a 256-unit tile.
            if (pixelX != -1 && pixelY != -1 && (map[x + y * mapWidth] & 0x80) != 128 && getTileType(x, y) == halfTile
                    && pixelX - (x << worldShift) > 1 << worldShift - 1) {
                return true;
            }
            if ((map[x + y * mapWidth] & 0x80) == 128) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Reads the type code of tile (x, y) from the tile set's extraData, indexed by tile number
     * less one. Empty tiles, cells outside the map, and a missing map all give 0.
     */
    public static int getTileType(int x, int y) {
        int tile;
        if ((tile = map != null && x >= 0 && x < mapWidth && y >= 0 && y < mapHeight ? (map[x + y * mapWidth] & 0x7f) - 1 : -1) != -1) {
            return tileSet.extraData[tile];
        }
        return 0;
    }

    /**
     * Does its work only when flags differ from the last handled value. It first runs the
     * flag-change events, then visits every node whose setup watches a changed bit.
     */
    private static void updateDependencies() {
        if (flags != prevFlags) {
            System.out.println("KGame.updateDependencies(): **************");
            flagChanges = flags ^ prevFlags;
            System.out.println("KGame.updateDependencies(): dependencyChange=" + flagChanges);
            runEvents(1, 0);
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null && actors[i].attributes != null) {
                    GameNode node = actors[i];
                    int changes = flagChanges;
                    int requireAll;
                    // A node reacts when its action byte (low byte of attributes[5]) is set, its
                    // mask attributes[3] overlaps the changed bits, and the mask test passes. The
                    // test needs all mask bits when bit 0x10000 of attributes[5] is on, otherwise
                    // any. Mask 6 with flags now 4 passes as any but not as all.
                    if ((node.attributes[5] & 0xff) != 0 && (node.attributes[3] & changes) != 0
                            && (((requireAll = (node.attributes[5] & 0x10000) != 0 ? 1 : 0) & ((node.attributes[3] & flags) == node.attributes[3] ? 1 : 0)) != 0
                            || ((requireAll == 0 ? 1 : 0) & ((node.attributes[3] & flags) != 0 ? 1 : 0)) != 0)) {
                        // Actions 1 and 2 write attributes[34] as 1 or 0. Action 3 places the
                        // records of the trigger whose id equals attributes[9], and action 4
                        // destroys the node.
                        switch (node.attributes[5] & 0xff) {
                            case 1:
                                System.out.println(" enable node !");
                                ((GameActor) node).attributes[34] = 1;
                                break;
                            case 2:
                                System.out.println(" disable node !");
                                ((GameActor) node).attributes[34] = 0;
                                break;
                            case 3:
                                System.out.println(" SPAWN SOMTHING!!! !");
                                // data[9] is the id of the trigger whose spawn records it starts.
                                for (int t = 0; t < triggerCount; t++) {
                                    if (triggers[t * 13 + 1] == node.attributes[9]) {
                                        activateTrigger(t * 13, true);
                                        break;
                                    }
                                }
                                break;
                            case 4:
                                System.out.println(" Destroy node !");
                                node.doDestroy();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // Flag changes made by the events and actions above are absorbed into prevFlags here,
            // so they do not start a pass of their own.
            prevFlags = flags;
            flagChanges = 0;
        }
    }

    /**
     * Tests mask against flags: any bit when condition bit 0x10000 is clear, all bits when it is
     * set. Returns false whenever key check A fails.
     */
    private static boolean checkFlags(int mask, int condition) {
        if (licenseKeyA != hashString(checkStrings[1]) - elapsedMs) {
            return false;
        }
        if ((condition & 0x10000) == 0) {
            if ((flags & mask) != 0) {
                return true;
            }
        } else if ((flags & mask) == mask) {
            return true;
        }
        return false;
    }

    /**
     * The low byte of condition picks the rule: 0 or an unlisted mode passes, 1 needs checkFlags
     * to hold, and 2 needs it to fail.
     */
    private static boolean checkCondition(int mask, int condition) {
        int mode;
        if ((mode = condition & 0xff) != 0) {
            switch (mode) {
                case 1:
                    if (checkFlags(mask, condition)) {
                        return true;
                    }
                    break;
                case 2:
                    if (!checkFlags(mask, condition)) {
                        return true;
                    }
                    break;
                default:
                    return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Walks the 7-int event records and runs those of the given type. Type 0 runs unconditionally;
     * type 1 only when a changed bit is in its mask and the flag test passes; type 2 only when the
     * low 3 bits of field 4 are zero.
     */
    private static void runEvents(int type, int arg) {
        int offset = 0;
        int i = 0;
        while (i < eventCount) {
            if (events[offset] == type) {
                switch (type) {
                    case 0:
                        gameEventExecuteAction(offset);
                        break;
                    case 1:
                        if ((flagChanges & events[offset + 5]) != 0 && checkFlags(events[offset + 5], events[offset + 4])) {
                            gameEventExecuteAction(offset);
                        }
                        break;
                    case 2:
                        if (0 == (events[offset + 4] & 7)) {
                            gameEventExecuteAction(offset);
                        }
                        break;
                    default:
                        break;
                }
            }
            i++;
            offset += 7;
        }
    }

    /**
     * Performs one event's action, addressed by its record offset; the arguments are fields 2, 3
     * and 6.
     */
    private static void gameEventExecuteAction(int offset) {
        switch (events[offset + 1]) {
            case 0: {
                System.out.println("GAME_EVENT_ACTION_SHOW_MESSAGE:" + events[offset + 2] + " , " + events[offset + 3]);
                // A message switches to state 1 from the next update, with type and group from
                // fields 2 and 3, starting at page 0. A type 2 message is remembered so that a
                // retry can roll storyIndex back.
                if (events[offset + 2] == 2) {
                    storyMessageShown = true;
                }
                int type = events[offset + 2];
                int group = events[offset + 3];
                nextState = 1;
                messageClosing = false;
                messageActive = true;
                messageType = type;
                messageGroup = group;
                messagePage = 0;
                return;
            }
            case 1:
                flags |= events[offset + 6];
                return;
            case 2:
                flags &= ~events[offset + 6];
                return;
            case 3: {
                // The timer index is field 2 modulo 8 and the duration is (field 3 + 1) * 20, so
                // an argument of 2 gives 60.
                int timer = events[offset + 2] & 7;
                int duration = (events[offset + 3] + 1) * 20;
                timers[timer] = duration;
                return;
            }
            case 4:
                return;
            case 5:
                System.out.println("KGame.gameEventExecuteAction(): GAME_EVENT_ACTION_LEVEL_COMPLETE");
                // Level complete starts the fade-out from 0, and update calls nextLevel when
                // fadeLevel reaches centerY.
                fadingOut = true;
                fadeLevel = 0;
                return;
            case 6:
                for (int i = 0; i < 8; i++) {
                    timers[i] = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Places spawn records from one trigger's run. With force, every eligible record is placed;
     * otherwise only those within viewRange of the camera.
     */
    private static void activateTrigger(int offset, boolean force) {
        if (licenseKeyF != hashString(checkStrings[7]) - elapsedMs) {
            return;
        }
        int nodeOffset = triggers[offset + 11];
        int i = 0;
        while (i < triggers[offset + 12]) {
            // Only records still in state 1 are placed. insertSceneNode changes the state after a
            // successful placement, so a record spawns at most once per load.
            if (spawnNodes[nodeOffset] == 1) {
                int mask = spawnNodes[nodeOffset + 7];
                int condition = spawnNodes[nodeOffset + 6];
                int mode;
                int allowed;
                // Only spawn mode 3 consults the flags; any other mode places the record
                // regardless.
                if ((mode = condition & 0xff) != 0) {
                    switch (mode) {
                        case 3:
                            if (checkFlags(mask, condition)) {
                                allowed = 1;
                                break;
                            }
                            allowed = 0;
                            break;
                        default:
                            allowed = 1;
                            break;
                    }
                } else {
                    allowed = 1;
                }
                if (allowed != 0) {
                    if (force) {
                        insertSceneNode(spawnNodes, nodeOffset, 1);
                    } else if (FontRenderer.withinBounds(spawnNodes[nodeOffset + 4], spawnNodes[nodeOffset + 5], camera[0], camera[1], viewRange[2], viewRange[3])) {
                        insertSceneNode(spawnNodes, nodeOffset, 1);
                    }
                }
            }
            i++;
            nodeOffset += 12;
        }
    }

    /**
     * Builds a level from the resource named level, world, dash, level. The stream is read in a
     * fixed order: size, tiles, overlay areas, triggers, map actors, spawn records, events.
     */
    static void loadLevel(int worldNumber, int levelNumber) {
        if (licenseKeyG != hashString(checkStrings[19]) - elapsedMs) {
            return;
        }
        try {
            // Node and actor slots are emptied, but the particle systems in slots 96 and up are
            // kept.
            for (int i = 0; i < 96; i++) {
                actors[i] = null;
            }
            System.gc();
            levelStarting = true;
            storyMessageShown = false;
            fadingIn = true;
            // The fade-in starts fully covered at centerY, and levelStarting makes the first play
            // frame run the level-start events.
            fadeLevel = GameState.centerY;
            fadingOut = false;
            for (int i = 0; i < 8; i++) {
                timers[i] = 0;
            }
            tileSet = (Sprite) GameState.gameWorldPack.getResource("T0");
            DataInputStream stream;
            if ((stream = ResourceManager.openResource("level" + worldNumber + "-" + levelNumber)) != null) {
                mapWidth = stream.readByte();
                mapHeight = stream.readByte();
                // worldSize counts 256 per block of 32 columns for wide maps and per 16 columns
                // for narrow ones: width 64 gives 512, and width 20 gives 256.
                if (mapWidth >= 32) {
                    worldSize = mapWidth >> 5 << 8;
                    System.out.println("big world");
                } else {
                    worldSize = mapWidth >> 4 << 8;
                    System.out.println("small world");
                }
                map = new short[mapWidth * mapHeight];
                int index = 0;
                for (int row = 0; row < mapHeight; row++) {
                    ResourceManager.updateProgress((row << 8) / mapHeight);
                    for (int col = 0; col < mapWidth; col++) {
                        // Tile bytes are read unsigned into the low byte: bit 0x80 becomes the
                        // solid bit and the low 7 bits the tile number.
                        map[index++] = (short) (stream.readByte() & 0xff);
                    }
                }
                ResourceManager.endStep();
                byte subAreaCount = stream.readByte();
                System.out.println("Scene.loadLevel(): numSubAreas=" + subAreaCount);
                if (subAreaCount > 0) {
                    for (int area = 0; area < subAreaCount; area++) {
                        byte areaX = stream.readByte();
                        byte areaY = stream.readByte();
                        byte areaWidth = stream.readByte();
                        byte areaHeight = stream.readByte();
                        System.out.println("pos_x:" + areaX + " pos_y: " + areaY + " width: " + areaWidth + " height: " + areaHeight);
                        for (int row = 0; row < areaHeight; row++) {
                            for (int col = 0; col < areaWidth; col++) {
                                // Each overlay area lists one byte per cell, row by row, in map
                                // coordinates counted from its corner.
                                int cell = (areaY + row) * mapWidth + areaX + col;
                                int overlay = stream.readByte() & 0xff;
                                System.out.println("overlay: " + overlay);
                                // overlay tile kept in the high byte; collapseTile moves it down
                                map[cell] |= overlay << 8;
                            }
                        }
                    }
                }
                ResourceManager.endStep();
                if ((triggerCount = stream.readShort()) > 0) {
                    triggers = new int[triggerCount * 13];
                    activeTriggerOffset = -1;
                    triggerCursor = 0;
                    int offset = 0;
                    for (int i = 0; i < triggerCount; i++) {
                        triggers[offset] = 0;
                        triggers[offset + 1] = stream.readByte();
                        triggers[offset + 2] = stream.readByte();
                        triggers[offset + 3] = stream.readByte();
                        // Trigger positions are shifted by -32 and -48 units, like all loaded
                        // positions. Fields 11 and 12 are filled by the linking pass below.
                        triggers[offset + 4] = stream.readInt() - 32;
                        triggers[offset + 5] = stream.readInt() - 48;
                        triggers[offset + 6] = stream.readInt();
                        triggers[offset + 7] = stream.readInt();
                        triggers[offset + 8] = stream.readInt();
                        triggers[offset + 9] = stream.readInt();
                        triggers[offset + 10] = stream.readInt();
                        offset += 13;
                    }
                }
                // Map actors are placed immediately; spawn records are stored and placed later by
                // their triggers.
                short actorsInMap = stream.readShort();
                System.out.println("KGame.loadLevel() - numActorsInMap=" + actorsInMap);
                loadActors(stream, 0, actorsInMap);
                if ((spawnNodeCount = stream.readShort()) > 0) {
                    spawnNodes = new int[spawnNodeCount * 12];
                    loadActors(stream, 1, spawnNodeCount);
                }
                // Each event record is a type byte, an action byte, two short arguments, then
                // condition, mask and flag bits as ints.
                if ((eventCount = stream.readShort()) > 0) {
                    events = new int[eventCount * 7];
                    int offset = 0;
                    int i = 0;
                    while (i < eventCount) {
                        events[offset] = stream.readByte();
                        events[offset + 1] = stream.readByte();
                        events[offset + 2] = stream.readShort();
                        events[offset + 3] = stream.readShort();
                        events[offset + 4] = stream.readInt();
                        events[offset + 5] = stream.readInt();
                        events[offset + 6] = stream.readInt();
                        i++;
                        offset += 7;
                    }
                }
                // Nothing follows the events.
                ResourceManager.closeResource(stream);
                // link every trigger to the run of spawn nodes that share its id
                if (triggerCount > 0 && spawnNodeCount > 0) {
                    int offset = 0;
                    int t = 0;
                    while (t < triggerCount) {
                        int id = triggers[offset + 1];
                        int nodeOffset = 0;
                        int first = -1;
                        int count = 0;
                        int n = 0;
                        // A trigger's spawn records must sit together: the run starts at the first
                        // record with the trigger's id and stops at the first record with a
                        // different id. Ids 1, 1, 2, 1 give trigger 1 the first two records only.
                        while (n < spawnNodeCount) {
                            if (first == -1) {
                                if (spawnNodes[nodeOffset + 1] == id) {
                                    first = nodeOffset;
                                    count++;
                                }
                            } else {
                                if (spawnNodes[nodeOffset + 1] != id) {
                                    break;
                                }
                                count++;
                            }
                            n++;
                            nodeOffset += 12;
                        }
                        if (first != -1) {
                            System.out.println("KGame.loadLevel(): first node index=" + first);
                            System.out.println("KGame.loadLevel(): actor count=" + count);
                            triggers[offset + 11] = first;
                            triggers[offset + 12] = count;
                        } else {
                            triggers[offset + 12] = 0;
                        }
                        t++;
                        offset += 13;
                    }
                }
                // cameraMax is the largest camera centre that keeps the view inside the map, using
                // the same -32 and -48 offsets.
                cameraMax[0] = (mapWidth << worldShift) - viewExtents[2] - 32;
                cameraMax[1] = (mapHeight << worldShift) - viewExtents[3] - 48;
                // The leg and crosshair sprites are loaded once and kept across levels.
                if (GameActor.legSprite == null) {
                    System.out.println("Loading Legs!!! LOADING LEGS!");
                    GameActor.legSprite = (Sprite) GameState.gameGenericPack.getResource("L0");
                }
                if (GameActor.overlaySprite == null) {
                    System.out.println("Loading crossHair!!!!!");
                    GameActor.overlaySprite = (Sprite) GameState.gameGenericPack.getResource("A36");
                }
            }
            return;
        } catch (Exception e) {
            Main.showError("KGame.loadLevel() - " + e, e);
            return;
        }
    }

    /**
     * Reads count 12-field records from the level stream. Kind 0 places each one at once through
     * nodeRecord; kind 1 stores them in spawnNodes with state 1, meaning not yet spawned. Skipped
     * when key check G fails.
     */
    private static void loadActors(DataInputStream stream, int kind, int count) {
        if (licenseKeyG != hashString(checkStrings[19]) - elapsedMs) {
            return;
        }
        try {
            switch (kind) {
                case 0:
                    for (int i = 0; i < count; i++) {
                        ResourceManager.updateProgress((i << 8) / count);
                        // nodeRecord is reused for every record, so it is rewritten before each
                        // insertSceneNode call.
                        nodeRecord[0] = 1;
                        nodeRecord[1] = stream.readByte();
                        nodeRecord[2] = stream.readByte();
                        nodeRecord[3] = stream.readByte();
                        nodeRecord[4] = stream.readInt() - 32;
                        nodeRecord[5] = stream.readInt() - 48;
                        nodeRecord[6] = stream.readInt();
                        nodeRecord[7] = stream.readInt();
                        nodeRecord[8] = stream.readInt();
                        nodeRecord[9] = stream.readByte() & 0xff;
                        nodeRecord[10] = stream.readByte() & 0xff;
                        nodeRecord[11] = stream.readByte() & 0xff;
                        insertSceneNode(nodeRecord, 0, 0);
                    }
                    break;
                case 1: {
                    int offset = 0;
                    for (int i = 0; i < count; i++) {
                        ResourceManager.updateProgress((i << 8) / count);
                        spawnNodes[offset] = 1;
                        spawnNodes[offset + 1] = stream.readByte();
                        spawnNodes[offset + 2] = stream.readByte();
                        spawnNodes[offset + 3] = stream.readByte();
                        spawnNodes[offset + 4] = stream.readInt() - 32;
                        spawnNodes[offset + 5] = stream.readInt() - 48;
                        spawnNodes[offset + 6] = stream.readInt();
                        spawnNodes[offset + 7] = stream.readInt();
                        spawnNodes[offset + 8] = stream.readInt();
                        spawnNodes[offset + 9] = stream.readByte() & 0xff;
                        spawnNodes[offset + 10] = stream.readByte() & 0xff;
                        spawnNodes[offset + 11] = stream.readByte() & 0xff;
                        offset += 12;
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            Main.showError("Scene::loadActors() - " + e, e);
        }
        // The progress step is ended even when reading failed.
        ResourceManager.endStep();
    }

    /**
     * Places an actor of the given type at a position at run time. The record uses id 0, which
     * makes the actor a candidate for eviction when slots run out, and a sort is requested so it
     * joins the type order.
     */
    public static void spawnActor(int x, int y, int type) {
        int[] record = new int[12];
        record[0] = 1;
        record[1] = 0;
        record[2] = 1;
        record[3] = type;
        record[4] = x;
        record[5] = y;
        record[6] = 0;
        record[7] = 0;
        record[8] = 0;
        record[9] = 0;
        record[10] = 0;
        record[11] = 0;
        insertSceneNode(record, 0, 0);
        sortPending = true;
    }

    /**
     * Fills the first free slot from a 12-field record at array[index] and returns the slot, or
     * -1. Field 2 picks the range: 1 for actors in slots 48 to 95, 0 for plain nodes in slots 0 to
     * 47. A slot counts as free when it is empty or its attributes are null, so released objects
     * are reused.
     */
    private static int insertSceneNode(int[] array, int index, int classification) {
        try {
            search: {
                // Only records in state 1 are placed. Any call that fills no slot goes on to the
                // eviction step after the block.
                if (array[index] == 1) {
                    if (array[index + 2] == 1) {
                        int slot = actorStart;
                        int tries = 0;
                        while (true) {
                            if (tries >= 48) {
                                break search;
                            }
                            if (actors[slot] == null) {
                                actors[slot] = new GameActor();
                            }
                            if (actors[slot].attributes == null) {
                                GameActor actor = (GameActor) actors[slot];
                                // Types use the low 6 bits of field 3. A type whose data is not
                                // loaded takes its replacement type; with no replacement, the slot
                                // is emptied and nothing is placed.
                                if (GameState.actorLoaded[array[index + 3] & 0x3f]) {
                                    actor.setType(array[index + 3] & 0x3f);
                                } else {
                                    if (GameState.actorReplacement[array[index + 3] & 0x3f] == -1) {
                                        actors[slot] = null;
                                        return -1;
                                    }
                                    System.out.println("!!! insert another actor !!!");
                                    actor.setType(GameState.actorReplacement[array[index + 3] & 0x3f]);
                                }
                                actor.prepareRects();
                                // Type 0 becomes kaneIndex and the active character; type 1
                                // becomes lynchIndex.
                                if ((array[index + 3] & 0x3f) == 0) {
                                    System.out.println("kaneIndex!");
                                    kaneIndex = slot;
                                    activeCharacter = slot;
                                }
                                if ((array[index + 3] & 0x3f) == 1) {
                                    System.out.println("lynchIndex!");
                                    lynchIndex = slot;
                                }
                                actor.attributes[11] = slot;
                                actor.attributes[9] = array[index + 1];
                                int setup;
                                // Setup values come from the type actually set, which may be the
                                // replacement. Types past the table's end keep whatever setType
                                // gave them.
                                if ((setup = actor.getAttribute(0)) < actorSetup.length) {
                                    actor.attributes[15] = actorSetup[setup][0];
                                    actor.attributes[1] = actorSetup[setup][7];
                                    actor.attributes[22] = actorSetup[setup][2];
                                    actor.attributes[19] = actorSetup[setup][3];
                                    actor.attributes[20] = actorSetup[setup][4];
                                    actor.attributes[18] = actorSetup[setup][1];
                                    actor.attributes[21] = actorSetup[setup][5];
                                    actor.attributes[12] = actorSetup[setup][6];
                                }
                                actor.setPosition(array[index + 4], array[index + 5]);
                                actor.attributes[5] = array[index + 6];
                                actor.attributes[3] = array[index + 7];
                                actor.attributes[4] = array[index + 8];
                                actor.attributes[6] = array[index + 9];
                                actor.attributes[7] = array[index + 10];
                                actor.attributes[8] = array[index + 11];
                                actor.activate();
                                // Spawned nodes get bit 4, which subjects them to off-screen
                                // expiry, and remember their record offset. A type 0 placed from
                                // the map also becomes the hero and camera target, with the camera
                                // snapped to it.
                                if (classification == 1) {
                                    actor.attributes[1] |= 4;
                                    actor.attributes[10] = index;
                                } else {
                                    actor.attributes[10] = -1;
                                    if ((array[index + 3] & 0x3f) == 0) {
                                        heroIndex = slot;
                                        cameraTarget = slot;
                                        setCamera(actor.position);
                                        cameraMode = 1;
                                        updateCamera();
                                    }
                                }
                                actor.setFlag(3);
                                // The record's state becomes 3, or 2 when bit 0x40 of the type
                                // byte is set (3 & 2). Either way it is no longer 1, so
                                // activateTrigger skips it.
                                array[index] = 3;
                                if ((array[index + 3] & 0x40) != 0) {
                                    array[index] &= 2;
                                }
                                return slot;
                            }
                            tries++;
                            slot++;
                        }
                    }
                    if (array[index + 2] == 0) {
                        int slot = 0;
                        int tries = 0;
                        while (tries < 48) {
                            if (actors[slot] == null) {
                                actors[slot] = new GameNode();
                            }
                            if (actors[slot].attributes == null) {
                                GameNode node = actors[slot];
                                node.setType(array[index + 3] & 0x3f);
                                node.prepareRects();
                                node.attributes[11] = slot;
                                node.attributes[9] = array[index + 1];
                                node.setPosition(array[index + 4], array[index + 5]);
                                node.attributes[5] = array[index + 6];
                                node.attributes[3] = array[index + 7];
                                node.attributes[4] = array[index + 8];
                                // nodeSetup holds 3 values per type, so type 2 reads entries 6 to
                                // 8.
                                int setup = (array[index + 3] & 0x3f) * 3;
                                node.attributes[12] = nodeSetup[setup];
                                node.attributes[14] = nodeSetup[setup + 1];
                                node.attributes[1] = nodeSetup[setup + 2];
                                node.attributes[6] = array[index + 9];
                                node.attributes[7] = array[index + 10];
                                node.attributes[8] = array[index + 11];
                                node.activate();
                                if (classification == 1) {
                                    node.attributes[1] |= 4;
                                    node.attributes[10] = index;
                                }
                                node.setFlag(3);
                                array[index] = 3;
                                if ((array[index + 3] & 0x40) != 0) {
                                    array[index] &= 2;
                                }
                                return slot;
                            }
                            tries++;
                            slot++;
                        }
                    }
                }
            }
            // no free slot: drop the highest spawned actor type to make room
            System.out.println("try to remove spawn tings");
            // Eviction picks the node with the highest type above 1 among those with id 0. It
            // frees that slot but does not retry the placement, so this call still returns -1.
            int victim = -1;
            for (int i = 0; i < 96; i++) {
                if (actors[i] != null && actors[i].attributes != null && actors[i].attributes[9] == 0 && actors[i].attributes[0] > 1) {
                    if (victim == -1) {
                        victim = i;
                    } else if (actors[i].attributes[0] > actors[victim].attributes[0]) {
                        victim = i;
                    }
                }
            }
            if (victim != -1) {
                System.out.println("map and remove: " + actors[victim].attributes[0]);
                actors[victim] = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("KGame.insertSceneNode() - Exception");
            System.out.println("KGame.insertSceneNode(): array=" + array);
            System.out.println("KGame.insertSceneNode(): index=" + index);
            System.out.println("KGame.insertSceneNode(): actorClassification=" + classification);
            System.out.println("KGame.insertSceneNode(): actorClassification=" + classification);
            System.out.println("check actor/nodeSetup and numExtraVar[] in bothh GameActor and GameNode");
        }
        return -1;
    }

    /**
     * Sets the HUD units from the screen height (a 220-pixel screen gives 20, 13 and 5), then
     * fills all 112 slots with fresh objects of the kind each range holds.
     */
    static void createNodes() {
        UNIT = GameState.screenHeight / 11;
        UNIT_TWO_THIRDS = (UNIT << 1) / 3;
        UNIT_QUARTER = UNIT / 4;
        // The slot layout is fixed: 48 plain nodes, then 48 actors from actorStart, then 16
        // particle systems from effectIndex. Casts elsewhere rely on this layout.
        nodeOrder = new int[112];
        for (int i = 0; i < 112; i++) {
            nodeOrder[i] = i;
        }
        int slot = 0;
        int i = 0;
        while (i < 48) {
            actors[slot] = new GameNode();
            i++;
            slot++;
        }
        int j = 0;
        while (j < 48) {
            actors[slot] = new GameActor();
            j++;
            slot++;
        }
        int k = 0;
        while (k < 16) {
            actors[slot] = new ParticleSystem();
            k++;
            slot++;
        }
    }

    /**
     * Sets up the particle system in slot 96 with 640 ints for 64 particles. When a sprite is
     * present, its view sizes come from sprite frames 40 and 44, shifted into world units.
     */
    static void initParticles() {
        try {
            int index = effectIndex;
            ParticleSystem particles = (ParticleSystem) actors[effectIndex];
            particles.particleCount = 64;
            particles.particleCapacity = 640;
            particles.particleData = new int[particles.particleCapacity];
            if (particles.sprite != null) {
                ParticleSystem.viewX = particles.sprite.getFrame(40)[2] << worldShift;
                ParticleSystem.viewY = particles.sprite.getFrame(40)[3] << worldShift;
                particles.sprite.getFrame(44);
                ParticleSystem.viewHeight = particles.sprite.getFrame(44)[3] << worldShift;
            }
            particles.setType(0);
            particles.setFlag(3);
            particles.prepareRects();
            actors[index] = particles;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Tears the level down, rebuilds the slot array and moves to the next level or world. After
     * the last world it ends the game, resets the save and returns to the menu.
     */
    private static void nextLevel() {
        loadingLevel = true;
        GameState.releasePlayers();
        unloadLevel();
        actors = null;
        System.gc();
        actors = new GameNode[112];
        GameState.stopMusic(false);
        GameState.stopMusic(true);
        createNodes();
        GameState.loadSoundPack(GameState.gameGenericPack);
        heroIndex = -1;
        System.out.println("currentLevel: " + level);
        level++;
        gameCompleted = false;
        loadingLevel = false;
        // World 0 has 7 levels, so level 6 advancing to 7 moves on to world 1, level 0.
        if (levelsPerWorld[world] <= level) {
            level = 0;
            if (++world >= levelsPerWorld.length) {
                MenuScreen.enterMenu(32771, false);
                gameCompleted = true;
                state = 3;
                GameState.setState(GameState.STATE_MENU, false);
                world = 0;
                level = 0;
                System.out.println("back to menu!!! && endgame");
                ResourceManager.resetSaveGame();
                ResourceManager.writeSaveGame();
                return;
            }
            // A new world loads its resource pack. From world 2 on, stateFlags are reset and
            // energy is refilled.
            ResourceManager.beginProgress(1);
            DataInputStream stream = ResourceManager.openResource("gameWorld" + world + ".pak");
            GameState.gameWorldPack = new ResourceManager(stream);
            ResourceManager.closeResource(stream);
            ResourceManager.endProgress();
            System.out.println("load new world!");
            if (world >= 2) {
                GameActor.resetStateFlags();
                heroEnergy = 500;
            }
        }
        if (!gameCompleted) {
            System.out.println("load map: " + world + " , " + level);
            loadLevel(world, level);
            initParticles();
            dialogSprite = (Sprite) GameState.gameGenericPack.getResource("D0");
            overlaySprite = (Sprite) GameState.gameGenericPack.getResource("C0");
            // The save stores a marker, the world, the level, stateFlags 1 to 4 as bits 2, 4, 8
            // and 16, the energy and the story position; stateFlags 0 is not saved.
            ResourceManager.saveGameValues[0] = 1;
            ResourceManager.saveGameValues[1] = world;
            ResourceManager.saveGameValues[2] = level;
            ResourceManager.saveGameValues[3] = (GameActor.stateFlags[1] ? 2 : 0) | (GameActor.stateFlags[2] ? 4 : 0)
                    | (GameActor.stateFlags[3] ? 8 : 0) | (GameActor.stateFlags[4] ? 16 : 0);
            ResourceManager.saveGameValues[4] = heroEnergy;
            ResourceManager.saveGameValues[5] = LanguageReader.storyIndex;
            ResourceManager.writeSaveGame();
            System.out.print("GAME SAVED!");
            setCamera(actors[kaneIndex].position);
            setCamera(actors[kaneIndex].position);
            cameraMode = 1;
            updateCamera();
            state = 0;
            lastFrameTime = -1L;
        }
        lastFrameTime = -1L;
    }

    /**
     * Reads the saved world, level, stateFlags 1 to 4, energy and story position back, and resets
     * the selection counter; it loads no level itself.
     */
    public static final void loadGame() {
        ResourceManager.readSaveGame();
        world = ResourceManager.saveGameValues[1];
        level = ResourceManager.saveGameValues[2];
        GameActor.counter = 0;
        GameActor.stateFlags[1] = (ResourceManager.saveGameValues[3] & 2) != 0;
        GameActor.stateFlags[2] = (ResourceManager.saveGameValues[3] & 4) != 0;
        GameActor.stateFlags[3] = (ResourceManager.saveGameValues[3] & 8) != 0;
        GameActor.stateFlags[4] = (ResourceManager.saveGameValues[3] & 0x10) != 0;
        heroEnergy = ResourceManager.saveGameValues[4];
        LanguageReader.storyIndex = ResourceManager.saveGameValues[5];
        System.out.print("GAME LOADED!");
    }

    /**
     * Releases every node and clears the level tables and flags. Skipped entirely when key check B
     * fails.
     */
    static void unloadLevel() {
        if (licenseKeyB != hashString(checkStrings[2]) - elapsedMs) {
            return;
        }
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].release();
                    actors[i] = null;
                }
            }
            actors = null;
        }
        map = null;
        nodeOrder = null;
        spawnNodes = null;
        triggers = null;
        events = null;
        flags = 0;
        prevFlags = 0;
        flagChanges = 0;
        System.gc();
    }

    /**
     * true enters state 5 and menu 9, remembering the current state, unless the game is paused or
     * a transition is running. false retries: the level number is lowered so that nextLevel
     * reloads the same level (3 becomes 2, then 3 again), energy is refilled, a story message
     * shown in this attempt is set to show again, and the remembered state is restored at once.
     */
    public static final void setHeroDead(boolean dead) {
        System.out.println("KGame.setHeroDead()");
        if (dead) {
            if (state != 2 && MenuScreen.transitionLevel == 0) {
                System.out.println("KGame.setHeroDead()");
                nextState = 5;
                stateBeforePause = state;
                state = nextState;
                MenuScreen.enterMenu(9, false);
                return;
            }
        } else {
            level--;
            nextLevel();
            heroEnergy = 500;
            if (storyMessageShown) {
                LanguageReader.storyIndex--;
                storyMessageShown = false;
            }
            // The fade restarts from half the screen height.
            fadeLevel = GameState.screenHeight >> 1;
            nextState = stateBeforePause;
            state = stateBeforePause;
        }
    }

    /**
     * Returns the first actor slot holding a type 14 node with attributes[34] at 0 whose hit box
     * overlaps the given node's, or -1.
     */
    private static int findSwitch(GameNode node, int type) {
        for (int i = 48; i < 96; i++) {
            if (actors[i] != null && actors[i].position != null && actors[i].attributes != null && actors[i].attributes[0] == 14
                    && ((GameActor) actors[i]).attributes[34] == 0 && FontRenderer.overlaps(node.position, node.hitBox, actors[i].position, actors[i].hitBox)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Collapses tile (x, y) and spreads to neighbours that also carry an overlay byte. A collapsed
     * cell takes its overlay as the new tile, so its solidity now comes from the overlay's bit
     * 0x80. Skipped when key check C fails.
     */
    public static void collapseTile(int x, int y) {
        if (licenseKeyC != hashString(checkStrings[3]) - elapsedMs) {
            return;
        }
        // Only one deferred tile exists at a time; while it is set, every call returns at once
        // until updateScene resumes the chain.
        if (pendingCollapse[0] != 0 || pendingCollapse[1] != 0) {
            return;
        }
        int[][] neighbours = {{-1, 0}, {0, 1}, {1, 0}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}, {0, -2}, {-1, -2}, {1, -2}};
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight && (map[x + y * mapWidth] & 0xff00) != 0) {
            redrawBackground = true;
            map[x + y * mapWidth] = (short) ((map[x + y * mapWidth] & 0xff00) >> 8);
            // nextInt() % 10 lies in -9 to 9. Twelve of the 19 values pass > -3 and emit
            // particles; of those, the 9 values above 0 use kind 16 and the rest use kind 17.
            if (Main.random.nextInt() % 10 > -3) {
                int[] origin = {x << worldShift, y << worldShift};
                if (Main.random.nextInt() % 10 > 0) {
                    ((ParticleSystem) actors[effectIndex]).emit(
                            origin[0] + (Main.random.nextInt() % 16 << shiftBits) + (ParticleSystem.getViewOffset(40) >> 1),
                            origin[1] - ParticleSystem.getViewOffset(40) + (Main.random.nextInt() % 16 << shiftBits), 0, 0, 10, 16,
                            Math.abs(Main.random.nextInt() % 10), 0);
                } else {
                    ((ParticleSystem) actors[effectIndex]).emit(
                            origin[0] + (Main.random.nextInt() % 16 << shiftBits) + (ParticleSystem.getViewOffset(40) >> 1),
                            origin[1] - ParticleSystem.getViewOffset(40) + (Main.random.nextInt() % 16 << shiftBits), 0, 0, 10, 17,
                            Math.abs(Main.random.nextInt() % 10), 0);
                }
            }
            // past a small depth, continue with the next neighbour on a later frame
            if (collapseDepth++ > 1) {
                // collapseDepth counts collapsing calls since the chain started. The first two
                // recurse directly; from the third on, the first neighbour with an overlay is
                // stored in pendingCollapse and the call returns, which stops the rest of the
                // chain until a later frame.
                for (int i = 0; i < neighbours.length; i++) {
                    int nx = x + neighbours[i][0];
                    int ny = y + neighbours[i][1];
                    if (nx >= 0 && nx < mapWidth && ny >= 0 && ny < mapHeight && (map[nx + ny * mapWidth] & 0xff00) != 0) {
                        pendingCollapse[0] = nx;
                        pendingCollapse[1] = ny;
                        return;
                    }
                }
            }
            // Neighbour order: left, below, right, above, the four diagonals, then the three cells
            // two rows up.
            for (int i = 0; i < neighbours.length; i++) {
                collapseTile(x + neighbours[i][0], y + neighbours[i][1]);
            }
        }
    }

    /**
     * Standard RC4 key schedule. rc4State holds signed bytes, but adding them and masking with
     * 0xff gives the same index as unsigned arithmetic, because the two forms differ by multiples
     * of 256.
     */
    private void rc4Init(byte[] key) {
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = j + rc4State[i] + key[i % key.length] & 0xff;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Starts from 147 and walks the bytes from last to first, computing hash * 147 XOR byte with
     * wraparound on overflow. For "1" (byte 49): 147 * 147 = 21609, and 21609 XOR 49 = 21592.
     */
    private static int hashString(String s) {
        byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    /**
     * Returns 0 until the splash has finished (runState 0), and the wall clock after that.
     */
    public static long currentTime() {
        if (runState >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Turns each char c at index i into (c - 1) XOR i. For "AB": 65 - 1 = 64, XOR 0 gives '@'; 66
     * - 1 = 65, XOR 1 also gives '@'.
     */
    private static String decodeString(String s) {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        int key = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ key++);
        }
        return new String(chars);
    }

    // reads from offset 8 and writes from offset 0; the offset arguments are not used
    private void rc4Crypt(byte[] in, int inOffset, byte[] out, int outOffset, int length) {
        // i and j carry over between calls, so consecutive calls continue one keystream.
        int i = this.rc4I;
        int j = this.rc4J;
        for (int n = 0; n < length; n++) {
            i = i + 1 & 0xff;
            j = j + rc4State[i] & 0xff;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
            out[0 + n] = (byte) (in[8 + n] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
        }
        this.rc4I = i;
        this.rc4J = j;
    }

    /**
     * Loads the standard SHA-1 starting words, clears the bit count and allocates fresh buffers.
     * Every digest must start here, because digestFinish drops the buffers.
     */
    private final void digestReset() {
        digestH0 = 1732584193;
        digestH1 = -271733879;
        digestH2 = -1732584194;
        digestH3 = 271733878;
        digestH4 = 0;
        digestBits = 0L;
        digestBufLen = 0;
        digestH4 = -1009589776;
        digestBuffer = new byte[64];
        digestWords = new int[80];
    }

    /**
     * Writes value big-endian. The first shift needs no unsigned form, because the cast keeps only
     * the low 8 bits.
     */
    private static void putInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    /**
     * One SHA-1 compression of the 64 bytes at offset into the five state words; each call adds
     * 512 to the bit count.
     */
    private void digestBlock(byte[] block, int offset) {
        int[] w = this.digestWords;
        int n = 0;
        while (n < 16) {
            w[n] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;
            n++;
            offset += 4;
        }
        // Message schedule: words 16 to 79 are the XOR of four earlier words, rotated left by one.
        for (int i = 16; i < 80; i++) {
            int t = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = t << 1 | t >>> 31;
        }
        int a = this.digestH0;
        int b = this.digestH1;
        int c = this.digestH2;
        int d = this.digestH3;
        int e = this.digestH4;
        int i;
        // Four stages of 20 rounds each, using the SHA-1 functions choose, parity, majority and
        // parity with their constants.
        for (i = 0; i < 20; i++) {
            int t = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[i] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }
        for (; i < 40; i++) {
            int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }
        for (; i < 60; i++) {
            int t = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[i] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }
        for (; i < 80; i++) {
            int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }
        this.digestH0 += a;
        this.digestH1 += b;
        this.digestH2 += c;
        this.digestH3 += d;
        this.digestH4 += e;
        digestBits += 512L;
    }

    /**
     * Pads and finishes the digest, then returns the 20-byte big-endian result. After this the
     * buffers are gone, so digestReset must run before the next digestUpdate.
     */
    private final byte[] digestFinish() {
        byte[] result = new byte[20];
        byte[] buffer;
        if ((buffer = this.digestBuffer) != null) {
            int length = this.digestBufLen;
            // The bit length is taken before padding, from full blocks so far plus buffered bytes;
            // 20 buffered bytes after no full block give 160.
            long bits = this.digestBits + (length << 3);
            buffer[length++] = -128;
            // Past 56 bytes there is no room for the length, so this block is zero-filled and
            // hashed and padding continues in a fresh block. For example, 60 buffered bytes need
            // two final blocks.
            if (length > 56) {
                while (length < 64) {
                    buffer[length++] = 0;
                }
                digestBlock(buffer, 0);
                length = 0;
            }
            while (length < 56) {
                buffer[length++] = 0;
            }
            // The 64-bit bit count is stored big-endian in the block's last 8 bytes.
            putInt(buffer, 56, (int) (bits >> 32));
            putInt(buffer, 60, (int) bits);
            digestBlock(buffer, 0);
            this.digestBuffer = null;
            this.digestWords = null;
        }
        putInt(result, 0, digestH0);
        putInt(result, 4, digestH1);
        putInt(result, 8, digestH2);
        putInt(result, 12, digestH3);
        putInt(result, 16, digestH4);
        return result;
    }

    /**
     * Adds bytes to the digest: it tops up a partly filled buffer, hashes whole 64-byte blocks
     * straight from input, and keeps the rest. With 60 bytes buffered and 10 new, 4 complete the
     * block and 6 stay buffered.
     */
    private final void digestUpdate(byte[] input, int offset, int length) {
        if (digestBufLen > 0) {
            int space = 64 - digestBufLen;
            if (length >= space) {
                System.arraycopy(input, offset, digestBuffer, digestBufLen, space);
                digestBlock(digestBuffer, 0);
                digestBufLen = 0;
                offset += space;
                length -= space;
            }
        }
        for (; length >= 64; length -= 64) {
            digestBlock(input, offset);
            offset += 64;
        }
        System.arraycopy(input, offset, digestBuffer, digestBufLen, length);
        digestBufLen += length;
    }

    /**
     * Reads a big-endian int; masking each byte keeps its sign bits out of the result.
     */
    private static int getInt(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff;
    }

    /**
     * Decrypts protectedData and returns its payload, or null on any mismatch. The 16-byte key
     * comes from two decoded literals.
     */
    private byte[] decryptData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("69h7>e5b").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("7f125864").getBytes(), 0, key, 8, 8);
            byte[] data = protectedData;
            int length;
            // The block must be at least 36 bytes (an 8-byte header, an 8-byte size and marker,
            // and a 20-byte check) and must start with keyIndex.
            if ((length = data.length) >= 36 && data[0] == keyIndex) {
                digestReset();
                // The RC4 key is the SHA-1 of header bytes 1 to 7 followed by the key, so each
                // header yields a different keystream.
                digestUpdate(data, 1, 7);
                digestUpdate(key, 0, key.length);
                rc4Init(digestFinish());
                byte[] plain = new byte[length - 8];
                // Everything after the 8-byte header is decrypted into plain.
                rc4Crypt(data, 8, plain, 0, length - 8);
                // Integrity check: the SHA-1 of the header plus all decrypted bytes except the
                // last 20 must equal those last 20 bytes.
                digestReset();
                digestUpdate(data, 0, 8);
                digestUpdate(plain, 0, length - 28);
                byte[] check = digestFinish();
                for (int i = 0; i < 20; i++) {
                    if (check[i] != plain[length - 28 + i]) {
                        throw new IllegalArgumentException();
                    }
                }
                // The payload follows a size and a marker that must be -1, and it is 36 bytes
                // shorter than the block. A size smaller than that makes the copy throw, which
                // also yields null; a larger size leaves zeros at the end.
                int size = getInt(plain, 0);
                int marker = getInt(plain, 4);
                byte[] result = new byte[size];
                if (marker == -1) {
                    System.arraycopy(plain, 8, result, 0, length - 36);
                    return result;
                }
                throw new IllegalArgumentException();
            }
            throw new IllegalArgumentException();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unpacks the decrypted payload: its first 80 bytes become 20 big-endian ints stored as
     * decimal strings in checkStrings, and the remaining bytes form the splash image. Any failure,
     * including a null payload, ends the MIDlet.
     */
    private void unpackData() {
        try {
            protectedData = decryptData();
            int offset = 0;
            for (int i = 0; i < checkStrings.length; i++) {
                checkStrings[i] = "" + ((protectedData[offset] & 0xff) << 24 | (protectedData[offset + 1] & 0xff) << 16
                        | (protectedData[offset + 2] & 0xff) << 8 | protectedData[offset + 3] & 0xff);
                offset += 4;
            }
            splashImage = Image.createImage(protectedData, 80, protectedData.length - 80);
            protectedData = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
            return;
        } catch (Exception e) {
            protectedData = null;
            midlet.notifyDestroyed();
            return;
        }
    }

    /**
     * At 64 ms per frame, the splash lasts until elapsedMs reaches 2048, which is 32 frames. The
     * canvas is shown straight away.
     */
    public KGame(MIDlet owner) {
        frameDelay = 64;
        targetElapsed = 2048L;
        elapsedMs = 0L;
        midlet = owner;
        unpackData();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Splash loop. Elapsed time counts frames shown rather than wall time, and a frame that
     * overruns still adds only frameDelay. Afterwards runState becomes 1, which switches
     * currentTime to the clock and turns off the splash in paint, and Main.initialize takes over.
     */
    public final void run() {
        while (elapsedMs < targetElapsed) {
            if (isShown()) {
                long start = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                int took;
                // A frame that finishes early sleeps for the rest of frameDelay.
                if ((took = (int) (System.currentTimeMillis() - start)) < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - took);
                    } catch (Exception e) {
                    }
                    elapsedMs += (long) frameDelay;
                    continue;
                }
                elapsedMs += (long) frameDelay;
            }
        }
        runState++;
        try {
            ((Main) midlet).initialize();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * During the splash, each of the first 20 paints passes one check string through decodeString,
     * in index order. The image is centred with anchor 3, which is HCENTER | VCENTER.
     */
    public final void paint(Graphics graphics) {
        if (runState < 1) {
            if (paintCount < 20) {
                checkStrings[paintCount] = decodeString(checkStrings[paintCount]);
                paintCount++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(16777215);
            if (splashImage != null) {
                graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
    }

    /**
     * Returns true when the hash of checkStrings[4], less elapsedMs, differs from its stored key;
     * checkFailedB does the same with entry 5.
     */
    public static boolean checkFailedA() {
        if (licenseKeyD == hashString(checkStrings[4]) - elapsedMs) {
            return false;
        }
        return true;
    }

    public static boolean checkFailedB() {
        if (licenseKeyE == hashString(checkStrings[5]) - elapsedMs) {
            return false;
        }
        return true;
    }
}
