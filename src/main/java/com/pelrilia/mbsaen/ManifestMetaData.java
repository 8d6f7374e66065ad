package com.pelrilia.mbsaen;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads application meta-data from the manifest; readKey returns null when the lookup fails.
 */
public class ManifestMetaData {
    private static Object readKey(Context c, String key) {
        try {
            ApplicationInfo info = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData.get(key);
            return value;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static int getInt(Context c, String key) {
        Object v = readKey(c, key);
        // Unboxing a null or non-Integer value throws, so the key must exist and hold an integer.
        return (Integer) v;
    }

    public static String getString(Context c, String key) {
        Object v = readKey(c, key);
        return v.toString();
    }

    public static Boolean getBoolean(Context c, String key) {
        Object v = readKey(c, key);
        return (Boolean) v;
    }

    public static Object get(Context c, String key) {
        Object v = readKey(c, key);
        return v;
    }

    /**
     * Expects a dotted name with at least three parts like "R.drawable.icon": part 1 is the type,
     * part 2 the name; fewer parts throw.
     */
    public static int getResourceIdentifier(String pResouceID){
        String[] linkwatcher = pResouceID.split("\\.");
        // getIdentifier returns 0 when no such resource exists.
        int resourceID = ChannelUtil.GetActivity().getResources().getIdentifier(linkwatcher[2], linkwatcher[1], ChannelUtil.GetActivity().getPackageName());
        return resourceID;
    }
    public static int getResourceIdentifier(String pResouceID,Context pContext){
        String[] linkwatcher = pResouceID.split("\\.");
        int resourceID = pContext.getResources().getIdentifier(linkwatcher[2], linkwatcher[1], pContext.getPackageName());
        return resourceID;
    }

}
