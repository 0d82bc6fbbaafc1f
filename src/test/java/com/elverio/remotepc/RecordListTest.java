/*
 * Record-list test. The player is started with records, and the test opens the list from the main
 * screen. It checks how a row is split into title and date, and that play sends a command to the
 * player. It also checks that download saves the file locally and that delete updates both the
 * list and the player.
 */
package com.elverio.remotepc;

import static com.elverio.remotepc.AppDriver.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.karaoke.KaraokeUtils;

/** J13 the record list. */
@RunWith(RobolectricTestRunner.class)
public class RecordListTest {

    @After
    public void tearDown() throws Exception {
        stop();
    }

    @Test
    public void recordsListPlayDownloadAndDelete() throws Exception {
        startPlayer("--records");
        MainActivity main = launch();
        // Only a player started with --records shows this button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnRecordList).getVisibility());
        click(main, R.id.btnRecordList);
        // The records button asked to open this screen.
        RecordListActivity records = (RecordListActivity) startScreen(main);
        ListView list = records.findViewById(R.id.lvSongList);
        // The player offers two records.
        waitFor("the records", () -> list.getCount() == 2);
        // a long name shows its date part on the second line
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("HA NOI MUA THU", ((TextView) row.findViewById(R.id.lblTitle)).getText().toString());
        assertEquals("2026-12-01 20-15", ((TextView) row.findViewById(R.id.lblSinger)).getText().toString());

        clickRow(list, 1);
        // Play sends the record's full name to the player.
        clickInDialog(R.id.btnPlay);
        waitFor("play", () -> playerSaid("cmd 49 play record Yesterday 2026-12-02 21-30"));

        clickRow(list, 0);
        clickInDialog(R.id.btnDownload);
        File video = new File(KaraokeUtils.getStorageDir(records), "SKPLAYER_STUDIO/Ha Noi Mua Thu 2026-12-01 20-15.mp4");
        // Waits until the progress dialog has been replaced by a plain alert.
        waitFor("the download", () -> dialog() instanceof android.app.AlertDialog && !(dialog() instanceof android.app.ProgressDialog));
        assertEquals("The recording was saved to the SKPLAYER_STUDIO folder.", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // 256 KiB is 262144 bytes, the size the player reported sending.
        assertEquals(256 * 1024, video.length());
        assertTrue(playerSaid(".mp4 -> 262144 bytes"));

        clickRow(list, 0);
        clickInDialog(R.id.btnDelete);
        // Confirms the delete in the alert.
        clickInDialog(DialogInterface.BUTTON_POSITIVE);
        // The row disappears at once, before the player's reply.
        assertEquals(1, list.getCount());
        // The player logs its remaining record list.
        waitFor("the delete", () -> playerSaid("cmd 51 delete record Ha Noi Mua Thu 2026-12-01 20-15 -> [Yesterday 2026-12-02 21-30]"));
    }
}
