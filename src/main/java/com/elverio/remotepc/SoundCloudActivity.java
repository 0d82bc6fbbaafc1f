/*
 * Searches SoundCloud tracks through the remote connection and lets the user play or download one.
 * onCreate applies the saved language, registers the handler with ThisApplication.library as its
 * third handler, then calls loadSongs. loadSongs either reuses ThisApplication.soundCloudTracks or
 * sends a default query. A list delivered as message 36 refills the songs list shown by
 * SoundCloudAdapter and may become the cache. Search, play and download requests are written on
 * worker threads under the library lock, and leaving the screen clears the handler before
 * finishing.
 */
package com.elverio.remotepc;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.kaopiz.kprogresshud.KProgressHUD;

import util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.karaoke.KaraokeUtils;
import app.karaoke.RemoteConnection;
import app.karaoke.SongEntry;
import app.karaoke.YoutubeSongMenuDialog;

public class SoundCloudActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener, TextView.OnEditorActionListener,
                   TextWatcher, View.OnClickListener, View.OnTouchListener
{
    /**
     * Created while the activity is built, so it runs on the main looper. It also receives message
     * 3 from the failure path of sendSearchQuery, which closes the screen.
     */
    private Handler     handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Leave the screen
                case 3:
                {
                    closeSession();
                    break;
                }

                // Track list received
                case 36:
                {
                    if (progressHud != null && progressHud.isShowing())
                        progressHud.dismiss();

                    // Cleared before the checks, so a missing or empty result empties the list.
                    songs.clear();

                    if (msg.obj != null)
                    {
                        SongEntry[] songArr = (SongEntry[]) msg.obj;

                        if (songArr != null && songArr.length > 0)
                        {
                            // Only the first non-empty list that arrives while the cache is null
                            // is kept. Later searches do not replace what loadSongs restores on
                            // the next visit.
                            if (ThisApplication.soundCloudTracks == null)
                                ThisApplication.soundCloudTracks = songArr;

                            for (int i = 0; i < songArr.length; i++)
                            {
                                songs.add(songArr[i]);
                            }
                        }
                    }

                    adapter.notifyDataSetChanged();

                    if (songListView.getCount() > 0)
                        songListView.setSelection(0);

                    break;
                }
            }
        }
    };

    private EditText        searchEditText;
    private ImageButton     clearButton, searchButton;
    /**
     * Shown by loadSongs and searchSongs while a query is pending. It is dismissed when a list
     * arrives or when the search text is emptied.
     */
    private  KProgressHUD progressHud;
    private ListView        songListView;
    private InputMethodManager  inputMethodManager;
    private List<SongEntry> songs;
    private SoundCloudAdapter   adapter;
    private YoutubeSongMenuDialog   songDialog;
    private MenuItem        nextMenuItem, playPauseMenuItem;
    /**
     * Set on a row tap and read by the play and download buttons.
     */
    private SongEntry       selectedSong;

    private void exitScreen()
    {
        closeSession();
    }

    private void initDialog()
    {
        songDialog = new YoutubeSongMenuDialog(this);
        songDialog.setCancelable(true);
        songDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Unregisters the handler so lists arriving later do not reach this finished activity.
     */
    private void closeSession()
    {
        ThisApplication.library.setThirdHandler(null);

        finish();
    }

    /**
     * With no cache, it shows the spinner and sends the query nonstop. Otherwise it copies the
     * cached array into songs without contacting the remote side.
     */
    private void loadSongs()
    {
        if (ThisApplication.soundCloudTracks == null)
        {
            progressHud.show();
            sendSearchQuery("nonstop");
        }

        else
        {
            songs.clear();

            for (int i = 0; i < ThisApplication.soundCloudTracks.length; i++)
            {
                songs.add(ThisApplication.soundCloudTracks[i]);
            }

            adapter.notifyDataSetChanged();
        }
    }

    private void hideKeyboard()
    {
        inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    /**
     * The spinner is shown before the query is sent so it covers the wait for the handler to
     * receive a list.
     */
    private void searchSongs()
    {
        progressHud.show();
        sendSearchQuery(searchEditText.getText().toString());
    }

    private void showKeyboard()
    {
        inputMethodManager.showSoftInput(searchEditText, 0);
    }

    @Override
    public void afterTextChanged(Editable s)
    {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    /**
     * The frame is command byte 75, then the UTF-8 byte length of song.toString(), then those
     * bytes. All three writes happen under the library lock so no other locked sender can
     * interleave.
     */
    public void sendPlayCommand(final SongEntry song)
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                if (ThisApplication.library != null)
                {
                    try
                    {
                        synchronized (ThisApplication.library)
                        {
                            ThisApplication.library.sendByte((byte) 75);

                            byte[] msg = song.toString().getBytes("UTF-8");

                            ThisApplication.library.sendInt(msg.length);
                            ThisApplication.library.sendBytes(msg);
                        }
                    }

                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        });

        thread.start();
    }

    /**
     * Identical to sendPlayCommand except for command byte 74.
     */
    public void sendDownloadCommand(final SongEntry song)
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                if (ThisApplication.library != null)
                {
                    try
                    {
                        synchronized (ThisApplication.library)
                        {
                            ThisApplication.library.sendByte((byte) 74);

                            byte[] msg = song.toString().getBytes("UTF-8");

                            ThisApplication.library.sendInt(msg.length);
                            ThisApplication.library.sendBytes(msg);
                        }
                    }

                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        });

        thread.start();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            // Clearing the search text falls through to showing the keyboard
            case R.id.btnDelete:
            {
                if (searchEditText.getText().length() > 0)
                {
                    // setText fires onTextChanged, which dismisses the spinner once the field is
                    // empty.
                    searchEditText.setText("");
                }

            }

            case R.id.btnSearch:
            {
                // The search button only raises the keyboard. The query itself is sent from
                // onEditorAction.
                showKeyboard();

                break;
            }

            case R.id.btnRes1st:
            {
                // Both result buttons close the menu first, then act on selectedSong.
                songDialog.dismiss();
                sendPlayCommand(selectedSong);
                break;
            }

            case R.id.btnRes:
            {
                songDialog.dismiss();
                sendDownloadCommand(selectedSong);
                break;
            }
        }
    }

    /**
     * Writes the saved language back into the resources on every configuration change, using the
     * same mapping as onCreate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        int appLanguage = 0;
        appLanguage = KaraokeUtils.getIntPref(this, "key_language");

        DisplayMetrics dm;
        Resources res;
        Configuration conf;

        String curLang = "";

        if (appLanguage == 2)
        {
            curLang = "km";
        }

        else if (appLanguage == 1)
        {
            curLang = "en";
        }

        dm = getResources().getDisplayMetrics();
        conf = getResources().getConfiguration();
        conf.locale = new Locale(curLang);

        res = getResources();
        res.updateConfiguration(conf, dm);

        newConfig.locale = null;
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        int appLanguage = 0;
        appLanguage = KaraokeUtils.getIntPref(this, "key_language");

        DisplayMetrics dm;
        Resources res;
        Configuration conf;

        String curLang = "";

        if (appLanguage == 2)
        {
            curLang = "km";
        }

        else if (appLanguage == 1)
        {
            curLang = "en";
        }

        dm = getResources().getDisplayMetrics();
        conf = getResources().getConfiguration();
        // Set before super.onCreate and setContentView so the layout and strings load in the
        // chosen language.
        conf.locale = new Locale(curLang);

        res = getResources();
        res.updateConfiguration(conf, dm);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soundcloud);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        songs = new ArrayList<SongEntry>();
        setTitle("SoundCloud");
        searchEditText = (EditText) findViewById(R.id.txtSearch);
        searchEditText.addTextChangedListener(this);
        searchEditText.setOnEditorActionListener(this);
        clearButton = (ImageButton) findViewById(R.id.btnDelete);
        searchButton = (ImageButton) findViewById(R.id.btnSearch);
        clearButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        progressHud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        songListView = (ListView) findViewById(R.id.lvSongList);
        adapter = new SoundCloudAdapter();
        songListView.setAdapter(adapter);
        songListView.setOnItemClickListener(this);
        // Touching the list hides the keyboard.
        songListView.setOnTouchListener(this);
        initDialog();
        // Registered before loadSongs so a reply to the default query has a receiver.
        ThisApplication.library.setThirdHandler(handler);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        loadSongs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_youtube, menu);

        playPauseMenuItem = menu.findItem(R.id.btnPlayPause);
        nextMenuItem = menu.findItem(R.id.btnNext);

        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Search, Go and Done all run a search and consume the action. Any other action returns
        // false so the default handling still runs.
        switch (actionId)
        {
            case EditorInfo.IME_ACTION_SEARCH:
            case EditorInfo.IME_ACTION_GO:
            case EditorInfo.IME_ACTION_DONE:
            {
                searchSongs();

                return true;
            }

            default:
            {
                return false;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        selectedSong = songs.get(position);

        if (selectedSong != null)
        {
            // The dialog title is the title and singer joined by " - " and upper-cased.
            songDialog.setTitle((selectedSong.title + " - " + selectedSong.singer).toUpperCase());
            songDialog.setViews(1000000);
            songDialog.show();
        }
    }

    @Override
    public void onBackPressed()
    {
        // the back key leaves the way the home button does, so the handler is cleared
        exitScreen();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.btnNext:
            {
                if (ThisApplication.library != null)
                    ThisApplication.library.requestNext();

                break;
            }

            case R.id.btnPlayPause:
            {
                if (ThisApplication.library != null)
                    ThisApplication.library.requestPlayPause();

                break;
            }

            case android.R.id.home:
            {
                exitScreen();

                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // An emptied field dismisses the spinner, but a request already sent is not withdrawn.
        if (searchEditText.getText().length() <= 0)
        {
            progressHud.dismiss();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Returns false so the list still gets the touch for scrolling and item clicks.
        hideKeyboard();

        return false;
    }

    /**
     * The frame is command byte 72 followed by the UTF-8 length and bytes of query. For example,
     * nonstop is 7 bytes, so it is sent as 72, 7 and the 7 bytes.
     */
    public void sendSearchQuery(final String query)
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                if (ThisApplication.library != null)
                {
                    try
                    {
                        synchronized (ThisApplication.library)
                        {
                            ThisApplication.library.sendByte((byte) 72);

                            byte[] msg = query.getBytes("UTF-8");

                            ThisApplication.library.sendInt(msg.length);
                            ThisApplication.library.sendBytes(msg);
                        }
                    }

                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        // no reply will come: leave the screen, as a lost connection does
                        handler.sendEmptyMessage(3);
                    }
                }
            }
        });

        thread.start();
    }

    /**
     * Reads the outer songs list directly, so every change to songs needs a notifyDataSetChanged
     * call.
     */
    public class SoundCloudAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            if (songs != null)
                return songs.size();

            else
                return 0;
        }

        @Override
        public Object getItem(int position)
        {
            return songs.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return songs.get(position).songId;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            if (view == null)
            {
                view = getLayoutInflater().inflate(R.layout.soundcloud_list_item, null);
            }

            SongEntry song = songs.get(position);
            TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
            TextView lblDuration = (TextView) view.findViewById(R.id.lblDuration);
            // Entries marked with -2 are highlighted
            int downloaded = (song.songId == -2) ? R.color.colorPrimary : R.color.text_black;

            // The colour is set on every bind so a recycled row does not keep the highlight of the
            // entry it showed before.
            lblTitle.setTextColor(ContextCompat.getColor(SoundCloudActivity.this, downloaded));

            if (song.title != null)
                lblTitle.setText(song.title.replace("[SoundCloud] ", "").toUpperCase());

            if (song.singer != null)
                lblDuration.setText(TextUtil.capitalize(song.singer));

            return view;
        }
    }
}
