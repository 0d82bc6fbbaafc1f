/*
 * Start-up tests. They check the splash's permission request and its choice of phone or tablet
 * screen, the removal of a stale index file on first run only, and a full launch that fills the
 * song list from the player.
 */
package com.elverio.remotepc;

import static com.elverio.remotepc.AppDriver.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import app.karaoke.KaraokeUtils;

/** J1 launch and J2 find and connect to the player. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @After
    public void tearDown() throws Exception {
        stop();
    }

    @Test
    public void launchFindsThePlayerAndFillsTheSongList() throws Exception {
        startPlayer();
        MainActivity main = launch();

        TabLayout tabs = main.findViewById(R.id.tabs);
        // The first tab's title carries the song count.
        assertEquals("All songs (16)", tabs.getTabAt(0).getText().toString());
        assertEquals(16, ((ListView) main.findViewById(R.id.lvSongList)).getCount());
        assertTrue(playerSaid("index sent"));
        // A launch also fills these two shared values.
        assertNotNull(ThisApplication.noSongBytes);
        assertNotNull(ThisApplication.soundcloudBitmap);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletGetsTheMainScreenAsTabletActivity() throws Exception {
        startPlayer();
        MainActivity main = launch();
        assertTrue(main instanceof TabletActivity);
        assertEquals(16, ((ListView) main.findViewById(R.id.lvSongList)).getCount());
    }

    @Test
    public void onlyTheFirstRunRemovesAStaleIndex() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted first so the splash proceeds without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        File index = new File(KaraokeUtils.getStorageDir(app), "com.elverio/data.idx");
        index.getParentFile().mkdirs();
        assertTrue(index.createNewFile());
        // The splash's first run in this application deletes the index.
        start(SplashActivity.class, null);
        assertFalse(index.exists());

        assertTrue(index.createNewFile());
        // The same application has already had its first run, so the file is left in place.
        start(SplashActivity.class, null);
        assertTrue(index.exists());
    }

    @Test
    public void splashWaitsForTheCameraPermission() {
        Activity splash = start(SplashActivity.class, null);
        // A permission request shows up in Robolectric both as the last request and as a started
        // activity with this action.
        assertEquals(Manifest.permission.CAMERA, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).getNextStartedActivity().getAction());
        // Answers request code 200 with DENIED.
        splash.onRequestPermissionsResult(200, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial finishes the splash without opening the main screen.
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
