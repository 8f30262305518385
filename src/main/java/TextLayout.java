/*
 * Wraps a string into lines and pages that fit a box and paints them with inline colour changes.
 * setText fills %kN% parameters from setParam and strips %cN% and %c% colour markers into runs of
 * colors and colorOffsets. layout then measures the text with the current font into lineBounds and
 * lineStarts. paint draws the lines whose rows meet the clip, and draw shows one page with
 * alignment. setSize and setFont redo the layout, while setParam and setColorTable only take
 * effect at the next setText, which must run before paint, draw or pageCount.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout {
    /**
     * Index of each page's first line, closed by an entry equal to lineCount, so page p spans
     * lines lineStarts[p] up to lineStarts[p + 1].
     */
    private int[] lineStarts;
    /**
     * Two entries per line, a start and an exclusive end in text; the %n% and %p% markers fall
     * between lines, never inside one.
     */
    private int[] lineBounds;
    private int[] colorTable;
    /**
     * colors[i], where -1 means the default colour, applies from text index colorOffsets[i]. Entry
     * 0 is always the default at offset 0, and colorCount counts the used entries.
     */
    private int[] colors;
    private int[] colorOffsets;
    private int width;
    private int height;
    /**
     * Width minus a 2-pixel margin on each side, since paint starts lines at x + 2.
     */
    private int maxWidth;
    private int maxLines;
    private int lineX;
    private int lineIndex;
    private int lineCount;
    private int textLength;
    private int colorCount;
    private int colorIndex;
    /**
     * Scratch bounds shared by layout and paint for the segment being measured or drawn.
     */
    private int segStart;
    private int segEnd;
    private int defaultColor;
    private int chunkWidth;
    private int drawState;
    /**
     * Proportional, plain, small system font (MIDP constants 64, 0, 8).
     */
    private Font font = Font.getFont(64, 0, 8);
    private String text;
    private String[] params;
    private String chunk;

    public TextLayout() {
        // Width and height start at 0, so this always recalculates; with no text yet, only
        // maxWidth and maxLines are set.
        setSize(24, 22);
        defaultColor = 0xFFFFFF;
    }

    // Replaces each %kN% with args[N].
    private static String fillParams(String text, String[] args) {
        if (text == null || args == null) return text;
        StringBuffer result = new StringBuffer(text);
        // After a replacement the search resumes at the same index, so the inserted value is
        // scanned for markers too. A marker with a bad or out-of-range number stays and is skipped
        // past its closing %. For example, "Hit %k1%" with {"a", "12"} gives "Hit 12".
        int i = text.indexOf("%k");
        while (i >= 0) {
            // j is the closing %, searched from i + 1 so that the opening one is skipped.
            int j = text.indexOf("%", i + 1);
            if (j < 0) break;
            int n;
            try {
                n = Integer.parseInt(text.substring(i + 2, j));
                if (n < args.length) {
                    result.delete(i, j + 1);
                    result.insert(i, args[n]);
                    // Keeping text equal to the buffer keeps i and j valid for both.
                    text = null;
                    text = result.toString();
                } else {
                    i = j + 1;
                }
            } catch (NumberFormatException e) {
                i = j + 1;
            }
            if (i >= text.length()) i = -1;
            else i = text.indexOf("%k", i);

        }
        return text;
    }

    // Splits the text into lines no wider than maxWidth; %n% ends a line, %p% also starts a new page.
    private void layout() {
        int nl = text.indexOf("%n%");
        int pg = text.indexOf("%p%");
        // First guess at characters per line, from the width of the first character; each line
        // corrects it and passes the corrected count on as the next guess.
        int extent = textLength == 0 ? 0 : maxWidth / font.charWidth(text.charAt(0));
        lineStarts = null;
        lineBounds = null;
        // Worst-case sizes are at most textLength lines, each a [start, end) pair, plus one page
        // start per line and a closing entry, with room for one line more, so that empty text
        // fits too. Both arrays are trimmed at the end.
        lineStarts = new int[textLength + 2];
        lineBounds = new int[(textLength + 1) << 1];
        lineCount = lineIndex = 0;
        lineStarts[lineCount] = 0;
        lineBounds[lineIndex] = 0;
        segStart = segEnd = 0;

        int breakAt, breakKind;
        // breakAt is the index of the next %n% or %p% marker, and breakKind gives its kind: 1 for
        // page, 0 for line, -1 for none. %p% wins unless a %n% lies after index 0 and before it.
        if (pg < 0 && nl < 0) {
            breakAt = -1;
            breakKind = -1;
        } else {
            if (pg >= 0 && (pg <= nl || nl <= 0)) {
                breakAt = pg;
                breakKind = 1;
            } else {
                breakKind = 0;
                breakAt = nl;
            }
        }

        // Each pass fits one line from segStart: guess, grow or shrink to the widest prefix under
        // maxWidth, cut at a marker, then pull the end back to a word or punctuation boundary.
        while (segEnd < textLength) {
            segEnd = Math.min(segStart + extent, textLength);
            int width = font.stringWidth(text.substring(segStart, segEnd));
            if (width <= maxWidth) {
                // Grows one character at a time while the next one still leaves the width below
                // maxWidth, so a grown line stays strictly narrower than maxWidth.
                if (segEnd < textLength && width < maxWidth) {
                    while (true) {
                        width = font.stringWidth(text.substring(segStart, segEnd + 1));
                        if (width >= maxWidth) break;
                        segEnd++;
                        if (segEnd == textLength) break;
                    }
                    extent = segEnd - segStart;
                }
            } else {
                // Too wide, so characters are dropped from the end until it fits.
                do {
                    segEnd--;
                    width = font.stringWidth(text.substring(segStart, segEnd));
                } while (width > maxWidth);
                extent = segEnd - segStart;
            }
            // A marker inside the fitted span ends the line there, and its 3 characters are
            // skipped so they belong to no line.
            if (breakAt > -1 && segEnd >= breakAt) {
                segEnd = breakAt;
                if (segEnd == segStart) {
                    width = 0;
                } else if (segEnd > segStart) {
                    width = font.stringWidth(text.substring(segStart, segEnd));
                }
                if (width <= maxWidth) {
                    lineBounds[lineCount << 1] = segStart;
                    lineBounds[(lineCount << 1) + 1] = segEnd;
                    segStart = segEnd + 3;
                    if (lineCount - lineStarts[lineIndex] >= maxLines) lineStarts[++lineIndex] = lineCount;
                    lineCount++;
                    // A %p% ends the page after this line, even when the page has room.
                    if (breakKind == 1) lineStarts[++lineIndex] = lineCount;
                    if (breakKind == 0) {
                        // Only the marker kind just consumed is searched again, from the new
                        // segStart.
                        nl = text.indexOf("%n%", segStart);
                    } else {
                        pg = text.indexOf("%p%", segStart);
                    }
                    if (pg >= 0 || nl >= 0) {
                        if (pg >= 0 && (pg <= nl || nl <= 0)) {
                            breakAt = pg;
                            breakKind = 1;
                        } else {
                            breakAt = nl;
                            breakKind = 0;
                        }
                    } else {
                        breakAt = -1;
                        breakKind = -1;
                    }
                }
            }
            // Soft break: segEnd moves so a line doesn't split a word or number or strand
            // punctuation, and savedEnd is the fallback when this line offers no better break.
            if (segEnd > segStart && segEnd <= textLength) {
                int savedEnd = segEnd;
                char ch;
                if (segEnd < textLength) {
                    ch = Character.toLowerCase(text.charAt(segEnd));
                    // Closing punctuation, ASCII and full-width, must not begin the next line, so
                    // segEnd steps back until the next line starts with something else, which is
                    // then checked as a word.
                    while (segEnd > segStart && ".,)]}:;'\"!?\u3002\uff0c\uff09\uff1a\uff1b\u2019\u201d\uff01\uff1f".indexOf("" + ch) >= 0) {
                        segEnd--;
                        ch = Character.toLowerCase(text.charAt(segEnd));
                    }

                    // If the next line would start inside a word, the cut moves back to the word's
                    // start, so a cut inside "hello" moves to just before its h. If the word fills
                    // the whole line, savedEnd stays and the word is split. Only ASCII letters
                    // count, so other scripts may break between any two characters.
                    if (ch >= 'a' && ch <= 'z') {
                        if (segEnd > segStart) {
                            ch = Character.toLowerCase(text.charAt(segEnd - 1));
                            while (ch >= 'a' && ch <= 'z') {
                                segEnd--;
                                if (segEnd <= segStart) {
                                    segEnd = savedEnd;
                                    break;
                                }

                                ch = Character.toLowerCase(text.charAt(segEnd - 1));
                            }
                        } else {
                            segEnd = savedEnd;
                        }
                    } else if (ch >= '0' && ch <= '9') {
                        if (segEnd > segStart) {
                            for (ch = text.charAt(segEnd - 1); ch >= '0' && ch <= '9'; ch = text.charAt(segEnd - 1)) {
                                segEnd--;
                                if (segEnd <= segStart) {
                                    segEnd = savedEnd;
                                    break;
                                }
                            }
                        } else {
                            segEnd = savedEnd;
                        }
                    }
                }

                if (segEnd > segStart) {
                    char prev;
                    // Opening brackets and quotes must not end a line, so they move to the next
                    // one.
                    for (prev = text.charAt(segEnd - 1); segEnd > segStart && "([{'\"\uff08\u2018\u201c".indexOf("" + prev) >= 0; prev = text.charAt(segEnd - 1)) {
                        segEnd--;
                        if (segEnd <= segStart) {
                            break;
                        }
                    }
                }

                // If every rule backed up to segStart, the line falls back to the plain fitted
                // break.
                if (segEnd == segStart) {
                    segEnd = savedEnd;
                } else if (text.charAt(segStart) == ' ' && segStart < textLength - 1 && text.charAt(segStart + 1) != ' ') {
                    segStart++;
                }

                lineBounds[lineCount << 1] = segStart;
                lineBounds[(lineCount << 1) + 1] = segEnd;
                segStart = segEnd;
                if (lineCount - lineStarts[lineIndex] >= maxLines) {
                    lineStarts[++lineIndex] = lineCount;
                }

                lineCount++;
            }
        }

        // Both arrays are trimmed to what was used and lineStarts is closed with lineCount, so
        // text with no lines still yields one empty page.
        int[] temp = new int[lineCount << 1];
        System.arraycopy(lineBounds, 0, temp, 0, temp.length);
        lineBounds = temp;
        lineStarts[++lineIndex] = lineCount;
        temp = new int[lineIndex + 1];
        System.arraycopy(lineStarts, 0, temp, 0, temp.length);
        lineStarts = temp;
    }

    private void addColor(int color, int offset) {
        // A run with the same colour as the last one adds nothing, so repeats collapse. Otherwise
        // both parallel arrays grow by 5 together, new slots are set to -1, and the run is
        // appended.
        if (colorCount > 0 && colors[colorCount - 1] == color) return;
        int[] old;
        int i;
        if (colorCount == colors.length) {
            old = colors;
            colors = new int[old.length + 5];

            for(i = colors.length - 1; i >= 0; --i) {
                if (i >= old.length) {
                    colors[i] = -1;
                } else {
                    colors[i] = old[i];
                }
            }

            old = colorOffsets;
            colorOffsets = new int[old.length + 5];

            for(i = colorOffsets.length - 1; i >= 0; --i) {
                if (i >= old.length) {
                    colorOffsets[i] = -1;
                } else {
                    colorOffsets[i] = old[i];
                }
            }
        }

        colors[colorCount] = color;
        colorOffsets[colorCount] = offset;
        colorCount++;
    }


    private void recalc() {
        maxWidth = width - 4;
        // Each row takes font height plus a 2-pixel gap, and the last row needs no gap: height 22
        // with a 10-pixel font fits (22 + 2) / 12 = 2 lines.
        maxLines = (height + 2) / (font.getHeight() + 2);
        if (text != null) layout();
    }

    public final void setSize(int width, int height) {
        // Layout only reruns when the size changes.
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            recalc();
        }
    }

    public final void setParam(int index, String value) {
        // Grows the array to index + 1 as needed and keeps earlier values, leaving gaps null;
        // values are substituted at the next setText.
        if (params == null) {
            params = new String[index + 1];
        } else if (index >= params.length) {
            String[] grown = new String[index + 1];
            System.arraycopy(params, 0, grown, 0, params.length);
            params = grown;
        }

        params[index] = value;
    }

    public final void setFont(Font f) {
        if (font != f) {
            font = f;
            recalc();
        }
    }

    public final void paint(Graphics g, int x, int y) {
        g.setFont(font);
        int line = Math.max(0, (g.getClipY() - y + 2) / (font.getHeight() + 2));
        if (line < lineCount) {
            int end = Math.min(lineCount, (g.getClipY() + g.getClipHeight() - y + font.getHeight() + 1) / (font.getHeight() + 2));
            if (end >= 0) {
                if(-1 != drawState) drawState = -1;
                colorIndex = colorCount - 1;
                int color;
                // Walks back to the run in force at the first visible line's start; entry 0 at
                // offset 0 guarantees a stop.
                while (colorIndex >= 0 && colorOffsets[colorIndex] > lineBounds[line << 1]) {
                    colorIndex--;
                }
                if (colors[colorIndex] != -1) {
                    color = colors[colorIndex];
                } else {
                    color = defaultColor;
                }
                g.setColor(color);
                while (line < end) {
                    segStart = lineBounds[line << 1];
                    segEnd = lineBounds[(line << 1) + 1];
                    // Empty lines, such as between consecutive %n% markers, draw nothing but still
                    // take their row.
                    if (segStart < segEnd) {
                        lineX = 2;
                        // Moves to the next run if it starts at or before this line's start,
                        // advancing at most one run per check.
                        if (colorIndex + 1 < colorCount && colorOffsets[colorIndex + 1] - 1 < segStart) colorIndex++;

                        // The chunk ends at the next run's offset if that falls inside the line,
                        // else at the line end.
                        if (colorIndex + 1 < colorCount && colorOffsets[colorIndex + 1] < segEnd) {
                            chunkWidth = colorOffsets[colorIndex + 1] - segStart;
                        } else {
                            chunkWidth = segEnd - segStart;
                        }

                        // Draws chunk by chunk, changing colour only when it differs, with each
                        // chunk placed after the width of the ones before it.
                        while (true) {
                            if (colors[colorIndex] != -1) {
                                if (color != colors[colorIndex]) {
                                    color = colors[colorIndex];
                                    g.setColor(color);
                                }
                            } else if (color != defaultColor) {
                                color = defaultColor;
                                g.setColor(color);
                            }
                            chunk = text.substring(segStart, segStart + chunkWidth);
                            // Anchor 20 is TOP|LEFT.
                            g.drawString(chunk, x + lineX, (font.getHeight() + 2) * line + y, 20);
                            if (segEnd - segStart - chunkWidth <= 0) {
                                break;
                            }
                            lineX += font.stringWidth(chunk);
                            segStart += chunkWidth;
                            if (colorIndex + 1 < colorCount && colorOffsets[colorIndex + 1] - 1 < segStart) colorIndex++;
                            if (colorIndex + 1 < colorCount && colorOffsets[colorIndex + 1] < segEnd) {
                                chunkWidth = colorOffsets[colorIndex + 1] - segStart;
                            } else {
                                chunkWidth = segEnd - segStart;
                            }
                        }
                    }
                    line++;
                }
            }
        }

    }

    // %cN% switches to colorTable[N], %c% back to the default color.
    public final void setText(String text) {
        this.text = null;
        this.text = fillParams(text, params);
        StringBuffer buffer = new StringBuffer(this.text);
        // Resets to a single default run at offset 0, with spare slots at -1.
        colorCount = 1;
        colors = new int[5];
        colorOffsets = new int[5];

        int i;
        for(i = 4; i >= 0; --i) {
            if (i == 0) {
                colors[i] = -1;
                colorOffsets[i] = 0;
            } else {
                colors[i] = -1;
                colorOffsets[i] = -1;
            }
        }

        colorIndex = 0;
        // Colour markers are parsed only when a colour table is set; without one, %c markers stay
        // in the text. %c%, with the closing % right after c, returns to the default.
        if (colorTable != null) {
            i = this.text.indexOf("%c");
            while (i >= 0) {
                int j = this.text.indexOf("%", i + 1);

                if (j < 0) break;
                try {
                    if (j == i + 2) {
                        // Offset i is where the marker stood, which after its deletion is the
                        // first recoloured character, so "ab%c1%cd" gives "abcd" with
                        // colorTable[1] from index 2. The search then resumes at that same index.
                        addColor(-1, i);
                        buffer.delete(i, j + 1);
                        this.text = null;
                        this.text = buffer.toString();
                    } else {
                        int num = Integer.parseInt(this.text.substring(i + 2, j));
                        if (num < colorTable.length) {
                            addColor(colorTable[num], i);
                            buffer.delete(i, j + 1);
                            this.text = null;
                            this.text = buffer.toString();
                        } else {
                            i = j + 1;
                        }
                    }
                } catch (NumberFormatException e) {
                    i = j + 1;
                }
                if (i < this.text.length()) {
                    i = this.text.indexOf("%c", i);
                } else {
                    i = -1;
                }
            }
        }
        // Colour offsets and line bounds both index this final text, which still holds the %n% and
        // %p% markers.
        textLength = this.text.length();
        layout();
        drawState = -2;
    }

    public final void setDefaultColor(int color) {
        defaultColor = color;
    }

    public final int getTextHeight() {
        // Rows minus the last gap; with no lines the result is -2.
        return lineCount * (font.getHeight() + 2) - 2;
    }

    public final void setColorTable(int[] colorTable) {
        // Used at the next setText.
        this.colorTable = null;
        this.colorTable = colorTable;
    }

    public final int pageCount() {
        // Valid once setText has run; lineStarts holds one more entry than there are pages.
        return lineStarts.length - 1;
    }

    /**
     * Draws page `page` in the box set by setSize, its top-left at x, y. The anchor's horizontal
     * bits align each line in the box: HCENTER centres it, RIGHT moves it right, else it stays left.
     */
    public final void draw(Graphics g, int x, int y, int anchor, int page, boolean flag) {
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        int step = font.getHeight() + 2;
        // top moves the page's first line up to y.
        int top = y - lineStarts[page] * step;
        // paint draws line n at top + n * step, so each line is painted alone, clipped to its row
        // inside the caller's clip and moved right by its share of the free width.
        for (int n = lineStarts[page]; n < lineStarts[page + 1]; n++) {
            // free is measured against maxWidth: a 60-pixel line with maxWidth 100 moves 20 for
            // HCENTER or 40 for RIGHT.
            int free = maxWidth - font.stringWidth(text.substring(lineBounds[n << 1], lineBounds[(n << 1) + 1]));
            int rowTop = Math.max(clipY, top + n * step);
            int rowBottom = Math.min(clipY + clipH, top + (n + 1) * step);
            if (rowTop < rowBottom) {
                // With a full row n as the clip, paint computes first line n and end n + 1, so
                // only this line is painted.
                g.setClip(clipX, rowTop, clipW, rowBottom - rowTop);
                paint(g, x + ((anchor & 1) != 0 ? free / 2 : (anchor & 8) != 0 ? free : 0), top);
            }
        }
        // Restores the caller's clip.
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
