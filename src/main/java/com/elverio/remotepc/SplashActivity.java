/*
 * Gates app startup on runtime permissions, then prepares shared state and opens the main screen.
 * onCreate asks for camera access on API 30 and up, or for camera plus external-storage write on
 * API 23 to 29, and returns early while a request is pending. onRequestPermissionsResult picks the
 * flow up again through request code 200. startApp then clears a stale index file on first run,
 * loads bundled assets into ThisApplication's static fields and opens the tablet or phone
 * activity.
 */
package com.elverio.remotepc;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.InputStream;

import app.karaoke.KaraokeUtils;

public class SplashActivity extends Activity {
    /**
     * Makes sure the product folder exists, then reads five bundled assets into ThisApplication's
     * static fields. mkdir creates only the last folder level, so the storage root must already
     * exist. Each asset has its own try block, so a missing or unreadable asset leaves only its
     * own fields unset and the others still load. The first three asset names come from
     * JNI.getInstance(). Three of the assets are also decoded to bitmaps, while the video and
     * audio assets are kept as raw bytes only.
     */
    private void loadBundledAssets() {
        File fleRootFolder = KaraokeUtils.getStorageDir(ThisApplication.getAppContext());
        String strProductFolder = fleRootFolder.getAbsolutePath() + "/com.elverio";

        File fleProductFolder = new File(strProductFolder);
        if (!fleProductFolder.exists()) {
            fleProductFolder.mkdir();
        }

        try {
            InputStream inputstream = getAssets().open(JNI.getInstance().str1());
            ThisApplication.noSongBytes = new byte[inputstream.available()];
            inputstream.read(ThisApplication.noSongBytes);
            inputstream.close();
            ThisApplication.noSongBitmap = BitmapFactory.decodeByteArray(ThisApplication.noSongBytes, 0, ThisApplication.noSongBytes.length);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        try {
            InputStream inputstream = getAssets().open(JNI.getInstance().str3());
            ThisApplication.videoSongBytes = new byte[inputstream.available()];
            inputstream.read(ThisApplication.videoSongBytes);
            inputstream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        try {
            InputStream inputstream = getAssets().open(JNI.getInstance().str2());
            ThisApplication.audioSongBytes = new byte[inputstream.available()];
            inputstream.read(ThisApplication.audioSongBytes);
            inputstream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        try {
            InputStream inputstream = getAssets().open("soundcloud.png");
            ThisApplication.soundcloudBytes = new byte[inputstream.available()];
            inputstream.read(ThisApplication.soundcloudBytes);
            inputstream.close();
            ThisApplication.soundcloudBitmap = BitmapFactory.decodeByteArray(ThisApplication.soundcloudBytes, 0, ThisApplication.soundcloudBytes.length);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        try {
            InputStream inputstream = getAssets().open("mixcloud.png");
            ThisApplication.mixcloudBytes = new byte[inputstream.available()];
            inputstream.read(ThisApplication.mixcloudBytes);
            inputstream.close();
            ThisApplication.mixcloudBitmap = BitmapFactory.decodeByteArray(ThisApplication.mixcloudBytes, 0, ThisApplication.mixcloudBytes.length);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Must run only after the permission checks pass, because it touches the storage folder and
     * assets.
     */
    private void startApp() {
        File fleRootFolder = KaraokeUtils.getStorageDir(ThisApplication.getAppContext());
        String strProductFolder = fleRootFolder.getAbsolutePath() + "/com.elverio";
        String dataPath = strProductFolder + "/data.idx";

        // On the first run a stale index file is removed
        if (!KaraokeUtils.getBooleanPref(this, "key_not_first_run")) {
            File fle = new File(dataPath);
            if (fle.exists()) {
                fle.delete();
            }
        }
        KaraokeUtils.setBooleanPref(this, "key_not_first_run", true);
        // Assets are loaded before the next activity starts so that it finds the static byte
        // arrays and bitmaps already filled.
        loadBundledAssets();
        // The value comes from a bool resource, which the resource system can choose by device
        // configuration; it then decides which activity opens.
        ThisApplication.isTablet = getResources().getBoolean(R.bool.isTablet);

        if (ThisApplication.isTablet) {
            Intent mainIntent = new Intent(SplashActivity.this, TabletActivity.class);
            startActivity(mainIntent);
        } else {
            Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(mainIntent);
        }
        // Removes the splash from the back stack so Back does not return to it.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThisApplication.applyLanguage();
        // The permission set differs by API level, and onRequestPermissionsResult expects the same
        // set: one result on 30 and up, two below. On API 22 and lower no check runs and startApp
        // is called at once.
        if (Build.VERSION.SDK_INT >= 30) {
            if (Build.VERSION.SDK_INT > 22) {
                int hasCAM2 = checkSelfPermission(Manifest.permission.CAMERA);
                if (hasCAM2 != PackageManager.PERMISSION_GRANTED) {
                    // Returning here defers startApp until the user answers the request.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 200); return;
                }
            }
        } else {
            if (Build.VERSION.SDK_INT > 22) {
                int hasWRITE = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int hasCAM = checkSelfPermission(Manifest.permission.CAMERA);
                if ((hasWRITE != PackageManager.PERMISSION_GRANTED) || (hasCAM != PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 200); return;
                }
            }
        }
        startApp();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 200: {
                boolean allGranted;
                if (Build.VERSION.SDK_INT >= 30) {
                    allGranted = grantResults != null && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                } else {
                    allGranted = grantResults != null && grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED;
                }
                if (allGranted) {
                    startApp();
                } else {
                    finish();
                }
                break;
            }
        }
    }

}
