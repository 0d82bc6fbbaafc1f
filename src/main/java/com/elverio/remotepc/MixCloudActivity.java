/*
 * Shows a searchable list of tracks that come over the app-wide remote connection
 * ThisApplication.library, and lets the user queue a chosen track back to it. A search sends
 * opcode 77 with the query on a background thread. The reply arrives on this screen's handler as
 * message 39 carrying a SongEntry array, which fills the list, while message 3 closes the screen.
 * The handler is registered with setFourthHandler before the first query and is unregistered when
 * the screen closes through back, home or message 3. The first non-empty result is cached in
 * ThisApplication.mixCloudTracks, so a reopened screen shows it without querying again.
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

import com.kaopiz.kprogresshud.KProgressHUD;

import util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.karaoke.KaraokeUtils;
import app.karaoke.RemoteConnection;
import app.karaoke.SongEntry;
import app.karaoke.YoutubeSongMenuDialog;

public class MixCloudActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
		TextView.OnEditorActionListener, TextWatcher, View.OnClickListener, View.OnTouchListener {
	
	private ListView listView;
	private SongAdapter adapter;
	private ImageButton deleteButton;
	private ImageButton searchButton;
	private EditText searchEditText;
	private List<SongEntry> songs;
	private KProgressHUD progressHud;
	private YoutubeSongMenuDialog dialog;
	/**
	 * Set by onItemClick and read by the queue buttons, so it is the track the open dialog was
	 * shown for.
	 */
	private SongEntry selectedSong;
	private InputMethodManager inputMethodManager;
	private MenuItem playPauseItem;
	private MenuItem nextItem;
	
	private void exitScreen() {
		clearHandlerAndFinish();
	}
	
	private void initDialog() {
		dialog = new YoutubeSongMenuDialog(this);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
	}
	
	/**
	 * Back, home and message 3 all end here; the handler is detached from the connection before
	 * the activity finishes.
	 */
	private void clearHandlerAndFinish() {
		ThisApplication.library.setFourthHandler(null);
		finish();
	}
	
	/**
	 * Uses the cached tracks when present, copying them into songs; otherwise it shows the spinner
	 * and sends the query nonstop, whose reply comes back later as message 39.
	 */
	private void loadSongList() {
		if (ThisApplication.mixCloudTracks != null) {
			songs.clear();
			for (int i = 0; i < ThisApplication.mixCloudTracks.length; i++) {
				songs.add(ThisApplication.mixCloudTracks[i]);
			}
			adapter.notifyDataSetChanged();
		} else {
			progressHud.show();
			sendSearchQuery("nonstop");
		}
	}
	
	private void hideKeyboard() {
		this.inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	}

	private void searchSongs() {
		progressHud.show();
		sendSearchQuery(searchEditText.getText().toString());
	}
	
	private void showKeyboard() {
		this.inputMethodManager.showSoftInput(searchEditText, 0);
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Created during activity construction, so it runs on that thread, and list and adapter
	 * updates from replies happen there rather than on the sender threads.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Search results: songs is cleared even when obj is null or empty, so a failed or
			// empty search shows an empty list rather than the old one.
			case 39:
				if (progressHud != null && progressHud.isShowing()) {
					progressHud.dismiss();
				}
				songs.clear();
				if (msg.obj != null) {
					SongEntry[] tracks = (SongEntry[]) msg.obj;
					if (tracks != null && tracks.length > 0) {
						// Only the first non-empty result is cached; later searches replace the
						// list on screen but not the cache, so reopening shows that first result
						// again.
						if (ThisApplication.mixCloudTracks == null) {
							ThisApplication.mixCloudTracks = tracks;
						}
						for (int i = 0; i < tracks.length; i++) {
							songs.add(tracks[i]);
						}
					}
				}
				adapter.notifyDataSetChanged();
				if (listView.getCount() > 0) {// first song
					listView.setSelection(0);
				}
				break;
			// Closes the screen; sendSearchQuery posts this when a send throws.
			case 3:
				clearHandlerAndFinish();
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Differs from sendSong only in the opcode, 79 here versus 78; in both, the payload is the
	 * song's toString text as UTF-8.
	 */
	public void sendSongFirst(final SongEntry song) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				RemoteConnection connection = ThisApplication.library;
				if (connection != null) {
					try {
						// Locking the shared connection keeps opcode, length and bytes together
						// when other threads that lock the same object also write.
						synchronized (connection) {
							connection.sendByte((byte) 79);
							byte data[] = song.toString().getBytes("UTF-8");
							ThisApplication.library.sendInt(data.length);
							ThisApplication.library.sendBytes(data);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		t.start();
	}
	
	public void sendSong(final SongEntry song) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				RemoteConnection connection = ThisApplication.library;
				if (connection != null) {
					try {
						synchronized (connection) {
							connection.sendByte((byte) 78);
							byte data[] = song.toString().getBytes("UTF-8");
							ThisApplication.library.sendInt(data.length);
							ThisApplication.library.sendBytes(data);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		t.start();
	}
	
	/**
	 * btnRes1st and btnRes dismiss the dialog and send selectedSong with opcode 79 or 78;
	 * btnSearch does not start a search but only raises the keyboard, and btnDelete also empties
	 * the box first.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnRes1st:
				dialog.dismiss();
				sendSongFirst(selectedSong);
				break;
			case R.id.btnRes:
				dialog.dismiss();
				sendSong(selectedSong);
				break;
			case R.id.btnSearch:
			case R.id.btnDelete:
				if (v.getId() == R.id.btnDelete) {
					if (searchEditText.getText().length() > 0) {
						searchEditText.setText("");
					}
				}
				showKeyboard();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Reapplies the language from the key_language pref (2 gives km, 1 gives en, any other value
	 * leaves the tag empty), so the resources keep the chosen locale after a configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConf) {
		int language = KaraokeUtils.getIntPref(this, "key_language");
		String lang = "";
		if (language == 2) {
			lang = "km";
		} else if (language == 1) {
			lang = "en";
		}
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		android.content.res.Configuration conf = res.getConfiguration();
		conf.locale = new Locale(lang);
		res.updateConfiguration(conf, dm);
		newConf.locale = null;
		super.onConfigurationChanged(newConf);
	}
	
	/**
	 * The locale is applied to the resources before setContentView, so the layout inflates with
	 * strings for the chosen language.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int language = KaraokeUtils.getIntPref(this, "key_language");
		
		Resources res = this.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		android.content.res.Configuration conf = res.getConfiguration();
		String lang = "";
		if (language == 2) {
			lang = "km";
		} else if (language == 1) {
			lang = "en";
		}
		conf.locale = new Locale(lang);
		res.updateConfiguration(conf, dm);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mixcloud);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		songs = new ArrayList<SongEntry>();
		setTitle("MixCloud");
		searchEditText = (EditText) findViewById(R.id.txtSearch);
		searchEditText.addTextChangedListener(this);
		searchEditText.setOnEditorActionListener(this);
		deleteButton = (ImageButton) findViewById(R.id.btnDelete);
		searchButton = (ImageButton) findViewById(R.id.btnSearch);
		deleteButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		progressHud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
		listView = (ListView) findViewById(R.id.lvSongList);
		adapter = new SongAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnTouchListener(this);
		initDialog();
		// Registration comes after songs, adapter and progressHud exist and before loadSongList,
		// so the reply to the first query finds everything it touches.
		ThisApplication.library.setFourthHandler(handler);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		loadSongList();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_youtube, menu);
		playPauseItem = menu.findItem(R.id.btnPlayPause);
		nextItem = menu.findItem(R.id.btnNext);
		return true;
	}
	
	/**
	 * Search, go and done keys all run the search; returning false for other keys lets the editor
	 * handle them normally.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO
				|| actionId == EditorInfo.IME_ACTION_DONE) {
			searchSongs();
			handled = true;
		}
		return handled;
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
	        long arg3) {
		selectedSong = songs.get(position);
		if (selectedSong != null) {
			// The dialog title is "title - singer" in upper case.
			dialog.setTitle((selectedSong.title + " - " + selectedSong.singer).toUpperCase());
			dialog.setViews(1000000);
			dialog.show();
		}
	}

	@Override
	public void onBackPressed() {
		// the back key leaves the way the home button does, so the handler is cleared
		exitScreen();
	}

	/**
	 * Next and play/pause are forwarded to the connection only when it exists; the item is still
	 * passed to the superclass in every case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.btnNext:
				if (ThisApplication.library != null) {
					ThisApplication.library.requestNext();
				}
				break;
			case R.id.btnPlayPause:
				if (ThisApplication.library != null) {
					ThisApplication.library.requestPlayPause();
				}
				break;
			case android.R.id.home:
				exitScreen();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Emptying the box hides a spinner left from a search still in progress; the list stays as it
	 * is.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (searchEditText.getText().length() <= 0) {
			progressHud.dismiss();
		}
	}

	/**
	 * Returning false hides the keyboard without consuming the touch, so the list still scrolls
	 * and reports item clicks.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		hideKeyboard();
		return false;
	}
	
	public class SongAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return songs != null ? songs.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return songs.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the track's songId as the row id instead of the position.
			return songs.get(position).songId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they come, and only their two labels are set.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.soundcloud_list_item, null);
			}
			SongEntry song = songs.get(position);
			TextView lblTitle = (TextView) convertView.findViewById(R.id.lblTitle);
			TextView lblDuration = (TextView) convertView.findViewById(R.id.lblDuration);
			if (song.title != null) {
				// Strips the exact prefix "[MixCloud] " before upper-casing, so "[MixCloud] Night
				// Mix" shows as NIGHT MIX.
				lblTitle.setText(song.title.replace("[MixCloud] ", "").toUpperCase());
			}
			if (song.singer != null) {
				// The singer text goes into the label with id lblDuration.
				lblDuration.setText(TextUtil.capitalize(song.singer));
			}
			return convertView;
		}
		
	}
	
	/**
	 * Uses the same wire format as sendSong and sendSongFirst: one opcode byte, an int holding the
	 * UTF-8 byte count, then the bytes; for nonstop that is 77, 7, then 7 bytes. A null connection
	 * means nothing is sent.
	 */
	public void sendSearchQuery(final String query) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				RemoteConnection connection = ThisApplication.library;
				if (connection != null) {
					try {
						synchronized (connection) {
							connection.sendByte((byte) 77);
							byte data[] = query.getBytes("UTF-8");
							ThisApplication.library.sendInt(data.length);
							ThisApplication.library.sendBytes(data);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// no reply will come: leave the screen, as a lost connection does
						handler.sendEmptyMessage(3);
					}
				}
			}
		});
		t.start();
	}
}
