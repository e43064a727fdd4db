/*
 * Runs the game's single full-screen canvas: a lazily built singleton that owns the main loop, the
 * active scene, a screen-wipe effect and the pause screen. run() repaints, waits for the paint to
 * finish, then (unless the pause screen is up) swaps in any queued scene and updates it, pacing
 * each pass to 40 ms. Key events and taps on the on-screen key bar at the bottom set bits in the
 * static keyState mask, which scenes read through pollInput and consumeKey. handleCommand takes a
 * payment result and either grants the selected shop item and saves, or puts the screens back as
 * they were before the purchase.
 */
import com.PayCanvas;
import com.SmsPay;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements SmsPay, Runnable {
    /**
     * While true the loop keeps running; once stopGame clears it, run finishes its pass and
     * destroys the MIDlet.
     */
    private boolean running;
    /**
     * Milliseconds since the last forced garbage collection, counting each loop pass as at least
     * 40.
     */
    private long gcTimer;
    /**
     * Volatile because hideNotify and showNotify set it on the platform's event thread while run()
     * reads it on the loop thread.
     */
    private volatile boolean paused;
    /**
     * While set, paint draws the pause screen and run() skips scene updates; any key bit or a tap
     * anywhere clears it.
     */
    private static boolean pauseShown;
    /**
     * Set by stopGame; while it is set, showNotify skips the pause screen. The cancel paths of
     * handleCommand clear it.
     */
    public static boolean interrupted;
    private Renderable currentScene;
    /**
     * Queued by setNextScene and swapped in by run() after the next paint.
     */
    private Renderable nextScene;
    private boolean skipSleep;
    /**
     * Bit mask of pressed keys, one bit per key as given by keyToFlag; several key codes share a
     * bit.
     */
    public static int keyState;
    /**
     * Cycles 0 to 31, advancing once per unpaused loop pass.
     */
    public static byte frameCounter;
    public boolean effectActive;
    /**
     * Wipe state: [0] cell size in px, [1] row count, [2] direction (1 or -1), [3] pattern 0 to 7,
     * [4] progress.
     */
    private int[] effectParams;
    public static byte offsetY;
    private static GameCanvas instance;
    public PayCanvas payCanvas;
    /**
     * Position of the last pointer release; -1 means no tap is waiting to be read.
     */
    private static int pointerX;
    private static int pointerY;
    private Image pointerImage;
    private static int[] leftSoftRect;
    private static int[] rightSoftRect;
    private static int[] key0Rect;
    private static int[] key3Rect;
    private static int[] key7Rect;
    private static int[] key9Rect;
    /**
     * Covers the whole 240 x 320 screen, so any tap on it ends the pause screen.
     */
    public static int[] screenRect;
    /**
     * Height of the key bar under the 300 px game area.
     */
    private static short bottomBarHeight;

    private GameCanvas() {
        this.running = true;
        this.paused = false;
        this.skipSleep = false;
        this.effectActive = false;
        this.effectParams = new int[5];
        // If this returns true, stopGame clears running here, so run() exits at once and destroys
        // the MIDlet.
        if (Shop.sewingSMS()) {
            this.stopGame();
        }
        this.setFullScreenMode(true);
        // Runs before Shop.channel is handed to PayCanvas below.
        Shop.loadConfig();
        this.currentScene = GameScreen2.getInstance();
        // The first scene is initialised here because run() calls init only on scenes it swaps in.
        this.currentScene.init();
        this.pointerImage = ImageLoader.load("/u/pointer_W958c");
        GameCanvas.offsetY = 10;
        // The pay canvas gets 240 by 300 + bottomBarHeight = 320 px.
        this.payCanvas = new PayCanvas(Midlet.instance, this, "53", Shop.channel, "01", "example_game", 240, 300 + GameCanvas.bottomBarHeight, false, false);
    }

    public static GameCanvas getInstance() {
        if (GameCanvas.instance == null) {
            GameCanvas.instance = new GameCanvas();
        }
        return GameCanvas.instance;
    }

    public final void setSkipSleep(final boolean skipSleep) {
        this.skipSleep = skipSleep;
    }

    /**
     * Clearing keyState stops a key held while hidden from staying set. pauseShown makes paint
     * draw the pause screen and run() stop updating the scene.
     */
    protected final void hideNotify() {
        Sound.pause();
        GameCanvas.keyState = 0;
        GameCanvas.pauseShown = true;
        this.paused = true;
    }

    /**
     * Resumes the loop but leaves the pause screen up, unless interrupted is set or GameScreen is
     * in mode 107; in those cases music restarts straight away.
     */
    public final void showNotify() {
        Sound.pause();
        GameCanvas.keyState = 0;
        if (GameCanvas.interrupted) {
            GameCanvas.pauseShown = false;
            Sound.play(Sound.currentTrack);
        }
        if (GameScreen.getInstance().mode == 107) {
            GameCanvas.pauseShown = false;
            Sound.play(Sound.currentTrack);
        }
        this.paused = false;
    }

    /**
     * Exceptions from platformRequest are swallowed and the game keeps running.
     */
    public final void openUrl(final String url) {
        try {
            // A true result means the MIDlet must exit before the request is handled, so the loop
            // is stopped.
            if (Midlet.instance.platformRequest(url)) {
                this.stopGame();
            }
        }
        catch (Exception ex) {}
    }

    public final void stopGame() {
        GameCanvas.interrupted = true;
        this.running = false;
    }

    public final void startWipe(final int direction) {
        // Squares sit in 30 px cells.
        this.effectParams[0] = 30;
        // 299 / 30 + 1 = 10 rows, enough to cover the 300 px game area.
        this.effectParams[1] = 299 / this.effectParams[0] + 1;
        // Direction 1 starts each square full and shrinks it, uncovering the scene; -1 starts
        // empty and grows it until the screen is black.
        this.effectParams[2] = direction;
        // Picks which of paint's eight orderings the squares follow.
        this.effectParams[3] = RandomUtil.between(0, 7);
        // paint adds 2 per frame and ends the wipe once progress passes 40, so it lasts 21 painted
        // frames.
        this.effectParams[4] = 0;
        this.effectActive = true;
    }

    private int mapKeyCode(int gameAction) {
        // Digits 48 to 57, codes of magnitude 6 or 7, 35 and 42 stay raw; any other code goes
        // through getGameAction, so an arrow key becomes UP 1, LEFT 2, RIGHT 5, DOWN 6 or FIRE 8.
        if ((gameAction < 48 || gameAction > 57) && Math.abs(gameAction) != 6 && Math.abs(gameAction) != 7 && gameAction != 35 && gameAction != 42) {
            gameAction = this.getGameAction(gameAction);
        }
        return gameAction;
    }

    public final void setNextScene(final Renderable nextScene) {
        this.nextScene = nextScene;
    }

    public final void collectGarbage() {
        System.gc();
        this.gcTimer = 0L;
    }

    // Maps a key code or game action to its bit in keyState.
    private static int keyToFlag(final int keyCode) {
        switch (keyCode) {
            case -11: {
                return 512;
            }
            // A game action and a keypad digit share one bit: UP or '2' gives 8, LEFT or '4' gives
            // 2, RIGHT or '6' gives 1, DOWN or '8' gives 4, FIRE or '5' gives 16.
            case 1:
            case 50: {
                return 8;
            }
            case 2:
            case 52: {
                return 2;
            }
            case 5:
            case 54: {
                return 1;
            }
            case 6:
            case 56: {
                return 4;
            }
            case 8:
            case 53: {
                return 16;
            }
            case 48: {
                return 32;
            }
            case 49: {
                return 1024;
            }
            case 51: {
                return 2048;
            }
            case 55: {
                return 4096;
            }
            // The soft keys -6 and -7 get bits 128 and 256.
            case -6: {
                return 128;
            }
            case -7: {
                return 256;
            }
            case 57: {
                return 64;
            }
            case 42: {
                return 8192;
            }
            case 35: {
                return 16384;
            }
            // Codes with no bit return 0, so pressing or releasing them leaves keyState unchanged.
            default: {
                if (Math.abs(keyCode) == 6) {
                    return 128;
                }
                if (Math.abs(keyCode) == 7) {
                    return 256;
                }
                return 0;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        keyCode = this.mapKeyCode(keyCode);
        GameCanvas.keyState |= keyToFlag(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keyCode = this.mapKeyCode(keyCode);
        // Clears the bit for this code even if another key sharing that bit is still held.
        GameCanvas.keyState &= ~keyToFlag(keyCode);
    }

    // Turns a tap on the on-screen key bar into the matching key bit.
    public static boolean pollInput(final int mask) {
        // mapKeyCode is an instance method, so the singleton is needed to map the bar's keys.
        final GameCanvas instance = GameCanvas.instance;
        // The rects are tested in this order and only the first hit counts. isInRect clears
        // keyState on a hit, so the key's bit is set on an emptied mask; a tap at (50, 310) misses
        // the left soft, right soft and 9 rects, hits key0Rect {44, 300, 34, 20} and leaves
        // keyState = 32.
        if (GameCanvas.pointerX != -1 && GameCanvas.pointerY != -1) {
            if (isInRect(GameCanvas.leftSoftRect)) {
                GameCanvas.keyState |= keyToFlag(instance.mapKeyCode(-6));
            }
            else if (isInRect(GameCanvas.rightSoftRect)) {
                GameCanvas.keyState |= keyToFlag(instance.mapKeyCode(-7));
            }
            else if (isInRect(GameCanvas.key9Rect)) {
                GameCanvas.keyState |= keyToFlag(instance.mapKeyCode(57));
            }
            else if (isInRect(GameCanvas.key0Rect)) {
                GameCanvas.keyState |= keyToFlag(instance.mapKeyCode(48));
            }
            else if (isInRect(GameCanvas.key3Rect)) {
                GameCanvas.keyState |= keyToFlag(instance.mapKeyCode(51));
            }
            else if (isInRect(GameCanvas.key7Rect)) {
                GameCanvas.keyState |= keyToFlag(instance.mapKeyCode(55));
            }
        }
        // Any one of the mask's bits set counts as pressed.
        return (GameCanvas.keyState & mask) != 0x0;
    }

    /**
     * On a hit the mask bits are cleared and resetPointer then clears all of keyState and the
     * pointer, so one press or tap is reported once; a held key only comes back with a new
     * keyPressed.
     */
    public static boolean consumeKey(final int mask) {
        if (pollInput(mask)) {
            GameCanvas.keyState &= ~mask;
            // In GameScreen3 state 2 a consumed key also asks GameScreen to redraw.
            if (GameScreen3.getInstance().state == 2) {
                GameScreen.getInstance().needRedraw = true;
            }
            resetPointer();
            return true;
        }
        return false;
    }

    /**
     * Each pass targets 40 ms (25 frames per second). serviceRepaints blocks until paint is done,
     * so scene logic never runs during a paint.
     */
    public final void run() {
        while (this.running) {
            if (!this.paused) {
                final long currentTimeMillis = System.currentTimeMillis();
                Sound.tick();
                this.repaint();
                this.serviceRepaints();
                // While the pause screen is up, frameCounter, scene swaps and updates all stand
                // still.
                if (!GameCanvas.pauseShown) {
                    // The pre-increment wraps 31 to 0, e.g. 31 becomes 32, which is over 31, so 0
                    // is stored.
                    GameCanvas.frameCounter = ++GameCanvas.frameCounter > 31 ? 0 : GameCanvas.frameCounter;
                    // The swap happens after this pass's paint, so the new scene gets init and one
                    // update before it is first drawn.
                    if (this.nextScene != null) {
                        // The old scene is released before the new one's init runs.
                        if (this.currentScene != null) {
                            this.currentScene.release();
                            this.currentScene = null;
                        }
                        this.currentScene = this.nextScene;
                        this.nextScene = null;
                        this.currentScene.init();
                        this.nextScene = null;
                    }
                    this.currentScene.update();
                }
                else if (isInRect(GameCanvas.screenRect) || GameCanvas.keyState != 0) {
                    GameCanvas.keyState = 0;
                    GameCanvas.pauseShown = false;
                    GameCanvas.interrupted = false;
                    Sound.play(Sound.currentTrack);
                }
                final long elapsed = System.currentTimeMillis() - currentTimeMillis;
                // A pass counts as at least 40 ms: a 25 ms pass adds 40, a 60 ms pass adds 60, so
                // a forced GC comes about every 7 s of running.
                this.gcTimer += ((elapsed > 40L) ? elapsed : 40L);
                if (this.gcTimer > 7000L) {
                    System.gc();
                    this.gcTimer = 0L;
                }
                // Sleeps off the rest of the 40 ms, e.g. a 15 ms pass sleeps 25; longer passes and
                // skipSleep go straight on to the next pass.
                if (!this.skipSleep && elapsed < 40L) {
                    try {
                        Thread.sleep(40L - elapsed);
                    }
                    catch (InterruptedException ex) {}
                }
            }
        }
        // Reached only after running is cleared; the static MIDlet reference is dropped after
        // destroyApp.
        Midlet.instance.destroyApp(true);
        Midlet.instance = null;
    }

    protected final void paint(final Graphics graphics) {
        graphics.setFont(Fonts.normal);
        if (!GameCanvas.pauseShown) {
            this.currentScene.paint(graphics);
            // The wipe is drawn over the scene, and it advances only when a paint runs.
            if (this.effectActive) {
                // Grid of black squares that grow or shrink to wipe the screen
                graphics.setColor(0);
                int size = 0;
                final int columns = 8;
                for (int i = 0; i < columns; ++i) {
                    for (int j = 0; j < this.effectParams[1]; ++j) {
                        // Sets each square's starting size from the direction: full cell for 1,
                        // zero for -1.
                        switch (this.effectParams[2]) {
                            case 1: {
                                size = this.effectParams[0];
                                break;
                            }
                            case -1: {
                                size = 0;
                                break;
                            }
                        }
                        // Each pattern adds (position - progress) * direction and clamps to 0..30.
                        // Rows, reversed rows, columns, reversed columns and four halved diagonals
                        // set the order. With direction -1, pattern 0, progress 10 and row 3: 0 +
                        // (3 - 10) * -1 = 7.
                        switch (this.effectParams[3]) {
                            case 0: {
                                size += (j - this.effectParams[4]) * this.effectParams[2];
                                size = ((size < 0) ? 0 : ((size > this.effectParams[0]) ? this.effectParams[0] : size));
                                break;
                            }
                            case 1: {
                                size += (this.effectParams[1] - j - this.effectParams[4]) * this.effectParams[2];
                                size = ((size < 0) ? 0 : ((size > this.effectParams[0]) ? this.effectParams[0] : size));
                                break;
                            }
                            case 2: {
                                size += (i - this.effectParams[4]) * this.effectParams[2];
                                size = ((size < 0) ? 0 : ((size > this.effectParams[0]) ? this.effectParams[0] : size));
                                break;
                            }
                            case 3: {
                                size += (columns - i - this.effectParams[4]) * this.effectParams[2];
                                size = ((size < 0) ? 0 : ((size > this.effectParams[0]) ? this.effectParams[0] : size));
                                break;
                            }
                            case 4: {
                                size += ((i + j >> 1) - this.effectParams[4]) * this.effectParams[2];
                                size = ((size < 0) ? 0 : ((size > this.effectParams[0]) ? this.effectParams[0] : size));
                                break;
                            }
                            case 5: {
                                size += ((columns - i + j >> 1) - this.effectParams[4]) * this.effectParams[2];
                                size = ((size < 0) ? 0 : ((size > this.effectParams[0]) ? this.effectParams[0] : size));
                                break;
                            }
                            case 6: {
                                size += ((i + this.effectParams[1] - j >> 1) - this.effectParams[4]) * this.effectParams[2];
                                size = ((size < 0) ? 0 : ((size > this.effectParams[0]) ? this.effectParams[0] : size));
                                break;
                            }
                            case 7: {
                                size += ((columns - i + this.effectParams[1] - j >> 1) - this.effectParams[4]) * this.effectParams[2];
                                size = ((size < 0) ? 0 : ((size > this.effectParams[0]) ? this.effectParams[0] : size));
                                break;
                            }
                        }
                        // Centres the square in its 30 px cell. With size = 10, the square starts 10
                        // px into the cell.
                        graphics.fillRect(this.effectParams[0] * i + (this.effectParams[0] - size >> 1), this.effectParams[0] * j + (this.effectParams[0] - size >> 1), size, size);
                    }
                }
                // Progress moves on after the frame is drawn, so the frame with progress 40 is
                // still shown.
                this.effectParams[4] += 2;
                if (this.effectParams[4] > 40) {
                    this.effectActive = false;
                }
            }
        }
        else {
            // Pause screen: a filled background, a box and two lines of text; anchor 33 is HCENTER
            // | BOTTOM, centring both lines on x = 120.
            graphics.setFont(Fonts.normal);
            Painter.fillRect(graphics, 0, 0, 0, 240, 300);
            Painter.fillRect(graphics, 2111039, 92, 125, 58, 30);
            DialogBox.getInstance();
            Painter.drawText(graphics, "Ta\u0323m d\u01b0\u0300ng", 120, 150, 33, 11458768);
            graphics.drawString("- B\u1ea5m ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 tr\u1edf l\u1ea1i tro\u0300 ch\u01a1i -", 120, 290, 33);
        }
        // Both the game and pause paths reach this point, so the bottom bar and the pointer image
        // are drawn on every paint.
        Painter.fillRect(graphics, 0, 0, 300, 240, GameCanvas.bottomBarHeight);
        this.paintPointer(graphics);
    }

    // 1 = payment succeeded; any other value runs the cancel path.
    public final void handleCommand(final int result) {
        if (result == 1) {
            // The paid item is the shop menu entry under the cursor; an entry with no case here
            // gets only the save below.
            switch (Shop.menuItems[Shop.cursor]) {
                case 0: {
                    // A negative purchases[0] is what item 7 tests below.
                    Shop.purchases[0] = -100;
                    Effects.getInstance().onPaid();
                    break;
                }
                case 2: {
                    ActorList.getInstance();
                    ActorList.addMoney(12000);
                    Shop.purchases[2] = 0;
                    // Returns to where the purchase was opened: choice 1 goes to GameScreen3 state
                    // 5, with the sub-state taken from difficulty (1 or 2 gives 1, 3 gives 0,
                    // others left as they are); choice 2 resumes battle at step 7.
                    switch (Shop.getInstance().choice) {
                        case 1: {
                            GameScreen3.getInstance().setState(5);
                            switch (GameScreen.getInstance().difficulty) {
                                case 1:
                                case 2: {
                                    GameScreen.getInstance().setSubStateValue(1);
                                    break;
                                }
                                case 3: {
                                    GameScreen.getInstance().setSubStateValue(0);
                                    break;
                                }
                            }
                            break;
                        }
                        case 2: {
                            BattleScreen.getInstance().setState((byte)2);
                            GameScreen3.getInstance().setState(3);
                            BattleScreen.getInstance().setBattleStep(7);
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    ActorList.getInstance();
                    ActorList.addCrystals(300);
                    ActorList.getInstance();
                    ActorList.addMoney(2000);
                    Shop.purchases[3] = 0;
                    break;
                }
                case 4: {
                    Shop.purchases[4] = -100;
                    ActorList.getInstance();
                    ActorList.addMoney(2000);
                    break;
                }
                case 5: {
                    ActorList.getInstance();
                    ActorList.addSoul(200);
                    ActorList.getInstance();
                    ActorList.addMoney(2000);
                    Shop.purchases[5] = 0;
                    break;
                }
                case 6: {
                    // Grants one ultimate charge and resumes the battle at step 9 with music.
                    BattleScreen.ultimateCharges = 1;
                    Shop.purchases[6] = 0;
                    ActorList.getInstance();
                    ActorList.addMoney(2000);
                    BattleScreen.getInstance().setState((byte)2);
                    GameScreen3.getInstance().setState(3);
                    BattleScreen.getInstance().setBattleStep(9);
                    Sound.play(Sound.currentTrack);
                    break;
                }
                case 7: {
                    // Refills when purchases[0] is negative; otherwise only when ActorList is not
                    // already full.
                    if (Shop.purchases[0] < 0) {
                        ActorList.getInstance();
                        ActorList.refill();
                    }
                    else if (!ActorList.full) {
                        ActorList.getInstance();
                        ActorList.refill();
                    }
                    Shop.purchases[7] = -100;
                    ActorList.getInstance();
                    ActorList.addMoney(2000);
                    break;
                }
                case 8: {
                    Shop.purchases[8] = 0;
                    BattleScreen.getInstance().restoreHeroes();
                    ActorList.getInstance();
                    ActorList.addMoney(2000);
                    GameScreen3.getInstance().setState(3);
                    BattleScreen.getInstance().setState((byte)2);
                    BattleScreen.getInstance().subPhase = 1;
                    break;
                }
                case 9: {
                    ActorList.getInstance();
                    ActorList.addItem(ActorList.otherItems, 11, 30, 1);
                    ActorList.getInstance();
                    ActorList.addMoney(2000);
                    Shop.purchases[9] = 0;
                    break;
                }
            }
            // Every paid item ends with save and then commit before returning.
            GameTables.save();
            GameTables.commit();
            return;
        }
        // 0 is a cancel: input is unlocked, and in shop mode 0 the shop simply reopens at state 0.
        if (result == 0) {
            GameScreen3.inputLocked = false;
            if (Shop.getInstance().mode == 0) {
                Shop.getInstance().setState(0);
                Sound.play(Sound.currentTrack);
                return;
            }
            // For other modes, the screen the item was opened from is put back without granting
            // anything; item 2 takes the same return route as its paid case.
            switch (Shop.menuItems[Shop.cursor]) {
                case 0: {
                    GameScreen3.getInstance().setState(6);
                    DialogBox.visible = true;
                    Effects.getInstance().onCancelled();
                    break;
                }
                case 2: {
                    switch (Shop.getInstance().choice) {
                        case 1: {
                            GameScreen3.getInstance().setState(5);
                            switch (GameScreen.getInstance().difficulty) {
                                case 1:
                                case 2: {
                                    GameScreen.getInstance().setSubStateValue(1);
                                    break;
                                }
                                case 3: {
                                    GameScreen.getInstance().setSubStateValue(0);
                                    break;
                                }
                            }
                            break;
                        }
                        case 2: {
                            BattleScreen.getInstance().setState((byte)2);
                            GameScreen3.getInstance().setState(3);
                            BattleScreen.getInstance().setBattleStep(7);
                            break;
                        }
                    }
                    Sound.play(Sound.currentTrack);
                    break;
                }
                case 6: {
                    BattleScreen.getInstance().setState((byte)2);
                    GameScreen3.getInstance().setState(3);
                    break;
                }
                case 8: {
                    BattleScreen.getInstance().reset();
                    break;
                }
                case 7: {
                    GameScreen3.getInstance().setState(1);
                    Shop.getInstance().setState(0);
                    Sound.play(Sound.currentTrack);
                    break;
                }
            }
            // Clearing interrupted lets the next showNotify keep the pause screen up.
            GameCanvas.interrupted = false;
            return;
        }
        // Any result other than 1 or 0 runs the same steps as 0.
        GameScreen3.inputLocked = false;
        if (Shop.getInstance().mode == 0) {
            Shop.getInstance().setState(0);
            Sound.play(Sound.currentTrack);
            return;
        }
        switch (Shop.menuItems[Shop.cursor]) {
            case 0: {
                GameScreen3.getInstance().setState(6);
                DialogBox.visible = true;
                Effects.getInstance().onCancelled();
                break;
            }
            case 2: {
                switch (Shop.getInstance().choice) {
                    case 1: {
                        GameScreen3.getInstance().setState(5);
                        switch (GameScreen.getInstance().difficulty) {
                            case 1:
                            case 2: {
                                GameScreen.getInstance().setSubStateValue(1);
                                break;
                            }
                            case 3: {
                                GameScreen.getInstance().setSubStateValue(0);
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        BattleScreen.getInstance().setState((byte)2);
                        GameScreen3.getInstance().setState(3);
                        BattleScreen.getInstance().setBattleStep(7);
                        break;
                    }
                }
                Sound.play(Sound.currentTrack);
                break;
            }
            case 6: {
                BattleScreen.getInstance().setState((byte)2);
                GameScreen3.getInstance().setState(3);
                break;
            }
            case 8: {
                BattleScreen.getInstance().reset();
                break;
            }
            case 7: {
                GameScreen3.getInstance().setState(1);
                Shop.getInstance().setState(0);
                Sound.play(Sound.currentTrack);
                break;
            }
        }
        GameCanvas.interrupted = false;
    }

    public final void paintPointer(final Graphics graphics) {
        Painter.drawImage(graphics, this.pointerImage, 0, 0, 300, 0);
    }

    // Rect is {x, y, width, height}; a hit clears the pointer and key state.
    public static boolean isInRect(final int[] rect) {
        // Arrays shorter than four never match.
        if (rect.length < 4) {
            return false;
        }
        final int pointerX = GameCanvas.pointerX;
        final int pointerY = GameCanvas.pointerY;
        final int x = rect[0];
        final int y = rect[1];
        final int width = rect[2];
        final int height = rect[3];
        // Edges are inclusive: leftSoftRect {0, 300, 41, 20} matches x 0 to 41 and y 300 to 320. A
        // waiting-for-nothing pointer (-1, -1) gives pointerX - x < 0 for every rect here, so it
        // never hits.
        if (pointerX - x >= 0 && pointerX - x <= width && pointerY - y >= 0 && pointerY - y <= height) {
            // The tap is consumed, so a later rect test cannot match it again.
            resetPointer();
            return true;
        }
        return false;
    }

    /**
     * A press only clears the pointer and all key bits; the tap counts where the pointer is
     * released.
     */
    public final void pointerPressed(final int x, final int y) {
        resetPointer();
    }

    public final void pointerReleased(final int x, final int y) {
        // Held until pollInput, consumeKey or the pause check in run() reads it.
        GameCanvas.pointerX = x;
        GameCanvas.pointerY = y;
    }

    public final void pointerDragged(final int x, final int y) {
    }

    private static void resetPointer() {
        // -1 marks that no tap is waiting; clearing keyState also drops any key still held.
        GameCanvas.pointerX = -1;
        GameCanvas.pointerY = -1;
        GameCanvas.keyState = 0;
    }

    static {
        GameCanvas.pauseShown = false;
        GameCanvas.interrupted = false;
        GameCanvas.keyState = 0;
        GameCanvas.frameCounter = 0;
        GameCanvas.offsetY = 0;
        GameCanvas.pointerX = -1;
        GameCanvas.pointerY = -1;
        // Bar rects are {x, y, width, height} at y 300 and 20 high; across the 240 px width they
        // run left soft 0 to 41, 0 at 44, 3 at 82, 7 at 122, 9 at 161, right soft 199 to 240.
        leftSoftRect = new int[] { 0, 300, 41, 20 };
        rightSoftRect = new int[] { 199, 300, 41, 20 };
        key0Rect = new int[] { 44, 300, 34, 20 };
        key3Rect = new int[] { 82, 300, 34, 20 };
        key7Rect = new int[] { 122, 300, 34, 20 };
        key9Rect = new int[] { 161, 300, 34, 20 };
        screenRect = new int[] { 0, 0, 240, 320 };
        GameCanvas.bottomBarHeight = 20;
    }
}
