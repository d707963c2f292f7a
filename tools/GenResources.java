import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import javax.imageio.ImageIO;

/**
 * Writes every resource the MIDlet opens into src/main/resources: the palette, flat placeholder
 * art, the two glyph fonts (each glyph a plain box), a sample five-volume book with its contents
 * lists, and the help and about pages.
 * Run from the project root: java tools/GenResources.java
 * The output is deterministic (fixed seeds), so running it again gives the same files.
 */
public class GenResources {
    static final File ROOT = new File("src/main/resources");

    // AppConfig's default colours, in the order JameolAhkam.startApp reads them.
    static final int SURFACE = 0xB7AD7F, TEXT = 0x736B3F, BORDER = 0xCCE4BE, HIGHLIGHT = 0xD6E4FB,
            SHADOW = 0xE3E486, WHITE = 0xFFFFFF, ACCENT = 0x04498A, LINK = 0x584B2D, PANEL = 0xF2FED3,
            GRAY = 0x7B681B, TINT = 0xA8C969, WARM = 0xC2E486, COOL = 0x9DD577, DEEP = 0x88A64C,
            PALE = 0xD9DA79, SOFT = 0x8DAA53, MIST = 0xB1D552, HAZE = 0xE3EC51, INK = 0x202020;
    static final int[] PALETTE = {SURFACE, TEXT, BORDER, HIGHLIGHT, SHADOW, WHITE, 0, ACCENT, LINK,
            PANEL, 0 /* unused slot */, 0, GRAY, GRAY, TINT, WARM, COOL, DEEP, PALE, SOFT, SOFT, PALE,
            MIST, HAZE, 0, 0, 0, 0, 0 /* tintB..tintF */, 255, 204, 204 /* brightness */};

    // AppConfig.itemIds and pageCounts: the volumes and how many items each holds.
    static final int[] COUNTS = {2456, 1400, 1800, 1800, 1850};
    static final int CHUNK = 500, LISTS_PER_FILE = 16, SECTIONS = 10, SUB = 50;

    // Filler words (glyph codes). ALL is in every item, RARE only in items n % 50 == 0, SOME only
    // in items n % 10 == 7; they use non-joining letters only, the other words never do, so no
    // word is found by accident. NONE is in no text at all.
    static final byte[] ALL = {26, 0, 12}, RARE = {63, 34, 61, 10}, SOME = {59, 12, 10},
            NONE = {34, 63, 34};
    static final byte[][] WORDS = {{20, 93, 67}, {4, 82, 108, 48}, {52, 70}, {74, 78, 85, 89},
            {96, 100, 104}, {5, 22, 112}, {24, 6, 58, 36}, {18, 114, 15, 41}, {30, 33, 47, 66, 2}};
    static final byte[] SEC = {21, 25, 6, 58}, PART = {44, 37, 41}, LEAF = {8, 66, 6, 47};
    static final byte SP = -33, BREAK = -10, END = -32;

    public static void main(String[] args) throws IOException {
        Bytes pal = new Bytes().add(1); // plainGlyphs = true
        for (int c : PALETTE) pal.i32(c);
        write("mth.th/mth.sc", pal);
        art();
        // Titr font: one record per screen mode (height 12 and 16), letters 5..8 / 6..9 px.
        font("mth.fo/mth.tf/mth.tf", 5, 1, 12, 16);
        // Body font: 3 sizes (height 12, 15, 19) x 2 faces, face 1 one px wider.
        font("mth.fo/mth.nf/mth.nf", 4, 2, 12, 15, 19);
        for (int v = 0; v < COUNTS.length; v++) book(11 + v, COUNTS[v]);
        write("mth.da/2/2", records(pages(8, new Random(2))));
        write("mth.da/2/1", records(pages(4, new Random(1))));
    }

    // ---------------------------------------------------------------- placeholder art

    static void art() throws IOException {
        // Splash: no suffix for skin 0 (176x220), "b" for skin 1 (240x320), "l" for skin 2.
        String[] sfx = {"", "b", "l"};
        int[][] screen = {{176, 220}, {240, 320}, {540, 960}};
        for (int s = 0; s < 3; s++) {
            png("mth.sp/mth.sp1" + sfx[s], screen[s][0], screen[s][1], 1, false, ACCENT);
            png("mth.sp/mth.sp2" + sfx[s], screen[s][0], screen[s][1], 1, false, DEEP);
        }
        // Main menu. Skins 0 and 1 share one set with 67 px cells, skin 2 has "b" ones of 95 px.
        // Drawn in order selection, cell frame, icon; the transparent margins keep the selection
        // visible as a ring.
        png("mth.mm/mth.od", 32, 32, 1, false, ACCENT);
        png("mth.mm/mth.bgt", 16, 16, 1, false, BORDER);
        String[] cells = {"cg", "st", "bm", "pc", "jp", "sr", "se", "hp", "ab"};
        int[] cellColours = {TINT, COOL, WARM, PALE, SOFT, MIST, HAZE, DEEP, GRAY};
        for (int k = 0; k < 2; k++) {
            String b = k == 0 ? "" : "b";
            int c = k == 0 ? 67 : 95;
            png("mth.mm/mth.bg" + b, c * 2, c * 2, 1, false, PANEL);
            save("mth.mm/mth.spi" + b, box(c, c, 0, ACCENT));
            save("mth.mm/mth.hi" + b, box(c, c, c / 16, PANEL));
            for (int i = 0; i < cells.length; i++) save("mth.mm/mth." + cells[i] + b, box(c, c, c / 8, cellColours[i]));
        }
        // Header and footer pieces (skins 0 and 1 share one set, "b" for skin 2); mth.ar holds
        // two arrows side by side.
        for (int k = 0; k < 2; k++) {
            String b = k == 0 ? "" : "b";
            int h = k == 0 ? 24 : 36, side = k == 0 ? 20 : 30;
            png("mth.th/mth.fh/mth.hs" + b, side, h, 1, false, SOFT);
            png("mth.th/mth.fh/mth.ht" + b, 8, h, 1, false, TINT);
            png("mth.th/mth.fh/mth.fs" + b, side, h, 1, false, SOFT);
            png("mth.th/mth.fh/mth.ft" + b, 8, h, 1, false, TINT);
        }
        png("mth.th/mth.fh/mth.ar", 24, 12, 2, false, ACCENT, ACCENT);
        // Controls. mth.hs / mth.hb: side strips, half their width is AppConfig.margin.
        String cn = "mth.th/mth.cn/mth.";
        png(cn + "kp", 16, 16, 1, false, ACCENT);
        png(cn + "bgt", 16, 16, 1, false, HIGHLIGHT);
        png(cn + "hs", 10, 16, 1, false, TINT);
        png(cn + "hb", 16, 16, 1, false, TINT);
        png(cn + "tbt", 8, 25, 1, false, WHITE);
        png(cn + "tbtb", 8, 32, 1, false, WHITE);
        png(cn + "oct", 8, 22, 1, false, PANEL);      // list highlight: its height is the row height
        png(cn + "octb", 8, 30, 1, false, PANEL);
        png(cn + "osd", 12, 22, 2, false, PANEL, PANEL);  // its two end caps, side by side
        png(cn + "osdb", 16, 30, 2, false, PANEL, PANEL);
        png(cn + "blt", 8, 16, 2, true, GRAY, ACCENT);    // marker, then the selected marker
        png(cn + "bltb", 12, 24, 2, true, GRAY, ACCENT);
        png(cn + "chbx", 10, 20, 2, true, WHITE, ACCENT); // unchecked, then checked
        // Message panel: corner quarters, side strips (side by side), top and bottom (stacked).
        String al = "mth.th/mth.al/mth.";
        png(al + "cr", 12, 12, 1, false, LINK);
        png(al + "lr", 12, 6, 2, false, LINK, LINK);
        png(al + "ud", 6, 12, 2, true, LINK, LINK);
        png(al + "ai", 20, 20, 1, false, ACCENT);
        png(al + "ii", 20, 20, 1, false, DEEP);
    }

    /** A w x h image cut into n equal frames (stacked when vertical), frame i flat colours[i]. */
    static void png(String path, int w, int h, int n, boolean vertical, int... colours) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, 0xFF000000 | colours[(vertical ? y * n / h : x * n / w)]);
        save(path, img);
    }

    /** A w x h image, transparent except a flat box inset by margin. */
    static BufferedImage box(int w, int h, int margin, int colour) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        fill(img, margin, margin, w - 2 * margin, h - 2 * margin, colour);
        return img;
    }

    static void fill(BufferedImage img, int x0, int y0, int w, int h, int colour) {
        for (int y = y0; y < y0 + h; y++)
            for (int x = x0; x < x0 + w; x++) img.setRGB(x, y, 0xFF000000 | colour);
    }

    static void save(String path, BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        write(path, out.toByteArray());
    }

    // ---------------------------------------------------------------- fonts

    /** Width of glyph code c (0..255) in a font whose letters are base .. base + 3 px wide. */
    static int width(int c, int base) {
        if (c == 224 || c == 246 || c == 255) return 0;      // breaks (0xE0, 0xF6)
        if (c <= 118 || (c >= 225 && c <= 232)) return base + c % 4; // letters
        if (c <= 190) return base + 1;                       // Latin 119..180, digits 181..190
        if (c == 223) return base - 1;                       // space (0xDF)
        if (c >= 233 && c <= 240) return 3;                  // marks, drawn without advancing
        return base;                                         // punctuation
    }

    /**
     * Writes mth.set (count, then height, top, kind per size), mth.info (256 u16 x-offsets per
     * block b = face * sizes + size) and per block two strips: path + (b+1) with dark boxes and
     * path + "w" + (b+1) with light ones. Letters of size s, face f are base + s + f .. +3 px.
     */
    static void font(String path, int base0, int faces, int... heights) throws IOException {
        String dir = path.substring(0, path.lastIndexOf('/') + 1);
        Bytes set = new Bytes().add(heights.length), info = new Bytes();
        for (int h : heights) set.add(h).add(h * 3 / 4).add(0);
        for (int b = 0; b < faces * heights.length; b++) {
            int h = heights[b % heights.length], base = base0 + b % heights.length + b / heights.length;
            int[] off = new int[256];
            for (int c = 0; c < 255; c++) off[c + 1] = off[c] + width(c, base);
            for (int o : off) info.u16(o);
            BufferedImage dark = new BufferedImage(off[255], h, BufferedImage.TYPE_INT_ARGB);
            BufferedImage light = new BufferedImage(off[255], h, BufferedImage.TYPE_INT_ARGB);
            for (int c = 0; c < 255; c++) {
                int w = off[c + 1] - off[c];
                if (w < 3 || c == 223) continue;                      // nothing to draw, or space
                int bh = c >= 233 && c <= 240 ? 2 : h - 2;            // marks are short
                fill(dark, off[c] + 1, 1, w - 2, bh, INK);
                fill(light, off[c] + 1, 1, w - 2, bh, WHITE);
            }
            save(path + (b + 1), dark);
            save(path + "w" + (b + 1), light);
        }
        write(dir + "mth.set", set);
        write(dir + "mth.info", info);
    }

    // ---------------------------------------------------------------- book, lists, help

    /** Item text: its number, ALL, then random filler words, 100..400 bytes. */
    static byte[] itemText(int n, Random rnd) {
        Bytes t = new Bytes().add(digits(n)).add(SP).add(ALL);
        int len = 100 + rnd.nextInt(300);
        int rareAt = n % 50 == 0 ? 2 + rnd.nextInt(4) : -1, someAt = n % 10 == 7 ? 7 + rnd.nextInt(4) : -1;
        for (int w = 0; t.size() < len || w <= Math.max(rareAt, someAt); w++) {
            t.add(w % 12 == 11 ? BREAK : SP);
            t.add(w == rareAt ? RARE : w == someAt ? SOME : WORDS[rnd.nextInt(WORDS.length)]);
        }
        return t.bytes();
    }

    /** Help or about: n sections of filler, each starting with its number. */
    static List<byte[]> pages(int n, Random rnd) {
        List<byte[]> pages = new ArrayList<>();
        for (int k = 1; k <= n; k++) {
            Bytes t = new Bytes().add(digits(k)).add(SP).add(ALL);
            for (int w = 0, words = 60 + rnd.nextInt(60); w < words; w++) t.add(w % 10 == 9 ? BREAK : SP).add(WORDS[rnd.nextInt(WORDS.length)]);
            pages.add(t.bytes());
        }
        return pages;
    }

    static void book(int id, int count) throws IOException {
        Random rnd = new Random(id);
        List<byte[]> items = new ArrayList<>();
        for (int n = 1; n <= count; n++) items.add(itemText(n, rnd));
        Bytes info = new Bytes();
        for (int s = 0, f = 1; s < count; s += CHUNK, f++) {
            List<byte[]> chunk = items.subList(s, Math.min(count, s + CHUNK));
            write("mth.da/1/" + id + "/" + f, records(chunk));
            info.u16(chunk.size());
        }
        write("mth.da/1/" + id + "/info", info);

        // Contents: list record 0 is the root with SECTIONS sections; even sections (1st, 3rd,
        // ...) hold parts of up to SUB leaves, odd ones hold their leaves directly.
        List<List<Row>> lists = new ArrayList<>();
        lists.add(new ArrayList<Row>());
        int[] pig = new int[2 * count];
        for (int s = 0; s < SECTIONS; s++) {
            int from = 1 + count * s / SECTIONS, to = 1 + count * (s + 1) / SECTIONS;
            int r = newList(lists);
            lists.get(0).add(new Row(from, to, -r, new Bytes().add(SEC).add(SP).add(digits(s + 1))));
            if (s % 2 == 1) {
                leaves(lists, r, from, to, pig);
                continue;
            }
            for (int f = from, k = 1; f < to; f += SUB, k++) {
                int q = newList(lists), t = Math.min(to, f + SUB);
                lists.get(r).add(new Row(f, t, -q, new Bytes().add(PART).add(SP).add(digits(k)).add(SP).add(digits(s + 1))));
                leaves(lists, q, f, t, pig);
            }
        }
        Bytes catInfo = new Bytes();
        for (int r = 0, f = 1; r < lists.size(); r += LISTS_PER_FILE, f++) {
            List<byte[]> recs = new ArrayList<>();
            for (List<Row> list : lists.subList(r, Math.min(lists.size(), r + LISTS_PER_FILE))) {
                Bytes rec = new Bytes().u16(list.size());
                for (Row row : list) rec.u16(row.col0).u16(row.col1).u16(row.col2);
                for (Row row : list) rec.add(row.title.bytes()).add(END);
                recs.add(rec.bytes());
            }
            write("mth.da/mth.cat/" + id + "/" + f, records(recs));
            catInfo.u16(recs.size());
        }
        write("mth.da/mth.cat/" + id + "/info", catInfo);
        Bytes p = new Bytes();
        for (int v : pig) p.u16(v);
        write("mth.da/mth.cat/" + id + "/PIG", p);
    }

    static int newList(List<List<Row>> lists) {
        lists.add(new ArrayList<Row>());
        return lists.size() - 1;
    }

    /** Leaves for items from..to-1 in list q, each item's PIG pair (q + 1, its row). */
    static void leaves(List<List<Row>> lists, int q, int from, int to, int[] pig) {
        for (int n = from; n < to; n++) {
            pig[2 * n - 2] = q + 1;
            pig[2 * n - 1] = lists.get(q).size();
            lists.get(q).add(new Row(n, n + 1, 1, new Bytes().add(LEAF).add(SP).add(digits(n))));
        }
    }

    static final class Row {
        final int col0, col1, col2;
        final Bytes title;

        Row(int col0, int col1, int col2, Bytes title) {
            this.col0 = col0;
            this.col1 = col1;
            this.col2 = col2;
            this.title = title;
        }
    }

    /** Record file: u16 N, N u32 offsets from the start of the data (o0 = 0), the data. */
    static Bytes records(List<byte[]> recs) {
        Bytes out = new Bytes().u16(recs.size() + 1).i32(0);
        int at = 0;
        for (byte[] r : recs) out.i32(at += r.length);
        for (byte[] r : recs) out.add(r);
        return out;
    }

    /** Digits of n as glyph codes (-75 + d), least significant first. */
    static byte[] digits(int n) {
        Bytes b = new Bytes();
        do b.add(-75 + n % 10); while ((n /= 10) > 0);
        return b.bytes();
    }

    // ---------------------------------------------------------------- output

    static void write(String path, Bytes b) throws IOException {
        write(path, b.bytes());
    }

    static void write(String path, byte[] data) throws IOException {
        File f = new File(ROOT, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    /** Big-endian byte builder. */
    static final class Bytes {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Bytes add(int b) {
            buf.write(b);
            return this;
        }

        Bytes add(byte[] b) {
            buf.write(b, 0, b.length);
            return this;
        }

        Bytes u16(int v) {
            return add(v >> 8).add(v);
        }

        Bytes i32(int v) {
            return u16(v >> 16).u16(v);
        }

        int size() {
            return buf.size();
        }

        byte[] bytes() {
            return buf.toByteArray();
        }
    }
}
