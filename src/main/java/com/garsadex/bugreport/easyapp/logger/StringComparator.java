package com.garsadex.bugreport.easyapp.logger;

import java.util.Comparator;

final class StringComparator implements Comparator {
    @Override
    public int compare(Object o, Object o1) {
        return compareStrings((String) o, (String) o1);
    }

    public int compareStrings(String str1, String str2) {
        return str1.compareTo(str2);
    }
}
