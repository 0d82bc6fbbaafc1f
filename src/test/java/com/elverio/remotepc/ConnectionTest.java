/*
 * Connection tests, each starting the player with options that shape its handshake or its replies.
 * They cover feature flags, passcode prompts, a dropped connection with retry, replies split into
 * pieces, and a language sent by the player. Assertions check what the app shows and what the
 * player logged.
 */
package com.elverio.remotepc;

import static com.elverio.remotepc.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.karaoke.KaraokeUtils;

/** J2's handshake branches, the passcode and the lost connection; J16 the player's language. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * Runs even when a test fails midway, so no player process or activity is carried into the
     * next test.
     */
    @After
    public void tearDown() throws Exception {
        stop();
    }

    /**
     * Text of the last dialog shown, read from the framework's message view.
     */
    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void handshakeFlagsShowWhatThePlayerOffers() throws Exception {
        startPlayer();
        // With no options, the player offers no extra source and no records, so both buttons are
        // hidden.
        MainActivity plain = launch();
        assertEquals(View.GONE, plain.findViewById(R.id.btnCamera).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.btnRecordList).getVisibility());
        // Stopped within the test so the second startPlayer gets a fresh process and a fresh log.
        stop();

        startPlayer("--soundcloud");
        MainActivity main = launch();
        ImageButton source = main.findViewById(R.id.btnCamera);
        assertEquals(View.VISIBLE, source.getVisibility());
        // Checks the icon by the resource it was created from.
        assertEquals(R.mipmap.ic_soundcloud, shadowOf(source.getDrawable()).getCreatedFromResId());
        // SoundCloud alone is reached from YouTube mode; here the player needs an update
        source.performClick();
        assertEquals("Please update the karaoke player to use this source.", message());
    }

    @Test
    public void passcodeIsAskedAtConnectionAndWhenThePlayerAsks() throws Exception {
        // The player requires 4321 when connecting and later prompts for 77.
        startPlayer("--passcode", "4321", "--prompt-passcode", "77");
        MainActivity main = launch();
        assertEquals("Please enter the passcode shown on the player.", message());
        ((EditText) dialog().findViewById(R.id.txtPasscode)).setText("4321");
        // Sends the entered passcode. The player's "ok" shows it matched.
        clickInDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("passcode ok", () -> playerSaid("cmd 85 passcode ok"));

        waitFor("the player's prompt", () -> playerSaid("asked for passcode 77"));
        // Lets the prompt's dialog appear before its field is filled.
        idle(800);
        ((EditText) dialog().findViewById(R.id.txtPasscode)).setText("78");
        // 78 is sent for a prompt of 77, so the player answers wrong.
        clickInDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("passcode wrong", () -> playerSaid("cmd 84 passcode wrong"));
    }

    @Test
    public void lostConnectionOffersRetry() throws Exception {
        startPlayer();
        MainActivity main = launch();
        // Kills the player while the app is still connected.
        stopPlayer();
        waitFor("the error dialog", () -> dialog() instanceof AlertDialog && dialog().isShowing());
        assertEquals("The connection to the karaoke player was lost.", message());
        // The library is dropped along with the connection.
        assertNull(ThisApplication.library);

        // Restarted before Retry is pressed, so the reconnection finds a player.
        startPlayer();
        clickInDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the reconnection", () -> ThisApplication.library != null && playerSaid("index sent"));
        ListView songs = main.findViewById(R.id.lvSongList);
        // The same 16 songs as at the first launch.
        waitFor("the songs again", () -> songs.getCount() == 16);
    }

    @Test
    public void repliesThatArriveInPiecesAreReadWhole() throws Exception {
        // --split makes the player deliver its replies in pieces.
        startPlayer("--split");
        MainActivity main = launch();
        // the handshake's favourites list: karaoke on, sent after it, still reads as on
        click(main, R.id.btnMic);
        waitFor("the mic", () -> playerSaid("cmd 8 mic 0"));
        // the queue as ids (op 14)
        add(main, 0);
        // Two adds, so the queue count must reach 2 even though the reply arrives in pieces.
        add(main, 1);
        TabLayout tabs = main.findViewById(R.id.tabs);
        waitFor("two queued", () -> tabs.getTabAt(1).getText().toString().equals("Queue (2)"));
    }

    @Test
    public void languageFromThePlayerIsStoredAndTheScreenRecreated() throws Exception {
        startPlayer("--language", "1");
        MainActivity main = launch();
        // The player sends language 1, and the app stores it in preferences.
        waitFor("the language", () -> KaraokeUtils.getIntPref(main, "key_language") == 1);
        // A second handshake shows that the recreated screen connected again.
        waitFor("a new connection", () -> playerLog.stream().filter(l -> l.contains("handshake")).count() == 2);
    }
}
