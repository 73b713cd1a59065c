/*
 * Sets up the shared preferences, builds a Surface with the paint style and makes it the whole
 * content view. The lifecycle calls are passed on to the surface: resume and pause drive its draw
 * thread, and destroy goes to Surface.destroy.
 */
package com.selrolor.selrolor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.selrolor.selrolor.style.StylesFactory;
import com.selrolor.selrolor.surface.Surface;

/**
 * The launcher activity: shows the Surface. The draw thread is paused and resumed with the
 * activity, so it lives on while the surface is destroyed and recreated.
 */
public class Sketcher extends Activity {
    public static SharedPreferences prefs;

    private Surface mSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mSurface = new Surface(this, null);
        mSurface.setStyle(StylesFactory.getPaintStyle());
        setContentView(mSurface);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSurface.getDrawThread().resumeDrawing();
    }

    @Override
    protected void onPause() {
        // The thread is paused before the superclass call, so drawing has stopped before the
        // activity finishes pausing.
        mSurface.getDrawThread().pauseDrawing();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mSurface.destroy();
        super.onDestroy();
    }
}
