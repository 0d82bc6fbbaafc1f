/*
 * Library-screen tests. Search is matched against normalised title and singer, and the drawer's
 * categories narrow the list. The song menu adds songs to the queue and toggles favourites, which
 * are still there after a new launch. Thumbnails are fetched from the player, served from the
 * memory cache on repeat, or replaced by the placeholder of the song's kind when a load fails.
 */
package com.elverio.remotepc;

import static com.elverio.remotepc.AppDriver.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.elverio.remotepc.image.ThumbnailView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.image.ImageLoader;

/** J3 search and browse, J4 song menu and favourites, J15 thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @After
    public void tearDown() throws Exception {
        stop();
    }

    /**
     * The first tab's title names the current category and its count.
     */
    private static String tab0(MainActivity main) {
        return ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).getText().toString();
    }

    /**
     * Calls the activity's listener directly with the drawer's menu item, as a tap in the drawer
     * would.
     */
    private static void browse(MainActivity main, int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(item));
    }

    @Test
    public void searchAndCategoriesNarrowTheList() throws Exception {
        startPlayer();
        MainActivity main = launch();
        ListView songs = main.findViewById(R.id.lvSongList);
        EditText search = main.findViewById(R.id.txtSearch);

        // accents, case and spaces aside, title or singer
        search.setText("Hà  NOI");
        // No idle is needed here, because the list filters as the text changes.
        assertEquals(1, songs.getCount());
        assertEquals("HÀ NỘI MÙA THU", titleOfRow(songs, 0));
        // Matches two songs, on title or singer.
        search.setText("son tung");
        assertEquals(2, songs.getCount());
        // Khmer vowel signs are left out of the search form on both sides
        search.setText("ស្រលាញ់");
        assertEquals(1, songs.getCount());

        // Choosing a category clears the search box.
        browse(main, R.id.nav_NhacTre);
        assertEquals("", search.getText().toString());
        assertEquals("Youth songs (3)", tab0(main));
        // typing leaves the category for all songs
        search.setText("lac troi");
        assertEquals(1, songs.getCount());
        assertEquals("All songs (16)", tab0(main));

        browse(main, R.id.nav_NhacVang);
        assertEquals("Golden songs (1)", tab0(main));
        assertEquals("SẦU TÍM THIỆP HỒNG", titleOfRow(songs, 0));
        // Choosing all songs brings back the full 16.
        browse(main, R.id.nav_TatCa);
        assertEquals("All songs (16)", tab0(main));
    }

    @Test
    public void songMenuAddsAndFavouritesSurviveAReconnect() throws Exception {
        startPlayer();
        MainActivity main = launch();
        ListView songs = main.findViewById(R.id.lvSongList);

        clickRow(songs, 1);
        // The menu header shows "title - singer" for row 1, song 1002.
        assertEquals("BIỂN NHỚ - KHÁNH LY", ((TextView) dialog().findViewById(R.id.lblName)).getText().toString());
        clickInDialog(R.id.btnRes);
        clickRow(songs, 2);
        // btnRes appends to the queue, and btnRes1st puts row 2, song 1003, at the front.
        clickInDialog(R.id.btnRes1st);
        // The log traces both steps: the queue is [1002] after the first add, then 1003 goes in
        // front of it.
        waitFor("the adds", () -> playerSaid("cmd 3 add first 1003 -> queue [1003, 1002]"));
        assertTrue(playerSaid("cmd 2 add 1002 -> queue [1002]"));

        clickRow(songs, 1);
        clickInDialog(R.id.btnFavorite);
        // Builds the row again so its new colour can be read.
        TextView title = songs.getAdapter().getView(1, null, songs).findViewById(R.id.lblTitle);
        assertEquals(ContextCompat.getColor(main, R.color.colorPrimary), title.getCurrentTextColor());
        browse(main, R.id.nav_YeuThich);
        assertEquals("Favourites (1)", tab0(main));

        // a favourite row opens the unfavourite menu
        clickRow(songs, 0);
        assertNotNull(dialog().findViewById(R.id.btnUnfavorite));
        dialog().dismiss();

        // Full stop and new launch. The favourite must still be listed afterwards.
        stop();
        startPlayer();
        main = launch();
        browse(main, R.id.nav_YeuThich);
        assertEquals("Favourites (1)", tab0(main));
        songs = main.findViewById(R.id.lvSongList);
        clickRow(songs, 0);
        clickInDialog(R.id.btnUnfavorite);
        browse(main, R.id.nav_YeuThich);
        // Unfavouriting removes the song from the category once it is browsed again.
        assertEquals("Favourites (0)", tab0(main));
    }

    /**
     * Waits for a BitmapDrawable, which both a loaded image and a placeholder end up as, then
     * reads the pixel at (1, 1). Each call builds a new row, so each call starts a new load.
     */
    private static int cornerOf(ListView songs, int position) throws InterruptedException {
        ThumbnailView thumbnail = songs.getAdapter().getView(position, null, songs).findViewById(R.id.imgThumbnail);
        waitFor("a thumbnail", () -> thumbnail.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        return bitmap.getPixel(1, 1);
    }

    @Test
    public void thumbnailsComeFromThePlayerOrThePlaceholderOfTheirKind() throws Exception {
        startPlayer();
        MainActivity main = launch();
        ListView songs = main.findViewById(R.id.lvSongList);

        int video = cornerOf(songs, 0);                  // 1001, a video song with a thumbnail
        // The player logged an HTTP request for song 1001's thumbnail.
        assertTrue(playerSaid("http /1001 -> "));
        assertEquals(0xFF00695C, cornerOf(songs, 2));   // 1003, audio: no thumbnail, audio placeholder
        // The colour differs from both placeholders, so the image came from the player.
        assertNotEquals(0xFF00695C, video);
        assertNotEquals(0xFF4527A0, video);
        assertTrue(ImageLoader.getInstance().memoryCache.size() > 0);

        // a second load of the same song is served from the cache, not the player
        long fetches = playerLog.stream().filter(l -> l.contains("http /1001 ")).count();
        assertEquals(video, cornerOf(songs, 0));
        // An unchanged count means the second load never reached the player.
        assertEquals(fetches, playerLog.stream().filter(l -> l.contains("http /1001 ")).count());
        stop();

        // a thumbnail cut short is a failed load: the placeholder of its kind, nothing cached
        ImageLoader.getInstance().reset();
        startPlayer("--cut-thumbnails");
        songs = launch().findViewById(R.id.lvSongList);
        // 1001 is a video song, so its failed load shows the other placeholder.
        assertEquals(0xFF4527A0, cornerOf(songs, 0));
        assertEquals(0, ImageLoader.getInstance().memoryCache.size());
    }
}
