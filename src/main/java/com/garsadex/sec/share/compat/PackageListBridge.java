package com.garsadex.sec.share.compat;

import android.content.pm.ParceledListSlice;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Converts between the ParceledListSlice that IPackageManager's queries return and a plain list.
 */
public final class PackageListBridge {

    private PackageListBridge() {
    }

    public static Object toParceledListSlice(List<ResolveInfo> infos) {
        return new ParceledListSlice<>(infos);
    }

    @SuppressWarnings("unchecked")
    public static List<ResolveInfo> fromParceledListSlice(Object slice) {
        return ((ParceledListSlice<ResolveInfo>) slice).getList();
    }
}
