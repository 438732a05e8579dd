/*
 * Keeps one process-wide SharedPreferences file and its editor in static fields, so any code can
 * store and read string, boolean and int values by key. An init call must come before every other
 * method, because until then both fields are null. Setters only stage changes on the editor, and
 * those changes reach the file and the getters only after commit.
 */
package com.lanrevan.sdk.log;

import android.content.Context;
import android.content.SharedPreferences;

public class Share {
    private static SharedPreferences.Editor editor;
    private static SharedPreferences preferences;
    private static final String defaultPrefsName = "share";

    public static void init(Context context){
        preferences = context.getSharedPreferences(defaultPrefsName, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * Replaces both fields with a file of the given name; changes staged on the previous editor
     * and not yet committed are no longer reachable.
     */
    public static void init(Context context,String varName){
        preferences = context.getSharedPreferences(varName, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static void setString(String varName, String value){
       editor.putString(varName,value);
    }

    public static void setBoolean(String varName, boolean value){
        editor.putBoolean(varName,value);
    }

    public static void setInt(String varName, int value){
        editor.putInt(varName,value);
    }


    public static String getString(String varName, String defaultValue){
      return  preferences.getString(varName,defaultValue);
    }

    public static boolean getBoolean(String varName,boolean defaultValue){
        return preferences.getBoolean(varName,defaultValue);
    }
    public static int getInt(String varName,int defaultValue){
        return preferences.getInt(varName,defaultValue);
    }

    /**
     * Writes synchronously and blocks the caller; the same editor is reused, so one init serves
     * many set-and-commit rounds.
     */
    public static void commit(){
        editor.commit();
    }
}
