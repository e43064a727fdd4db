/*
 * Runs the in-game menu as one singleton screen. It has a row of tabs: party status with skills, a
 * five-position board whose levels are bought with crystals and grant titles, companion stat
 * training paid in soul points, the item grid, task and quest lists, and a system page for saving,
 * volume, scrolling text and quitting. A separate shop grid is driven through subState.
 * handleInput runs once per tick and switches first on state (0 tab bar, 1 inside a tab, 2 to 5
 * deeper steps), then on mode, which holds the code of the current tab, reading keys through
 * GameCanvas.consumeKey. paint draws only while needRedraw is set, except for the item result
 * view, so handlers that end a timed step set needRedraw themselves. Cursor and list fields are
 * static and each tab, the shop and BattleScreen's item menu give them their own meaning, so every
 * entry point reinitialises them, and loadImages must run before any drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single instance reached through getInstance. Most cursor fields are static, so they keep their
 * values across instances and are shared with the shop and battle item paths that call into this
 * class.
 */
public final class GameScreen {
    private static GameScreen instance;
    /**
     * Depth inside the current tab: 0 is the tab bar, 1 is inside a tab, and 2 to 5 are the deeper
     * steps of a tab's flow. Both handleInput and paint switch on it first.
     */
    public byte state;
    /**
     * Code of the current tab, taken from menuItems[0] (11 to 16). It is -1 after leaving to
     * GameScreen3 and 0 after quitting to the title screen.
     */
    public byte mode;
    /**
     * Step of the task tab's detail view: 0 while a task can be picked, 1 while its dialog is
     * showing and DialogBox.update runs each tick. handleListInput clears it when key 768 leaves
     * the list.
     */
    public byte taskState;
    /**
     * Index into menuItems[0] of the highlighted tab. resetState does not clear it, so the tab bar
     * keeps its place between visits until initGame sets it back to 0.
     */
    private static short menuCursor;
    /**
     * Second-level selector whose meaning depends on the tab: the party index in tab 11, companion
     * 0 or 1 in tab 13, sub-tab 0 (tasks) or 1 (quests) in tab 15, and menu row 0 to 3 in tab 16.
     */
    private static short subIndex;
    /**
     * Selected entry. It is a skill row in tab 11, board position 0 to 4 in tab 12, column 0
     * (minus) or 1 (plus) in tab 13, a grid cell in tab 14 and the shop, and a list row in tab 15.
     */
    public static short slot;
    /**
     * Reused per tab. It is the on-screen cursor row in the lists, the sub-tab 0 or 1 of the item
     * grid, the chosen level in tab 12, the stat row 0 to 3 (or 4 for the confirm button) in tab
     * 13, and the save slot 0 to 2 in tab 16.
     */
    private static short scrollIndex;
    /**
     * Reused per tab: the number of grid cells drawn (21, three rows of seven) in the item and
     * shop grids, and the number of filled level icons in tab 12. In the save flow it is 1 while
     * the open dialog asks to overwrite and 0 while it only shows a result.
     */
    private static short visibleCount;
    /**
     * In the item flow, 0 means use and 1 means sell. In the shop, it is the purchase amount, kept
     * between 1 and 100.
     */
    private static short optionIndex;
    /**
     * In the item flow it is the party index of the single target, or the sell count (1 up to
     * slotCounts[slot]). In the shop it is the total price, which drawBuyPanel recomputes on every
     * paint.
     */
    private static int quantity;
    /**
     * Sell payout, written by drawUseOrSellPanel while painting and read when the sale is
     * confirmed and paid.
     */
    private static int rewardGold;
    /**
     * Counts update ticks while a result message shows; a step ends once it passes 25, which is 26
     * ticks. useItem presets it to 25 for status cures, so the next tick already ends the step.
     */
    public static byte frameTimer;
    /**
     * Outcome of the last action, read after the delay. On the board: 1 success, 2 too few
     * crystals, 3 not allowed. In useItem: 1 no effect needed, 2 to 7 which restore to apply, 8
     * status cleared. In the shop: 1 bought, 2 too little gold.
     */
    public static byte resultCode;
    /**
     * The image fields below are filled only by loadImages, and the draw methods use them without
     * null checks.
     */
    private Image frameImageA;
    private Image frameImageB;
    public Image cursorArrow;
    /**
     * Sliced by drawPanel into three 6-pixel-wide corner pieces at x 0, 6 and 12, one for each
     * panel style.
     */
    private Image cornerImage;
    /**
     * Holds 20-pixel icons side by side: x 0 goes with soul points, x 20 with gold and x 40 with
     * crystals.
     */
    private Image headerImage;
    public Image nextArrow;
    /**
     * Drawn under the board in tab 12.
     */
    private Image skillBanner;
    /**
     * Holds 35-pixel-wide frames; frame i goes with the i-th entry of skillOrder when that
     * position is unlocked.
     */
    private Image skillFrame;
    private Image equipBanner;
    /**
     * Holds three 9x8 frames: frame 0 marks a raised stat, and frames 1 and 2 are the minus and
     * plus column icons of the training panel.
     */
    private Image plusIcon;
    /**
     * Item icons are 22-pixel squares stacked vertically; the row comes from an item table column
     * times 22.
     */
    private Image goodsImage;
    private Image uiBackground;
    public Image dialogImage;
    public Image dialogImageLarge;
    /**
     * Index 0 is the top border strip of the backdrop and index 1 the bottom strip.
     */
    private Image[] buttonImages;
    /**
     * One portrait per party member id, drawn for the member under subIndex in tab 11.
     */
    public Image[] avatarImages;
    /**
     * One picture per board position, chosen by slot in drawForgeLevels.
     */
    private Image[] characterImages;
    /**
     * Loaded through SpriteAsset rather than ImageLoader.
     */
    public Sprite messageIcon;
    /**
     * Title texts for each board position, indexed by selectedId. Column 0 is announced when level
     * 0 is bought, and column 1 when the last level is bought.
     */
    private String[][] titles = {
            {"Tay nghi\u00eam long m\u01a1\u0301i", "Tay nghi\u00eam long m\u01a1\u0301i"},
            {"Tay pha\u0323t h\u00f4\u0309 m\u01a1\u0301i", "Tay pha\u0323t h\u00f4\u0309 m\u01a1\u0301i"},
            {"h\u00e0n th\u00e1ng nh\u1eadn m\u1edbi", "h\u00e0n th\u00e1ng nh\u1eadn \u0111\u1ea1i s\u01b0"},
            {"Tay Ch\u00e2n long ba\u0309o gia\u0301p", "Ch\u00e2n long ba\u0309o gia\u0301p \u0111a\u0323i s\u01b0"},
            {"Long c\u00f4\u0301t tay roi m\u01a1\u0301i", "Long c\u00f4\u0301t roi \u0111a\u0323i s\u01b0"}
    };
    /**
     * Ids passed to ActorList.grantTitle, laid out like titles.
     */
    public byte[][] titleIds = {
            {8, 9},
            {10, 11},
            {12, 13},
            {16, 17},
            {14, 15}
    };
    /**
     * Row 0 lists the tab codes, each also used as an index into GameTables.labels. Row 1 holds
     * the labels beside the hp, mp and exp bars, row 2 the four stat labels, and row 3 the system
     * page rows.
     */
    private short[][] menuItems = {
            {11, 12, 13, 14, 15, 16},
            {17, 18, 19},
            {21, 22, 23, 24},
            {36, 37, 38, 39}
    };
    /**
     * While false, entering tab 12 only opens a message dialog.
     */
    public boolean forgeOpen = false;
    /**
     * Set when the player quits to the title screen from the system page; initGame clears it.
     */
    public boolean leftToTitle;
    /**
     * paint does a full draw only while this is set and then clears it. Timed steps set it when
     * they finish so the new state gets drawn.
     */
    public boolean needRedraw = false;
    /**
     * Shop flow step, read by updateSubState and drawShopPanel: 0 picks a cell, 1 picks an amount,
     * 2 shows the result message.
     */
    private byte subState;
    public byte difficulty;
    /**
     * Column 3 of the selected item's row in itemInfo. With 0 the player may choose use or sell;
     * with 1 only sell is offered, optionIndex is forced to 1 and keys 8 and 4 do nothing.
     */
    private static byte skillFlag;
    /**
     * Column 1 of the item's row, used by useItem to pick the kind of effect.
     */
    private static byte itemType;
    /**
     * Column 4 of the item's row: 0 targets the one member picked with quantity, 1 targets the
     * whole party.
     */
    public static byte targetMode;
    /**
     * One row per board position. Column 0 is the index of its text in forgeTexts, and columns 1
     * to 4 give the position reached with keys 8, 4, 2 and 1.
     */
    private byte[][] slotTable;
    /**
     * Ids of the list or grid entries. initSlotList and resetSlots replace the array, so its
     * length varies with the list that was loaded.
     */
    public static byte[] slotIds = new byte[35];
    /**
     * Count per grid cell; a cell counts as empty when its count is 0.
     */
    public static short[] slotCounts = new short[35];
    /**
     * Id of the entry under the cursor. Each cursor move sets it again from slotIds, the task list
     * or the quest list.
     */
    public static short selectedId;
    /**
     * First visible row of a vertical list, or first visible cell of the grid.
     */
    private static byte windowStart;
    /**
     * Cursor row of a vertical list, or the number of grid rows scrolled (each row is 27 pixels).
     */
    private static byte rowOffset;
    /**
     * Rows shown at once in a list (1, 3 or 5), or cells per grid row (7). Page moves in the grid
     * step by this amount.
     */
    private static byte pageSize;
    /**
     * Number of entries in the current vertical list; the scroll helpers wrap around at this
     * bound.
     */
    private static byte totalCount;
    /**
     * Order in which the five board positions are drawn.
     */
    private byte[] skillOrder;
    /**
     * Screen x and y of each entry. The board uses five fixed points; the grids use points
     * computed by resetSlots.
     */
    private short[][] positions;
    private Image skillSheet;
    /**
     * In tab 11, 0 means the cursor picks a party member and 1 means it moves in that member's
     * skill list.
     */
    private int confirmFlag;
    /**
     * Set back to 0 when an item step ends.
     */
    public static int pendingCount;
    /**
     * Snapshot of the companion's four stats taken when training starts. drawTrainScreen compares
     * current values against it to mark raised stats.
     */
    private short[] statValues;
    /**
     * Points spent on each of the four stats in the current training session. They limit the minus
     * key and are refunded on cancel.
     */
    private short[] equipLevels;

    private GameScreen() {
    }

    public static GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
        }
        return instance;
    }

    /**
     * Loads each image only if its field is still null, so calling again is cheap and only fills
     * what is missing. Arrays are checked as a whole, so a partly filled array is not reloaded.
     */
    public final void loadImages() {
        if (cursorArrow == null) {
            cursorArrow = ImageLoader.load("/u/xiaoj");
        }
        if (cornerImage == null) {
            cornerImage = ImageLoader.load("/u/jiao");
        }
        if (nextArrow == null) {
            nextArrow = ImageLoader.load("/u/xjt");
        }
        if (dialogImage == null) {
            dialogImage = ImageLoader.load("/u/duihuakuang");
        }
        if (dialogImageLarge == null) {
            dialogImageLarge = ImageLoader.load("/u/duihuakuang2");
        }
        if (uiBackground == null) {
            uiBackground = ImageLoader.load("/u/uiBack");
        }
        if (avatarImages == null) {
            avatarImages = new Image[4];
            for (int i = 0; i < 4; i++) {
                avatarImages[i] = ImageLoader.load(new StringBuffer().append("/u/touxiang").append(i).toString());
            }
        }
        if (buttonImages == null) {
            buttonImages = new Image[2];
            for (int i = 0; i < 2; i++) {
                // The names use i + 1, so the two backdrop strips come from suffixes 1 and 2,
                // while frameImageA and frameImageB take 3 and 4 below.
                buttonImages[i] = ImageLoader.load(new StringBuffer().append("/u/kuang0").append(i + 1).toString());
            }
        }
        if (frameImageA == null) {
            frameImageA = ImageLoader.load("/u/kuang03");
        }
        if (frameImageB == null) {
            frameImageB = ImageLoader.load("/u/kuang04");
        }
        if (characterImages == null) {
            characterImages = new Image[5];
            for (int i = 0; i < 5; i++) {
                characterImages[i] = ImageLoader.load(new StringBuffer().append("/u/e").append(i).toString());
            }
        }
        if (headerImage == null) {
            headerImage = ImageLoader.load("/u/jin");
        }
        if (skillSheet == null) {
            skillSheet = ImageLoader.load("/u/jineng");
        }
        if (skillBanner == null) {
            skillBanner = ImageLoader.load("/u/jianying");
        }
        if (skillFrame == null) {
            skillFrame = ImageLoader.load("/u/xnang");
        }
        if (equipBanner == null) {
            equipBanner = ImageLoader.load("/u/guixi");
        }
        if (plusIcon == null) {
            plusIcon = ImageLoader.load("/u/jia");
        }
        if (goodsImage == null) {
            goodsImage = ImageLoader.load("/u/goodsImage");
        }
        if (messageIcon == null) {
            messageIcon = SpriteAsset.load("/u/duanxin");
        }
    }

    /**
     * Clears the per-tab cursors and counters. It does not touch menuCursor, the list window
     * fields, selectedId or resultCode.
     */
    public static void resetState() {
        subIndex = 0;
        scrollIndex = 0;
        slot = 0;
        visibleCount = 0;
        optionIndex = 0;
        quantity = 0;
        rewardGold = 0;
        frameTimer = 0;
    }

    /**
     * Going to state 0 also runs resetState, so returning to the tab bar forgets positions inside
     * tabs; every other state keeps them.
     */
    public final void setState(int state) {
        if (state == 0) {
            resetState();
        }
        this.state = (byte) state;
    }

    /**
     * Stores the tab code and prepares that tab's data. The tab-bar handler calls it on each move,
     * so the preview drawn in state 0 shows the highlighted tab. Codes 13 and 16 and unknown
     * codes, including -1, need no setup.
     */
    public final void setMode(byte mode) {
        this.mode = mode;
        switch (this.mode) {
            case 11:
                // Builds the skill list of the member under subIndex with pageMode 0, which shows
                // one row at a time.
                initSlotList(ActorList.party[subIndex], 0);
                break;
            case 12:
                skillOrder = new byte[]{3, 1, 4, 0, 2};
                // From position 3, key 4 leads to slotTable[3][2] = 1 and key 1 leads to
                // slotTable[3][4] = 0. From position 0, key 8 leads to slotTable[0][1] = 4.
                slotTable = new byte[][]{{0, 4, 2, 3, 3}, {1, 3, 4, 0, 0}, {2, 0, 3, 4, 4}, {3, 2, 1, 1, 0}, {4, 1, 0, 2, 2}};
                // Starts on position 3 (the value in slotTable[3][0]); slot and selectedId stay
                // equal in this tab.
                selectedId = slotTable[3][0];
                slot = (byte) selectedId;
                positions = new short[][]{{170, 80}, {20, 115}, {170, 160}, {45, 70}, {45, 160}};
                break;
            case 14:
                loadInventory();
                break;
            case 15:
                resetTaskList();
                break;
            case 13:
            case 16:
            default:
                return;
        }
    }

    /**
     * Handles one update tick. In most branches the first key test that succeeds does its work and
     * returns, so at most one action happens per tick.
     */
    public final void handleInput() {
        switch (state) {
            case 0:
                // While GameScreen3 shows a dialog, only key 144 is checked here and it closes the
                // dialog.
                if (GameScreen3.dialogOpen) {
                    if (GameCanvas.consumeKey(144)) {
                        GameScreen3.dialogOpen = false;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    // Wraps from the first tab to the last; with six tabs, index 0 becomes 5.
                    menuCursor = (short) (--menuCursor < 0 ? (byte) (menuItems[0].length - 1) : (byte) menuCursor);
                    setMode((byte) menuItems[0][menuCursor]);
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    menuCursor = ++menuCursor > menuItems[0].length - 1 ? (short) 0 : menuCursor;
                    setMode((byte) menuItems[0][menuCursor]);
                    return;
                }
                // Enters the highlighted tab. Tabs 11 and 12 have extra conditions below; the
                // others always enter state 1.
                if (GameCanvas.consumeKey(148)) {
                    switch (mode) {
                        case 11:
                            // With more than one member, entry starts at member selection
                            // (confirmFlag 0). A lone member goes straight to the skill list, but
                            // only if the first entry of its skill table has column 1 non-zero;
                            // otherwise nothing happens.
                            if (ActorList.party.length > 1) {
                                setState(1);
                                setMode((byte) menuItems[0][menuCursor]);
                                confirmFlag = 0;
                                return;
                            }
                            if (ActorList.skillSlots[ActorList.party[subIndex]][0][1] != 0) {
                                setState(1);
                                setMode((byte) menuItems[0][menuCursor]);
                                confirmFlag = 1;
                                return;
                            }
                            break;
                        case 12:
                            if (!forgeOpen) {
                                DialogBox.getInstance().open(-7, "Ch\u01b0\u0301c\u00a0n\u0103ng na\u0300y ch\u01b0a m\u01a1\u0309".toCharArray());
                                return;
                            }
                            setState(1);
                            setMode((byte) menuItems[0][menuCursor]);
                            return;
                        default:
                            setState(1);
                            setMode((byte) menuItems[0][menuCursor]);
                            return;
                    }
                    return;
                }
                // Leaves the menu: GameScreen3 goes to state 1 and mode becomes -1, which setMode
                // stores without preparing anything.
                if (GameCanvas.consumeKey(768)) {
                    GameScreen3.getInstance().setState(1);
                    setMode((byte) -1);
                    return;
                }
                break;
            case 1:
                switch (mode) {
                    case 11:
                        if (confirmFlag == 0) {
                            if (GameCanvas.consumeKey(2)) {
                                // Moving among members clamps at both ends instead of wrapping,
                                // and reloads the skill list for the new member each time.
                                subIndex = --subIndex < 0 ? (short) 0 : subIndex;
                                initSlotList(ActorList.party[subIndex], 0);
                                return;
                            }
                            if (GameCanvas.consumeKey(1)) {
                                subIndex = ++subIndex > ActorList.party.length - 1 ? (short) (ActorList.party.length - 1) : subIndex;
                                initSlotList(ActorList.party[subIndex], 0);
                                return;
                            }
                            if (GameCanvas.consumeKey(4)) {
                                // Key 4 moves into the skill list only when the member's first
                                // skill entry is active.
                                if (ActorList.skillSlots[ActorList.party[subIndex]][0][1] != 0) {
                                    confirmFlag = 1;
                                }
                                return;
                            }
                            if (GameCanvas.consumeKey(776)) {
                                setState(0);
                                return;
                            }
                        } else {
                            // In the skill list, handleScroll does the moving; key 768 leaves
                            // straight to the tab bar.
                            if (ActorList.skillSlots[ActorList.party[subIndex]][0][1] != 0) {
                                handleScroll(0);
                            }
                            if (GameCanvas.consumeKey(768)) {
                                setState(0);
                            }
                        }
                        break;
                    case 12:
                        // Key 8 on position 3 leaves to the tab bar; on any other position it
                        // follows column 1 of slotTable, like the other direction keys use columns
                        // 2 to 4.
                        if (GameCanvas.consumeKey(8)) {
                            if (selectedId == 3) {
                                setState(0);
                            } else {
                                selectedId = slotTable[slot][1];
                                slot = (byte) selectedId;
                            }
                            return;
                        }
                        if (GameCanvas.consumeKey(4)) {
                            selectedId = slotTable[slot][2];
                            slot = (byte) selectedId;
                            return;
                        }
                        if (GameCanvas.consumeKey(2)) {
                            selectedId = slotTable[slot][3];
                            slot = (byte) selectedId;
                            return;
                        }
                        if (GameCanvas.consumeKey(1)) {
                            selectedId = slotTable[slot][4];
                            slot = (byte) selectedId;
                            return;
                        }
                        // Opens the level row only for an unlocked position (column 1 non-zero).
                        // Column 2 of forgeSlots counts levels done and forgeInfo column 8 is the
                        // number of levels. With 5 levels and 2 done, the cursor goes to level 2
                        // and 2 icons are filled; with all 5 done, it rests on level 4 and all 5
                        // are filled.
                        if (GameCanvas.consumeKey(144)) {
                            if (ActorList.forgeSlots[0][slot][1] != 0) {
                                setState(2);
                                if (ActorList.forgeSlots[0][selectedId][2] >= GameTables.forgeInfo[selectedId][8]) {
                                    scrollIndex = (short) (GameTables.forgeInfo[selectedId][8] - 1);
                                    visibleCount = (short) (ActorList.forgeSlots[0][selectedId][2]);
                                } else
                                    scrollIndex = visibleCount = (short) (ActorList.forgeSlots[0][selectedId][2]);
                                return;
                            }
                            return;
                        }
                        if (GameCanvas.consumeKey(768)) {
                            setState(0);
                        }
                        break;
                    case 13:
                        byte count;
                        // Companion choice is offered only when the party has two members and
                        // hasOneCompanion is false, or when it has three. Keys 2 and 1 then flip
                        // subIndex between 0 and 1: from 0, key 2 gives -1, which wraps to 1.
                        if ((count = countActive()) == 2 && !ActorList.hasOneCompanion()) {
                            if (GameCanvas.consumeKey(2)) {
                                subIndex = --subIndex < 0 ? (short) 1 : subIndex;
                            } else if (GameCanvas.consumeKey(1)) {
                                subIndex = ++subIndex > 1 ? (short) 0 : subIndex;
                            }
                        }
                        if (count == 3) {
                            if (GameCanvas.consumeKey(2)) {
                                subIndex = --subIndex < 0 ? (short) 1 : subIndex;
                            } else if (GameCanvas.consumeKey(1)) {
                                subIndex = ++subIndex > 1 ? (short) 0 : subIndex;
                            }
                        }
                        // Starts a training session on the plus column and the first stat row. The
                        // snapshot is taken after ActorList.recalcStats, and equipLevels starts at
                        // zero, so only points spent from now on can be taken back.
                        if (GameCanvas.consumeKey(144)) {
                            setState(2);
                            slot = 1;
                            scrollIndex = 0;
                            statValues = new short[4];
                            equipLevels = new short[4];
                            ActorList.recalcStats();
                            for (int i = 0; i < statValues.length; i++) {
                                // Stat ids 1 to 4 of companionStat fill array slots 0 to 3.
                                statValues[i] = ActorList.companionStat(subIndex, i + 1);
                            }
                            return;
                        }
                        if (GameCanvas.consumeKey(776)) {
                            setState(0);
                            return;
                        }
                        break;
                    case 14:
                        // Sets state directly rather than through setState, so resetState does not
                        // run on this way out.
                        if (GameCanvas.consumeKey(776)) {
                            state = 0;
                            return;
                        }
                        // Needs the cell under slot to be non-empty; after a load slot is 0, so
                        // that means the first cell.
                        if (GameCanvas.consumeKey(148)) {
                            if (slotCounts[slot] != 0)
                                setState(2);
                            return;
                        }
                        if (GameCanvas.consumeKey(2)) {
                            // Switches between the two sub-tabs. From 0, the decrement gives -1,
                            // which selects loadOtherItems; from 1 it gives 0, which selects
                            // loadInventory. Each loader sets scrollIndex itself, so the value
                            // computed here only picks the branch.
                            switch (--scrollIndex < 0 ? (byte) 1 : (byte) 0) {
                                case 0:
                                    loadInventory();
                                    return;
                                case 1:
                                    loadOtherItems();
                                    return;
                                default:
                                    return;
                            }
                        }
                        if (GameCanvas.consumeKey(1)) {
                            // From 0 the increment gives 1, which loads the other items; from 1 it
                            // gives 2, which reloads the inventory.
                            switch (++scrollIndex > 1 ? (byte) 0 : (byte) 1) {
                                case 0:
                                    loadInventory();
                                    return;
                                case 1:
                                    loadOtherItems();
                                    return;
                                default:
                                    return;
                            }
                        }
                        break;
                    case 15:
                        handleTaskTabs();
                        break;
                    case 16:
                        // On row 0, key 8 returns to the tab bar; on other rows it moves up one
                        // row. Key 4 wraps from row 3 to row 0.
                        if (GameCanvas.consumeKey(8)) {
                            if (subIndex == 0) {
                                setState(0);
                                return;
                            }
                            subIndex = --subIndex < 0 ? (short) 3 : subIndex;
                            return;
                        }
                        if (GameCanvas.consumeKey(4)) {
                            subIndex = ++subIndex > 3 ? (short) 0 : subIndex;
                            return;
                        }
                        if (GameCanvas.consumeKey(768)) {
                            setState(0);
                            return;
                        }
                        // Opens the chosen row. Row 2 first loads text 3 into MenuScreen so
                        // scrollText and the text panel have content.
                        if (GameCanvas.consumeKey(144)) {
                            setState(2);
                            if (subIndex == 2) {
                                MenuScreen.getInstance().loadText(3);
                            }
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (mode) {
                    case 12:
                        // Level moves work only while the levels done do not exceed the level
                        // count, and the cursor is clamped to 0 through count - 1.
                        if (GameCanvas.consumeKey(2)) {
                            if (ActorList.forgeSlots[0][selectedId][2] <= GameTables.forgeInfo[selectedId][8]) {
                                scrollIndex = --scrollIndex < 0 ? (short) 0 : scrollIndex;
                            }
                            return;
                        }
                        if (GameCanvas.consumeKey(1)) {
                            if (ActorList.forgeSlots[0][selectedId][2] <= GameTables.forgeInfo[selectedId][8]) {
                                scrollIndex = ++scrollIndex > GameTables.forgeInfo[selectedId][8] - 1 ? (short) (GameTables.forgeInfo[selectedId][8] - 1) : scrollIndex;
                            }
                            return;
                        }
                        // Tries to buy the level under the cursor. Its price is forgeInfo column
                        // 10 plus scrollIndex times column 11: with 100 and 50, level 2 costs 200
                        // crystals. Only resultCode and the message are set here; crystals are
                        // taken in state 3 after the delay.
                        if (GameCanvas.consumeKey(144)) {
                            if (ActorList.forgeSlots[0][selectedId][2] <= GameTables.forgeInfo[selectedId][8]) {
                                switch (ActorList.forgeSlots[0][selectedId][2]) {
                                    // With no levels done, only level 0 may be bought, and it
                                    // grants the first title at once.
                                    case 0:
                                        if (scrollIndex == 0) {
                                            if (ActorList.crystals >= GameTables.forgeInfo[selectedId][10] + scrollIndex * GameTables.forgeInfo[selectedId][11]) {
                                                resultCode = 1;
                                                DialogBox.getInstance().showSubtitled("Ch\u00ea\u0301 ta\u0323o tha\u0300nh c\u00f4ng", new StringBuffer().append("\u0110a\u0323t \u0111\u01b0\u01a1\u0323c tha\u0300nh t\u01b0\u0323u").append(titles[selectedId][0]).toString());
                                                ActorList.grantTitle(titleIds[selectedId][0]);
                                            } else {
                                                resultCode = 2;
                                                DialogBox.getInstance().open(-7, "Ch\u01b0a \u0111u\u0309 long tinh".toCharArray());
                                            }
                                        } else {
                                            resultCode = 3;
                                            DialogBox.getInstance().open(-7, "kh\u00f4ng th\u1ec3 nh\u1ea3y qua c\u1ea5p th\u0103ng c\u1ea5p".toCharArray());
                                        }
                                        break;
                                    default:
                                        // Otherwise only the level equal to the done count may be
                                        // bought. Buying the last one (done = count - 1) grants
                                        // the second title. A lower level counts as already done,
                                        // a higher one as a skipped level, and both set resultCode
                                        // 3 with their own messages.
                                        if (scrollIndex - ActorList.forgeSlots[0][selectedId][2] == 0) {
                                            if (ActorList.crystals >= GameTables.forgeInfo[selectedId][10] + scrollIndex * GameTables.forgeInfo[selectedId][11]) {
                                                resultCode = 1;
                                                if (ActorList.forgeSlots[0][selectedId][2] == GameTables.forgeInfo[selectedId][8] - 1) {
                                                    DialogBox.getInstance().showSubtitled("Ch\u00ea\u0301 ta\u0323o tha\u0300nh c\u00f4ng", new StringBuffer().append("\u0110a\u0323t \u0111\u01b0\u01a1\u0323c tha\u0300nh t\u01b0\u0323u").append(titles[selectedId][1]).toString());
                                                    ActorList.grantTitle(titleIds[selectedId][1]);
                                                } else
                                                    DialogBox.getInstance().open(-7, "Ch\u00ea\u0301 ta\u0323o tha\u0300nh c\u00f4ng".toCharArray());
                                            } else {
                                                DialogBox.getInstance().open(-7, "Ch\u01b0a \u0111u\u0309 long tinh".toCharArray());
                                                resultCode = 2;
                                            }
                                        } else if (scrollIndex - ActorList.forgeSlots[0][selectedId][2] < 0) {
                                            resultCode = 3;
                                            DialogBox.getInstance().open(-7, "\u0110a\u0303 ch\u00ea\u0301 ta\u0323o".toCharArray());
                                        } else {
                                            resultCode = 3;
                                            DialogBox.getInstance().open(-7, "kh\u00f4ng th\u1ec3 nh\u1ea3y qua c\u1ea5p th\u0103ng c\u1ea5p".toCharArray());
                                        }
                                        break;
                                }
                                // Every outcome goes on to state 3, where the message is held for
                                // 26 ticks.
                                setState(3);
                                return;
                            }
                            return;
                        }
                        if (GameCanvas.consumeKey(768)) {
                            setState(1);
                            return;
                        }
                        break;
                    case 13:
                        handleTrain();
                        break;
                    case 14:
                        handleMenuInput(0);
                        break;
                    case 15:
                        handleListInput();
                        break;
                    case 16:
                        switch (subIndex) {
                            case 0:
                                if (!GameScreen3.dialogOpen) {
                                    if (GameCanvas.consumeKey(8)) {
                                        // Save slot choice wraps among 0 to 2.
                                        scrollIndex = --scrollIndex < 0 ? (short) 2 : scrollIndex;
                                    } else if (GameCanvas.consumeKey(4)) {
                                        scrollIndex = ++scrollIndex > 2 ? (short) 0 : scrollIndex;
                                    } else if (GameCanvas.consumeKey(2)) {
                                        setState(1);
                                    } else if (GameCanvas.consumeKey(144)) {
                                        // A slot whose column 2 in saveInfo is 0 is shown as empty
                                        // and is saved at once. Otherwise an overwrite question
                                        // opens and visibleCount becomes 1, so the next key 144
                                        // saves.
                                        if (GameTables.saveInfo[scrollIndex][2] == 0) {
                                            String saveName = "";
                                            // Each of the three slots has its own fixed record
                                            // name for GameTables.save.
                                            switch (scrollIndex) {
                                                case 0:
                                                    saveName = "tianzi_l1";
                                                    break;
                                                case 1:
                                                    saveName = "tianzi_l2";
                                                    break;
                                                case 2:
                                                    saveName = "tianzi_l3";
                                                    break;
                                            }
                                            if (GameTables.getInstance().save(saveName)) {
                                                DialogBox.getInstance().open(-7, "L\u01b0u tha\u0300nh c\u00f4ng!".toCharArray());
                                            } else {
                                                DialogBox.getInstance().open(-7, "L\u01b0u th\u00e2\u0301t ba\u0323i!".toCharArray());
                                            }
                                            // Marks the open dialog as a plain result, which
                                            // either key then closes.
                                            visibleCount = 0;
                                        } else {
                                            DialogBox.getInstance().open(-7, "Vi\u00ea\u0301t \u0111e\u0300 l\u00ean l\u01b0u tr\u01b0\u0303 hi\u00ea\u0323n ta\u0323i\uff1f".toCharArray());
                                            visibleCount = 1;
                                        }
                                    }
                                    // Key 768 is tested after the chain above, so it can close a
                                    // dialog and leave in the same tick.
                                    if (GameCanvas.consumeKey(768)) {
                                        GameScreen3.dialogOpen = false;
                                        setState(1);
                                    }
                                    return;
                                } else {
                                    // A confirmation message is open
                                    switch (visibleCount) {
                                        // A result dialog closes on key 144 or 768 and keeps the
                                        // slot cursor.
                                        case 0:
                                            if (GameCanvas.consumeKey(144)) {
                                                GameScreen3.dialogOpen = false;
                                                return;
                                            } else if (GameCanvas.consumeKey(768)) {
                                                GameScreen3.dialogOpen = false;
                                                return;
                                            } else {
                                                return;
                                            }
                                        case 1:
                                            // The overwrite was confirmed, so the same save runs
                                            // and the dialog turns into a result.
                                            if (GameCanvas.consumeKey(144)) {
                                                String saveName = "";
                                                switch (scrollIndex) {
                                                    case 0:
                                                        saveName = "tianzi_l1";
                                                        break;
                                                    case 1:
                                                        saveName = "tianzi_l2";
                                                        break;
                                                    case 2:
                                                        saveName = "tianzi_l3";
                                                        break;
                                                }
                                                if (GameTables.getInstance().save(saveName)) {
                                                    DialogBox.getInstance().open(-7, "L\u01b0u tha\u0300nh c\u00f4ng!".toCharArray());
                                                } else {
                                                    DialogBox.getInstance().open(-7, "L\u01b0u th\u00e2\u0301t ba\u0323i!".toCharArray());
                                                }
                                                visibleCount = 0;
                                                return;
                                            } else if (GameCanvas.consumeKey(768)) {
                                                GameScreen3.dialogOpen = false;
                                                return;
                                            } else {
                                                return;
                                            }
                                    }
                                    return;
                                }
                            case 1:
                                if (GameCanvas.consumeKey(768)) {
                                    setState(1);
                                }
                                // Volume keys are read every tick on this page, after the back
                                // key.
                                adjustVolume();
                                break;
                            case 2:
                                if (GameCanvas.consumeKey(768)) {
                                    setState(1);
                                }
                                // Lets MenuScreen scroll the loaded text each tick.
                                MenuScreen.getInstance().scrollText();
                                break;
                            case 3:
                                // Opens the quit question while no dialog is open. Once
                                // GameScreen3.dialogOpen is set, key 144 quits and key 768 goes
                                // back.
                                if (!GameScreen3.dialogOpen) {
                                    DialogBox.getInstance().open(
                                            -7,
                                            "Co\u0301 mu\u00f4\u0301n thoa\u0301t kho\u0309i tro\u0300 ch\u01a1i\uff1f".toCharArray());
                                } else {
                                    if (GameCanvas.consumeKey(144)) {
                                        // Quitting marks leftToTitle, stops the sound before
                                        // starting track 0, resets MenuScreen and hands the canvas
                                        // to it. This screen is left at mode 0 and state 0, and
                                        // GameScreen3's dialog and scrolling flags are cleared so
                                        // the title screen starts clean.
                                        leftToTitle = true;
                                        Sound.stop();
                                        MenuScreen.getInstance();
                                        MenuScreen.reset();
                                        GameScreen3.getInstance().setEffect((byte) 3);
                                        Sound.play(0);
                                        GameCanvas.getInstance().setNextScene(MenuScreen.getInstance());
                                        mode = 0;
                                        setState(0);
                                        GameScreen3.dialogOpen = false;
                                        GameScreen3.scrolling = false;
                                    } else if (GameCanvas.consumeKey(768)) {
                                        GameScreen3.dialogOpen = false;
                                        setState(1);
                                    }
                                }
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (mode) {
                    case 12:
                        // Holds the message for 26 ticks, then applies a success. The cost is
                        // computed again with scrollIndex still on the bought level, so the charge
                        // matches the price shown, and the done count grows by one. The cursor is
                        // then placed as on entry: on the next level, or on the last level once
                        // all are done.
                        if (++frameTimer > 25) {
                            frameTimer = 0;
                            GameScreen3.dialogOpen = false;
                            switch (resultCode) {
                                case 1:
                                    ActorList.getInstance();
                                    ActorList.addCrystals(-(GameTables.forgeInfo[selectedId][10] + scrollIndex * GameTables.forgeInfo[selectedId][11]));
                                    ActorList.getInstance().upgradeForge(selectedId, scrollIndex);
                                    ActorList.forgeSlots[0][selectedId][2]++;
                                    if (ActorList.forgeSlots[0][selectedId][2] >= GameTables.forgeInfo[selectedId][8]) {
                                        scrollIndex = (short) (GameTables.forgeInfo[selectedId][8] - 1);
                                        visibleCount = (short) (ActorList.forgeSlots[0][selectedId][2]);
                                    } else
                                        scrollIndex = visibleCount = (short) (ActorList.forgeSlots[0][selectedId][2]);
                                    break;
                            }
                            // Every outcome ends with resultCode cleared and a return to the level
                            // row.
                            resultCode = 0;
                            setState(2);
                            needRedraw = true;
                        }
                        break;
                    case 13:
                        // resultCode 1 means handleTrain showed a too-few-soul-points message,
                        // which closes after 26 ticks. resultCode 0 means the confirm question is
                        // open: key 144 confirms and goes to state 4, key 768 returns to editing.
                        if (resultCode == 1) {
                            if (++frameTimer > 25) {
                                frameTimer = 0;
                                GameScreen3.dialogOpen = false;
                                resultCode = 0;
                                setState(2);
                                needRedraw = true;
                            }
                            return;
                        }
                        if (GameCanvas.consumeKey(144)) {
                            DialogBox.getInstance().open(-7, "C\u01b0\u01a1\u0300ng ho\u0301a tha\u0300nh c\u00f4ng\uff01".toCharArray());
                            setState(4);
                            return;
                        }
                        if (GameCanvas.consumeKey(768)) {
                            GameScreen3.dialogOpen = false;
                            setState(2);
                            return;
                        }
                        break;
                    case 14:
                        // Keys 8 and 4 flip between use (0) and sell (1), but only when skillFlag
                        // is 0. From 0, the decrement gives -1, which becomes 1; from 1 it gives
                        // 0.
                        if (GameCanvas.consumeKey(8)) {
                            if (skillFlag == 0) {
                                optionIndex = --optionIndex < 0 ? (short) 1 : (short) 0;
                            }
                            return;
                        }
                        if (GameCanvas.consumeKey(4)) {
                            if (skillFlag == 0) {
                                optionIndex = ++optionIndex > 1 ? (short) 0 : (short) 1;
                            }
                            return;
                        }
                        if (GameCanvas.consumeKey(144)) {
                            // Use copies the item's effect type and target mode and starts on
                            // party member 0. Sell starts the count at 1.
                            switch (optionIndex) {
                                case 0:
                                    itemType = (byte) GameTables.itemInfo[selectedId][1];
                                    targetMode = (byte) GameTables.itemInfo[selectedId][4];
                                    quantity = 0;
                                    break;
                                case 1:
                                    quantity = 1;
                                    break;
                            }
                            setState(4);
                            return;
                        }
                        // Cancel drops back to the grid with the choice cleared.
                        if (GameCanvas.consumeKey(768)) {
                            optionIndex = 0;
                            quantity = 0;
                            setState(2);
                            return;
                        }
                        break;
                    case 15:
                        handleConfirm();
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (mode) {
                    case 13:
                        // After the confirm message runs for 26 ticks, ActorList.applyTraining
                        // runs and the screen returns to companion choice. Spent points are kept;
                        // only a cancel in state 2 refunds them.
                        if (++frameTimer > 25) {
                            frameTimer = 0;
                            GameScreen3.dialogOpen = false;
                            setState(1);
                            ActorList.applyTraining();
                            needRedraw = true;
                        }
                        return;
                    case 14:
                        // For a single-target use, keys 8 and 4 cycle the target through the
                        // party. In a party of three, index 0 with key 8 becomes 2.
                        if (GameCanvas.consumeKey(8)) {
                            if (optionIndex == 0 && targetMode == 0)
                                quantity = --quantity < 0 ? (int) (short) (ActorList.party.length - 1) : (int) (short) quantity;
                            return;
                        }
                        if (GameCanvas.consumeKey(4)) {
                            if (optionIndex == 0 && targetMode == 0)
                                quantity = ++quantity > ActorList.party.length - 1 ? 0 : (int) (short) quantity;
                            return;
                        }
                        // When selling, keys 2 and 1 change the count between 1 and the number
                        // held in the cell.
                        if (GameCanvas.consumeKey(2)) {
                            if (optionIndex == 1)
                                quantity = --quantity < 1 ? 1 : quantity;
                            return;
                        }
                        if (GameCanvas.consumeKey(1)) {
                            if (optionIndex == 1)
                                quantity = ++quantity > slotCounts[slot] ? (int) slotCounts[slot] : quantity;
                            return;
                        }
                        // Use only decides the outcome here through useItem; the hp or mp restore
                        // comes during state 5. Either choice then moves to state 5.
                        if (GameCanvas.consumeKey(144)) {
                            switch (optionIndex) {
                                case 0:
                                    useItem(targetMode, quantity);
                                    break;
                                case 1:
                                    // rewardGold was computed by drawUseOrSellPanel during the last
                                    // paint, from the sell price times quantity, so the message
                                    // and the payout both use what was shown.
                                    DialogBox.getInstance().showSubtitled("Ba\u0301n tha\u0300nh c\u00f4ng\uff01", new StringBuffer().append("\u0110a\u0323t \u0111\u01b0\u01a1\u0323c").append(rewardGold).append("Va\u0300ng").toString());
                                    break;
                            }
                            setState(5);
                            return;
                        }
                        if (GameCanvas.consumeKey(768)) {
                            setState(3);
                            return;
                        }
                        break;
                    case 15:
                        finishTask();
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (mode) {
                    case 14:
                        // After 26 ticks the item count is taken from ActorList again, because
                        // slotCounts holds a copy. State is set directly so the grid cursor stays
                        // where it was.
                        if (++frameTimer > 25) {
                            switch (optionIndex) {
                                case 0:
                                    // A needed use consumes one item; a sale moves quantity items
                                    // and pays rewardGold.
                                    if (resultCode != 1) ActorList.getInstance().useItem(ActorList.inventory, selectedId, 1, 0, true);
                                    break;
                                case 1:
                                    ActorList.getInstance().useItem(ActorList.inventory, selectedId, quantity, 0, true);
                                    ActorList.getInstance().addMoney(rewardGold);
                                    break;
                                default:
                                    break;
                            }
                            slotCounts[slot] = (short) ActorList.countItem(ActorList.inventory, selectedId);
                            frameTimer = 0;
                            state = 2;
                            optionIndex = 0;
                            quantity = 0;
                            resultCode = 0;
                            GameScreen3.dialogOpen = false;
                            pendingCount = 0;
                            needRedraw = true;
                            return;
                        }
                        switch (optionIndex) {
                            case 0:
                                // The restore is applied once, on tick 5 of the delay, before the
                                // item is removed on tick 26. For resultCode 7 the amount is the
                                // target's full hp value from baseStat or companionStat; otherwise
                                // it is column 2 of the item's row. Status cures preset the timer
                                // to 25, so tick 5 never comes for them.
                                if (frameTimer == 5) {
                                    if (resultCode == 7) {
                                        if (ActorList.party[quantity] == 0) {
                                            applyItemEffect(quantity, ActorList.baseStat(0, ActorList.party[quantity], 1));
                                        } else {
                                            applyItemEffect(quantity, ActorList.companionStat(ActorList.party[quantity] - 1, 1));
                                        }
                                    } else {
                                        applyItemEffect(quantity, GameTables.itemInfo[selectedId][2]);
                                    }
                                }
                            default:
                                return;
                        }
                    default:
                        break;
                }
            default:
                break;
        }
    }

    /**
     * Volume runs from 0 to 6. Key 1 raises it and restarts the current track. Key 2 lowers it and
     * pauses the sound when it reaches 0: from 1, key 2 gives 0 and pauses. Key 2 at 0 leaves the
     * volume page instead.
     */
    public final void adjustVolume() {
        if (GameCanvas.consumeKey(1)) {
            if (Sound.volume >= 6) {
                return;
            }
            Sound.volume++;
            Sound.play(Sound.currentTrack);
        } else if (GameCanvas.consumeKey(2)) {
            if (Sound.volume <= 0) {
                setState(1);
            }
            if (Sound.volume <= 0) {
                return;
            }
            if (--Sound.volume <= 0) {
                Sound.pause();
                return;
            }
            Sound.play(Sound.currentTrack);
        }
    }

    /**
     * Prepares the menu for a fresh visit on the first tab. When countActive is 0 (only the hero,
     * id 0), tab 13 is left out of the tab list. setMode runs before menuItems[0] is replaced; tab
     * 11 is first in both lists.
     */
    public final void initGame() {
        leftToTitle = false;
        menuCursor = 0;
        resetState();
        setState(0);
        setMode((byte) 11);
        if (countActive() == 0) {
            menuItems[0] = new short[]{11, 12, 14, 15, 16};
        } else {
            menuItems[0] = new short[]{11, 12, 13, 14, 15, 16};
        }
    }

    // Moves the list cursor one row down, wrapping to the top at the end
    private static void scrollForward() {
        if (rowOffset < totalCount - 1) {
            // The window follows the cursor down. With pageSize 5 and windowStart 0, moving
            // rowOffset from 4 to 5 gives 5 - 0 > 4, so windowStart becomes 1.
            if (++rowOffset - windowStart > pageSize - 1) {
                windowStart++;
            }
        } else {
            windowStart = 0;
            rowOffset = 0;
            scrollIndex = 0;
        }
    }

    // Moves the list cursor one row up, wrapping to the bottom at the start
    private static void scrollBack() {
        if (rowOffset > 0) {
            if (--rowOffset < windowStart) {
                windowStart = rowOffset;
            }
        } else {
            // Wrapping up from the first row shows the last full page. With 8 entries and a page
            // of 5, windowStart becomes 3, rowOffset 7 and scrollIndex 4.
            windowStart = (byte) (totalCount - pageSize);
            rowOffset = (byte) (totalCount - 1);
            scrollIndex = (short) (pageSize - 1);
        }
    }

    /**
     * Draws the whole view for the current state and tab only while needRedraw is set, then clears
     * it. Otherwise only state 5 is drawn, so the item result view refreshes on every call while
     * its timer runs.
     */
    public final void paint(Graphics graphics) {
        if (needRedraw) {
            switch (state) {
                case 0:
                    drawScreen(graphics);
                    drawMenuBar(graphics);
                    break;
                case 1:
                    drawScreen(graphics);
                    drawMenuBar(graphics);
                    break;
                case 2:
                    switch (mode) {
                        case 12:
                            drawForgeLevels(graphics);
                            drawMenuBar(graphics);
                            break;
                        case 13:
                            drawScreen(graphics);
                            drawMenuBar(graphics);
                            drawTrainScreen(graphics);
                            break;
                        case 14:
                            drawScreen(graphics);
                            drawMenuBar(graphics);
                            break;
                        case 15:
                            drawScreen(graphics);
                            drawMenuBar(graphics);
                            break;
                        case 16:
                            drawScreen(graphics);
                            drawMenuBar(graphics);
                            switch (subIndex) {
                                case 0:
                                    drawSaveSlots(graphics, scrollIndex);
                                    break;
                                case 1:
                                    drawMusicOptions(graphics);
                                    break;
                                case 2:
                                    // The text panel is centred on x 120 and y 150 and is 40
                                    // pixels wider than the text. The scroll bar sits 5 pixels
                                    // right of the text's right edge.
                                    drawPanel(graphics, 0, 120 - (MenuScreen.getInstance().textWidth + 40) / 2, 150 - MenuScreen.getInstance().textHeight / 2,
                                            MenuScreen.getInstance().textWidth + 40, MenuScreen.getInstance().textHeight, 240, true);
                                    MenuScreen.getInstance().drawText(graphics, 11458768, 120, 150 - MenuScreen.getInstance().textHeight / 2 + Fonts.lineHeight, 17);
                                    Painter.drawScrollBar(graphics, 120 + MenuScreen.getInstance().textWidth / 2 + 5, 150 - MenuScreen.getInstance().textHeight / 2 + Fonts.lineHeight,
                                            MenuScreen.getInstance().visibleLines * Fonts.lineHeight, MenuScreen.getInstance().totalLines - MenuScreen.getInstance().visibleLines,
                                            MenuScreen.getInstance().topLine, 1);
                                    break;
                            }
                            MenuScreen.drawSoftKeys(graphics, true, true);
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (mode) {
                        case 12:
                            drawForgeLevels(graphics);
                            drawMenuBar(graphics);
                            break;
                        case 13:
                            drawScreen(graphics);
                            drawMenuBar(graphics);
                            drawTrainScreen(graphics);
                            break;
                        case 14:
                            drawScreen(graphics);
                            drawMenuBar(graphics);
                            // With skillFlag 0, labels 34 and 35 are both listed 35 pixels apart
                            // and the arrow follows optionIndex. With skillFlag 1, only label 35
                            // is listed, which matches optionIndex 1 (sell).
                            switch (skillFlag) {
                                case 0:
                                    drawPanel(graphics, 0, 65, 135, 110, 80, 170, true);
                                    for (int i = 0; i < 2; i++) {
                                        Painter.drawText(graphics, GameTables.labels[i + 34], 11458768, 120, 162 + i * 35, 33, 0, 0, 0, 0, false);
                                    }
                                    Painter.drawImage(graphics, cursorArrow, 0, 85, 152 + optionIndex * 35, 0);
                                    break;
                                case 1:
                                    drawPanel(graphics, 0, 65, 135, 110, 80, 180, true);
                                    Painter.drawText(graphics, GameTables.labels[35], 11458768, 120, 181, 33, 0, 0, 0, 0, false);
                                    Painter.drawImage(graphics, cursorArrow, 0, 85, 171, 0);
                                    break;
                            }
                            break;
                        case 15:
                            drawScreen(graphics);
                            drawMenuBar(graphics);
                            drawTaskScreenBody(graphics);
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    switch (mode) {
                        case 13:
                            drawScreen(graphics);
                            drawMenuBar(graphics);
                            drawTrainScreen(graphics);
                            break;
                        case 14:
                            drawScreen(graphics);
                            drawMenuBar(graphics);
                            drawUseOrSellPanel(graphics);
                            break;
                        case 15:
                            drawScreen(graphics);
                            drawMenuBar(graphics);
                            drawTaskScreenBody(graphics);
                            break;
                    }
                    break;
                case 5:
                    drawResult(graphics);
                    break;
            }
            needRedraw = false;
        } else {
            switch (state) {
                case 5:
                    drawResult(graphics);
                    break;
            }
        }
    }

    /**
     * Draws the icon at x 20 of headerImage and the gold amount; the x and y arguments are not
     * read.
     */
    private void drawStatusLeft(Graphics graphics, int x, int y) {
        // The y position includes GameCanvas.offsetY, so the status line moves with that offset.
        Painter.drawRegion(graphics, headerImage, 20, 0, 20, 20, 0, 35, 250 + GameCanvas.offsetY);
        drawStatBar(graphics, 2, ActorList.gold, 0, 60, 260 + GameCanvas.offsetY, false, 0);
    }

    /**
     * Draws the icon at x 40 and the crystal amount, at the same height as the left side.
     */
    private void drawStatusRight(Graphics graphics, int x, int y) {
        Painter.drawRegion(graphics, headerImage, 40, 0, 20, 20, 0, 148, 250 + GameCanvas.offsetY);
        drawStatBar(graphics, 2, ActorList.crystals, 0, 170, 260 + GameCanvas.offsetY, false, 0);
    }

    /**
     * Each tab is 36 pixels wide starting at x 12. Every tab is first drawn from the frame at x
     * 36, then the highlighted one is drawn again from the frame at x 0. The arrow shows only
     * while the tab bar has focus.
     */
    private void drawMenuBar(Graphics graphics) {
        for (byte i = 0; i < menuItems[0].length; i++) {
            Painter.drawRegion(graphics, frameImageA, 36, 0, 36, 20, 0, 12 + i * 36, 38);
        }
        Painter.drawRegion(graphics, frameImageA, 0, 0, 36, 20, 0, 12 + menuCursor * 36, 38);
        for (byte i = 0; i < menuItems[0].length; i++) {
            int color;
            if (i == menuCursor) {
                color = 11458768;
            } else {
                color = 9802889;
            }
            Painter.drawText(graphics, GameTables.labels[menuItems[0][i]], color, 19 + i * 36, 43, 0, 0, 0, 0, 0, false);
        }
        if (state == 0) {
            Painter.drawImage(graphics, cursorArrow, 0, 8 + menuCursor * 36, 48, 0);
        }
    }

    /**
     * Draws the body of the current tab. Tabs 11, 14 and 15 return before the soft keys at the end
     * because they draw their own.
     */
    private void drawScreen(Graphics graphics) {
        switch (mode) {
            case 11:
                drawBackdrop(graphics);
                drawPanel(graphics, 0, 14, 62, 212, 80, 80, true);
                drawPanel(graphics, 0, 14, 148, 212, 60, 80, true);
                drawPanel(graphics, 0, 14, 214, 212, 45, 80, true);
                Painter.drawText(graphics, ActorList.names[ActorList.party[subIndex]], 11458768, 170, 80, 33, 0, 0, 0, 0, false);
                Painter.drawImage(graphics, avatarImages[ActorList.party[subIndex]], 0, 14, 57, 0);
                Painter.fillRect(graphics, 0, 60, 118, 40, 18);
                drawPanel(graphics, 0, 60, 118, 40, 18, 80, true);
                Painter.drawRect(graphics, 12698573, 60, 118, 40, 18);
                Painter.drawNumber(graphics, ActorList.levels[0], 11458768, 72, 131, 33, false);
                Painter.drawText(graphics, GameTables.labels[20], 11458768, 90, 135, 33, 0, 0, 0, 0, false);
                for (int i = 0; i < menuItems[1].length; i++) {
                    // Only the hero shows the third (experience) row
                    if (ActorList.party[subIndex] != 0 && i == 2)
                        break;
                    Painter.drawText(graphics, GameTables.labels[menuItems[1][i]], 11458768, 130, 95 + i * 18, 33, 0, 0, 0, 0, false);
                }
                // The hero (id 0) reads its limits from baseStat(0, id, n), while companions use
                // companionStat(id - 1, n). Stat 1 bounds hp, 2 bounds mp, and 3 to 6 are the four
                // values in the lower panel.
                if (ActorList.party[subIndex] == 0) {
                    // Bar width is the current value times 90 over the maximum, so a full bar is
                    // 90 pixels. For hp 30 of 120, 2700 / 120 gives 22 pixels after integer
                    // division.
                    drawStatBar(graphics, 2, ActorList.hp[ActorList.party[subIndex]], ActorList.baseStat(0, ActorList.party[subIndex], 1), 165, 85, true, 24);
                    drawBar(graphics, 120, 96, 0, ActorList.hp[ActorList.party[subIndex]] * 90 / ActorList.baseStat(0, ActorList.party[subIndex], 1));
                    drawStatBar(graphics, 2, ActorList.mp[ActorList.party[subIndex]], ActorList.baseStat(0, ActorList.party[subIndex], 2), 165, 103, true, 24);
                    drawBar(graphics, 120, 114, 1, ActorList.mp[ActorList.party[subIndex]] * 90 / ActorList.baseStat(0, ActorList.party[subIndex], 2));
                } else {
                    drawStatBar(graphics, 2, ActorList.hp[ActorList.party[subIndex]], ActorList.companionStat(ActorList.party[subIndex] - 1, 1), 165, 85, true, 24);
                    drawBar(graphics, 120, 96, 0, ActorList.hp[ActorList.party[subIndex]] * 90 / ActorList.companionStat(ActorList.party[subIndex] - 1, 1));
                    drawStatBar(graphics, 2, ActorList.mp[ActorList.party[subIndex]], ActorList.companionStat(ActorList.party[subIndex] - 1, 2), 165, 103, true, 24);
                    drawBar(graphics, 120, 114, 1, ActorList.mp[ActorList.party[subIndex]] * 90 / ActorList.companionStat(ActorList.party[subIndex] - 1, 2));
                }
                if (ActorList.party[subIndex] == 0) {
                    drawStatBar(graphics, 2, ActorList.exp[ActorList.party[subIndex]], ActorList.expToNext((int) ActorList.party[subIndex]), 165, 121, true, 24);
                    drawBar(graphics, 120, 132, 2, ActorList.exp[ActorList.party[subIndex]] * 90 / ActorList.expToNext((int) ActorList.party[subIndex]));
                }

                // Lays the four labels out in two columns of two: j picks the row (25 pixels
                // apart) and i moves 105 pixels right after every second label.
                for (int j = 0, i = 0, k = 0; k < menuItems[2].length; k++) {
                    Painter.drawText(graphics, GameTables.labels[menuItems[2][k]], 11458768, i + 55, 172 + j * 25, 33, 0, 0, 0, 0, false);
                    j++;
                    if (j > 1) {
                        j = 0;
                        i += 105;
                    }
                }
                if (ActorList.party[subIndex] == 0) {
                    drawStatBar(graphics, 2, ActorList.baseStat(0, ActorList.party[subIndex], 3), 0, 78, 164, false, 0);
                    drawStatBar(graphics, 2, ActorList.baseStat(0, ActorList.party[subIndex], 4), 0, 78, 189, false, 0);
                    drawStatBar(graphics, 2, ActorList.baseStat(0, ActorList.party[subIndex], 5), 0, 184, 164, false, 0);
                    drawStatBar(graphics, 2, ActorList.baseStat(0, ActorList.party[subIndex], 6), 0, 184, 189, false, 0);
                } else {
                    drawStatBar(graphics, 2, ActorList.companionStat(ActorList.party[subIndex] - 1, 3), 0, 78, 164, false, 0);
                    drawStatBar(graphics, 2, ActorList.companionStat(ActorList.party[subIndex] - 1, 4), 0, 78, 189, false, 0);
                    drawStatBar(graphics, 2, ActorList.companionStat(ActorList.party[subIndex] - 1, 5), 0, 184, 164, false, 0);
                    drawStatBar(graphics, 2, ActorList.companionStat(ActorList.party[subIndex] - 1, 6), 0, 184, 189, false, 0);
                }
                // The arrow at the member row shows only while members are being chosen.
                if (state > 0 && confirmFlag == 0)
                    Painter.drawImage(graphics, cursorArrow, 0, 25, 118, 0);
                drawStatusLeft(graphics, 60, 260);
                drawStatusRight(graphics, 170, 260);
                MenuScreen.drawSoftKeys(graphics, true, true);
                drawSkillList(graphics, subIndex, 0);
                return;
            case 12:
                drawBackdrop(graphics);
                Painter.drawImage(graphics, skillBanner, 0, 120, 198, 33);
                drawPanel(graphics, 0, 14, 200, 212, 58, 80, true);
                // The selected position is drawn with the highlight style and skipped in the loop
                // below, so its highlight is not painted over.
                if (state > 0)
                    drawPanel(graphics, 2, positions[slot][0], positions[slot][1], 35, 32, 0, true);
                for (int i = 0; i < skillOrder.length; i++) {
                    if (!(state > 0 && skillOrder[i] == slot))
                        drawPanel(graphics, 1, positions[skillOrder[i]][0], positions[skillOrder[i]][1], 35, 32, 60, true);
                    // Frame i of skillFrame goes with the i-th drawn position, not with the
                    // position id.
                    if (ActorList.forgeSlots[0][skillOrder[i]][1] != 0)
                        Painter.drawRegion(graphics, skillFrame, i * 35, 0, 35, 32, 0, positions[skillOrder[i]][0], positions[skillOrder[i]][1]);
                }
                if (state > 0)
                    Painter.drawImage(graphics, cursorArrow, 0, positions[slot][0] - 20, positions[slot][1] + 16, 0);
                // An unlocked position shows its description; a locked one shows label 42.
                if (ActorList.forgeSlots[0][slot][1] != 0) {
                    Painter.drawText(graphics, GameTables.forgeTexts[selectedId][1], 11458768, 120, 235, 33, 0, 0, 0, 0, false);
                } else {
                    Painter.drawText(graphics, GameTables.labels[42], 11458768, 120, 235, 33, 0, 0, 0, 0, false);
                }
                drawStatusLeft(graphics, 60, 260);
                drawStatusRight(graphics, 170, 260);
                break;
            case 13:
                drawBackdrop(graphics);
                Painter.drawImage(graphics, equipBanner, 0, 120, 175, 33);
                // The argument of drawStatRow shifts its panel horizontally. 55 centres it when
                // only one companion is shown; 0 places it on the left beside drawStatusBar2.
                switch (countActive()) {
                    case 1:
                        drawStatRow(graphics, 55);
                        break;
                    case 2:
                        if (ActorList.hasOneCompanion()) {
                            drawStatRow(graphics, 55);
                        } else {
                            drawStatusBar2(graphics);
                            drawStatRow(graphics, 0);
                        }
                        break;
                    case 3:
                        drawStatusBar2(graphics);
                        drawStatRow(graphics, 0);
                        break;
                }
                drawStatusLeft(graphics, 60, 260);
                // Soul points take the place of the right-hand currency here
                Painter.drawRegion(graphics, headerImage, 0, 0, 20, 20, 0, 148, 250 + GameCanvas.offsetY);
                drawStatBar(graphics, 2, ActorList.soul, 0, 170, 260 + GameCanvas.offsetY, false, 0);
                break;
            case 14:
                drawItemGrid(graphics, 0);
                return;
            case 15:
                drawSelectionScreen(graphics);
                return;
            case 16:
                drawBackdrop(graphics);
                // System page rows are 40 pixels apart. Once inside, the row under subIndex gets a
                // panel, and the arrow shows only in state 1.
                if (state > 0)
                    drawPanel(graphics, 0, 50, 85 + subIndex * 40, 140, 30, 100, true);
                for (int i = 0; i < menuItems[3].length; i++) {
                    Painter.drawText(graphics, GameTables.labels[menuItems[3][i]], 11458768, 120, 105 + i * 40, 33, 0, 0, 0, 0, false);
                }
                if (state == 1)
                    Painter.drawImage(graphics, cursorArrow, 0, 85, 98 + subIndex * 40, 0);
                break;
            default:
                return;
        }
        MenuScreen.drawSoftKeys(graphics, true, true);
    }

    /**
     * Three slots of 74 pixels each. The chosen slot gets a darker band, the arrow and, once state
     * is above 1, the bright text color. A filled slot shows the title picked by saveInfo column 0
     * and the four numbers from columns 2 to 5.
     */
    public final void drawSaveSlots(Graphics graphics, int slotIndex) {
        drawPanel(graphics, 0, 35, 60, 170, 222, 240, true);
        drawPanel(graphics, 4, 37, 60 + slotIndex * 74, 165, 74, 180, false);
        drawPanel(graphics, 3, 40, 134, 160, 75, 2, false);
        Painter.drawImage(graphics, cursorArrow, 0, 40, 95 + slotIndex * 74, 0);
        for (byte i = 0; i < 3; i++) {
            int color;
            if (state > 1) {
                if (slotIndex == i) {
                    color = 11458768;
                } else {
                    color = 9802889;
                }
            } else {
                color = 9802889;
            }
            if (GameTables.saveInfo[i][2] == 0) {
                Painter.drawText(graphics, "Kh\u00f4ng co\u0301 l\u01b0u tr\u01b0\u0303", 120, 110 + i * 74, 33, color);
            } else {
                Painter.drawText(graphics, TextData.saveTitles[GameTables.saveInfo[i][0]], 140, 95 + i * 70, 33, color);
                Painter.drawText(graphics, new StringBuffer().append(GameTables.saveInfo[i][2]).append("Tha\u0301ng").append(GameTables.saveInfo[i][3]).append("Nga\u0300y").append(GameTables.saveInfo[i][4]).append("Th\u01a1\u0300i\u00a0gian").append(GameTables.saveInfo[i][5]).append("Nho\u0309").toString(), 120, 120 + i * 70, 33, color);
            }
        }
    }

    /**
     * Six bars, each 20 pixels further right and 12 pixels taller than the last. The first
     * Sound.volume bars are filled, so volume 3 fills bars 0 to 2, and all six are outlined last.
     */
    public final void drawMusicOptions(Graphics graphics) {
        drawPanel(graphics, 0, 14, 70, 212, 200, 240, true);
        Painter.drawText(graphics, "\u00c2m nha\u0323c", 135, 70 + Fonts.lineHeight, 17, 11458768);
        for (int i = 0; i < 6; i++) {
            Painter.fillRect(graphics, 16777215, 82 + i * 20, 180 - i * 12, 12, 20 + i * 12);
        }
        for (int i = 0; i < Sound.volume; i++) {
            Painter.fillRect(graphics, 65280, 82 + i * 20, 180 - i * 12, 12, 20 + i * 12);
        }
        for (int i = 0; i < 6; i++) {
            Painter.drawRect(graphics, 0, 82 + i * 20, 180 - i * 12, 12, 20 + i * 12);
        }
        Painter.drawText(graphics, "Nho\u0309", 88, 228, 33, 7075459);
        Painter.drawText(graphics, "L\u01a1\u0301n", 188, 228, 33, 7075459);
    }

    /**
     * Only the item tab has a result view: its normal screen with the use or sell panel on top.
     */
    private void drawResult(Graphics graphics) {
        switch (mode) {
            case 14:
                drawScreen(graphics);
                drawMenuBar(graphics);
                drawUseOrSellPanel(graphics);
                break;
            default:
                return;
        }
    }

    public final void setSubStateValue(int value) {
        subState = (byte) value;
    }

    /**
     * Stores the value and restarts the shop flow at step 0 with cleared cursors.
     */
    public final void setDifficulty(int value) {
        difficulty = (byte) value;
        subState = 0;
        resetState();
    }

    /**
     * Fills the shop grid with one entry per shop item and a count of 1 each, so every listed cell
     * counts as filled. There must be no more than 35 shop items, the size resetSlots gives the
     * arrays.
     */
    public final void initSlotsFromTable() {
        resetSlots();
        for (int i = 0; i < GameTables.shopItems.length; i++) {
            slotIds[i] = GameTables.shopItems[i][0];
            slotCounts[i] = 1;
        }
        selectedId = (short) slotIds[0];
    }

    /**
     * Runs one tick of the shop flow as it is used from this screen; option 0 keeps the step in
     * this class's subState.
     */
    public final void updateSubState() {
        switch (subState) {
            case 0:
                updateSlotSelect(0);
                return;
            case 1:
                updateBuy(0);
                return;
            case 2:
                updateResult(0);
                return;
        }
    }

    /**
     * Option 0 drives this screen's shop step, and option 1 drives BattleScreen's. Keys 2 and 1
     * move one cell with clamping, and keys 4 and 8 move a whole row of pageSize cells. With 7 per
     * row, slot 3 and key 4 give 10, because 3 < 35 - 7.
     */
    public final void updateSlotSelect(int option) {
        if (GameCanvas.consumeKey(768)) {
            switch (option) {
                case 0:
                    GameScreen3.getInstance().setState(1);
                    break;
                case 1:
                    BattleScreen.getInstance().setBattleStep(1);
                    break;
            }
            return;
        }
        if (GameCanvas.consumeKey(144)) {
            if (slotCounts[slot] != 0) {
                // The purchase amount starts at 1.
                optionIndex = 1;
                switch (option) {
                    case 0:
                        subState = 1;
                        return;
                    case 1:
                        BattleScreen.getInstance().subState = 1;
                        break;
                }
            }
            return;
        } else {
            if (GameCanvas.consumeKey(2)) {
                slot = --slot < 0 ? (short) 0 : slot;
                updateWindow();
                selectedId = (short) slotIds[slot];
                return;
            }
            if (GameCanvas.consumeKey(1)) {
                slot = (short) (++slot > slotIds.length - 1
                        ? (byte) (slotIds.length - 1) : (byte) slot);
                updateWindow();
                selectedId = (short) slotIds[slot];
                return;
            }
            if (GameCanvas.consumeKey(4)) {
                if (slot < slotIds.length - pageSize) {
                    slot += pageSize;
                    updateWindow();
                    selectedId = (short) slotIds[slot];
                }
                return;
            } else if (GameCanvas.consumeKey(8)) {
                if (slot >= pageSize) {
                    slot -= pageSize;
                    updateWindow();
                    selectedId = (short) slotIds[slot];
                }
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Changes the amount between 1 and 100. Key 144 compares gold with quantity, which
     * drawBuyPanel set to price times amount during the last paint, so the charge equals the total
     * on screen. Gold is taken at once; the item is added later in updateResult.
     */
    public final void updateBuy(int option) {
        if (GameCanvas.consumeKey(768)) {
            switch (option) {
                case 0:
                    subState = 0;
                    break;
                case 1:
                    BattleScreen.getInstance().subState = 0;
                    break;
            }
            return;
        }
        if (GameCanvas.consumeKey(2)) {
            optionIndex = --optionIndex < 1 ? (short) 1 : optionIndex;
            return;
        }
        if (GameCanvas.consumeKey(1)) {
            optionIndex = ++optionIndex > 100 ? (short) 100 : optionIndex;
            return;
        }
        if (GameCanvas.consumeKey(144)) {
            if (ActorList.gold >= quantity) {
                resultCode = 1;
                DialogBox.getInstance().open(-7, "Mua tha\u0300nh c\u00f4ng\uff01".toCharArray());
                ActorList.getInstance().addMoney(-quantity);
            } else {
                resultCode = 2;
                DialogBox.getInstance().open(-7, "Kh\u00f4ng \u0111u\u0309 va\u0300ng\uff01".toCharArray());
            }
            switch (option) {
                case 0:
                    subState = 2;
                    break;
                case 1:
                    BattleScreen.getInstance().subState = 2;
                    break;
            }
        }
    }

    /**
     * After 26 ticks, a purchase adds optionIndex copies of selectedId to the inventory. A failed
     * one opens the Shop's gold option, with choice option + 1, and moves GameScreen3 to state 7.
     * Either way the flow returns to picking a cell.
     */
    public final void updateResult(int option) {
        if (++frameTimer > 25) {
            switch (resultCode) {
                case 1:
                    ActorList.getInstance().addItem(ActorList.inventory, selectedId, optionIndex, 0);
                    break;
                case 2:
                    Shop.getInstance().setChoice(option + 1);
                    Shop.getInstance().open(Shop.getInstance().goldOption, 2);
                    GameScreen3.getInstance().setState(7);
                    break;
            }
            frameTimer = 0;
            GameScreen3.dialogOpen = false;
            switch (option) {
                case 0:
                    subState = 0;
                    break;
                case 1:
                    BattleScreen.getInstance().subState = 0;
                    break;
            }
        }
    }

    /**
     * Steps 0 and 2 show only the grid; step 1 adds the amount panel on top.
     */
    public final void drawShopPanel(Graphics graphics) {
        switch (subState) {
            case 0:
            case 2:
                drawShopGrid(graphics);
                return;
            case 1:
                drawShopGrid(graphics);
                drawBuyPanel(graphics);
                return;
            default:
                return;
        }
    }

    /**
     * Draws visibleCount cells from windowStart, each raised by rowOffset rows of 27 pixels plus
     * 18. An icon is drawn only for cells with a non-zero count, with its row in goodsImage from
     * column 1 of shopItems. The scroll bar shows the cursor's grid row, slot / pageSize.
     */
    public final void drawShopGrid(Graphics graphics) {
        drawBackdrop(graphics);
        drawPanel(graphics, 2, 90, 40, 60, 20, 40, true);
        drawPanel(graphics, 0, 14, 68, 212, 100, 80, true);
        drawPanel(graphics, 0, 14, 175, 212, 80, 80, true);
        Painter.drawText(graphics, GameTables.labels[44], 11458768, 120, 56, 33, 0, 0, 0, 0, false);
        for (int j = windowStart; j < windowStart + visibleCount; j++) {
            drawPanel(graphics, 1, positions[j][0], positions[j][1] - rowOffset * 27 - 18, 20, 20, 0, false);
        }
        drawPanel(graphics, 2, positions[slot][0], positions[slot][1] - rowOffset * 27 - 18, 20, 20, 0, false);
        for (int j = windowStart; j < windowStart + visibleCount; j++) {
            if (slotCounts[j] != 0)
                Painter.drawRegion(graphics, goodsImage, 0, GameTables.shopItems[j][1] * 22, 22, 22, 0, positions[j][0], positions[j][1] - rowOffset * 27 - 18);
        }
        Painter.drawScrollBar(graphics, 218, 84, 70, 5, slot / pageSize, 0);
        if (slotCounts[slot] != 0) {
            Painter.drawText(graphics, GameTables.itemTexts[selectedId][0], 11458768, 120, 200, 33, 0, 0, 0, 0, false);
            Painter.drawText(graphics, GameTables.labels[25], 11458768, 105, 220, 33, 0, 0, 0, 0, false);
            Painter.drawNumber(graphics, GameTables.itemInfo[selectedId][6], 11458768, 130, 208, 0, false);
            Painter.drawText(graphics, GameTables.itemTexts[selectedId][1], 11458768, 120, 240, 33, 200, 15, 0, 0, true);
        }
        Painter.drawImage(graphics, cursorArrow, 0, positions[slot][0] - 15, positions[slot][1] - rowOffset * 27 - 10, 0);
        drawStatusLeft(graphics, 60, 260);
        drawStatusRight(graphics, 170, 260);
        MenuScreen.drawSoftKeys(graphics, true, true);
    }

    /**
     * Besides drawing, sets quantity to the buy price (itemInfo column 6) times the amount, which
     * updateBuy charges: a price of 15 and amount 4 give 60.
     */
    public final void drawBuyPanel(Graphics graphics) {
        drawPanel(graphics, 0, 65, 135, 110, 80, 200, true);
        Painter.fillRect(graphics, 0, 95, 160, 50, 14);
        graphics.setColor(11458768);
        graphics.fillTriangle(88, 167, 94, 160, 94, 174);
        graphics.fillTriangle(152, 167, 146, 160, 146, 174);
        Painter.drawText(graphics, GameTables.labels[25], 11458768, 105, 195, 33, 0, 0, 0, 0, false);
        Painter.drawNumber(graphics, optionIndex, 11458768, 120, 170, 33, false);
        quantity = GameTables.itemInfo[selectedId][6] * optionIndex;
        Painter.drawNumber(graphics, quantity, 11458768, 135, 183, 0, false);
    }

    /**
     * Builds a vertical list from column 0 of the skillSlots rows for listIndex and resets the
     * window and cursor. pageMode 0 shows one row; pageMode 1 shows up to three, so two skills
     * give pageSize 2. The table needs at least one row, because selectedId is read from entry 0.
     */
    public static void initSlotList(int listIndex, int pageMode) {
        rowOffset = 0;
        windowStart = 0;
        slot = 0;
        scrollIndex = 0;
        slotIds = new byte[ActorList.skillSlots[listIndex].length];
        for (int i = 0; i < slotIds.length; i++) {
            slotIds[i] = ActorList.skillSlots[listIndex][i][0];
        }
        switch (pageMode) {
            case 0:
                pageSize = 1;
                break;
            case 1:
                if (slotIds.length < 3) {
                    pageSize = (byte) slotIds.length;
                } else
                    pageSize = 3;
                break;
        }
        selectedId = (short) slotIds[0];
        totalCount = (byte) slotIds.length;
    }

    /**
     * Copies ids and counts from ActorList.inventory into the grid and marks sub-tab 0. The
     * inventory must fit the 35 cells resetSlots allocates.
     */
    public final void loadInventory() {
        resetSlots();
        scrollIndex = 0;
        for (int i = 0; i < ActorList.inventory.length; i++) {
            slotIds[i] = (byte) ActorList.inventory[i][0];
            slotCounts[i] = ActorList.inventory[i][1];
        }
        selectedId = (short) slotIds[0];
    }

    /**
     * Same copy for ActorList.otherItems, marking sub-tab 1.
     */
    private void loadOtherItems() {
        resetSlots();
        scrollIndex = 1;
        for (int i = 0; i < ActorList.otherItems.length; i++) {
            slotIds[i] = (byte) ActorList.otherItems[i][0];
            slotCounts[i] = ActorList.otherItems[i][1];
        }
        selectedId = (short) slotIds[0];
    }

    // Empties the 35-slot grid and lays out 7 slots per row
    private void resetSlots() {
        slot = 0;
        // Shows three rows of seven cells.
        visibleCount = 21;
        pageSize = 7;
        windowStart = 0;
        rowOffset = 0;
        slotIds = new byte[35];
        slotCounts = new short[35];
        positions = new short[slotIds.length][2];
        // Cells fill rows of seven from (28, 100) in 27-pixel steps. Cell 8 lands on row 1, column
        // 1, at (55, 127).
        for (int i = 0, col = 0, row = 0; i < slotIds.length; i++) {
            positions[i][0] = (short) (28 + col * 27);
            positions[i][1] = (short) (100 + row * 27);
            if (++col % pageSize == 0) {
                row++;
                col = 0;
            }
        }
    }

    /**
     * Prepares the task list with five rows visible and the cursor on the first task.
     */
    private static void resetTaskList() {
        rowOffset = 0;
        windowStart = 0;
        slot = 0;
        scrollIndex = 0;
        pageSize = 5;
        selectedId = (short) GameTables.taskList[0][0];
        totalCount = (byte) GameTables.taskList.length;
    }

    /**
     * Prepares the quest list with five rows visible, from ActorList.quests.
     */
    private static void resetQuestList() {
        rowOffset = 0;
        windowStart = 0;
        slot = 0;
        scrollIndex = 0;
        pageSize = 5;
        selectedId = (short) ActorList.quests[0][0];
        totalCount = (byte) ActorList.quests.length;
    }

    /**
     * Moves through the skill list. With index 0, key 8 on the first row goes back to member
     * choice when the party has more than one member, or to the tab bar otherwise. Other moves
     * wrap around the list, while scrollIndex (the on-screen row) is clamped and scrollBack or
     * scrollForward shifts the window.
     */
    public final void handleScroll(int index) {
        if (GameCanvas.consumeKey(8)) {
            if (slot == 0 && index == 0) {
                if (ActorList.party.length > 1) {
                    confirmFlag = 0;
                } else {
                    confirmFlag = 1;
                    setState(0);
                }
                return;
            } else {
                slot = (short) (--slot < 0 ? (byte) (slotIds.length - 1) : (byte) slot);
                selectedId = (short) slotIds[slot];
                scrollIndex = --scrollIndex < 0 ? (short) 0 : scrollIndex;
                scrollBack();
                return;
            }
        } else if (GameCanvas.consumeKey(4)) {
            slot = ++slot > (byte) (slotIds.length - 1) ? (short) 0 : slot;
            selectedId = (short) slotIds[slot];
            if (pageSize > 0) {
                scrollIndex = ++scrollIndex > (short) (pageSize - 1)
                        ? (short) (pageSize - 1) : scrollIndex;
                scrollForward();
            }
            return;
        }
    }

    // Scrolls the item grid so that the row of the selected slot is visible
    private static void updateWindow() {
        // With 7 per row and visibleCount 21, cells 21 to 27 scroll the window down one row (start
        // 7) and cells from 28 scroll it two rows (start 14). Any cell below 21 shows the top.
        if (slot >= visibleCount && slot < visibleCount + pageSize) {
            windowStart = pageSize;
            rowOffset = 1;
        } else if (slot >= visibleCount + pageSize) {
            windowStart = (byte) (2 * pageSize);
            rowOffset = 2;
        } else if (slot < visibleCount) {
            windowStart = 0;
            rowOffset = 0;
        }
    }

    /**
     * Item grid input. Option 0 is used from this menu and option 1 from BattleScreen. Key 8 on
     * the top row returns focus to the sub-tabs.
     */
    public final void handleMenuInput(int option) {
        if (GameCanvas.consumeKey(2)) {
            slot = --slot < 0 ? (short) 0 : slot;
            updateWindow();
            selectedId = (short) slotIds[slot];
        }
        if (GameCanvas.consumeKey(1)) {
            slot = (short) (++slot > slotIds.length - 1
                    ? (byte) (slotIds.length - 1) : (byte) slot);
            updateWindow();
            selectedId = (short) slotIds[slot];
            return;
        }
        if (GameCanvas.consumeKey(4)) {
            if (slot < slotIds.length - pageSize) {
                slot += pageSize;
                updateWindow();
                selectedId = (short) slotIds[slot];
            }
            return;
        } else if (GameCanvas.consumeKey(8)) {
            if (slot >= pageSize) {
                slot -= pageSize;
                updateWindow();
                selectedId = (short) slotIds[slot];
            } else {
                setState(1);
            }
            return;
        } else {
            if (GameCanvas.consumeKey(144)) {
                switch (option) {
                    case 0:
                        // From the menu, only items in sub-tab 0 and non-empty cells can be
                        // chosen. skillFlag from column 3 then preselects use (0) or sell (1)
                        // before the choice panel opens.
                        if (scrollIndex == 0 && slotCounts[slot] != 0) {
                            skillFlag = (byte) GameTables.itemInfo[selectedId][3];
                            switch (skillFlag) {
                                case 0:
                                    optionIndex = 0;
                                    break;
                                case 1:
                                    optionIndex = 1;
                                    break;
                            }
                            setState(3);
                        }
                        break;
                    case 1:
                        if (slotCounts[slot] > 0) {
                            // In battle the target starts as the active hero, and the item's type
                            // and target mode are copied for the battle's use step.
                            BattleScreen.getInstance().targetIndex = BattleScreen.getInstance().activeHero;
                            itemType = (byte) GameTables.itemInfo[selectedId][1];
                            targetMode = (byte) GameTables.itemInfo[selectedId][4];
                            BattleScreen.getInstance().subState = 1;
                        }
                        break;
                }
                return;
            } else if (GameCanvas.consumeKey(768)) {
                switch (option) {
                    case 0:
                        setState(1);
                        break;
                    case 1:
                        // Leaving from battle resets BattleScreen's menu and sets this screen back
                        // to state 0.
                        BattleScreen.getInstance().menuState = 0;
                        BattleScreen.getInstance().subState = 0;
                        BattleScreen.getInstance().setBattleStep(1);
                        setState(0);
                        break;
                }
                return;
            }
        }
    }

    /**
     * List input for the task tab. Key 768 leaves and clears GameScreen3's dialog and menu flags.
     * Key 8 on the first row goes back to the sub-tabs, and row moves are ignored while a dialog
     * is open.
     */
    public final void handleListInput() {
        if (GameCanvas.consumeKey(768)) {
            setState(1);
            GameScreen3.dialogOpen = false;
            GameScreen3.menuOpen = false;
            taskState = 0;
        } else if (GameCanvas.consumeKey(8)) {
            if (!GameScreen3.dialogOpen) {
                if (slot == 0) {
                    setState(1);
                    return;
                }
                slot = --slot < 0 ? (byte) (totalCount - 1) : slot;
                // selectedId is taken from whichever list is shown, the task list or the quests.
                switch (subIndex) {
                    case 0:
                        selectedId = (short) GameTables.taskList[slot][0];
                        break;
                    case 1:
                        selectedId = (short) ActorList.quests[slot][0];
                        break;
                }
                scrollIndex = --scrollIndex < 0 ? (short) 0 : scrollIndex;
                scrollBack();
            }
        } else if (GameCanvas.consumeKey(4) && !GameScreen3.dialogOpen) {
            slot = ++slot > (byte) (totalCount - 1) ? (short) 0 : slot;
            switch (subIndex) {
                case 0:
                    selectedId = (short) GameTables.taskList[slot][0];
                    break;
                case 1:
                    selectedId = (short) ActorList.quests[slot][0];
                    break;
            }
            scrollIndex = ++scrollIndex > pageSize - 1 ? (short) (pageSize - 1) : scrollIndex;
            scrollForward();
        }
        switch (subIndex) {
            case 0:
                switch (taskState) {
                    case 0:
                        // Task details are looked up with the list index slot. Only tasks with
                        // column 1 non-zero open. Progress -1 means the task is complete.
                        if (GameCanvas.consumeKey(144) && GameTables.taskList[slot][1] != 0) {
                            if (GameTables.taskProgress[GameTables.taskList[slot][0]] == -1) {
                                DialogBox.getInstance().open(-5, "Nhi\u00ea\u0323m\u00a0vu\u0323 ho\u0300an tha\u0300nh\uff01".toCharArray());
                            } else
                                DialogBox.getInstance().open(-5,
                                        TextData.taskTexts[GameTables.taskList[slot][0]][1].toCharArray());
                            taskState = 1;
                            return;
                        }
                        break;
                    // While a task dialog is up, DialogBox.update runs every tick; taskState stays
                    // 1 until key 768 leaves the list.
                    case 1:
                        DialogBox.getInstance().update();
                        break;
                }
                return;
            case 1:
                // Only quests with column 1 at 0 or more open their detail view in state 3; the
                // others show placeholder text in the list.
                if (ActorList.quests[slot][1] >= 0 && GameCanvas.consumeKey(144)) {
                    setState(3);
                }
                break;
        }
    }

    /**
     * Rows 0 to 3 pick a stat and row 4 is the confirm button; key 4 past row 3 stops on the
     * button, and key 8 from the button goes to row 3. slot 0 is the minus column and 1 the plus
     * column.
     */
    private void handleTrain() {
        if (GameCanvas.consumeKey(8)) {
            switch (scrollIndex) {
                case 4:
                    scrollIndex = 3;
                    break;
                default:
                    scrollIndex = --scrollIndex < 0 ? (short) 0 : scrollIndex;
                    break;
            }
            return;
        } else if (GameCanvas.consumeKey(4)) {
            if (++scrollIndex > 3) {
                scrollIndex = 4;
                return;
            }
        } else if (GameCanvas.consumeKey(2)) {
            slot = --slot < 0 ? (short) 1 : slot;
            return;
        } else if (GameCanvas.consumeKey(1)) {
            slot = ++slot > 1 ? (short) 0 : slot;
            return;
        } else if (GameCanvas.consumeKey(144)) {
            switch (scrollIndex) {
                case 4:
                    resultCode = 0;
                    DialogBox.getInstance().open(-7, "Xa\u0301c \u0111i\u0323nh c\u01b0\u01a1\u0300ng ho\u0301a\uff1f".toCharArray());
                    setState(3);
                    return;
                default:
                    resultCode = 1;

                    // Plus spends one soul point to add constants[18][row] to that stat. Minus
                    // only undoes points spent in this session. After two pluses on row 1,
                    // equipLevels[1] is 2 and two points are spent; one minus returns one.
                    switch (slot) {
                        case 0:
                            if (equipLevels[scrollIndex] > 0) {
                                ActorList.addCompanionStat(subIndex, scrollIndex, -ActorList.constants[18][scrollIndex]);
                                ActorList.getInstance();
                                ActorList.addSoul(1);
                                equipLevels[scrollIndex]--;
                            }
                            return;
                        case 1:
                            if (ActorList.soul > 0) {
                                ActorList.addCompanionStat(subIndex, scrollIndex, ActorList.constants[18][scrollIndex]);
                                ActorList.getInstance();
                                ActorList.addSoul(-1);
                                equipLevels[scrollIndex]++;
                            } else {
                                DialogBox.getInstance().open(-7, "Ch\u01b0a \u0111u\u0309 \u00e2m h\u00f4\u0300n".toCharArray());
                                System.out.println("Kh\u00f4ng co\u0301 \u00e2m h\u00f4\u0300n\uff0cco\u0301 mu\u00f4\u0301n mua th\u00eam \u00e2m h\u00f4\u0300n?");
                                setState(3);
                            }
                    }
                    return;
            }
        } else if (GameCanvas.consumeKey(768)) {
            // Cancel adds back the points counted in equipLevels and calls ActorList.recalcStats.
            setState(1);
            for (int i = 0; i < equipLevels.length; i++) {
                ActorList.getInstance();
                ActorList.addSoul(equipLevels[i]);
            }
            ActorList.recalcStats();
        }
    }

    /**
     * Only a quest with status 1 can be claimed; the reward is paid in state 4.
     */
    public final void handleConfirm() {
        if (GameCanvas.consumeKey(144)) {
            if (ActorList.quests[slot][1] == 1) {
                DialogBox.getInstance().open(-7, "Tha\u0300nh c\u00f4ng nh\u00e2\u0323n l\u00e2\u0301y ph\u00e2\u0300n th\u01b0\u01a1\u0309ng\uff01".toCharArray());
                setState(4);
            }
            return;
        } else if (GameCanvas.consumeKey(768)) {
            setState(2);
        }
    }

    /**
     * After 26 ticks, pays each reward pair of the quest by its type (0 gold, 1 crystals, 2 soul
     * points) and sets its status to 2, which handleConfirm will not accept again.
     */
    public final void finishTask() {
        if (++frameTimer > 25) {
            short taskId = (short) ActorList.quests[slot][0];
            for (int i = 0; i < GameTables.questRewards[taskId].length; i++) {
                switch (GameTables.questRewards[taskId][i][0]) {
                    case 0:
                        ActorList.getInstance().addMoney(GameTables.questRewards[taskId][i][1]);
                        break;
                    case 1:
                        ActorList.getInstance().addCrystals(GameTables.questRewards[taskId][i][1]);
                        break;
                    case 2:
                        ActorList.getInstance().addSoul(GameTables.questRewards[taskId][i][1]);
                        break;
                }
            }
            ActorList.quests[slot][1] = 2;
            frameTimer = 0;
            state = 2;
            GameScreen3.dialogOpen = false;
            needRedraw = true;
        }
    }

    /**
     * Key 776 leaves unless GameScreen3.menuOpen is set. Keys 2 and 1 flip between tasks (0) and
     * quests (1) and reload that list: from 0, the decrement gives -1, so 1 is chosen. Key 148
     * enters the list.
     */
    public final void handleTaskTabs() {
        if (!GameScreen3.menuOpen) {
            if (GameCanvas.consumeKey(776)) {
                setState(0);
                resetTaskList();
            }
        }
        if (GameCanvas.consumeKey(2)) {
            subIndex = (short) (--subIndex < 0 ? 1 : 0);
            switch (subIndex) {
                case 0:
                    resetTaskList();
                    break;
                case 1:
                    resetQuestList();
                    break;
            }
            return;
        }
        if (GameCanvas.consumeKey(1)) {
            subIndex = (short) (++subIndex > 1 ? 0 : 1);
            switch (subIndex) {
                case 0:
                    resetTaskList();
                    break;
                case 1:
                    resetQuestList();
                    break;
            }
            return;
        }
        if (GameCanvas.consumeKey(148)) {
            setState(2);
        }
    }

    /**
     * Fills the 240x300 screen, draws each border strip twice with transforms 0 and 1 at x 0 and
     * 120, and runs three 1-pixel lines down each side, at x 2, 4, 6 and 233, 235, 237, between
     * the strips.
     */
    public final void drawBackdrop(Graphics graphics) {
        Painter.fillRect(graphics, 1447446, 0, 0, 240, 300);
        Painter.drawImage(graphics, buttonImages[0], 0, 0, 0, 0);
        Painter.drawImage(graphics, buttonImages[0], 1, 120, 0, 0);
        for (int i = 0; i < 2; i++) {
            Painter.fillRect(graphics, 12896954, 2 + i * 231, 0 + buttonImages[0].getHeight(), 1, 300 - (buttonImages[0].getHeight() + buttonImages[1].getHeight()));
            Painter.fillRect(graphics, 8754264, 4 + i * 231, 0 + buttonImages[0].getHeight(), 1, 300 - (buttonImages[0].getHeight() + buttonImages[1].getHeight()));
            Painter.fillRect(graphics, 9674889, 6 + i * 231, 0 + buttonImages[0].getHeight(), 1, 300 - (buttonImages[0].getHeight() + buttonImages[1].getHeight()));
        }
        Painter.drawImage(graphics, buttonImages[1], 0, 0, 300 - buttonImages[1].getHeight(), 0);
        Painter.drawImage(graphics, buttonImages[1], 1, 120, 300 - buttonImages[1].getHeight(), 0);
    }

    /**
     * style 0 is a framed box, 1 a cell, 2 the highlighted cell, 3 separator lines and 4 a shaded
     * band. In styles 0, 1 and 4 the color argument goes to GameScreen3.drawFadeRect, lowered by
     * 20 for the lighter edge strips. The corner piece is drawn with transforms 0 to 3 at the four
     * corners.
     */
    public final void drawPanel(Graphics graphics, int style, int x, int y, int width, int height, int color, boolean framed) {
        switch (style) {
            case 0:
                if (framed) {
                    GameScreen3.drawFadeRect(graphics, 2111039, color, x, y, width, height);
                    GameScreen3.drawFadeRect(graphics, 6780540, color - 20, x + 1, y + 2, width - 2, 3);
                    GameScreen3.drawFadeRect(graphics, 0, color, x + 1, y + height - 5, width - 3, 3);
                    GameScreen3.drawFadeRect(graphics, 6780540, color - 20, x + 1, y + 5, 3, height - 7);
                    GameScreen3.drawFadeRect(graphics, 0, color, x + width - 4, y + 2, 3, height - 4);
                }
                graphics.setColor(12698573);
                graphics.drawRect(x + 3, y - 1, width - 8, 1);
                graphics.drawRect(x + 3, y + height - 1, width - 8, 1);
                graphics.drawRect(x - 2, y + 1, 1, height - 4);
                graphics.drawRect(x + width, y + 1, 1, height - 4);
                graphics.setColor(5726022);
                graphics.drawRect(x + 1, y, width - 3, 1);
                graphics.drawRect(x + 1, y + height - 2, width - 3, 1);
                graphics.drawRect(x - 1, y + 1, 1, height - 4);
                graphics.drawRect(x + width - 1, y + 1, 1, height - 4);
                Painter.drawRegion(graphics, cornerImage, 12, 0, 6, 8, 0, x - 2, y - 2);
                Painter.drawRegion(graphics, cornerImage, 12, 0, 6, 8, 2, x - 2, y + height - 6);
                Painter.drawRegion(graphics, cornerImage, 12, 0, 6, 8, 1, x + width - 4, y - 2);
                Painter.drawRegion(graphics, cornerImage, 12, 0, 6, 8, 3, x + width - 4, y + height - 6);
                return;
            case 1:
                if (framed) {
                    GameScreen3.drawFadeRect(graphics, 2111039, color, x, y, width, height);
                    GameScreen3.drawFadeRect(graphics, 6780540, color - 20, x, y, width, 3);
                    GameScreen3.drawFadeRect(graphics, 0, color, x, y + height - 3, width, 3);
                    GameScreen3.drawFadeRect(graphics, 6780540, color - 20, x - 1, y + 1, 3, height - 1);
                    GameScreen3.drawFadeRect(graphics, 0, color, x + width - 2, y, 3, height - 1);
                } else
                    Painter.fillRect(graphics, 0, x, y, width, height);
                graphics.setColor(5726022);
                graphics.drawLine(x + 3, y - 1, x + width - 5, y - 1);
                graphics.drawLine(x + 3, y + height, x + width - 5, y + height);
                graphics.drawLine(x - 2, y + 3, x - 2, y + height - 5);
                graphics.drawLine(x + width + 1, y + 3, x + width + 1, y + height - 5);
                Painter.drawRegion(graphics, cornerImage, 6, 0, 6, 8, 0, x - 2, y - 2);
                Painter.drawRegion(graphics, cornerImage, 6, 0, 6, 8, 2, x - 2, y + height - 6);
                Painter.drawRegion(graphics, cornerImage, 6, 0, 6, 8, 1, x + width - 4, y - 2);
                Painter.drawRegion(graphics, cornerImage, 6, 0, 6, 8, 3, x + width - 4, y + height - 6);
                return;
            case 2:
                if (framed) {
                    Painter.fillRect(graphics, 2111039, x, y, width, height);
                } else
                    Painter.fillRect(graphics, 0, x, y, width, height);
                graphics.setColor(12831674);
                graphics.drawLine(x + 3, y - 1, x + width - 5, y - 1);
                graphics.drawLine(x + 3, y + height, x + width - 5, y + height);
                graphics.drawLine(x - 2, y + 3, x - 2, y + height - 5);
                graphics.drawLine(x + width + 1, y + 3, x + width + 1, y + height - 5);
                Painter.drawRegion(graphics, cornerImage, 0, 0, 6, 8, 0, x - 2, y - 2);
                Painter.drawRegion(graphics, cornerImage, 0, 0, 6, 8, 2, x - 2, y + height - 6);
                Painter.drawRegion(graphics, cornerImage, 0, 0, 6, 8, 1, x + width - 4, y - 2);
                Painter.drawRegion(graphics, cornerImage, 0, 0, 6, 8, 3, x + width - 4, y + height - 6);
                return;
            case 3:
                // Horizontal separator lines; color is the line count, height the spacing
                graphics.setColor(12698573);
                for (int i = 0; i < color; i++)
                    graphics.drawLine(x, y + i * height, x + width, y + i * height);
                return;
            case 4:
                GameScreen3.drawFadeRect(graphics, 0, color, x, y, width, height);
                GameScreen3.drawFadeRect(graphics, 6780540, color - 20, x, y, width, 3);
                GameScreen3.drawFadeRect(graphics, 0, color, x, y + height - 3, width, 3);
                GameScreen3.drawFadeRect(graphics, 6780540, color - 20, x - 1, y + 1, 3, height - 1);
                GameScreen3.drawFadeRect(graphics, 0, color, x + width - 2, y, 3, height - 1);
                return;
        }
    }

    /**
     * The mode parameter hides the field of the same name and picks a layout here. Layout 0 shows
     * the list inside the status screen; layout 1 draws its own panel 120 pixels higher with an
     * arrow on scrollIndex. Without an active first skill, only label 65 is shown.
     */
    public final void drawSkillList(Graphics graphics, int index, int mode) {
        int yOffset = 0;
        int footY = 0;
        int panelW = 0;
        int barXOffset = 0;
        int barYOffset = 0;
        int barW = 0;
        int nameX = 0;
        switch (mode) {
            case 0:
                panelW = 200;
                barW = 30;
                break;
            case 1:
                panelW = 160;
                yOffset = -120;
                footY = -60;
                barXOffset = -25;
                barYOffset = -120;
                barW = 42;
                nameX = 10;
                drawPanel(graphics, 0, 35, 80, 170, 150, 200, true);
                drawPanel(graphics, 3, 40, 155, 160, 0, 1, false);
                break;
        }
        byte itemId = ActorList.party[index];
        if (ActorList.skillSlots[itemId][0][1] != 0) {
            // Draws at most pageSize rows from windowStart and stops at the last entry. A row is
            // named only when its column 1 in skillSlots is non-zero.
            for (int row = windowStart; row < windowStart + pageSize && row <= totalCount - 1; row++) {
                byte rowId = slotIds[row];
                int color;
                if (state > 0) {
                    if (row == slot) {
                        color = 11458768;
                    } else {
                        color = 9802889;
                    }
                } else {
                    color = 9802889;
                }
                if (ActorList.skillSlots[itemId][row][1] != 0) {
                    Painter.drawText(graphics, GameTables.skillNames[rowId], color, 50, yOffset + 220 + (row - windowStart) * 17, 0, 0, 0, 0, 0, false);
                    Painter.drawText(graphics, GameTables.skillTexts[rowId][0], color, 135, yOffset + 220 + (row - windowStart) * 17, 0, 0, 0, 0, 0, false);
                }
            }
            switch (mode) {
                case 0:
                    if (state > 0 && confirmFlag == 1)
                        Painter.drawImage(graphics, cursorArrow, 0, 45, 230, 0);
                    break;
                case 1:
                    Painter.drawImage(graphics, cursorArrow, 0, 35, 110 + scrollIndex * 17, 0);
                    break;
            }
            int color;
            if (state > 0) {
                color = 11458768;
            } else {
                color = 9802889;
            }
            Painter.drawText(graphics, GameTables.skillTexts[selectedId][1], color, nameX + 120, footY + 250, 33, panelW, 15, 0, 0, true);
            Painter.drawScrollBar(graphics, barXOffset + 218, barYOffset + 221, barW, totalCount, slot, 0);
            return;
        }
        Painter.drawText(graphics, GameTables.labels[65], 11458768, 120, yOffset + 245, 33, 0, 0, 0, 0, false);
    }

    // Returns every forge slot in state 4 to the gear list and reopens slot 3
    public static void resetForgeSlots(int listIndex, int pageMode, int unused) {
        for (int i = 0; i < ActorList.forgeSlots[0].length; i++) {
            if (ActorList.forgeSlots[0][i][1] == 4) {
                // Each returned slot adds one copy of its column 0 id to ActorList.gear and is
                // emptied to {0, 0, 0}. Slot 3 is then set to id 3, state 4 and no levels done.
                ActorList.getInstance().addItem(ActorList.gear, ActorList.forgeSlots[0][i][0], 1, 2);
                ActorList.forgeSlots[0][i] = new byte[]{0, 0, 0};
            }
        }
        ActorList.forgeSlots[0][3] = new byte[]{3, 4, 0};
    }

    /**
     * Option 0 draws the two sub-tabs of the menu, option 1 a single header. Cells and icons
     * follow the grid window, with the icon row from itemInfo column 8 and the count drawn at the
     * cell's right. Item texts show only from state 2 on, for a non-empty cell.
     */
    public final void drawItemGrid(Graphics graphics, int option) {
        drawBackdrop(graphics);
        drawPanel(graphics, 0, 14, 86, 212, 100, 80, true);
        drawPanel(graphics, 0, 14, 195, 212, 60, 80, true);
        switch (option) {
            case 0:
                for (int i = 0; i < 2; i++)
                    drawPanel(graphics, 1, 35 + i * 120, 62, 50, 20, 40, true);
                if (state > 0)
                    drawPanel(graphics, 2, 35 + scrollIndex * 120, 62, 50, 20, 40, true);
                for (int i = 0; i < 2; i++) {
                    Painter.drawText(graphics, GameTables.labels[i + 32], 11458768, 60 + i * 120, 78, 33, 0, 0, 0, 0, false);
                }
                if (state == 1)
                    Painter.drawImage(graphics, cursorArrow, 0, 35 + scrollIndex * 120, 70, 0);
                break;
            case 1:
                drawPanel(graphics, 2, 90, 40, 60, 20, 40, true);
                Painter.drawText(graphics, GameTables.labels[32], 11458768, 120, 56, 33, 0, 0, 0, 0, false);
                break;
        }
        for (int j = windowStart; j < windowStart + visibleCount; j++) {
            drawPanel(graphics, 1, positions[j][0], positions[j][1] - rowOffset * 27, 20, 20, 0, false);
        }
        if (state == 2)
            drawPanel(graphics, 2, positions[slot][0], positions[slot][1] - rowOffset * 27, 20, 20, 0, false);
        for (int j = windowStart; j < windowStart + visibleCount; j++) {
            if (slotCounts[j] != 0) {
                Painter.drawRegion(graphics, goodsImage, 0, GameTables.itemInfo[slotIds[j]][8] * 22, 22, 22, 0, positions[j][0], positions[j][1] - rowOffset * 27);
                drawStatBar(graphics, 2, slotCounts[j], 0, positions[j][0] + 20, positions[j][1] + 12 - rowOffset * 27, false, 24);
            }
        }
        Painter.drawScrollBar(graphics, 218, 102, 70, 5, slot / pageSize, 0);
        if (state == 2)
            Painter.drawImage(graphics, cursorArrow, 0, positions[slot][0] - 15, positions[slot][1] - rowOffset * 27 + 10, 0);
        if (state > 1 && slotCounts[slot] != 0) {
            Painter.drawText(graphics, GameTables.itemTexts[selectedId][0], 11458768, 120, 215, 33, 0, 0, 0, 0, false);
            Painter.drawText(graphics, GameTables.itemTexts[selectedId][1], 11458768, 120, 230, 33, 200, 15, 0, 0, true);
        }
        drawStatusLeft(graphics, 60, 260);
        drawStatusRight(graphics, 170, 260);
        MenuScreen.drawSoftKeys(graphics, true, true);
    }

    // Party layout: 0 or 1 for a single member (hero or not), otherwise the party size
    private static byte countActive() {
        int count = 0;
        switch (ActorList.party.length) {
            case 1:
                // The loop runs once for a one-member party: a party of {0} gives 0 and a party of
                // {1} gives 1. Sizes other than 1 to 3 give 0.
                for (int i = 0; i < ActorList.party.length; i++) {
                    count = ActorList.party[i] == 0 ? 0 : 1;
                }
                break;
            case 2:
                count = 2;
                break;
            case 3:
                count = 3;
                break;
        }
        return (byte) count;
    }

    /**
     * Draws the panel of party member 1, using companionStat index 0. Only the first two labels of
     * menuItems[1] (hp and mp) are shown. The argument moves the panel right, and it is
     * highlighted while state is 1 and subIndex is 0.
     */
    private void drawStatRow(Graphics graphics, int yBase) {
        drawPanel(graphics, 0, 15 + yBase, 165, 100, 95, 0, false);
        Painter.drawText(graphics, ActorList.names[1], 12698573, yBase + 65, 188, 33, 0, 0, 0, 0, false);

        for (int i = 0; i < menuItems[1].length - 1; i++) {
            Painter.drawText(graphics, GameTables.labels[menuItems[1][i]], 12698573, 35 + yBase, 205 + i * 18, 33, 0, 0, 0, 0, false);
        }
        drawStatBar(graphics, 2, ActorList.hp[1], ActorList.companionStat(0, 1), 70 + yBase, 196, true, 24);
        drawBar(graphics, 21 + yBase, 205, 0, ActorList.hp[1] * 90 / ActorList.companionStat(0, 1));
        drawStatBar(graphics, 2, ActorList.mp[1], ActorList.companionStat(0, 2), 70 + yBase, 214, true, 24);
        drawBar(graphics, 21 + yBase, 224, 1, ActorList.mp[1] * 90 / ActorList.companionStat(0, 2));
        drawPanel(graphics, 1, 35 + yBase, 234, 56, 20, 80, true);

        if (state == 1 && subIndex == 0) {
            drawPanel(graphics, 2, 35 + yBase, 234, 56, 20, 80, true);
            Painter.drawImage(graphics, cursorArrow, 0, 17 + yBase, 242, 0);
        }
        Painter.drawText(graphics, GameTables.labels[28], 12698573, 65 + yBase, 250, 33, 0, 0, 0, 0, false);
    }

    /**
     * Same panel for member 2 (companionStat index 1) at a fixed right-hand place, highlighted for
     * subIndex 1.
     */
    private void drawStatusBar2(Graphics graphics) {
        drawPanel(graphics, 0, 125, 165, 100, 95, 0, false);
        Painter.drawText(graphics, ActorList.names[2], 12698573, 175, 188, 33, 0, 0, 0, 0, false);

        for (int i = 0; i < menuItems[1].length - 1; i++) {
            Painter.drawText(graphics, GameTables.labels[menuItems[1][i]], 12698573, 145, 205 + i * 18, 33, 0, 0, 0, 0, false);
        }
        drawStatBar(graphics, 2, ActorList.hp[2], ActorList.companionStat(1, 1), 180, 196, true, 24);
        drawBar(graphics, 130, 205, 0, ActorList.hp[2] * 90 / ActorList.companionStat(1, 1));
        drawStatBar(graphics, 2, ActorList.mp[2], ActorList.companionStat(1, 2), 180, 214, true, 24);
        drawBar(graphics, 130, 224, 1, ActorList.mp[2] * 90 / ActorList.companionStat(1, 2));
        drawPanel(graphics, 1, 148, 234, 56, 20, 80, true);

        if (state == 1 && subIndex == 1) {
            drawPanel(graphics, 2, 148, 234, 56, 20, 80, true);
            Painter.drawImage(graphics, cursorArrow, 0, 130, 242, 0);
        }
        Painter.drawText(graphics, GameTables.labels[28], 12698573, 178, 250, 33, 0, 0, 0, 0, false);
    }

    /**
     * Draws the task and quest tab. Five row boxes sit 30 pixels apart, and the box at scrollIndex
     * is highlighted in state 2. The arrow's y uses scrollIndex shifted left by 5, which
     * multiplies it by 32, so row 2 puts it at 174.
     */
    public final void drawSelectionScreen(Graphics graphics) {
        drawBackdrop(graphics);

        for (int i = 0; i < 2; i++)
            drawPanel(graphics, 1, 35 + i * 120, 64, 50, 20, 40, true);
        if (state > 0)
            drawPanel(graphics, 2, 35 + subIndex * 120, 64, 50, 20, 40, true);
        for (int i = 0; i < 2; i++) {
            Painter.drawText(graphics, GameTables.labels[i + 45], 11458768, 60 + i * 120, 80, 33, 0, 0, 0, 0, false);
        }
        drawPanel(graphics, 0, 14, 90, 212, 165, 80, true);
        if (state == 1)
            Painter.drawImage(graphics, cursorArrow, 0, 35 + subIndex * 120, 72, 0);
        for (int i = 0; i < pageSize; i++) {
            if (state == 2) {
                if (i == scrollIndex) {
                    drawPanel(graphics, 2, 40, 100 + scrollIndex * 30, 155, 25, 0, false);
                } else
                    drawPanel(graphics, 1, 40, 100 + i * 30, 155, 25, 0, false);
            } else
                drawPanel(graphics, 1, 40, 100 + i * 30, 155, 25, 0, false);
        }
        switch (subIndex) {
            case 0:
                for (int row = windowStart; row < windowStart + pageSize && row <= totalCount - 1; row++) {
                    byte id = GameTables.taskList[row][0];
                    int color;
                    // A task with progress -1 is drawn in a third color. A task whose column 1 is
                    // 0 shows placeholder text instead of its name.
                    if (GameTables.taskProgress[id] == -1) {
                        color = 16711680;
                    } else {
                        if (state == 2) {
                            color = 11458768;
                        } else {
                            color = 9802889;
                        }
                    }
                    if (GameTables.taskList[row][1] != 0) {
                        Painter.drawText(graphics, TextData.taskTexts[id][0], 118, 125 + (row - windowStart) * 30, 33, color);
                    } else {
                        int color1;
                        if (state == 2) {
                            if (row == slot) {
                                color1 = 11458768;
                            } else {
                                color1 = 9802889;
                            }
                        } else {
                            color1 = 9802889;
                        }
                        Painter.drawText(graphics, "V\u00f4 i\u0301ch", 118, 125 + (row - windowStart) * 30, 33, color1);
                    }
                }
                break;
            case 1:
                for (int row = windowStart; row < windowStart + pageSize && row <= totalCount - 1; row++) {
                    byte id = ActorList.quests[row][0];
                    // Quests with status 0 or more show their name; the rest show placeholder
                    // text.
                    if (ActorList.quests[row][1] >= 0) {
                        Painter.drawText(graphics, GameTables.questTexts[id][0], 11458768, 120, 120 + (row - windowStart) * 30, 33, 0, 0, 0, 0, false);
                    } else {
                        int color;
                        if (state == 2) {
                            if (row == slot) {
                                color = 11458768;
                            } else {
                                color = 9802889;
                            }
                        } else {
                            color = 9802889;
                        }
                        Painter.drawText(graphics, "V\u00f4 i\u0301ch", 118, 125 + (row - windowStart) * 30, 33, color);
                    }
                }
        }
        Painter.drawScrollBar(graphics, 213, 100, 145, totalCount, slot, 0);
        if (state == 2)
            Painter.drawImage(graphics, cursorArrow, 0, 25, 110 + (scrollIndex << 5), 0);
        drawStatusLeft(graphics, 60, 260);
        drawStatusRight(graphics, 170, 260);
        MenuScreen.drawSoftKeys(graphics, true, true);
    }

    /**
     * Draws the level row of the selected position, with a per-position vertical offset for its
     * picture.
     */
    private void drawForgeLevels(Graphics graphics) {
        drawBackdrop(graphics);
        int offsetY = 0;
        switch (slot) {
            case 0:
                offsetY = -15;
                break;
            case 1:
                offsetY = -15;
                break;
            case 2:
                offsetY = 16;
                break;
            case 3:
                offsetY = 18;
                break;
            case 4:
                offsetY = 10;
                break;
        }
        Painter.drawImage(graphics, characterImages[slot], 0, 120, offsetY + 200, 33);
        drawPanel(graphics, 0, 14, 210, 212, 48, 80, true);
        Painter.drawText(graphics, GameTables.forgeTexts[slotTable[slot][0]][0], 11458768, 120, 77, 33, 0, 0, 0, 0, false);
        int startX = 0;
        // Center the row of level boxes for odd and even counts
        switch (GameTables.forgeInfo[selectedId][8] % 2 == 0 ? (byte) 0 : (byte) 1) {
            case 0:
                startX = 120 - GameTables.forgeInfo[selectedId][8] / 2 * 25;
                break;
            case 1:
                startX = 120 - (GameTables.forgeInfo[selectedId][8] / 2 + 1) * 25 + 10;
                break;
        }
        for (int i = 0; i < GameTables.forgeInfo[selectedId][8]; i++) {
            drawPanel(graphics, 1, startX + i * 26, 82, 20, 20, 0, false);
        }
        for (int i = 0; i < visibleCount; i++) {
            // The first visibleCount boxes are filled with the last entry of that level's
            // forgeIcons row. The sheet holds four 20-pixel icons per row, so icon 6 is cut from x
            // 40, y 20.
            Painter.drawRegion(graphics, skillSheet, GameTables.forgeIcons[selectedId][i][GameTables.forgeIcons[selectedId][i].length - 1] % 4 * 20,
                    GameTables.forgeIcons[selectedId][i][GameTables.forgeIcons[selectedId][i].length - 1] / 4 * 20, 20, 20, 0, startX + i * 26, 82);
        }
        // The arrow, level text and price are drawn only while the done count does not exceed the
        // level count. The price uses the same formula the handlers charge.
        if (ActorList.forgeSlots[0][selectedId][2] <= GameTables.forgeInfo[selectedId][8]) {
            Painter.drawImage(graphics, cursorArrow, 0, startX + scrollIndex * 26 - 15, 98, 0);
            Painter.drawText(graphics, GameTables.forgeLevelTexts[selectedId][scrollIndex], 11458768, 120, 230, 33, 0, 0, 0, 0, false);
            Painter.drawText(graphics, GameTables.labels[43], 11458768, 80, 240, 0, 0, 0, 0, 0, false);
            Painter.drawNumber(graphics, GameTables.forgeInfo[selectedId][10] + scrollIndex * GameTables.forgeInfo[selectedId][11], 11458768, 140, 240, 0, false);
        }
        drawStatusLeft(graphics, 60, 260);
        drawStatusRight(graphics, 170, 260);
        MenuScreen.drawSoftKeys(graphics, true, true);
    }

    /**
     * Each stat shows its snapshot value, then its current one further right. x adds 8 pixels per
     * digit of the old value: 120 has three digits, so the marker goes at 114 and the new value at
     * 129. The marker is drawn only when the stat went up.
     */
    private void drawTrainScreen(Graphics graphics) {
        drawPanel(graphics, 0, 35, 127, 170, 130, 220, true);
        Painter.drawText(graphics, ActorList.names[subIndex + 1], 11458768, 120, 145, 33, 0, 0, 0, 0, false);
        for (int i = 0; i < menuItems[1].length - 1; i++) {
            Painter.drawText(graphics, GameTables.labels[menuItems[1][i]], 11458768, 70, 163 + i * 20, 33, 0, 0, 0, 0, false);
            Painter.drawText(graphics, GameTables.labels[menuItems[2][i]], 11458768, 70, 203 + i * 20, 33, 0, 0, 0, 0, false);
        }
        for (int i = 0; i < statValues.length; i++) {
            drawStatBar(graphics, 2, statValues[i], 0, 85, 155 + i * 20, false, 0);
        }
        drawStatBar(graphics, 2, ActorList.companionStat(subIndex, 1), 0, 90 + (String.valueOf(statValues[0]).length() << 3) + 15, 155, false, 0);
        if (ActorList.companionStat(subIndex, 1) > statValues[0])
            Painter.drawRegion(graphics, plusIcon, 0, 0, 9, 8, 0, 90 + (String.valueOf(statValues[0]).length() << 3), 154);
        drawStatBar(graphics, 2, ActorList.companionStat(subIndex, 2), 0, 90 + (String.valueOf(statValues[1]).length() << 3) + 15, 175, false, 0);
        if (ActorList.companionStat(subIndex, 2) > statValues[1])
            Painter.drawRegion(graphics, plusIcon, 0, 0, 9, 8, 0, 90 + (String.valueOf(statValues[1]).length() << 3), 174);
        drawStatBar(graphics, 2, ActorList.companionStat(subIndex, 3), 0, 90 + (String.valueOf(statValues[2]).length() << 3) + 15, 195, false, 0);
        if (ActorList.companionStat(subIndex, 3) > statValues[2])
            Painter.drawRegion(graphics, plusIcon, 0, 0, 9, 8, 0, 90 + (String.valueOf(statValues[2]).length() << 3), 194);
        drawStatBar(graphics, 2, ActorList.companionStat(subIndex, 4), 0, 90 + (String.valueOf(statValues[3]).length() << 3) + 15, 215, false, 0);
        if (ActorList.companionStat(subIndex, 4) > statValues[3])
            Painter.drawRegion(graphics, plusIcon, 0, 0, 9, 8, 0, 90 + (String.valueOf(statValues[3]).length() << 3), 214);
        // The minus and plus columns stand at x 160 and 185 for all four rows, matching the arrow
        // positions for slot 0 and 1.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
                Painter.drawRegion(graphics, plusIcon, (i + 1) * 9, 0, 9, 8, 0, 160 + i * 25, 154 + j * 20);
            }
        }
        drawPanel(graphics, 1, 105, 228, 30, 20, 220, true);
        if (scrollIndex == 4)
            drawPanel(graphics, 2, 105, 228, 30, 20, 220, true);
        Painter.drawText(graphics, GameTables.labels[31], 11458768, 120, 245, 33, 0, 0, 0, 0, false);
        switch (scrollIndex) {
            case 4:
                Painter.drawImage(graphics, cursorArrow, 0, 85, 235, 0);
                return;
            default:
                Painter.drawImage(graphics, cursorArrow, 0, 140 + slot * 25, 157 + scrollIndex * 20, 0);
                return;
        }
    }

    /**
     * Quest detail: two headings, each over a quest text wrapped at 180 pixels. Status 1 shows
     * label 49 with the arrow; status 2 shows label 50.
     */
    public final void drawTaskScreenBody(Graphics graphics) {
        drawPanel(graphics, 0, 35, 100, 170, 145, 220, true);
        drawPanel(graphics, 3, 40, 165, 160, 0, 1, false);
        Painter.drawText(graphics, GameTables.labels[47], 11458768, 120, 120, 33, 0, 0, 0, 0, false);
        Painter.drawText(graphics, GameTables.questTexts[ActorList.quests[slot][0]][1], 11458768, 120, 140, 33, 180, 15, 0, 0, true);
        Painter.drawText(graphics, GameTables.labels[48], 11458768, 120, 185, 33, 0, 0, 0, 0, false);
        Painter.drawText(graphics, GameTables.questTexts[ActorList.quests[slot][0]][2], 11458768, 45, 192, 0, 180, 15, 0, 0, true);
        drawPanel(graphics, 1, 90, 220, 60, 18, 40, true);
        switch (ActorList.quests[slot][1]) {
            case 1:
                Painter.drawText(graphics, GameTables.labels[49], 11458768, 120, 236, 33, 0, 0, 0, 0, false);
                Painter.drawImage(graphics, cursorArrow, 0, 85, 228, 0);
                break;
            case 2:
                Painter.drawText(graphics, GameTables.labels[50], 11458768, 120, 236, 33, 0, 0, 0, 0, false);
                break;
            default:
                break;
        }
    }

    /**
     * Option 0 lists the party as use targets, 74 pixels per member. A single target highlights
     * only the member at quantity; an all-party item highlights every member. Option 1 is the sell
     * count panel.
     */
    private void drawUseOrSellPanel(Graphics graphics) {
        switch (optionIndex) {
            case 0:
                drawPanel(graphics, 0, 35, 60, 170, 222, 180, true);
                int color = 0;
                switch (targetMode) {
                    case 0:
                        drawPanel(graphics, 4, 37, 60 + quantity * 74, 165, 74, 180, false);
                        Painter.drawImage(graphics, cursorArrow, 0, 40, 95 + quantity * 74, 0);
                        break;
                    case 1:
                        for (int i = 0; i < ActorList.party.length; i++) {
                            drawPanel(graphics, 4, 37, 60 + i * 74, 165, 74, 180, false);
                            Painter.drawImage(graphics, cursorArrow, 0, 40, 95 + i * 74, 0);
                        }
                        break;
                }
                drawPanel(graphics, 3, 40, 132, 160, 74, 2, false);
                for (int i = 0; i < ActorList.party.length; i++) {
                    byte id = ActorList.party[i];
                    switch (targetMode) {
                        case 0:
                            // For a single target, rows other than the target get the dim color;
                            // the target row falls through to the bright color used for all-party
                            // items.
                            if (i != quantity) {
                                color = 12698573;
                                break;
                            }
                        case 1:
                            color = 11458768;
                            break;
                    }
                    Painter.drawText(graphics, ActorList.names[id], color, 75, 105 + i * 74, 33, 0, 0, 0, 0, false);
                    if (id == 0) {
                        Painter.drawText(graphics, GameTables.labels[menuItems[1][0]], color, 115, 90 + i * 74, 33, 0, 0, 0, 0, false);
                        drawStatBar(graphics, 2, ActorList.hp[id], ActorList.baseStat(0, id, 1), 155, 82 + i * 74, true, 24);
                        drawBar(graphics, 100, 92 + i * 74, 0, ActorList.hp[id] * 90 / ActorList.baseStat(0, id, 1));
                        Painter.drawText(graphics, GameTables.labels[menuItems[1][1]], color, 115, 115 + i * 74, 33, 0, 0, 0, 0, false);
                        drawStatBar(graphics, 2, ActorList.mp[id], ActorList.baseStat(0, id, 2), 155, 105 + i * 74, true, 24);
                        drawBar(graphics, 100, 117 + i * 74, 1, ActorList.mp[id] * 90 / ActorList.baseStat(0, id, 2));
                    } else {
                        Painter.drawText(graphics, GameTables.labels[menuItems[1][0]], color, 115, 90 + i * 74, 33, 0, 0, 0, 0, false);
                        drawStatBar(graphics, 2, ActorList.hp[id], ActorList.companionStat(id - 1, 1), 155, 82 + i * 74, true, 24);
                        drawBar(graphics, 100, 92 + i * 74, 0, ActorList.hp[id] * 90 / ActorList.companionStat(id - 1, 1));
                        Painter.drawText(graphics, GameTables.labels[menuItems[1][1]], color, 115, 115 + i * 74, 33, 0, 0, 0, 0, false);
                        drawStatBar(graphics, 2, ActorList.mp[id], ActorList.companionStat(id - 1, 2), 155, 105 + i * 74, true, 24);
                        drawBar(graphics, 100, 117 + i * 74, 1, ActorList.mp[id] * 90 / ActorList.companionStat(id - 1, 2));
                    }
                }
                return;
            case 1:
                drawPanel(graphics, 0, 65, 135, 110, 80, 180, true);
                Painter.fillRect(graphics, 0, 95, 160, 50, 14);
                graphics.setColor(11458768);
                graphics.fillTriangle(88, 167, 94, 160, 94, 174);
                graphics.fillTriangle(152, 167, 146, 160, 146, 174);
                Painter.drawNumber(graphics, quantity, 11458768, 120, 170, 33, false);
                Painter.drawText(graphics, GameTables.labels[25], 11458768, 105, 195, 33, 0, 0, 0, 0, false);
                // With a sell price of 8 in column 7 and a count of 3, 24 is drawn and later paid.
                rewardGold = GameTables.itemInfo[selectedId][7] * quantity;
                Painter.drawNumber(graphics, rewardGold, 11458768, 135, 183, 0, false);
                break;
        }
    }

    /**
     * Only decides the outcome of using the selected item on party[index] (target 0) or on the
     * whole party (target 1); resultCode tells applyItemEffect what to restore later. Status cures
     * act at once on BattleScreen's flags. Code 1 means the item is not needed, a message opens,
     * and no item is consumed.
     */
    public static void useItem(int target, int index) {
        byte itemId = ActorList.party[index];
        switch (itemType) {
            case 1:
                short cost;
                switch (target) {
                    case 0:
                        if (itemId == 0) {
                            cost = ActorList.baseStat(0, itemId, 1);
                        } else {
                            cost = ActorList.companionStat(itemId - 1, 1);
                        }
                        // A member below full hp can take the item. With full hp at 100 and hp at
                        // 100, resultCode becomes 1.
                        if (ActorList.hp[itemId] < cost) {
                            resultCode = 2;
                        } else {
                            resultCode = 1;
                            DialogBox.getInstance().open(-7, "Kh\u00f4ng c\u00e2\u0300n s\u01b0\u0309 du\u0323ng\uff01".toCharArray());
                        }
                        return;
                    case 1:
                        // An all-party item is allowed as soon as one member is below full hp; the
                        // first one found sets code 3.
                        for (int j = 0; j < ActorList.party.length; j++) {
                            byte otherId = ActorList.party[j];
                            if (otherId == 0) {
                                cost = ActorList.baseStat(0, otherId, 1);
                            } else {
                                cost = ActorList.companionStat(otherId - 1, 1);
                            }
                            if (ActorList.hp[otherId] < cost) {
                                resultCode = 3;
                                return;
                            }
                        }
                        resultCode = 1;
                        DialogBox.getInstance().open(-7, "Kh\u00f4ng c\u00e2\u0300n s\u01b0\u0309 du\u0323ng\uff01".toCharArray());
                        break;
                }
                return;
            case 2:
                switch (target) {
                    case 0:
                        if (itemId == 0) {
                            cost = ActorList.baseStat(0, itemId, 2);
                        } else {
                            cost = ActorList.companionStat(itemId - 1, 2);
                        }
                        if (ActorList.mp[itemId] < cost) {
                            resultCode = 4;
                        } else {
                            resultCode = 1;
                            DialogBox.getInstance().open(-7, "Kh\u00f4ng c\u00e2\u0300n s\u01b0\u0309 du\u0323ng\uff01".toCharArray());
                        }
                        return;
                    case 1:
                        for (int j = 0; j < ActorList.party.length; j++) {
                            byte otherId = ActorList.party[j];
                            if (otherId == 0) {
                                cost = ActorList.baseStat(0, otherId, 2);
                            } else {
                                cost = ActorList.companionStat(otherId - 1, 2);
                            }
                            if (ActorList.mp[otherId] < cost) {
                                resultCode = 5;
                                return;
                            }
                        }
                        resultCode = 1;
                        DialogBox.getInstance().open(-7, "Kh\u00f4ng c\u00e2\u0300n s\u01b0\u0309 du\u0323ng\uff01".toCharArray());
                        break;
                }
                return;
            case 3:
                short cost2;
                if (itemId == 0) {
                    cost = ActorList.baseStat(0, itemId, 1);
                    cost2 = ActorList.baseStat(0, itemId, 2);
                } else {
                    cost = ActorList.companionStat(itemId - 1, 1);
                    cost2 = ActorList.companionStat(itemId - 1, 2);
                }
                // A combined item is allowed when either hp or mp is below full.
                if (ActorList.hp[itemId] < cost || ActorList.mp[itemId] < cost2) {
                    resultCode = 6;
                } else {
                    resultCode = 1;
                    DialogBox.getInstance().open(-7, "Kh\u00f4ng c\u00e2\u0300n s\u01b0\u0309 du\u0323ng\uff01".toCharArray());
                }
                return;
            case 4:
                if (itemId == 0) {
                    cost = ActorList.baseStat(0, itemId, 1);
                } else {
                    cost = ActorList.companionStat(itemId - 1, 1);
                }
                if (ActorList.hp[itemId] < cost) {
                    resultCode = 7;
                } else {
                    resultCode = 1;
                    DialogBox.getInstance().open(-7, "Kh\u00f4ng c\u00e2\u0300n s\u01b0\u0309 du\u0323ng\uff01".toCharArray());
                }
                return;
            case 5:
                // A flag of -1 marks an active status. Clearing heroFlags column 3 also zeroes
                // heroStatusTurns column 2, both indexed by member id. frameTimer 25 makes state 5
                // end on the next tick.
                if (BattleScreen.getInstance().heroFlags[itemId][3] == -1) {
                    BattleScreen.getInstance().heroFlags[itemId][3] = 0;
                    BattleScreen.getInstance().heroStatusTurns[itemId][2] = 0;
                    frameTimer = 25;
                    resultCode = 8;
                } else {
                    resultCode = 1;
                    DialogBox.getInstance().open(-7, "Kh\u00f4ng bi\u0323 tru\u0301ng \u0111\u00f4\u0323c kh\u00f4ng c\u00e2\u0300n pha\u0309i s\u01b0\u0309 du\u0323ng\uff01".toCharArray());
                }
                return;
            case 6:
                if (BattleScreen.getInstance().heroFlags[itemId][4] == -1) {
                    BattleScreen.getInstance().heroFlags[itemId][4] = 0;
                    BattleScreen.getInstance().heroStatusTurns[itemId][3] = 0;
                    frameTimer = 25;
                    resultCode = 8;
                } else {
                    resultCode = 1;
                    DialogBox.getInstance().open(-7, "Kh\u00f4ng co\u0301 hi\u00ea\u0323u qua\u0309 \u0111i\u0323nh th\u00e2n kh\u00f4ng c\u00e2\u0300n pha\u0309i s\u01b0\u0309 du\u0323ng\uff01".toCharArray());
                }
                return;
            case 7:
                if (BattleScreen.getInstance().heroFlags[itemId][2] == -1) {
                    BattleScreen.getInstance().heroFlags[itemId][2] = 0;
                    BattleScreen.getInstance().heroStatusTurns[itemId][1] = 0;
                    frameTimer = 25;
                    resultCode = 8;
                } else {
                    resultCode = 1;
                    DialogBox.getInstance().open(-7, "Kh\u00f4ng co\u0301 h\u00f4\u0303n loa\u0323n kh\u00f4ng c\u00e2\u0300n s\u01b0\u0309 du\u0323ng\uff01".toCharArray());
                }
                return;
            case 8:
                if (BattleScreen.getInstance().heroFlags[itemId][1] == -1) {
                    BattleScreen.getInstance().heroFlags[itemId][1] = 0;
                    BattleScreen.getInstance().heroStatusTurns[itemId][0] = 0;
                    frameTimer = 25;
                    resultCode = 8;
                } else {
                    resultCode = 1;
                    DialogBox.getInstance().open(-7, "Kh\u00f4ng co\u0301 suy y\u00ea\u0301u kh\u00f4ng c\u00e2\u0300n s\u01b0\u0309 du\u0323ng\uff01".toCharArray());
                }
                return;
            case 9:
                for (int j = 0; j < ActorList.party.length; j++) {
                    // Columns 1 to 4 of statusFlags map to turn columns 0 to 3. This loop clears
                    // all four for every party member, by member id like the single-target cures.
                    for (int k = 1; k < 5; k++) {
                        BattleScreen.getInstance().heroFlags[ActorList.party[j]][k] = 0;
                        BattleScreen.getInstance().heroStatusTurns[ActorList.party[j]][k - 1] = 0;
                    }
                }
                frameTimer = 25;
                resultCode = 8;
                return;
        }
    }

    /**
     * Applies the restore chosen by useItem; codes 1 and 8 and any others do nothing.
     * Single-target codes use party[index], while 3 and 5 restore every member.
     */
    public static void applyItemEffect(int index, int value) {
        byte itemId = ActorList.party[index];
        switch (resultCode) {
            case 2:
                ActorList.restoreHp(itemId, value);
                return;
            case 3:
                for (int j = 0; j < ActorList.party.length; j++) {
                    ActorList.restoreHp(ActorList.party[j], value);
                }
                return;
            case 4:
                ActorList.restoreMp(itemId, value);
                return;
            case 5:
                for (int j = 0; j < ActorList.party.length; j++) {
                    ActorList.restoreMp(ActorList.party[j], value);
                }
                return;
            case 6:
                ActorList.restoreHp(itemId, value);
                ActorList.restoreMp(itemId, value);
                return;
            case 7:
                ActorList.restoreHp(itemId, value);
                return;
        }
    }

    /**
     * The value is always drawn at x, with color passed to Painter.drawNumber. When flagged, a 5x7
     * glyph from GameTables.digitStrips[2] is drawn at x and the max value 5 pixels after it.
     */
    public static void drawStatBar(Graphics graphics, int kind, int value, int max, int x, int y, boolean flagged, int color) {
        if (flagged) {
            Object obj = null;
            Painter.drawRegion(graphics, GameTables.digitStrips[2], 60, 0, 5, 7, 0, x, y);
            Painter.drawNumber(graphics, max, x + 5, y, 2, 20);
        }
        Painter.drawNumber(graphics, value, x, y, 2, color);
    }

    /**
     * Draws a 90-pixel dark track, then a fill of the given width. Callers pass value * 90 / max,
     * so a full value fills the track. kind 0, 1 and 2 choose the three colors that callers use
     * for hp, mp and exp.
     */
    public static void drawBar(Graphics graphics, int x, int y, int kind, int width) {
        Painter.fillRect(graphics, 0, x, y, 90, 2);
        switch (kind) {
            case 0:
                Painter.fillRect(graphics, 14498112, x, y, width, 2);
                return;
            case 1:
                Painter.fillRect(graphics, 3778525, x, y, width, 2);
                return;
            case 2:
                Painter.fillRect(graphics, 14926686, x, y, width, 2);
                return;
        }
    }
}
