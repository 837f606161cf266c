/*
 * Orders file names with plain String.compareTo, so timestamped crash file names sort oldest
 * first; non-String elements throw ClassCastException.
 */
package com.garsadex.bugreport.easyapp.logger;

import java.util.Comparator;

final class StringComparator implements Comparator {
    @Override
    public int compare(Object first, Object second) {
        return compareStrings((String) first, (String) second);
    }

    public int compareStrings(String first, String second) {
        return first.compareTo(second);
    }
}
