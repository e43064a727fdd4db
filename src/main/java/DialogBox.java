/*
 * Shows one dialog at a time on a 240-pixel-wide screen: typed-out pages of text, centred single
 * messages, small menu items, multiple-choice menus and timed toasts, all drawn from one shared
 * instance. open, showSubtitled, setMenuItem and showMenu store the text and a kind code, reset
 * the typing state and raise GameScreen3.dialogOpen. Each frame, render (or renderMenu for choice
 * menus) reveals one more character through advanceText and draws the visible page. update reacts
 * to a tap or key 16 by finishing the page at once, turning to the next page, or closing the
 * dialog. Text may hold '#' plus a digit to change colour and '$' to restore it or mark the end;
 * the index fields track these tag characters so each page still starts at the right offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox {
    /**
     * Lazily created by getInstance and shared by every caller, so all dialog state below belongs
     * to whichever dialog was opened last.
     */
    private static DialogBox instance;

    /**
     * Characters being typed out, including the '#' and '$' tag characters that are not drawn
     * themselves.
     */
    private char[] text;
    private char[] subtitle;
    private char[] toast;
    private int style;
    /**
     * Zero-based page number; the first character of the page is pageSize * lineIndex +
     * skippedChars.
     */
    private int lineIndex;
    /**
     * Exclusive end of the revealed characters; the draw loops show text[start .. charIndex), and
     * it is clamped to text.length once the text runs out.
     */
    private int charIndex;
    /**
     * Visible characters per page, set to two lines' worth (charsPerLine << 1) by setText and
     * showSubtitled.
     */
    private int pageSize;
    /**
     * Static, so every instance and every page shares the value computed from the font width at
     * the last setText or showSubtitled call.
     */
    private static int charsPerLine;
    /**
     * 0 while characters are still appearing, 1 once the page is complete and waiting for input.
     */
    private int phase = 0;
    /**
     * Cycles 0..10 while a page waits; the "more" triangle is drawn only on values 6 to 10, so it
     * blinks.
     */
    private int blinkCounter = 0;
    public int color;
    /**
     * Set to 1 when the draw loop meets a '$' as the last character; update then calls finishLine
     * instead of the normal page turn.
     */
    private byte lineDone;
    /**
     * Chooses layout and input handling: -10 menu item, -8 two centred lines, -7 one centred line,
     * -6 one or more wrapped rows, -5 typed text without a title, and any other value typed text
     * whose title comes from a names table.
     */
    private byte kind = 0;
    public static Image background;
    private byte boxHeight;
    private byte lineSpacing;
    private String currentText = "";
    private int baseY;
    /**
     * Tag characters met on the current page; they take no screen cell, so they are added to
     * skippedChars when the page turns.
     */
    private int pendingChars = 0;
    /**
     * Running total of tag characters on all earlier pages; without it each later page would start
     * too early by that many characters.
     */
    private int skippedChars = 0;
    private int defaultColor = 0;
    /**
     * Colour for the page body; -1 means unset, and the draw code then substitutes the fallback
     * colour.
     */
    private int currentColor = -1;
    /**
     * Colour chosen by the last '#' tag, or -1 after a '$'; a page turn copies it into
     * currentColor so a colour run can continue onto the next page.
     */
    private int highlightColor = -1;
    private byte hasTag;
    /**
     * Counts advance steps on the current page; the page is complete when it reaches pageSize, so
     * tag characters skipped within a step do not use up page space.
     */
    private short timer;
    private byte charsPerRow;
    /**
     * Chosen by open for kind -6 when the text is longer than one row of charsPerRow characters.
     */
    private boolean multiRow;
    private byte rowCount;
    private int optionType;
    private int optionIndex;
    private int optionValue;
    private int subType;
    private int subIndex;
    private int toastColor;
    /**
     * Raised by showMenu and cleared when renderMenu confirms a choice.
     */
    public static boolean visible = false;
    private String[] options;
    /**
     * One-based index into options, because options[0] is the prompt.
     */
    public byte selectedOption = 1;
    public static byte pendingAction;
    private short boxHalfWidth;
    private short boxHalfHeight;
    /**
     * Calls to drawBox since the last open; the box half-size grows as 8 * animTicks squared.
     */
    private short animTicks;
    /**
     * 0 while the box is growing, 1 once it is full size; boxed kinds draw their text and accept
     * dismissal only in state 1.
     */
    private short animState;

    private DialogBox() {
    }

    public static DialogBox getInstance() {
        if (instance == null) {
            instance = new DialogBox();
        }
        return instance;
    }

    /**
     * Draws the current dialog for one frame and, except for kind -10, moves the typing on by one
     * step first, because setMenuItem stores no text for advanceText to read.
     */
    public final void render(Graphics graphics) {
        this.baseY = 45;
        this.boxHeight = 60;
        this.lineSpacing = (byte) (Fonts.lineHeight + 2);
        if (this.kind != -10) {
            this.advanceText();
        }
        switch (this.kind) {
            case -10:
                switch (this.optionType) {
                    case 0:
                    case 1:
                        // Menu types 0 and 1 draw a single line and get a 30-pixel box; other
                        // types draw two lines and need 40 pixels.
                        this.drawBox(graphics, 0, 135, 240, 30);
                        break;
                    default:
                        this.drawBox(graphics, 0, 130, 240, 40);
                }
                // Until drawBox finishes its grow animation only the box is drawn. With the 8 * t
                // * t growth the full width of 120 is reached on the fourth call, so text appears
                // from the fourth frame on.
                if (this.animState == 1) {
                    if (this.optionType == 0) {
                        this.drawMenuItem(graphics, 0xaed8d0, 128, 155, 33);
                        return;
                    }
                    this.drawMenuItem(graphics, 0xaed8d0, 105, 155, 33);
                    return;
                }
                break;
            case -8:
                this.drawBox(graphics, 0, 125, 240, 50);
                if (this.animState == 1) {
                    graphics.setColor(this.color);
                    // Anchor TOP | HCENTER centres each line on x = 120; subtracting the ascent
                    // lifts the text so it sits around y = 138 and y = 162 inside the 125..175
                    // box.
                    graphics.drawChars(this.text, 0, this.text.length, 120, 138 - Fonts.ascent, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawChars(this.subtitle, 0, this.subtitle.length, 120, 162 - Fonts.ascent, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                break;
            case -7:
                this.drawBox(graphics, 0, 134, 240, 32);
                if (this.animState == 1) {
                    graphics.setColor(this.color);
                    graphics.drawChars(this.text, 0, this.text.length, 120, 150 - Fonts.ascent, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                break;
            case -6:
                if (!this.multiRow) {
                    this.drawBox(graphics, 0, 135, 240, 30);
                    if (this.animState == 1) {
                        graphics.setColor(this.color);
                        graphics.drawChars(this.text, 0, this.text.length, 120, 150 - Fonts.ascent + 1, Graphics.TOP | Graphics.HCENTER);
                        return;
                    }
                    break;
                }
                // The box is centred on y = 150 and is 30 pixels per row. For example, with
                // charWidth 10 there are 23 columns, a 50-character text needs 3 rows, and the box
                // spans y = 105 to 195.
                this.drawBox(graphics, 0, 150 - 15 * this.rowCount, 240, 30 * this.rowCount);
                if (this.animState != 1) break;
                graphics.setColor(this.color);
                int col = 0;
                int row = 0;
                for (int index = 0; index < this.text.length; ++index) {
                    // Rows begin at 150 - 11 * rowCount, 5 pixels from the left edge, and move
                    // down one font line each time the column count reaches charsPerRow.
                    graphics.drawChar(this.text[index], 5 + col * Fonts.charWidth, 150 - 11 * this.rowCount + row * Fonts.lineHeight, 0);
                    if (++col < this.charsPerRow) continue;
                    row++;
                    col = 0;
                }
                return;
            case -5:
                this.drawText(graphics, this.color);
                return;
            default:
                if (background != null) {
                    // The optional static background is drawn only for titled text dialogs and is
                    // cleared whenever a dialog closes.
                    Painter.drawImage(graphics, background, 0, 240, 300 - this.boxHeight, 40);
                }
                this.drawText(graphics, 0xaed8d0);
        }
    }

    /**
     * Draws the page backdrop, an optional title tab and the revealed part of the current page,
     * applying colour tags as it goes. fallbackColor is the body colour when nothing else is set
     * and is restored by '$'.
     */
    private void drawText(Graphics graphics, int fallbackColor) {
        int counter;
        int start;
        int parseInt;
        // The title lookup depends on the kind. A negative kind k indexes ActorList.names at
        // -(k+2), so -2 maps to 0 and -3 maps to 1. A positive kind indexes Effects.names at k-1.
        DialogBox.drawBackground(graphics, this.boxHeight);
        switch (this.style) {
            case 0:
                if (this.kind < 0) {
                    this.currentText = ActorList.names[-(this.kind + 2)];
                } else {
                    this.currentText = Effects.names[this.kind - 1];
                }
                // The tab is sized to the title: length * charWidth + 15 pixels wide, placed one
                // font line plus 6 pixels above the top of the box at 300 - boxHeight.
                DialogBox.drawFrame(graphics, this.currentText.length() * Fonts.charWidth + 15, 0, 300 - this.boxHeight - Fonts.lineHeight - 6);
                Painter.drawText(graphics, this.currentText, 5, 300 - this.boxHeight - 4, 36, 0xffff00);
                break;
            case 1:
                // Style 1 has no title, and its body takes the dialog colour instead of the
                // fallback.
                this.currentColor = this.color;
                break;
            case 2:
                this.currentText = "H\u01b0\u01a1\u0301ng\u00a0d\u00e2\u0303n nhi\u00ea\u0323m\u00a0vu\u0323";
                DialogBox.drawFrame(graphics, this.currentText.length() * Fonts.charWidth + 15, 0, 300 - this.boxHeight - Fonts.lineHeight - 6);
                Painter.drawText(graphics, this.currentText, 5, 300 - this.boxHeight - 4, 36, this.color);
                break;
            case 3:
                this.currentText = "H\u01b0\u01a1\u0301ng\u00a0d\u00e2\u0303n nhi\u00ea\u0323m\u00a0vu\u0323";
                // Style 3 draws a fixed 119x22 region of the dialog image as its tab instead of a
                // width-matched frame.
                Painter.drawRegion(graphics, GameScreen.getInstance().dialogImage, 0, 60, 119, 22, 0, 0, 300 - this.boxHeight - Fonts.lineHeight - 6);
                Painter.drawText(graphics, this.currentText, 5, 300 - this.boxHeight - 4, 36, this.color);
        }
        if (this.currentColor < 0) {
            this.defaultColor = fallbackColor;
            this.currentColor = fallbackColor;
        }
        graphics.setColor(this.currentColor);
        // counter starts one below start because it is incremented before each character is
        // placed, so the first visible character gets offset 0.
        counter = (start = this.pageSize * this.lineIndex + this.skippedChars) - 1;
        // '#' followed by a digit switches the text colour, '$' restores it or ends the text
        for (int index = start; index < this.charIndex; ++index) {
            if (this.text[index] == '#') {
                // The character after '#' must be a decimal digit, or Integer.parseInt throws
                // NumberFormatException. Digits 1 to 7 choose RGB white, red, green, blue, yellow,
                // magenta and cyan, and any other digit keeps the previous colour.
                parseInt = Integer.parseInt(String.valueOf(this.text[index + 1]));
                switch (parseInt) {
                    case 1:
                        this.defaultColor = 0xffffff;
                        break;
                    case 2:
                        this.defaultColor = 0xff0000;
                        break;
                    case 3:
                        this.defaultColor = 0xff00;
                        break;
                    case 4:
                        this.defaultColor = 0xff;
                        break;
                    case 5:
                        this.defaultColor = 0xffff00;
                        break;
                    case 6:
                        this.defaultColor = 0xff00ff;
                        break;
                    case 7:
                        this.defaultColor = 65535;
                        break;
                }
                this.highlightColor = this.defaultColor;
                graphics.setColor(this.highlightColor);
                // Skipping twice here, plus the loop increment, moves past '#' and the digit. The
                // character after them is drawn in this same iteration, in the new colour.
                ++index;
                ++index;
            } else if (this.text[index] == '$') {
                graphics.setColor(fallbackColor);
                // A '$' before the end is replaced by the next character, which is drawn in the
                // fallback colour. A '$' at the very end marks the page finished, and lineDone
                // routes the next tap through finishLine.
                if (index != this.text.length - 1) {
                    ++index;
                } else {
                    this.charIndex = this.text.length - 1;
                    this.phase = 1;
                    this.lineDone = 1;
                }
                this.highlightColor = -1;
            }
            ++counter;
            if (this.text[index] == '$') continue;
            // Each character takes the cell (counter - start) in a grid charsPerLine wide with 15
            // pixels of left margin. For example, with charsPerLine 21, offset 21 lands in column
            // 0 of the second row, one lineSpacing lower.
            graphics.drawChar(this.text[index], 15 + (counter - start) % charsPerLine * Fonts.charWidth, 300 - this.baseY - Fonts.ascent + (counter - start) / charsPerLine * this.lineSpacing, 20);
        }
        // The blinking triangle near the bottom edge shows that the page is complete and waiting
        // for a tap.
        if (this.phase == 1 && this.blinkCounter > 5) {
            graphics.setColor(0xaed8d0);
            graphics.fillTriangle(120, 295, 115, 292, 125, 292);
        }
    }

    /**
     * One typing step per frame: in phase 0 it skips over tag characters, reveals one more
     * character and ends the page once timer reaches pageSize or the text runs out; in phase 1 it
     * only drives the blink counter.
     */
    private void advanceText() {
        switch (this.phase) {
            case 0: {
                ++this.timer;
                if (this.charIndex < this.text.length) {
                    if (this.text[this.charIndex] == '#') {
                        // A colour tag uses two positions ('#' and the digit), so charIndex jumps
                        // over both and pendingChars records them for the page offset.
                        this.pendingChars += 2;
                        this.hasTag = 1;
                        this.charIndex += 2;
                    } else if (this.text[this.charIndex] == '$') {
                        ++this.pendingChars;
                        ++this.charIndex;
                    }
                    // These checks apply only from the second page on. They clear pendingChars
                    // when a tag sits exactly on the page boundary, so it is not counted twice,
                    // and they end the text early when a '$' closes it there.
                    if (this.lineIndex > 0) {
                        if (this.charIndex == this.pageSize * this.lineIndex && this.text[this.charIndex] == '#') {
                            this.pendingChars = 0;
                        }
                        if (this.charIndex == (this.pageSize + 2) * this.lineIndex && this.charIndex != this.text.length && this.text[this.charIndex] == '$') {
                            this.pendingChars = 0;
                        }
                        if (this.charIndex == (this.pageSize + 2) * this.lineIndex && this.charIndex == this.text.length - 1 && this.text[this.charIndex] == '$') {
                            this.finishLine();
                        }
                        // A '$' as the final character after this one ends the text: charIndex
                        // jumps to the end and the page switches to waiting.
                        if (this.charIndex == this.text.length - 2 && this.text[this.charIndex + 1] == '$') {
                            this.charIndex = this.text.length;
                            this.phase = 1;
                            this.timer = 0;
                        }
                    }
                }
                ++this.charIndex;
                // On later pages, pendingChars is cleared when the revealed end reaches pageSize +
                // pendingChars + skippedChars. The switch falls through without clearing hasTag
                // while lineIndex is 0.
                switch (this.hasTag) {
                    case 1: {
                        if (this.lineIndex > 0) {
                            if (this.pageSize + this.pendingChars + this.skippedChars == this.charIndex) {
                                this.pendingChars = 0;
                            }
                            this.hasTag = 0;
                            break;
                        }
                    }
                }
                // Typing continues until a full page of steps has run or the text is exhausted;
                // charIndex may have jumped past the end over a tag, so it is clamped before the
                // page is marked complete.
                if (this.timer != this.pageSize && this.charIndex < this.text.length) break;
                if (this.charIndex >= this.text.length) {
                    this.charIndex = this.text.length;
                }
                this.phase = 1;
                this.timer = 0;
                break;
            }
            case 1: {
                // Counts 0 to 10 and wraps: 10 becomes 11, which is more than 10, so it resets to
                // 0.
                this.blinkCounter = ++this.blinkCounter > 10 ? 0 : this.blinkCounter;
            }
        }
    }

    /**
     * Handles a tap inside GameCanvas.screenRect or key 16 for everything except choice menus,
     * which renderMenu handles.
     */
    public final void update() {
        if (GameCanvas.isInRect(GameCanvas.screenRect) || GameCanvas.consumeKey(16)) {
            switch (this.kind) {
                case -8:
                case -7:
                case -6:
                case -10:
                    // Boxed kinds close only after their grow animation has finished, so an early
                    // tap is ignored.
                    if (this.animState != 1) {
                        break;
                    }
                    GameScreen3.dialogOpen = false;
                    GameScreen3.subSceneActive = false;
                    this.currentColor = -1;
                    this.highlightColor = -1;
                    return;
                default:
                    switch (this.phase) {
                        case 0: {
                            int index;
                            // Repeats the advanceText typing step to reveal the rest of the page
                            // in one go. The loop stops at the end of the page or the text, and
                            // the 1000-pass limit keeps it from spinning forever.
                            for (index = 0; index < 1000; ++index) {
                                ++this.timer;
                                if (this.charIndex < this.text.length) {
                                    if (this.text[this.charIndex] == '#') {
                                        this.pendingChars += 2;
                                        this.hasTag = 1;
                                        this.charIndex += 2;
                                    } else if (this.text[this.charIndex] == '$') {
                                        ++this.pendingChars;
                                        ++this.charIndex;
                                    }
                                    if (this.lineIndex > 0) {
                                        if (this.charIndex == this.pageSize * this.lineIndex && this.text[this.charIndex] == '#') {
                                            this.pendingChars = 0;
                                        }
                                        if (this.charIndex == (this.pageSize + 2) * this.lineIndex && this.charIndex != this.text.length && this.text[this.charIndex] == '$') {
                                            this.pendingChars = 0;
                                        }
                                        if (this.charIndex == (this.pageSize + 2) * this.lineIndex && this.charIndex == this.text.length - 1 && this.text[this.charIndex] == '$') {
                                            this.finishLine();
                                        }
                                        if (this.charIndex == this.text.length - 2 && this.text[this.charIndex + 1] == '$') {
                                            this.charIndex = this.text.length;
                                            this.phase = 1;
                                            this.timer = 0;
                                        }
                                    }
                                }
                                ++this.charIndex;
                                switch (this.hasTag) {
                                    case 1: {
                                        if (this.lineIndex > 0) {
                                            if (this.pageSize + this.pendingChars + this.skippedChars == this.charIndex) {
                                                this.pendingChars = 0;
                                            }
                                            this.hasTag = 0;
                                            break;
                                        }
                                    }
                                }
                                if (this.timer != this.pageSize && this.charIndex < this.text.length) continue;
                                break;
                            }
                            // gave up without reaching the end of the page
                            if (index >= 1000) {
                                return;
                            }
                            // Same clamp and switch to waiting as in advanceText, so render starts
                            // blinking the triangle on the next frame.
                            if (this.charIndex >= this.text.length) {
                                this.charIndex = this.text.length;
                            }
                            this.phase = 1;
                            this.timer = 0;
                        }
                        break;
                        case 1: {
                            if (this.lineDone == 0) {
                                // When the whole text has been shown, a tap closes the dialog,
                                // clears the shared flags and the background, and resets
                                // GameScreen's taskState to 0.
                                if (this.charIndex == this.text.length) {
                                    GameScreen3.dialogOpen = false;
                                    GameScreen3.subSceneActive = false;
                                    background = null;
                                    this.currentColor = -1;
                                    this.highlightColor = -1;
                                    this.phase = 0;
                                    GameScreen.getInstance().taskState = 0;
                                    return;
                                }
                                ++this.lineIndex;
                                this.phase = 0;
                                this.lineDone = 0;
                                // Turning the page folds this page's tag characters into
                                // skippedChars, so the next page's start index skips them.
                                this.skippedChars += this.pendingChars;
                                this.pendingChars = 0;
                                // A colour tag still active at the page break carries over as the
                                // next page's starting colour; otherwise the colour is reset to
                                // the fallback.
                                if (this.highlightColor > 0) {
                                    this.currentColor = this.highlightColor;
                                } else {
                                    this.currentColor = -1;
                                }
                                this.phase = 0;
                                break;
                            }
                            this.finishLine();
                        }
                    }
            }
        }
    }

    /**
     * Used when a '$' ends the text exactly at a page boundary. It lowers the same flags as a
     * normal close, but also advances the page counters, so the instance is left as if one more
     * page had been turned.
     */
    private void finishLine() {
        GameScreen3.dialogOpen = false;
        GameScreen3.subSceneActive = false;
        background = null;
        this.currentColor = -1;
        this.highlightColor = -1;
        ++this.lineIndex;
        this.phase = 0;
        this.skippedChars += this.pendingChars;
        this.pendingChars = 0;
        this.lineDone = 0;
    }

    /**
     * Starts a new dialog of the given kind. It resets the grow animation, picks style and colour
     * from the kind, loads the characters through setText and raises GameScreen3.dialogOpen so
     * other screens know a dialog is showing.
     */
    public final void open(int type, char[] cs) {
        this.animState = 0;
        this.boxHalfWidth = 0;
        this.boxHalfHeight = 0;
        this.animTicks = 0;
        this.kind = (byte) type;
        switch (type) {
            case -9: {
                this.style = 3;
                this.color = 0xff0000;
                break;
            }
            case -8: {
                this.style = 3;
                this.color = 0xdbdbd3;
                break;
            }
            case -7: {
                this.color = 0xdbdbd3;
                this.style = 1;
                break;
            }
            case -6: {
                int length;
                this.color = 0xdbdbd3;
                this.style = 1;
                // Rows are 230 pixels wide; the row count is a ceiling division, so 46 characters
                // at 23 per row give 2 rows and 47 give 3.
                this.charsPerRow = (byte) (230 / Fonts.charWidth);
                if ((length = cs.length) > this.charsPerRow) {
                    this.multiRow = true;
                    this.rowCount = length % this.charsPerRow == 0 ? (byte) (length / this.charsPerRow) : (byte) (length / this.charsPerRow + 1);
                    break;
                }
                this.multiRow = false;
                break;
            }
            case -5: {
                this.color = 0xff0000;
                this.style = 2;
                break;
            }
            // Titled dialogs keep whatever colour was set before, and their body uses the fallback
            // colour passed by render.
            default: {
                this.style = 0;
            }
        }
        this.setText(cs, 1);
        GameScreen3.dialogOpen = true;
    }

    /**
     * Resets every typing counter so the first page starts at index 0, and recomputes the page
     * geometry from the current font. For example, charWidth 10 gives 21 characters per line and a
     * 42-character page.
     */
    private void setText(char[] text, int lineCount) {
        this.text = text;
        this.lineIndex = 0;
        this.charIndex = 0;
        this.phase = 0;
        this.pendingChars = 0;
        this.skippedChars = 0;
        this.blinkCounter = 0;
        this.currentColor = -1;
        this.timer = 0;
        charsPerLine = 210 / Fonts.charWidth;
        this.pageSize = charsPerLine << 1;
    }

    /**
     * Shows two centred lines (kind -8). Only the basic counters are reset; the grow animation
     * state is left as it is, and pendingChars and skippedChars are untouched because this kind
     * never draws paged text.
     */
    public final void showSubtitled(String s1, String s2) {
        char[] cs = s1.toCharArray();
        char[] cs1 = s2.toCharArray();
        this.kind = -8;
        this.lineIndex = 0;
        this.charIndex = 0;
        this.phase = 0;
        this.blinkCounter = 0;
        this.text = cs;
        this.subtitle = cs1;
        this.color = 0xffffff;
        charsPerLine = 210 / Fonts.charWidth;
        this.pageSize = charsPerLine << 1;
        GameScreen3.dialogOpen = true;
    }

    /**
     * Stores the values drawMenuItem needs for a kind -10 box. No text is loaded, which is why
     * render does not call advanceText for this kind.
     */
    public final void setMenuItem(int optionType, int optionIndex, int subType, int subIndex, int optionValue) {
        this.kind = -10;
        this.optionType = optionType;
        this.optionIndex = optionIndex;
        this.subType = subType;
        this.subIndex = subIndex;
        this.optionValue = optionValue;
        GameScreen3.dialogOpen = true;
    }

    /**
     * Draws a label from GameTables.labels and, depending on optionType, a number or a second
     * line. The number is placed after the label, at 12 pixels per label entry.
     */
    private void drawMenuItem(Graphics graphics, int color, int x, int y, int anchor) {
        switch (this.optionType) {
            case 0:
                Painter.drawText(graphics, GameTables.labels[this.optionIndex], color, x, 155, 33, 0, 0, 0, 0, false);
                break;
            case 1:
                Painter.drawText(graphics, GameTables.labels[this.optionIndex], color, x, 155, 33, 0, 0, 0, 0, false);
                Painter.drawNumber(graphics, this.optionValue, color, x + GameTables.labels[this.optionIndex].length * 12, 151, 33, false);
                break;
            // The two-line form shifts everything 15 pixels right. Its second line comes from
            // itemTexts (subType 1) or iconSetB (subType 2), so a subType other than these leaves
            // ss without a value to read.
            case 2: {
                Painter.drawText(graphics, GameTables.labels[this.optionIndex], color, x + 15, 147, 33, 0, 0, 0, 0, false);
                short[] ss = null;
                int offset = 0;
                switch (this.subType) {
                    case 1:
                        offset = 15;
                        ss = GameTables.itemTexts[this.subIndex][0];
                        break;
                    case 2:
                        offset = 20;
                        ss = GameTables.iconSetB[this.subIndex][0];
                }
                Painter.drawText(graphics, ss, color, x + 15, 167, 33, 0, 0, 0, 0, false);
                Painter.drawNumber(graphics, this.optionValue, color, x + offset + ss.length * 12, 168, 33, true);
                break;
            }
            case 3:
                Painter.drawText(graphics, GameTables.labels[this.optionIndex], color, x, 155, 33, 0, 0, 0, 0, false);
                Painter.drawText(graphics, GameTables.titleTexts[this.optionValue][0], color, x, 168, 33, 0, 0, 0, 0, false);
        }
    }

    /**
     * Toasts are independent of the main dialog: the message stays here while the remaining tick
     * count and the visibility flag live on GameScreen3.
     */
    public final void setToast(char[] message, int ticks) {
        this.toastColor = 0xffffff;
        this.toast = message;
        GameScreen3.getInstance().toastTicks = ticks;
        GameScreen3.getInstance().toastVisible = true;
    }

    public final void drawToast(Graphics graphics) {
        // The backing rectangle is 10 pixels wider than the text on each side and centred on x =
        // 120. For example, 10 characters at charWidth 10 give a 120-pixel rectangle starting at x
        // = 60.
        Painter.fillRect(graphics, 2111039, 120 - this.toast.length * Fonts.charWidth / 2 - 10, 9, this.toast.length * Fonts.charWidth + 20, 25);
        graphics.setColor(this.toastColor);
        graphics.drawChars(this.toast, 0, this.toast.length, 120, 31, 33);
        // Each draw uses up one tick, so the toast lasts as many frames as the count passed to
        // setToast.
        GameScreen3.getInstance().toastTicks--;
        if (GameScreen3.getInstance().toastTicks <= 0) {
            GameScreen3.getInstance().toastTicks = 0;
            GameScreen3.getInstance().toastVisible = false;
        }
    }

    /**
     * options[0] is the prompt text and options 1 to n-1 are the choices. selectedOption is reset
     * only when it lies past the last choice, so the cursor starts where the last menu left it.
     */
    public final void showMenu(byte menuType, byte kind, String[] options) {
        DialogBox.visible = true;
        this.options = options;
        if (this.selectedOption > options.length - 1) {
            this.selectedOption = 1;
        }
        this.kind = kind;
        char[] cs;
        switch (menuType) {
            case 2: {
                this.style = 4;
                cs = this.options[0].toCharArray();
                this.color = 0xff0000;
                break;
            }
            default: {
                this.style = 0;
                cs = this.options[0].toCharArray();
                this.color = 0xdbdbd3;
            }
        }
        this.setText(cs, 1);
    }

    /**
     * Runs a choice menu for one frame: it handles input, advances the typing, draws the prompt
     * like drawText (with a 5-pixel margin), and, once the whole prompt is shown, lists the
     * choices and lets keys move and confirm the selection.
     */
    public final void renderMenu(Graphics graphics, int fallbackColor) {
        int parseInt;
        int counter;
        int start;
        int color;
        if (this.charIndex == this.text.length) {
            if (GameCanvas.consumeKey(8)) {
                // Key 8 moves up and key 4 moves down, wrapping within 1..options.length - 1. For
                // example, with three choices, pressing up at 1 goes to 3.
                this.selectedOption = --this.selectedOption < 1 ? (byte) (this.options.length - 1) : this.selectedOption;
            } else if (GameCanvas.consumeKey(4)) {
                this.selectedOption = ++this.selectedOption > this.options.length - 1 ? (byte) 1 : this.selectedOption;
            } else if (GameCanvas.consumeKey(16)) {
                // Confirming passes the one-based choice to Effects and hides the menu; the dialog
                // state itself is left for the next showMenu.
                Effects.getInstance().select(this.selectedOption);
                visible = false;
            }
        } else if (GameCanvas.isInRect(GameCanvas.screenRect) || GameCanvas.consumeKey(16)) {
            switch (this.phase) {
                case 0: {
                    int index;
                    for (index = 0; index < 1000; ++index) {
                        ++this.timer;
                        // Unlike update, this stops reading at length - 1, so the last character
                        // is never checked as a tag during fast-forward.
                        if (this.charIndex < this.text.length - 1) {
                            if (this.text[this.charIndex] == '#') {
                                this.pendingChars += 2;
                                this.hasTag = 1;
                                this.charIndex += 2;
                            } else if (this.text[this.charIndex] == '$') {
                                ++this.pendingChars;
                                ++this.charIndex;
                            }
                            if (this.lineIndex > 0) {
                                if (this.charIndex == this.pageSize * this.lineIndex && this.text[this.charIndex] == '#') {
                                    this.pendingChars = 0;
                                }
                                if (this.charIndex == (this.pageSize + 2) * this.lineIndex && this.charIndex != this.text.length && this.text[this.charIndex] == '$') {
                                    this.pendingChars = 0;
                                }
                                if (this.charIndex == (this.pageSize + 2) * this.lineIndex && this.charIndex == this.text.length - 1 && this.text[this.charIndex] == '$') {
                                    this.finishLine();
                                }
                                if (this.charIndex == this.text.length - 2 && this.text[this.charIndex + 1] == '$') {
                                    this.charIndex = this.text.length;
                                    this.phase = 1;
                                    this.timer = 0;
                                }
                            }
                        }
                        ++this.charIndex;
                        switch (this.hasTag) {
                            case 1: {
                                if (this.lineIndex > 0) {
                                    if (this.pageSize + this.pendingChars + this.skippedChars == this.charIndex) {
                                        this.pendingChars = 0;
                                    }
                                    this.hasTag = 0;
                                    break;
                                }
                            }
                        }
                        if (this.timer != this.pageSize && this.charIndex < this.text.length) continue;
                        break;
                    }
                    // gave up without reaching the end of the page
                    if (index >= 1000) {
                        break;
                    }
                    if (this.charIndex >= this.text.length) {
                        this.charIndex = this.text.length;
                    }
                    this.phase = 1;
                    this.timer = 0;
                    break;
                }
                case 1: {
                    if (this.lineDone == 0) {
                        // At the end of the prompt a tap does not close the menu; it only resets
                        // the colours, because the choice list now takes the input.
                        if (this.charIndex == this.text.length) {
                            this.currentColor = -1;
                            this.highlightColor = -1;
                            break;
                        }
                        ++this.lineIndex;
                        this.phase = 0;
                        this.skippedChars += this.pendingChars;
                        this.pendingChars = 0;
                        if (this.highlightColor > 0) {
                            this.currentColor = this.highlightColor;
                            break;
                        }
                        this.currentColor = -1;
                        break;
                    }
                    this.currentColor = -1;
                    ++this.lineIndex;
                    this.phase = 0;
                    this.lineDone = 0;
                    this.skippedChars += this.pendingChars;
                    this.pendingChars = 0;
                    break;
                }
            }
        }
        this.baseY = 45;
        this.boxHeight = 60;
        this.lineSpacing = (byte) (Fonts.lineHeight + 2);
        // This still runs after the input handling above, so a fast-forwarded page is complete
        // before it is drawn.
        this.advanceText();
        DialogBox.drawBackground(graphics, this.boxHeight);
        switch (this.style) {
            case 0: {
                if (this.kind < 0) {
                    this.currentText = ActorList.names[-(this.kind + 2)];
                    break;
                }
                this.currentText = Effects.names[this.kind - 1];
                break;
            }
            case 4: {
                this.currentText = "H\u01b0\u01a1\u0301ng\u00a0d\u00e2\u0303n";
            }
        }
        // The title is white, except for style 4 with a negative kind, which is red.
        if (this.currentText != null) {
            DialogBox.drawFrame(graphics, this.currentText.length() * Fonts.charWidth + 15, 0, 300 - this.boxHeight - Fonts.lineHeight - 6);
            if (this.kind < 0) {
                if (this.style == 4) {
                    graphics.setColor(0xff0000);
                } else {
                    graphics.setColor(0xffffff);
                }
                graphics.drawString(this.currentText, 5, 300 - this.boxHeight - 4, 36);
            } else {
                graphics.setColor(0xffffff);
                graphics.drawString(this.currentText, 5, 300 - this.boxHeight - 4, 36);
            }
        }
        if (this.currentColor < 0) {
            this.defaultColor = fallbackColor;
            this.currentColor = fallbackColor;
        }
        graphics.setColor(this.currentColor);
        counter = (start = this.pageSize * this.lineIndex + this.skippedChars) - 1;
        for (int i = start; i < this.charIndex; ++i) {
            if (this.text[i] == '#') {
                switch (parseInt = Integer.parseInt(String.valueOf(this.text[i + 1]))) {
                    case 1:
                        this.defaultColor = 0xffffff;
                        break;
                    case 2:
                        this.defaultColor = 0xff0000;
                        break;
                    case 3:
                        this.defaultColor = 0xff00;
                        break;
                    case 4:
                        this.defaultColor = 0xff;
                        break;
                    case 5:
                        this.defaultColor = 0xffff00;
                        break;
                    case 6:
                        this.defaultColor = 0xff00ff;
                        break;
                    case 7:
                        this.defaultColor = 65535;
                        break;
                }
                this.highlightColor = this.defaultColor;
                graphics.setColor(this.highlightColor);
                ++i;
                ++i;
            } else if (this.text[i] == '$') {
                graphics.setColor(fallbackColor);
                if (i != this.text.length - 1) {
                    ++i;
                } else {
                    this.charIndex = this.text.length - 1;
                    this.phase = 1;
                    this.lineDone = 1;
                }
                this.highlightColor = -1;
            }
            ++counter;
            if (this.text[i] == '$') continue;
            graphics.drawChar(this.text[i], 5 + (counter - start) % charsPerLine * Fonts.charWidth, 300 - this.baseY - Fonts.ascent + (counter - start) / charsPerLine * this.lineSpacing, 20);
        }
        // The "more" triangle is shown only while later pages remain; on the last page the choice
        // list replaces it.
        if (this.phase == 1 && this.blinkCounter > 5 && this.charIndex != this.text.length) {
            graphics.setColor(0xffffff);
            graphics.fillTriangle(120, 295, 115, 292, 125, 292);
        }
        if (this.charIndex == this.text.length) {
            for (int n = 1; n < this.options.length; ++n) {
                color = this.selectedOption == n ? 0xaed8d0 : 0x959489;
                // Each choice is a panel spaced lineSpacing + 5 pixels below the previous one; the
                // selected choice gets a second panel drawn over it and a lighter text colour.
                GameScreen.getInstance().drawPanel(graphics, 1, 50, 140 - 2 * Fonts.lineHeight + (n - 1) * (this.lineSpacing + 5), 140, this.lineSpacing, 180, true);
                if (this.selectedOption == n) {
                    GameScreen.getInstance().drawPanel(graphics, 2, 50, 140 - 2 * Fonts.lineHeight + (n - 1) * (this.lineSpacing + 5), 140, this.lineSpacing, 40, true);
                }
                Painter.drawText(graphics, this.options[n], 120, 150 - Fonts.lineHeight - 8 + (n - 1) * (this.lineSpacing + 5), 33, color);
            }
        }
    }

    /**
     * Tiles a 119x58 region across the 240-pixel width at x = 0, 119 and 238, with its top at 300
     * - pos.
     */
    private static void drawBackground(Graphics graphics, int pos) {
        for (int x = 0; x < 240; x += 119) {
            Painter.drawRegion(graphics, GameScreen.getInstance().dialogImage, 0, 0, 119, 58, 0, x, 300 - pos);
        }
    }

    /**
     * Builds a title tab: a 6-pixel cap, 20-pixel middle tiles, one last middle tile placed to end
     * at width - 6 to cover any gap, then the closing cap. For example, width 100 gives tiles at
     * 6, 26, 46 and 66, then one at 74 and the cap at 94.
     */
    private static void drawFrame(Graphics graphics, int width, int height, int y) {
        Painter.drawRegion(graphics, GameScreen.getInstance().dialogImageLarge, 0, 0, 6, 23, 0, 0, y);
        for (int x = 6; x < width - 12; x += 20) {
            // A tile that would run into the closing cap is skipped; the final fixed-position tile
            // after the loop covers that space.
            if (x + 20 > width - 6) continue;
            Painter.drawRegion(graphics, GameScreen.getInstance().dialogImageLarge, 8, 0, 20, 23, 0, x + 0, y);
        }
        Painter.drawRegion(graphics, GameScreen.getInstance().dialogImageLarge, 8, 0, 20, 23, 0, width - 6 - 20, y);
        Painter.drawRegion(graphics, GameScreen.getInstance().dialogImageLarge, 0, 0, 6, 23, 1, width - 6, y);
    }

    /**
     * Draws the dialog panel. In state 0 it grows a bordered rectangle from the centre each call;
     * in state 1 it draws the full 240-pixel box with a double border.
     */
    private void drawBox(Graphics graphics, int x, int y, int width, int height) {
        ++this.animTicks;
        switch (this.animState) {
            case 0:
                graphics.setColor(0x243746);
                // The rectangle is drawn with the size from the previous call, so the first call
                // draws nothing, and the border appears only once the half-width is above 5.
                graphics.fillRect(120 - this.boxHalfWidth, y + height / 2 - this.boxHalfHeight, 2 * this.boxHalfWidth, 2 * this.boxHalfHeight);
                if (this.boxHalfWidth > 5) {
                    graphics.setColor(0xaed8d0);
                    graphics.drawRect(120 - this.boxHalfWidth, y + height / 2 - this.boxHalfHeight, 2 * this.boxHalfWidth, 2 * this.boxHalfHeight);
                    graphics.drawRect(121 - this.boxHalfWidth, y + 1 + height / 2 - this.boxHalfHeight, 2 * this.boxHalfWidth - 2, 2 * this.boxHalfHeight - 2);
                }
                // The half-size grows quadratically: 8, 32, 72, then 128 on the fourth call, which
                // is clamped to 120 and ends the animation.
                this.boxHalfWidth = (short) (8 * this.animTicks * this.animTicks);
                this.boxHalfHeight = (short) (8 * this.animTicks * this.animTicks);
                if (this.boxHalfWidth >= 120) {
                    this.boxHalfWidth = 120;
                    this.animState = 1;
                }
                // The half-height stops at height / 2. For example, a 30-pixel box stops at 15
                // while the width keeps growing.
                if (this.boxHalfHeight >= height / 2) {
                    this.boxHalfHeight = (short) (height / 2);
                    break;
                }
                break;
            case 1:
                graphics.setColor(0x243746);
                graphics.fillRect(0, y, 240, height);
                graphics.setColor(0xaed8d0);
                graphics.drawRect(0, y, 240, height);
                graphics.drawRect(1, y + 1, 238, height - 2);
        }
    }
}
