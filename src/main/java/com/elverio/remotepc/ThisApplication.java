/*
 * Holds process-wide static state that activities share: asset bytes and bitmaps filled by
 * SplashActivity, track lists, flags and a RemoteConnection. onCreate stores the application
 * context and asset manager and loads a typeface before any activity runs. It then applies the
 * saved language. The same language mapping is reapplied from activities through applyLanguage and
 * on configuration changes.
 */
package com.elverio.remotepc;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import java.util.Locale;

import app.karaoke.KaraokeUtils;
import app.karaoke.RemoteConnection;
import app.karaoke.SongEntry;

public class ThisApplication extends Application {
    public static byte noSongBytes[];
    public static byte audioSongBytes[];
    public static byte videoSongBytes[];
    public static byte soundcloudBytes[];
    public static byte mixcloudBytes[];
    public static Bitmap noSongBitmap;
    public static Bitmap soundcloudBitmap;
    public static Bitmap mixcloudBitmap;
    public static String thumbnailUrlPrefix = "";
    public static boolean indexCached;
    public static boolean downloadSupported;
    public static boolean isTablet;
    public static SongEntry trackListOne[];
    public static SongEntry trackListTwo[];
    public static SongEntry soundCloudTracks[];
    public static SongEntry mixCloudTracks[];
    public static RemoteConnection library;

    private static Context appContext;
    private static Typeface primaryTypeface;
    private static Typeface secondaryTypeface;
    private static AssetManager assetManager;

    public static Context getAppContext() {
        return appContext;
    }

    public static Typeface getTypeface() {
        return primaryTypeface;
    }

    /**
     * Needs onCreate to have set appContext first. Example: key_language 2 gives Locale("km"), and
     * 1 gives Locale("en"). Any other value leaves an empty language tag.
     */
    public static void applyLanguage() {
        String lang = "";
        Resources res = appContext.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        int language = KaraokeUtils.getIntPref(appContext, "key_language");
        if (language == 2) {
            lang = "km"; // Khmer
        } else if (language == 1) {
            lang = "en"; // English
        }
        conf.locale = new Locale(lang);
        res.updateConfiguration(conf, dm);
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        String lang = "";
        int language = KaraokeUtils.getIntPref(this, "key_language");
        if (language == 2) {
            lang = "km"; // Khmer
        } else if (language == 1) {
            lang = "en"; // English
        }
        Resources res = this.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration con = res.getConfiguration();
        con.locale = new Locale(lang);
        // The chosen locale is written to the app's own resources before the framework receives
        // the changed configuration.
        res.updateConfiguration(con, dm);
        conf.locale = null;
        super.onConfigurationChanged(conf);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        assetManager = getAssets();
        primaryTypeface = Typeface.createFromAsset(assetManager, "SF-UI-Text-Light.otf");
        secondaryTypeface = Typeface.createFromAsset(assetManager, "SF-UI-Text-Light.otf");
        applyLanguage();
    }
}
