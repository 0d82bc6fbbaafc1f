package com.elverio.remotepc;

import static com.elverio.remotepc.AppDriver.*;
import static org.junit.Assert.*;

import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals("All songs (16)", tabs.getTabAt(0).getText().toString());
        assertEquals(16, ((ListView) main.findViewById(R.id.lvSongList)).getCount());
        assertTrue(playerSaid("index sent"));
        assertNotNull(ThisApplication.assetBytes1);
    }
}
