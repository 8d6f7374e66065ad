/*
 * Reads values from the application's manifest meta-data Bundle through typed accessors, and turns
 * resource ids written as dotted strings into resource identifiers. readKey returns null whenever
 * the lookup throws, for example when the app declares no meta-data and metaData is null.
 */
package com.pelrilia.mbsaen;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ManifestMetaData {
    private static Object readKey(Context c, String key) {
        try {
            ApplicationInfo info = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData.get(key);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static int getInt(Context c, String key) {
        // getInt throws when the key is missing or not an Integer, and getString throws on a
        // missing key, while getBoolean then returns null.
        return (Integer) readKey(c, key);
    }

    public static String getString(Context c, String key) {
        return readKey(c, key).toString();
    }

    public static Boolean getBoolean(Context c, String key) {
        return (Boolean) readKey(c, key);
    }

    public static Object get(Context c, String key) {
        return readKey(c, key);
    }

    public static int getResourceIdentifier(String pResourceID){
        // A string such as R.drawable.tankicon gives type drawable and name tankicon;
        // getIdentifier returns 0 when no such resource exists, and fewer than three parts throw.
        String[] parts = pResourceID.split("\\.");
        return ChannelUtil.GetActivity().getResources().getIdentifier(parts[2], parts[1], ChannelUtil.GetActivity().getPackageName());
    }
    public static int getResourceIdentifier(String pResourceID,Context pContext){
        String[] parts = pResourceID.split("\\.");
        return pContext.getResources().getIdentifier(parts[2], parts[1], pContext.getPackageName());
    }

}
