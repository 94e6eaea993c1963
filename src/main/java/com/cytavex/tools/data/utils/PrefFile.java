package com.cytavex.tools.data.utils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preference file class
 */
public class PrefFile {

    /** json container */
    JSONObject json = null;

    /**
     * Custom preference reader
     */
    public PrefFile() {
        this.json = new JSONObject();
    }

    /**
     * Load Json from data
     *
     * @param data byte array
     * @throws JSONException when parsing error
     */
    public PrefFile(byte[] data) throws JSONException {
        // Bytes are decoded with the platform default charset, which must match the one used by
        // getData.
        this.json = new JSONObject(new String(data));
    }

    /**
     * get byte array from prefs
     *
     * @param key key of the value
     * @return byte array
     */
    public synchronized byte[] getByteArray(String key) {
        try {
            JSONArray array = json.getJSONArray(key);
            // Each element is narrowed to a byte, so stored values outside -128..127 wrap, e.g.
            // 200 reads back as -56.
            byte[] ret = new byte[array.length()];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = (byte) array.getInt(i);
            }
            return ret;
        } catch (JSONException e) {
            // Null both for a missing key and for a value that is not an array of numbers.
            return null;
        }
    }

    /**
     * Get the preferences into one stream (raw datas)
     *
     * @return datas
     */
    public synchronized byte[] getData() {
        // Encodes with the platform default charset; PrefFile(byte[]) reads it back the same way.
        return json.toString().getBytes();
    }

    /**
     * get String array from prefs
     *
     * @param key key of the value
     * @return String array
     */
    public synchronized String[] getStringArray(String key) {

        try {
            JSONArray array = json.getJSONArray(key);
            String[] ret = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                ret[i] = array.getString(i);
            }
            return ret;
        } catch (JSONException e) {
            e.getMessage();
            return null;
        }
    }

    /**
     * get boolean value
     *
     * @param key          key of the value
     * @param defaultValue value if key is not found
     * @return value or defaultValue
     */
    public synchronized boolean getValueBool(String key, boolean defaultValue) {
        try {
            // JSONObject.getBoolean also accepts the strings "true" and "false"; anything else
            // yields defaultValue.
            return json.getBoolean(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * get double precision value
     *
     * @param key          key of the value
     * @param defaultValue value if key is not found
     * @return value or defaultValue
     */
    public synchronized double getValueDouble(String key, double defaultValue) {
        try {
            return json.getDouble(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * get integer value
     *
     * @param key          key of the value
     * @param defaultValue value if key is not found
     * @return value or defaultValue
     */
    public synchronized int getValueInt(String key, int defaultValue) {
        try {
            // A stored double is truncated toward zero, e.g. 3.9 returns 3.
            return json.getInt(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * get long value
     *
     * @param key          key of the value
     * @param defaultValue value if key is not found
     * @return value or defaultValue
     */
    public synchronized long getValueLong(String key, long defaultValue) {
        try {
            return json.getLong(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * get string value
     *
     * @param key key of the value
     * @return value or null
     */
    public synchronized String getValueString(String key) {
        try {
            // Non-string values are returned in their string form rather than null.
            return json.getString(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * test if preference file has a key
     *
     * @param key key of the value
     * @return true or false
     */
    public synchronized boolean hasKey(String key) {
        return json.has(key);
    }

    /**
     * put boolean
     *
     * @param key   key of the value
     * @param value value
     */
    public synchronized void putBoolean(String key, boolean value) {
        // JSONObject.put already replaces an existing key; the remove leaves the key absent if put
        // throws.
        this.json.remove(key);
        try {
            this.json.put(key, value);
        } catch (JSONException e) {

        }
    }

    /**
     * put byte array
     *
     * @param key   key of the value
     * @param value value
     */
    public synchronized void putByteArray(String key, byte[] value) {
        this.json.remove(key);
        ArrayList<Byte> tab = new ArrayList<Byte>();
        // A null value throws NullPointerException after the old key is already removed.
        for (int i = 0; i < value.length; i++) {
            tab.add(Byte.valueOf(value[i]));
        }
        JSONArray arr = new JSONArray(tab);
        try {
            this.json.put(key, arr);
        } catch (JSONException e) {
        }
    }

    /**
     * put double precision value
     *
     * @param key   key of the value
     * @param value value
     */
    public synchronized void putDouble(String key, double value) {
        this.json.remove(key);
        try {
            this.json.put(key, value);
        } catch (JSONException e) {
        }
    }

    /**
     * put integer value
     *
     * @param key   key of the value
     * @param value value
     */
    public synchronized void putInt(String key, int value) {
        this.json.remove(key);
        try {
            this.json.put(key, value);
        } catch (JSONException e) {
        }
    }

    /**
     * put Long value
     *
     * @param key   key of the value
     * @param value value
     */
    public synchronized void putLong(String key, long value) {
        this.json.remove(key);
        try {
            this.json.put(key, value);
        } catch (JSONException e) {
        }
    }

    /**
     * put String value
     *
     * @param key   key of the value
     * @param value value
     */
    public synchronized void putString(String key, String value) {
        this.json.remove(key);
        try {
            this.json.put(key, value);
        } catch (JSONException e) {
        }
    }

    /**
     * put String array
     *
     * @param key     key of the value
     * @param strings String array
     */
    public synchronized void putStringArray(String key, String[] strings) {
        this.json.remove(key);
        try {
            // A null strings array throws NullPointerException, and the old value is already gone.
            this.json.put(key, new JSONArray(Arrays.asList(strings)));
        } catch (JSONException e) {
        }
    }

    /**
     * Remove a value from the preference file
     *
     * @param key key of the value
     */
    public synchronized void removeValue(String key) {
        this.json.remove(key);
    }

}
