/*
 * Reorders a byte-coded line in place for right-to-left display. reorderBidi splits the array into
 * segments at bytes -10 and -32. Within each segment it finds runs of bytes that isShapeable
 * accepts. In each run it swaps the paired bytes, reverses each block of bytes that isReversible
 * accepts, and then reverses the whole run, so those blocks come out in their first order.
 * Trailing -33 bytes of a run stay where they are.
 */
package prilavel.com;

public final class PersianTextShaper {

    /**
     * Accepts 0..118 and every negative byte from -85 to -1; bytes 119..127 and -128..-86 end a
     * run.
     */
    private static boolean isShapeable(byte character) {
        return (character >= 0 && character <= 118) || (character >= -85 && character < 0);
    }

    /**
     * Blocks of bytes from -85 to -66 are reversed twice, once alone and once with their run, so
     * they keep their order.
     */
    private static boolean isReversible(byte character) {
        return (character >= -85 && character <= -66);
    }

    /**
     * Works in place and returns nothing; an empty array leaves the loops at once.
     */
    public final void reorderBidi(byte[] characters) {
        int length = characters.length;
        for (int candidate = 0; candidate < length; candidate++) {
            int segmentStart = candidate;
            // The outer loop's increment then steps past the delimiter, so the next segment starts
            // after it.
            while (candidate < length && characters[candidate] != -10 && characters[candidate] != -32) {
                candidate++;
            }
            int clusterEnd = candidate;
            for (; segmentStart < clusterEnd; segmentStart++) {
                byte current = characters[segmentStart];
                // A run can only start on 0..118 or -31..-1, which excludes -33, so the trim loop
                // below always stops at runStart at the latest.
                if ((current >= 0 && current <= 118) || (current >= -31 && current < 0)) {
                    int runStart = segmentStart;
                    boolean isLTR = true;
                    // isLTR becomes false after the first byte, so from then on the run takes -33
                    // bytes too and ends only at the segment end or at a byte isShapeable rejects.
                    for (; segmentStart < clusterEnd
                            && isShapeable(characters[segmentStart])
                            && (characters[segmentStart] != -33 || !isLTR); segmentStart++) {
                        if (isShapeable(characters[segmentStart])) {
                            isLTR = false;
                        }
                    }
                    int trimStart = segmentStart - 1;
                    // Steps back over trailing -33 bytes so the reversal does not move them.
                    while (characters[trimStart] == -33) {
                        trimStart--;
                    }

                    int reflectEnd = trimStart;
                    int scan = runStart;
                    // swap mirrored character pairs inside the run
                    for (int flipStart = scan; flipStart <= reflectEnd; flipStart++) {
                        byte j = characters[flipStart];
                        switch (characters[flipStart]) {
                            case -38:
                                j = -40;
                                break;
                            case -40:
                                j = -38;
                                break;
                            case -35:
                                j = -36;
                                break;
                            case -36:
                                j = -35;
                                break;
                            default:
                                break;
                            case -46:
                                j = -44;
                                break;
                            case -44:
                                j = -46;
                                break;
                            case -58:
                                j = -57;
                                break;
                            case -57:
                                j = -58;
                                break;
                        }
                        characters[flipStart] = j;
                    }
                    // reverse each block of reversible characters in place
                    for (; scan <= reflectEnd; scan++) {
                        // Example: the run A, B, -70, -69, with A and B in 0..118, becomes A, B,
                        // -69, -70 here and -70, -69, B, A after the whole-run reversal.
                        if (isReversible(characters[scan])) {
                            int textStart = scan;
                            for (; scan <= reflectEnd
                                    && isReversible(characters[scan]); scan++) {
                            }
                            int textEnd = scan - 1;
                            while (textStart <= textEnd) {
                                byte temp = characters[textStart];
                                characters[textStart] = characters[textEnd];
                                characters[textEnd] = temp;
                                textStart++;
                                textEnd--;
                            }
                            // Steps back one so the loop's increment lands on the byte that ended
                            // the block instead of skipping it.
                            scan--;
                        }
                    }
                    // reverse the whole run
                    while (runStart <= trimStart) {
                        byte temp = characters[runStart];
                        characters[runStart] = characters[trimStart];
                        characters[trimStart] = temp;
                        runStart++;
                        trimStart--;
                    }
                    // The segment loop's increment then lands on the byte that ended the run
                    // instead of skipping it.
                    segmentStart--;
                }
            }
        }
    }
}
