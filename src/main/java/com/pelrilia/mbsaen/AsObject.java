/*
 * Wraps an org.json JSONObject with put overloads that return this, so calls can be chained, and
 * typed getters that never throw JSONException: a failed read prints the stack trace and returns
 * false, 0 or an empty string. Param fills the object by parsing text and Result by putting status
 * keys, and ChannelUtil sends the text from toString to Unity.
 */
package com.pelrilia.mbsaen;

import org.json.JSONException;
import org.json.JSONObject;

public class AsObject {
    /**
     * Subclass constructors replace this object, and getJSONObject hands out this same instance,
     * so changes made through it show in later reads and in toString.
     */
    protected JSONObject obj = new JSONObject();

    public String toString() {
        return this.obj.toString();
    }

    public JSONObject getJSONObject() {
        return this.obj;
    }

    public boolean hasMember(String key) {
        // opt returns null only for an absent key, so a key holding JSONObject.NULL still counts
        // as a member.
        return this.obj.opt(key) != null;
    }

    public AsObject put(String key, boolean value) {
        try {
            this.obj.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public AsObject put(String key, double value) {
        try {
            this.obj.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public AsObject put(String key, int value) {
        try {
            this.obj.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public AsObject put(String key, long value) {
        try {
            this.obj.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public AsObject put(String key, Object value) {
        try {
            this.obj.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    /**
     * A missing key and a stored false give the same result, and the numeric getters likewise
     * return 0 for a missing or non-numeric value, so callers that must tell these apart check
     * hasMember first.
     */
    public boolean getBoolean(String key) {
        try {
            return this.obj.getBoolean(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public double getDouble(String key) {
        try {
            return this.obj.getDouble(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int getInt(String key) {
        try {
            return this.obj.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public long getLong(String key) {
        try {
            return this.obj.getLong(key);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public String getString(String key) {
        try {
            return this.obj.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
}
