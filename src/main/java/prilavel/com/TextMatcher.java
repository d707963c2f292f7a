package prilavel.com;

/**
 * Finds a run of glyph codes in a byte text: the title filter (ReaderCanvas), the full-text scan
 * (SearchIndexTask) and the search words marked in an opened hit (ReaderCanvas2). Letters are
 * compared by their PersianShaper base code, so a typed word (shaped on its own, its last letter
 * in the final form) is found whatever joined form each letter has in the shaped book text, also
 * inside a longer word. A match is always pattern.length bytes long.
 */
public final class TextMatcher {

    private final PersianShaper shaper = new PersianShaper();
    /** The pattern in base codes. */
    private byte[] pattern = new byte[0];
    private byte[] text;
    private int start;
    private int end;
    /** Where nextToken goes on looking. */
    private int position;
    private int matchIndex = -1;

    public final void setPattern(byte[] data) {
        pattern = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            pattern[i] = shaper.mapForm(data[i]);
        }
    }

    /**
     * The text is data[start..end), and the search restarts at start.
     */
    public final void setText(byte[] data, int start, int end) {
        text = data;
        this.start = start;
        this.end = end;
        prepare();
    }

    /**
     * Restarts the search at the start of the text.
     */
    public final void prepare() {
        position = start;
        matchIndex = -1;
    }

    /**
     * The first match in the text, or -1.
     */
    public final int search() {
        prepare();
        return nextToken();
    }

    public final int getMatchIndex() {
        return matchIndex;
    }

    /**
     * The next match after the previous one, without overlapping it, or -1 when there is none (or
     * the pattern is empty).
     */
    public final int nextToken() {
        matchIndex = -1;
        int n = pattern.length;
        for (int i = position; n > 0 && i <= end - n; i++) {
            int j = 0;
            while (j < n && shaper.mapForm(text[i + j]) == pattern[j]) {
                j++;
            }
            if (j == n) {
                matchIndex = i;
                position = i + n;
                return i;
            }
        }
        position = end;
        return -1;
    }
}
