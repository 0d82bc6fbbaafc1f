/*
 * Queue and playback-control tests. Each action goes through the UI. The test then waits for the
 * player's log line and for the screen to reflect the player's reply. The queue is checked as song
 * ids, and the controls through commands, icons, the seek bar and the time label. Messages and
 * pictures go through the message picker dialog.
 */
package com.elverio.remotepc;

import static com.elverio.remotepc.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.karaoke.KaraokeUtils;

/** J5 queue, J6 player controls, J7 messages and pictures. */
@RunWith(RobolectricTestRunner.class)
public class QueueAndControlsTest {

    @After
    public void tearDown() throws Exception {
        stop();
    }

    /**
     * Opens the menu of a queue row and presses one of its buttons.
     */
    private static void onQueueRow(MainActivity main, int position, int button) {
        ListView queue = main.findViewById(R.id.lvQueueList);
        clickRow(queue, position);
        clickInDialog(button);
    }

    /**
     * The queue adapter's item ids are song ids, such as 1001.
     */
    private static long[] queueIds(MainActivity main) {
        ListView queue = main.findViewById(R.id.lvQueueList);
        long[] ids = new long[queue.getCount()];
        for (int i = 0; i < ids.length; i++) ids[i] = queue.getAdapter().getItemId(i);
        return ids;
    }

    @Test
    public void queueFollowsThePlayerThroughItsMoves() throws Exception {
        startPlayer();
        MainActivity main = launch();
        TabLayout tabs = main.findViewById(R.id.tabs);
        add(main, 0);
        add(main, 1);
        add(main, 2);
        waitFor("three queued", () -> tabs.getTabAt(1).getText().toString().equals("Queue (3)"));

        // Shows the queue tab so its list can be used.
        tabs.getTabAt(1).select();
        ListView queue = main.findViewById(R.id.lvQueueList);
        assertEquals("BIỂN NHỚ", titleOfRow(queue, 1));
        // Row 2 is 1003. Moving it up turns [1001, 1002, 1003] into [1001, 1003, 1002].
        onQueueRow(main, 2, R.id.btnQueueMoveUp);
        waitFor("move up", () -> playerSaid("move up 2 -> queue [1001, 1003, 1002]"));
        // The app's list changes only once the player's reply arrives.
        waitFor("the new order", () -> queueIds(main)[1] == 1003);
        // Row 2 is now 1002, and moving it to the front gives [1002, 1001, 1003].
        onQueueRow(main, 2, R.id.btnQueueMoveFirst);
        waitFor("move first", () -> queueIds(main)[0] == 1002);
        // Removing row 0 leaves [1001, 1003].
        onQueueRow(main, 0, R.id.btnQueueRemove);
        waitFor("remove", () -> tabs.getTabAt(1).getText().toString().equals("Queue (2)"));
        assertArrayEquals(new long[]{1001, 1003}, queueIds(main));
    }

    @Test
    public void controlsReachThePlayerAndFollowIt() throws Exception {
        startPlayer();
        MainActivity main = launch();
        add(main, 0);
        ImageButton playPause = main.findViewById(R.id.btnPlayPause);
        TextView playing = main.findViewById(R.id.lblPlayingTitle);

        playPause.performClick();
        waitFor("the playing title", () -> playing.getText().toString().equals("HÀ NỘI MÙA THU - THANH LAM"));
        // The pause icon shows while a song plays, and the play icon shows once it is paused.
        waitFor("the pause icon", () -> shadowOf(playPause.getDrawable()).getCreatedFromResId() == R.mipmap.ic_pause);
        playPause.performClick();
        waitFor("the play icon", () -> shadowOf(playPause.getDrawable()).getCreatedFromResId() == R.mipmap.ic_play);

        click(main, R.id.btnNext);
        click(main, R.id.btnReplay);
        click(main, R.id.btnMic);
        // The hardware volume-up key sends volume 55, and the down button then sends 50.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        click(main, R.id.btnVolumeDown);
        click(main, R.id.btnTone);
        pickInDialog(0);
        // Waits for the tone command, which is sent last, then checks that the earlier commands
        // were all logged.
        waitFor("the commands", () -> playerSaid("cmd 21 tone 102"));
        for (String said : new String[]{"cmd 5 pause", "cmd 7 next", "cmd 20 replay", "cmd 8 mic 0", "cmd 16 volume 55", "cmd 17 volume 50"})
            assertTrue(said, playerSaid(said));

        // the seek bar sends a position, and the player's reply moves it
        SeekBar seek = main.findViewById(R.id.seekBar);
        add(main, 1);
        click(main, R.id.btnNext);
        waitFor("the next song", () -> playing.getText().toString().startsWith("BIỂN NHỚ"));
        seek.setProgress(30);
        // setProgress alone sends nothing. Calling the listener marks the end of a drag.
        main.onStopTrackingTouch(seek);
        waitFor("the position", () -> main.findViewById(R.id.layoutSeek).getVisibility() == View.VISIBLE);
        // The bar counts seconds, so 30 is sent as 30000 ms.
        assertTrue(playerSaid("cmd 53 seek 30000"));
        // The max is the song's length in seconds, 240, which is 04:00.
        assertEquals(240, seek.getMax());
        // The time label shows position and length as mm:ss.
        assertEquals("00:30 | 04:00", ((TextView) main.findViewById(R.id.lblTime)).getText().toString());
    }

    @Test
    public void messagesAndPicturesAreSent() throws Exception {
        startPlayer();
        MainActivity main = launch();
        // A stored message pre-fills the text box.
        KaraokeUtils.setStringPref(main, "key_message", "Happy");
        click(main, R.id.btnMessage);
        // Item 0 of the picker is the text message.
        pickInDialog(0);
        EditText text = dialog().findViewById(R.id.txtMessage);
        assertEquals("Happy", text.getText().toString());
        text.setText("Happy birthday");
        clickInDialog(DialogInterface.BUTTON_POSITIVE);
        // The player logs the text with a 10 s display time.
        waitFor("the message", () -> playerSaid("cmd 18 message for 10 s: Happy birthday"));
        // The sent text replaces the stored one.
        assertEquals("Happy birthday", KaraokeUtils.getStringPref(main, "key_message"));

        click(main, R.id.btnMessage);
        // Item 2 opens the image cropper to choose a picture.
        pickInDialog(2);
        assertEquals("com.canhub.cropper.CropImageActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
