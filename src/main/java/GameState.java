/*
 * Runs a full-screen game canvas: runLoop turns the key events recorded by keyPressed and
 * keyReleased into per-frame press and hold masks, advances a state machine through logo, splash,
 * menu and game, updates the current screen, draws it with render and then sleeps to hold about 19
 * frames per second. A change asked for through setState is applied inside runLoop, after a band
 * fade of about 22 frames when requested, by first releasing the old state's packs and sprites and
 * then loading the new state's packs, fonts, sounds or level. Sounds come from the "S<n>"
 * resources of the current pack: loadSoundPack builds one Player per entry, startPlayer, stopMusic
 * and isSoundBlocked decide which one plays, and each shown frame reapplies its volume from
 * volumeTable, masterVolume and fadeVolume. Nearly all state is static and shared with KGame,
 * MenuScreen, FontRenderer and ResourceManager, and initDisplay must run before setState is asked
 * for STATE_DESTROY, which reads the display's background color.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One instance is created and stored in instance by the constructor; everything else is static, so
 * render, the sound methods and setState can be called without a reference to the canvas.
 */
public final class GameState extends GameCanvas
{
    /**
     * State ids held in state and nextState. runLoop only acts on a change when the two differ,
     * unloading by the old value and loading by the new one.
     */
    static final int                STATE_INIT                  = 0;
    static final int                STATE_LOGO                  = 1;
    /**
     * No load or unload step in runLoop handles this state; render only draws a progress bar for
     * it.
     */
    static final int                STATE_LOADING               = 2;
    static final int                STATE_MENU                  = 3;
    static final int                STATE_GAME                  = 4;
    static final int                STATE_SPLASH                = 5;
    /**
     * Reaching this state ends the do-while in runLoop after that frame has been rendered; there
     * is no load step for it.
     */
    static final int                STATE_DESTROY               = 6;

    /**
     * Thirty-seven entries, one per actor type: whether that type is loaded. Types 9 and 10 are
     * not; actorReplacement names the type that replaces them.
     */
    public static final boolean[]   actorLoaded                 = new boolean[]
                                                                    {
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    false,
                                                                    false,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true,
                                                                    true
                                                                    };
    /**
     * Thirty-seven entries, one per actor type: the type that is placed instead. Most equal their
     * own index; entries 5, 9 and 10 do not.
     */
    public static final int[]       actorReplacement            = new int[]
    {
            0,
            1,
            2,
            3,
            4,
            2,
            6,
            7,
            8,
            3,
            3,
            11,
            12,
            13,
            14,
            15,
            16,
            17,
            18,
            19,
            20,
            21,
            22,
            23,
            24,
            25,
            26,
            27,
            28,
            29,
            30,
            31,
            32,
            33,
            34,
            35,
            36
    };

    /**
     * When set, render adds node, collision and timer counters in the game view and paint, update
     * and total frame times in every state. The constructor clears it.
     */
    public static boolean           debugMode;
    /**
     * Set by pauseAll; nothing here clears it.
     */
    public static boolean           ready                       = false;

    /**
     * Set by the constructor and cleared when runLoop leaves its loop; render draws nothing while
     * it is null.
     */
    public static GameState         instance;
    /**
     * Graphics of the canvas's off-screen buffer, taken once at the start of runLoop; render draws
     * into it and flushGraphics copies it to the screen.
     */
    private static Graphics         screenGraphics;
    /**
     * Filled by initDisplay; setState reads it when the destroy state is requested, so that call
     * needs initDisplay to have run first.
     */
    private static Display          display;
    /**
     * Whether the canvas was visible on the previous frame. runLoop compares it with isShown to
     * call pauseAll once on hiding, and skips update and render while it is false.
     */
    private static boolean          shown;
    /**
     * Canvas size, read once in runLoop after the start-up pause; all layout in render is computed
     * from these two values.
     */
    public static int               screenWidth;
    public static int               screenHeight;
    /**
     * Half the screen size, from a shift by one, so odd sizes round down, for example 177 gives
     * 88.
     */
    public static int               centerX;
    public static int               centerY;
    /**
     * Counts shown frames only. startPlayer uses it to space out sound starts and render uses it
     * to bob the scroll arrows.
     */
    public static int               frameCounter;

    /**
     * Loaded on entering the splash state and released on leaving it.
     */
    private static ResourceManager  splashPack;
    /**
     * Loaded with splashPack but kept after the splash, because the three font glyph sets taken
     * from it stay in use.
     */
    private static ResourceManager  genericPack;
    /**
     * Loaded on entering the game state only when null, released on leaving it; its "S<n>" entries
     * become the game's sounds.
     */
    public static ResourceManager   gameGenericPack;
    /**
     * Holds the pack for the current KGame.world, loaded as "gameWorld" plus the world number plus
     * ".pak" and released with gameGenericPack.
     */
    public static ResourceManager   gameWorldPack;
    /**
     * Loaded on entering the menu state when null and released on leaving it, together with the
     * three menu banner sprites.
     */
    public static ResourceManager   menuPack;

    /**
     * Time at the start of the previous frame; runLoop derives frameDelta from it before
     * overwriting it.
     */
    private static long             lastTime;
    /**
     * Milliseconds between the starts of this frame and the previous one, forced to 0 on the first
     * frame; it drives the key auto-repeat timers.
     */
    private static long             frameDelta;
    private static long             frameTotal;
    /**
     * Time from the start of the update to the start of rendering; shown only in the debug
     * overlay.
     */
    private static long             updateTime;
    /**
     * Time spent in render; shown only in the debug overlay.
     */
    private static long             paintTime;
    /**
     * Integer division makes this 52 ms. runLoop sleeps frameMillis minus the frame's own time
     * when that time is under 47 ms, and 5 ms otherwise; a 20 ms frame sleeps 32 ms.
     */
    private static int              frameMillis                 = 1000 / 19;

    /**
     * Sprite "0" of splashPack; its frames are shown one after another, drawn as frame splashFrame
     * + 1.
     */
    private static Sprite           splashSprite;
    /**
     * Zero-based index of the splash image; it rises by one every 1900 ms, and reaching
     * splashSprite.frameCount moves on to the menu.
     */
    private static int              splashFrame;
    /**
     * Time of the last splash frame change, from System.currentTimeMillis.
     */
    private static long             splashTimer;

    /**
     * Set by the constructor; while it is set startPlayer starts nothing.
     */
    public static boolean           musicDisabled;

    /**
     * Current state id, changed only inside runLoop once the previous state's resources are
     * released.
     */
    public static int               state;

    /**
     * State requested by setState; runLoop moves state to it on a later frame.
     */
    private static int               nextState;

    /**
     * Index of a second sound slot; its volume is refreshed every frame and startPlayer will not
     * restart a player whose id equals it. loadSoundPack and releasePlayers reset it to -1.
     */
    private static int               slotA                       = -1;
    /**
     * Index of the player currently started by startPlayer, or -1. stopMusic, endSoundFrame and
     * isSoundBlocked all read it, and the per-frame volume update only touches this slot and
     * slotA.
     */
    private static int               activePlayer                = -1;
    /**
     * Parallel arrays with one entry per "S<n>" resource of the loaded pack; releasePlayers sets
     * players, volumes and soundData back to null.
     */
    private static Player[]          players;
    private static VolumeControl[]   volumes;
    /**
     * Low byte of each sound resource's id; it picks both the MIME type in mimeTypes and the
     * factor in volumeTable, so it must be 0, 1 or 2.
     */
    private static int[]             volumeIndex;
    private static byte[][]          soundData;
    /**
     * Scale 32 to 256, set from the low three bits of settingValues[0] as 32 times one more than
     * their value; bits equal to 3 give 128.
     */
    public static int                masterVolume                = 256;
    /**
     * 256 means full volume. While fading, runLoop lowers it by fadeStep each frame and resets it
     * to 256 once music stops.
     */
    private static int               fadeVolume                  = 256;
    /**
     * While set, runLoop lowers fadeVolume and startPlayer refuses to start anything.
     */
    public static boolean             fading;
    /**
     * Amount taken off fadeVolume per frame; beginFadeOut sets 8, so 256 goes below zero on the
     * 33rd frame, about 1.7 s at 52 ms frames.
     */
    private static int               fadeStep;
    /**
     * Per-format volume factor indexed by volumeIndex. Integer arithmetic gives 208, 256 and 256.
     * A level is this factor times masterVolume times fadeVolume times 100, shifted right by 24;
     * 256 at every step gives 100, while the first entry gives 81.
     */
    private static final int[]       volumeTable                 =
    {
            256 * 100 / 123,
            256 * 100 * 100 / 10000,
            256 * 100 * 100 / 10000
    };
    /**
     * Content types handed to Manager.createPlayer, selected by the low byte of the sound's
     * resource id.
     */
    private static String[]          mimeTypes                   =
    { "audio/midi", "audio/amr", "audio/x-wav" };
    /**
     * frameCounter value at the last call that passed startPlayer's spacing test.
     */
    private static int               lastPlayTick                = 0;
    /**
     * Counts calls to isSoundBlocked for its repeat limit on ids 1, 3 and 5; any call that passes
     * that check resets it to 0.
     */
    private static int               playCounter                 = 0;

    /**
     * One priority per player id; in isSoundBlocked a higher value keeps the slot. Thirteen
     * entries, matching loopFlags.
     */
    private static final int[]       playerPriority              =
    {
            10,
            1,
            2,
            3,
            3,
            4,
            2,
            0,
            2,
            6,
            3,
            0,
            2
    };

    /**
     * One entry per player id. endSoundFrame stops the active player when its entry is true and
     * musicLocked was not set since the last call, so such a sound keeps playing only while
     * something sets musicLocked every frame.
     */
    private static boolean[]         loopFlags                   =
    { false, true, false,
            true, false, true,
            false, false, false,
            false, false, false,
            false
    };

    /**
     * Set by setState when a fade was requested; while set, runLoop skips the state update and
     * only grows fadeAlpha, and render draws the band wipe instead of the screen.
     */
    private static boolean          transitioning;
    /**
     * Wipe progress from 0 to 256, grown by 12 per frame: 21 frames reach 252, the 22nd clamps to
     * 256 and the 23rd applies the state change.
     */
    private static int               fadeAlpha;
    /**
     * Color the wipe bands blend toward; setState only sets it for the destroy state, otherwise
     * the earlier value stays.
     */
    private static int               fadeColor;

    /**
     * Passing false to the GameCanvas constructor keeps key events flowing to keyPressed and
     * keyReleased, which the input code depends on.
     */
    public GameState()
    {
        super(false);
        setFullScreenMode(true);
        instance = this;
        debugMode = false;
        shown = false;
        musicDisabled = true;
    }

    /**
     * Resets both state fields to STATE_INIT and fetches the Display of Main.instance; on any
     * exception it reports through Main.showError and returns false.
     */
    public static boolean initDisplay()
    {
        try
        {
            state = STATE_INIT;
            nextState = state;
            display = Display.getDisplay(Main.instance);
        }
        catch (Exception e)
        {
            Main.showError(e.toString(), e);
            return false;
        }
        return true;
    }

    /**
     * Main loop, run until the state becomes STATE_DESTROY. Each pass measures frameDelta, handles
     * showing and hiding, turns key state into masks, applies a pending state change, updates the
     * current state, adjusts music volume, renders and sleeps out the rest of the frame. Any
     * exception ends the loop through Main.showError.
     */
    public final void runLoop()
    {
        boolean isFirstFrame = true;
        try
        {
            try
            {
                Thread.sleep(200);
            }
            catch (Exception e)
            {
            }
            // Screen size and graphics are read only here, so later size changes do not reach the
            // layout.
            screenGraphics = getGraphics();
            screenWidth = getWidth();
            screenHeight = getHeight();
            centerX = screenWidth >> 1;
            centerY = screenHeight >> 1;
            // Starting in STATE_INIT with nextState STATE_LOGO makes the first shown frame run the
            // change code, which for LOGO immediately asks for the splash.
            state = STATE_INIT;
            nextState = STATE_LOGO;
            shown = false;
            do
            {
                // frameDelta becomes the new time minus the old one: with lastTime 1000 and now
                // 1052 it is -1000 + 1052 = 52. The first frame forces 0 because lastTime has no
                // earlier value.
                frameDelta = -lastTime;
                lastTime = KGame.currentTime();

                if (isFirstFrame)
                {
                    isFirstFrame = false;
                    frameDelta = 0;
                }
                else
                {
                    frameDelta += lastTime;
                }
                // On becoming hidden pauseAll stops music and pauses the game; becoming visible
                // again only sets the flag, and music is not restarted here.
                if (!isShown() && shown)
                {
                    shown = false;
                    System.out.println("KManager.main() - isShown");
                    pauseAll();
                }
                else if (isShown() && !shown)
                {
                    shown = true;
                }
                long frameStartTime = KGame.currentTime();
                // Masks are rebuilt from scratch each frame; since bits come from 1 << index, only
                // key indexes below 32 map to distinct bits.
                FontRenderer.pressedMask = 0;
                FontRenderer.heldMask = 0;
                // For each key, keyReleased ends up holding whether it was down on the previous
                // frame and keyPressed whether it is down now. heldMask gets a bit for every key
                // that is down, pressedMask only for one that is down now but was not last frame,
                // so a press counts once.
                for (int index = 0; index < FontRenderer.keyState.length;
                        index++)
                {
                    FontRenderer.keyReleased[index] =
                            FontRenderer.keyPressed[index];
                    FontRenderer.keyPressed[index] =
                            FontRenderer.keyState[index];
                    // Only a key that is down and enabled can repeat; keyHoldTime was seeded by
                    // keyPressed when the key went down.
                    if (FontRenderer.keyPressed[index])
                    {
                        if (FontRenderer.keyEnabled[index]
                                && FontRenderer.autoRepeat)
                        {
                            // Auto-repeat applies only while FontRenderer.autoRepeat is set.
                            // keyPressed seeds the hold time at 500 ms. Once it goes negative, the
                            // key is reported as a fresh press again and the timer restarts at 120
                            // ms. With 52 ms frames, 120 - 3*52 = -36, so repeats come about every
                            // third frame.
                            FontRenderer.keyHoldTime[index] -= frameDelta;
                            if (FontRenderer.keyHoldTime[index] < 0)
                            {
                                FontRenderer.keyReleased[index] = false;
                                FontRenderer.keyHoldTime[index] = 120;
                            }
                        }
                    }
                    // Both mask tests run after the repeat step, so a repeat shows up in
                    // pressedMask on the same frame.
                    if (FontRenderer.keyPressed[index])
                    {
                        FontRenderer.heldMask |= (1 << index);
                    }
                    if (FontRenderer.keyPressed[index]
                            && !FontRenderer.keyReleased[index])
                    {
                        FontRenderer.pressedMask |= (1 << index);
                    }
                }

                // Keys 5 and 6 are cleared after being read, so each host press of them is seen as
                // down for a single frame even if the key is held; clearing keyReleased makes them
                // read as fresh presses for the rest of this frame.
                FontRenderer.keyState[5] = false;
                FontRenderer.keyState[6] = false;
                FontRenderer.keyReleased[5] = false;
                FontRenderer.keyReleased[6] = false;

                long updateStartTime = KGame.currentTime();
                // Nothing below updates while the canvas is hidden; frameCounter, the state
                // machine and the volume fade all stop.
                if (shown)
                {
                    frameCounter++;
                    if (state != nextState)
                    {
                        // With a fade requested, the change waits until fadeAlpha reaches 256;
                        // without one it happens on the next shown frame.
                        if (transitioning && fadeAlpha < 256)
                        {
                            fadeAlpha += 12;
                            if (fadeAlpha > 256)
                            {
                                fadeAlpha = 256;
                            }
                        }
                        else
                        {
                            // Old state's resources are released before state changes and the new
                            // state's are loaded, so the two states' packs are not held at once.
                            transitioning = false;
                            switch (state)
                            {
                            case STATE_MENU:
                                // Clearing FontRenderer.autoRepeat stops key auto-repeat until the
                                // flag is set again.
                                FontRenderer.autoRepeat = false;
                                // The three menu banner sprites are released together; only
                                // logoSprite is tested.
                                if (MenuScreen.logoSprite != null)
                                {
                                    MenuScreen.logoSprite.releaseImages();
                                    MenuScreen.logoSprite = null;
                                    MenuScreen.topBannerSprite.releaseImages();
                                    MenuScreen.topBannerSprite = null;
                                    MenuScreen.bottomBannerSprite.releaseImages();
                                    MenuScreen.bottomBannerSprite = null;
                                }
                                // Menu sounds are released before the pack that held their data.
                                releasePlayers();
                                if (menuPack != null)
                                {
                                    menuPack.releaseResources();
                                    menuPack = null;
                                    System.gc();
                                }
                                break;
                            case STATE_GAME:
                                // Level data and all KGame references to level sprites and text
                                // are cleared before the game packs are released, and the
                                // game-completed flag is reset so the next game starts fresh.
                                KGame.unloadLevel();
                                KGame.lastFrameTime = -1L;
                                KGame.tileSet = null;
                                KGame.dialogSprite = null;
                                KGame.overlaySprite = null;
                                KGame.hudSprite = null;
                                KGame.messageChars = null;
                                KGame.messageLines = null;
                                KGame.actors = null;
                                KGame.map = null;
                                KGame.events = null;
                                System.out.println("KGame.destroy()");
                                KGame.gameCompleted = false;
                                System.gc();
                                if (gameWorldPack != null)
                                {
                                    gameWorldPack.releaseResources();
                                    gameWorldPack = null;
                                }
                                if (gameGenericPack != null)
                                {
                                    gameGenericPack.releaseResources();
                                    gameGenericPack = null;
                                }
                                System.gc();
                                break;
                            case STATE_SPLASH:
                                // genericPack stays loaded, because the font glyph sets taken from
                                // it during the splash entry are still used.
                                splashPack.releaseResources();
                                splashPack = null;
                                splashSprite.releaseImages();
                                System.gc();
                                break;
                            }
                            state = nextState;
                            System.out
                                    .println("KManager.update(): state=" + state);
                            switch (state)
                            {
                            // Entering the logo state at once asks for the splash without a fade;
                            // the logo update case asks again after one render.
                            case STATE_LOGO:
                                setState(STATE_SPLASH, false);
                                break;
                            case STATE_GAME:
                            {
                                // One progress step per game pack that still has to be read;
                                // nothing is read, and no progress is shown, when both are loaded.
                                int progressSteps = 0;
                                if (gameGenericPack == null)
                                {
                                    progressSteps++;
                                }
                                if (gameWorldPack == null)
                                {
                                    progressSteps++;
                                }
                                if (progressSteps > 0)
                                {
                                    ResourceManager
                                            .beginProgress(progressSteps);
                                    if (gameGenericPack == null)
                                    {
                                        DataInputStream stream = ResourceManager
                                                .openResource("gameGeneric.pak");
                                        gameGenericPack = new ResourceManager(
                                                stream);
                                        ResourceManager.closeResource(stream);
                                    }
                                    if (gameWorldPack == null)
                                    {
                                        // The world pack name is built from KGame.world, so world
                                        // 2 reads "gameWorld2.pak".
                                        DataInputStream stream = ResourceManager
                                                .openResource(
                                                        "gameWorld"
                                                                + KGame.world
                                                                + ".pak");
                                        gameWorldPack = new ResourceManager(
                                                stream);
                                        ResourceManager.closeResource(stream);
                                    }
                                    ResourceManager.endProgress();
                                }
                                // Replaces whatever players were loaded with the "S<n>" sounds of
                                // the generic game pack.
                                loadSoundPack(gameGenericPack);
                                // Half the screen size in fixed point: shifting by one bit less
                                // than shiftBits both halves and scales. With shiftBits 8, a
                                // 176-wide screen gives 176 << 7 = 22528, which is 88 << 8.
                                KGame.viewExtents[4] = screenWidth
                                        << (KGame.shiftBits - 1);
                                KGame.viewExtents[5] = screenHeight
                                        << (KGame.shiftBits - 1);
                                // The tile buffer is two tiles wider and taller than the screen
                                // can show; with 16-pixel tiles a 176 by 208 screen gets 13 by 15
                                // tiles, a 208 by 240 buffer.
                                KGame.tilesAcross = screenWidth
                                        / KGame.tileSize + 2;
                                KGame.tilesDown = screenHeight
                                        / KGame.tileSize + 2;
                                System.out
                                        .println("bufferTiles W,H: "
                                                + KGame.tilesAcross + " , "
                                                + KGame.tilesDown);
                                KGame.bufferWidth = KGame.tilesAcross
                                        * KGame.tileSize;
                                KGame.bufferHeight = KGame.tilesDown
                                        * KGame.tileSize;
                                System.out
                                        .println("Scene.initialize(): Make buffer: W: "
                                                + KGame.bufferWidth
                                                + " H: "
                                                + KGame.bufferHeight);
                                // Off-screen image the level background is drawn into; render
                                // shows it at the scroll offset and adds extra copies at the
                                // edges.
                                KGame.backgroundBuffer = Image.createImage(
                                        KGame.bufferWidth,
                                        KGame.bufferHeight);
                                System.out
                                        .println("Scene.initialize(): Buffer="
                                                + KGame.backgroundBuffer);
                                // 112 actor slots; render paints slots 0 to 47, then 96 down to
                                // 48, then 96 to 111.
                                KGame.actors = new GameNode[112];
                                System.out.println("KGame.initialize()");
                            
                            	// Resets KGame's own state, flags, message box and hero and camera
                            	// indexes before the level loads, so nothing from a previous game
                            	// carries over.
                            	KGame.nextState = 0;
                                KGame.state = 0;
                                KGame.flags = 0;
                                KGame.prevFlags = 0;
                                KGame.messageAlpha = 0;
                                KGame.messageActive = false;
                                KGame.messageClosing = true;
                                KGame.heroIndex = -1;
                                KGame.cameraTarget = -1;
                                // The view starts at the origin, with extents of half the screen
                                // in fixed point; viewRange adds 512 fixed-point units to those
                                // extents.
                                KGame.viewExtents[0] = 0;
                                KGame.viewExtents[1] = 0;
                                KGame.viewExtents[2] = centerX
                                        << KGame.shiftBits;
                                KGame.viewExtents[3] = centerY
                                        << KGame.shiftBits;
                                KGame.viewRange[0] = 0;
                                KGame.viewRange[1] = 0;
                                KGame.viewRange[2] =
                                	KGame. viewExtents[2] + 512;
                                KGame.viewRange[3] =
                                		KGame.viewExtents[3] + 512;
                                // Nodes are created, the level loaded and particles set up before
                                // the dialog, overlay and HUD sprites are taken from
                                // gameGenericPack, which the steps above have made sure is loaded.
                                KGame.createNodes();
                                KGame.loadLevel(KGame.world,
                                		KGame.level);
                                KGame.initParticles();
                                KGame.dialogSprite = (Sprite)gameGenericPack.getResource("D0");
                                KGame.overlaySprite = (Sprite)gameGenericPack.getResource("C0");
                                KGame.hudSprite = (Sprite)gameGenericPack.getResource("M0");
                                // The camera starts at the screen centre in fixed point, and
                                // redrawBackground makes the background buffer get filled.
                                KGame.camera[0] =
                                	KGame.viewExtents[2];
                                KGame.camera[1] =
                                	KGame.viewExtents[3];
                                KGame.redrawBackground = true;
                            }
                                break;
                            case STATE_MENU:
                                // The menu pack is read only when not already loaded; the sounds
                                // are rebuilt from it every time the menu is entered.
                                if (menuPack == null)
                                {
                                    ResourceManager.beginProgress(1);
                                    DataInputStream stream = ResourceManager
                                            .openResource("menu.pak");
                                    menuPack = new ResourceManager(stream);
                                    ResourceManager.closeResource(stream);
                                    ResourceManager.endProgress();
                                }
                                loadSoundPack(menuPack);
                                MenuScreen.initialize();
                                break;
                            case STATE_SPLASH:
                            {
                                // Five progress steps cover the splash entry; settings and the
                                // save game are read before masterVolume is derived from
                                // settingValues[0].
                                ResourceManager.beginProgress(5);
                                ResourceManager.readSettings();
                                ResourceManager.readSaveGame();
                                masterVolume = 32 * (1 + (ResourceManager.settingValues[0] & 7));
                                try
                                {
                                    // Language strings are read from langSetup.txt into
                                    // pendingStrings; an open or read failure is only logged, and
                                    // any exception is dropped, so the splash still loads.
                                    LanguageReader.loadedLanguage = -1;
                                    ResourceManager.beginStep(1);
                                    DataInputStream stream;
                                    stream = ResourceManager
                                            .openResource("langSetup.txt");
                                    if (stream != null)
                                    {
                                        LanguageReader.pendingStrings = LanguageReader
                                            .readStrings(stream);
                                        if (LanguageReader.pendingStrings == null)
                                        {
                                            System.out
                                                    .println("error reading langSetup.txt");
                                        }
                                        if (stream != null)
                                        {
                                            ResourceManager
                                                    .closeResource(stream);
                                        }
                                    }
                                    else
                                    {
                                        System.out
                                                .println("KLanguage.initialize(): failed to open resource");
                                    }

                                }
                                catch (Exception e)
                                {
                                }
                                // Generic and splash packs are read after the language step; the
                                // splash sprite's timer starts once both are loaded.
                                DataInputStream stream = ResourceManager
                                        .openResource("generic.pak");
                                genericPack = new ResourceManager(stream);
                                ResourceManager.closeResource(stream);
                                stream = ResourceManager
                                        .openResource("splash.pak");
                                splashPack = new ResourceManager(stream);
                                ResourceManager.closeResource(stream);
                                ResourceManager.endProgress();
                                splashSprite = (Sprite) splashPack
                                        .getResource("0");
                                splashTimer = System.currentTimeMillis();
                                splashFrame = 0;
                                // Three glyph sets, indexed 0 for fBig, 1 for fSmall and 2 for
                                // fBigBlack, all from genericPack.
                                FontRenderer.glyphSets = new Sprite[3];
                                FontRenderer.glyphSets[1] = (Sprite) genericPack
                                        .getResource("fSmall.s2");
                                FontRenderer.glyphSets[0] = (Sprite) genericPack
                                        .getResource("fBig.s2");
                                FontRenderer.glyphSets[2] = (Sprite) genericPack
                                        .getResource("fBigBlack.s2");
                            }
                                break;
                            }
                        }
                    }

                    // During a fade the current state is not updated, so no input or game logic
                    // runs until the change is applied.
                    if (!transitioning)
                    {
                        switch (state)
                        {
                        // The logo state renders once, a black screen, then asks for the splash.
                        case STATE_LOGO:
                            render();
                            setState(STATE_SPLASH, false);
                            break;
                        case STATE_SPLASH:
                            // Every 1900 ms the next splash image is shown; a sprite with two
                            // frames therefore stays up for about 3.8 s unless key 4 is pressed.
                            if (System.currentTimeMillis() - splashTimer > 1900)
                            {
                                splashTimer = System.currentTimeMillis();
                                splashFrame++;
                            }
                            // Stay on the splash until its frames run out or key 4 is pressed
                            if (splashFrame < splashSprite.frameCount)
                            {
                                // A fresh press only: key 4 must be down now and not on the
                                // previous frame; the length test guards against a shorter key
                                // table.
                                boolean buttonPressed = 4 < FontRenderer.keyPressed.length
                                        && FontRenderer.keyPressed[4]
                                        && !FontRenderer.keyReleased[4];
                                if (!buttonPressed)
                                {
                                    break;
                                }
                            }
                            setState(STATE_MENU, false);
                            break;
                        // In the game state the menu is updated after KGame, so menu overlays run
                        // on top of the game each frame.
                        case STATE_GAME:
                            KGame.update();
                            MenuScreen.update();
                            break;
                        case STATE_MENU:
                            MenuScreen.update();
                            break;
                        }
                    }
                    // When fadeVolume drops below zero it is restored to 256 and the active player
                    // stopped, so the next track starts at full volume.
                    if (fading)
                    {
                        fadeVolume -= fadeStep;
                        if (fadeVolume < 0)
                        {
                            fadeVolume = 256;
                            fading = false;
                            stopMusic(true);
                            System.out.println("stop muzak! MANAGER 2");
                            stopMusic(false);
                        }
                    }
                    // The volume is reapplied every frame so that masterVolume and fade changes
                    // take effect. The product of four values up to 256 times 100 stays below
                    // 2^31. For example, table entry 256, master 32 and fade 256 give 209715200 >>
                    // 24 = 12, as in startPlayer.
                    if (slotA != -1)
                    {
                        if (volumes[slotA] != null)
                            volumes[slotA].setLevel(volumeTable
                                    [volumeIndex[slotA]] * masterVolume
                                    * fadeVolume * 100 >> 24);
                    }

                    if (activePlayer != -1)
                    {
                        if (volumes[activePlayer] != null)
                            volumes[activePlayer].setLevel(volumeTable
                                    [volumeIndex[activePlayer]] * masterVolume
                                    * fadeVolume * 100 >> 24);
                    }
                }
                // Render is timed separately from the update; frameTotal spans key handling,
                // update and render and decides the sleep.
                long renderStartTime = KGame.currentTime();
                if (shown)
                {
                    render();
                }
                long renderEndTime = KGame.currentTime();
                paintTime = renderEndTime - renderStartTime;
                updateTime = renderStartTime - updateStartTime;
                frameTotal = renderEndTime - frameStartTime;
                try
                {
                    // Sleeping at least 5 ms each frame gives the other threads time even when a
                    // frame runs long.
                    Thread.sleep(frameTotal < (frameMillis - 5) ? frameMillis
                            - frameTotal : 5);
                }
                catch (Exception e)
                {
                }
            }
            while (state != STATE_DESTROY);
            // Clearing instance makes any later render call do nothing.
            instance = null;
            screenGraphics = null;
        }
        catch (Exception e)
        {
            Main.showError("Midlet failure - exception: " + e, e);
            e.printStackTrace();
        }
    }

    /**
     * Records the target state for runLoop to apply; nothing changes at once. A true transition
     * makes runLoop grow fadeAlpha to 256 first, while render draws the band wipe. For
     * STATE_DESTROY the wipe color is the display's background color.
     */
    public static void setState(int newState, boolean transition)
    {
        System.out.println("KManager.setState(): newState=" + newState);
        transitioning = transition;
        fadeAlpha = 0;
        if (newState == STATE_DESTROY)
        {
            fadeColor = display.getColor(Display.COLOR_BACKGROUND);
        }
        nextState = newState;
    }

    /**
     * Draws the current state into the off-screen graphics and shows it with flushGraphics. It
     * does nothing until runLoop has set screenGraphics and after the loop has ended.
     */
    public static void render()
    {
        if (instance != null && screenGraphics != null)
        {
            Graphics g = screenGraphics;
            // Full-screen clip is restored first, because message drawing and earlier frames leave
            // narrower clips set.
            g.setClip(0, 0, screenWidth, screenHeight);
            if (transitioning)
            {
                // Two-pixel bands at a four-pixel pitch are laid from the top, anchored left, and
                // from the bottom, anchored right. At fadeAlpha 256 a 208-tall screen gets 52
                // bands each way, filling rows 0-1, 4-5 and so on from the top and 206-207,
                // 202-203 and so on from the bottom, which covers every row. The buffer is not
                // cleared, so bands draw over the last shown frame.
                int yTop = 0;
                int yBottom = screenHeight - 2;
                // Band width follows fadeAlpha after easeAlpha is applied twice, while the band
                // count grows linearly with fadeAlpha.
                int alpha = FontRenderer.easeAlpha(FontRenderer.easeAlpha(fadeAlpha));
                int bandCount = (screenHeight * fadeAlpha) >> 10;
                int bandWidth = (screenWidth * alpha) >> 8;
                g.setColor(FontRenderer.blendColor(0, fadeColor, fadeAlpha));
                for (int i = 0; i < bandCount; i++)
                {
                    g.fillRect(0, yTop, bandWidth, 2);
                    g.fillRect(screenWidth - bandWidth, yBottom, bandWidth, 2);
                    yTop += 4;
                    yBottom -= 4;
                }
            }
            else
            {
            switch (state)
            {
            case STATE_SPLASH:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Once splashFrame reaches the frame count only black is drawn. The image is
                // centred from frame data whose entries 2 and 3 are width and height; subtraction
                // binds before the shift, so a 208-tall screen and a 100-tall image give y = 54.
                if (splashFrame < splashSprite.frameCount)
                {
                    int yPos = screenHeight
                            - splashSprite.getFrame(splashFrame + 1)[3] >> 1;
                    int xPos = screenWidth
                            - splashSprite.getFrame(splashFrame + 1)[2] >> 1;
                    splashSprite.draw(g, xPos, yPos, splashFrame + 1, false);
                }
            break;
            case STATE_LOGO:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
            break;
            case STATE_LOADING:
                // Progress bar 240/256 of the screen wide, near the bottom. progressValue is a
                // fraction over 65536: on a 176 by 208 screen the bar is 165 wide at x 5, y 195,
                // and a value of 32768 fills 82 pixels.
                int progressWidth = screenWidth * 240 >> 8;
                int progressX = screenWidth - progressWidth >> 1;
                int progressY = screenHeight * 240 >> 8;
                g.setColor(0xffffff);
                g.drawRect(progressX - 1, progressY - 1, progressWidth + 2, 4);
                g.fillRect(progressX, progressY, progressWidth * ResourceManager.progressValue >> 16, 3);
            break;
            case STATE_MENU:
                MenuScreen.render(g);
                break;
            case STATE_GAME:
            {
                // The game is drawn only while no level is loading, a hero exists and the game is
                // not completed; otherwise the screen is cleared to black. The menu is drawn on
                // top either way.
                if (!KGame.loadingLevel && KGame.heroIndex != -1 && !KGame.gameCompleted)
                {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    KGame.statCounter = 0;
                    if (KGame.tileSet != null)
                    {
                        // Anchor 20 is TOP plus LEFT. The background buffer wraps: when the scroll
                        // passes bufferWidth minus screenWidth, a second copy one buffer width to
                        // the right fills the gap. With a 208 buffer, a 176 screen and scrollX 50,
                        // the copy starts at x 158.
                        g.drawImage(KGame.backgroundBuffer,
                                -KGame.scrollX,
                                -KGame.scrollY,
                                20);
                        boolean overflowX = false;
                        boolean overflowY = false;
                        if (KGame.scrollX >= KGame.bufferWidth
                                - screenWidth)
                        {
                            overflowX = true;
                        }
                        if (KGame.scrollY >= KGame.bufferHeight
                                - screenHeight)
                        {
                            overflowY = true;
                        }
                        if (overflowX)
                        {
                            g.drawImage(KGame.backgroundBuffer,
                                    -KGame.scrollX
                                            + KGame.bufferWidth,
                                    -KGame.scrollY,
                                    20);
                        }
                        // When both edges overflow, a fourth copy fills the corner at one buffer
                        // width and height past the first.
                        if (overflowY)
                        {
                            g.drawImage(KGame.backgroundBuffer,
                                    -KGame.scrollX,
                                    -KGame.scrollY
                                            + KGame.bufferHeight,
                                    20);
                            if (overflowX)
                            {
                                g.drawImage(KGame.backgroundBuffer,
                                        -KGame.scrollX
                                                + KGame.bufferWidth,
                                        -KGame.scrollY
                                                + KGame.bufferHeight,
                                        20);
                            }
                        }
                    }
                    // Actors paint in layers, later ones on top: slots 0 to 47 with flag 7, slots
                    // 96 down to 48 with flag 6, the lynchIndex actor when kaneIndex is not the
                    // active character, then slots 96 to 111 with flag 7. statCounter counts
                    // paints for the debug overlay.
                    if (KGame.actors != null)
                    {
                        int nodePaints = 0;
                        for (int index = 0; index < 48; index++)
                        {
                            if (KGame.actors[index] != null
                                    && KGame.actors[index].hasFlag(7))
                            {
                                KGame.statCounter++;
                                KGame.actors[index].paint(g);
                            }
                        }
                        for (int index = 96; index >= 48; index--)
                        {
                            if (KGame.actors[index] != null
                                    && KGame.actors[index].hasFlag(6))
                            {
                                KGame.statCounter++;
                                KGame.actors[index].paint(g);
                            }
                        }
                        if (KGame.activeCharacter != KGame.kaneIndex)
                        {
                            KGame.actors[KGame.lynchIndex].paint(g);
                        }
                        for (int index = 96; index < 112; index++)
                        {
                            if (KGame.actors[index] != null
                                    && KGame.actors[index].hasFlag(7))
                            {
                                KGame.statCounter++;
                                KGame.actors[index].paint(g);
                            }
                        }
                        // Black bars of fadeLevel plus two pixels close in from the top and bottom
                        // while KGame fades in or out.
                        if (KGame.fadingIn || KGame.fadingOut)
                        {
                            g.setColor(0);
                            g.fillRect(0,
                                    0,
                                    screenWidth,
                                    KGame.fadeLevel + 2);
                            g.fillRect(0,
                                    screenHeight - KGame.fadeLevel - 2,
                                    screenWidth, KGame.fadeLevel + 2);
                        }
                    }
                    // Message box: its color blends white and black by messageAlpha, and its
                    // reveal width eases with messageAlpha. It starts a quarter of the way down
                    // and is half the screen tall; a 208-tall screen gives y 52 and 104 rows.
                    if (KGame.messageActive && KGame.messageAlpha != 0)
                    {
                            FontRenderer.setFontMode(129);
                            int alpha = FontRenderer.easeAlpha(KGame.messageAlpha);
                            g.setColor(FontRenderer.blendColor(0xffffff, 0,
                                    KGame.messageAlpha));
                            int messageY = (screenHeight << 6) >> 8;
                            int barWidth = (screenWidth * alpha) >> 8;
                            int row = 0;
                            // Type 2 fills the whole screen with backdrop frame 1 tiles, one extra
                            // tile past each edge; other types draw alternate one-pixel rows, odd
                            // rows growing from the left and even rows from the right.
                            if (KGame.messageType == 2)
                            {
                                for (row = 0; row < screenHeight + MenuScreen.backdropSprite
                                        .getFrame(1)[3]; row += MenuScreen.backdropSprite
                                        .getFrame(1)[3])
                                {
                                    for (int x = 0; x < screenWidth + MenuScreen.backdropSprite
                                            .getFrame(1)[2]; x += MenuScreen.backdropSprite
                                            .getFrame(1)[2])
                                    {
                                        MenuScreen.backdropSprite.draw(g,
                                                x, row, 1, false);
                                    }
                                }
                            }
                            else
                            {
                                for (row = 0; row < ((screenHeight) << 7) >> 8; row++)
                                {
                                    if ((row & 1) != 0)
                                    {
                                        g.drawLine(0, messageY + row, barWidth, messageY + row);
                                    }
                                    else
                                    {
                                        g.drawLine(screenWidth - barWidth, messageY + row, screenWidth, messageY + row);
                                    }
                                }
                            }
                            // While opening, text is clipped to a region growing from the left;
                            // while closing, to one shrinking toward the right. Both are half the
                            // screen tall less 10, starting 5 below messageY.
                            if (!KGame.messageClosing)
                            {
                                g.setClip(0, 5 + messageY, (screenWidth * alpha) >> 8, ((screenHeight << 7) >> 8) - 10);
                            }
                            else
                            {
                                g.setClip(screenWidth - ((screenWidth * alpha) >> 8), 5 + messageY, (screenWidth * alpha) >> 8, ((screenHeight << 7) >> 8) - 10);
                            }
                            if (KGame.messageChars != null)
                            {
                                // Type 0: dialog sprite frame 1 plus the dialogTable entry for the
                                // current group and page at the left, string 21 or 22 beneath it
                                // for entries 0 and 1, then wrapped text scrolled by messageScroll
                                // shifted down by 8, so one pixel is 256 units.
                                if (KGame.messageType == 0)
                                {
                                    if (KGame.dialogSprite != null)
                                    {
                                        KGame.dialogSprite.draw(g, 5, messageY + 10, 1 + LanguageReader.dialogTable[KGame.messageGroup][KGame.messagePage], false);
                                        FontRenderer.setFontMode(129);
                                        if (LanguageReader.dialogTable[KGame.messageGroup][KGame.messagePage] == 0)
                                        {
                                            FontRenderer.drawTextPadded(g, 5 + KGame.dialogSprite.getFrame(1)[3] / 5, messageY + 2 + 10 + KGame.dialogSprite.getFrame(1 + LanguageReader.dialogTable[KGame.messageGroup][KGame.messagePage])[3], LanguageReader.getString(21), LanguageReader.getString(21).length());
                                        }
                                        if (LanguageReader.dialogTable[KGame.messageGroup][KGame.messagePage] == 1)
                                        {
                                            FontRenderer.drawTextPadded(g, 5 + KGame.dialogSprite.getFrame(2)[3] / 5, messageY + 2 + 10 + KGame.dialogSprite.getFrame(1 + LanguageReader.dialogTable[KGame.messageGroup][KGame.messagePage])[3], LanguageReader.getString(22), LanguageReader.getString(22).length());
                                        }
                                        FontRenderer.setFontMode(129);
                                        FontRenderer.drawWrapped(g, KGame.messageChars, KGame.messageLines, KGame.messageMargin, 5 + messageY, KGame.messageWidth, (screenHeight >> 1) - 10, -(KGame.messageScroll >> 8), 0, false, 10000);
                                        // Scroll arrows appear when the wrapped lines are taller
                                        // than the box. frameCounter % 5 shifted by one gives 0,
                                        // 0, 1, 1, 2, so the left arrow pointing down bobs
                                        // downward and the right arrow pointing up bobs upward.
                                        if ((screenHeight >> 1) - 10 < KGame.messageLines.length * FontRenderer.getLineHeight())
                                        {
                                            int arrowBob = (frameCounter % 5) >> 1;
                                            int arrowTop = messageY + 5 + (screenHeight >> 1) - 10;
                                            g.setClip(0, 0, screenWidth, screenHeight);
                                            g.setColor(0xffffff);
                                            g.fillTriangle((screenWidth >> 1) - 8, arrowTop + 5 + arrowBob, (screenWidth >> 1) - 2, arrowTop + 5 + arrowBob, (screenWidth >> 1) - 5, arrowTop + 9 + arrowBob);
                                            g.fillTriangle((screenWidth >> 1) + 8, arrowTop + 9 - arrowBob, (screenWidth >> 1) + 2, arrowTop + 9 - arrowBob, (screenWidth >> 1) + 5, arrowTop + 5 - arrowBob);
                                            g.setColor(0xffffff);
                                            g.fillTriangle((screenWidth >> 1) - 8, arrowTop + 5 + arrowBob, (screenWidth >> 1) - 2, arrowTop + 5 + arrowBob, (screenWidth >> 1) - 5, arrowTop + 9 + arrowBob);
                                            g.fillTriangle((screenWidth >> 1) + 8, arrowTop + 9 - arrowBob, (screenWidth >> 1) + 2, arrowTop + 9 - arrowBob, (screenWidth >> 1) + 5, arrowTop + 5 - arrowBob);
                                        }
                                    }
                                }
                                // Type 2: chapter title string 33 plus the chapter number minus
                                // one, centred at y 10; overlay frame equal to the chapter number
                                // beneath it; then the dialog portrait two thirds of its height
                                // lower, its name label and the wrapped text 20 pixels under the
                                // portrait.
                                if (KGame.messageType == 2)
                                {
                                    if (KGame.dialogSprite != null && KGame.overlaySprite != null)
                                    {
                                        messageY = screenHeight >> 1;
                                        short legHeight = KGame.dialogSprite.getFrame(1 + LanguageReader.dialogTable[KGame.messageGroup][KGame.messagePage])[3];
                                        g.setClip(0, 0, screenWidth, screenHeight);
                                        FontRenderer.setFontMode(128);
                                        FontRenderer.drawText(g, screenWidth - FontRenderer.getTextWidth(LanguageReader.getString(33 + LanguageReader.storyChapters[LanguageReader.storyIndex] - 1)) >> 1, 10, LanguageReader.getString(33 + LanguageReader.storyChapters[LanguageReader.storyIndex] - 1));
                                        int crossHairTop = 10 + FontRenderer.getLineHeight() + 5;
                                        KGame.overlaySprite.draw(g, screenWidth - KGame.overlaySprite.getFrame(1)[2] >> 1, crossHairTop, LanguageReader.storyChapters[LanguageReader.storyIndex], false);
                                        KGame.dialogSprite.draw(g, 5, crossHairTop + (legHeight << 1) / 3, LanguageReader.dialogTable[KGame.messageGroup][KGame.messagePage] + 1, false);
                                        FontRenderer.setFontMode(129);
                                        if (LanguageReader.dialogTable[KGame.messageGroup][KGame.messagePage] == 0)
                                        {
                                            FontRenderer.drawTextPadded(g, 5 + KGame.dialogSprite.getFrame(1)[3] / 5, crossHairTop + (legHeight << 1) / 3 + legHeight, LanguageReader.getString(21), LanguageReader.getString(21).length());
                                        }
                                        if (LanguageReader.dialogTable[KGame.messageGroup][KGame.messagePage] == 1)
                                        {
                                            FontRenderer.drawTextPadded(g, 5 + KGame.dialogSprite.getFrame(2)[3] / 5 - 3, crossHairTop + (legHeight << 1) / 3 + legHeight, LanguageReader.getString(22), LanguageReader.getString(22).length());
                                        }
                                        FontRenderer.setFontMode(129);
                                        FontRenderer.drawWrapped(g, KGame.messageChars, KGame.messageLines, KGame.messageMargin - 3, (crossHairTop + (legHeight << 1) / 3) + legHeight + 20, KGame.messageWidth, (screenHeight >> 1) - 10, -(KGame.messageScroll >> 8), 0, false, 10000);
                                        // Same arrow rule as type 0, with the arrows placed below
                                        // this layout's text box.
                                        if ((screenHeight >> 1) - 10 < KGame.messageLines.length * FontRenderer.getLineHeight())
                                        {
                                            int arrowBob = (frameCounter % 5) >> 1;
                                            int arrowTop = 20 + (crossHairTop + (legHeight << 1) / 3) + legHeight + (screenHeight >> 1) - 10;
                                            g.setClip(0, 0, screenWidth, screenHeight);
                                            g.setColor(0xffffff);
                                            g.fillTriangle((screenWidth >> 1) - 8, arrowTop + 5 + arrowBob, (screenWidth >> 1) - 2, arrowTop + 5 + arrowBob, (screenWidth >> 1) - 5, arrowTop + 9 + arrowBob);
                                            g.fillTriangle((screenWidth >> 1) + 8, arrowTop + 9 - arrowBob, (screenWidth >> 1) + 2, arrowTop + 9 - arrowBob, (screenWidth >> 1) + 5, arrowTop + 5 - arrowBob);
                                        }
                                    }
                                }
                                // Type 1 rebuilds its text from string messageGroup on every frame
                                // it is drawn, with a width of the screen less 20 and a margin of
                                // 10, and overwrites KGame's message fields with the result.
                                if (KGame.messageType == 1)
                                {
                                    KGame.messageWidth = screenWidth - 20;
                                    KGame.messageMargin = 10;
                                    KGame.messageChars = FontRenderer.encodeText(LanguageReader.getString(0 + KGame.messageGroup));
                                    KGame.messageLines = FontRenderer.wrapText(KGame.messageChars, LanguageReader.getString(0 + KGame.messageGroup), KGame.messageWidth);
                                    FontRenderer.setFontMode(129);
                                    FontRenderer.drawWrapped(g, KGame.messageChars, KGame.messageLines, KGame.messageMargin, 5 + messageY, KGame.messageWidth, (screenHeight >> 1) - 10, -(KGame.messageScroll >> 8), 0, false, 10000);
                                }
                            }
                            // Side sprite frames 1 and 2 sit in the bottom-left and bottom-right
                            // corners, drawn with the clip reset.
                            if (MenuScreen.sideSprite != null)
                            {
                                g.setClip(0, 0, screenWidth, screenHeight);
                                short height = MenuScreen.sideSprite.getFrame(1)[3];
                                int y = screenHeight - height;
                                MenuScreen.sideSprite.draw(g, 1, y, 1, false);
                                height = MenuScreen.sideSprite.getFrame(2)[3];
                                short width = MenuScreen.sideSprite.getFrame(2)[2];
                                int x = screenWidth - width;
                                y = screenHeight - height;
                                MenuScreen.sideSprite.draw(g, x, y, 2, false);
                            }
                    }
                    else if (KGame.state != 2 && !KGame.fadingIn && !KGame.fadingOut
                            && MenuScreen.currentMenu != 9)
                    {
                                // Bar of height UNIT: two grey slots split at the middle and a
                                // full-width strip below them, then filled in by the values that
                                // follow.
                                g.setColor(0);
                                g.fillRect(0, screenHeight - KGame.UNIT, screenWidth, KGame.UNIT);
                                g.setColor(0x444444);
                                g.fillRect(2, (screenHeight - KGame.UNIT) + 2, (screenWidth - 4) >> 1, KGame.UNIT_TWO_THIRDS - 4);
                                g.fillRect((screenWidth + 4) >> 1, (screenHeight - KGame.UNIT) + 2, (screenWidth - 4) >> 1, KGame.UNIT_TWO_THIRDS - 4);
                                g.fillRect(2, (screenHeight - KGame.UNIT_QUARTER) - 1, screenWidth - 10, KGame.UNIT_QUARTER - 2);
                                g.setColor(0xc62127);
                                // Each half-width bar is scaled by the ratio of attributes[16] to
                                // attributes[17]: the kaneIndex bar grows from the left, the
                                // lynchIndex bar from the right. With 86-pixel halves and 30 of 60
                                // the bar is 43 wide; a two-pixel bright line marks each end.
                                int width = ((screenWidth - 4) >> 1) * KGame.actors[KGame.kaneIndex].attributes[16] / KGame.actors[KGame.kaneIndex].attributes[17];
                                g.fillRect(2, (screenHeight - KGame.UNIT) + 2, width, KGame.UNIT_TWO_THIRDS - 4);
                                width = ((screenWidth - 4) >> 1) * KGame.actors[KGame.lynchIndex].attributes[16] / KGame.actors[KGame.lynchIndex].attributes[17];
                                g.fillRect(screenWidth - width, (screenHeight - KGame.UNIT) + 2, width, KGame.UNIT_TWO_THIRDS - 4);
                                g.setColor(0xf92626);
                                g.fillRect(((screenWidth - 4) >> 1) * KGame.actors[KGame.kaneIndex].attributes[16] / KGame.actors[KGame.kaneIndex].attributes[17], (screenHeight - KGame.UNIT) + 2, 2, KGame.UNIT_TWO_THIRDS - 4);
                                g.fillRect(screenWidth - width, (screenHeight - KGame.UNIT) + 2, 2, KGame.UNIT_TWO_THIRDS - 4);
                                // The strip below shows heroEnergy out of 1000 across the screen
                                // width less 10, grey when the kaneIndex actor's attributes[28] is
                                // 0 and blue otherwise; 500 on a 176-wide screen fills 83 pixels.
                                if (KGame.actors[KGame.kaneIndex].attributes[28] == 0)
                                {
                                    g.setColor(0x656565);
                                    g.fillRect(2, (screenHeight - KGame.UNIT_QUARTER) - 1, ((screenWidth - 10) * KGame.heroEnergy) / 1000, KGame.UNIT_QUARTER - 2);
                                    g.setColor(0x888888);
                                    g.fillRect(2 + (((screenWidth - 10) * KGame.heroEnergy) / 1000), (screenHeight - KGame.UNIT_QUARTER) - 1, 2, KGame.UNIT_QUARTER - 2);
                                }
                                else
                                {
                                    g.setColor(0x6591a4);
                                    g.fillRect(2, (screenHeight - KGame.UNIT_QUARTER) - 1, ((screenWidth - 10) * KGame.heroEnergy) / 1000, KGame.UNIT_QUARTER - 2);
                                    g.setColor(0x69b4d7);
                                    g.fillRect(2 + (((screenWidth - 10) * KGame.heroEnergy) / 1000), (screenHeight - KGame.UNIT_QUARTER) - 1, 2, KGame.UNIT_QUARTER - 2);
                                }
                                g.setColor(0xffffff);
                                g.fillTriangle(screenWidth - 8, (screenHeight - KGame.UNIT_QUARTER) - 1, screenWidth - 3, (screenHeight - KGame.UNIT_QUARTER) - 1, screenWidth - 6, screenHeight - 2);
                                // Larger screens, over 220 tall, use font mode 128 for the two
                                // labels; others use 129.
                                if (screenHeight > 220)
                                {
                                    FontRenderer.setFontMode(128);
                                }
                                else
                                {
                                    FontRenderer.setFontMode(129);
                                }
                                FontRenderer.drawText(g, 2, (screenHeight - KGame.UNIT) + 2, LanguageReader.getString(21));
                                FontRenderer.drawText(g, (screenWidth - FontRenderer.getTextWidth(LanguageReader.getString(22))) + 4, (screenHeight - KGame.UNIT) + 2, LanguageReader.getString(22));
                    }
                    // KGame.state 4 draws a wheel: title string 28 plus GameActor.counter, a black
                    // disc of radius 60, a 72-degree highlighted sector starting at counter times
                    // 72 so five positions span 360 degrees, and one HUD icon per stateFlags
                    // entry.
                    if (KGame.state == 4)
                    {
                        FontRenderer.setFontMode(129);
                        int[] glyphs = FontRenderer.encodeText(LanguageReader.getString(28 + GameActor.counter));
                        int width = 0;
                        // Bits 8 to 15 of each encoded glyph hold its advance width; their sum
                        // centres the title.
                        for (int index = 0; index < glyphs.length; index++)
                        {
                            width += glyphs[index] >> 8 & 0xff;
                        }
                        FontRenderer.drawGlyphs(g, (screenWidth - width) >> 1, (centerY - 60) - FontRenderer.getLineHeight(), glyphs);
                        g.setColor(0);
                        g.fillArc(centerX - 60, centerY - 60, 120, 120, 0, 360);
                        g.setColor(0x69b4d7);
                        g.fillArc(centerX - 59, centerY - 59, 118, 118, GameActor.counter * 72, 72);
                        // Icon offsets from the centre, one per wheel position; stateFlags must
                        // not have more than five entries.
                        int[][] positions = new int[][]
                        {
                                {
                                        20,
                                        -25
                                },
                                {
                                        -26,
                                        -35
                                },
                                {
                                        -50,
                                        -5
                                },
                                {
                                        -25,
                                        28
                                },
                                {
                                        10,
                                        13
                                }
                        };
                        for (int index = 0;
                                index < GameActor.stateFlags.length; index++)
                        {
                            // A set flag draws HUD frame index plus 1, an unset one frame 6 plus
                            // index.
                            if (GameActor.stateFlags[index])
                            {
                                KGame.hudSprite.draw(g,
                                        centerX + positions[index][0],
                                        centerY + positions[index][1],
                                        index + 1, false);
                            }
                            else
                            {
                                KGame.hudSprite.draw(g,
                                        centerX + positions[index][0],
                                        centerY + positions[index][1],
                                        6 + index, false);
                            }
                        }
                        // A black ring and grey disc cover the middle of the wheel last.
                        g.setColor(0);
                        g.fillArc(centerX - 16, centerY - 16, 32, 32, 0, 360);
                        g.setColor(0x444444);
                        g.fillArc(centerX - 13, centerY - 13, 26, 26, 0, 360);
                    }
                    if (debugMode)
                    {
                        g.setColor(0x808080);
                        g.drawString("debugNumNodesPainted: " + KGame.statCounter, 0, (screenHeight - 14), (Graphics.TOP | Graphics.LEFT));
                        g.drawString("debugNumCollisionsDetected: " + KGame.collisionHits, 0, (screenHeight - 28), (Graphics.TOP | Graphics.LEFT));
                        g.drawString("debugNumCollisionTests: " + KGame.collisionChecks, 0, (screenHeight - 42), (Graphics.TOP | Graphics.LEFT));
                        g.drawString("dependency: " + KGame.flags, 0, (screenHeight - 56), (Graphics.TOP | Graphics.LEFT));
                        g.drawString("debugInsideSpawnRect: " + KGame.activeTrigger, 0, (screenHeight - 70), (Graphics.TOP | Graphics.LEFT));
                        g.drawString("debugNumNodesInList: " + KGame.actorCount, 0, (screenHeight - 84), (Graphics.TOP | Graphics.LEFT));
                        int cdText = 0;
                        int cdLeft = screenWidth - 24;
                        // Right column lists the first eight KGame timers, 12 pixels apart.
                        for (int index = 0; index < 8; index++)
                        {
                            g.drawString("" + KGame.timers[index], cdLeft, cdText, (Graphics.TOP | Graphics.LEFT));
                            cdText += 12;
                        }
                    }
                }
                else
                {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                MenuScreen.render(g);
                break;
            }
            default:
                break;
            }
            // Debug timings are drawn in every state, after clearing the clip.
            if (debugMode)
            {
                g.setClip(0, 0, screenWidth, screenHeight);
                Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                        Font.SIZE_SMALL);
                g.setFont(font);
                g.setColor(0x808080);
                g.drawString("Pai: " + paintTime, 0, 0, (Graphics.TOP | Graphics.LEFT));
                g.drawString("Upd: " + updateTime, 0, font.getHeight(),
                        (Graphics.TOP | Graphics.LEFT));
                g.drawString("All: " + frameTotal, 0, font.getHeight() << 1,
                        (Graphics.TOP | Graphics.LEFT));
            }
            }
            // Shows the off-screen buffer; without this call nothing drawn above reaches the
            // screen.
            instance.flushGraphics();
        }
    }

    /**
     * Draws the off-screen buffer that render fills: the host's flushGraphics shows each frame
     * through this repaint.
     */
    public final void paint(Graphics g)
    {
        super.paint(g);
    }

    /**
     * Stops any playing music, pauses the game unless it is in the game state with KGame.state 5,
     * and drops all key state so no press carries over. runLoop calls it when the canvas stops
     * being shown, and hideNotify does too.
     */
    public static void pauseAll()
    {
        stopMusic(true);
        stopMusic(false);
        if (state == STATE_GAME && KGame.state != 5)
        {
            KGame.setPaused(true);
        }
        FontRenderer.pressedMask = 0;
        FontRenderer.heldMask = 0;
        FontRenderer.resetKeys();
        ready = true;
    }

    /**
     * Called by the platform for each key press; every slot whose code matches is set down, so one
     * key may drive several slots. runLoop turns this into masks on its next frame.
     */
    public final void keyPressed(int keyCode)
    {
        for (int index = 0; index < FontRenderer.keyCodes.length; index++)
        {
            if (keyCode == FontRenderer.keyCodes[index])
            {
                FontRenderer.keyState[index] = true;
                FontRenderer.keyHoldTime[index] = 500;
            }
        }
    }

    /**
     * Only marks the key up; the release is noticed by runLoop's comparison with the previous
     * frame.
     */
    public final void keyReleased(int keyCode)
    {
        for (int index = 0; index < FontRenderer.keyCodes.length; index++)
        {
            if (keyCode == FontRenderer.keyCodes[index])
            {
                FontRenderer.keyState[index] = false;
            }
        }
    }

    /**
     * Called by the platform when the canvas leaves the screen; runLoop may also call pauseAll on
     * its next frame when it sees the change.
     */
    public final void hideNotify()
    {
        pauseAll();
        FontRenderer.pressedMask = 0;
        FontRenderer.heldMask = 0;
        FontRenderer.resetKeys();
    }

    /**
     * On return to view, the volume control is fetched again, but only for a slot that had one
     * before. Its level is set from the same product shifted by 24, as every frame does; with every
     * factor at 256 that gives 100.
     */
    public final void showNotify()
    {
        if (slotA != -1)
        {
            if (volumes[slotA] != null)
            {
                volumes[slotA] = (VolumeControl) players[slotA]
                        .getControl("VolumeControl");
                volumes[slotA].setLevel(volumeTable[volumeIndex[slotA]]
                        * masterVolume * fadeVolume * 100 >> 24);
            }
        }
        if (activePlayer != -1)
        {
            if (volumes[activePlayer] != null)
            {
                volumes[activePlayer] = (VolumeControl) players[activePlayer]
                        .getControl("VolumeControl");
                volumes[activePlayer].setLevel(volumeTable[volumeIndex[activePlayer]]
                        * masterVolume * fadeVolume * 100 >> 24);
            }
        }
    }

    /**
     * Counts the resources "S0", "S1" and so on up to the first missing one, so numbering must be
     * contiguous from S0. The old players are released first, then one Player per sound is
     * created, realized and prefetched; a failure there is only logged and leaves that volume
     * control null. With no sounds the old players are still released and a message is printed.
     */
    public static void loadSoundPack(ResourceManager pack)
    {
        int count;
        for (count = 0; pack.getResource("S" + count) != null; count++)
        {
        }
        if (players != null)
        {
            releasePlayers();
        }
        if (count > 0)
        {
            players = new Player[count];
            volumes = new VolumeControl[count];
            volumeIndex = new int[count];
            soundData = new byte[count][];
            for (int index = 0; index < count; index++)
            {
                soundData[index] = (byte[]) pack.getResource("S" + index);
                volumeIndex[index] = pack.getResourceId("S" + index) & 0xFF;
                players[index] = createPlayer(soundData[index],
                        volumeIndex[index]);
                try
                {
                    players[index].realize();
                    players[index].prefetch();
                    volumes[index] = (VolumeControl) players[index]
                            .getControl("VolumeControl");
                }
                catch (Exception e)
                {
                    System.out
                            .println("KManager.audioPreparePlayers() - DEVICE_CAP_AUDIO_REFETCH_ON_LOAD - Exception: "
                                    + e);
                }
            }
            // Both slots are cleared because indexes from the previous pack no longer apply.
            activePlayer = -1;
            slotA = -1;
        }
        else
        {
            System.out
                    .println("KManager.audioDestroyPlayers(): No players in resource package!");
        }
    }

    /**
     * Stops, deallocates and closes each player in that order, drops the data and volume controls
     * and sets the arrays to null; volumeIndex is left as it was. Both slot indexes are reset
     * first so nothing refers to a released player.
     */
    static void releasePlayers()
    {
        slotA = -1;
        activePlayer = -1;
        if (players != null)
        {
            for (int index = 0; index < players.length; index++)
            {
                if (players != null)
                {
                    if (players[index] != null)
                    {
                        stopPlayer(index);
                        players[index].deallocate();
                        players[index].close();
                    }
                    if (soundData[index] != null)
                    {
                        soundData[index] = null;
                    }
                    if (volumes[index] != null)
                    {
                        volumes[index] = null;
                    }
                }
            }
        }
        players = null;
        soundData = null;
        volumes = null;
    }

    /**
     * Wraps the sound bytes in a stream and asks Manager for a player of the type given by
     * mimeIndex; the stream is closed once the player exists. Any failure is logged and gives
     * null, and later calls on that slot then fail inside their own catch blocks.
     */
    private static Player createPlayer(byte[] data, int mimeIndex)
    {
        try
        {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream inputStream;
            Player player = Manager.createPlayer(
                    inputStream = new DataInputStream(byteStream),
                    mimeTypes[mimeIndex]);
            inputStream.close();
            return player;
        }
        catch (Exception e)
        {
            System.out.println("KManager.audioCreatePlayer(): Exception: " + e);
            return null;
        }
    }

    /**
     * Stops a started player and yields until its state leaves STARTED, so the caller can
     * deallocate or start another one afterward. Any exception, a null player included, is only
     * logged.
     */
    public static void stopPlayer(int index)
    {
        try
        {
            if (players[index].getState() == Player.STARTED)
            {
                players[index].stop();
                while (players[index].getState() == Player.STARTED)
                {
                    Thread.yield();
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("KManager.audioStopPlayer(): Exception: " + e);
        }
    }

    /**
     * Calls closer than seven frames to the last accepted one are dropped, even when nothing then
     * plays. Sound also needs bit 7 of settingValues[0], no fade and music enabled, and in world 2
     * only forced starts run. A new id stops the current music and starts from time 0 with looping
     * when asked; a repeat of the active id without force restarts it; a forced repeat of the
     * active id does nothing.
     */
    public static void startPlayer(int playerId, boolean loop, boolean forced)
    {
        if (frameCounter - lastPlayTick > 6)
        {
            lastPlayTick = frameCounter;
            try
            {
                if ((ResourceManager.settingValues[0] & (1 << 7)) != 0
                        && !fading && !musicDisabled)
                {
                    if (forced || KGame.world != 2)
                    {
                        if (forced || activePlayer != playerId)
                        {
                            if (playerId != activePlayer && playerId != slotA)
                            {
                                // The previous music is stopped before the new player starts, so
                                // only one player is active at a time.
                                stopMusic(forced);
                                System.out.println("stop muzak! MANAGER 1");
                                players[playerId]
                                        .setLoopCount(loop ? -1 : 1);
                                players[playerId].start();
                                // Set once the player has started: a player that could not be
                                // built (null) must not hold the slot, which isSoundBlocked reads.
                                activePlayer = playerId;
                                // fadeVolume is reset to 256 and the level set from the full
                                // product at once, so a new track does not inherit a fade.
                                players[playerId].setMediaTime(0L);
                                fadeVolume = 256;
                                if (volumes[playerId] != null)
                                    volumes[playerId]
                                            .setLevel(volumeTable
                                                    [volumeIndex[playerId]]
                                                    * masterVolume * fadeVolume
                                                    * 100 >> 24);
                            }
                        }
                        else
                        {
                            // Restart path: the active player plays again from the start, with the
                            // level set without fadeVolume. Shifting by 16 instead of 24 equals a
                            // fade of 256, so 256 and 256 give 100.
                            players[activePlayer].start();
                            players[playerId].setMediaTime(0L);
                            if (volumes[playerId] != null)
                                volumes[playerId]
                                        .setLevel((volumeTable[volumeIndex[playerId]] * masterVolume)
                                                * 100 >> 16);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                System.out.println("KManager.audioStartPlayer(): Exception: "
                        + e);
            }
        }
    }

    /**
     * Stops the active player, if any, and marks no player active.
     */
    public static void stopMusic(boolean forced)
    {
        if (activePlayer != -1 || (activePlayer != -1 && !forced))
        {
            stopPlayer(activePlayer);
            activePlayer = -1;
        }
    }

    /**
     * Tells whether a new sound must be skipped: true while the current track keeps the slot.
     * Callers start the sound only when this returns false.
     */
    public static boolean isSoundBlocked(boolean override, int playerId)
    {
        // For ids 1, 3 and 5, four requests in a row are blocked and the fifth goes on to the
        // checks below. The counter rises on every call and is reset whenever this test does not
        // block, so a request for any other id resets the count.
        if (playCounter++ < 4
                && (playerId == 1
                        || playerId == 3
                        || playerId == 5))
        {
            return true;
        }
        playCounter = 0;
        // With sounds loaded, a world other than 2 and an active player: an override is blocked
        // only by a started MIDI track, that is volumeIndex 0; otherwise any MIDI active player
        // blocks, and a started non-MIDI one blocks a request of lower priority.
        if (players != null && KGame.world != 2
                && activePlayer != -1)
        {
            if (override)
            {
                if (volumeIndex[activePlayer] == 0
                        && players[activePlayer].getState() == Player.STARTED)
                {
                    return true;
                }
            }
            else
            {
                if (volumeIndex[activePlayer] != 0
                        && players[activePlayer].getState() == Player.STARTED
                        && playerPriority[playerId] < playerPriority[activePlayer])
                {
                    return true;
                }
                if (volumeIndex[activePlayer] == 0)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts the music fade; runLoop lowers fadeVolume by 8 per frame and stops the music after 33
     * frames.
     */
    public static void beginFadeOut()
    {
        fadeStep = 8;
        fading = true;
    }

    /**
     * Meant to run once per frame: a looping sound keeps playing only if musicLocked was set since
     * the last call, and the flag is cleared for the next frame.
     */
    public static final void endSoundFrame()
    {
        if (activePlayer != -1 && loopFlags[activePlayer] && !musicLocked)
        {
            stopMusic(false);
        }
        musicLocked = false;
    }

    /**
     * Set by other code to keep a looping sound alive through the next endSoundFrame call, which
     * clears it.
     */
    public static boolean musicLocked = false;

}
