/*
 * Lists recordings held on the remote side and lets the user play, download or delete one.
 * onCreate applies the saved language, registers the activity's handler with
 * ThisApplication.library as its fifth handler, and sends a list request on a worker thread. A
 * list delivered to the handler as message 41 refills the shared songs list that SongAdapter
 * renders. Tapping a row stores selectedSong and opens a RecordListMenu, and onClick maps the
 * btnPlay, btnDownload and btnDelete ids to the play command, DownloadTask and the delete
 * confirmation. Leaving by back or home clears the handler before finishing.
 */
package com.elverio.remotepc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.elverio.remotepc.image.ThumbnailView;

import util.TextUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.karaoke.KaraokeUtils;
import app.karaoke.RecordListMenu;
import app.karaoke.RemoteConnection;
import app.karaoke.SongEntry;

public class RecordListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener
{
    /**
     * The activity is built on the main thread, so this handler runs on the main looper and can
     * touch songs and the views directly. It is handed to ThisApplication.library in onCreate,
     * removed in closeSession, and reacts only to message codes 3 and 41.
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

                // Record list received
                case 41:
                {
                    if (progressHud != null && progressHud.isShowing())
                        progressHud.dismiss();

                    // The list is cleared before the null checks, so a message with no array or an
                    // empty array leaves the screen with no rows rather than the previous ones.
                    songs.clear();

                    if (msg.obj != null)
                    {
                        // msg.obj must be a SongEntry array, because this cast runs on the main
                        // thread with no type check.
                        SongEntry[] songArr = (SongEntry[]) msg.obj;

                        if (songArr != null && songArr.length > 0)
                        {
                            for (int i = 0; i < songArr.length; i++)
                            {
                                songs.add(songArr[i]);
                            }
                        }
                    }

                    // Notifying once after the whole refill makes the ListView re-query getCount
                    // and getView for the new contents.
                    adapter.notifyDataSetChanged();

                    // Each new list scrolls back to the top. The step is skipped when the list is
                    // empty because there is no row 0.
                    if (songListView.getCount() > 0)
                        songListView.setSelection(0);

                    break;
                }
            }
        }
    };
    /**
     * Built in onCreate. This screen only dismisses it, and only while it is showing.
     */
    private  KProgressHUD progressHud;
    private ListView    songListView;
    /**
     * Backing list for SongAdapter. It is changed only on the main thread, by the handler and by
     * the delete confirmation, so it needs no lock.
     */
    private List<SongEntry> songs;
    private SongAdapter adapter;
    private RecordListMenu       songDialog;
    /**
     * The entry last tapped in the list. The menu buttons and both download result dialogs act on
     * it rather than on a list position.
     */
    private SongEntry           selectedSong;
    private MenuItem    nextMenuItem;

    private void exitScreen()
    {
        closeSession();
    }

    /**
     * Asks before deleting. On OK the delete command is sent and the entry is removed locally at
     * once, without waiting for any reply from the remote side. Cancel only closes the dialog.
     */
    private void confirmDelete(final SongEntry song)
    {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.record_delete);
        builder.setMessage(R.string.record_delete_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                if (song != null)
                {
                    sendDeleteCommand(song);

                    // remove(Object) drops the first entry equal to song, and the notify that
                    // follows redraws the list without it.
                    songs.remove(song);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });

        androidx.appcompat.app.AlertDialog box = builder.create();
        box.show();
    }

    /**
     * Built once in onCreate and reused for every row tap. It can be closed with the back key or
     * by touching outside it.
     */
    private void initDialog()
    {
        songDialog = new RecordListMenu(this);
        songDialog.setCancelable(true);
        songDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Runs on a new thread because the connection writes may block. The frame is command byte 51,
     * then the byte length of the UTF-8 form of song.toString(), then those bytes. For example, a
     * 12-byte string is sent as 51, 12 and the 12 bytes.
     */
    private void sendDeleteCommand(final SongEntry song)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (ThisApplication.library != null)
                {
                    try
                    {
                        // Holding the library's monitor keeps the three writes of this command
                        // together against other senders that lock the same object, such as the
                        // play command.
                        synchronized (ThisApplication.library)
                        {
                            ThisApplication.library.sendByte((byte) 51);

                            byte[] msg = song.toString().getBytes("UTF-8");

                            ThisApplication.library.sendInt(msg.length);
                            ThisApplication.library.sendBytes(msg);
                        }
                    }

                    catch (Exception ex)
                    {
                        // A failed write is only logged. Nothing is reported to the UI.
                        ex.printStackTrace();
                    }
                }
            }
        });

        thread.start();
    }

    /**
     * AsyncTask runs onPreExecute on the main thread, doInBackground on a background thread, then
     * onPostExecute back on the main thread.
     */
    private void startDownload(SongEntry song)
    {
        DownloadTask dl = new DownloadTask();
        dl.execute(song);
    }

    private void closeSession()
    {
        // Clearing the handler first stops messages from reaching this activity after it finishes.
        ThisApplication.library.setFifthHandler(null);

        finish();
    }

    /**
     * Uses the same framing and locking as sendDeleteCommand, but with command byte 49.
     */
    private void sendPlayCommand(final SongEntry song)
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
                            ThisApplication.library.sendByte((byte) 49);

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
        // Each menu action dismisses songDialog first so it does not stay over the next dialog,
        // then acts on selectedSong.
        switch (view.getId())
        {
            case R.id.btnPlay:
            {
                songDialog.dismiss();
                sendPlayCommand(selectedSong);

                break;
            }

            case R.id.btnDownload:
            {
                songDialog.dismiss();
                startDownload(selectedSong);

                break;
            }

            case R.id.btnDelete:
            {
                songDialog.dismiss();
                confirmDelete(selectedSong);

                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The language preference maps 2 to km and 1 to en. Any other value leaves curLang empty.
        int appLanguage = 0;
        appLanguage = KaraokeUtils.getIntPref(this, "key_language");
        DisplayMetrics dm;
        Resources res;
        Configuration conf;

        dm = getResources().getDisplayMetrics();
        conf = getResources().getConfiguration();
        String curLang = "";

        if (appLanguage == 2)
        {
            curLang = "km";
        }

        else if (appLanguage == 1)
        {
            curLang = "en";
        }

        // The locale is written into the resources before super.onCreate and setContentView, so
        // the inflated layout and later getString calls use the chosen language.
        conf.locale = new Locale(curLang);

        res = getResources();
        res.updateConfiguration(conf, dm);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // songs must exist before the adapter is attached and before the handler can deliver a
        // list.
        songs = new ArrayList<SongEntry>();
        setTitle(getResources().getString(R.string.record_list));
        progressHud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        songListView = (ListView) findViewById(R.id.lvSongList);
        adapter = new SongAdapter();
        songListView.setAdapter(adapter);
        songListView.setOnItemClickListener(this);
        initDialog();
        // The handler is registered before the request goes out, so a reply has a receiver.
        ThisApplication.library.setFifthHandler(handler);
        requestSongList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_record_list, menu);

        nextMenuItem = menu.findItem(R.id.btnNext);

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The tapped entry is kept in selectedSong for the menu's button handlers.
        selectedSong = songs.get(position);

        if (selectedSong != null)
        {
            songDialog.setThumbUrl(selectedSong.thumbUrl);
            // The menu title is the full raw title in upper case, not split the way getView splits
            // it for the row.
            songDialog.setTitle(selectedSong.title.toUpperCase());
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

        // Both handled ids still reach the superclass call, and its result is what gets returned.
        switch (id)
        {
            case R.id.btnNext:
            {
                if (ThisApplication.library != null)
                    ThisApplication.library.requestNext();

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

    /**
     * Sends the single command byte 50 with no payload. Unlike the other senders, this write is
     * made outside the library lock.
     */
    void requestSongList()
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (ThisApplication.library != null)
                {
                    try { ThisApplication.library.sendByte((byte) 50); }
                    catch (Exception ex) { ex.printStackTrace(); }
                }
            }
        });

        thread.start();
    }

    /**
     * Reads the outer songs list directly and keeps no copy, so every change to songs needs a
     * notifyDataSetChanged call.
     */
    public class SongAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // Returns 0 while songs has not been assigned.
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
            // The row id is the songId field, which the download result dialogs overwrite with
            // -2.
            return songs.get(position).songId;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            // Reuses the row view when the ListView passes one, and inflates song_list_item only
            // for a new row.
            if (view == null)
            {
                view = getLayoutInflater().inflate(R.layout.song_list_item, null);
            }

            SongEntry song = songs.get(position);
            ThumbnailView thumbnailView = (ThumbnailView) view.findViewById(R.id.imgThumbnail);
            TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
            TextView lblSinger = (TextView) view.findViewById(R.id.lblSinger);
            String title = "";
            String singer = "";

            // A null title shows as an empty line. A title of 20 characters or fewer is shown
            // unchanged, with an empty second line.
            title = song.title != null ? song.title : "";

            // Long names carry a 16-character suffix that is shown on the second line
            if (song.title != null && song.title.length() > 20)
            {
                // For example, a 30-character title gives characters 0 to 12 in upper case as the
                // first line, skips character 13, and uses the last 16 characters, capitalized, as
                // the second line.
                title = song.title.substring(0, song.title.length() - 17).toUpperCase();
                singer = TextUtil.capitalize(song.title.substring(song.title.length() - 16));
            }

            lblTitle.setText(title);
            lblSinger.setText(singer);

            // An image is requested only when thumbUrl is non-empty.
            if (!KaraokeUtils.isEmpty(song.thumbUrl))
            {
                thumbnailView.loadImage(song.thumbUrl, true, true);
            }

            return view;
        }
    }

    /**
     * Downloads the selected recording into the SKPLAYER_STUDIO folder and reports progress in a
     * ProgressDialog. onPreExecute must set title and create the folder before doInBackground uses
     * them.
     */
    public class DownloadTask extends AsyncTask<SongEntry, String, Boolean>
    {
        private ProgressDialog  progressDialog;
        /**
         * title holds the localized downloading label set in onPreExecute. filePath is set in
         * doInBackground and read again in onPostExecute to build the media scan intent.
         */
        private String          title, filePath;

        @Override
        protected Boolean doInBackground(SongEntry... params)
        {
            Boolean result = true;
            // The file name is taken from the entry's title field.
            filePath = KaraokeUtils.getStorageDir(ThisApplication.getAppContext()).getAbsolutePath() + "/SKPLAYER_STUDIO/" + params[0].title + ".mp4";

            try
            {
                File folder = new File(KaraokeUtils.getStorageDir(ThisApplication.getAppContext()).getAbsolutePath() + "/SKPLAYER_STUDIO");
                File target = new File(filePath);

                // Compares canonical paths, so a title containing separators or .. that resolves
                // outside the folder makes the task return false before any connection is opened.
                if (!target.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator))
                {
                    return false;
                }

                final byte data[] = new byte[8912];
                // The recording sits next to its thumbnail under the same name
                URL url = new URL(params[0].thumbUrl.replace(".jpg", ".mp4"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // Any status other than 200 counts as a failure, and no file is opened.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    int count = 0;
                    int progress = 0;
                    int prevProgress = 0;
                    int fileLength = conn.getContentLength();
                    InputStream input = conn.getInputStream();
                    BufferedInputStream bins = new BufferedInputStream(input);
                    BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(filePath));

                    while ((count = input.read(data)) != -1)
                    {
                        progress += count;
                        output.write(data, 0, count);

                        // The percentage of the Content-Length received so far, so 45,000 of
                        // 90,000 bytes gives 50. A message is published only when the whole
                        // percent rises, which means at most one update per percent.
                        final int v = (int) ((progress * 100.0f) / fileLength);

                        if (v > prevProgress)
                        {
                            prevProgress = v;
                            publishProgress(title + " " + v + "%");
                        }
                    }

                    // Flushing before close pushes the buffered bytes into the file before
                    // onPostExecute asks the scanner to read it.
                    output.flush();
                    output.close();
                    bins.close();
                }

                else
                {
                    result = false;
                }
            }

            catch (Exception ex)
            {
                ex.printStackTrace();
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            AlertDialog.Builder builder;

            // The progress dialog is closed on both success and failure.
            progressDialog.dismiss();

            if (result)
            {
                File file = new File(filePath);

                // Asks the media scanner to index the new file so media apps can list it.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                builder = new AlertDialog.Builder(RecordListActivity.this);
                builder.setCancelable(true);
                builder.setTitle(R.string.download_record_success);
                builder.setMessage(RecordListActivity.this.getString(R.string.download_record_success_message));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Marks the selected entry with songId -2 and redraws the list. The
                        // failure dialog below does the same.
                        selectedSong.songId = -2;
                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
            }

            else
            {
                builder = new AlertDialog.Builder(RecordListActivity.this);
                builder.setCancelable(true);
                builder.setTitle(R.string.download);
                builder.setMessage(RecordListActivity.this.getString(R.string.download_record_error));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        selectedSong.songId = -2;
                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
            }

            AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }

        /**
         * Runs on the main thread for each publishProgress call. update[0] is the downloading
         * label followed by the percent, for example the label and 50%.
         */
        @Override
        protected void onProgressUpdate(String... update)
        {
            progressDialog.setMessage(update[0]);
        }

        @Override
        protected void onPreExecute()
        {
            File folder = new File(KaraokeUtils.getStorageDir(ThisApplication.getAppContext()).getAbsolutePath() + "/SKPLAYER_STUDIO");

            // mkdir creates only this last directory level, so the storage directory itself must
            // already exist.
            if (!folder.exists())
            {
                folder.mkdir();
            }

            title = RecordListActivity.this.getString(R.string.downloading);
            progressDialog = new ProgressDialog(RecordListActivity.this);
            progressDialog.setTitle(R.string.youtube_download);
            progressDialog.setMessage(title);
            progressDialog.setCanceledOnTouchOutside(false);
            // The user cannot dismiss this dialog, so it stays until onPostExecute closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
