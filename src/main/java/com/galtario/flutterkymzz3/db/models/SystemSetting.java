/*
 * Holds one settings record of three strings, a model key and two threshold values, and converts
 * it to ContentValues for Android database writes. A record is built either in one step by the
 * three-argument constructor, or empty and then filled through the setters.
 */
package com.galtario.flutterkymzz3.db.models;

import android.content.ContentValues;

public class SystemSetting {
    private String dmKey;
    private String tThresholdValue;
    private String tThresholdValue2;

    public String getDmKey() {
        return dmKey;
    }

    public void setDmKey(String dmKey) {
        this.dmKey = dmKey;
    }

    public String gettThresholdValue() {
        return tThresholdValue;
    }

    public void settThresholdValue(String tThresholdValue) {
        this.tThresholdValue = tThresholdValue;
    }

    public String gettThresholdValue2() {
        return tThresholdValue2;
    }

    public void settThresholdValue2(String tThresholdValue2) {
        this.tThresholdValue2 = tThresholdValue2;
    }

    public SystemSetting(String dmKey, String tThresholdValue, String tThresholdValue2){
        this.dmKey = dmKey;
        this.tThresholdValue = tThresholdValue;
        this.tThresholdValue2 = tThresholdValue2;
    }
    public SystemSetting(){

    }
    /**
     * Puts each field under a key spelled exactly like the field, so table column names must match
     * these strings. A null field is stored as a null value rather than left out. The argument
     * itself must not be null.
     */
    public static ContentValues toContentValues(SystemSetting systemSetting){
        ContentValues values = new ContentValues();
        values.put("dmKey",systemSetting.getDmKey());
        values.put("tThresholdValue",systemSetting.gettThresholdValue());
        values.put("tThresholdValue2",systemSetting.gettThresholdValue2());
        return values;
    }
}
