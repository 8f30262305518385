/*
 * Drives a full-screen canvas that shows text pages, a confirm-and-send flow for a priced item, a
 * link page and ranked score tables, plus a name-entry form after a game ends. Each show method
 * builds the page text in a TextLayout, records soft-key label widths for touch hit tests, sets
 * state, and makes the canvas current while a ContentLoader starts. Key and pointer callbacks only
 * record currentKey and pointer positions; handleKeys consumes currentKey once per call, and
 * updateFrame advances scrolling or polls PointBilling while a send runs. Configuration text comes
 * from the /soco.bin resource, read into a static string that getConfigText searches by key.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the rank tables, text pages and the send confirmation flow. state selects what paint() draws
 * and what handleKeys accepts: 3 sending, 4 text with back only, 5 confirm send, 6 link page, 8
 * name entry, 9 result text, 10 rank table, and 2 a back request.
 */
public final class ScoreboardScreen extends Canvas implements CommandListener {
    /**
     * Used to switch between this canvas, the name form and whatever screen was current before.
     */
    private Display display;
    /**
     * Screen that was current just before this canvas was shown; captured by startLoading and
     * onGameOver and handed out through getPreviousScreen.
     */
    private Displayable previousScreen;
    /**
     * Game canvas passed to showPricePoint; kept so getPendingTarget can return it.
     */
    private GameCanvas pendingTarget;
    /**
     * Id of the price point on offer, -1 when none; it is both the suffix of its description key
     * and the index given to billing calls.
     */
    private int chargeId;
    private RankStore rankStore;
    private PointBilling billing;
    /**
     * Picks the paint, handleKeys and updateFrame branch; 0, 2 and 8 match no branch in any of the
     * three, so for them only the background is drawn.
     */
    private byte state;
    /**
     * Link-page text and target read in the constructor; getConfigText returns "" for a missing
     * key, so isConfigured can test both lengths without a null check.
     */
    private String moreGamesText;
    private String moreGamesUrl;
    /**
     * Current prompt line; pages render it after transcript inside %c0% ... %c%, and error texts
     * carry their own %c1% tag.
     */
    private String message;
    /**
     * Pixel widths of the labels at the two bottom corners; pointerPressed treats a tap within
     * width + 8 of either edge of the bottom bar as that soft key.
     */
    private int rightLabelWidth;
    /**
     * Set true before each ContentLoader starts; read through isLoading and cleared only through
     * clearLoading.
     */
    private boolean loading;
    /**
     * Height of the laid-out text, or pairs times lineHeight for a rank table; scrolling, the
     * scroll bar and the narrower layout apply only when it exceeds viewHeight.
     */
    private int contentHeight;
    /**
     * Pixels the content is shifted up; the scroll code keeps it between 0 and contentHeight -
     * viewHeight.
     */
    private int scrollOffset;
    /**
     * Flat pairs from RankStore.getEntries: each even index holds a score text and the next odd
     * index its name; the last pair is drawn as rank 1.
     */
    private String[] rankEntries;
    private int leftLabelWidth;
    private MIDlet midlet;
    private int width;
    private int height;
    private Font font;
    /**
     * Font height plus 4; one text row, and also the height of the top and bottom bars.
     */
    private byte lineHeight;
    /**
     * Text of earlier steps in the current flow, starting with "> "; a finished step's message is
     * appended with "%n%> ", and it is set to null once a send flow ends.
     */
    private String transcript;
    private TextLayout textLayout;
    /**
     * Board on show, or -1 when RankStore has no first board, which hides and disables the left
     * soft key in state 9.
     */
    private int boardIndex;
    /**
     * Zero-based display row to highlight, row 0 being rank 1, or -1 for none; it takes the value
     * returned by RankStore.addEntry.
     */
    private int selectedIndex;
    // 0 puts the confirm label on the left soft key, anything else swaps the labels
    private int softkeyMode;
    /**
     * Raw key codes compared directly against keyPressed input; they are never passed through
     * getGameAction.
     */
    private int leftSoftKey;
    private int rightSoftKey;
    private Form nameForm;
    private TextField nameField;
    private Command okCommand;
    /**
     * Score held while the name form is open, then stored by commandAction.
     */
    private int pendingScore;
    /**
     * Height of the scrollable area: height minus both bars and 8 px padding for text pages, minus
     * two more lines for the table title and header. With lineHeight 16 that is 240 - 32 - 8 = 200
     * for text and 240 - 64 - 8 = 168 for a table.
     */
    private int viewHeight;
    /**
     * Latest pointer position, -1 when no pointer is down.
     */
    private int pointerX;
    private int pointerY;
    /**
     * Drag anchor, -1 when none; handleDrag moves it to the pointer after each vertical step, so
     * each step scrolls only by the distance since the last processed frame.
     */
    private int dragStartX;
    private int dragStartY;
    /**
     * Horizontal centres of the three table columns, drawn with the HCENTER anchor; set by
     * layoutRankTable.
     */
    private int rankColumnX;
    private int scoreColumnX;
    private int nameColumnX;
    /**
     * Start of the current send and time of the previous frame in milliseconds; updateFrame uses
     * both for the 30 second timeout.
     */
    private long sendStartTime;
    private long lastTickTime;
    /**
     * Scroll step per frame in pixels; positive raises scrollOffset. A held key fixes it at one
     * line, a fling decays it by 2 per frame.
     */
    private int scrollSpeed;
    /**
     * Game action held for continuous scrolling, 1 (UP) or 6 (DOWN), or -1 for none.
     */
    private int heldKey;
    /**
     * Last input waiting for handleKeys: a game action, a soft-key code or a LEFT/RIGHT made from
     * a swipe; -1 once consumed. Only the most recent press is kept.
     */
    private int currentKey;
    /**
     * Minimum horizontal travel in pixels before a drag counts as a left or right swipe.
     */
    private int dragThreshold;
    /**
     * Whole configuration resource as one string, shared by every instance; null when it could not
     * be read.
     */
    private static String textData = null;

    /**
     * Fixes the drawing area at 320 by 240 pixels, prepares the font and text layout, creates the
     * billing and rank helpers and reads the link configuration; soft-key layout starts in mode 0.
     */
    public ScoreboardScreen(final MIDlet midlet, final Display display, final int height, final int width, final int mode, final int left, final int right) {
        this.midlet = midlet;
        this.display = display;
        this.softkeyMode = 0;
        this.setFullScreenMode(true);
        this.width = 320;
        this.height = 240;
        // Proportional face, plain style, small size, per the MIDP Font constants.
        this.font = Font.getFont(64, 0, 8);
        this.lineHeight = (byte)(this.font.getHeight() + 4);
        this.leftSoftKey = -6;
        this.rightSoftKey = -7;
        this.currentKey = -1;
        this.heldKey = -1;
        this.pointerX = -1;
        this.pointerY = -1;
        this.dragStartX = -1;
        this.dragStartY = -1;
        this.dragThreshold = 10;
        // Must run before the getConfigText calls below, which search the static text it loads.
        this.loadTextData();
        this.textLayout = new TextLayout();
        // Default colour plus a two-entry colour table; page texts tag prompts with %c0% and error
        // texts with %c1%.
        this.textLayout.setDefaultColor(10079436);
        this.textLayout.setColorTable(new int[] { 16776960, 16711680 });
        this.textLayout.setFont(this.font);
        this.textLayout.setSize(this.width - 8, this.viewHeight);
        this.billing = new PointBilling(midlet);
        this.chargeId = -1;
        this.rankStore = new RankStore(midlet);
        this.moreGamesText = getConfigText("\u66f4\u591a\u6e38\u620f_\u63cf\u8ff0");
        this.moreGamesUrl = getConfigText("\u66f4\u591a\u6e38\u620f_\u94fe\u63a5\u5730\u5740");
        // State 0 has no paint branch, so until a show method runs only the background is drawn.
        this.state = 0;
    }
    
    /**
     * Hands the data to the rank store with both offsets fixed at 0.
     */
    public final void loadRankData(final String[] romData, final int n, final int n2) {
        this.rankStore.loadData(romData, 0, 0);
    }
    
    public final void showRankPage() {
        // The view leaves room for the title and column header lines on top of the two bars.
        this.viewHeight = this.height - (this.lineHeight << 2) - 8;
        this.selectedIndex = -1;
        this.boardIndex = 0;
        // Without a first board, shows an error text in state 9 with boardIndex -1, so only the
        // right-hand back soft key does anything.
        if (this.rankStore.getBoardName(this.boardIndex) == null) {
            this.transcript = "> ";
            this.boardIndex = -1;
            this.message = "%c1%\u9519\u8bef404%c%";
            this.textLayout.setText(this.transcript + "%c0%" + this.message + "%c%");
            this.showRankMenu();
            this.scrollOffset = 0;
        }
        else {
            // layoutRankTable depends on viewHeight set above, since it compares contentHeight
            // with it to choose the table width.
            this.layoutRankTable();
            this.state = 10;
        }
        // Runs in both branches so the canvas becomes current whichever page was built.
        this.startLoading();
    }
    
    public final void showDescription() {
        // Text pages keep only the two bars, so the view is two lines taller than the table view.
        this.viewHeight = this.height - (this.lineHeight << 1) - 8;
        this.transcript = "> ";
        // A missing resource and a missing link configuration give two different error texts, both
        // on the back-only page of state 4.
        if (ScoreboardScreen.textData != null) {
            if (this.isConfigured()) {
                this.message = this.moreGamesText;
                if (this.softkeyMode == 0) {
                    this.leftLabelWidth = this.font.stringWidth("\u8fde\u63a5");
                    this.rightLabelWidth = this.font.stringWidth("\u8fd4\u56de\u6e38\u620f");
                }
                else {
                    this.leftLabelWidth = this.font.stringWidth("\u8fd4\u56de\u6e38\u620f");
                    this.rightLabelWidth = this.font.stringWidth("\u8fde\u63a5");
                }
                // State 6 shows the text with a left soft key that opens moreGamesUrl.
                this.state = 6;
            }
            else {
                this.message = "%c1%\u9519\u8bef402%c%";
                this.showBackMenu();
            }
        }
        else {
            this.message = "%c1%\u9519\u8bef400%c%";
            this.showBackMenu();
        }
        // Lays out at full width first; if the text overflows, it is laid out again 8 px narrower
        // so the scroll bar at width - 8 does not cover it, and contentHeight is re-measured at
        // that width.
        this.textLayout.setSize(this.width - 8, this.viewHeight);
        this.textLayout.setText(this.transcript + "%c0%" + this.message + "%c%");
        if ((this.contentHeight = this.textLayout.getTextHeight()) > this.viewHeight) {
            this.textLayout.setSize(this.width - 16, this.viewHeight);
            this.contentHeight = this.textLayout.getTextHeight();
        }
        this.scrollOffset = 0;
        this.startLoading();
    }
    
    /**
     * Stores the target and charge id for later reads by package classes, then builds the
     * confirmation page from the configured description for this id followed by the price text
     * from PointBilling.
     */
    public final void showPricePoint(final int id, final GameCanvas target) {
        this.chargeId = id;
        this.pendingTarget = target;
        this.viewHeight = this.height - (this.lineHeight << 1) - 8;
        this.textLayout.setSize(this.width - 8, this.viewHeight);
        this.transcript = "> ";
        if (ScoreboardScreen.textData != null) {
            // Clears the static error text before a new flow; a later failure in updateFrame
            // appends whatever is stored there.
            PointBilling.errorMessage = null;
            // Key is a fixed prefix with the id appended, so id 3 gives the prefix followed by
            // "3"; a missing key yields "".
            this.message = getConfigText("\u8ba1\u8d39\u70b9_\u63cf\u8ff0_" + id);
            this.message += this.billing.getPriceText(this.chargeId);
            // Enters state 5, where the left soft key starts the charge.
            this.showSendMenu();
        }
        else {
            this.message = "%c1%\u9519\u8bef400%c%";
            this.showBackMenu();
        }
        this.textLayout.setText(this.transcript + "%c0%" + this.message + "%c%");
        if ((this.contentHeight = this.textLayout.getTextHeight()) > this.viewHeight) {
            this.textLayout.setSize(this.width - 16, this.viewHeight);
            this.contentHeight = this.textLayout.getTextHeight();
        }
        this.scrollOffset = 0;
        this.startLoading();
    }
    
    /**
     * Passes a numbered parameter straight through to the text layout.
     */
    public final void setTextParam(final int index, final String value) {
        this.textLayout.setParam(index, value);
    }
    
    /**
     * Called when a game ends: with no board it shows the error page; otherwise
     * RankStore.isHighScore decides between asking for a name and showing a fixed message on the
     * result page.
     */
    public final void onGameOver(final int index, final int score) {
        this.previousScreen = null;
        // Captured before any setCurrent below, so getPreviousScreen returns the screen shown
        // before this canvas or the form.
        this.previousScreen = this.display.getCurrent();
        this.loading = true;
        new ContentLoader(this, null).start();
        this.viewHeight = this.height - (this.lineHeight << 1) - 8;
        // Same error page as showRankPage: state 9 with boardIndex -1 hides the left soft key.
        if (this.rankStore.getBoardName(0) == null) {
            this.selectedIndex = -1;
            this.boardIndex = -1;
            this.loading = true;
            this.display.setCurrent(this);
            new ContentLoader(this, null).start();
            this.transcript = "> ";
            this.message = "%c1%\u9519\u8bef404%c%";
            this.textLayout.setText(this.transcript + "%c0%" + this.message + "%c%");
            this.scrollOffset = 0;
            this.showRankMenu();
        }
        else {
            this.boardIndex = 0;
            this.pendingScore = score;
            // The name form replaces the canvas; state 8 has no paint or key branch, and the flow
            // resumes in commandAction when OK is chosen.
            if (this.rankStore.isHighScore(0, score)) {
                this.nameForm = new Form("");
                // Field holds at most 6 characters with no input constraint (TextField.ANY).
                this.nameField = new TextField("\u8bf7\u8f93\u5165\u540d\u5b57", null, 6, 0);
                // Command type 4 is Command.OK, priority 1.
                this.okCommand = new Command("\u786e\u5b9a", 4, 1);
                this.nameForm.append("\u606d\u559c\u4f60\u8363\u767b\u79ef\u5206\u699c\u3002");
                this.nameForm.append(this.nameField);
                this.nameForm.addCommand(this.okCommand);
                this.nameForm.setCommandListener(this);
                this.display.setCurrent(this.nameForm);
                this.state = 8;
            }
            else {
                // Not a high score: state 9 text page whose left soft key opens board 0.
                this.display.setCurrent(this);
                this.transcript = "> ";
                this.message = "\u5f88\u9057\u61be\u8fd9\u6b21\u6ca1\u6709\u6253\u7834\u8bb0\u5f55\uff0c\u8bf7\u7ee7\u7eed\u52aa\u529b\u3002";
                this.textLayout.setText(this.transcript + "%c0%" + this.message + "%c%");
                this.scrollOffset = 0;
                this.showRankMenu();
            }
        }
    }
    
    /**
     * Common ending of the show methods: marks loading, remembers the prior screen, shows this
     * canvas and starts a ContentLoader.
     */
    private void startLoading() {
        this.loading = true;
        this.previousScreen = null;
        // Read before setCurrent(this); swapping the two would store this canvas as the previous
        // screen.
        this.previousScreen = this.display.getCurrent();
        this.display.setCurrent(this);
        // loading was set first, so the flag is already true when the loader starts.
        new ContentLoader(this, null).start();
    }
    
    /**
     * Reads the resource twice: the first pass only counts bytes, because the stream length is not
     * known up front, and the second fills an array of exactly that size.
     */
    private void loadTextData() {
        int length = 0;
        ScoreboardScreen.textData = null;
        try {
            // getResourceAsStream returns null for a missing resource and the read then throws;
            // the empty catch leaves textData null, which the show methods turn into an error
            // page.
            InputStream stream = this.getClass().getResourceAsStream("/soco.bin");
            while (stream.read() != -1) {
                ++length;
            }
            stream.close();
            final byte[] array = new byte[length];
            new java.io.DataInputStream(stream = this.getClass().getResourceAsStream("/soco.bin")).readFully(array);
            stream.close();
            // The bytes are decoded as UTF-8.
            ScoreboardScreen.textData = new String(array, "UTF-8");
        }
        catch (Exception ex) {}
    }
    
    // Returns the value that follows the key up to the end of its line, or "" when missing
    public static String getConfigText(final String s) {
        // Every failure path returns "" rather than null, so callers can call length() on the
        // result.
        String substring = "";
        if (ScoreboardScreen.textData != null && s != null) {
            final int index = ScoreboardScreen.textData.indexOf(s);
            if (index < 0) {
                return substring;
            }
            // The value starts one character after the key, skipping a single separator; a
            // 4-character key found at index 10 gives start 15.
            final int start = s.length() + 1 + index;
            int end;
            // End is the next CRLF; with none found (-1) the value runs to the end of the text.
            if ((end = ScoreboardScreen.textData.indexOf("\r\n", start)) <= 0) {
                end = ScoreboardScreen.textData.length();
            }
            // A value with nothing after the separator gives "".
            if (start == end) {
                substring = "";
            }
            else {
                // trim drops leading and trailing spaces and control characters around the value.
                substring = ScoreboardScreen.textData.substring(start, end).trim();
            }
        }
        return substring;
    }
    
    /**
     * Each frame clears the screen, fills the middle band, then draws the page for the current
     * state; clips are set again per region because drawScrollBar widens the clip to the whole
     * screen.
     */
    @Override
    protected final void paint(final Graphics g) {
        g.setClip(0, 0, this.width, this.height);
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);
        g.setColor(3368601);
        // Band spans from the bottom of the top bar to the top of the bottom bar.
        g.fillRect(0, this.lineHeight, this.width, this.height - (this.lineHeight << 1));
        switch (this.state) {
            // Sending page: text is placed so its last line sits just above the bottom bar once it
            // no longer fits; lineHeight 16 and text height 300 give min(20, 240 - 16 - 4 - 300) =
            // -80. No soft-key labels are drawn while sending.
            case 3: {
                this.drawScrollBar(g);
                g.setClip(4, this.lineHeight + 4, this.width - 8, this.viewHeight);
                this.textLayout.paint(g, 4, Math.min(this.lineHeight + 4, this.height - this.lineHeight - 4 - this.textLayout.getTextHeight()));
                break;
            }
            // Back-only page: the label sits at the right corner in mode 0 and the left otherwise.
            // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT.
            case 4: {
                this.drawScrollBar(g);
                g.setClip(4, this.lineHeight + 4, this.width - 8, this.viewHeight);
                this.textLayout.paint(g, 4, this.lineHeight + 4 - this.scrollOffset);
                g.setClip(0, this.height - this.lineHeight, this.width, this.lineHeight);
                g.setColor(10079436);
                if (this.softkeyMode == 0) {
                    g.drawString("\u8fd4\u56de\u6e38\u620f", this.width - 2, this.height - 2, 40);
                    break;
                }
                g.drawString("\u8fd4\u56de\u6e38\u620f", 2, this.height - 2, 36);
                break;
            }
            // In mode 0 the first label goes on the left, over leftSoftKey, which starts the
            // charge in handleKeys; mode 1 swaps the two.
            case 5: {
                this.drawScrollBar(g);
                g.setClip(4, this.lineHeight + 4, this.width - 8, this.viewHeight);
                this.textLayout.paint(g, 4, this.lineHeight + 4 - this.scrollOffset);
                g.setClip(0, this.height - this.lineHeight, this.width, this.lineHeight);
                g.setColor(10079436);
                if (this.softkeyMode == 0) {
                    g.drawString("\u53d1\u9001", 2, this.height - 2, 36);
                    g.drawString("\u53d6\u6d88", this.width - 2, this.height - 2, 40);
                    break;
                }
                g.drawString("\u53d6\u6d88", 2, this.height - 2, 36);
                g.drawString("\u53d1\u9001", this.width - 2, this.height - 2, 40);
                break;
            }
            // Here the scroll bar is drawn after the text, so it lies on top of any text it
            // overlaps.
            case 6: {
                g.setClip(4, this.lineHeight + 4, this.width - 8, this.viewHeight);
                this.textLayout.paint(g, 4, this.lineHeight + 4 - this.scrollOffset);
                this.drawScrollBar(g);
                g.setClip(0, this.height - this.lineHeight, this.width, this.lineHeight);
                g.setColor(10079436);
                if (this.softkeyMode == 0) {
                    g.drawString("\u8fde\u63a5", 2, this.height - 2, 36);
                    g.drawString("\u8fd4\u56de\u6e38\u620f", this.width - 2, this.height - 2, 40);
                    break;
                }
                g.drawString("\u8fd4\u56de\u6e38\u620f", 2, this.height - 2, 36);
                g.drawString("\u8fde\u63a5", this.width - 2, this.height - 2, 40);
                break;
            }
            // Result page: placed from the bottom like the sending page; the left-hand label is
            // drawn only when a board exists, matching handleKeys.
            case 9: {
                g.setClip(4, this.lineHeight + 4, this.width - 8, this.viewHeight);
                this.textLayout.paint(g, 4, Math.min(this.lineHeight + 4, this.height - this.lineHeight - 4 - this.textLayout.getTextHeight()));
                g.setClip(0, this.height - this.lineHeight, this.width, this.lineHeight);
                g.setColor(10079436);
                if (this.softkeyMode == 0) {
                    if (this.boardIndex >= 0) {
                        g.drawString("\u6392\u884c\u699c", 2, this.height - 2, 36);
                    }
                    g.drawString("\u8fd4\u56de\u6e38\u620f", this.width - 2, this.height - 2, 40);
                    break;
                }
                g.drawString("\u8fd4\u56de\u6e38\u620f", 2, this.height - 2, 36);
                if (this.boardIndex >= 0) {
                    g.drawString("\u6392\u884c\u699c", this.width - 2, this.height - 2, 40);
                    break;
                }
                break;
            }
            // Rank table: board title, column header between two divider lines, then scrollable
            // rows.
            case 10: {
                int tableWidth;
                // Table narrows by 8 px when a scroll bar will be drawn, matching layoutRankTable.
                if (this.contentHeight > this.viewHeight) {
                    tableWidth = this.width - 16;
                }
                else {
                    tableWidth = this.width - 8;
                }
                g.setClip(4, this.lineHeight + 4, this.width - 8, this.viewHeight);
                g.setColor(16776960);
                final int titleY = this.lineHeight + 4;
                // Anchor 17 is TOP|HCENTER, so the x values are centres.
                g.drawString(this.rankStore.getBoardName(this.boardIndex), this.width >> 1, titleY + 1, 17);
                final int headerY = titleY + this.lineHeight;
                g.setColor(10079436);
                g.fillRect(4, headerY, tableWidth, 1);
                g.setColor(16776960);
                g.drawString("\u6392\u540d", this.rankColumnX, headerY + 1, 17);
                g.drawString("\u79ef\u5206", this.scoreColumnX, headerY + 1, 17);
                g.drawString("\u59d3\u540d", this.nameColumnX, headerY + 1, 17);
                g.setColor(10079436);
                g.fillRect(4, this.lineHeight + headerY, tableWidth, 1);
                // rowY starts at the header line and each row adds lineHeight before drawing, so
                // the first row lands just below the header, lifted by scrollOffset.
                int rowY = headerY - this.scrollOffset;
                // Rows are clipped from below the header, so rows scrolled up vanish under it
                // instead of covering the title.
                g.setClip(4, this.lineHeight * 3 + 4, this.width - 8, this.viewHeight);
                if (this.rankEntries != null) {
                    // Walks pairs from last to first; with 10 pairs, i = 9 is drawn first as rank
                    // 1 and i = 0 last as rank 10.
                    for (int i = (this.rankEntries.length >> 1) - 1; i >= 0; --i) {
                        rowY += this.lineHeight;
                        // Display row (0 for rank 1) compared with selectedIndex to highlight a
                        // newly added entry.
                        if ((this.rankEntries.length >> 1) - 1 - i == this.selectedIndex) {
                            g.setColor(16776960);
                        }
                        else {
                            g.setColor(10079436);
                        }
                        // An empty score slot draws nothing but still takes its row, because rowY
                        // has already advanced.
                        if (this.rankEntries[i << 1] != null) {
                            g.drawString(String.valueOf((this.rankEntries.length >> 1) - i), this.rankColumnX, rowY + 1, 17);
                            g.drawString(this.rankEntries[i << 1], this.scoreColumnX, rowY + 1, 17);
                            if (this.rankEntries[(i << 1) + 1] != null) {
                                g.drawString(this.rankEntries[(i << 1) + 1], this.nameColumnX, rowY + 1, 17);
                            }
                        }
                    }
                }
                this.drawScrollBar(g);
                g.setClip(0, this.height - this.lineHeight, this.width, this.lineHeight);
                g.setColor(10079436);
                // Page indicator such as "2/3" for the second of three boards, centred on the
                // bottom edge (anchor 33, BOTTOM|HCENTER).
                if (this.rankStore.getBoardCount() > 1) {
                    g.setColor(10079436);
                    final String page = (this.boardIndex + 1) + "/" + this.rankStore.getBoardCount();
                    g.drawString(page, this.width >> 1, this.height - 2, 33);
                }
                // Only the back label is drawn; boards are switched with left and right keys or
                // swipes.
                if (this.softkeyMode == 0) {
                    g.drawString("\u8fd4\u56de\u6e38\u620f", this.width - 2, this.height - 2, 40);
                    break;
                }
                g.drawString("\u8fd4\u56de\u6e38\u620f", 2, this.height - 2, 36);
                break;
            }
        }
    }
    
    /**
     * Only records the position; handleDrag applies the movement on the next handleKeys call.
     */
    @Override
    protected final void pointerDragged(final int x, final int y) {
        this.pointerX = x;
        this.pointerY = y;
    }
    
    @Override
    protected final void pointerPressed(final int x, final int y) {
        // Taps on the bottom bar act as soft key presses
        if (y >= this.height - this.lineHeight) {
            // Hit regions reach 8 px past each label, so with a 30 px left label any x up to 38
            // counts. When softkeyMode is not 0 the labels are swapped, so the left region maps to
            // rightSoftKey. Taps between the regions set no key.
            if (x <= this.leftLabelWidth + 8) {
                if (this.softkeyMode != 0) {
                    this.currentKey = this.rightSoftKey;
                }
                else {
                    this.currentKey = this.leftSoftKey;
                }
            }
            else if (x >= this.width - this.rightLabelWidth - 8) {
                if (this.softkeyMode == 0) {
                    this.currentKey = this.rightSoftKey;
                }
                else {
                    this.currentKey = this.leftSoftKey;
                }
            }
        }
        // Every press also sets a new drag anchor, so a press on the bar can begin a drag too.
        this.pointerX = x;
        this.pointerY = y;
        this.dragStartX = x;
        this.dragStartY = y;
    }
    
    @Override
    protected final void pointerReleased(final int x, final int y) {
        if (this.contentHeight > this.viewHeight) {
            // Fling speed is twice the distance moved since the last processed drag step, since
            // the shift binds after the subtraction; anchor 100 and last position 80 give 40. A
            // tap without movement gives 0.
            this.scrollSpeed = this.dragStartY - this.pointerY << 1;
        }
        // Clears pointer and anchor so handleDrag ignores input until the next press, and ends any
        // key-held scrolling.
        this.pointerX = -1;
        this.pointerY = -1;
        this.dragStartX = -1;
        this.dragStartY = -1;
        this.heldKey = -1;
    }
    
    @Override
    protected final void keyPressed(final int keyCode) {
        // Other keys become game actions so handleKeys can compare them with UP, DOWN, LEFT and
        // RIGHT; soft-key codes stay raw to match leftSoftKey and rightSoftKey.
        if (keyCode != this.leftSoftKey && keyCode != this.rightSoftKey) {
            this.currentKey = this.getGameAction(keyCode);
        }
        else {
            this.currentKey = keyCode;
        }
    }
    
    @Override
    protected final void keyReleased(final int keyCode) {
        int gameKey;
        if (keyCode != this.leftSoftKey && keyCode != this.rightSoftKey) {
            gameKey = this.getGameAction(keyCode);
        }
        else {
            gameKey = keyCode;
        }
        // Only releasing the key that started the hold stops scrolling.
        if (gameKey == this.heldKey) {
            this.heldKey = -1;
            // -1 rather than 0: on the next frame updateScroll computes min(0, -1 + 2) = 0 and
            // moves nothing, so scrolling halts at once.
            this.scrollSpeed = -1;
        }
    }
    
    private void drawScrollBar(final Graphics g) {
        // Drawn only when content overflows the view.
        if (this.contentHeight > this.viewHeight) {
            g.setClip(0, 0, this.width, this.height);
            g.setColor(10079436);
            // Track is 4 px wide at x = width - 8 and spans the view height above the bottom bar.
            g.drawRect(this.width - 8, this.height - this.lineHeight - 4 - this.viewHeight, 4, this.viewHeight);
            // Thumb top is the offset scaled by view/content and its length is view squared over
            // content plus 1; view 200, content 400, offset 100 put it 50 px down with length 101.
            // The clip is left at full screen.
            g.fillRect(this.width - 8, this.height - this.lineHeight - 4 - this.viewHeight + this.scrollOffset * this.viewHeight / this.contentHeight, 4, this.viewHeight * this.viewHeight / this.contentHeight + 1);
        }
    }
    
    // Sizes the rank, score and name columns to their widest entries
    private void layoutRankTable() {
        // Each column is as wide as its header or widest entry, and the spare width is split into
        // two equal gaps of at least 2 px.
        int rankWidth = this.font.stringWidth("\u6392\u540d");
        int scoreWidth = this.font.stringWidth("\u79ef\u5206");
        int nameWidth = this.font.stringWidth("\u59d3\u540d");
        // Takes the entries of the current board, so boardIndex and viewHeight must be set before
        // the call.
        this.rankEntries = this.rankStore.getEntries(this.boardIndex);
        this.contentHeight = (this.rankEntries.length >> 1) * this.lineHeight;
        final int tableWidth = this.contentHeight > this.viewHeight ? (this.width - 16) : (this.width - 8);
        // Rank numbers run from 1 to the number of pairs, so the widest one is measured.
        for (int i = this.rankEntries.length >> 1; i > 0; --i) {
            rankWidth = Math.max(rankWidth, this.font.stringWidth(String.valueOf(i)));
        }
        for (int j = this.rankEntries.length - 2; j >= 0; j -= 2) {
            if (this.rankEntries[j] != null) {
                scoreWidth = Math.max(scoreWidth, this.font.stringWidth(this.rankEntries[j]));
            }
        }
        for (int k = this.rankEntries.length - 1; k >= 0; k -= 2) {
            if (this.rankEntries[k] != null) {
                nameWidth = Math.max(nameWidth, this.font.stringWidth(this.rankEntries[k]));
            }
        }
        // The shift binds after the subtraction, giving half the spare width; tableWidth 312 with
        // widths 24, 40 and 60 leaves 188 spare and a gap of 94.
        final int gap = Math.max(2, tableWidth - rankWidth - scoreWidth - nameWidth >> 1);
        // Centres, continuing the example: rank 12 + 4 = 16, score 24 + 4 + 94 + 20 = 142, name
        // 188 + 68 + 30 = 286.
        this.rankColumnX = (rankWidth >> 1) + 4;
        this.scoreColumnX = rankWidth + 4 + gap + (scoreWidth >> 1);
        this.nameColumnX = (gap << 1) + (scoreWidth + (rankWidth + 4)) + (nameWidth >> 1);
        this.scrollOffset = 0;
        // Label widths match the pair set by showRankMenu, for bottom-bar hit tests.
        if (this.softkeyMode == 0) {
            this.leftLabelWidth = this.font.stringWidth("\u6392\u884c\u699c");
            this.rightLabelWidth = this.font.stringWidth("\u8fd4\u56de\u6e38\u620f");
        }
        else {
            this.leftLabelWidth = this.font.stringWidth("\u8fd4\u56de\u6e38\u620f");
            this.rightLabelWidth = this.font.stringWidth("\u6392\u884c\u699c");
        }
    }
    
    /**
     * Records both label widths for touch hit tests and enters state 5; used for the first offer
     * and again when updateFrame offers another send.
     */
    private void showSendMenu() {
        if (this.softkeyMode == 0) {
            this.leftLabelWidth = this.font.stringWidth("\u53d1\u9001");
            this.rightLabelWidth = this.font.stringWidth("\u53d6\u6d88");
        }
        else {
            this.leftLabelWidth = this.font.stringWidth("\u53d6\u6d88");
            this.rightLabelWidth = this.font.stringWidth("\u53d1\u9001");
        }
        this.state = 5;
    }
    
    /**
     * Records the result-page label widths and enters state 9, whose left soft key opens the table
     * when a board exists.
     */
    private void showRankMenu() {
        if (this.softkeyMode == 0) {
            this.leftLabelWidth = this.font.stringWidth("\u6392\u884c\u699c");
            this.rightLabelWidth = this.font.stringWidth("\u8fd4\u56de\u6e38\u620f");
        }
        else {
            this.leftLabelWidth = this.font.stringWidth("\u8fd4\u56de\u6e38\u620f");
            this.rightLabelWidth = this.font.stringWidth("\u6392\u884c\u699c");
        }
        this.state = 9;
    }
    
    /**
     * Only the width on the side that holds the back label is updated.
     */
    private void showBackMenu() {
        if (this.softkeyMode == 0) {
            this.rightLabelWidth = this.font.stringWidth("\u8fd4\u56de\u6e38\u620f");
        }
        else {
            this.leftLabelWidth = this.font.stringWidth("\u8fd4\u56de\u6e38\u620f");
        }
        this.state = 4;
    }
    
    @Override
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.okCommand) {
            // The board stores the name and score; its return value becomes the highlighted row
            // once the table is opened.
            this.selectedIndex = this.rankStore.addEntry(this.boardIndex, this.nameField.getString(), this.pendingScore);
            this.transcript = "> ";
            this.message = "\u606d\u559c\u4f60\u8363\u767b\u79ef\u5206\u699c\u3002";
            this.textLayout.setText(this.transcript + "%c0%" + this.message + "%c%");
            this.scrollOffset = 0;
            this.showRankMenu();
            // Form objects are emptied and dropped; onGameOver builds a new form for the next
            // qualifying score.
            this.nameForm.deleteAll();
            this.nameField = null;
            this.nameForm = null;
            this.okCommand = null;
            // Returns to the canvas on the result page, whose left soft key opens the table.
            this.display.setCurrent(this);
        }
    }
    
    /**
     * A billing flag of 0 for id n counts as success.
     */
    public final boolean isSuccess(final int n) {
        return this.billing.getFlag(n) == 0;
    }
    
    /**
     * The link page is offered only when both configuration values are non-empty.
     */
    public final boolean isConfigured() {
        return this.moreGamesText.length() != 0 && this.moreGamesUrl.length() != 0;
    }
    
    /**
     * The package-level static accessors below give other classes read and reset access to private
     * fields.
     */
    static boolean isLoading(final ScoreboardScreen scoreboardScreen) {
        return scoreboardScreen.loading;
    }
    
    static byte getState(final ScoreboardScreen scoreboardScreen) {
        return scoreboardScreen.state;
    }
    
    static int getChargeId(final ScoreboardScreen scoreboardScreen) {
        return scoreboardScreen.chargeId;
    }
    
    static PointBilling getBilling(final ScoreboardScreen scoreboardScreen) {
        return scoreboardScreen.billing;
    }
    
    static GameCanvas getPendingTarget(final ScoreboardScreen scoreboardScreen) {
        return scoreboardScreen.pendingTarget;
    }
    
    static void resetChargeId(final ScoreboardScreen scoreboardScreen) {
        scoreboardScreen.chargeId = -1;
    }
    
    static void resetState(final ScoreboardScreen scoreboardScreen) {
        scoreboardScreen.state = 0;
    }
    
    static Display getDisplay(final ScoreboardScreen scoreboardScreen) {
        return scoreboardScreen.display;
    }
    
    static Displayable getPreviousScreen(final ScoreboardScreen scoreboardScreen) {
        return scoreboardScreen.previousScreen;
    }
    
    static void clearLoading(final ScoreboardScreen scoreboardScreen) {
        scoreboardScreen.loading = false;
    }
    
    /**
     * Applies the pending input for the current state, then clears currentKey so each press acts
     * once. Scrolling states call handleDrag first, so a swipe's LEFT or RIGHT is handled in the
     * same pass. State 2, set by the back soft key, has no branch of its own.
     */
    static void handleKeys(final ScoreboardScreen scoreboardScreen) {
        switch (scoreboardScreen.state) {
            case 4: {
                scoreboardScreen.handleDrag();
                if (scoreboardScreen.currentKey == scoreboardScreen.rightSoftKey) {
                    scoreboardScreen.state = 2;
                    break;
                }
                // Scroll keys are ignored when everything fits.
                if (scoreboardScreen.contentHeight <= scoreboardScreen.viewHeight) {
                    break;
                }
                // Up is game action 1 or KEY_NUM2 (50), down is action 6 or KEY_NUM8 (56); heldKey
                // keeps updateScroll moving until keyReleased clears it.
                if (scoreboardScreen.currentKey == 50 || scoreboardScreen.currentKey == 1) {
                    scoreboardScreen.heldKey = 1;
                    break;
                }
                if (scoreboardScreen.currentKey == 56 || scoreboardScreen.currentKey == 6) {
                    scoreboardScreen.heldKey = 6;
                    break;
                }
                break;
            }
            case 5: {
                scoreboardScreen.handleDrag();
                if (scoreboardScreen.currentKey == scoreboardScreen.leftSoftKey) {
                    // The charge starts, then the offer moves into the transcript, so the page
                    // shows the offer followed by a new prompt line.
                    scoreboardScreen.billing.startCharge(scoreboardScreen.chargeId);
                    scoreboardScreen.transcript += scoreboardScreen.message + "%n%> ";
                    scoreboardScreen.message = null;
                    scoreboardScreen.message = "\u6b63\u5728\u53d1\u9001...";
                    scoreboardScreen.textLayout.setText(scoreboardScreen.transcript + "%c0%" + scoreboardScreen.message + "%c%");
                    // State 3 is then driven by updateFrame, which polls billing and gives up
                    // after 30 seconds of counted time.
                    scoreboardScreen.state = 3;
                    scoreboardScreen.sendStartTime = System.currentTimeMillis();
                    scoreboardScreen.lastTickTime = scoreboardScreen.sendStartTime;
                    break;
                }
                if (scoreboardScreen.currentKey == scoreboardScreen.rightSoftKey) {
                    scoreboardScreen.state = 2;
                    break;
                }
                if (scoreboardScreen.contentHeight <= scoreboardScreen.viewHeight) {
                    break;
                }
                if (scoreboardScreen.currentKey == 50 || scoreboardScreen.currentKey == 1) {
                    scoreboardScreen.heldKey = 1;
                    break;
                }
                if (scoreboardScreen.currentKey == 56 || scoreboardScreen.currentKey == 6) {
                    scoreboardScreen.heldKey = 6;
                    break;
                }
                break;
            }
            case 6: {
                scoreboardScreen.handleDrag();
                if (scoreboardScreen.currentKey == scoreboardScreen.leftSoftKey) {
                    try {
                        // A failure to open the address is ignored and the application exits
                        // either way.
                        scoreboardScreen.midlet.platformRequest(scoreboardScreen.moreGamesUrl);
                    }
                    catch (Exception ex) {}
                    scoreboardScreen.midlet.notifyDestroyed();
                    break;
                }
                if (scoreboardScreen.currentKey == scoreboardScreen.rightSoftKey) {
                    scoreboardScreen.state = 2;
                    break;
                }
                if (scoreboardScreen.contentHeight <= scoreboardScreen.viewHeight) {
                    break;
                }
                if (scoreboardScreen.currentKey == 50 || scoreboardScreen.currentKey == 1) {
                    scoreboardScreen.heldKey = 1;
                    break;
                }
                if (scoreboardScreen.currentKey == 56 || scoreboardScreen.currentKey == 6) {
                    scoreboardScreen.heldKey = 6;
                    break;
                }
                break;
            }
            case 10: {
                scoreboardScreen.handleDrag();
                // Left and right switch between the rank boards
                if (scoreboardScreen.currentKey == 54 || scoreboardScreen.currentKey == 5 || scoreboardScreen.currentKey == 52 || scoreboardScreen.currentKey == 2) {
                    if (scoreboardScreen.rankStore.getBoardCount() > 1) {
                        if (scoreboardScreen.currentKey == 54 || scoreboardScreen.currentKey == 5) {
                            // Wraps around: with 3 boards, left from 0 gives (0 + 3 - 1) % 3 = 2
                            // and right from 2 gives 0.
                            scoreboardScreen.boardIndex = (scoreboardScreen.boardIndex + 1) % scoreboardScreen.rankStore.getBoardCount();
                        }
                        else if (scoreboardScreen.currentKey == 52 || scoreboardScreen.currentKey == 2) {
                            scoreboardScreen.boardIndex = (scoreboardScreen.boardIndex + scoreboardScreen.rankStore.getBoardCount() - 1) % scoreboardScreen.rankStore.getBoardCount();
                        }
                        // Highlight cleared because it referred to a row on the previous board.
                        scoreboardScreen.selectedIndex = -1;
                        scoreboardScreen.layoutRankTable();
                        scoreboardScreen.scrollOffset = 0;
                    }
                    break;
                }
                if (scoreboardScreen.currentKey == scoreboardScreen.rightSoftKey) {
                    scoreboardScreen.state = 2;
                    break;
                }
                if (scoreboardScreen.contentHeight <= scoreboardScreen.viewHeight) {
                    break;
                }
                if (scoreboardScreen.currentKey == 50 || scoreboardScreen.currentKey == 1) {
                    scoreboardScreen.heldKey = 1;
                    break;
                }
                if (scoreboardScreen.currentKey == 56 || scoreboardScreen.currentKey == 6) {
                    scoreboardScreen.heldKey = 6;
                    break;
                }
                break;
            }
            case 9: {
                // Opens the table only when a board exists; viewHeight is first reset to the table
                // height, since the result page used the taller text height.
                if (scoreboardScreen.currentKey == scoreboardScreen.leftSoftKey && scoreboardScreen.boardIndex >= 0) {
                    scoreboardScreen.viewHeight = scoreboardScreen.height - (scoreboardScreen.lineHeight << 2) - 8;
                    scoreboardScreen.layoutRankTable();
                    scoreboardScreen.state = 10;
                    break;
                }
                if (scoreboardScreen.currentKey == scoreboardScreen.rightSoftKey) {
                    scoreboardScreen.state = 2;
                    break;
                }
                break;
            }
        }
        // Cleared in every state, so keys a state does not handle are dropped rather than kept.
        scoreboardScreen.currentKey = -1;
    }
    
    /**
     * Per-frame update: in state 3 it polls the send and its timeout and keeps the view at the end
     * of the transcript; the scrolling states advance held-key or fling scrolling.
     */
    static void updateFrame(final ScoreboardScreen scoreboardScreen) {
        switch (scoreboardScreen.state) {
            case 3: {
                final long previousTick = scoreboardScreen.lastTickTime;
                scoreboardScreen.lastTickTime = System.currentTimeMillis();
                // Long pauses between frames do not count towards the timeout
                if (scoreboardScreen.lastTickTime - previousTick >= 1000L) {
                    // Shifts the start by the gap; start 0 with frames at 500 and 3500 ms gives a
                    // 3000 ms gap, start 3000, and only 500 ms counted.
                    final long startTime = scoreboardScreen.sendStartTime;
                    scoreboardScreen.sendStartTime = scoreboardScreen.lastTickTime - previousTick + startTime;
                }
                // Once billing stops working the outcome is read: PointBilling.paused with flag 0
                // ends in state 4, paused with any other flag returns to state 5 for another send,
                // and paused unset ends in state 4 with the stored error text appended.
                if (!scoreboardScreen.billing.isWorking()) {
                    if (PointBilling.paused) {
                        if (scoreboardScreen.billing.getFlag(scoreboardScreen.chargeId) == 0) {
                            scoreboardScreen.transcript += "%c0%\u53d1\u9001\u5b8c\u6bd5\uff0c\u8bf7\u8fd4\u56de\u6e38\u620f%c%";
                            scoreboardScreen.textLayout.setText(scoreboardScreen.transcript);
                            scoreboardScreen.transcript = null;
                            scoreboardScreen.message = null;
                            scoreboardScreen.showBackMenu();
                        }
                        else {
                            // Back to state 5 with the price text appended to a new prompt, so the
                            // user can send again or cancel.
                            scoreboardScreen.transcript = scoreboardScreen.transcript + "\u53d1\u9001\u6210\u529f\u3002%n%> ";
                            scoreboardScreen.message = null;
                            scoreboardScreen.message = scoreboardScreen.billing.getPriceText(scoreboardScreen.chargeId) + "\u662f\u5426\u7ee7\u7eed\uff1f";
                            scoreboardScreen.textLayout.setText(scoreboardScreen.transcript + "%c0%" + scoreboardScreen.message + "%c%");
                            scoreboardScreen.showSendMenu();
                        }
                    }
                    else {
                        scoreboardScreen.transcript = scoreboardScreen.transcript + "%c1%\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\uff08" + PointBilling.errorMessage + "\uff09%c%";
                        scoreboardScreen.textLayout.setText(scoreboardScreen.transcript);
                        scoreboardScreen.transcript = null;
                        scoreboardScreen.message = null;
                        scoreboardScreen.showBackMenu();
                    }
                    // The worker is stopped after the outcome is written, in every branch.
                    scoreboardScreen.billing.stopWorker();
                }
                else if (scoreboardScreen.lastTickTime - scoreboardScreen.sendStartTime >= 30000L) {
                    // 30000 ms of counted time without an outcome ends the send with a timeout
                    // text.
                    scoreboardScreen.billing.stopWorker();
                    scoreboardScreen.transcript += "%c1%\u8fde\u63a5\u8d85\u65f6\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc%c%";
                    scoreboardScreen.textLayout.setText(scoreboardScreen.transcript);
                    scoreboardScreen.transcript = null;
                    scoreboardScreen.message = null;
                    scoreboardScreen.showBackMenu();
                }
                // Re-measures after the text changed and narrows the layout for the scroll bar
                // when needed.
                if ((scoreboardScreen.contentHeight = scoreboardScreen.textLayout.getTextHeight()) > scoreboardScreen.viewHeight) {
                    scoreboardScreen.textLayout.setSize(scoreboardScreen.width - 16, scoreboardScreen.viewHeight);
                    scoreboardScreen.contentHeight = scoreboardScreen.textLayout.getTextHeight();
                }
                // Pins the view to the end so the newest line stays visible.
                scoreboardScreen.scrollOffset = Math.max(0, scoreboardScreen.contentHeight - scoreboardScreen.viewHeight);
                break;
            }
            case 10:
            case 4:
            case 5:
            case 6: {
                scoreboardScreen.updateScroll();
                break;
            }
        }
    }
    
    /**
     * A held key scrolls one line per frame; otherwise a fling speed shrinks by 2 each frame
     * toward 0, so 40 takes 20 frames to stop. The offset is then clamped to the scroll range.
     */
    private void updateScroll() {
        if (this.heldKey == 6) {
            this.scrollSpeed = this.lineHeight;
        }
        else if (this.heldKey == 1) {
            this.scrollSpeed = -this.lineHeight;
        }
        else if (this.scrollSpeed > 0) {
            this.scrollSpeed = Math.max(0, this.scrollSpeed - 2);
        }
        else if (this.scrollSpeed < 0) {
            this.scrollSpeed = Math.min(0, this.scrollSpeed + 2);
        }
        if (this.scrollSpeed < 0) {
            this.scrollOffset = Math.max(0, this.scrollOffset + this.scrollSpeed);
        }
        else if (this.scrollSpeed > 0) {
            this.scrollOffset = Math.min(this.contentHeight - this.viewHeight, this.scrollOffset + this.scrollSpeed);
        }
    }
    
    // Vertical drags scroll the text, horizontal swipes act as left/right keys
    private void handleDrag() {
        // Acts only while a press is active and the pointer has moved from the anchor.
        if ((this.pointerX != this.dragStartX || this.pointerY != this.dragStartY) && this.dragStartX >= 0) {
            // Vertical wins only when its distance is larger; a tie counts as horizontal.
            if (Math.abs(this.dragStartY - this.pointerY) > Math.abs(this.dragStartX - this.pointerX)) {
                // Nothing to scroll, so the drag is ignored and the anchor stays.
                if (this.contentHeight <= this.viewHeight) {
                    return;
                }
                // A finger moving up raises the offset, showing later content; each step is
                // clamped to the scroll range.
                if (this.pointerY < this.dragStartY) {
                    this.scrollOffset = Math.min(this.contentHeight - this.viewHeight, this.scrollOffset + this.dragStartY - this.pointerY);
                }
                else if (this.pointerY > this.dragStartY) {
                    this.scrollOffset = Math.max(0, this.scrollOffset + this.dragStartY - this.pointerY);
                }
                this.sendStartTime = this.lastTickTime;
                // Moving the anchor to the pointer means the next call scrolls only by new
                // movement.
                this.dragStartX = this.pointerX;
                this.dragStartY = this.pointerY;
            }
            else if (Math.abs(this.dragStartX - this.pointerX) < this.dragThreshold) {
                // Short horizontal moves leave the anchor in place, so travel accumulates until it
                // reaches dragThreshold.
                return;
            }
            else {
                // A leftward swipe becomes game action LEFT (2), any other becomes RIGHT (5), read
                // by the caller in the same pass.
                if (this.pointerX < this.dragStartX) {
                    this.currentKey = 2;
                }
                else {
                    this.currentKey = 5;
                }
                // Clearing the anchor x stops further swipes until the next press.
                this.dragStartX = -1;
            }
        }
    }
}
