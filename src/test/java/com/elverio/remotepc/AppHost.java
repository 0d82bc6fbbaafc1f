/*
 * Single test that runs the player with every optional feature and walks the app through start-up
 * as the platform would. It grants CAMERA only if the splash actually asked for it. It then opens
 * the next screen and waits for the song list. After that it prints the tabs, the visible rows and
 * the now-playing title, and saves a picture of the whole window. It calls stop itself, since it
 * has no @After method.
 */
package com.elverio.remotepc;

import static com.elverio.remotepc.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.karaoke.KaraokeUtils;

/**
 * Plays Android's part for the README's start command: starts the player stand-in, opens the
 * launcher activity, answers its permission prompt with Allow, lets the app find the player, then
 * prints the main screen and writes it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class AppHost {

    @Test
    public void run() throws Exception {
        // All four options, so every optional control appears in the printed screen and the
        // picture.
        startPlayer("--youtube", "--soundcloud", "--music-pro", "--records");
        // Must be set before the splash starts, which is why it precedes start.
        KaraokeUtils.setStringPref(RuntimeEnvironment.getApplication(), "key_discovery_address", "127.0.0.1");
        Activity splash = start(SplashActivity.class, null);
        // Null when CAMERA was already granted. Otherwise the grant is made and the result is fed
        // back, as the platform does after the user taps Allow.
        ShadowActivity.PermissionsRequest prompt = shadowOf(splash).getLastRequestedPermission();
        if (prompt != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            splash.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // Opens the screen the splash asked for, phone or tablet, according to the qualifiers.
        Activity main = startScreen(splash);
        ListView songs = main.findViewById(R.id.lvSongList);
        waitFor("the song list", () -> songs.getCount() > 0);
        // Runs 3 s more so the captured screen reflects later replies, not just the first rows.
        idle(3000);

        TabLayout tabs = main.findViewById(R.id.tabs);
        System.out.println("== " + main.getClass().getSimpleName() + ": tabs \"" + tabs.getTabAt(0).getText() + "\", \"" + tabs.getTabAt(1).getText() + "\"");
        // Child views are only the rows laid out on screen, so long lists print just their visible
        // part.
        for (int i = 0; i < songs.getChildCount(); i++) {
            View row = songs.getChildAt(i);
            System.out.println("   " + ((TextView) row.findViewById(R.id.lblTitle)).getText() + " / " + ((TextView) row.findViewById(R.id.lblSinger)).getText());
        }
        System.out.println("== playing: " + ((TextView) main.findViewById(R.id.lblPlayingTitle)).getText());

        View screen = main.getWindow().getDecorView();
        // Sized to the decor view's laid-out size, which comes from the w411dp-h731dp qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream does not create parent
        // folders.
        try (FileOutputStream png = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("== wrote target/main-screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        stop();
    }
}
