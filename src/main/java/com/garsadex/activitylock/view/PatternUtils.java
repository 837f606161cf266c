/*
 * Turns a list of LockPatternView.Cell into a string and back. Each cell is one digit, row * 3 +
 * column (0..8), in the order the cells were joined; this string is what the lock stores and
 * compares as the pattern password.
 */
package com.garsadex.activitylock.view;

import java.util.ArrayList;
import java.util.List;

public class PatternUtils {

    public static String patternToString(List pattern) {
        if (pattern == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(pattern.size());
        for (Object o : pattern) {
            LockPatternView.Cell cell = (LockPatternView.Cell) o;
            sb.append((char) ('0' + cell.getRow() * 3 + cell.getColumn()));
        }
        return sb.toString();
    }

    public static String encodePattern(List pattern) {
        return patternToString(pattern);
    }

    public static List decodePattern(String string) {
        List result = new ArrayList();
        if (string == null) {
            return result;
        }
        for (int i = 0; i < string.length(); i++) {
            int index = string.charAt(i) - '0';
            result.add(LockPatternView.Cell.of(index / 3, index % 3));
        }
        return result;
    }
}
