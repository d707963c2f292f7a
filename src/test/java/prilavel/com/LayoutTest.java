/*
 * Checks line breaking, justification, window scrolling, highlight and hit fills, and position
 * keeping of the two text layouts, first with a synthetic font and then with the app's own body
 * font. Each helper builds a layout in the same order (glyph offsets, width, line limit, text,
 * layout) and reads the result back in one of three ways: glyph positions drawn into
 * RecordingGraphics for titles, fill rectangles for the body, and line starts found by scrolling a
 * one-line window. The body helper sets the static AppConfig.rightToLeft, which stays set for
 * every later test in the same JVM.
 */
package prilavel.com;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Title layout (PageTextRenderer) and body layout (NumberFormatter) with a font whose glyphs are
 * all 4 px wide and whose space is 2 px; text is written as a..z (letters 1..26), ' ' for -33,
 * '|' for -10 and '/' for -32. The pen runs right to left (AppConfig.rightToLeft), as in the app.
 */
public class LayoutTest {

    /**
     * Offsets are cumulative, so glyph c spans o[c] to o[c+1] and 257 entries cover 256 glyphs.
     * Byte 223 is -33 read unsigned, which is the space, and so gets 2 px: o[1] is 4, while o[224]
     * - o[223] is 2.
     */
    static short[] font() {
        short[] o = new short[257];
        for (int c = 0; c < 256; c++) o[c + 1] = (short) (o[c] + (c == 223 ? 2 : 4));
        return o;
    }

    /**
     * Letters map to 1..26 ('a' - 'a' + 1 = 1), and the three signs map to the negative codes of
     * the class comment. Any other character also goes through the letter formula.
     */
    static byte[] t(String s) {
        byte[] r = new byte[s.length()];
        for (int i = 0; i < r.length; i++) {
            char c = s.charAt(i);
            r[i] = (byte) (c == ' ' ? -33 : c == '|' ? -10 : c == '/' ? -32 : c - 'a' + 1);
        }
        return r;
    }

    /**
     * setText is given the caller's array itself, so any rewrites that layout makes in place show
     * up in that array.
     */
    static PageTextRenderer title(byte[] text, int width, int lines) {
        PageTextRenderer r = new PageTextRenderer();
        r.glyphOffsets = font();
        r.setLineWidth(width);
        r.setMaxLines(lines);
        r.setText(text, 0, text.length);
        r.layout();
        return r;
    }

    /** {x, y} of each glyph draw() puts down. */
    static List<String> drawn(PageTextRenderer r) {
        RecordingGraphics g = new RecordingGraphics();
        r.setGraphics(g);
        r.setOrigin(0, 0);
        r.draw();
        List<String> xy = new ArrayList<>();
        // d[2] and d[3] are the x and y that drawRegion received, as RecordingGraphics.regions
        // lays them out.
        for (int[] d : g.regions) xy.add(d[2] + "," + d[3]);
        return xy;
    }

    static NumberFormatter body(String s, int width) {
        // This is a static flag, so every later layout in this JVM also runs right to left.
        AppConfig.rightToLeft = true;
        NumberFormatter f = new NumberFormatter();
        f.glyphOffsets = font();
        f.setLineWidth(width);
        f.setText(t(s), 0, s.length());
        f.layout();
        return f;
    }

    /** The first offset of each line, read by scrolling a one-line window. */
    static List<Integer> lineStarts(NumberFormatter f) {
        // With a one-line window, each scrollDown moves the top by one line, so getPosition then
        // gives that line's first offset. The loop ends once reachedEnd is set on the last line.
        f.setMaxLines(1);
        f.setOffset(0);
        List<Integer> starts = new ArrayList<>(Arrays.asList(f.getPosition()));
        while (!f.reachedEnd) {
            f.scrollDown();
            starts.add(f.getPosition());
        }
        return starts;
    }

    /** {x, y, w} of each fill in the colour, painted at the origin. */
    static List<String> fills(NumberFormatter f, int colour) {
        RecordingGraphics g = new RecordingGraphics();
        f.setOrigin(0, 0);
        f.paint(g);
        List<String> r = new ArrayList<>();
        for (int[] d : g.rects) {
            // Fills of any other colour are dropped, so the caller sees only the fills it asked
            // about.
            if (d[0] == colour) r.add(d[1] + "," + d[2] + "," + d[3]);
        }
        return r;
    }

    @Test
    public void titleLayoutWrapsAtSpacesAndMakesBreaksHard() {
        // "bb cccc" is 8 + 2 + 16 = 26 px and "cccc ddd" is 30 px, both over 20, so both spaces
        // wrap and there are 4 lines.
        PageTextRenderer r = title(t("aa/bb cccc ddd"), 20, 4);
        assertEquals(4, r.lineCount);
        // The array built inside title() is out of reach, so laying out again into a kept array
        // makes the in-place rewrites visible.
        byte[] text = t("aa/bb cccc ddd");
        r.setText(text, 0, text.length);
        r.layout();
        assertArrayEquals("soft wraps -32, the given break -10", t("aa|bb/cccc/ddd"), text);

        // "aaa bb" is 22 px, and adding " cccc" makes 40 > 30, so only the space before cccc is
        // rewritten.
        text = t("aaa bb cccc d");
        r = title(text, 30, 2);
        assertEquals(2, r.lineCount);
        assertArrayEquals(t("aaa bb/cccc d"), text);
        // Empty text lays out to no lines at all.
        assertEquals(0, title(new byte[0], 30, 2).lineCount);
    }

    @Test
    public void titleDrawJustifiesWrappedLinesAndKeepsToItsLines() {
        // Line 1 "aa b c" is 18 px; 25 - 18 - one space = 3 px over 2 spaces: 2 then 1.
        assertEquals(Arrays.asList("21,1", "17,1", "9,1", "2,1", "21,15", "17,15", "13,15", "9,15"),
                drawn(title(t("aa b c dddd"), 25, 2)));
        // "a b" keeps its natural 2 px space, with a at 16 and b at 10. Lines end at x 20, and y
        // steps from 1 to 15, a 14 px line pitch.
        assertEquals("a hard break is not justified", Arrays.asList("16,1", "10,1", "16,15", "12,15"),
                drawn(title(t("a b|cc"), 20, 2)));
        // With one line allowed, only "aa" is drawn, right-aligned so that 16 + 4 = 20.
        assertEquals("one line only", Arrays.asList("16,1", "12,1"), drawn(title(t("aa/bb cccc ddd"), 20, 1)));
    }

    @Test
    public void bodyWrapsAtSpacesBreaksAndLongWords() {
        String s = "aaa bb cccc d|ee ff";
        NumberFormatter f = body(s, 30);
        assertEquals(3, f.lineCount);
        assertEquals(Arrays.asList(0, 7, 14), lineStarts(f));
        // Unlike the title layout, the body layout leaves its text unchanged.
        assertArrayEquals("the text is not written", t(s), f.getRawText());
        // Breaks at offsets 2 and 3 leave an empty paragraph between them, which still gets its
        // own line start at 3.
        assertEquals("empty paragraph kept", Arrays.asList(0, 3, 4), lineStarts(body("aa||bb", 30)));
        // Seven 4 px glyphs take 28 px; an eighth would need 32 > 30, so the cut falls at offset
        // 7.
        assertEquals("a word wider than the line is cut", Arrays.asList(0, 7), lineStarts(body("aaaaaaaaaa", 30)));
        // Seven a's take 28 px and the space would make 30 > 29, so the break at offset 8 is taken
        // up and the next line starts at 9 instead of leaving an empty line at 8.
        assertEquals("an overflowing space before a break: no empty line",
                Arrays.asList(0, 9), lineStarts(body("aaaaaaa |bb", 29)));
        assertTrue(body("", 30).isEmpty());
    }

    @Test
    public void bodyWindowStopsAtBothEnds() {
        NumberFormatter f = body("aaa bb cccc d|ee ff", 30);
        f.setMaxLines(2);
        assertFalse(f.reachedEnd);
        f.scrollUp();
        assertEquals(0, f.currentLine);
        f.scrollDown();
        assertTrue(f.reachedEnd);
        f.scrollDown();
        assertEquals("no scrolling past the last line", 1, f.currentLine);
        f.setTextHeight(2 * f.lineHeight + f.lineHeight / 2);
        // Only whole lines count as visible: 2.5 line heights give 2.
        assertEquals(2, f.visibleLines);
        f.setTextHeight(3);
        assertEquals(1, f.visibleLines);
        f.setMaxLines(-1);
        // A limit of -1 leaves the window at its end straight away.
        assertTrue(f.reachedEnd);
    }

    @Test
    public void bodyJustifiesWrappedLinesAndMarksHighlightAndHits() {
        NumberFormatter f = body("aaa bb cccc d|ee ff", 30);
        // With the limit of -1, all three lines are painted.
        f.setMaxLines(-1);
        int h = f.lineHeight, pale = AppConfig.colorPale;
        f.setHighlightStart(0);
        f.setHighlightEnd(19);
        // Line 1 "aaa bb" (22 px) is spread to 30; the paragraph's last line and line 3 are not.
        assertEquals(Arrays.asList("0,0,30", "8," + h + ",22", "12," + 2 * h + ",18"), fills(f, pale));
        f.setHighlightStart(5);
        f.setHighlightEnd(4);
        assertEquals("the b after the widened space", Arrays.asList("4,0,4"), fills(f, pale));
        f.clearHighlight();
        assertEquals(0, fills(f, pale).size());

        f.addChunk(14, 0, 2);
        f.addChunk(9, 0, 3);
        assertEquals(9, f.getOffset());
        assertEquals(Arrays.asList("12," + h + ",10", "22," + 2 * h + ",8"), fills(f, AppConfig.colorMist));
    }

    @Test
    public void positionSurvivesOffsetsAndFontSizeChanges() throws Exception {
        NumberFormatter f = body("aaa bb cccc d|ee ff", 30);
        f.setMaxLines(1);
        int[][] cases = {{9, 1}, {14, 2}, {13, 1}, {0, 0}, {18, 2}};
        for (int[] c : cases) {
            f.setOffset(c[0]);
            assertEquals(c[1], f.currentLine);
            assertEquals(c[0], f.getPosition());
        }
        f.scrollUp();
        assertEquals("a line start once the window moved", 7, f.getPosition());

        Phone.start(); // the real body font, through AppConfig.app.pageCodec
        StringBuilder s = new StringBuilder();
        // Forty copies of a 14-byte group give 560 bytes to wrap at 120 px.
        for (int i = 0; i < 40; i++) s.append("aaa bb cccc d ");
        f = new NumberFormatter();
        // Starting from size index 0, the two increases below reach index 2, and no larger size is
        // offered after that.
        AppConfig.fontFace = 0;
        f.setFontSize((byte) 0);
        f.setLineWidth(120);
        f.setText(t(s.toString()), 0, s.length());
        f.layout();
        f.setTextHeight(42);
        int p = 14 * 20 + 8; // the second c of a word, never a line start
        f.setOffset(p);
        int lines = f.lineCount;
        assertTrue(f.increaseFontSize());
        assertTrue(f.increaseFontSize());
        assertFalse("no size past the largest", f.increaseFontSize());
        assertEquals(2, AppConfig.fontSizeIndex);
        assertTrue("larger glyphs, more lines", f.lineCount > lines);
        // The same 42 px height is divided again by the new line height.
        assertEquals(42 / f.lineHeight, f.visibleLines);
        // The offset set before the size change comes back unchanged after both the increase and
        // the decrease.
        assertEquals(p, f.getPosition());
        assertTrue(f.decreaseFontSize());
        assertEquals(p, f.getPosition());
    }
}
