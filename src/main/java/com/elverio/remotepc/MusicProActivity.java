/*
 * Lets the user search songs on the connected PC and send a picked song to it, either first or to
 * the queue. Typing two or more characters in the search box schedules a suggestion lookup on the
 * handler after a 500 ms pause. Choosing a suggestion, or pressing the keyboard's search action,
 * builds a query and sends it on a background thread through ThisApplication.library. The handler
 * is registered with that library in onCreate and removed in closeActivity; it fills the song list
 * in case 44 and closes the screen on code 3. Tapping a song opens a dialog whose buttons send the
 * selected song, and the screen starts by searching for "vietmix".
 */
package com.elverio.remotepc;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.elverio.remotepc.image.ThumbnailView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.karaoke.KaraokeUtils;
import app.karaoke.SongEntry;
import app.karaoke.SuggestionProvider;
import app.karaoke.DownloadableSongMenuDialog;
import util.TextUtil;

public class MusicProActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, TextView.OnEditorActionListener, TextWatcher, View.OnClickListener, View.OnTouchListener {

	private ListView songList;
	private SuggestionAdapter suggestionAdapter;
	private ListView suggestionList;
	private MenuItem nextItem;
	private MenuItem playPauseItem;
	/**
	 * One-shot flag read by onTextChanged: while true, typing schedules suggestion lookups. The
	 * suggestion click sets it false so the text it writes itself starts no lookup, and
	 * onTextChanged then sets it back to true.
	 */
	private boolean suppressSuggest;
	private InputMethodManager inputMethodManager;
	private ImageButton deleteButton;
	private ImageButton searchButton;
	private CheckBox karaokeCheckBox;
	private EditText searchText;
	private KProgressHUD progressHud;
	/**
	 * Backing list of SongAdapter, refilled in place by case 44 so the adapter always reads the
	 * same list object.
	 */
	private List<SongEntry> songs;
	private SongEntry mSelectedSong;
	private SongAdapter songAdapter;
	private DownloadableSongMenuDialog songDialog;
	private View searchLayout;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Created on the main thread while the activity is constructed, so messages posted from the
	 * send threads are handled here on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case 3: {
                    closeActivity();
					break;
				}
				// suggestions for the typed text, as YouTubeActivity shows them
				case 28: {
					// Suggestions are computed from the text as it is when the delayed message
					// runs, not as it was when the message was queued.
					suggestionAdapter.items = SuggestionProvider.getInstance().suggest(searchText.getText().toString());
					suggestionAdapter.notifyDataSetChanged();
					suggestionList.setVisibility(suggestionAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
					break;
				}
				// search results received
				case 44: {
					if (progressHud != null && progressHud.isShowing()) {
						progressHud.dismiss();
					}
					// A lookup still pending from the last keystroke is dropped so suggestions do
					// not reopen over the results.
					if (handler != null) {
						handler.removeMessages(28);
					}
                    suggestionList.setVisibility(View.GONE);
                    // Cleared even when obj is null or an empty array, so a search with no hits
                    // shows an empty list.
                    songs.clear();
                    if (message.obj != null) {
                        SongEntry[] results = (SongEntry[]) message.obj;
                        if (results != null && results.length > 0) {
                            for (int i = 0; i < results.length; i ++) {
                                songs.add(results[i]);
                            }
                        }
                    }
                    songAdapter.notifyDataSetChanged();
                    if (songList.getCount() > 0) {
                        // Each new result set scrolls back to its first row.
                        songList.setSelection(0);
                    }
					break;
				}
			}
		}

	};

	private void goBack() {
		closeActivity();
	}

	private void initSongDialog() {
		songDialog = new DownloadableSongMenuDialog(this);
		songDialog.setCancelable(true);
		songDialog.setCanceledOnTouchOutside(true);
	}

	private void closeActivity() {
		// Drops any delayed lookup before finishing, then hands the library null in place of this
		// handler.
		handler.removeMessages(28);
		ThisApplication.library.setSecondHandler(null);
		finish();
	}

	private void playVietmix() {
		progressHud.show();
		// Shows the spinner first; case 44 dismisses it.
		sendSearchQuery("vietmix");
	}

	private void hideKeyboard() {
		inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}

	private void searchFromInput() {
		progressHud.show();
		String input = searchText.getText().toString();
		if (karaokeCheckBox.isChecked()) {
			// Only with the karaoke box checked: substring(8) removes the eight characters of
			// "nonstop ". Example: "Nonstop abc" becomes "abc", then "abc nonstop"; "abc Nonstop"
			// already contains the word and is sent unchanged.
			if (input.toLowerCase().startsWith("nonstop ")) {
				input = input.substring(8);
			}
			if (!input.toLowerCase().contains("nonstop")) {
				input = input + " nonstop";
			}
		}
		sendSearchQuery(input);
	}

	private void showKeyboard() {
		inputMethodManager.showSoftInput(searchText, 0);
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnSearch: {
				showKeyboard();
				break;
			}
			case R.id.btnDelete: {
				if (searchText.getText().length() > 0) {
					searchText.setText("");
				}
				showKeyboard();
				break;
			}
			// Both dialog buttons act on mSelectedSong, which onItemClick set before showing the
			// dialog.
			case R.id.btnRes1st: {
				songDialog.dismiss();
				sendSongFirst(mSelectedSong);
				break;
			}
			case R.id.btnRes: {
				songDialog.dismiss();
				sendSongToQueue(mSelectedSong);
				break;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// apply the language chosen in the settings
		int language = KaraokeUtils.getIntPref(this, "key_language");
		// Preference 2 maps to "km", 1 to "en", and any other value to an empty code.
		String languageCode = language == 2 ? "km" : language == 1 ? "en" : "";
		Resources resources = getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		Configuration configuration = resources.getConfiguration();
		configuration.locale = new Locale(languageCode);
		resources.updateConfiguration(configuration, displayMetrics);
		newConfig.locale = null;
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// apply the language chosen in the settings
		int language = KaraokeUtils.getIntPref(this, "key_language");
		Resources resources = getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		Configuration configuration = resources.getConfiguration();
		String languageCode = language == 2 ? "km" : language == 1 ? "en" : "";
		configuration.locale = new Locale(languageCode);
		// The locale is set before super.onCreate and setContentView, so the layout inflated below
		// reads its strings in the chosen language.
		resources.updateConfiguration(configuration, displayMetrics);
		// Keeps the display on while this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_pro);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		songs = new ArrayList<>();
		setTitle("Music Pro");
		searchLayout = findViewById(R.id.layoutSearch);
		searchText = (EditText) findViewById(R.id.txtSearch);
		searchText.addTextChangedListener(this);
		searchText.setOnEditorActionListener(this);
		deleteButton = (ImageButton) findViewById(R.id.btnDelete);
		searchButton = (ImageButton) findViewById(R.id.btnSearch);
		deleteButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		karaokeCheckBox = (CheckBox) findViewById(R.id.cbKaraoke);
		progressHud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
		songList = (ListView) findViewById(R.id.lvSongList);
		songAdapter = new SongAdapter();
		songList.setAdapter(songAdapter);
		songList.setOnItemClickListener(this);
		songList.setOnTouchListener(this);

		suggestionAdapter = new SuggestionAdapter();
		suggestionList = (ListView) findViewById(R.id.lvSuggestion);
		suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				handler.removeMessages(28);
                // Setting the flag false makes the setText below, which calls onTextChanged,
                // schedule no lookup; the chosen text is then searched at once.
                suppressSuggest = false;
                if (handler != null) {
                    handler.removeMessages(28);
                }
                suggestionList.setVisibility(View.GONE);
                searchText.setText(((String) suggestionAdapter.getItem(i)).toUpperCase());
                // Moves the cursor to the end of the new text.
                searchText.setSelection(searchText.getText().length());
                searchFromInput();
			}
		});
		suggestionList.setAdapter(suggestionAdapter);
        initSongDialog();

		// Registers this handler with the library; closeActivity passes null to undo it.
		ThisApplication.library.setSecondHandler(handler);
		inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Set only after the listeners are attached, so later typing can schedule suggestions.
		suppressSuggest = true;

        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;

		// Called last: it needs progressHud, and its failure path needs the handler.
		playVietmix();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_youtube, menu);
		playPauseItem = menu.findItem(R.id.btnPlayPause);
		nextItem = menu.findItem(R.id.btnNext);
		return true;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Search, go and done all start a search; any other action returns false and is left to
		// the editor.
		if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_GO) || (actionId == EditorInfo.IME_ACTION_DONE)) {
			if (handler != null) {
				handler.removeMessages(28);
			}
			suggestionList.setVisibility(View.GONE);
			searchFromInput();
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Kept in mSelectedSong so the dialog buttons in onClick know which song to send.
        mSelectedSong = songs.get(i);
        if (mSelectedSong != null) {
            songDialog.setThumbUrl(mSelectedSong.thumbUrl);
            // Example: title "abc" and singer "def" give "ABC - DEF".
            songDialog.setTitle((mSelectedSong.title + " - " + mSelectedSong.singer).toUpperCase());
            int songId = mSelectedSong.songId;
            // Song ids outside 0 to 999999 (for example -2) are passed as 1000000.
            if (songId >= 0 && songId < 1000000) {
				songDialog.setViews(songId);
			} else {
				songDialog.setViews(1000000);
			}
            songDialog.show();
        }

	}

	@Override
	public void onBackPressed() {
		// the back key leaves the way the home button does, so the handler is cleared
		goBack();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				goBack();
				break;
			}
			case R.id.btnPlayPause: {
				if (ThisApplication.library != null) {
					ThisApplication.library.requestPlayPause();
				}
				break;
			}
			case R.id.btnNext: {
				if (ThisApplication.library != null) {
					ThisApplication.library.requestNext();
				}
				break;
			}
		}
		// Every item also goes to super, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each change cancels the pending lookup, so only the last change within 500 ms produces
		// suggestions.
		handler.removeMessages(28);
		if (searchText.getText().length() > 0) {
			if (suppressSuggest) {
				// Example: "a" schedules nothing; "ab" schedules a lookup after 500 ms.
				if (searchText.getText().length() > 1) {
					handler.sendMessageDelayed(handler.obtainMessage(28), 500);
				}
			} else {
				suppressSuggest = true;
			}
		} else {
			// Empty text hides the spinner and the suggestions without starting a search.
			progressHud.dismiss();
			suggestionList.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
        if (suggestionList.getVisibility() == View.VISIBLE) {
            suggestionList.setVisibility(View.GONE);
        }
		hideKeyboard();
		// Returning false leaves the touch to the list, so it still scrolls and takes clicks.
		return false;
	}

	/**
	 * Shows the strings case 28 stores in items; items stays null until the first lookup, and
	 * getCount then returns 0, which keeps the list hidden.
	 */
	public class SuggestionAdapter extends BaseAdapter {
		private List<String> items;

		@Override
		public int getCount() {
			if (items != null)
				return items.size();
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled rows are reused; only the text is set again.
				convertView = getLayoutInflater().inflate(R.layout.suggest_list_item, null);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.lblText);
			textView.setText(items.get(position));
			return convertView;
		}
	}

	/**
	 * Draws rows from songs; the row id is the song id, not the position.
	 */
	public class SongAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			if (songs != null)
				return songs.size();
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return songs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return songs.get(position).songId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.song_list_item, null);
			}
			SongEntry song = songs.get(position);
			ThumbnailView imageView = (ThumbnailView) convertView.findViewById(R.id.imgThumbnail);
			TextView titleText = (TextView) convertView.findViewById(R.id.lblTitle);
			TextView singerText = (TextView) convertView.findViewById(R.id.lblSinger);
			// Rows whose song id is -2 get the primary colour.
			titleText.setTextColor(ContextCompat.getColor(MusicProActivity.this,
					(song.songId == -2) ? R.color.colorPrimary : R.color.text_black));
			if (song.title != null)
				titleText.setText(song.title.replace("[Music Pro] ", "").toUpperCase());
			if (song.singer != null)
				singerText.setText(TextUtil.capitalize(song.singer));
			// Song ids from 0 to 999999 load the thumbnail from ThisApplication.thumbnailUrlPrefix plus
			// the number. Otherwise the row's url is used when it is not empty.
			if (song.songId >= 0 && song.songId < 1000000) {
				imageView.loadImage(ThisApplication.thumbnailUrlPrefix + song.songId, true, false);
			} else if (!KaraokeUtils.isEmpty(song.thumbUrl)) {
				imageView.loadImage(song.thumbUrl, true, false);
			}
			return convertView;
		}
	}

	/**
	 * Each frame is one command byte, then the length of the UTF-8 bytes, then those bytes. The
	 * length counts bytes, not characters: "é" counts as 2. Sending runs on a new thread to keep
	 * socket I/O off the main thread. Failures are printed and the request is dropped; a failed
	 * search leaves the screen.
	 */
	public void sendSongFirst(SongEntry song) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (ThisApplication.library != null) {
					try {
						// Locking the shared library keeps the three writes of one frame together
						// when several send threads run at once; all three send methods lock the
						// same object.
						synchronized (ThisApplication.library) {
							ThisApplication.library.sendByte((byte) 0x23);
							// The payload is the song's toString text.
							byte[] sb = song.toString().getBytes("UTF-8");
							ThisApplication.library.sendInt(sb.length);
							ThisApplication.library.sendBytes(sb);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Builds the same frame as sendSongFirst; only the command byte differs.
	 */
	public void sendSongToQueue(SongEntry song) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (ThisApplication.library != null) {
					try {
						synchronized (ThisApplication.library) {
							ThisApplication.library.sendByte((byte) 0x22);
							byte[] sb = song.toString().getBytes("UTF-8");
							ThisApplication.library.sendInt(sb.length);
							ThisApplication.library.sendBytes(sb);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Frames the raw query text instead of a song, and unlike the song sends it closes the screen
	 * when sending fails.
	 */
	public void sendSearchQuery(final String query) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (ThisApplication.library != null) {
					try {
						synchronized (ThisApplication.library) {
							ThisApplication.library.sendByte((byte) 0x21);
							// Example: "vietmix" is sent as the length 7 followed by those 7
							// bytes.
							byte[] sb = query.getBytes("UTF-8");
							ThisApplication.library.sendInt(sb.length);
							ThisApplication.library.sendBytes(sb);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						// no reply will come: leave the screen, as a lost connection does
						handler.sendEmptyMessage(3);
					}
				}
			}
		}).start();
	}
}
