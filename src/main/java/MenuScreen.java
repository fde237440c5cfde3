/*
 * Runs a static, table-driven menu system with fading transitions between screens. enterMenu
 * records a request. Each update then raises transitionLevel by 32 per frame to 256, calls
 * prepareMenu to build the new menu's glyph lines and scroll bounds from its menuData row, and
 * lowers the level back to 0; keys are read only once the level is 0. IDs with bit 0x8000 set have
 * no layout row: prepareMenu turns them into GameState changes, and render draws no menu for them.
 * initialize must run before update and render, because it loads the sprites both of them
 * dereference.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * All fields and methods are static, so every caller shares one menu state.
 */
public final class MenuScreen {

    /** Menu flags. */
    private static final int MF_SELECTOR = 1, MF_SCROLL = 2, MF_APPLYSETTINGS = 4, MF_LOGO = 0x80;
    /** Dynamic string IDs. */
    private static final int D_LANGSTRING = 0x8100, D_VERSIONSTRING = 0x8004, D_LINEBREAK = 0x8005,
            D_MUSICENABLED = 0xC001, D_VIBRATEENABLED = 0xC002, D_DEBUGINFO = 0xC008, D_VOLUME = 0xE003;

    /** Menu layouts: height, top position, flags, title string, then the item strings. */
    private static int[][] menuData = {
            {112, 112, 18353, -1, 5, 7, 6, 9, 8},
            {112, 80, 53025, 26, 24, 23},
            {112, (GameState.screenHeight << 1) / 5, 20261, 7, D_MUSICENABLED, D_VOLUME, 20},
            {160, 48, 6146, 6, 10},
            {160, 48, 6146, 9, 0, D_VERSIONSTRING, 4},
            {214, 25, 19521, 38, 16, 7, 17},
            {112, 64, 20225, 18, 3, 2},
            null,
            {112, 48, 19457, 19, 2, 3},
            {112, 64, 115713, 25, 2, 3},
            {112, 80, 52225, 27, 2, 3},
            {144, (GameState.screenHeight << 1) / 5, 20261, 7, D_MUSICENABLED, D_VOLUME},
            {112, (GameState.screenHeight << 1) / 5, 20229, 39, 3, 2} };

    /**
     * Alternative main menu layouts, the second one used when the "More Games" item should appear.
     */
    private static int[][] menuDataFull = {
            {112, 112, 18353, -1, 5, 7, 6, 9, 8},
            {112, 112, 18353, -1, 5, 7, 6, 9, 174, 8} };
    /**
     * Tracks which main-menu row setMoreGames installed into menuData[0]; handleAction tests it to
     * pick the switch that handles item 174.
     */
    private static boolean moreGames = false;
    /**
     * Prefix array for the language selection menu items.
     */
    private static final int[] menuPrefix = { 112, 48, 19465, 20 };
    /** Last selected item index per menu, restored when returning to that menu. */
    private static int[] savedSelections = new int[menuData.length];
    /** Index of the menu to return to when going back, per menu. */
    private static int[] returnMenus = new int[menuData.length];
    /**
     * Special mode: do not remember the previous link (used when going back).
     */
    private static boolean skipSave;
    /** ID of the currently displayed menu. */
    public static int currentMenu;
    /** ID of the menu to transition to. */
    private static int pendingMenu;
    /** Menu fade transition progress (0 = fully visible, 256 = fully faded). */
    public static int transitionLevel;
    /**
     * Eased copy of transitionLevel from FontRenderer.easeAlpha, pinned to 256 or 0 at the ends of
     * a fade; render shrinks banners, logo and the menu clip by (256 - fadeAlpha) >> 8 and squares
     * it for the title slide.
     */
    private static int fadeAlpha;
    /** True while the menu is mid-transition (fading out/in). */
    private static boolean transitioning;
    /**
     * True if the current selection should be restored from memory.
     */
    private static boolean keepSelection;
    /**
     * Set when a fade-out from a menu with MF_APPLYSETTINGS ends with changed settings; the next
     * update writes the settings inside a one-step progress display and clears it.
     */
    private static boolean pendingSave;
    /**
     * Count of item entries in the current layout row, i.e. the row length minus its four header
     * values; for scrolling menus these entries are joined into one text.
     */
    private static int itemCount;
    /**
     * Combination of menu flags.
     */
    private static int menuFlags;
    /**
     * Menu area height in pixels, scaled from the layout value as screenHeight * value >> 8, and
     * shrunk to fit the content when flag 0x20 is set.
     */
    private static int menuHeight;
    /**
     * Pixel y of the first item, scaled the same way as menuHeight; render adds 6 and subtracts
     * scrollOffset.
     */
    private static int menuTop;
    /**
     * Widest item in pixels; render draws one cursor block per row when this is below cursor frame
     * 1's width, otherwise one and a half blocks.
     */
    private static int maxRowWidth;
    /**
     * Summed item heights, each line height plus 3 spacing, minus the last spacing.
     */
    private static int contentHeight;
    /**
     * Current scroll in whole pixels, the integer part of scrollFixed; negative values push
     * centred content down.
     */
    private static int scrollOffset;
    /**
     * scrollOffset in 24.8 fixed point, eased a quarter of the way toward scrollTarget each
     * update.
     */
    private static int scrollFixed;
    /**
     * Fixed-point scroll goal: recomputed each frame from the selection on list menus, and moved
     * by held keys on scrolling menus.
     */
    private static int scrollTarget;
    /**
     * Selected item pointer.
     */
    private static int selectedItem;
    /** Pixel offset of the selected item's Y in the content area. */
    private static int selectedOffset;
    /**
     * Fill colour behind the selected item, recomputed from pulsePhase in update.
     */
    private static int highlightColor;
    /**
     * Phase of the highlight pulse over 0..512; reset to -160 at the end of each fade-out so the
     * highlight holds its base colour for about ten frames after the swap.
     */
    private static int pulsePhase;
    /**
     * Lower scroll bound in pixels; update clamps scrollTarget between scrollMin << 8 and
     * scrollMax << 8.
     */
    private static int scrollMin;
    /** Scroll bounds: scrollMin is the top boundary, scrollMax the bottom boundary. */
    private static int scrollMax;
    /**
     * Encoded glyphs of the title, or null when the layout has title -1 or no language strings are
     * loaded.
     */
    private static int[] titleLines;
    /**
     * On list menus, one encoded glyph array per item; on scrolling menus, slot 0 holds the
     * encoded text and slot 1 the wrap data from FontRenderer.wrapText.
     */
    private static int[][] itemLines;
    /**
     * Appearance delay counters, one per item; an item is drawn once its counter drops below 128.
     */
    private static int[] itemFlash;
    /**
     * X coordinates for the background bubble sprites.
     */
    private static int[] bubbleX = new int[8];
    /**
     * Y coordinates for the background bubble sprites.
     */
    private static int[] bubbleY = new int[8];
    /**
     * Per-transition drift for the bubble positions, each in -256..255 and drawn in enterMenu;
     * update scales it by transitionLevel, so bubbles move only while a fade is under way.
     */
    private static int bgDriftX;
    private static int bgDriftY;
    /**
     * Logo sprite.
     */
    static Sprite logoSprite;
    /** Background tile sprite used to fill the menu screen. */
    public static Sprite backdropSprite;
    /**
     * Bottom corner block sprite.
     */
    public static Sprite sideSprite;
    /**
     * Top-left banner sprite.
     */
    static Sprite topBannerSprite;
    /**
     * Top-right banner sprite.
     */
    static Sprite bottomBannerSprite;

    /**
     * Item background sprite: frame 1 is the centre block and frames 2, 3, 5 and 6 are the end
     * caps chosen by glyph count.
     */
    private static Sprite cursorSprite;

    // ---------------------------------
    //  initialize
    // ---------------------------------

    public static void initialize() {
        // Must run once before update and render. It builds the language row, clears the back
        // links, requests the first menu and loads the sprites.
        System.out.println("KMenu.initialize()");

        // Dynamically build the language select menu
        if (menuData[7] == null) {
            // Sized as the four prefix values plus one item per language; pendingStrings holds
            // name and resource pairs, hence the halving. For example, six entries give three
            // languages and a row of seven.
            menuData[7] = new int[menuPrefix.length + (LanguageReader.pendingStrings.length >> 1)];
            int count = 0;

            for (int i = 0; i < menuPrefix.length; i++, count++) {
                menuData[7][count] = menuPrefix[i];
            }

            for (int i = 0; i < (LanguageReader.pendingStrings.length >> 1); i++, count++) {

                // Each item is the dynamic ID D_LANGSTRING | index; resolveText reads the name
                // back using the low 8 bits.
                menuData[7][count] = D_LANGSTRING | i;
            }

        }

        // Reset return menu memory
        for (int i = 0; i < returnMenus.length; i++) {
            // -1 means no recorded parent, and goBack ignores the back key for such menus.
            returnMenus[i] = -1;
        }

        // enterMenu accepts a request only at level 0, so the level must be cleared before the
        // enterMenu calls below.
        transitionLevel = 0;
        maxRowWidth = 0;
        // An action ID with no layout, so the pending menu chosen below differs from it and the
        // first updates run a full fade into that menu while render draws only the backdrop.
        currentMenu = 32768;

        // With GameState.musicDisabled set the language list opens first; handleAction then routes
        // menu 7 to menu 8, whose choice clears the flag and opens menu 0.
        if (GameState.musicDisabled) {
            enterMenu(7, false);
        } else {
            enterMenu(0, false);
        }

        // Loading these after enterMenu is fine because enterMenu draws nothing; update and render
        // dereference backdropSprite and cursorSprite, so both must exist before either runs.
        logoSprite = (Sprite) GameState.menuPack.getResource("I0");
        backdropSprite = (Sprite) GameState.menuPack.getResource("I1");
        sideSprite = (Sprite) GameState.menuPack.getResource("I3");
        topBannerSprite = (Sprite) GameState.menuPack.getResource("I4");
        bottomBannerSprite = (Sprite) GameState.menuPack.getResource("I5");
        cursorSprite = (Sprite) GameState.menuPack.getResource("I2");

        FontRenderer.autoRepeat = true;

        for (int i = 0; i < 8; i++) {
            // A random 16-bit fraction times the screen size, shifted right 8, gives a position in
            // 24.8 fixed point, matching update's wrap bounds. For example, 32768 * 240 >> 8 =
            // 30720, which is pixel 120.
            bubbleX[i] = ((Main.random.nextInt() & 0xFFFF) * GameState.screenWidth) >> 8;
            bubbleY[i] = ((Main.random.nextInt() & 0xFFFF) * GameState.screenHeight) >> 8;
        }

    }

    // ---------------------------------
    //  prepareMenu
    // ---------------------------------

    private static void prepareMenu(int menu) {
        // Rebuilds every layout-derived field for the given ID; update calls it once per
        // transition, at the moment the fade-out reaches full.
        maxRowWidth = 0;

        // Drops the previous menu's glyph arrays so an action ID leaves them null.
        if (itemLines != null) {
            for (int i = 0; i < itemLines.length; i++) {
                itemLines[i] = null;
            }

            itemLines = null;
            itemFlash = null;
        }

        // Cleared up front so action IDs and untitled menus draw no title.
        titleLines = null;

        // Action IDs hand control to GameState: 32769 and 32770 set a state and start a fade-out,
        // and 32771 stops both music channels and returns to menu state.
        switch (menu) {

        case 32769:
            GameState.setState(GameState.STATE_DESTROY, true);
            GameState.beginFadeOut();
            break;
        case 32770:
            GameState.setState(GameState.STATE_GAME, true);
            GameState.beginFadeOut();
            break;
        case 32771:
            // Called with both flag values so both music channels are stopped before the state
            // change.
            GameState.stopMusic(false);

            GameState.stopMusic(true);
            System.out.println("stop muzak! MENU 1");
            System.out.println("KMenu.prepareMenu(): Fooooo");
            GameState.setState(GameState.STATE_MENU, true);

        }
        // Only layout IDs, with bit 0x8000 clear, index menuData; action IDs stop here with empty
        // arrays.
        if ((menu & 32768) == 0) {
            System.out.println("KMenu.prepareMenu() - setup menu variables");
            // Initial setup for the menu
            itemCount = menuData[menu].length - 4;
            // Layout heights are fractions of the screen out of 256: 112 on a 320-pixel screen
            // gives 112 * 320 >> 8 = 140.
            menuHeight = (GameState.screenHeight * menuData[menu][0]) >> 8;
            menuTop = (GameState.screenHeight * menuData[menu][1]) >> 8;
            menuFlags = menuData[menu][2];

            // Flag 0x10 restarts music player 0 on entry, but only in menu state and when sound is
            // not blocked.
            if (GameState.state == GameState.STATE_MENU && (menuFlags & 0x10) != 0 && !GameState.isSoundBlocked(true, 0)) {
                GameState.startPlayer(0, true, true);

            }

            // With no items, contentHeight and scrollOffset keep their previous values and feed
            // the bounds computed below.
            if (itemCount > 0) {
                // Reset content height and scroll
                contentHeight = 0;
                scrollOffset = 0;

                // Generate title
                if (menuData[menu][3] != -1 && LanguageReader.strings != null) {

                    // The title is encoded in font mode 128 on both paths; for flag 0x8000 it is
                    // wrapped later, in render, against the screen width.
                    if ((menuFlags & 0x8000) == 0) {
                        FontRenderer.setFontMode(128);

                        titleLines = FontRenderer.encodeText(resolveText(menuData[menu][3]));
                    } else {
                        FontRenderer.setFontMode(128);

                        titleLines = FontRenderer.encodeText(resolveText(menuData[menu][3]));
                    }
                } else {
                    titleLines = null;
                }

                // List menus get one glyph line per item; menus with MF_SCROLL get one wrapped
                // text block.
                if ((menuFlags & MF_SCROLL) == 0) {
                    itemLines = new int[itemCount][];
                    itemFlash = new int[itemCount];
                    FontRenderer.setFontMode(128);

                    // Staggered appearance delays: item i starts at 384 + 32i, and render
                    // subtracts 32 per frame and draws an item once it is below 128. Item 0
                    // appears on the ninth frame, and each later item one frame after the one
                    // before.
                    int ypos = 384;
                    System.out.println("KMenu.prepareMenu(): menuNumItems=" + itemCount);

                    int tmpw = 0;

                    for (int i = 0; i < itemCount; i++) {
                        itemFlash[i] = ypos;

                        itemLines[i] = FontRenderer.encodeText(resolveText(menuData[menu][i + 4]));
                        // Each row adds its line height plus 3 pixels of spacing; the last spacing
                        // is removed after the loop.
                        contentHeight += FontRenderer.getLineHeight() + 3;

                        // Work out the maximum row width for this menu
                        if ((tmpw = FontRenderer.sumAdvancePrefix(itemLines[i], itemLines[i].length)) > maxRowWidth) {
                            // The advance sum over all glyphs is the row's pixel width.
                            maxRowWidth = tmpw;
                        }

                        ypos += 32;
                    }

                    // Boost width to accomodate cursor graphic
                    if (menu == 2 || menu == 11) {
                        // Menus 2 and 11 force the width to cursor frame 1's width plus 3, which
                        // is never below that width, so render takes the wide-row path that leaves
                        // room for the volume arrows.
                        maxRowWidth = cursorSprite.getFrame(1)[2] + 3;

                    }

                } else // Scrolling item - break to lines
                {
                    // Slot 0 receives the encoded text and slot 1 its wrap data.
                    itemLines = new int[2][];

                    // Wrap with a 41 pixel margin
                    FontRenderer.setFontMode(129);

                    // Item strings are joined without separators; a D_LINEBREAK entry resolves to
                    // a newline, which is the only way to break lines inside the row.
                    String bigString = "";

                    for (int i = 0; i < itemCount; i++) {
                        bigString += resolveText(menuData[menu][i + 4]);
                    }

                    itemLines[0] = FontRenderer.encodeText(bigString);
                    // Wrapping needs both the encoded glyphs and the source string, with a width
                    // of screenWidth - 41.
                    itemLines[1] = FontRenderer.wrapText(itemLines[0], bigString, GameState.screenWidth - 41);
                    // The wrapped block's height uses 3 pixels of line spacing, plus one trailing
                    // spacing that is trimmed below.
                    contentHeight += FontRenderer.getTextHeight(itemLines[1], 3) + 3;
                    System.out.println("KMenu.prepareMenu(): menuContentsHeight=" + contentHeight);

                }
            }

            // Trim off last spacing line
            contentHeight -= 3;

            // Constrain new menu
            if ((menuFlags & 0x20) != 0) {
                // Don't constrain to the contentHeight if it's less than the height - just set to 0
                if (contentHeight < menuHeight) {
                    // Flag 0x20 shrinks a short menu to its content plus 12 pixels of padding, and
                    // the scroll bounds collapse to the offset reset to 0 above, so nothing
                    // scrolls.
                    menuHeight = contentHeight + 12;
                    scrollMax = scrollOffset;
                    scrollMin = scrollMax;
                    scrollOffset = 0;

                } else {
                    // Content taller than the area scrolls from 0 down to the overflow plus the 12
                    // pixels of padding.
                    scrollOffset = 0;
                    scrollMin = 0;
                    scrollMax = contentHeight - menuHeight + 12;
                }
            } else {
                // Centre this if we can
                if (contentHeight < menuHeight) {
                    // Short menus without flag 0x20 are centred with a negative offset. For
                    // example, height 140 and content 60 give -((140 - 60 - 12) >> 1) = -34, which
                    // moves items 34 pixels down.
                    scrollMin = scrollMax = scrollOffset = -((menuHeight - contentHeight - 12) >> 1);
                } else {
                    scrollOffset = 0;
                    scrollMin = 0;
                    // For example, content 200 in a 140-pixel area gives a maximum scroll of 200 -
                    // 140 + 12 = 72.
                    scrollMax = contentHeight - menuHeight + 12;
                    System.out.println("KMenu.prepareMenu(): menuContentsHeight=" + contentHeight);
                    System.out.println("KMenu.prepareMenu(): menuHeight=" + menuHeight);
                    System.out.println("KMenu.prepareMenu(): menuMaxContentY=" + scrollMax);

                }
            }

            // Starts the eased scroll exactly at the new offset, so the new menu does not glide in
            // from the previous menu's scroll.
            scrollFixed = scrollOffset << 8;

            // Make the selected item "stick" on linear scroll menus
            if ((menuFlags & MF_SCROLL) != 0) {
                // Scrolling menus accumulate their target from held keys, so it must start at the
                // new offset or the old menu's target would carry over.
                scrollTarget = scrollFixed;
            }
        }

    }

    // ---------------------------------
    //  main update loop
    // ---------------------------------

    public static void update() {

        // Every fifth frame in menu state, while GameState.ready is false and sound is not
        // blocked, music player 0 is stopped and restarted; the key handlers below clear ready on
        // each handled key, and this class never sets it back.
        if (GameState.frameCounter % 5 == 0 && GameState.state == GameState.STATE_MENU && !GameState.ready
                && !GameState.isSoundBlocked(true, 0)) {

            GameState.stopMusic(true);
            GameState.startPlayer(0, true, true);
            System.out.println("nokia restart!");
        }
        // Set by the fade-out logic one frame earlier, so the settings write happens after the
        // menu has fully faded.
        if (pendingSave) {
            pendingSave = false;
            ResourceManager.beginProgress(1);
            ResourceManager.writeSettings();
            ResourceManager.endProgress();
        }

        // Update background bubble sprites
        if (GameState.state == GameState.STATE_MENU) {
            // Bubble i takes its size from backdrop frame (i mod frameCount) + 1.
            int aCount = 0;
            // The wrap bounds are in the same 24.8 fixed point as the bubble positions.
            int wrapwidth = GameState.screenWidth << 8;
            int wrapheight = GameState.screenHeight << 8;

            // Drift the bubbles by the random drift scaled by the transition level
            int aBubbleXDifference = ((bgDriftX * transitionLevel) >> 4);
            // For example, drift 100 at level 128 moves a bubble 100 * 128 >> 4 = 800 units, just
            // over 3 pixels, per frame; at level 0 the bubbles stand still.
            int aBubbleYDifference = ((bgDriftY * transitionLevel) >> 4);

            for (int i = 0; i < bubbleX.length; i++) {
                bubbleX[i] += aBubbleXDifference;
                bubbleY[i] += aBubbleYDifference;

                int bubblewidth = backdropSprite.getFrame(aCount + 1)[2] << 8;
                int bubbleheight = backdropSprite.getFrame(aCount + 1)[3] << 8;

                // Wrap a bubble to the opposite edge of the screen when it leaves
                if (bubbleX[i] < -bubblewidth) {
                    // A bubble that leaves one edge by its full size reappears at the opposite
                    // edge.
                    bubbleX[i] = wrapwidth;
                }

                if (bubbleX[i] > wrapwidth) {
                    bubbleX[i] = -bubblewidth;
                }

                if (bubbleY[i] < -bubbleheight) {
                    bubbleY[i] = wrapheight;
                }

                if (bubbleY[i] > wrapheight) {
                    bubbleY[i] = -bubbleheight;
                }

                aCount++;

                // Cycles the frame index when there are more bubbles than backdrop frames.
                if (aCount >= backdropSprite.frameCount) {
                    aCount = 0;
                }

            }

        }

        // Pulse the highlight colour
        if ((currentMenu & 32768) == 0) {
            // The phase advances 26 per frame and wraps at 512, for example 494 to 520 to 8,
            // giving a cycle of about 20 frames.
            if ((pulsePhase += 26) > 512) {
                pulsePhase -= 512;
            }

            int tmppulse = pulsePhase;

            // Folds the phase into a triangle wave that rises 0..256 and falls back to 0.
            if (pulsePhase > 256) {
                tmppulse = 512 - pulsePhase;
            }

            // Below phase 85, including the -160 set after a fade-out, the highlight stays at the
            // base colour 85; above it, the colour blends from 85 toward 0xFF0000 by the folded
            // phase.
            if (pulsePhase >= 85) {
                highlightColor = FontRenderer.blendColor(85, 0xFF0000, tmppulse);
            } else {
                highlightColor = 85;
            }

        }

        // Check if menu has changed, and increase fader if it has
        if (pendingMenu != currentMenu) {
            // Stops both music channels every frame while a pending leave to 32768 or 32771 is
            // running, unless the state is already STATE_GAME or KGame.state is 0.
            switch (pendingMenu) {
            case 32768:
            case 32771:
                if (GameState.state != GameState.STATE_GAME && KGame.state != 0) {
                    GameState.stopMusic(false);

                    GameState.stopMusic(true);
                    System.out.println("stop muzak! MENU 2");
                }
                break;
            }

            // Fade-out rises 32 per frame and reaches 256 on the eighth frame; the swap happens on
            // the next frame and the fade-in takes eight more, so a whole transition lasts 17
            // updates.
            if (transitionLevel != 256) {
                transitioning = true;

                if ((transitionLevel += 32) >= 256) {
                    // Clamp the fade level
                    transitionLevel = 256;

                    // At full fade render collapses every shrinking element to zero size.
                    fadeAlpha = 256;
                    pulsePhase = -160;

                    // Menus with MF_APPLYSETTINGS schedule a settings save through pendingSave,
                    // which runs on the following frame.
                    if ((menuFlags & MF_APPLYSETTINGS) != 0) {
                        if (ResourceManager.settingsChanged()) {
                            pendingSave = true;

                        }

                    }

                } else {
                    // Between the ends the eased curve drives fadeAlpha rather than the linear
                    // level.
                    fadeAlpha = FontRenderer.easeAlpha(transitionLevel);

                }
            } else {
                // Marking the fade as finished lets render fill the panels behind clipped elements
                // during the fade-in.
                transitioning = false;

                // Remember the selection and the return link unless going back
                if (!skipSave) {
                    // The bounds checks skip action IDs, which are 32768 and above and have no
                    // slot.
                    if (currentMenu < savedSelections.length && currentMenu >= 0) {
                        savedSelections[currentMenu] = selectedItem;
                    }

                    if (pendingMenu < returnMenus.length && pendingMenu >= 0) {
                        // Records where back should lead. For example, going from 0 to 2 stores
                        // returnMenus[2] = 0; goBack from 2 sets skipSave, so menu 0's own link is
                        // not overwritten.
                        returnMenus[pendingMenu] = currentMenu;
                    }

                }

                // skipSave applies to one swap only.
                skipSave = false;

                // Finished transition - do terminal screen setup
                if ((currentMenu & 32768) == 0) {
                    // Flags 4 or 8 on the menu being left trigger the language reload and settings
                    // write below.
                    if ((menuData[currentMenu][2] & 0xC) != 0) {
                        int aChangeMask = 0;

                        // Counts the steps for the progress display: one for a language change,
                        // one for changed settings.
                        if (((menuData[currentMenu][2] & 8) != 0)
                                && (LanguageReader.loadedLanguage != ResourceManager.settingValues[2])) {
                            aChangeMask++;
                        }

                        if (((menuData[currentMenu][2] & 0xC) != 0)
                                && ResourceManager.settingsChanged()) {
                            aChangeMask++;
                        }

                        if (aChangeMask > 0) {
                            // Show progress for the changes
                            ResourceManager.beginProgress(aChangeMask);

                            // Check language
                            if (((menuData[currentMenu][2] & 8) != 0)
                                    && LanguageReader.loadedLanguage != ResourceManager.settingValues[2]) {
                                ResourceManager.beginStep(1);

                                // handleAction stores the chosen language index here from menu 7.
                                int aLanguage = ResourceManager.settingValues[2];

                                System.out.println("KLanguage.loadSet(" + aLanguage + ")");

                                ResourceManager.beginStep(1);

                                // An out-of-range language index loads nothing and leaves
                                // loadedLanguage unchanged, so the same reload is attempted on the
                                // next qualifying transition.
                                if (aLanguage < LanguageReader.pendingStrings.length >> 1) {
                                    System.out.println("yeah!: " + LanguageReader.pendingStrings[(aLanguage << 1) + 1]);
                                    // The odd entry of each pendingStrings pair names the resource
                                    // to open for that language.
                                    DataInputStream aStream = ResourceManager.openResource(
                                            LanguageReader.pendingStrings[(aLanguage << 1) + 1]);

                                    // When the resource cannot be opened, the current strings and
                                    // loadedLanguage stay as they were.
                                    if (aStream != null) {
                                        if (LanguageReader.strings != null) {
                                            // The old table is released before the new one is read
                                            // into the same field.
                                            LanguageReader.releaseStrings();
                                        }

                                        // Load the chosen translation
                                        LanguageReader.strings = LanguageReader.readStrings(aStream);

                                        // A failed read leaves strings null and loadedLanguage at
                                        // -1. prepareMenu then skips titles, since it checks
                                        // strings for null.
                                        if (LanguageReader.strings == null) {
                                            LanguageReader.loadedLanguage = -1;

                                            System.out.println("error reading "
                                                    + LanguageReader.pendingStrings[(aLanguage << 1) + 1]);
                                        } else {
                                            // loadedLanguage is updated only on a successful read.
                                            LanguageReader.loadedLanguage = aLanguage;

                                        }

                                        if (aStream != null) {
                                            ResourceManager.closeResource(aStream);
                                        }

                                    } else {
                                        System.out.println("KLanguage.loadSet(): failed to load set - "
                                                + aLanguage);
                                    }
                                }

                            }

                            // Check option settings
                            if (((menuData[currentMenu][2] & 0xC) != 0)
                                    && ResourceManager.settingsChanged()) {
                                // Writes the settings within the progress step counted earlier.
                                ResourceManager.beginStep(1);
                                ResourceManager.writeSettings();

                            }

                            // Closes the progress display opened for the counted steps.
                            ResourceManager.endProgress();
                        }
                    }
                }

                // The swap point: currentMenu takes the pending ID and prepareMenu builds it while
                // everything is fully faded.
                prepareMenu(currentMenu = pendingMenu);

                // Action IDs skip the fade-in; with the level at 0 and no pending change, the next
                // enterMenu is accepted at once.
                if ((currentMenu & 32768) != 0) {
                    transitionLevel = 0;

                }

                // Restore the remembered selection if asked, else return to top
                if (keepSelection) {
                    // keepSelection comes from enterMenu's restoreSelection, which goBack sets to
                    // true, so going back lands on the item last chosen in that menu.
                    selectedItem = savedSelections[currentMenu];
                } else {
                    selectedItem = 0;
                }
            }
        } else if (transitionLevel != 0) {
            // The fade-in lowers the level by 32 per frame; keys are read only after it reaches 0.
            if ((transitionLevel -= 32) < 0) {
                // Clamp the fade level
                transitionLevel = 0;

                fadeAlpha = 0;
            } else {
                fadeAlpha = FontRenderer.easeAlpha(transitionLevel);

            }
        } else {
            // Process option selection
            if ((currentMenu & 32768) == 0) {
                // Take input only when not transitioning
                if ((menuFlags & MF_SELECTOR) != 0) {
                    // List menu - take down/up, fire and left/right
                    if (FontRenderer.isPressed(32776)) {
                        // Moves down, wrapping from the last item to the first; for example, with
                        // three items, 2 becomes 0.
                        if (++selectedItem >= itemCount) {
                            selectedItem = 0;

                        }
                        GameState.ready = false;
                    }

                    if (FontRenderer.isPressed(516)) {
                        // Moves up, wrapping from the first item to the last.
                        if (--selectedItem < 0) {
                            selectedItem = itemCount - 1;

                        }
                        GameState.ready = false;
                    }

                    if (FontRenderer.isPressed(4144)) {
                        // An argument of 0 activates the item; the two adjust keys pass +1 and -1,
                        // which only D_VOLUME acts on.
                        handleAction(0);
                        GameState.ready = false;
                    }

                    if (FontRenderer.isPressed(8194)) {
                        handleAction(0 + 1);
                        GameState.ready = false;

                    }

                    if (FontRenderer.isPressed(2049)) {
                        handleAction(0 - 1);
                        GameState.ready = false;

                    }
                } // Scrolling menu - take DOWN/UP
                else if ((menuFlags & MF_SCROLL) != 0) {
                    // Held keys move the target 1280 units, 5 pixels, per frame; the clamp below
                    // keeps it within the bounds.
                    if (FontRenderer.isHeld(32776)) {
                        scrollTarget += 1280;
                        GameState.ready = false;
                    }

                    if (FontRenderer.isHeld(516)) {
                        scrollTarget -= 1280;
                        GameState.ready = false;
                    }
                }

                // Check for back button
                if (FontRenderer.isPressed(64)) {

                    // Without flag 0x40, back goes to the recorded parent, except from menus 0 and
                    // 9; with the flag, back leaves to action 32768 and unpauses the game, except
                    // from menu 9.
                    if ((menuFlags & 0x40) == 0) {
                        if (currentMenu != 0 && currentMenu != 9) {
                            goBack();
                            GameState.ready = false;

                        }
                    } else {
                        if (currentMenu != 9) {
                            enterMenu(32768, false);
                            KGame.setPaused(false);
                        }

                    }

                }
            }

        }

        // Calculate scroll offset amount
        if ((currentMenu & 32768) == 0) {
            // Line height depends on the font mode, so mode 128 is set before it is read.
            FontRenderer.setFontMode(128);

            int aTempLineHeight = FontRenderer.getLineHeight();

            // Pixel offset of the selected row, matching the line height plus 3 used per row in
            // prepareMenu.
            selectedOffset = (aTempLineHeight + 3) * selectedItem;

            // home in on selected item for list menus
            if ((menuFlags & MF_SELECTOR) != 0) {
                // Centres the selected row in the area. For example, line height 12, height 140
                // and item 3 give (45 - 64 + 6) << 8 = -13 << 8, which the clamp below raises to
                // scrollMin.
                scrollTarget = ((selectedOffset - ((menuHeight - aTempLineHeight) >> 1)) + 6) << 8;

            }

            // The clamp also limits the held-key scroll on scrolling menus.
            if (scrollTarget < (scrollMin << 8)) {
                scrollTarget = (scrollMin << 8);

            }

            if (scrollTarget > (scrollMax << 8)) {
                scrollTarget = (scrollMax << 8);

            }

            // Moves a quarter of the remaining distance each frame. For example, from 0 toward
            // 2560 it steps to 640 (pixel 2), then 1120 (pixel 4).
            scrollFixed += ((scrollTarget - scrollFixed) << 6) >> 8;
            scrollOffset = scrollFixed >> 8;
        }
    }

    // ---------------------------------
    //  main render loop
    // ---------------------------------

    public static void render(Graphics g) {
        // Backdrop frame 1 is tiled only in menu state; the loops run one tile past the screen
        // size so partial tiles cover the edges.
        if (GameState.state == GameState.STATE_MENU) {
            // Tile the backdrop over the screen
            for (int y = 0; y < GameState.screenHeight + backdropSprite.getFrame(1)[3]; y += backdropSprite.getFrame(1)[3]) {
                for (int x = 0; x < GameState.screenWidth + backdropSprite.getFrame(1)[3]; x += backdropSprite
                        .getFrame(1)[2]) {
                    backdropSprite.draw(g, x, y, 1, false);
                }
            }

        }

        // With an action ID current, no menu elements are drawn, only the backdrop and any loading
        // overlay.
        if ((currentMenu & 32768) == 0) {
            // Display top banners (if available)
            if ((menuFlags & 0x100) != 0) {
                if (topBannerSprite != null) {
                    int aTopBannerY = 0;
                    int aTopBannerHeight = topBannerSprite.getFrame(1)[3];
                    int aTopBannerWidth = topBannerSprite.getFrame(1)[2];

                    // The banner shrinks toward its centre. For example, width 100 at fadeAlpha
                    // 128 keeps 50 pixels, starting 25 pixels in.
                    int aTopBannerWidthShrunk = aTopBannerWidth * (256 - fadeAlpha) >> 8;
                    int aTopBannerOffset = (aTopBannerWidth - aTopBannerWidthShrunk) >> 1;

                    // During the fade-in, when transitioning is false, a panel blended toward
                    // white fills the visible slice; during the fade-out only the clip shrinks.
                    if (transitionLevel > 0) {
                        if (!transitioning) {
                            g.setColor(FontRenderer.blendColor(0, 0xFFFFFF, transitionLevel));
                            g.fillRect(aTopBannerOffset, aTopBannerY, aTopBannerWidthShrunk,
                                    aTopBannerHeight);
                        }

                        // The clip stays set after this section, so the next element that draws
                        // without setting its own clip is cut to it too.
                        g.setClip(aTopBannerOffset, aTopBannerY, aTopBannerWidthShrunk,
                                aTopBannerHeight);
                    }

                    topBannerSprite.draw(g, 0, aTopBannerY, 1, false);

                }
            }

            if ((menuFlags & 0x200) != 0) {
                if (bottomBannerSprite != null) {
                    int aBottomBannerHeight = bottomBannerSprite.getFrame(1)[3];
                    int aBottomBannerWidth = bottomBannerSprite.getFrame(1)[2];
                    // The second banner is right-aligned at the top of the screen.
                    int aBottomBannerX = (GameState.screenWidth - bottomBannerSprite.getFrame(1)[2]);
                    int aBottomBannerWidthShrunk = aBottomBannerWidth * (256 - fadeAlpha) >> 8;
                    int aBottomBannerOffset = (aBottomBannerWidth - aBottomBannerWidthShrunk) >> 1;

                    if (transitionLevel > 0) {
                        if (!transitioning) {
                            g.setColor(FontRenderer.blendColor(0, 0xFFFFFF, transitionLevel));
                            g.fillRect(aBottomBannerX + aBottomBannerOffset, 0,
                                    aBottomBannerWidthShrunk, aBottomBannerHeight);
                        }

                        g.setClip(aBottomBannerX + aBottomBannerOffset, 0,
                                aBottomBannerWidthShrunk, aBottomBannerHeight);
                    }

                    bottomBannerSprite.draw(g, aBottomBannerX, 0, 1, false);
                }
            }

            // Display left side block
            if ((menuFlags & 0x400) != 0) {
                // Left block sits at x 1 on the bottom edge and shrinks toward its vertical
                // centre, its width also scaled.
                int aSideBlockHeight = sideSprite.getFrame(1)[3];
                int aSideBlockWidth = sideSprite.getFrame(1)[2];

                int aSideBlockY = GameState.screenHeight - aSideBlockHeight;

                int aSideBlockHeightFaded = (aSideBlockHeight * (256 - fadeAlpha)) >> 8;
                int aSideBlockWidthFaded = (aSideBlockWidth * (256 - fadeAlpha)) >> 8;

                int aClipOffset = (aSideBlockHeight - aSideBlockHeightFaded) >> 1;

                if (transitionLevel > 0) {
                    g.setClip(1, aSideBlockY + aClipOffset, aSideBlockWidthFaded,
                            aSideBlockHeightFaded);

                }

                sideSprite.draw(g, 1, aSideBlockY, 1, false);
            }

            // Draw right side block
            if ((menuFlags & 0x800) != 0)
            {
                // The right block uses sprite frame 2 and is hidden while GameState.musicDisabled
                // is set.
                if (!GameState.musicDisabled) {
                    int aSideBlockHeight = sideSprite.getFrame(2)[3];
                    int aSideBlockWidth = sideSprite.getFrame(2)[2];
                    int aSideBlockX = GameState.screenWidth - aSideBlockWidth;
                    int aSideBlockY = GameState.screenHeight - aSideBlockHeight;

                    int aSideBlockHeightFaded = (aSideBlockHeight * (256 - fadeAlpha)) >> 8;
                    int aSideBlockWidthFaded = (aSideBlockWidth * (256 - fadeAlpha)) >> 8;

                    int aClipOffset = (aSideBlockHeight - aSideBlockHeightFaded) >> 1;

                    if (transitionLevel > 0) {
                        g.setClip(aSideBlockX, aSideBlockY + aClipOffset, aSideBlockWidthFaded,
                                aSideBlockHeightFaded);
                    }

                    sideSprite.draw(g, aSideBlockX, aSideBlockY, 2, false);
                }
            }

            // Draw the logo
            if ((menuFlags & MF_LOGO) != 0) {
                int aImageHeight = 0;
                int aImageHeightFaded = 0;
                int aTopbannerHeightShrunk = 0;
                int aTopbannerWidth = 0;
                int aTopbannerHeight = 0;
                int aTopbannerHeightCentred = 0;
                // Logo is centred horizontally at y 10, and its visible band shrinks toward the
                // logo's vertical centre.
                aImageHeight = logoSprite.getFrame(1)[3];
                aTopbannerWidth = logoSprite.getFrame(1)[2];

                aTopbannerHeight = 0 + 10;
                aTopbannerHeightCentred = (GameState.screenWidth - aTopbannerWidth) >> 1;
                aImageHeightFaded = (aImageHeight * (256 - fadeAlpha)) >> 8;
                aTopbannerHeightShrunk = (aImageHeight - aImageHeightFaded) >> 1;

                // As with the banners, the blended fill runs only during the fade-in, and the clip
                // band uses the faded height.
                if (transitionLevel > 0) {
                    if (!transitioning) {
                        g.setColor(FontRenderer.blendColor(0, 0xFFFFFF, transitionLevel));
                        g.fillRect(0, aTopbannerHeight + aTopbannerHeightShrunk, GameState.screenWidth,
                                aImageHeightFaded);
                    }

                    g.setClip(aTopbannerHeightCentred, aTopbannerHeight + aTopbannerHeightShrunk,
                            GameState.screenWidth, aImageHeightFaded);
                }

                logoSprite.draw(g, aTopbannerHeightCentred, aTopbannerHeight, 1, false);
            }

            int aTopbannerHeight = 0;
            // The menu area collapses toward its centre: aMenuClipping is half the height removed.
            int aMenuHeightFaded = (((256 - fadeAlpha) * menuHeight) >> 8);
            // For example, height 140 at fadeAlpha 64 keeps 105 pixels, starting 17 pixels down.
            int aMenuClipping = ((menuHeight - aMenuHeightFaded)) >> 1;

            // Top of the menu area
            aTopbannerHeight = (((((GameState.screenHeight) * menuData[currentMenu][1]) >> 8)))
                    - ((((FontRenderer.getLineHeight() << 1) + 5)));

            // Draw text menu background (if needed)
            if (currentMenu == 9 || currentMenu == 5 || currentMenu == 11
                    || currentMenu == 12) {
                // Menus 9, 5, 11 and 12 get a dark panel, blended toward white during the fade-in.
                int bgcol = 0x101010;

                if (!transitioning) {
                    bgcol = FontRenderer.blendColor(0x101010, 0xFFFFFF, transitionLevel);
                }

                g.setColor(bgcol);
                // The panel reaches two line heights above the menu area and grows from its centre
                // as the clip widens.
                g.setClip(0, (aTopbannerHeight + aMenuClipping - (FontRenderer.getLineHeight() << 1)),
                        GameState.screenWidth, aMenuHeightFaded + ((FontRenderer.getLineHeight() << 2) + 5));

                g.fillRect(0, aTopbannerHeight, GameState.screenWidth, menuHeight
                        + ((FontRenderer.getLineHeight() << 2) + 5));
            }

            // Draw menu text
            int col = (FontRenderer.blendColor(0xB4E2EE, 0x000000, transitionLevel));
            // Items and clip start two line heights below the panel top.
            aTopbannerHeight += ((FontRenderer.getLineHeight() << 1));

            int aTopbannerHeightShift = 0;
            // Text fades from 0xB4E2EE toward black as the level rises.
            g.setColor(col);

            // Draw title
            if (titleLines != null) {
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                FontRenderer.setFontMode(128);

                // Flag 0x8000 titles are wrapped to screenWidth - 35, and the wrap array's length
                // is kept for shifting the items; flag 0x10000 passes true as the alignment
                // argument to drawWrapped.
                if ((menuFlags & 0x8000) != 0) {
                    // Wrapped title
                    int tmpbox[];
                    aTopbannerHeightShift = (tmpbox = FontRenderer.wrapText(titleLines,
                            LanguageReader.getString(menuData[currentMenu][3]), GameState.screenWidth - 35)).length;
                    boolean rightText = ((menuFlags & 0x10000) != 0);

                    // Menu 9's title is drawn at the panel top; other wrapped titles are raised 15
                    // pixels per wrapped line.
                    if (currentMenu == 9) {
                        FontRenderer.drawWrapped(g, titleLines, tmpbox, 10, aTopbannerHeight
                                - (FontRenderer.getLineHeight() << 1), GameState.screenWidth - (10 << 1),
                                (GameState.screenHeight * 5) / 10, aTopbannerHeight - (FontRenderer.getLineHeight() << 1),
                                3, rightText, titleLines.length);
                    } else {
                        FontRenderer.drawWrapped(g, titleLines, tmpbox, 10, aTopbannerHeight
                                - (FontRenderer.getLineHeight() << 1) - (tmpbox.length * 15), GameState.screenWidth
                                - (10 << 1), (GameState.screenHeight * 5) / 10, aTopbannerHeight
                                - (FontRenderer.getLineHeight() << 1), 3, rightText, titleLines.length);
                    }

                } else if (currentMenu == 5 || currentMenu == 11 || currentMenu == 12) {
                    // Slide out on fade
                    // The slide distance is (title width + left margin) * fadeAlpha^2 >> 16. At
                    // fadeAlpha 256 the title is fully off the left edge, and the square makes it
                    // start slowly. For example, width 100 on a 240 screen at fadeAlpha 128 gives
                    // 170*16384>>16 = 42.
                    int aSlide = ((FontRenderer.sumAdvancePrefix(
                            titleLines, titleLines.length) + ((GameState.screenWidth
                            - FontRenderer.sumAdvancePrefix(titleLines,
                            titleLines.length)) >> 1))
                            * fadeAlpha * fadeAlpha) >> 16;
                    // These menus place the title one line height above the item start instead of
                    // two.
                    int yadj = aTopbannerHeight - FontRenderer.getLineHeight();
                    FontRenderer.drawGlyphs(g, (((GameState.screenWidth - FontRenderer.sumAdvancePrefix(titleLines,
                            titleLines.length)) >> 1)) - aSlide, yadj, titleLines);
                } else {
                    // Slide out on fade
                    int aSlide = ((FontRenderer.sumAdvancePrefix(
                            titleLines, titleLines.length) + ((GameState.screenWidth
                            - FontRenderer.sumAdvancePrefix(titleLines,
                            titleLines.length)) >> 1))
                            * fadeAlpha * fadeAlpha) >> 16;
                    // Same slide as above, drawn 6 pixels left of centre.
                    int xadj = (((GameState.screenWidth - FontRenderer.sumAdvancePrefix(titleLines,
                            titleLines.length)) >> 1))
                            - aSlide - 6;
                    FontRenderer.drawGlyphs(g, xadj, aTopbannerHeight - (FontRenderer.getLineHeight() << 1), titleLines);

                }
            }

            // Select the item font
            if ((menuFlags & 0x1000) != 0) {
                // The first matching flag among 0x1000, 0x2000 and 0x4000 picks the item font;
                // with none set, the mode last set stays in effect.
                FontRenderer.setFontMode(129);
            } else if ((menuFlags & 0x2000) != 0) {
                FontRenderer.setFontMode(128);
            } else if ((menuFlags & 0x4000) != 0) {
                FontRenderer.setFontMode(130);
            }

            // Clip to the menu area
            if (aMenuHeightFaded > 1) {
                // A fully collapsed area gets a zero-height clip so nothing shows.
                g.setClip(0, aTopbannerHeight + aMenuClipping + 1, GameState.screenWidth, aMenuHeightFaded - 1);
            } else {
                g.setClip(0, aTopbannerHeight + aMenuClipping + 1, GameState.screenWidth, 0);
            }

            // Draw menu items
            if ((menuFlags & MF_SCROLL) == 0) {
                // A negative scrollOffset from centring moves the rows down.
                int aItemYPos = (menuTop - scrollOffset + 6);

                // Shift down when a wrapped title is shown
                aItemYPos += ((aTopbannerHeightShift) > 0 ? 10
                        : 0);

                // Row pitch matches prepareMenu's per-item height.
                int scrollRate = (FontRenderer.getLineHeight() + 3);
                int aItemOffset = 0;
                // Move list items below the wrapped title
                if ((menuFlags & 0x8000) != 0) {

                    // Wrapped-title menus push items down 30 pixels on screens taller than 220,
                    // otherwise 15, and widen the clip to match.
                    if (GameState.screenHeight > 220) {
                        aItemOffset = 30;
                    } else {
                        aItemOffset = 15;
                    }

                    if (aMenuHeightFaded > 1) {
                        g.setClip(0, aTopbannerHeight + aMenuClipping + 1 + aItemOffset, GameState.screenWidth,
                                aMenuHeightFaded - 1 + (((aTopbannerHeightShift) > 0 ? 10
                                        : 0)));
                    } else {
                        g.setClip(0, aTopbannerHeight + aMenuClipping + 1 + aItemOffset, GameState.screenWidth, 0);
                    }
                }

                // ================================================================================================================
                // ============================== Item rendering loop
                // ================================================================================================================
                for (int i = 0; i < itemCount; i++, aItemYPos += scrollRate) {
                    // Each row's text is centred on its own width.
                    int aItemXPos = ((GameState.screenWidth - FontRenderer.sumAdvancePrefix(itemLines[i],
                            itemLines[i].length)) >> 1);

                    // Animate fade-in for current item
                    if (itemFlash[i] > 0 || selectedItem == i) {
                        // The delay counts down in render, so the stagger advances once per drawn
                        // frame.
                        if (itemFlash[i] > 0) {
                            if ((itemFlash[i] -= 32) < 0) {
                                itemFlash[i] = 0;

                            }
                        }
                    }

                    // Skips rows whose glyph line is null.
                    if (itemLines[i] == null) {
                        continue;
                    }

                    // The row stays hidden until its delay falls below 128.
                    if (itemFlash[i] >= 128) {
                        continue;
                    }

                    // Narrow rows fit one centred block; rows at least as wide as the block get
                    // one and a half.
                    if (maxRowWidth < cursorSprite.getFrame(1)[2]) {
                        // ================================================================================================================
                        // ============================== Narrow rows: one cursor block per item
                        // ================================================================================================================

                        int aCursorBoundaryBlockXPos = ((GameState.screenWidth - cursorSprite.getFrame(1)[2]) >> 1)
                                - cursorSprite.getFrame(2)[2];

                        // Draw highlight centre
                        if (selectedItem == i) {
                            // The highlight extends 2 pixels past the block and both caps.
                            g.setColor(highlightColor);

                            g.fillRect(
                                    aCursorBoundaryBlockXPos - 2,
                                    (aItemYPos - (4) + aItemOffset),
                                    (cursorSprite.getFrame(1)[2]
                                            + (cursorSprite.getFrame(2)[2] << 1) + 4),
                                    cursorSprite.getFrame(1)[3] + 4);
                        }

                        // Draw center of item background
                        cursorSprite.draw(g, (GameState.screenWidth - cursorSprite.getFrame(1)[2]) >> 1,
                                (aItemYPos - 2 + aItemOffset), 1, false);

                        // End caps chosen by the item's glyph count
                        int aCapPair = itemLines[i].length % 4;

                        // itemLines[i].length % 4 picks the caps, giving left frame 2 or 5 and
                        // right frame 3 or 6; for example, six glyphs give 2, which draws frames 2
                        // and 6.
                        if (aCapPair == 0) {
                            cursorSprite.draw(g, ((GameState.screenWidth - cursorSprite.getFrame(1)[2]) >> 1)
                                    - cursorSprite.getFrame(2)[2], (aItemYPos - 2 + aItemOffset), 2, false);
                            cursorSprite.draw(g, ((GameState.screenWidth - cursorSprite.getFrame(1)[2]) >> 1)
                                    + cursorSprite.getFrame(1)[2], (aItemYPos - 2 + aItemOffset), 3, false);
                        }

                        if (aCapPair == 1) {
                            cursorSprite.draw(g, ((GameState.screenWidth - cursorSprite.getFrame(1)[2]) >> 1)
                                    - cursorSprite.getFrame(3)[2], (aItemYPos - 2 + aItemOffset), 5, false);
                            cursorSprite.draw(g, ((GameState.screenWidth - cursorSprite.getFrame(1)[2]) >> 1)
                                    + cursorSprite.getFrame(1)[2], (aItemYPos - 2 + aItemOffset), 6, false);

                        }

                        if (aCapPair == 2) {
                            cursorSprite.draw(g, ((GameState.screenWidth - cursorSprite.getFrame(1)[2]) >> 1)
                                    - cursorSprite.getFrame(2)[2], (aItemYPos - 2 + aItemOffset), 2, false);
                            cursorSprite.draw(g, ((GameState.screenWidth - cursorSprite.getFrame(1)[2]) >> 1)
                                    + cursorSprite.getFrame(1)[2], (aItemYPos - 2 + aItemOffset), 6, false);

                        }

                        if (aCapPair == 3) {
                            cursorSprite.draw(g, ((GameState.screenWidth - cursorSprite.getFrame(1)[2]) >> 1)
                                    - cursorSprite.getFrame(2)[2], (aItemYPos - 2 + aItemOffset), 5, false);
                            cursorSprite.draw(g, ((GameState.screenWidth - cursorSprite.getFrame(1)[2]) >> 1)
                                    + cursorSprite.getFrame(1)[2], (aItemYPos - 2 + aItemOffset), 3, false);
                        }

                        // Draw text string
                        FontRenderer.drawGlyphsLimited(g, aItemXPos, (aItemYPos + aItemOffset), itemLines[i], 0xFFFF);

                    } else {
                        // ================================================================================================================
                        // ============================== Wide rows: one and a half cursor blocks per item
                        // ================================================================================================================
                        int aCursorBoundaryBlockXPos = (((GameState.screenWidth - cursorSprite.getFrame(1)[2]
                                * 3 / 2) >> 1));
                        // The two blocks overlap by half, making the row one and a half blocks
                        // wide and centred. For example, width 80 on a 240 screen places them at
                        // 60 and 100, covering 60..180.
                        int aCursorBoundaryBlocksXPos = aCursorBoundaryBlockXPos + cursorSprite.getFrame(1)[2] / 2;
                        // Highlight width spans the block and a half, both caps and 4 pixels of
                        // margin.
                        int aCursorBoundaryBlockWidth = cursorSprite.getFrame(1)[2] / 2
                                + cursorSprite.getFrame(1)[2] + 4
                                + (cursorSprite.getFrame(2)[2] << 1);

                        // Draw highlight centre
                        if (selectedItem == i) {
                            g.setColor(highlightColor);

                            g.fillRect(
                                    aCursorBoundaryBlockXPos - 2 - cursorSprite.getFrame(2)[2],
                                    (aItemYPos - (4) + aItemOffset),
                                    aCursorBoundaryBlockWidth,
                                    cursorSprite.getFrame(1)[3] + 4);
                        }

                        // Draw left side of item background
                        cursorSprite.draw(g, aCursorBoundaryBlockXPos, (aItemYPos - 2 + aItemOffset), 1, false);

                        // Draw right side of item background
                        cursorSprite.draw(g, aCursorBoundaryBlocksXPos, (aItemYPos - 2 + aItemOffset), 1, false);

                        // Same glyph-count rule for the caps, with a different pairing from the
                        // narrow rows.
                        int aCapPair = itemLines[i].length % 4;

                        // Corners
                        if (aCapPair == 0) {
                            cursorSprite.draw(g, aCursorBoundaryBlockXPos - cursorSprite.getFrame(2)[2],
                                    (aItemYPos - 2 + aItemOffset), 2, false);
                            cursorSprite.draw(g, aCursorBoundaryBlocksXPos
                                    + cursorSprite.getFrame(1)[2],
                                    (aItemYPos - 2 + aItemOffset), 3, false);
                        }

                        if (aCapPair == 1) {
                            cursorSprite.draw(g, aCursorBoundaryBlockXPos - cursorSprite.getFrame(2)[2],
                                    (aItemYPos - 2 + aItemOffset), 2, false);
                            cursorSprite.draw(g, aCursorBoundaryBlocksXPos
                                    + cursorSprite.getFrame(1)[2],
                                    (aItemYPos - 2 + aItemOffset), 6, false);

                        }

                        if (aCapPair == 2) {
                            cursorSprite.draw(g, aCursorBoundaryBlockXPos - cursorSprite.getFrame(2)[2],
                                    (aItemYPos - 2 + aItemOffset), 5, false);
                            cursorSprite.draw(g, aCursorBoundaryBlocksXPos
                                    + cursorSprite.getFrame(1)[2],
                                    (aItemYPos - 2 + aItemOffset), 6, false);

                        }

                        if (aCapPair == 3) {
                            cursorSprite.draw(g, aCursorBoundaryBlockXPos - cursorSprite.getFrame(2)[2],
                                    (aItemYPos - 2 + aItemOffset), 5, false);
                            cursorSprite.draw(g, aCursorBoundaryBlocksXPos
                                    + cursorSprite.getFrame(1)[2],
                                    (aItemYPos - 2 + aItemOffset), 3, false);
                        }

                        // Draw text string
                        FontRenderer.drawGlyphsLimited(g, aItemXPos, (aItemYPos + aItemOffset), itemLines[i], 0xFFFF);

                        // Draw left/right arrows beside the adjustable option
                        if ((currentMenu == 2 || currentMenu == 11) && selectedItem == 1
                                && selectedItem == i) {

                            // Menus 2 and 11 hold D_VOLUME at item 1, so arrows are drawn only
                            // when that row is selected.
                            int aTextWidth = 0;

                            for (int j = 0; j < itemLines[i].length; j++) {
                                // Bits 8..15 of each glyph word are summed as the text width.
                                aTextWidth += (itemLines[i][j] >> 8 & 0xff);
                            }

                            g.setColor(0x000000);

                            // Bob cycles 0,0,0,0,1,1,1,1,2,2 over ten frames; both arrows move
                            // toward the text by it.
                            final int aBob = ((GameState.frameCounter % 10) >> 2);
                            // Right arrow starts 13 pixels past the text and points right.
                            g.fillTriangle(aItemXPos - aBob + 13 + aTextWidth, (aItemYPos + aItemOffset),
                                    aItemXPos - aBob + 13 + aTextWidth, (aItemYPos + aItemOffset) + 10, aItemXPos - aBob + 21
                                            + aTextWidth, (aItemYPos + aItemOffset) + 5);

                            // Left arrow sits 10 to 18 pixels before the text and points left.
                            g.fillTriangle(aItemXPos + aBob - 10, (aItemYPos + aItemOffset), aItemXPos + aBob - 10,
                                    (aItemYPos + aItemOffset) + 10, aItemXPos + aBob - 18, (aItemYPos + aItemOffset)
                                            + 5);

                        }

                    }

                }
            } else {
                // Scrolling menus take the clip set above for the menu area and inset it by one
                // pixel at the top and bottom.
                int clipy = g.getClipY();
                int cliph = g.getClipHeight();
                int iy = menuTop;
                g.setClip(0, clipy + 1, GameState.screenWidth, cliph - 2);

                // Mode 129 matches the mode the text was wrapped in by prepareMenu.
                FontRenderer.setFontMode(129);

                // Draw 'more info' screen
                FontRenderer.drawWrapped(g, itemLines[0], itemLines[1], 10, iy, GameState.screenWidth - (10 << 2),
                        menuHeight, -(scrollOffset - 6), 3, false, itemLines[0].length);

                // Full-screen clip so the arrows can be drawn below the text area.
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

                // Draw arrows if text is clipped
                if (cliph - 2 < itemLines[1].length * FontRenderer.getLineHeight()) {
                    // The arrows show when the clip height is less than the wrap array's length
                    // times the line height; they sit 3 pixels below the text area and bob by
                    // 0..2.
                    int arrowbob = ((GameState.frameCounter % 5) >> 1);
                    int aArrowTop = 3 + (clipy + cliph);
                    g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                    g.setColor(0xFFFFFF);

                    // Down
                    g.fillTriangle((GameState.screenWidth >> 1) - 8, 5 + arrowbob + aArrowTop, (GameState.screenWidth >> 1)
                            - 2, 5 + arrowbob + aArrowTop, (GameState.screenWidth >> 1) - 5, 9 + arrowbob + aArrowTop);

                    // Up
                    g.fillTriangle((GameState.screenWidth >> 1) + 8, 9 - arrowbob + aArrowTop, (GameState.screenWidth >> 1)
                            + 2, 9 - arrowbob + aArrowTop, (GameState.screenWidth >> 1) + 5, 5 - arrowbob + aArrowTop);
                }
            }

        }
        // While a level is loading, blank the screen and show the loading text
        if (KGame.loadingLevel) {
            // Drawn last while KGame.loadingLevel is set, so the black screen with string 1
            // centred covers everything above.
            g.setColor(0x000000);
            g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            String tmp = LanguageReader.getString(1);
            g.setColor(0xFFFFFF);

            FontRenderer.drawText(g, (GameState.screenWidth - FontRenderer.getTextWidth(tmp)) >> 1, GameState.screenHeight >> 1,
                    tmp);
        }
    }

    // ---------------------------------
    //  misc
    // ---------------------------------

    /**
     * Initiates a transition to the given menu.
     * @param menuID ID of the menu to transition to
     * @param restoreSelection true to restore the previous item selection for the given menuID, else reset to the top
     */
    public static void enterMenu(int menuID, boolean restoreSelection) {
        // Leaving to 32768 or 32771 stops both music channels and sets KGame.lastFrameTime to -1
        // even when the request below is dropped.
        switch (menuID) {
        case 32768:
        case 32771:
            GameState.stopMusic(false);

            GameState.stopMusic(true);
            System.out.println("stop muzak! MENU 3");
            KGame.lastFrameTime = -1;
            break;
        }
        // Requests are accepted only while no fade is running; calls made mid-transition are
        // ignored.
        if (transitionLevel == 0) {
            keepSelection = restoreSelection;
            pendingMenu = menuID;
            // (nextInt() & 0x1FF) - 256 gives a drift in -256..255 for each accepted request.
            bgDriftX = (Main.random.nextInt() & 0x1FF) - 256;
            bgDriftY = (Main.random.nextInt() & 0x1FF) - 256;

        }
    }

    /**
     * Return to the previously visited menu.
     */
    private static void goBack() {
        // Back does nothing when the menu has no recorded parent (-1) or while
        // GameState.musicDisabled is set.
        if (returnMenus[currentMenu] != -1 && !GameState.musicDisabled) {
            // skipSave stops the swap from overwriting the parent's link and saved selection, and
            // true restores the parent's last selection.
            skipSave = true;

            enterMenu(returnMenus[currentMenu], true);
        }
    }

    /**
     * Regenerate all text for the current menu.  This is necessary for dynamic strings.
     */
    private static void refreshItems() {
        // Re-encodes only dynamic entries (bit 0x8000) so toggled labels update without
        // re-entering the menu; it indexes one glyph line per item, so it fits list menus only.
        for (int i = 0; i < itemCount; i++) {
            if ((menuData[currentMenu][i + 4] & 32768) != 0) {
                itemLines[i] = FontRenderer.encodeText(resolveText(menuData[currentMenu][i + 4]));
            }
        }
    }

    /**
     * The argument is 0 to activate the selected item, or +1 and -1 from the adjust keys.
     */
    private static void handleAction(int param) {
        // Handle main menu items with dynastring behaviour
        if ((currentMenu & 32768) == 0) {
            int aItem = menuData[currentMenu][selectedItem + 4];

            // Entries with bit 0x4000 are the dynamic settings items D_MUSICENABLED,
            // D_VIBRATEENABLED, D_DEBUGINFO and D_VOLUME; they return here and never navigate.
            // D_VOLUME reacts only to the adjust keys.
            if ((aItem & 16384) != 0) {
                switch (param) {
                case 0:
                    switch (aItem) {
                    case D_MUSICENABLED:
                        // GameState.musicLocked blocks the music toggle and its label refresh.
                        if (!GameState.musicLocked) {
                            // Bit 128 of settingValues[0] holds the music flag, and the low bits
                            // hold the volume.
                            if ((ResourceManager.settingValues[0] & 128) == 0) {
                                ResourceManager.settingValues[0] |= 128;

                                if (GameState.state == GameState.STATE_MENU) {
                                    GameState.startPlayer(0, true, true);
                                }

                            } else {
                                // When sound is blocked, music is turned off by starting a
                                // fade-out instead of stopping the channel.
                                if (GameState.isSoundBlocked(true, 0)) {
                                    GameState.beginFadeOut();
                                } else {
                                    GameState.stopMusic(false);

                                }

                                ResourceManager.settingValues[0] &= 127;
                            }

                            refreshItems();
                        }
                        return;
                    case D_VIBRATEENABLED:
                        // XOR flips the vibration setting between 0 and 1, with a 250 ms vibration
                        // as feedback when it turns on.
                        ResourceManager.settingValues[1] ^= 1;

                        if (ResourceManager.settingValues[1] != 0) {
                            Main.vibrate(250);
                        }

                        refreshItems();
                        return;
                    case D_DEBUGINFO:
                        GameState.debugMode = !GameState.debugMode;

                        refreshItems();
                        return;
                    }
                    break;
                default:
                    switch (aItem) {
                    case D_VOLUME:

                        // Volume is clamped to 0..2. For example, 2 + 1 stays 2, and 0 - 1 stays
                        // 0.
                        int aVolume = (ResourceManager.settingValues[0] & 127) + param;

                        if (aVolume > 2) {
                            aVolume = 2;
                        }

                        if (aVolume < 0) {
                            aVolume = 0;
                        }

                        // Keeps the music bit while replacing the volume bits.
                        ResourceManager.settingValues[0] = (ResourceManager.settingValues[0] & 128)
                                | aVolume;

                        // masterVolume is 32, 64 or 96 for levels 0, 1 or 2; the label shows the
                        // level plus 1.
                        GameState.masterVolume = 32 * ((ResourceManager.settingValues[0] & 7) + 1);

                        refreshItems();
                        break;
                    }
                    break;
                }
                return;
            }

            // Only activation navigates; the adjust keys do nothing on ordinary items.
            if (param == 0) {
                switch (currentMenu) {
                case 0:
                    // The moreGames branch matches the plain one below except for item 174.
                    if (moreGames) {
                        switch (aItem) {
                        case 5:
                            // With a nonzero saveGameValues[0], the player chooses in menu 1;
                            // otherwise a fresh save is written and the game starts through action
                            // 32770.
                            if (ResourceManager.saveGameValues[0] != 0) {
                                enterMenu(1, false);
                            } else {
                                ResourceManager.resetSaveGame();
                                KGame.level = 0;
                                KGame.world = 0;
                                LanguageReader.storyIndex = 0;
                                GameActor.resetStateFlags();
                                ResourceManager.writeSaveGame();
                                enterMenu(32770, false);
                                System.out.println("new Game");
                            }

                            return;
                        case 6:
                            enterMenu(3, false);
                            return;
                        case 7:
                            enterMenu(2, false);
                            return;
                        case 8:
                            enterMenu(6, false);
                            break;
                        case 9:
                            enterMenu(4, false);
                            return;
                        case 174:
                            // Requests action 32769 first, then asks the platform to open
                            // Main.moreGamesUrl through MIDlet.platformRequest; a failure is only
                            // printed, and the requested transition still happens.
                            GameState.stopMusic(true);
                            enterMenu(32769, false);

                            try {

                                ((MIDlet) Main.instance).platformRequest(Main.moreGamesUrl);

                            } catch (Exception ex) {
                                ex.printStackTrace();

                            }

                            return;
                        }

                        return;
                    }

                    switch (aItem) {
                    case 5:
                        if (ResourceManager.saveGameValues[0] != 0) {
                            enterMenu(1, false);
                        } else {
                            ResourceManager.resetSaveGame();
                            KGame.level = 0;
                            KGame.world = 0;
                            LanguageReader.storyIndex = 0;
                            GameActor.resetStateFlags();
                            ResourceManager.writeSaveGame();
                            enterMenu(32770, false);
                            System.out.println("new Game");
                        }

                        return;
                    case 6:
                        enterMenu(3, false);
                        return;
                    case 7:
                        enterMenu(2, false);
                        return;
                    case 8:
                        enterMenu(6, false);
                        break;
                    case 9:
                        enterMenu(4, false);
                        return;
                    }
                    return;
                case 1:
                    switch (aItem) {
                    // Item 23 asks for confirmation in menu 10; item 24 loads the save and starts
                    // the game.
                    case 23:
                        enterMenu(10, false);
                        return;
                    case 24:
                        KGame.loadGame();
                        enterMenu(32770, false);
                        break;
                    }
                    return;
                case 2:
                case 11:
                    switch (aItem) {
                    case 20:
                        // Opens the language list keeping its last selection.
                        enterMenu(7, true);
                        break;
                    }
                    return;
                case 5:
                    switch (aItem) {
                    case 7:
                        enterMenu(11, false);
                        return;
                    case 16:
                        // Resumes the paused game, sets KGame.frameSkip and leaves to action
                        // 32768.
                        KGame.setPaused(false);
                        KGame.frameSkip = true;
                        enterMenu(32768, false);
                        return;
                    case 17:
                        enterMenu(12, false);
                        break;
                    }
                    return;
                case 6:
                    switch (aItem) {
                    case 2:
                        enterMenu(32769, false);
                        return;
                    case 3:
                        enterMenu(0, false);
                        break;
                    }
                    return;
                case 7:
                    // The item ID is D_LANGSTRING | index, so the low 8 bits give the language
                    // index; update reloads strings when leaving a menu with flag 8.
                    ResourceManager.settingValues[2] = aItem & 0xFF;
                    // Index 2 turns the extra main-menu item on; setMoreGames still keeps it off
                    // when the URL is null.
                    if (ResourceManager.settingValues[2] == 2) {
                        setMoreGames(true);
                    } else {
                        setMoreGames(false);
                    }
                    // While GameState.musicDisabled is set, the flow goes on to menu 8; otherwise
                    // back returns to the menu that opened the list.
                    if (GameState.musicDisabled) {
                        enterMenu(8, false);
                    } else {
                        goBack();
                    }
                    return;
                case 8:
                    switch (aItem) {
                    case 2:
                        // Items 2 and 3 set or clear the music bit; either way
                        // GameState.musicDisabled is cleared and the main menu opens.
                        ResourceManager.settingValues[0] |= 128;
                        break;
                    case 3:
                        ResourceManager.settingValues[0] &= 127;
                        break;
                    }
                    GameState.musicDisabled = false;
                    enterMenu(0, false);
                    return;
                case 9:
                    switch (aItem) {
                    case 2:
                        // Loads the save, leaves to action 32768 and clears KGame's hero-dead
                        // flag; item 3 leaves through action 32771.
                        KGame.loadGame();
                        enterMenu(32768, false);
                        KGame.setHeroDead(false);
                        return;
                    case 3:
                        enterMenu(32771, false);
                        break;
                    }
                    return;
                case 10:
                    switch (aItem) {
                    case 2:
                        // Confirmed new game, using the same reset and save sequence as menu 0.
                        ResourceManager.resetSaveGame();
                        KGame.level = 0;
                        KGame.world = 0;
                        LanguageReader.storyIndex = 0;
                        GameActor.resetStateFlags();
                        ResourceManager.writeSaveGame();
                        enterMenu(32770, false);
                        return;
                    case 3:
                        enterMenu(0, false);
                        break;
                    }
                    return;
                case 12:
                    switch (aItem) {
                    case 2:
                        // Item 2 unpauses, sets KGame.frameSkip and leaves through action 32771;
                        // item 3 returns to menu 5.
                        KGame.setPaused(false);
                        KGame.frameSkip = true;
                        enterMenu(32771, false);
                        return;
                    case 3:
                        enterMenu(5, false);
                        break;
                    }
                    break;
                }

            }
        }
    }

    /**
     * IDs with bit 0x8000 clear are LanguageReader string indices; set bits mark built-in dynamic
     * texts computed from current settings.
     */
    private static String resolveText(int langID) {
        // Parse dynastrings and built-in strings
        if ((langID & 32768) != 0) {
            // Language name?
            if ((langID & 33024) == D_LANGSTRING) {
                // Language entries carry both 0x8000 and 0x100; the low 8 bits index the even,
                // display-name entry of a pendingStrings pair.
                int aLang = langID & 0xFF;

                if (aLang < LanguageReader.pendingStrings.length >> 1) {
                    return LanguageReader.pendingStrings[aLang << 1];

                } else {
                    // Index past the pair count yields a fixed error text instead of throwing.
                    return "langset error";
                }
            } // Other dynamic strings

            else {
                switch (langID) {
                case D_LINEBREAK:
                    // Newline entry lets layouts split the joined text of scrolling menus.
                    return "\n";
                case D_DEBUGINFO:
                    if (GameState.debugMode) {
                        return ("DEBUG INFO: ON");
                    }

                    return ("DEBUG INFO: OFF");
                case D_VOLUME:
                    // Label is string 15 followed by the volume level plus 1, so levels 0..2 show
                    // 1..3.
                    return LanguageReader.getString(15)
                            + ((ResourceManager.settingValues[0] & 7) + 1);
                case D_MUSICENABLED:
                    // Strings 12 and 11 label music on and off, and 14 and 13 label vibration on
                    // and off.
                    return LanguageReader.getString(((ResourceManager.settingValues[0] & 128) != 0) ? 12
                            : 11);
                case D_VIBRATEENABLED:
                    return LanguageReader.getString((ResourceManager.settingValues[1] != 0) ? 14
                            : 13);
                case D_VERSIONSTRING:

                    // The language setting picks which of Main's two version strings is shown.
                    if (ResourceManager.settingValues[2] == 3) {
                        return Main.versString;

                    } else {
                        return Main.verString;
                    }
                }
            }
        } else {
            return LanguageReader.getString(langID);
        }
        // Dynamic IDs without a case fall through to this fixed error text.
        return "dynastring error";
    }

    /**
     * Swaps row 0 of menuData, so the change shows the next time prepareMenu builds menu 0;
     * handleAction reads item IDs from the row directly.
     */
    private static void setMoreGames(boolean aVisible) {
        System.out.println(" more games: " + aVisible);
        // A null URL keeps the plain layout even when visibility is requested.
        if (aVisible && Main.moreGamesUrl != null) {
            moreGames = true;
            menuData[0] = menuDataFull[1];
        } else {
            moreGames = false;
            menuData[0] = menuDataFull[0];
        }

    }
}
