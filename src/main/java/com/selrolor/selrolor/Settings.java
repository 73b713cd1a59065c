/*
 * Gives access to Sketcher's static prefs field, which that activity's onCreate assigns.
 */
package com.selrolor.selrolor;

import android.content.SharedPreferences;

/**
 * The app's preferences, among them canvas_size_port and canvas_size_land.
 */
public class Settings {
    public static SharedPreferences getPreferences() {
        return Sketcher.prefs;
    }
}
