/*
 * Drives the SoundCloud, Music Pro and MixCloud screens against KaraokePlayer, started with the
 * handshake flags each source needs, and checks what reached the player by the lines it prints for
 * each command. Each test lists the catalogue's items, then sends one item with btnRes and another
 * with btnRes1st. It waits for the command sent last and then checks the earlier one: the player
 * reads commands one at a time from a single connection, so the earlier line is already printed by
 * then.
 */
package com.elverio.remotepc;

import static com.elverio.remotepc.AppDriver.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.karaoke.SourceMenuDialog;

/** J10 SoundCloud, J11 Music Pro, J12 MixCloud, J14 the source chooser. */
@RunWith(RobolectricTestRunner.class)
public class SourcesTest {

    @After
    public void tearDown() throws Exception {
        stop();
    }

    /** btnCamera opens the chooser when YouTube and another source are offered. */
    private static <T> T choose(MainActivity main, int button) {
        click(main, R.id.btnCamera);
        assertTrue(dialog() instanceof SourceMenuDialog);
        clickInDialog(button);
        // The cast is unchecked, so T comes from the caller's variable. A screen of another type
        // fails with ClassCastException at the caller's assignment.
        @SuppressWarnings("unchecked")
        T screen = (T) startScreen(main);
        return screen;
    }

    @Test
    public void soundCloudListsCachesAndPlays() throws Exception {
        startPlayer("--youtube", "--soundcloud");
        MainActivity main = launch();
        SoundCloudActivity soundCloud = choose(main, R.id.btnSoundCloud);
        ListView tracks = soundCloud.findViewById(R.id.lvSongList);
        waitFor("the nonstop list", () -> tracks.getCount() == 2);
        assertEquals("NONSTOP SUMMER MIX", titleOfRow(tracks, 0));

        // On SoundCloud the two buttons don't queue anything. btnRes1st on row 1 sends the play
        // command 75, and btnRes on row 0 sends the download command 74.
        clickRow(tracks, 1);
        clickInDialog(R.id.btnRes1st);
        clickRow(tracks, 0);
        clickInDialog(R.id.btnRes);
        waitFor("play and download", () -> playerSaid("cmd 74 download [SoundCloud] Nonstop Summer Mix"));
        assertTrue(playerSaid("cmd 75 play [SoundCloud] Nonstop Bolero"));

        // a search, then the screen opened again shows the first list without asking the player
        EditText search = soundCloud.findViewById(R.id.txtSearch);
        search.setText("acoustic");
        // 3 is EditorInfo.IME_ACTION_SEARCH, the keyboard's search action.
        soundCloud.onEditorAction(search, 3, null);
        waitFor("one result", () -> tracks.getCount() == 1);
        soundCloud.finish();
        // Clearing the log means the check below sees only what the reopened screen sends. The
        // screen's two rows are there at once, and no SoundCloud search follows within 500 ms.
        playerLog.clear();
        SoundCloudActivity again = choose(main, R.id.btnSoundCloud);
        assertEquals(2, ((ListView) again.findViewById(R.id.lvSongList)).getCount());
        idle(500);
        assertFalse(playerSaid("search soundcloud"));
    }

    @Test
    public void musicProSearchesSuggestsAndQueues() throws Exception {
        startPlayer("--youtube", "--music-pro");
        MainActivity main = launch();
        MusicProActivity musicPro = choose(main, R.id.btnMusicPro);
        ListView songs = musicPro.findViewById(R.id.lvSongList);
        waitFor("the vietmix list", () -> songs.getCount() == 2);

        EditText search = musicPro.findViewById(R.id.txtSearch);
        ListView suggestions = musicPro.findViewById(R.id.lvSuggestion);
        search.setText("lac");
        // The suggestion list appears while the user is still typing, and the accent-free "lac"
        // finds "lạc trôi".
        waitFor("suggestions", () -> suggestions.getVisibility() == View.VISIBLE);
        assertEquals("lạc trôi", suggestions.getAdapter().getItem(0));

        musicPro.onEditorAction(search, 3, null);
        waitFor("one result", () -> songs.getCount() == 1);
        assertEquals(View.GONE, suggestions.getVisibility());
        clickRow(songs, 0);
        // For Music Pro, btnRes is command 34 (0x22, add) and btnRes1st is command 35 (0x23, add
        // first).
        clickInDialog(R.id.btnRes);
        clickRow(songs, 0);
        clickInDialog(R.id.btnRes1st);
        waitFor("the adds", () -> playerSaid("cmd 35 add first [Music Pro] Nonstop Lạc Trôi"));
        assertTrue(playerSaid("cmd 34 add [Music Pro] Nonstop Lạc Trôi"));
    }

    @Test
    public void mixCloudListsAndQueues() throws Exception {
        startPlayer();
        MainActivity main = launch();
        // MixCloud is reached here by an Intent, not through choose, so the player is given no
        // source flag.
        MixCloudActivity mixCloud = (MixCloudActivity) start(MixCloudActivity.class, new Intent(main, MixCloudActivity.class));
        ListView tracks = mixCloud.findViewById(R.id.lvSongList);
        waitFor("the nonstop list", () -> tracks.getCount() == 2);
        assertEquals("LOUNGE EVENING NONSTOP", titleOfRow(tracks, 1));

        clickRow(tracks, 1);
        // btnRes on row 1 gives command 78 (add), and btnRes1st on row 0 gives command 79 (add
        // first).
        clickInDialog(R.id.btnRes);
        clickRow(tracks, 0);
        clickInDialog(R.id.btnRes1st);
        waitFor("the adds", () -> playerSaid("cmd 79 add first [MixCloud] Nonstop Vinahouse"));
        assertTrue(playerSaid("cmd 78 add [MixCloud] Lounge Evening Nonstop"));
    }
}
