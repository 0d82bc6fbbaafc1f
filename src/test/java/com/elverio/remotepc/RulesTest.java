/*
 * Checks two rules that other tests build on: how TextUtil.capitalize shapes titles, and how
 * YouTubeActivity turns each download progress code into its last message. The second test reads
 * the activity's private handler and downloadDialog by reflection and posts messages straight to
 * the handler, so no player has to send them.
 */
package com.elverio.remotepc;

import static com.elverio.remotepc.AppDriver.*;
import static org.junit.Assert.*;

import android.os.Handler;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.karaoke.RemoteConnection;
import util.TextUtil;

/** Rules that several jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @After
    public void tearDown() throws Exception {
        stop();
        // ThisApplication.library is a static field that downloadProgressCodes sets, so it is
        // cleared here to keep it out of the next test.
        ThisApplication.library = null;
    }

    @Test
    public void capitalizeStartsEachWordWithACapital() {
        // A letter after '(' is capitalised and the rest is lowered, accented letters included, so
        // "QUANG LÊ" becomes "Quang Lê". The double space in the next case is kept.
        assertEquals("(Full Hd) Quang Lê", TextUtil.capitalize("(full hd) QUANG LÊ"));
        assertEquals("Don't  Stop", TextUtil.capitalize("don't  stop"));
        assertEquals("", TextUtil.capitalize(""));
    }

    /** Each code the player sends on ':' closes the progress with its own message; 1..99 only update it. */
    @Test
    public void downloadProgressCodes() throws Exception {
        ThisApplication.library = new RemoteConnection(InetAddress.getLoopbackAddress(), 1, null);
        YouTubeActivity youtube = (YouTubeActivity) start(YouTubeActivity.class, null);
        Field field = YouTubeActivity.class.getDeclaredField("handler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(youtube);

        String[] expected = {"The download failed.", "The maximum number of downloads was reached.",
                "Another download is running. Please wait.", "The player's storage is full."};
        for (int code = -1; code >= -4; code--) {
            field = YouTubeActivity.class.getDeclaredField("downloadDialog");
            field.setAccessible(true);
            field.set(youtube, new android.app.ProgressDialog(youtube));
            ((android.app.ProgressDialog) field.get(youtube)).show();
            // 58 is the character code of ':'. arg1 is the percent (40) and arg2 the download id
            // (7), and a percent in 1..99 leaves the ProgressDialog showing.
            handler.obtainMessage(58, 40, 7).sendToTarget();
            idle(50);
            assertTrue(dialog() instanceof android.app.ProgressDialog);
            handler.obtainMessage(58, code, 7).sendToTarget();
            idle(50);
            // The codes map in order: -1 reads expected[0] and -4 reads expected[3].
            assertEquals(expected[-1 - code], ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
            dialog().dismiss();
        }
    }
}
