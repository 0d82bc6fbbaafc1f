/*
 * Tests YouTube search in two places against KaraokePlayer. The first is the main screen in
 * YouTube mode (the player's 'V' handshake flag), with its search suggestions; the second is the
 * YouTube screen opened from btnCamera, with the karaoke box and downloads. Suggestions can only
 * show once the app has fetched the suggestion file over HTTP from the player.
 */
package com.elverio.remotepc;

import static com.elverio.remotepc.AppDriver.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J8 YouTube mode of the main screen, J9 the YouTube screen. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {

    @After
    public void tearDown() throws Exception {
        stop();
    }

    @Test
    public void youtubeModeListsResultsSuggestsAndAdds() throws Exception {
        startPlayer("--youtube-mode");
        MainActivity main = launch();
        TabLayout tabs = main.findViewById(R.id.tabs);
        ListView songs = main.findViewById(R.id.lvSongList);
        waitFor("the karaoke results", () -> songs.getCount() == 4);
        assertEquals("YOUTUBE", tabs.getTabAt(0).getText().toString());
        assertEquals("HÀ NỘI MÙA THU KARAOKE BEAT", titleOfRow(songs, 0));

        EditText search = main.findViewById(R.id.txtSearch);
        ListView suggestions = main.findViewById(R.id.lvSuggestion);
        // The suggestion list is checked straight after typing, without waiting, so the pause
        // gives the app time to read the file first.
        waitFor("the suggestion file", () -> playerSaid("http /suggestions.txt"));
        idle(500);
        search.setText("KARAOKE ha");
        // Suggestions follow each change of text: "KARAOKE ha noi" gives two, led by "hà nội mùa
        // thu".
        search.setText("KARAOKE ha noi");
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        assertEquals(2, suggestions.getCount());
        assertEquals("hà nội mùa thu", suggestions.getAdapter().getItem(0));

        clickRow(songs, 1);
        clickInDialog(R.id.btnRes);
        waitFor("the queued item", () -> tabs.getTabAt(1).getText().toString().equals("Queue (1)"));
        assertTrue(playerSaid("cmd 65 add [YouTube] Biển Nhớ Karaoke Tone Nữ"));
    }

    @Test
    public void suggestionsAreFetchedAgainAfterAFailedDownload() throws Exception {
        // With --no-suggestions the player answers the file with 404. The player is then
        // restarted, and the test needs the app to fetch the file again and use it.
        startPlayer("--youtube-mode", "--no-suggestions");
        launch();
        waitFor("the failed download", () -> playerSaid("http /suggestions.txt -> 404"));
        stop();

        // the suggestion file's address (op 'W') comes in pieces this time
        startPlayer("--youtube-mode", "--split");
        MainActivity main = launch();
        waitFor("the suggestion file", () -> playerSaid("http /suggestions.txt -> "));
        idle(500);
        EditText search = main.findViewById(R.id.txtSearch);
        search.setText("KARAOKE ha");
        search.setText("KARAOKE ha noi");
        // Two suggestions here show that the second fetch worked and that the 'W' reply, split
        // into halves 300 ms apart by --split, was read whole.
        assertEquals(2, ((ListView) main.findViewById(R.id.lvSuggestion)).getCount());
    }

    @Test
    public void youtubeScreenSearchesWithTheKaraokeBoxAndDownloads() throws Exception {
        startPlayer("--youtube", "--busy");
        MainActivity main = launch();
        // Only YouTube is offered as a source, so startScreen follows the click with no chooser in
        // between.
        click(main, R.id.btnCamera);
        YouTubeActivity youtube = (YouTubeActivity) startScreen(main);
        ListView songs = youtube.findViewById(R.id.lvSongList);
        waitFor("the karaoke results", () -> songs.getCount() == 4);

        ((CheckBox) youtube.findViewById(R.id.cbKaraoke)).setChecked(true);
        EditText search = youtube.findViewById(R.id.txtSearch);
        search.setText("KARAOKE lac troi");
        // With cbKaraoke checked, the typed "KARAOKE lac troi" reaches the player as "lac troi
        // karaoke", as the check below shows.
        youtube.onEditorAction(search, 3, null);
        waitFor("one result", () -> songs.getCount() == 1);
        assertTrue(playerSaid("search youtube \"lac troi karaoke\" -> 1 items"));

        clickRow(songs, 0);
        clickInDialog(R.id.btnDownload);
        // ProgressDialog extends AlertDialog, so both checks are needed to wait past the progress
        // dialog to the final message.
        waitFor("the download", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertEquals("The download is complete.", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        clickInDialog(DialogInterface.BUTTON_POSITIVE);
        // -2 is the value the player puts as the last field of a downloaded item in its search
        // replies; after the download, the row's id carries it too.
        assertEquals(-2, songs.getAdapter().getItemId(0));

        // a downloaded item offers to delete the download
        clickRow(songs, 0);
        assertEquals("Delete download", ((TextView) dialog().findViewById(R.id.btnDownload)).getText().toString());
        clickInDialog(R.id.btnDownload);
        // Confirming sends command 59 with the item's id, yt-a3. The same row then queues with
        // btnRes1st as command 66, add first.
        clickInDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the delete", () -> playerSaid("cmd 59 delete download yt-a3"));
        clickRow(songs, 0);
        clickInDialog(R.id.btnRes1st);
        waitFor("the add", () -> playerSaid("cmd 66 add first [YouTube] Lạc Trôi Karaoke Remix"));
    }
}
