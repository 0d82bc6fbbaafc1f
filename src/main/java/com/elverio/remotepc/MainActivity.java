/*
 * Runs the phone side of a remote control for a networked karaoke player. It finds a player on the
 * local network, keeps the connection in ThisApplication.library, and turns button presses, list
 * taps and search text into short binary commands, each sent from its own background thread.
 * Replies and status updates arrive as Handler messages keyed by small integers, and handleMessage
 * updates the song list, the queue tab, the now-playing area and the feature buttons on the UI
 * thread. Discovery first broadcasts over UDP and then probes every host that shares the device's
 * first three address parts. In library mode songs are read and filtered through the JNI
 * singleton; in youtubeMode the list shows server search results kept in songItems.
 */
package com.elverio.remotepc;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.canhub.cropper.CropImageView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.elverio.remotepc.image.ThumbnailView;

import util.TextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageOptions;

import app.image.ImageLoader;
import app.karaoke.FavoriteSongMenuDialog;
import app.karaoke.KaraokeUtils;
import app.karaoke.DownloadableSongMenuDialog;
import app.karaoke.QueueListMenu;
import app.karaoke.RemoteConnection;
import app.karaoke.SongEntry;
import app.karaoke.SongMenuDialog;
import app.karaoke.SourceMenuDialog;
import app.karaoke.SuggestionProvider;
import app.karaoke.UnfavoriteSongMenuDialog;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, DrawerLayout.DrawerListener, TabLayout.OnTabSelectedListener,
        TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, View.OnTouchListener,
        TextView.OnEditorActionListener, View.OnFocusChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * categoryCodes and categoryNames are parallel arrays: the code at index i is labelled with
     * the name at index i, so both must keep the same length and order. The empty code is shown
     * under the "all" string and "*" under the "favorite" string, which matches the first two
     * drawer items in onNavigationItemSelected.
     */
    public final static String[] categoryCodes = {"", "*", "NhacMoi", "NhacThieuNhi", "NhacTre", "NhacSong",
            "NhacTruTinh", "NhacRemix", "NhacSan", "NhacNuocNgoai", "NhacLienKhuc", "NhacSongCa", "NhacTanCo"};
    /**
     * Filled in onCreate from string resources, after the saved locale has been applied, so the
     * labels follow the chosen language. It is null until then, so currentCategoryName must not
     * run before onCreate.
     */
    public static String[] categoryNames = null;
    /**
     * Category code passed to JNI filter together with the search text. It always holds one of
     * categoryCodes. It is reset to empty when a connection comes up and whenever text is typed
     * while a category is active.
     */
    private String currentCategory = "";

    private DrawerLayout drawerLayout;

    /**
     * Two tabs: index 0 is the song list, whose label carries the category name and count, and
     * index 1 is the queue, whose label carries the queue length.
     */
    private TabLayout tabs;
    /**
     * Scrolled by selectTab and onTabSelected so the visible screen follows the selected tab
     * index.
     */
    private Pager pager;
    private EditText searchBox;
    private KProgressHUD progressHud;

    private ImageButton btnDeleteText;
    private ImageButton btnSearch;
    private ImageButton btnCamera;
    private ImageButton btnRecordList;


    /**
     * Capability flags set from server replies in cases 23, 43 and 35 and cleared together in case
     * 3. onClick reads them to decide whether the source button opens a chooser, an activity or an
     * update notice.
     */
    private boolean youtubeSupported;
    private boolean musicProSupported;
    private boolean soundCloudSupported;

    /**
     * Alternates between 0 and 1 in case 37 to choose which of the two icons btnCamera shows next.
     */
    private int sourceIconToggle;

    private TextView lblTitle;

    /**
     * Hidden by showPlayingSongById and showPlayingItem whenever the playing song changes, and
     * shown again by the first valid position update in case 32.
     */
    private View seekLayout;
    private SeekBar seekBar;
    private AppCompatTextView lblTime;
    /**
     * True while the user drags the seek bar. Case 32 skips position updates during that time so
     * incoming progress does not pull the thumb away from the finger.
     */
    private boolean seekTracking;

    private ImageButton btnPlayPause;
    private ImageButton btnNext;

    private ImageButton btnReplay;
    private ImageButton btnMic;

    private ImageButton btnVolumeDown;
    private ImageButton btnVolumeUp;
    private ImageButton btnTone;
    private ImageButton btnMessage;

    /**
     * Now-playing thumbnail. It also gets the touch listener so that tapping it hides the
     * keyboard.
     */
    private ThumbnailView imgThumbnail;

    private ActionBarDrawerToggle drawerToggle;

    private ListView songListView;
    private ListView queueListView;
    /**
     * Server search results shown while youtubeMode is on. SongListAdapter reads this list instead
     * of JNI in that mode, and case 26 replaces its whole contents.
     */
    private List<SongEntry> songItems;
    private QueueAdapter queueAdapter;
    private SongListAdapter songListAdapter;

    /**
     * Overlay list of search suggestions, used only in youtubeMode. Its top margin is set once by
     * case 52 so it sits below the toolbar.
     */
    private ListView suggestionListView;
    private SuggestionAdapter suggestionAdapter;

    private int connectionState;
    private boolean scanning;
    private boolean serverFound;

    /**
     * Chooser opened by btnCamera when more than one source is available. It is kept here so the
     * YouTube, SoundCloud and MusicPro buttons can close it before opening their activity.
     */
    private SourceMenuDialog sourceChoiceDialog;

    /**
     * The options dialog currently shown. The dialog-button cases in onClick dismiss it before
     * acting, so onItemClick must assign it before calling show.
     */
    private SongMenuDialog currentOptionsDialog;
    private SongMenuDialog songOptionsDialog;
    private SongMenuDialog favoriteOptionsDialog;
    private SongMenuDialog queueOptionsDialog;
    private SongMenuDialog youtubeOptionsDialog;

    /**
     * Song id and row position from the last onItemClick. The option buttons act on these values
     * later, after the dialog has been dismissed.
     */
    private int selectedSongId;
    private int selectedPosition;
    /**
     * Blocking progress dialog shown from startup until case 1 dismisses it. The retry button in
     * case 3 shows it again.
     */
    private ProgressDialog connectingDialog;
    private ServerDiscoveryThread discoveryThread;
    /**
     * Runs the subnet probes. onCreate builds it with 20 core threads, 20 maximum threads and an
     * unbounded queue, so the 254 probes run twenty at a time. It is shut down in onDestroy and in
     * case 16.
     */
    private ThreadPoolExecutor executor;

    /**
     * Used by hideKeyboard and showKeyboard, which both target the search box.
     */
    private InputMethodManager imm;

    /**
     * Tone and picture are kept together because JNI toneAndPicture always receives both values.
     * Each is -1 until case 12 or 13 delivers one, and case 3 resets the tone to -1.
     */
    private int currentTone = -1;
    private int currentPicture = -1;

    /**
     * Set by case 40 and cleared by case 3. btnRecordList opens RecordListActivity only while this
     * is true.
     */
    private boolean recordListAvailable;

    /**
     * Microphone mode, toggled between 0 and 1 by btnMic and overwritten with the server's value
     * through case 7 and setMicState.
     */
    private int micState;
    private boolean isPlaying = false;
    private int languageIndex;
    /**
     * Switched on by case 47 and off by case 3. It changes the source of the song list, the
     * behaviour of the search box and the delete button, and what tapping a row does.
     */
    private boolean youtubeMode;
    /**
     * youtubeMode entry chosen from songItems in onItemClick. btnRes and btnRes1st send the whole
     * entry.
     */
    private SongEntry selectedItem;
    /**
     * Set around selectTab in onTextChanged so that onTabSelected leaves the keyboard open while
     * the user is typing.
     */
    private boolean textChanging = false;
    private boolean iconCycleEnabled;
    /**
     * False right after a suggestion is picked. The setText that follows only re-arms it in
     * onTextChanged instead of reopening the list; later edits then show suggestions.
     */
    private boolean suggestionPending;

    /**
     * Registered in onCreate. Both pickDocument and pickImage launch through it, and every result
     * goes to handleCropResult.
     */
    private ActivityResultLauncher<com.canhub.cropper.CropImageContractOptions> cropImageLauncher;
    /**
     * Guards case 52 so the suggestion margin is applied only once per activity instance.
     */
    private boolean toolbarMarginSet;
    /**
     * Set by case 17 just before recreate so that onDestroy does not kill the process during the
     * restart.
     */
    private boolean restarting;

    /**
     * Created without a looper argument, so it is bound to the thread that constructs the
     * activity, the UI thread. Background threads post here, and every view change happens in
     * handleMessage. Each case is keyed by msg.what and reads its payload from arg1, arg2 and obj.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {

                // Connection established. If JNI checkConnect rejects it, nothing else happens and
                // the connecting dialog stays up. Otherwise the state becomes 2, the filter is
                // reset to all songs, the tab labels are refreshed, the status requests go out and
                // the periodic case 2 refresh starts.
                case 1: {
                    if (!JNI.getInstance().checkConnect(MainActivity.this)) {
                        break;
                    }
                    connectionState = 2;

                    if (connectingDialog != null && connectingDialog.isShowing()) {
                        connectingDialog.dismiss();
                    }
                    currentCategory = "";
                    JNI.getInstance().filter("", currentCategory);

                    // The image cache is cleared when the index was not cached or when the song
                    // count differs from the one stored at the last connection. For example, 5000
                    // stored and 5200 now clears the cache and stores 5200.
                    int lastCount = KaraokeUtils.getIntPref(MainActivity.this, "key_last_count");
                    int count = JNI.getInstance().getCount();
                    if (!ThisApplication.indexCached || lastCount != count) {
                        KaraokeUtils.setIntPref(MainActivity.this, "key_last_count", count);
                        ImageLoader.getInstance().reset();
                    }

                    if (!youtubeMode) {
                        songListAdapter.notifyDataSetChanged();
                        tabs.getTabAt(0).setText(currentCategoryName() + " (" + JNI.getInstance().getCount() + ")");
                        searchBox.setHint(R.string.search_hint);
                    } else {
                        tabs.getTabAt(0).setText("YOUTUBE");
                        showKaraokeSongs();
                        searchBox.setHint(R.string.search_youtube_hint);
                    }
                    tabs.getTabAt(1).setText(getString(R.string.queue_list) + " (" + queueAdapter.getCount() + ")");
                    searchBox.setText("");

                    // Each request runs on its own new thread, so nothing here orders how their
                    // bytes reach the server.
                    requestQueueStatus();
                    sendSongStatusRequest();
                    requestPlaylistInfo();
                    requestSongDetails();
                    requestSearchHistory();

                    // The first library refresh comes 3000 ms after connecting; case 2 then
                    // repeats every 60000 ms.
                    sendMessageDelayed(obtainMessage(2), 3000);
                    break;
                }

                case 2: {
                    // Requests library info and reschedules itself. Case 3, case 16, onDestroy and
                    // each new connection attempt remove pending 2 messages, which stops this
                    // loop.
                    requestLibraryInfo();
                    sendMessageDelayed(obtainMessage(2), 60000);
                    break;
                }

                case 7: {
                    setMicState(msg.arg1);
                    break;
                }

                // Posted by the discovery thread 2000 ms after its broadcast. It stops that thread
                // and, while still unconnected, scans the subnet and checks again every 30000 ms.
                // Scanning therefore repeats until some probe or reply moves the state away from
                // 0.
                case 9: {

                    if (discoveryThread != null) {
                        discoveryThread.stopRunning();
                        discoveryThread = null;
                    }

                    // Once any connection attempt has set the state, the rescan chain stops here
                    // because no further 9 message is posted.
                    if (connectionState != 0) {
                        break;
                    }

                    scanForServer();
                    sendMessageDelayed(obtainMessage(9), 30000);
                    break;
                }

                // Cases 12 and 13 each update one value and resend the pair, keeping the last
                // received value of the other.
                case 12: {
                    currentTone = msg.arg1;
                    JNI.getInstance().toneAndPicture(currentTone, currentPicture);
                    break;
                }

                case 13: {
                    currentPicture = msg.arg1;
                    JNI.getInstance().toneAndPicture(currentTone, currentPicture);
                    break;
                }

                // arg1 1 means playing, so the pause icon is shown and the next tap sends pause.
                // Any other value shows the play icon.
                case 14: {

                    if (msg.arg1 == 1) {
                        isPlaying = true;
                        btnPlayPause.setImageResource(R.mipmap.ic_pause);
                    } else {
                        isPlaying = false;
                        btnPlayPause.setImageResource(R.mipmap.ic_play);
                    }

                    break;
                }

                case 15: {
                    showPlayingSongById(msg.arg1);
                    break;
                }

                // The server reported a language index that differs from the current one. The new
                // index is saved to preferences, library data and the connection are released,
                // input is disabled, and case 17 recreates the activity one second later so
                // onCreate applies the new locale.
                case 16: {
                    if (msg.arg1 != languageIndex) {
                        languageIndex = msg.arg1;
                        KaraokeUtils.setIntPref(ThisApplication.getAppContext(), "key_language", msg.arg1);
                        JNI.getInstance().releaseData();
                        executor.shutdown();

                        handler.removeMessages(2);

                        RemoteConnection library = ThisApplication.library;
                        if (library != null) {
                            library.disconnect();
                            ThisApplication.library = null;
                        }

                        // Input is disabled because the JNI data was just released and the list
                        // must not be touched before the restart.
                        songListView.setEnabled(false);
                        searchBox.setEnabled(false);

                        sendMessageDelayed(obtainMessage(17), 1000);
                    }
                    break;
                }

                case 17: {

                    // restarting must be true before recreate, because recreate runs onDestroy,
                    // which otherwise kills the process.
                    restarting = true;
                    recreate();

                    break;
                }

                case 23: {
                    if (msg.arg1 == 1) {
                        youtubeSupported = true;
                        btnCamera.setImageResource(R.mipmap.ic_youtube);
                        btnCamera.setVisibility(View.VISIBLE);
                    }
                    break;
                }

                case 24: {
                    showPlayingItem((SongEntry) msg.obj);
                    break;
                }

                case 25: {
                    updateQueue((SongEntry[]) msg.obj);
                    break;
                }

                // Search results. This hides the spinner shown by submitSearch or
                // showKaraokeSongs, then rebuilds songItems. Entries with ids from 0 to 999999 get
                // a thumbnail URL built from the server prefix, so id 42 becomes the prefix
                // followed by "42". Other entries keep their own thumbUrl. A null or empty obj
                // leaves the list empty.
                case 26: {
                    if (progressHud != null && progressHud.isShowing()) {
                        progressHud.dismiss();
                    }

                    songItems.clear();
                    if (msg.obj != null) {
                        SongEntry[] items = (SongEntry[]) msg.obj;
                        if (items != null && items.length > 0) {

                            for (int i = 0; i < items.length; i++) {
                                if (items[i].songId >= 0 && items[i].songId < 1000000) {
                                    items[i].thumbUrl = ThisApplication.thumbnailUrlPrefix + items[i].songId;
                                }
                                songItems.add(items[i]);
                            }
                        }
                    }

                    songListAdapter.notifyDataSetChanged();
                    if (songListView.getCount() > 0) {
                        songListView.setSelection(0);
                    }
                    break;
                }

                // arg1 and arg2 are divided by 1000 to get seek bar units. For example, arg1 65000
                // and arg2 240000 give progress 65 of 240, while the label formats the raw values.
                // Updates with a position that is zero or less, a duration that is zero or less,
                // or a position past the end are dropped.
                case 32: {
                    if (!seekTracking) {
                        int pos = msg.arg1 / 1000;
                        int dur = msg.arg2 / 1000;
                        if (pos <= 0 || dur <= 0 || pos > dur) {
                            break;
                        }

                        String playTime = String.format("%s | %s",
                                KaraokeUtils.formatDuration(msg.arg1), KaraokeUtils.formatDuration(msg.arg2));
                        // The bar appears only with the first valid update after a song change hid
                        // it.
                        if (seekLayout.getVisibility() == View.INVISIBLE) {
                            seekLayout.setVisibility(View.VISIBLE);
                           
                        }
                        // The maximum is changed only when the duration differs, so repeated
                        // updates for the same song only move the progress.
                        if (seekBar.getMax() != dur) seekBar.setMax(dur);
                        seekBar.setProgress(pos);
                        lblTime.setText(playTime);
                       

                    }
                    break;
                }

                // SoundCloud support shows its icon and starts the 5000 ms icon cycle of case 37.
                // Queued 37 messages are removed first so that only one cycle runs.
                case 35: {

                    if (msg.arg1 != 1) {
                        break;
                    } else {
                        soundCloudSupported = true;
                        btnCamera.setImageResource(R.mipmap.ic_soundcloud);
                        btnCamera.setVisibility(View.VISIBLE);
                        handler.removeMessages(37);

                        handler.sendMessageDelayed(handler.obtainMessage(37), 5000);
                        break;
                    }
                }

                case 37: {
                    // Switches the source button icon between SoundCloud and YouTube
                    if (youtubeMode) {
                        // In youtubeMode the icon stays fixed and no further 37 is posted, which
                        // ends the cycle.
                        btnCamera.setImageResource(R.mipmap.ic_soundcloud);
                    } else {

                        if (sourceIconToggle == 0) {
                            btnCamera.setImageResource(R.mipmap.ic_soundcloud);
                            sourceIconToggle = 1;
                            handler.sendMessageDelayed(handler.obtainMessage(37), 5000);
                        } else {
                            btnCamera.setImageResource(R.mipmap.ic_youtube);
                            sourceIconToggle = 0;
                            handler.sendMessageDelayed(handler.obtainMessage(37), 5000);
                        }
                    }
                    break;
                }

                // A second capability reply that restarts the icon cycle, again clearing queued 37
                // messages so that two cycles never overlap.
                case 38: {

                    if (msg.arg1 != 1) {
                        break;
                    } else {
                        iconCycleEnabled = true;
                        handler.removeMessages(37);
                        handler.sendMessageDelayed(handler.obtainMessage(37), 5000);
                        break;
                    }
                }

                // The record list button becomes visible only once the server reports support.
                case 40: {
                    if (msg.arg1 != 1) {
                        break;
                    } else {
                        recordListAvailable = true;
                        btnRecordList.setVisibility(View.VISIBLE);
                        break;
                    }
                }

                case 42: {

                    if (msg.arg1 == 1) {
                        ThisApplication.downloadSupported = true;
                    }

                    break;
                }

                case 43: {

                    if (msg.arg1 != 1) {
                        break;
                    } else {
                        musicProSupported = true;
                        btnCamera.setImageResource(R.mipmap.ic_youtube);
                        btnCamera.setVisibility(View.VISIBLE);
                        break;
                    }
                }

                // arg1 1 asks for a passcode; arg2 carries the value that the typed text must
                // match.
                case 46: {
                    if (msg.arg1 == 1) {
                        showPasscodeDialog(msg.arg2);
                    }
                    break;
                }

                // Switches to youtubeMode. The library now delivers to this handler first, and the
                // drawer and its toggle are locked shut because categories do not apply. The first
                // tab is relabelled.
                case 47: {
                    if (msg.arg1 == 1) {
                        youtubeMode = true;
                        ThisApplication.library.setFirstHandler(handler);
                        btnCamera.setImageResource(R.mipmap.ic_soundcloud);
                        drawerToggle.setDrawerIndicatorEnabled(false);
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        drawerToggle.syncState();
                        tabs.getTabAt(0).setText("YOUTUBE");
                    }

                    break;
                }

                // Posted 100 ms after onFocusChange inserts the search prefix, so the cursor is
                // placed after the prefix.
                case 48: {
                    searchBox.setSelection(searchBox.getText().length());
                    break;
                }

                // Suggestion loading runs on a new thread so the UI thread is not blocked. The
                // text comes in obj and an index in arg1.
                case 49: {
                    final String text = (String) msg.obj;
                    final int index = msg.arg1;

                    Thread thread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            SuggestionProvider.getInstance().loadSuggestions(text, index);
                        }
                    });
                    thread.start();
                    break;
                }

                case 50: {
                    hideKeyboard();
                    break;
                }

                // Runs once, 2000 ms after onCreate, when the toolbar has been laid out;
                // View.getHeight returns 0 before layout. It places the suggestion list below the
                // toolbar, plus a margin taken from a dimension resource.
                case 52: {
                    if (!toolbarMarginSet) {
                        toolbarMarginSet = true;

                        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                        int toolbarHeight = toolbar.getHeight();

                        Resources r = getResources();
                        int marginTop = r.getDimensionPixelSize(R.dimen.suggestion_margin_top_phone2);

                        RelativeLayout.LayoutParams sLp = (RelativeLayout.LayoutParams) suggestionListView.getLayoutParams();
                        sLp.setMargins(sLp.leftMargin, toolbarHeight + marginTop, sLp.rightMargin, sLp.bottomMargin);
                    }
                    break;
                }

                // The connection was lost or refused. Every capability flag, the thumbnail prefix
                // and the pending periodic messages are cleared, the library is detached and
                // closed, and a dialog is shown that only Exit or Retry can close. arg1 1 comes
                // from the discovery thread when a player replied that it is still starting.
                case 3: {
                    Log.d("SMART_KARAOKE_REMOTE", "DISCONNECT");

                    youtubeSupported = false;
                    musicProSupported = false;
                    soundCloudSupported = false;

                    iconCycleEnabled = false;

                    youtubeMode = false;

                    ThisApplication.downloadSupported = false;

                    recordListAvailable = false;

                    ThisApplication.thumbnailUrlPrefix = null;

                    currentTone = -1;
                    JNI.getInstance().releaseData();

                    handler.removeMessages(2);
                    handler.removeMessages(9);

                    if (ThisApplication.library != null) {
                        ThisApplication.library.setFirstHandler(null);
                        ThisApplication.library.disconnect();
                        ThisApplication.library = null;
                    }

                    // The default text is the connection error message; the wait text replaces it
                    // only for the starting-player reply.
                    String m = getString(R.string.connection_error_msg);
                    if (msg.arg1 == 1) {
                        m = getString(R.string.wait_app_start);
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(m).setTitle(R.string.connection_error)
                            .setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry returns to state 0 and restarts UDP discovery, which
                                    // in turn schedules case 9 and, if needed, the subnet scan.
                                    dialog.dismiss();
                                    connectionState = 0;
                                    if (connectingDialog != null && !connectingDialog.isShowing()) {
                                        connectingDialog.show();
                                    }
                                    startServerDiscovery();
                                }
                            });
                    Dialog alertDialog = builder.create();
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                    break;
                }

                // The queue arrives as bare song ids. A null obj empties the queue and sets its
                // tab count to 0.
                case 4: {
                    if (msg.obj != null) {
                        int[] ids = (int[]) msg.obj;
                        updateQueueIds(ids);
                    } else {
                        updateQueueIds(null);
                    }
                    break;
                }
            }
        }
    };

    /**
     * The hardware volume keys control the player instead of the phone. A key-down is consumed
     * after the command is sent; every other event, including the matching key-up, gets the
     * default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();

        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                sendVolumeDown();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                sendVolumeUp();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Maps the drawer item to a category code, refreshes the list and shows the first tab labelled
     * with the category name and count. An unknown item id falls back to the empty code assigned
     * at the top.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        currentCategory = "";

        int id = item.getItemId();
        if (id == R.id.nav_TatCa) {
            currentCategory = "";
        } else if (id == R.id.nav_YeuThich) {
            currentCategory = "*";
        } else if (id == R.id.nav_NhacMoi) {
            currentCategory = "NhacMoi";
        } else if (id == R.id.nav_NhacThieuNhi) {
            currentCategory = "NhacThieuNhi";
        } else if (id == R.id.nav_NhacTre) {
            currentCategory = "NhacTre";
        } else if (id == R.id.nav_NhacVang) {
            currentCategory = "NhacSong";
        } else if (id == R.id.nav_NhacTruTinh) {
            currentCategory = "NhacTruTinh";
        } else if (id == R.id.nav_NhacRemix) {
            currentCategory = "NhacRemix";
        } else if (id == R.id.nav_NhacSan) {
            currentCategory = "NhacSan";
        } else if (id == R.id.nav_NhacNuocNgoai) {
            currentCategory = "NhacNuocNgoai";
        } else if (id == R.id.nav_NhacLienKhuc) {
            currentCategory = "NhacLienKhuc";
        } else if (id == R.id.nav_NhacSongCa) {
            currentCategory = "NhacSongCa";
        } else if (id == R.id.nav_NhacTanCo) {
            currentCategory = "NhacTanCo";
        }

        // Clearing a non-empty box fires onTextChanged, which refilters with the new category.
        // When the box is already empty, the filter runs here instead.
        if (searchBox.getText().length() > 0) {
            searchBox.setText("");
        } else {
            JNI.getInstance().filter("", currentCategory);
            songListAdapter.notifyDataSetChanged();
            if (songListView.getCount() > 0) {
                songListView.setSelection(0);
            }
        }

        selectTab(0);
        tabs.getTabAt(0).setText(currentCategoryName() + " (" + JNI.getInstance().getCount() + ")");

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(android.view.Gravity.START);

        return true;
    }

    /**
     * The first back press closes an open drawer; otherwise the user must confirm before finish.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(android.view.Gravity.START)) {
            drawer.closeDrawer(android.view.Gravity.START);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name).setMessage(R.string.exit_confirm);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Handles the activity's own buttons and also the option-dialog buttons such as btnFavorite
     * and btnQueueRemove. Those cases rely on currentOptionsDialog and the selected id or position
     * set by onItemClick.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        AlertDialog.Builder builder;
        AppCompatDialog alertDialog;

        switch (id) {

            // Toggles the mode locally and sends the new value; case 7 can later overwrite it with
            // the server's value.
            case R.id.btnMic: {
                if (micState == 0) {
                    micState = 1;
                } else {
                    micState = 0;
                }
                sendMicMode(micState);
                break;
            }

            case R.id.btnSearch: {
                showKeyboard();
                break;
            }

            case R.id.btnCamera: {
                hideKeyboard();

                if (!youtubeMode) {

                    // Outside youtubeMode: YouTube plus another source opens the chooser, YouTube
                    // alone opens its activity, and anything else shows an update notice. In
                    // youtubeMode the button leads to SoundCloudActivity when supported.
                    if (youtubeSupported && (musicProSupported || soundCloudSupported)) {

                        SourceMenuDialog dialog = new SourceMenuDialog(this, false);
                        this.sourceChoiceDialog = dialog;
                        dialog.show();
                        break;
                    }

                    if (youtubeSupported) {
                        Intent intent = new Intent(this, YouTubeActivity.class);
                        startActivity(intent);
                        break;
                    }

                    builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.require_update_app).setTitle("YOUTUBE");
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog = builder.create();
                    alertDialog.show();
                    break;
                } else {
                    if (soundCloudSupported) {
                        Intent intent = new Intent(this, SoundCloudActivity.class);
                        startActivity(intent);
                        break;
                    } else {
                        builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.require_update_app).setTitle("YOUTUBE");
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog = builder.create();
                        alertDialog.show();
                        break;
                    }

                }
            }

            case R.id.btnRecordList: {
                if (recordListAvailable) {
                    Intent intent = new Intent(this, RecordListActivity.class);
                    startActivity(intent);
                }

                break;
            }

            // Each chooser button closes the chooser kept in sourceChoiceDialog before opening its
            // activity and clears the field. Without support it shows the update notice instead.
            case R.id.btnYouTube: {
                if (youtubeSupported) {
                    AppCompatDialog dialog = this.sourceChoiceDialog;
                    if (dialog != null) {
                        dialog.dismiss();
                        this.sourceChoiceDialog = null;
                    }

                    Intent intent = new Intent(this, YouTubeActivity.class);
                    startActivity(intent);
                    break;
                }

                builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.require_update_app).setTitle("YOUTUBE");
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
                break;
            }

            case R.id.btnVolumeDown: {
                sendVolumeDown();
                break;
            }

            case R.id.btnVolumeUp: {
                sendVolumeUp();
                break;
            }

            case R.id.btnSoundCloud: {
                if (soundCloudSupported) {
                    AppCompatDialog dialog = sourceChoiceDialog;
                    if (dialog != null) {
                        dialog.dismiss();
                        sourceChoiceDialog = null;
                    }
                    Intent intent = new Intent(this, SoundCloudActivity.class);
                    startActivity(intent);
                    break;
                }

                builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.require_update_app).setTitle("SOUNDCLOUD");
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();

                break;
            }

            case R.id.btnMusicPro: {
                if (musicProSupported) {
                    AppCompatDialog dialog = sourceChoiceDialog;
                    if (dialog != null) {
                        dialog.dismiss();
                        sourceChoiceDialog = null;
                    }

                    Intent intent = new Intent(this, MusicProActivity.class);
                    startActivity(intent);
                    break;
                }

                builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.require_update_app).setTitle("MUSIC PRO");
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
                break;
            }

            // Queue actions send the row position, not the song id, so the position must still
            // match the server's queue order.
            case R.id.btnQueueRemove: {
                currentOptionsDialog.dismiss();

                sendRemoveFromQueue(selectedPosition);
                break;
            }

            case R.id.btnQueueMoveUp: {
                currentOptionsDialog.dismiss();

                sendMoveUp(selectedPosition);
                break;
            }

            case R.id.btnQueueMoveFirst: {
                currentOptionsDialog.dismiss();

                sendMoveToFirst(selectedPosition);
                break;
            }

            // isPlaying reflects the last case 14 report, so the button sends whichever command
            // changes that state.
            case R.id.btnPlayPause: {
                if (isPlaying) {
                    sendPause();
                } else {
                    sendPlay();
                }
                break;
            }

            case R.id.btnNext: {
                sendNext();
                break;
            }

            case R.id.btnReplay: {
                sendReplay();
                break;
            }

            case R.id.btnTone: {
                showToneDialog();
                break;
            }

            // The items follow message_type_array: 0 opens the text dialog, 1 a camera crop and 2
            // a gallery crop.
            case R.id.btnMessage: {
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.send_content)).setItems(R.array.
                        message_type_array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            showMessageDialog();
                        }
                        if (which == 1) {
                            pickDocument();
                        }
                        if (which == 2) {
                            pickImage();
                        }
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();

                break;
            }

            // In youtubeMode the button resets the box to the "KARAOKE " prefix, and a second
            // press on the bare prefix clears it. For example, "karaoke abc" becomes "KARAOKE "
            // and then an empty box. An empty box stays empty. In library mode it always clears.
            // The box is then focused and the keyboard shown.
            case R.id.btnDelete: {
                if (youtubeMode) {
                    if (searchBox.getText().length() > 0) {
                        if (!searchBox.getText().toString().trim().equalsIgnoreCase("karaoke")) {
                            searchBox.setText("KARAOKE ");
                            searchBox.setSelection(searchBox.getText().length());
                        } else {
                            searchBox.setText("");
                        }
                    }
                } else {
                    searchBox.setText("");
                }
                searchBox.requestFocus();
                showKeyboard();
                break;
            }

            // Favourites are keyed by the JNI index, so the song id from the row is converted
            // first. Both lists are redrawn because both colour favourite titles.
            case R.id.btnFavorite: {
                currentOptionsDialog.dismiss();

                int indexId = JNI.getInstance().getIdBySongId(selectedSongId);
                JNI.getInstance().addSongToFavorite(indexId);
                songListAdapter.notifyDataSetChanged();
                queueAdapter.notifyDataSetChanged();
                break;
            }

            case R.id.btnUnfavorite: {
                currentOptionsDialog.dismiss();

                int indexId = JNI.getInstance().getIdBySongId(selectedSongId);
                JNI.getInstance().removeSongFromFavorite(indexId);
                songListAdapter.notifyDataSetChanged();
                queueAdapter.notifyDataSetChanged();
                break;
            }

            // In youtubeMode the whole selected entry is sent; otherwise only the library song id.
            // The First variant uses the other pair of commands.
            case R.id.btnRes: {
                currentOptionsDialog.dismiss();

                if (youtubeMode) {
                    sendYouTubeItem(selectedItem);
                } else {
                    sendAddToQueue(selectedSongId);
                }
                break;
            }

            case R.id.btnRes1st: {
                currentOptionsDialog.dismiss();

                if (youtubeMode) {
                    sendYouTubeItemFirst(selectedItem);
                } else {
                    sendAddToQueueFirst(selectedSongId);
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Reapplies the saved language on every configuration change, for example a rotation: 2
     * selects km and 1 selects en. newConfig.locale is set to null before the call is passed on.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        int savedLanguage = KaraokeUtils.getIntPref(this, "key_language");
        String languageCode = "";
        if (savedLanguage == 2) {
            languageCode = "km";
        } else if (savedLanguage == 1) {
            languageCode = "en";
        }

        Resources res = this.getResources();

        DisplayMetrics dm = res.getDisplayMetrics();

        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(languageCode);

        res.updateConfiguration(conf, dm);

        newConfig.locale = null;
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Applies the saved language before super.onCreate and setContentView so that inflated layouts
     * and getString use it. It then wires every view, builds the dialogs, shows the blocking
     * connecting dialog and starts discovery.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        languageIndex = KaraokeUtils.getIntPref(this, "key_language");
        Resources res = this.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        String languageCode = "";
        if (languageIndex == 2) {
            languageCode = "km";
        } else if (languageIndex == 1) {
            languageCode = "en";
        }
        conf.locale = new Locale(languageCode);
        res.updateConfiguration(conf, dm);

        // Keeps the screen on so the remote stays usable during a session.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Built after the locale is set so the names appear in the chosen language. The order must
        // match categoryCodes.
        categoryNames = new String[]{getString(R.string.all), getString(R.string.favorite),
                getString(R.string.nhac_moi), getString(R.string.thieu_nhi), getString(R.string.nhac_tre),
                getString(R.string.nhac_vang), getString(R.string.tru_tinh), getString(R.string.nhac_remix),
                getString(R.string.nhac_san), getString(R.string.nuoc_ngoai), getString(R.string.lien_khuc),
                getString(R.string.song_ca), getString(R.string.tan_co)};

        restarting = false;

        toolbarMarginSet = false;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerLayout.addDrawerListener(this);
        drawerToggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        progressHud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        songItems = new ArrayList<SongEntry>();

        tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText(R.string.all));
        tabs.addTab(tabs.newTab().setText(R.string.selected));
        tabs.addOnTabSelectedListener(this);

        searchBox = (EditText) findViewById(R.id.txtSearch);
        searchBox.addTextChangedListener(this);
        searchBox.setOnFocusChangeListener(this);
        searchBox.setOnEditorActionListener(this);

        btnDeleteText = (ImageButton) findViewById(R.id.btnDelete);

        btnSearch = (ImageButton) findViewById(R.id.btnSearch);
        btnCamera = (ImageButton) findViewById(R.id.btnCamera);
        btnRecordList = (ImageButton) findViewById(R.id.btnRecordList);

        btnDeleteText.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        btnCamera.setOnClickListener(this);
        btnRecordList.setOnClickListener(this);

        songListView = (ListView) findViewById(R.id.lvSongList);
        queueListView = (ListView) findViewById(R.id.lvQueueList);

        songListAdapter = new SongListAdapter();
        queueAdapter = new QueueAdapter();

        songListView.setAdapter(songListAdapter);
        queueListView.setAdapter(queueAdapter);

        songListView.setOnItemClickListener(this);
        queueListView.setOnItemClickListener(this);

        songListView.setOnTouchListener(this);
        queueListView.setOnTouchListener(this);

        suggestionAdapter = new SuggestionAdapter();
        suggestionListView = (ListView) findViewById(R.id.lvSuggestion);
        // Picking a suggestion clears suggestionPending first, so the setText below does not
        // reopen the list. It keeps a KARAOKE prefix if the user typed one and searches at once.
        suggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener()

        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                suggestionPending = false;

                suggestionListView.setVisibility(View.GONE);

                String keyword = searchBox.getText().toString().toLowerCase();
                String sPrefix = "";
                if (keyword.startsWith("karaoke")) {
                    sPrefix = "KARAOKE ";
                }
                searchBox.setText(sPrefix + ((String) suggestionAdapter.getItem(position)).toUpperCase());
                searchBox.setSelection(searchBox.getText().length());

                submitSearch();
            }
        });
        suggestionListView.setAdapter(suggestionAdapter);

        pager = (Pager) findViewById(R.id.pager);

        btnPlayPause = (ImageButton) findViewById(R.id.btnPlayPause);
        btnNext = (ImageButton) findViewById(R.id.btnNext);
        btnReplay = (ImageButton) findViewById(R.id.btnReplay);
        btnMic = (ImageButton) findViewById(R.id.btnMic);
        btnVolumeDown = (ImageButton) findViewById(R.id.btnVolumeDown);
        btnVolumeUp = (ImageButton) findViewById(R.id.btnVolumeUp);
        btnTone = (ImageButton) findViewById(R.id.btnTone);
        btnMessage = (ImageButton) findViewById(R.id.btnMessage);

        btnPlayPause.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnReplay.setOnClickListener(this);
        btnMic.setOnClickListener(this);
        btnVolumeDown.setOnClickListener(this);
        btnVolumeUp.setOnClickListener(this);
        btnTone.setOnClickListener(this);
        btnMessage.setOnClickListener(this);

        imgThumbnail = (ThumbnailView) findViewById(R.id.imgPlayingThumbnail);
        imgThumbnail.setOnTouchListener(this);
        lblTitle = (TextView) findViewById(R.id.lblPlayingTitle);
        lblTitle.setSelected(true);

        seekLayout = findViewById(R.id.layoutSeek);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        lblTime = (AppCompatTextView) findViewById(R.id.lblTime);

        // The option dialogs are built once and reused; onItemClick only changes their thumbnail,
        // title and id before showing them.
        createOptionDialogs();

        // Blocking dialog that only case 1 dismisses; its Exit button is the only other way out.
        connectingDialog = new ProgressDialog(MainActivity.this);
        connectingDialog.setMessage(getString(R.string.connecting));
        connectingDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.exit),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        connectingDialog.setCanceledOnTouchOutside(false);

        connectingDialog.setCancelable(false);
        connectingDialog.show();

        // Unconnected state, so scan probes and case 9 are allowed to act.
        connectionState = 0;

        executor = new ThreadPoolExecutor(20, 20, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        startServerDiscovery();

        // Delay for case 52, which needs the laid-out toolbar height.
        handler.sendMessageDelayed(handler.obtainMessage(52), 2000);

        // Registered during onCreate, before the activity starts, as registerForActivityResult
        // requires.
        cropImageLauncher = registerForActivityResult(new CropImageContract(),
                result -> {
                    handleCropResult(result);
                });
    }

    /**
     * Shows the spinner that case 26 hides when results arrive.
     */
    private void submitSearch() {
        progressHud.show();
        sendSearch(searchBox.getText().toString());
    }

    /**
     * One dialog per context: library song, favourite song, queue entry and search result.
     * onItemClick chooses among them.
     */
    private void createOptionDialogs() {
        songOptionsDialog = new FavoriteSongMenuDialog(this);
        songOptionsDialog.setCancelable(true);
        songOptionsDialog.setCanceledOnTouchOutside(true);

        favoriteOptionsDialog = new UnfavoriteSongMenuDialog(this);
        favoriteOptionsDialog.setCancelable(true);
        favoriteOptionsDialog.setCanceledOnTouchOutside(true);

        queueOptionsDialog = new QueueListMenu(this);
        queueOptionsDialog.setCancelable(true);
        queueOptionsDialog.setCanceledOnTouchOutside(true);

        youtubeOptionsDialog = new DownloadableSongMenuDialog(this);
        youtubeOptionsDialog.setCancelable(true);
        youtubeOptionsDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Releases the library data, the executor, the periodic and icon messages and the connection.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        JNI.getInstance().releaseData();
        executor.shutdown();

        handler.removeMessages(37);
        handler.removeMessages(9);
        handler.removeMessages(2);

        if (ThisApplication.library != null) {
            ThisApplication.library.disconnect();
            ThisApplication.library = null;
        }

        this.handler = null;

        // Unless a language restart is under way, the whole process is killed, so the next launch
        // starts with fresh static state.
        if (!restarting) {
            restarting = false;
            android.os.Process.killProcess(android.os.Process.myPid());
        }

    }

    /**
     * Only youtubeMode needs an explicit submit, because library mode filters on every keystroke
     * in onTextChanged. Returning false lets the editor handle every other action.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (youtubeMode) {
            if (actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_SEARCH) {
                submitSearch();
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Focusing an empty box in youtubeMode pre-fills the prefix. The cursor move is deferred to
     * case 48.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && youtubeMode) {
            if (searchBox.getText().length() == 0) {
                searchBox.setText("KARAOKE ");

                Message msg = handler.obtainMessage(48);
                handler.sendMessageDelayed(msg, 100);
            }
        }
    }

    /**
     * Opens the options dialog that fits the tapped row. Library ids below 1000000 take title and
     * singer from JNI and pick the favourite, plain or queue dialog by tab. Larger ids are taken
     * from the queue's own entries. In youtubeMode the song list uses songItems and the queue list
     * uses queue entries.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        hideKeyboard();

        // The id comes from the adapter's getItemId: a song id for the song list and ids[position]
        // for the queue.
        selectedSongId = (int) id;
        selectedPosition = position;

        if (!youtubeMode) {
            if (selectedSongId < 1000000) {
                String title = JNI.getInstance().getTitleById(JNI.getInstance().getIdBySongId(selectedSongId));
                String singer = JNI.getInstance().getSingerById(JNI.getInstance().getIdBySongId(selectedSongId));
                String playingText = title;
                if (!KaraokeUtils.isEmpty(singer)) {
                    playingText = title + " - " + singer;
                }

                if (tabs.getSelectedTabPosition() == 0) {

                    // This uses the row position within the filtered list, which only applies on
                    // the first tab.
                    if (JNI.getInstance().isFavoriteByPosition(position)) {
                        currentOptionsDialog = favoriteOptionsDialog;
                        favoriteOptionsDialog.setThumbUrl(ThisApplication.thumbnailUrlPrefix + selectedSongId);
                        favoriteOptionsDialog.setTitle(playingText.toUpperCase());
                        favoriteOptionsDialog.setViews(selectedSongId);
                        favoriteOptionsDialog.show();
                    } else {
                        currentOptionsDialog = songOptionsDialog;
                        songOptionsDialog.setThumbUrl(ThisApplication.thumbnailUrlPrefix + selectedSongId);
                        songOptionsDialog.setTitle(playingText.toUpperCase());
                        songOptionsDialog.setViews(selectedSongId);
                        songOptionsDialog.show();
                    }

                } else {
                    currentOptionsDialog = queueOptionsDialog;
                    queueOptionsDialog.setThumbUrl(ThisApplication.thumbnailUrlPrefix + selectedSongId);
                    queueOptionsDialog.setTitle(playingText.toUpperCase());
                    queueOptionsDialog.setViews(selectedSongId);
                    queueOptionsDialog.show();
                }
            } else {
                // Ids of 1000000 and up appear only through the queue, so the queue adapter
                // supplies the entry; a missing entry ends the tap.
                currentOptionsDialog = queueOptionsDialog;
                SongEntry entry = (SongEntry) queueAdapter.getItem(position);
                if (entry == null) {
                    return;
                }
                queueOptionsDialog.setThumbUrl(entry.thumbUrl);
                queueOptionsDialog.setTitle((entry.title + entry.singer).toUpperCase());
                queueOptionsDialog.setViews(entry.songId);
                queueOptionsDialog.show();
            }
        } else {
            if (parent == songListView) {
                selectedItem = songItems.get(position);
                currentOptionsDialog = youtubeOptionsDialog;
                if (selectedItem == null) {
                    return;
                }

                youtubeOptionsDialog.setThumbUrl(selectedItem.thumbUrl);
                youtubeOptionsDialog.setTitle((selectedItem.title + " - " + selectedItem.singer).toUpperCase());
                // Ids outside 0 to 999999 are passed to the dialog as 1000000.
                if (selectedItem.songId >= 0 && selectedItem.songId < 1000000) {
                    youtubeOptionsDialog.setViews(selectedItem.songId);
                } else {
                    youtubeOptionsDialog.setViews(1000000);
                }

                youtubeOptionsDialog.show();

            } else if (parent == queueListView) {
                currentOptionsDialog = queueOptionsDialog;
                SongEntry entry = (SongEntry) queueAdapter.getItem(position);
                if (entry == null) {
                    return;
                }

                queueOptionsDialog.setThumbUrl(entry.thumbUrl);
                queueOptionsDialog.setTitle((entry.title + entry.singer).toUpperCase());
                queueOptionsDialog.setViews(entry.songId);
                queueOptionsDialog.show();
            }
        }

    }

    /**
     * Keeps the time label in step while dragging. Progress is in seek bar units, so both values
     * are multiplied by 1000 for formatDuration: progress 65 of maximum 240 is formatted from
     * 65000 and 240000.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        String playTime = String.format("%s | %s",
                KaraokeUtils.formatDuration(progress * 1000), KaraokeUtils.formatDuration(seekBar.getMax() * 1000));
        lblTime.setText(playTime);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seekTracking = true;
    }

    /**
     * Only the final position is sent, in the same scaled units that case 32 receives. Case 32
     * updates resume afterwards.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        sendSeek(seekBar.getProgress() * 1000);
        seekTracking = false;
    }

    /**
     * Live search. In youtubeMode this only manages suggestions, because the search itself waits
     * for a submit; an empty box or the bare prefix hides them and the spinner. Library mode
     * refilters JNI with accents and Khmer characters removed.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (youtubeMode) {

            if (searchBox.getText().length() > 0 && !searchBox.getText().toString().trim().equalsIgnoreCase("karaoke")) {

                // The first change after a suggestion click is that click's own setText, so it
                // only re-arms the flag.
                if (!suggestionPending) {
                    suggestionPending = true;
                } else {

                    List<String> suggestions = SuggestionProvider.getInstance().suggest(searchBox.getText().toString());
                    if (suggestions != null && suggestions.size() > 0) {
                        suggestionAdapter.setSuggestions(suggestions);
                        suggestionListView.setVisibility(View.VISIBLE);
                        suggestionListView.setSelection(0);
                    } else {
                        suggestionListView.setVisibility(View.GONE);
                    }
                }
            } else {
                progressHud.dismiss();
                suggestionListView.setVisibility(View.GONE);
            }
        } else {

            // Typing while a category is active drops back to all songs first and relabels the
            // tab, so the search covers the whole library.
            if (!KaraokeUtils.isEmpty(currentCategory) && searchBox.getText().length() > 0) {
                currentCategory = "";
                JNI.getInstance().filter("", "");
                tabs.getTabAt(0).setText(currentCategoryName() + " (" + JNI.getInstance().getCount() + ")");
            }

            JNI.getInstance().filter(
                    KaraokeUtils.removeKhmerChars(KaraokeUtils.removeAccents(searchBox.getText().toString())),
                    currentCategory);

            songListAdapter.notifyDataSetChanged();
            if (songListView.getCount() > 0) {
                songListView.setSelection(0);
            }
        }

        // selectTab fires onTabSelected; the flag keeps the keyboard open during typing.
        textChanging = true;
        selectTab(0);
        textChanging = false;
    }

    /**
     * Any touch on the lists or the thumbnail hides the keyboard. Returning false leaves scrolling
     * and clicks to the view itself.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        hideKeyboard();

        if (youtubeMode) {
            searchBox.clearFocus();
        }
        return false;
    }

    /**
     * Selecting the tab also fires onTabSelected, which scrolls the pager. The direct scroll
     * covers an already selected tab, which fires only onTabReselected.
     */
    private void selectTab(int index) {
        tabs.getTabAt(index).select();
        pager.scrollToScreen(index);
    }

    private void hideKeyboard() {
        imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
    }

    private void showKeyboard() {
        imm.showSoftInput(searchBox, 0);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Tab taps hide the keyboard, except during the selectTab call made from onTextChanged.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (!textChanging) {
            hideKeyboard();
        }
        pager.scrollToScreen(tabs.getSelectedTabPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    /**
     * Finds the label for currentCategory by a case-insensitive match in categoryCodes. An unknown
     * code shows the first name.
     */
    private String currentCategoryName() {
        String cName = categoryNames[0];
        for (int i = 0; i < categoryCodes.length; i++) {
            if (categoryCodes[i].equalsIgnoreCase(currentCategory)) {
                cName = categoryNames[i];
                break;
            }
        }
        return cName;
    }

    private void showPasscodeDialog(final int passcode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.passcode);
        builder.setMessage(R.string.please_enter_passcode);

        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.passcode, null);
        final EditText txtPassCode = (EditText) view.findViewById(R.id.txtPasscode);
        builder.setView(view);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Compares as strings, so passcode 1234 matches only "1234", and "01234" fails.
                // Both outcomes are sent to the server; a match also hides the keyboard 500 ms
                // later through case 50.
                if (txtPassCode.getText().toString().equals(String.valueOf(passcode))) {
                    sendPasscodeOk();

                    handler.sendMessageDelayed(handler.obtainMessage(50), 500);
                } else {
                    sendPasscodeWrong();
                }
            }
        });

        Dialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * id is a library song id. It is mapped to a JNI index for the title and singer, but the
     * thumbnail URL uses the song id itself. A negative id shows the bundled no-song image.
     */
    private void showPlayingSongById(int id) {
        seekLayout.setVisibility(View.INVISIBLE);

        if (id >= 0) {
            String text;
            int songId = JNI.getInstance().getIdBySongId(id);
            String sTitle = JNI.getInstance().getTitleById(songId);
            String sSinger = JNI.getInstance().getSingerById(songId);

            text = sTitle;
            if (!KaraokeUtils.isEmpty(sSinger)) {
                text = sTitle + " - " + sSinger;
            }

            lblTitle.setText(text.toUpperCase());

            // Without a prefix, before a connection or after case 3, no thumbnail is requested.
            if (!KaraokeUtils.isEmpty(ThisApplication.thumbnailUrlPrefix)) {
                imgThumbnail.loadImage(ThisApplication.thumbnailUrlPrefix + id, true, true);
            }
        } else {
            Bitmap bitmap = BitmapFactory.decodeByteArray(
                    ThisApplication.noSongBytes, 0, ThisApplication.noSongBytes.length);

            imgThumbnail.setImageBitmap(bitmap);
            lblTitle.setText(R.string.please_select_song);
        }
    }

    /**
     * Library songs go to showPlayingSongById. Other items use their own text: titles starting
     * with the SoundCloud or Mixcloud tags get bundled images, and the rest use their thumbUrl. A
     * null item shows the no-song state.
     */
    private void showPlayingItem(SongEntry item) {
        seekLayout.setVisibility(View.INVISIBLE);

        if (item != null) {
            if (item.songId < 1000000) {
                showPlayingSongById(item.songId);
            } else {
                lblTitle.setText((item.title + " - " + item.singer).toUpperCase());
                if (item.title.toLowerCase().startsWith("[soundcloud]")) {
                    imgThumbnail.setImageBitmap(ThisApplication.soundcloudBitmap);
                } else if (item.title.toLowerCase().startsWith("[mixcloud]")) {
                    imgThumbnail.setImageBitmap(ThisApplication.mixcloudBitmap);
                } else {
                    if (!KaraokeUtils.isEmpty(item.thumbUrl)) {
                        imgThumbnail.loadImage(item.thumbUrl, true, true);
                    }
                }
            }
        } else {
            Bitmap bitmap = BitmapFactory.decodeByteArray(
                    ThisApplication.noSongBytes, 0, ThisApplication.noSongBytes.length);

            imgThumbnail.setImageBitmap(bitmap);
            lblTitle.setText(R.string.please_select_song);
        }
    }

    /**
     * Fills the youtubeMode list with a default search when a connection comes up in that mode.
     */
    private void showKaraokeSongs() {
        progressHud.show();
        sendSearch("karaoke");
    }

    /**
     * Menu rows 0 to 4 send the values 102 down to 98, so row 2 sends 100.
     */
    private void showToneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_tone).setItems(R.array.tone_array, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    sendTone(102);
                }
                if (which == 1) {
                    sendTone(101);
                }
                if (which == 2) {
                    sendTone(100);
                }
                if (which == 3) {
                    sendTone(99);
                }
                if (which == 4) {
                    sendTone(98);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Both forms replace the whole queue and relabel the second tab with the new count.
     */
    private void updateQueue(SongEntry[] items) {
        queueAdapter.setItems(items);
        tabs.getTabAt(1).setText(getString(R.string.queue_list) + " (" + queueAdapter.getCount() + ")");
    }

    public void updateQueueIds(int[] ids) {
        queueAdapter.setIds(ids);
        tabs.getTabAt(1).setText(getString(R.string.queue_list) + " (" + queueAdapter.getCount() + ")");
    }

    /**
     * Callable from any thread: posting message 3 moves the disconnect handling onto the UI
     * thread.
     */
    public void onConnectionLost() {
        Message msg = handler.obtainMessage(3);
        msg.sendToTarget();
    }

    /**
     * Prefills the text last sent. On Send the text is trimmed and CRLF pairs become LF; empty
     * text is not sent or saved. Either way the keyboard is hidden 500 ms later through case 50.
     */
    private void showMessageDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.message, null);
        final EditText txtMessage = (EditText) dialogView.findViewById(R.id.txtMessage);
        txtMessage.setText(KaraokeUtils.getStringPref(this, "key_message"));
        txtMessage.setSelection(txtMessage.getText().length());

        builder.setView(dialogView);

        builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = txtMessage.getText().toString().trim();
                text = text.replace("\r\n", "\n");
                if (!KaraokeUtils.isEmpty(text)) {
                    // The trimmed text is stored before the line-break conversion, so the saved
                    // draft keeps the original line breaks.
                    KaraokeUtils.setStringPref(MainActivity.this, "key_message", txtMessage.getText().toString().trim());
                    sendMessageText(text, 10);
                }

                dialog.dismiss();

                handler.sendMessageDelayed(handler.obtainMessage(50), 500);
            }
        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        builder.create().show();
    }

    @Override
    public void onDrawerClosed(View view) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        hideKeyboard();

    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * Rows come from JNI in library mode and from songItems in youtubeMode. getItemId returns the
     * song id that onItemClick reads.
     */
    public class SongListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            int count = 0;
            if (youtubeMode) {
                count = songItems.size();
            } else {
                count = JNI.getInstance().getCount();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            if (youtubeMode) {
                return songItems.get(position).songId;
            } else {
                return JNI.getInstance().getSongIdByPosition(position);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater layoutInflaterAndroid = getLayoutInflater();
                view = layoutInflaterAndroid.inflate(R.layout.song_list_item, null);
            }

            ThumbnailView imgThumbnail = (ThumbnailView) view.findViewById(R.id.imgThumbnail);
            TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
            TextView lblSinger = (TextView) view.findViewById(R.id.lblSinger);

            if (!youtubeMode) {

                String title = JNI.getInstance().getTitleByPosition(position);
                String singer = JNI.getInstance().getSingerByPosition(position);

                title = title.toUpperCase();
                // Restores upper case in format tags after capitalize, so "(Dvd)" becomes "(DVD)"
                // and "(Mp3)" becomes "(MP3)".
                singer = TextUtil.capitalize(singer)
                        .replace("(Full Hd)", "(Full HD)")
                        .replace("(Dvd)", "(DVD)")
                        .replace("(Midi)", "(MIDI)")
                        .replace("(Mp3)", "(MP3)");

                lblTitle.setText(title);
                lblSinger.setText(singer);
                if (JNI.getInstance().isFavoriteByPosition(position)) {
                    lblTitle.setTextColor(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
                } else {
                    lblTitle.setTextColor(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.text_black));
                }

                int itemId = JNI.getInstance().getSongIdByPosition(position);
                if (!KaraokeUtils.isEmpty(ThisApplication.thumbnailUrlPrefix)) {
                    // The tag holds the row's JNI index, while the URL uses the song id.
                    imgThumbnail.setTag(JNI.getInstance().getIdBySongId(itemId));
                    imgThumbnail.loadImage(ThisApplication.thumbnailUrlPrefix + itemId, true, true);
                }
            } else {
                SongEntry song = songItems.get(position);
                // Entries with id -2 are drawn in the primary colour, the same colour favourite
                // titles get in library mode.
                if (song.songId == -2) {
                    lblTitle.setTextColor(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
                } else {
                    lblTitle.setTextColor(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.text_black));
                }

                if (song.title != null) {
                    // The YouTube tag is removed from titles before display.
                    lblTitle.setText(song.title.replace("[YouTube] ", "").toUpperCase());
                }
                if (song.singer != null) {
                    lblSinger.setText(TextUtil.capitalize(song.singer)
                            .replace("(Full Hd)", "(Full HD)")
                            .replace("(Dvd)", "(DVD)")
                            .replace("(Midi)", "(MIDI)")
                            .replace("(Mp3)", "(MP3)"));
                }

                // Entries outside the library id range need their own thumbUrl; without one, no
                // image is loaded for the row.
                String thumbUrl = null;
                if (song.songId < 0 || song.songId >= 1000000) {
                    if (KaraokeUtils.isEmpty(song.thumbUrl)) {
                        return view;
                    }
                    thumbUrl = song.thumbUrl;
                } else {
                    thumbUrl = ThisApplication.thumbnailUrlPrefix + song.songId;
                }
                imgThumbnail.loadImage(thumbUrl, true, false);
            }
            return view;
        }
    }

    /**
     * Holds the queue either as bare ids from setIds or as full entries from setItems, which also
     * derives the ids. The ids alone decide the count and the item ids.
     */
    public class QueueAdapter extends BaseAdapter {

        private int[] ids;
        private SongEntry[] items;

        public void setIds(int[] ids) {
            this.ids = ids;
            this.items = null;
            notifyDataSetChanged();
        }

        /**
         * A null or empty array leaves ids null, so the count becomes 0.
         */
        public void setItems(SongEntry[] items) {
            this.ids = null;
            this.items = items;
            if (items != null && items.length > 0) {
                ids = new int[items.length];
                for (int i = 0; i < items.length; i++) {
                    ids[i] = items[i].songId;
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            int count = 0;
            if (ids != null) {
                count = ids.length;
            }
            return count;
        }

        /**
         * Returns null in the setIds form; onItemClick checks for that.
         */
        @Override
        public Object getItem(int position) {
            if (items != null && items.length > 0) {
                return items[position];
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return ids[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflaterAndroid = getLayoutInflater();
            View view = layoutInflaterAndroid.inflate(R.layout.song_list_item, null);

            ThumbnailView imgThumbnail = (ThumbnailView) view.findViewById(R.id.imgThumbnail);
            TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
            TextView lblSinger = (TextView) view.findViewById(R.id.lblSinger);

            ThumbnailView thumbnailView = imgThumbnail;
            TextView textView = lblTitle;
            TextView lblSinger2 = lblSinger;

            // Ids of 1000000 and up are not in the library and are drawn from items, so this
            // branch needs the setItems form. Lower ids are looked up through JNI, like song list
            // rows.
            if (ids[position] >= 1000000) {

                SongEntry item = items[position];
                textView.setText(item.title.toUpperCase());
                lblSinger2.setText(TextUtil.capitalize(item.singer));
                textView.setTextColor(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.text_black));

                if (item.title.toLowerCase().contains("[soundcloud]")) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(
                            ThisApplication.soundcloudBytes, 0, ThisApplication.soundcloudBytes.length);

                    thumbnailView.setImageBitmap(bitmap);
                } else if (item.title.toLowerCase().contains("[mixcloud]")) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(
                            ThisApplication.mixcloudBytes, 0, ThisApplication.mixcloudBytes.length);

                    thumbnailView.setImageBitmap(bitmap);
                } else {
                    if (KaraokeUtils.isEmpty(item.thumbUrl)) {
                        return view;
                    }

                    thumbnailView.setTag(item.songId);
                    thumbnailView.loadImage(item.thumbUrl, true, true);
                }
            } else {
                int parsedId = JNI.getInstance().getIdBySongId(ids[position]);
                String title = JNI.getInstance().getTitleById(parsedId);
                String singer = JNI.getInstance().getSingerById(parsedId);

                Integer iId = ids[position];

                title = title.toUpperCase();
                singer = TextUtil.capitalize(singer)
                        .replace("(Full Hd)", "(Full HD)")
                        .replace("(Dvd)", "(DVD)")
                        .replace("(Midi)", "(MIDI)")
                        .replace("(Mp3)", "(MP3)");

                textView.setText(title);
                lblSinger2.setText(singer);
                // Favourite status is read by JNI index here, while the song list reads it by row
                // position.
                if (JNI.getInstance().isFavoriteById(parsedId)) {
                    textView.setTextColor(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
                } else {
                    textView.setTextColor(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.text_black));
                }

                int itemId = ids[position];
                if (!KaraokeUtils.isEmpty(ThisApplication.thumbnailUrlPrefix)) {
                    thumbnailView.setTag(parsedId);
                    thumbnailView.loadImage(ThisApplication.thumbnailUrlPrefix + itemId, true, true);
                }
            }

            return view;
        }
    }

    /**
     * Holds the suggestion strings. Rows show the KARAOKE prefix when the box starts with it,
     * matching what a click will put into the box.
     */
    public class SuggestionAdapter extends BaseAdapter {
        private List<String> suggestions;

        public void setSuggestions(List<String> suggestions) {
            this.suggestions = suggestions;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            int count = 0;
            if (suggestions != null) {
                count = suggestions.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return suggestions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater layoutInflaterAndroid = getLayoutInflater();
                view = layoutInflaterAndroid.inflate(R.layout.suggest_list_item_phone, null);
            }

            TextView lblText = (TextView) view.findViewById(R.id.lblText);

            String text = suggestions.get(position);
            String keyword = searchBox.getText().toString().toLowerCase();
            String sPrefix = "";
            if (keyword.startsWith("karaoke")) {
                sPrefix = "KARAOKE ";
            }
            lblText.setText(sPrefix + text);

            return view;
        }
    }

    /**
     * Resets both search flags and replaces any running discovery thread with a new one.
     */
    public void startServerDiscovery() {
        serverFound = false;
        scanning = false;

        if (discoveryThread != null) {
            discoveryThread.stopRunning();
            discoveryThread = null;
        }

        if (!serverFound && !scanning) {
            discoveryThread = new ServerDiscoveryThread();
            discoveryThread.start();
        }
    }

    /**
     * Probes the hosts of this device's subnet in a fixed priority order. Each probe runs on the
     * executor, and a host that answers while the state is still 0 becomes the connection.
     */
    public void scanForServer() {

        // A UDP reply has already chosen a host, so no scan is needed.
        if (serverFound) {
            return;
        }

        scanning = true;

        int lastConnectedId = KaraokeUtils.getIntPref(this, "key_last_connected_id");
        // The discovery address setting, when set, stands for this device's address
        String ip = KaraokeUtils.getStringPref(this, "key_discovery_address");
        // Without a configured address, the device's own IP supplies the first three parts.
        if (KaraokeUtils.isEmpty(ip)) ip = KaraokeUtils.getLocalIp();

        // Host parts to probe: the last connected one first, then 100-150, 2-99 and 151-254
        int[] addr = new int[254];
        int index = 0;

        // Entry 0 is the last connected host part when it lies between 2 and 254, followed by 1;
        // otherwise entry 0 is 1. The loops skip the last part so it is probed only once, and
        // exactly 254 entries are always written. For example, last part 120 gives 120, 1, then
        // 100 to 150 without 120, then 2 to 99 and 151 to 254.
        addr[index++] = 1;
        if (lastConnectedId > 1 && lastConnectedId < 255) {
            addr[0] = lastConnectedId;
            addr[index++] = 1;
        }

        for (int i = 100; i <= 150; i++) {
            if (i != lastConnectedId) {
                addr[index++] = i;
            }
        }

        for (int i = 2; i <= 99; i++) {
            if (i != lastConnectedId) {
                addr[index++] = i;
            }
        }

        for (int i = 151; i <= 254; i++) {
            if (i != lastConnectedId) {
                addr[index++] = i;
            }
        }

        for (int i = 0; i < addr.length; i++) {
            final String host = String.valueOf(addr[i]);
            // The prefix keeps everything up to and including the last dot, so a.b.c.d becomes
            // a.b.c. and the host part is appended.
            final String prefix = ip.substring(0, ip.lastIndexOf(".") + 1);

            Thread worker = new Thread(new Runnable() {

                @Override
                public void run() {
                    // The state check makes probes that start after a connection has begun skip
                    // their ping. On success the host part is remembered for the next scan, the
                    // thumbnail server on port 6768 of the same host is recorded, and a
                    // RemoteConnection to port 6789 is started with this handler.
                    if (connectionState == 0 && KaraokeUtils.pingHost(prefix + host, 6789, 2000)) {
                        try {

                            KaraokeUtils.setIntPref(MainActivity.this, "key_last_connected_id", Integer.parseInt(host));

                            ThisApplication.thumbnailUrlPrefix = "http://" + prefix + host + ":6768/";

                            handler.removeMessages(2);

                            connectionState = 1;
                            Message msg = handler.obtainMessage(10);
                            msg.sendToTarget();

                            ThisApplication.library = new RemoteConnection(InetAddress
                                    .getByName(prefix + host), 6789, handler);
                            ThisApplication.library.start();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
            worker.setPriority(Thread.MAX_PRIORITY);
            executor.execute(worker);
        }
    }

    /**
     * Broadcasts one discovery packet on port 1122 and listens on the same port for a player's
     * reply. stopRunning takes effect only between receives.
     */
    public class ServerDiscoveryThread extends Thread {

        public boolean running;

        DatagramSocket socket;

        public ServerDiscoveryThread() {
            running = true;
        }

        public void stopRunning() {
            running = false;
        }

        @Override
        public void run() {
            try {
                // Broadcast a discovery request and wait for a player to answer
                String discoveryAddress = KaraokeUtils.getStringPref(MainActivity.this, "key_discovery_address");
                // A configured discovery address replaces the broadcast address.
                InetAddress address = InetAddress.getByName(KaraokeUtils.isEmpty(discoveryAddress) ? "255.255.255.255" : discoveryAddress);
                byte[] data = "Smart Karaoke Remote PRO Android".getBytes();
                DatagramPacket sendPacket = new DatagramPacket(data, data.length, address, 1122);

                byte[] buffer = new byte[1024];
                DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);

                socket = new DatagramSocket(1122);
                socket.setBroadcast(true);
                // Each receive waits at most 800 ms. A timeout throws, and the catch ends the
                // loop, so the thread listens only until the first quiet gap.
                socket.setSoTimeout(800);

                socket.send(sendPacket);

                // Case 9 follows 2000 ms later to stop this thread and, if no connection has
                // started, run the subnet scan.
                handler.sendMessageDelayed(handler.obtainMessage(9), 2000);

                while (running) {

                    socket.receive(receivePacket);
                    String message = new String(receivePacket.getData(), 0, receivePacket.getLength());

                    // Packets that do not start with either expected reply prefix are ignored and
                    // listening continues.
                    if (!serverFound && !scanning) {
                        if (message.startsWith("Smart Karaoke Player") || message.startsWith("Waiting Smart Karaoke Player")) {
                            serverFound = true;

                            String host = receivePacket.getAddress().getHostAddress();
                            // The waiting prefix means the player is not ready yet and leads to
                            // the case 3 dialog with the wait message. The other prefix connects
                            // just as a scan hit does, remembering the last address part.
                            if (message.startsWith("Waiting Smart Karaoke Player")) {
                                handler.obtainMessage(3, 1, 0).sendToTarget();
                            } else {
                                Log.d("SMART_KARAOKE_REMOTE", "server found: " + host);
                                String ipOctet = host.substring(host.lastIndexOf('.') + 1);
                                KaraokeUtils.setIntPref(MainActivity.this, "key_last_connected_id", Integer.parseInt(ipOctet));

                                ThisApplication.thumbnailUrlPrefix = "http://" + host + ":6768/";

                                handler.removeMessages(2);

                                connectionState = 1;
                                Message msg = handler.obtainMessage(10);
                                msg.sendToTarget();

                                ThisApplication.library = new RemoteConnection(InetAddress.getByName(host), 6789, handler);
                                ThisApplication.library.start();
                            }
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
            } finally {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (Exception ex1) {
                }
            }
        }
    }

    /**
     * The request methods below each send one or more opcode bytes on a new thread. A failed send
     * is treated as a lost connection through onConnectionLost.
     */
    public void requestSearchHistory() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        ThisApplication.library.sendByte((byte) 87);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionLost();
                    }
                }
            }
        });
        thread.start();
    }

    public void requestQueueStatus() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        ThisApplication.library.sendByte((byte) 23);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionLost();
                    }
                }
            }
        });
        thread.start();
    }

    public void sendSongStatusRequest() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        ThisApplication.library.sendByte((byte) 27);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionLost();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * The JNI ping runs after the send even when the send failed.
     */
    public void requestLibraryInfo() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        ThisApplication.library.sendByte((byte) 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionLost();
                    }
                    JNI.getInstance().ping(MainActivity.this);
                }
            }
        });
        thread.start();
    }

    public void requestPlaylistInfo() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        ThisApplication.library.sendByte((byte) 39);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionLost();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Sends the four opcodes 80 to 83 one after another on a single thread.
     */
    public void requestSongDetails() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        ThisApplication.library.sendByte((byte) 80);
                        ThisApplication.library.sendByte((byte) 81);
                        ThisApplication.library.sendByte((byte) 82);
                        ThisApplication.library.sendByte((byte) 83);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionLost();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * The opcode and its argument are written under the library lock so a concurrent sender cannot
     * come between them. The byte cast keeps the low 8 bits, which covers the values 98 to 102
     * from showToneDialog.
     */
    public void sendTone(final int number) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        synchronized (ThisApplication.library) {
                            ThisApplication.library.sendByte((byte) 21);
                            ThisApplication.library.sendByte((byte) number);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionLost();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Camera-only capture, cropped to a square; the result reaches handleCropResult through
     * cropImageLauncher.
     */
    public void pickDocument() {
        CropImageOptions options = new CropImageOptions();
        options.imageSourceIncludeGallery = false;
        options.imageSourceIncludeCamera = true;
        options.aspectRatioX = 1;
        options.aspectRatioY = 1;
        options.fixAspectRatio = true;
        options.cropMenuCropButtonTitle = getString(R.string.send);

        com.canhub.cropper.CropImageContractOptions cropImageContractOptions = new com.canhub.cropper.CropImageContractOptions(null, options);
        cropImageLauncher.launch(cropImageContractOptions);
    }

    /**
     * Reads the whole file into memory, then sends opcode 22, the length and the bytes under the
     * library lock, and deletes the file afterwards. The file length is cast to int.
     */
    public void sendFile(final String path) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        File file = new File(path);
                        int size = (int) file.length();
                        byte[] fileBytes = new byte[size];
                        FileInputStream fis = new FileInputStream(file);
                        fis.read(fileBytes);
                        fis.close();

                        synchronized (ThisApplication.library) {
                            ThisApplication.library.sendByte((byte) 22);
                            ThisApplication.library.sendInt(size);
                            ThisApplication.library.sendBytes(fileBytes);
                        }

                        file.delete();

                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionLost();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Only a successful crop is sent; a cancelled or failed crop is ignored.
     */
    private void handleCropResult(CropImageView.CropResult result) {
        if (result.isSuccessful()) {
            String filePath = result.getUriFilePath(ThisApplication.getAppContext(), true);
            sendFile(filePath);
        }
    }

    /**
     * Opcode 8 and the mode byte are sent as one locked pair.
     */
    public void sendMicMode(final int mode) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        synchronized (ThisApplication.library) {
                            ThisApplication.library.sendByte((byte) 8);
                            ThisApplication.library.sendByte((byte) mode);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionLost();
                    }
                    JNI.getInstance().ping(MainActivity.this);
                }
            }
        });
        thread.start();
    }

    /**
     * Called from case 7 to take the server's value without sending anything back.
     */
    public void setMicState(int state) {
        micState = state;
    }

    /**
     * Play, pause, next and replay each send one opcode byte, then call JNI ping.
     */
    public void sendPlay() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        ThisApplication.library.sendByte((byte) 4);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionLost();
                    }
                    JNI.getInstance().ping(MainActivity.this);
                }
            }
        });
        thread.start();
    }

    public void sendPause() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        ThisApplication.library.sendByte((byte) 5);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionLost();
                    }
                    JNI.getInstance().ping(MainActivity.this);
                }
            }
        });
        thread.start();
    }

    public void sendNext() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        ThisApplication.library.sendByte((byte) 7);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionLost();
                    }
                    JNI.getInstance().ping(MainActivity.this);
                }
            }
        });
        thread.start();
    }

    /**
     * Same as pickDocument except that only the gallery is offered.
     */
    public void pickImage() {
        CropImageOptions options = new CropImageOptions();
        options.imageSourceIncludeGallery = true;
        options.imageSourceIncludeCamera = false;
        options.aspectRatioX = 1;
        options.aspectRatioY = 1;
        options.fixAspectRatio = true;
        options.cropMenuCropButtonTitle = getString(R.string.send);

        com.canhub.cropper.CropImageContractOptions cropImageContractOptions = new com.canhub.cropper.CropImageContractOptions(null, options);
        cropImageLauncher.launch(cropImageContractOptions);
    }

    public void sendReplay() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        ThisApplication.library.sendByte((byte) 20);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionLost();
                    }
                    JNI.getInstance().ping(MainActivity.this);
                }
            }
        });
        thread.start();
    }

    /**
     * Sends opcode 2 followed by the song id as an int. sendAddToQueueFirst differs only in using
     * opcode 3.
     */
    public void sendAddToQueue(final int songId) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        synchronized (ThisApplication.library) {
                            ThisApplication.library.sendByte((byte) 2);
                            ThisApplication.library.sendInt(songId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionLost();
                    }
                    JNI.getInstance().ping(MainActivity.this);
                }
            }
        });
        thread.start();
    }

    public void sendAddToQueueFirst(final int songId) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        synchronized (ThisApplication.library) {
                            ThisApplication.library.sendByte((byte) 3);
                            ThisApplication.library.sendInt(songId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionLost();
                    }
                    JNI.getInstance().ping(MainActivity.this);
                }
            }
        });
        thread.start();
    }

    /**
     * Sends the entry's toString text as UTF-8 with a length prefix. Failures here and in
     * sendYouTubeItem are only logged and not treated as a lost connection.
     */
    public void sendYouTubeItemFirst(final SongEntry item) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        synchronized (ThisApplication.library) {
                            ThisApplication.library.sendByte((byte) 66);
                            byte[] data = item.toString().getBytes("UTF-8");
                            ThisApplication.library.sendInt(data.length);
                            ThisApplication.library.sendBytes(data);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    public void sendYouTubeItem(final SongEntry item) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        synchronized (ThisApplication.library) {
                            ThisApplication.library.sendByte((byte) 65);
                            byte[] data = item.toString().getBytes("UTF-8");
                            ThisApplication.library.sendInt(data.length);
                            ThisApplication.library.sendBytes(data);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Queue edits address the row position taken from selectedPosition, sent as an int after the
     * opcode.
     */
    public void sendMoveUp(final int position) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        synchronized (ThisApplication.library) {
                            ThisApplication.library.sendByte((byte) 11);
                            ThisApplication.library.sendInt(position);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionLost();
                    }
                    JNI.getInstance().ping(MainActivity.this);
                }
            }
        });
        thread.start();
    }

    public void sendMoveToFirst(final int position) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        synchronized (ThisApplication.library) {
                            ThisApplication.library.sendByte((byte) 12);
                            ThisApplication.library.sendInt(position);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionLost();
                    }
                    JNI.getInstance().ping(MainActivity.this);
                }
            }
        });
        thread.start();
    }

    public void sendRemoveFromQueue(final int position) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        synchronized (ThisApplication.library) {
                            ThisApplication.library.sendByte((byte) 13);
                            ThisApplication.library.sendInt(position);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionLost();
                    }
                    JNI.getInstance().ping(MainActivity.this);
                }
            }
        });
        thread.start();
    }

    /**
     * Used both by the on-screen buttons and by the hardware keys in dispatchKeyEvent.
     */
    public void sendVolumeUp() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        ThisApplication.library.sendByte((byte) 16);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionLost();
                    }
                    JNI.getInstance().ping(MainActivity.this);
                }
            }
        });
        thread.start();
    }

    public void sendVolumeDown() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        ThisApplication.library.sendByte((byte) 17);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionLost();
                    }
                    JNI.getInstance().ping(MainActivity.this);
                }
            }
        });
        thread.start();
    }

    /**
     * The search text goes as UTF-8 with a byte-length prefix, so non-ASCII text gets its true
     * byte count. Failures are only logged.
     */
    public void sendSearch(final String text) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        synchronized (ThisApplication.library) {
                            ThisApplication.library.sendByte((byte) 62);
                            byte[] data = text.getBytes("UTF-8");
                            ThisApplication.library.sendInt(data.length);
                            ThisApplication.library.sendBytes(data);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * The position arrives already multiplied by 1000 in onStopTrackingTouch.
     */
    public void sendSeek(final int position) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        synchronized (ThisApplication.library) {
                            ThisApplication.library.sendByte((byte) 53);
                            ThisApplication.library.sendInt(position);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionLost();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * The passcode result goes back as a single byte: 85 for a match and 84 otherwise.
     */
    public void sendPasscodeOk() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        ThisApplication.library.sendByte((byte) 85);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionLost();
                    }
                }
            }
        });
        thread.start();
    }

    public void sendPasscodeWrong() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        ThisApplication.library.sendByte((byte) 84);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionLost();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Sends the display time, then the byte length and the text, all under the lock. getBytes
     * without a charset uses the platform default encoding.
     */
    public void sendMessageText(final String text, final int showTime) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (ThisApplication.library != null) {
                    try {
                        byte[] textBytes = text.getBytes();
                        synchronized (ThisApplication.library) {
                            ThisApplication.library.sendByte((byte) 18);
                            ThisApplication.library.sendInt(showTime);
                            ThisApplication.library.sendInt(textBytes.length);
                            ThisApplication.library.sendBytes(textBytes);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onConnectionLost();
                    }
                }
            }
        });
        thread.start();
    }
}
