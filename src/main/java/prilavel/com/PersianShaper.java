/*
 * Rewrites a buffer of letter codes in place so each letter takes the form that matches its
 * neighbours. mapForm reduces any form to its base code, through codeMap for 0..118 and altMap for
 * -31..-24. shape walks the buffer, skipping marks in -23..-1, and decides for each letter whether
 * it joins the letter before and the one after. It then picks a form from one of its two switches
 * or from setFinalForm, all keyed on base codes, which is why every lookup goes through mapForm.
 * The text field is shared between shape and setFinalForm, so setFinalForm only works during a
 * shape call.
 */
package prilavel.com;

public final class PersianShaper {
    /**
     * Set to the buffer passed to shape and kept after it returns; setFinalForm writes through it.
     */
    private byte[] text = null; // متن فارسی
    /**
     * One entry for each code 0..118, matching the bound tested in mapForm; each entry is the base
     * code the switches key on.
     */
    private final byte[] codeMap = new byte[]{
            0, 0, 35, 38, 4, 4, 4, 7, 7, 56, 10, 10, 12, 12, 65, 65,
            67, 82, 93, 108, 20, 20, 20, 23, 23, 23, 26, 26, 28, 28, 30, 30, 30,
            30, 34, 35, 35, 35, 38, 38, 38, 4, 42, 42, 42, 42, 7, 7, 48, 48, 48,
            48, 52, 52, 52, 52, 56, 56, 56, 59,
            59, 61, 61, 63, 63, 65, 65, 67, 67, 67, 70, 70, 70, 70, 74, 74, 74,
            74, 78, 78, 78, 78, 82, 82, 82, 85, 85, 85, 85, 89, 89, 89, 89, 93,
            93, 93, 96, 96, 96, 96, 100, 100, 100, 100, 104, 104, 104, 104, 108,
            108, 108, 20, 23, 28, 28, 115, 116, 116, 116};
    /**
     * Indexed by code plus 31, so -30 reads index 1 and gives -31.
     */
    private final byte[] altMap = new byte[]{-31, -31, -29, -29, -27, -27, -25, -25};

    /**
     * The base code of a letter form; TextMatcher compares letters through it.
     */
    final byte mapForm(byte ch) {
        if (ch >= 0 && ch < 119) {
            return codeMap[ch];
        } else if (ch >= -31 && ch <= -24) {
            return altMap[ch + 31];
        } else {
            // Marks, codes 119 and up and codes -32 and below come back unchanged; none of them
            // matches a switch case, so shaping never rewrites them.
            return ch;
        }
    }

    // بررسی حروف بدون اتصال
    private static boolean isNonConnecting(byte ch) {
        // Checked against the previous letter after it has been rewritten, so the list holds
        // shaped forms too, for example both 0 and the 1 that setFinalForm turns it into. A
        // previous letter found here stops the current one from joining backward.
        byte[] chars = new byte[]{34, 0, 1, 10, 11, 59, 60, 12, 13, 61, 62, 63,
                64, 26, 27, 115, -31, -30, -27, -26, -25, -24};
        for (byte i = 0; i < chars.length; ++i) {
            if (chars[i] == ch) {
                return true;
            }
        }

        return false;
    }

    private static boolean isExcluded(byte ch) {
        // Only 115 is listed; a following 115 keeps the current letter from joining forward.
        byte[] chars = new byte[]{115};
        for (byte i = 0; i < chars.length; ++i) {
            if (chars[i] == ch) {
                return true;
            }
        }

        return false;
    }

    /**
     * Used for a letter joined only to the one before it; base codes with no case, such as 116,
     * keep their byte.
     */
    private void setFinalForm(int pos) {
        switch (mapForm(text[pos])) {
            case 0:
                text[pos] = 1;
                break;
            case 4:
                text[pos] = 41;
                break;
            case 7:
                text[pos] = 46;
                break;
            case 10:
                text[pos] = 11;
                break;
            case 12:
                text[pos] = 13;
                break;
            case 20:
                text[pos] = 111;
                break;
            case 23:
                text[pos] = 112;
                break;
            case 26:
                text[pos] = 27;
                break;
            case 28:
                text[pos] = 113;
                break;
            case 30:
                text[pos] = 31;
                break;
            case 35:
                text[pos] = 36;
                break;
            case 38:
                text[pos] = 39;
                break;
            case 42:
                text[pos] = 43;
                break;
            case 48:
                text[pos] = 49;
                break;
            case 52:
                text[pos] = 53;
                break;
            case 56:
                text[pos] = 57;
                break;
            case 59:
                text[pos] = 60;
                break;
            case 61:
                text[pos] = 62;
                break;
            case 63:
                text[pos] = 64;
                break;
            case 65:
                text[pos] = 14;
                break;
            case 67:
                text[pos] = 16;
                break;
            case 70:
                text[pos] = 71;
                break;
            case 74:
                text[pos] = 75;
                break;
            case 78:
                text[pos] = 79;
                break;
            case 82:
                text[pos] = 83;
                break;
            case 85:
                text[pos] = 86;
                break;
            case 89:
                text[pos] = 90;
                break;
            case 93:
                text[pos] = 94;
                break;
            case 96:
                text[pos] = 97;
                break;
            case 100:
                text[pos] = 101;
                break;
            case 104:
                text[pos] = 105;
                break;
            case 108:
                text[pos] = 109;
                break;
            case -31:
                text[pos] = -30;
                break;
            case -29:
                text[pos] = -28;
                break;
            case -27:
                text[pos] = -26;
                break;
            case -25:
                text[pos] = -24;
        }
    }

    // تغییر حالت
    public final void shape(byte[] data, int len) {
        // Rewrites data[0..len-1] in place, and len must not exceed data.length. A buffer of zero
        // or one byte is left as it is. Example: {4, 4, 4} becomes {5, 6, 41}.
        // Trailing marks (-23..-1) are never shaped, so the last letter before them ends the text.
        while (len > 1 && data[len - 1] >= -23 && data[len - 1] < 0) {
            // For example {4, 4, -3, -7} is treated as length 2, and {4, -3} as length 1, which
            // returns unchanged below. Afterwards the last byte is never a mark, which keeps every
            // later mark-skipping scan below len.
            --len;
        }
        if (len <= 1) {
            return;
        }

        // Set only after the early returns, so a buffer too short to shape leaves the field as it
        // was.
        text = data;
        // شروع
        int prev = 0;
        // current is the letter being shaped, prev the letter before it and next the letter after
        // it, all positions that skip marks. canConnectCurrent says whether current joins prev,
        // canConnectNext whether it can join next.
        int current = 0;
        boolean canConnectCurrent = false;
        int next = 1;
        boolean canConnectNext = true;
        // The first letter has nothing before it, so it takes the forward-joined form or stays as
        // it is. Its follower is the first byte after it that is not a mark.
        while (text[next] >= -23 && text[next] < 0) {
            ++next;
        }
        // Only the follower is tested here; whether the first letter itself takes a forward form
        // is settled by the switch, which leaves codes it has no case for unchanged.
        if (text[next] >= 119 || text[next] <= -32 || isExcluded(text[next])) {
            canConnectNext = false;
        }

        // The last letter is never shaped inside the loop; the break below hands it to the end
        // step with prev already on the letter before it.
        while (current < len - 1) {
            // Joined both ways uses the first switch, only forward the second, and only backward
            // setFinalForm. With neither, the byte is kept.
            if (canConnectCurrent || canConnectNext) {
                if (canConnectCurrent && canConnectNext) {
                    switch (mapForm(text[current])) {
                        case -31:
                            text[current] = -30;
                            break;
                        case -29:
                            text[current] = -28;
                            break;
                        case -27:
                            text[current] = -26;
                            break;
                        case -25:
                            text[current] = -24;
                            break;
                        case 0:
                            text[current] = 1;
                            break;
                        case 4:
                            text[current] = 6;
                            break;
                        case 7:
                            text[current] = 47;
                            break;
                        case 10:
                            text[current] = 11;
                            break;
                        case 12:
                            text[current] = 13;
                            break;
                        case 20:
                            text[current] = 22;
                            break;
                        case 23:
                            text[current] = 25;
                            break;
                        case 26:
                            text[current] = 27;
                            break;
                        case 28:
                            text[current] = 114;
                            break;
                        case 30:
                            text[current] = 33;
                            break;
                        case 35:
                            text[current] = 37;
                            break;
                        case 38:
                            text[current] = 40;
                            break;
                        case 42:
                            text[current] = 45;
                            break;
                        case 48:
                            text[current] = 51;
                            break;
                        case 52:
                            text[current] = 55;
                            break;
                        case 56:
                            text[current] = 58;
                            break;
                        case 59:
                            text[current] = 60;
                            break;
                        case 61:
                            text[current] = 62;
                            break;
                        case 63:
                            text[current] = 64;
                            break;
                        case 65:
                            text[current] = 66;
                            break;
                        case 67:
                            text[current] = 69;
                            break;
                        case 70:
                            text[current] = 73;
                            break;
                        case 74:
                            text[current] = 77;
                            break;
                        case 78:
                            text[current] = 81;
                            break;
                        case 82:
                            text[current] = 17;
                            break;
                        case 85:
                            text[current] = 88;
                            break;
                        case 89:
                            text[current] = 92;
                            break;
                        case 93:
                            text[current] = 95;
                            break;
                        case 96:
                            text[current] = 99;
                            break;
                        case 100:
                            text[current] = 103;
                            break;
                        case 104:
                            text[current] = 107;
                            break;
                        case 108:
                            text[current] = 110;
                            break;
                        case 116:
                            text[current] = 118;
                            break;
                    }
                } else if (!canConnectCurrent && canConnectNext) {
                    // A first letter, or one after a non-joining letter, with no case here stays
                    // as it is; in {0, 4} the leading 0 has no case and is kept.
                    switch (mapForm(text[current])) {
                        case 4:
                            text[current] = 5;
                            break;
                        case 7:
                            text[current] = 8;
                            break;
                        case 20:
                            text[current] = 21;
                            break;
                        case 23:
                            text[current] = 24;
                            break;
                        case 28:
                            text[current] = 29;
                            break;
                        case 30:
                            text[current] = 32;
                            break;
                        case 35:
                            text[current] = 2;
                            break;
                        case 38:
                            text[current] = 3;
                            break;
                        case 42:
                            text[current] = 44;
                            break;
                        case 48:
                            text[current] = 50;
                            break;
                        case 52:
                            text[current] = 54;
                            break;
                        case 56:
                            text[current] = 9;
                            break;
                        case 65:
                            text[current] = 15;
                            break;
                        case 67:
                            text[current] = 68;
                            break;
                        case 70:
                            text[current] = 72;
                            break;
                        case 74:
                            text[current] = 76;
                            break;
                        case 78:
                            text[current] = 80;
                            break;
                        case 82:
                            text[current] = 84;
                            break;
                        case 85:
                            text[current] = 87;
                            break;
                        case 89:
                            text[current] = 91;
                            break;
                        case 93:
                            text[current] = 18;
                            break;
                        case 96:
                            text[current] = 98;
                            break;
                        case 100:
                            text[current] = 102;
                            break;
                        case 104:
                            text[current] = 106;
                            break;
                        case 108:
                            text[current] = 19;
                            break;
                        case 116:
                            text[current] = 117;
                    }
                } else if (canConnectCurrent && !canConnectNext) {
                    setFinalForm(current);
                }
            }

            // current jumps straight to next, so marks between letters are passed over and left in
            // place; {4, -5, 4} becomes {5, -5, 41}.
            prev = current;
            current = next;
            ++next;
            if (next >= len) {
                break;
            }

            // Stops at or before len - 1, because the trimmed buffer ends in a letter.
            while (text[next] >= -23 && text[next] < 0) {
                ++next;
            }

            canConnectCurrent = true;
            canConnectNext = true;
            // prev holds its already rewritten byte; in {4, 4, 4} the first letter has become 5 by
            // the time the second is tested.
            if (text[prev] >= 119 || text[prev] <= -32 || isNonConnecting(text[prev])) {
                canConnectCurrent = false;
            }

            // A follower of 119 or more, -32 or less, or 115 keeps the current letter from joining
            // forward; whether the follower is itself non-connecting does not matter here.
            if (text[next] >= 119 || text[next] <= -32 || isExcluded(text[next])) {
                canConnectNext = false;
            }
        }

        // پایان
        canConnectCurrent = true;
        // Same backward test as in the loop, now for the last letter. For {4, 0} the 4 has become
        // 5, which is not listed, so the final 0 joins and becomes 1, giving {5, 1}; in {0, 4} the
        // 0 blocks it and the buffer stays {0, 4}.
        if (text[prev] >= 119 || text[prev] <= -32 || isNonConnecting(text[prev])) {
            canConnectCurrent = false;
        }

        // A last letter that does not join backward keeps its byte, since it has no follower to
        // join.
        if (canConnectCurrent) {
            setFinalForm(current);
        }
    }
}
