/*
 * Runs a song search screen that talks to a remote library server over the connection held in
 * ThisApplication.library. onCreate applies the saved language, wires the views, registers the
 * handler with the connection and starts a first search. Typing offers local suggestions, and a
 * confirmed search is sent from a background thread. Server replies come back to the handler as
 * messages that refill the song list or report download progress. Tapping a song stores it in
 * selectedSong and opens a menu dialog whose buttons queue, download or delete that song.
 */
package com.elverio.remotepc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

import app.karaoke.RemoteConnection;
import app.karaoke.KaraokeUtils;
import app.karaoke.SongEntry;
import app.karaoke.DownloadableSongMenuDialog;
import app.karaoke.SuggestionProvider;
import util.TextUtil;

/**
 * Implements its own click, touch, editor and text listeners, so a single instance handles events
 * from the search box, both buttons, the song list and the menu dialog's buttons.
 */
public class YouTubeActivity extends AppCompatActivity 
implements AdapterView.OnItemClickListener,
		TextView.OnEditorActionListener, 
		TextWatcher,
		View.OnClickListener,
		View.OnTouchListener {
		
	/**
	 * Set in onItemClick and read by every menu action, download dialog and download result, so
	 * each of these acts on the last song tapped.
	 */
	private SongEntry selectedSong;
	private ListView songListView;
	private ListView suggestionListView;
	private SongAdapter songAdapter;
	private SuggestionAdapter suggestionAdapter;
	private DownloadableSongMenuDialog songDialog;
	/**
	 * Backing list for SongAdapter; the handler clears and refills it on the main thread when a
	 * song list arrives.
	 */
	private List<SongEntry> songs;
	private EditText searchInput;
	private ImageButton deleteButton;
	private ImageButton searchButton;
	private CheckBox karaokeCheckBox;
	private KProgressHUD progressHud;
	private View searchLayout;
	private InputMethodManager inputMethodManager;
	
	/**
	 * One-shot flag: set to false just before a programmatic setText so that onTextChanged skips
	 * suggestions once for that change, then sets it back to true.
	 */
	private boolean ignoreTextChange;
	private int screenWidth;
	private int screenHeight;
	
	private MenuItem playPauseItem;
	private MenuItem nextItem;

	private ProgressDialog downloadDialog;
	private String downloadingMessage;
	/**
	 * Taken from arg2 of each download progress message and sent back by the Stop button to cancel
	 * that download.
	 */
	private int downloadId;
	
	/**
	 * Registered with the connection in onCreate and cleared in exitActivity. Messages are told
	 * apart by what: 26 carries a SongEntry array, 3 closes the screen, and 58 carries download
	 * progress.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 26: // Receive song list from server
			{
				if (null != progressHud && progressHud.isShowing())
					progressHud.dismiss();
					
				suggestionListView.setVisibility(View.GONE);
				songs.clear();

				if (null != msg.obj)
				{
					// A null or empty array leaves the list empty, because the list was already
					// cleared above.
					SongEntry list[] = (SongEntry[]) msg.obj;
					if (null != list && list.length > 0)
					{
						int i = 0;
						while (i < list.length)
						{
							// Song ids in [0, 1000000) are library songs, and the thumbnail url
							// is built from them. For example, song id 42 gives thumbnailUrlPrefix +
							// "42". Any other value keeps the url sent by the server.
							if (list[i].songId >= 0 &&
								list[i].songId < 1000000)
							{
								list[i].thumbUrl = ThisApplication.thumbnailUrlPrefix + 
								list[i].songId;
							}
							
							songs.add(list[i]);
							i++;
						}
					}
				}
				
				// Selecting position 0 scrolls a new result list back to the top.
				songAdapter.notifyDataSetChanged();
				
				if (songListView.getCount() > 0)
					songListView.setSelection(0);
				
				break;
			}
			case 3: // RECEIVED EXIT
			{
				YouTubeActivity.this.exitActivity();
				break;
			}
			case 58: {
            	// arg1 holds the percent or a negative status code, and arg2 holds the download id
            	// used to cancel.
            	downloadId = msg.arg2;
            	int percent = msg.arg1;
            	AlertDialog.Builder builder;
            	Dialog alertDialog;

				// Codes -1, -3, -2 and -4 each close the progress dialog and show a different
				// message: download error, please wait, maximum reached and storage full.
				if (percent == -1) {
					downloadDialog.dismiss();
					builder = new AlertDialog.Builder(YouTubeActivity.this);
					builder.setCancelable(true);
					builder.setTitle(R.string.youtube_download);
					builder.setMessage(getString(R.string.youtube_download_error));
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					});
					
					alertDialog = builder.create();
					alertDialog.setCancelable(false);
					alertDialog.setCanceledOnTouchOutside(true);
					alertDialog.show();
				} else if (percent == -3) {
					downloadDialog.dismiss();
					builder = new AlertDialog.Builder(YouTubeActivity.this);
					builder.setCancelable(true);
					builder.setTitle(R.string.youtube_download);
					builder.setMessage(getString(R.string.youtube_download_please_wait));
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					});
					
					alertDialog = builder.create();
					alertDialog.setCancelable(false);
					alertDialog.setCanceledOnTouchOutside(true);
					alertDialog.show();
				} else if (percent == -2) {
					downloadDialog.dismiss();
					builder = new AlertDialog.Builder(YouTubeActivity.this);
					builder.setCancelable(true);
					builder.setTitle(R.string.youtube_download);
					builder.setMessage(getString(R.string.youtube_download_maximum_error));
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					});
					
					alertDialog = builder.create();
					alertDialog.setCancelable(false);
					alertDialog.setCanceledOnTouchOutside(true);
					alertDialog.show();
				} else if (percent == -4) {
					downloadDialog.dismiss();
					builder = new AlertDialog.Builder(YouTubeActivity.this);
					builder.setCancelable(true);
					builder.setTitle(R.string.youtube_download);
					builder.setMessage(getString(R.string.youtube_download_storage_full));
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					});
					
					alertDialog = builder.create();
					alertDialog.setCancelable(false);
					alertDialog.setCanceledOnTouchOutside(true);
					alertDialog.show();
				} else if (percent == 100) {
					downloadDialog.dismiss();
					builder = new AlertDialog.Builder(YouTubeActivity.this);
					builder.setCancelable(true);
					builder.setTitle(R.string.youtube_download);
					builder.setMessage(getString(R.string.youtube_download_success));
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Marking the song -2 makes the list show its title in the primary
							// color and makes the menu offer delete instead of download.
							selectedSong.songId = -2;
							songAdapter.notifyDataSetChanged();
							arg0.dismiss();
						}
					});
					
					alertDialog = builder.create();
					alertDialog.setCancelable(false);
					alertDialog.setCanceledOnTouchOutside(true);
					alertDialog.show();
				} else if (percent > 0 && percent < 100) {
					downloadDialog.setMessage(downloadingMessage + " " + msg.arg1 + "%");
				}
				
				break;
			}
			}
		}
	};

	/**
	 * Shows the spinner before sending, because the handler dismisses it when the song list
	 * arrives.
	 */
	private void searchKaraoke() {
		progressHud.show();
		sendSearch("karaoke");
	}
	
	private void hideKeyboard() {
		inputMethodManager.hideSoftInputFromWindow(
				searchInput.getWindowToken(), 0);
	}

	/**
	 * With the karaoke box checked, the filter is adjusted before sending; otherwise the typed
	 * text is sent exactly as it is.
	 */
	private void performSearch() {
		progressHud.show();
		
		String filter = searchInput.getText().toString();
		if (karaokeCheckBox.isChecked()) {
			// When the lowercased text starts with the value of f11, the first 8 characters are
			// dropped.
			if (filter.toLowerCase().startsWith(JNI.getInstance().f11()))
				filter = filter.substring(8);
			
			// The value of f10 is appended only when it is not already present, so repeating a
			// search does not add it twice.
			if (! filter.toLowerCase().contains(JNI.getInstance().f10()))
				filter += " " + JNI.getInstance().f10();
		}		
		
		sendSearch(filter);
	}

	private void showKeyboard() {
		inputMethodManager.showSoftInput(searchInput, 0);
	}

	private void navigateBack() {
		exitActivity();
	}

	/**
	 * Created once and reused for each tap; its buttons report to this activity's onClick through
	 * their ids.
	 */
	private void initSongDialog() {
		songDialog = new DownloadableSongMenuDialog(YouTubeActivity.this);
		songDialog.setCancelable(true);
		songDialog.setCanceledOnTouchOutside(true);
	}

	/**
	 * On Yes, the song is marked -1 before the delete request is sent, so the list redraws it
	 * without the downloaded color.
	 */
	private void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.youtube_delete_download)
			   .setMessage(R.string.youtube_delete_youtube_confirm)
			   .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) { 
		        	   dialog.dismiss();
		        	   selectedSong.songId = -1;
		        	   sendDeleteSong(selectedSong);
		        	   songAdapter.notifyDataSetChanged();
		           }
		      });

		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		    	  dialog.cancel();
		      }
		});
		
		AlertDialog alertDialog = builder.create();
	    alertDialog.show();
	}

	/**
	 * A new progress dialog is built for each download and cannot be dismissed by the user except
	 * with its Stop button.
	 */
	private void showDownloadDialog() {
		downloadDialog = new ProgressDialog(this);
		downloadDialog.setTitle(R.string.youtube_download);
		downloadDialog.setMessage(downloadingMessage);
		downloadDialog.setCanceledOnTouchOutside(false);
		downloadDialog.setCancelable(false);
		downloadDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.stop),
			new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	sendCancelDownload(downloadId);
		        	downloadDialog.cancel();	
		        }
			});
		downloadDialog.show();
		// The dialog is shown before the request is sent, so the first progress message finds it
		// already open.
		sendDownloadSong(selectedSong);
	}

	/**
	 * Detaches the handler before finishing, so later server messages are no longer delivered to
	 * this screen.
	 */
	private void exitActivity() {
		ThisApplication.library.setFirstHandler(null);
		finish();
	}

    /**
     * Every send runs on its own thread because Android forbids network I/O on the main thread.
     * Failures are printed and nothing is retried; a failed search leaves the screen.
     */
    public void sendAddFirst(final SongEntry readySong) {
        //Background work here
        Thread t = new Thread(new Runnable() {
        public void run() {
        	RemoteConnection remoteConn = ThisApplication.library;
				if (remoteConn != null)
				{
					try
					{
						// Locking the shared connection keeps the opcode, length and payload of
						// one request together while other threads send their own requests.
						synchronized (remoteConn)
						{
							remoteConn.sendByte((byte) 66);
	
							// The length sent is the UTF-8 byte count, not the character count;
							// for example, "é" counts as 2.
							byte[] songString = readySong.toString().getBytes("UTF-8");
							ThisApplication.library.sendInt(songString.length);
							ThisApplication.library.sendBytes(songString);
						}
					} catch (Exception ex) { ex.printStackTrace(); }
				}
            }
        });
        t.start();
    }
    	
	/**
	 * Uses the same frame as sendAddFirst, with opcode 65 instead of 66.
	 */
	public void sendAddLast(final SongEntry readySong) {
		//Background work here
		Thread t = new Thread(new Runnable() {
		public void run() {
			RemoteConnection remoteConn = ThisApplication.library;
			if (remoteConn != null)
			{
				try
				{
					synchronized (remoteConn)
					{
						remoteConn.sendByte((byte) 65);
	
						byte[] songString = readySong.toString().getBytes("UTF-8");
						ThisApplication.library.sendInt(songString.length);
						ThisApplication.library.sendBytes(songString);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		});
	t.start();
}
	
	/**
	 * Sends opcode 62, then the UTF-8 byte length of the filter, then its bytes; the reply arrives
	 * later as handler message 26.
	 */
	public void sendSearch(final String filter) {
		//Background work here
		Thread t = new Thread(new Runnable() {
		public void run() {
			RemoteConnection remoteConn = ThisApplication.library;
			if (remoteConn != null)
			{
				try
				{
					synchronized (remoteConn)
					{
						remoteConn.sendByte((byte) 62);
	
						byte[] filterString = filter.getBytes("UTF-8");
						ThisApplication.library.sendInt(filterString.length);
						ThisApplication.library.sendBytes(filterString);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
					// no reply will come: leave the screen, as a lost connection does
					handler.sendEmptyMessage(3);
				}
			}
		}
		});
	t.start();
}
	
    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

	@Override
	public void onClick(View v) {
		// Handles the two search-box buttons and the three menu dialog buttons, which are told
		// apart by view id.
		switch (v.getId()) {
    	case R.id.btnSearch:
    		showKeyboard();
    		break;
    	case R.id.btnDelete:
    		// Clearing the text fires onTextChanged with empty text, which hides the spinner and
    		// the suggestions.
    		if (searchInput.getText().length() > 0)
    			searchInput.setText("");
			showKeyboard();
    		break;
    	// Sets the flag to false before clearing the text; because the text becomes empty,
    	// onTextChanged sets it back to true at once.
    	case R.id.btnRes1st:
    		songDialog.dismiss();
    		ignoreTextChange = false;
			searchInput.setText("");
    		sendAddFirst(selectedSong);
    		break;
    	case R.id.btnRes:
    		songDialog.dismiss();
			ignoreTextChange = false;
			searchInput.setText("");
    		sendAddLast(selectedSong);
    		break;
    	case R.id.btnDownload:
    		songDialog.dismiss();
    		// A -2 song leads to delete confirmation, a song id in [0, 1000000) only shows a
    		// notice, and any other id starts a download.
    		if (selectedSong.songId == -2) {
    			confirmDelete();
    		} else if (selectedSong.songId >= 0 &&
	    	           selectedSong.songId < 1000000) {
    			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
	    		builder.setCancelable(true);
	    		builder.setTitle(R.string.youtube_download);
	    		builder.setMessage(getString(R.string.youtube_song_already_exists));
	    		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface arg0, int arg1) {
	    				arg0.dismiss();
	    			}
	    		});
	    		
	    		androidx.appcompat.app.AlertDialog alertDialog = builder.create();	    		
	    		alertDialog.show();
    		} else {
    			showDownloadDialog();
    		}
    		break;
		}
	}

	/**
	 * Reapplies the saved language each time the configuration changes. The incoming
	 * configuration's locale is cleared before it is passed to the superclass.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		String languageToLoad;
		int languageId = KaraokeUtils.getIntPref(this, "key_language");
		
		// Preference 2 selects "km", 1 selects "en", and any other value, including a missing one,
		// selects an empty-language Locale.
		if (languageId == 2)
			languageToLoad = "km";
		else if (languageId == 1)
			languageToLoad = "en";
		else
			languageToLoad = "";
		
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = new Locale(languageToLoad);
		res.updateConfiguration(conf, dm);

		newConfig.locale = null;
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The language is applied before super.onCreate and setContentView, so the layout and the
	 * strings read below come from the chosen locale.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String languageToLoad;
		int languageId = KaraokeUtils.getIntPref(this, "key_language");
		
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		
		if (languageId == 2)
			languageToLoad = "km";
		else if (languageId == 1)
			languageToLoad = "en";
		else
			languageToLoad = "";
		
		conf.locale = new Locale(languageToLoad);
		res.updateConfiguration(conf, dm);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_youtube);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		songs = new ArrayList<SongEntry>();
		
		setTitle("YouTube");
		
		searchLayout = findViewById(R.id.layoutSearch);
		searchInput = (EditText) findViewById(R.id.txtSearch);
		searchInput.addTextChangedListener(this);
        searchInput.setOnEditorActionListener(this);
		deleteButton = (ImageButton) findViewById(R.id.btnDelete);
		searchButton = (ImageButton) findViewById(R.id.btnSearch);
		deleteButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		karaokeCheckBox = (CheckBox) findViewById(R.id.cbKaraoke);
		progressHud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
		
		songListView = (ListView) findViewById(R.id.lvSongList);
        songAdapter = new SongAdapter();
        songListView.setAdapter(songAdapter);
        songListView.setOnItemClickListener(this);
        songListView.setOnTouchListener(this);
        
        suggestionAdapter = new SuggestionAdapter();
        suggestionListView = (ListView) findViewById(R.id.lvSuggestion);
        suggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				ignoreTextChange = false;
				suggestionListView.setVisibility(View.GONE);
				searchInput.setText(((String) suggestionAdapter.getItem(arg2)).toUpperCase());
				searchInput.setSelection(searchInput.getText().length());
				performSearch();
			}
		});
        suggestionListView.setAdapter(suggestionAdapter);
        
        initSongDialog();
        
        // From here on, the connection delivers its messages to this screen's handler.
        ThisApplication.library.setFirstHandler(handler);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        
        // Starts with the flag true so that the user's first keystroke shows suggestions.
        ignoreTextChange = true;
        downloadingMessage = getString(R.string.downloading);
        
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        
        screenWidth = size.x;
        screenHeight = size.y;
        
        // Fills the list with a karaoke search as soon as the screen opens.
        searchKaraoke();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_youtube, menu);
		playPauseItem = menu.findItem(R.id.btnPlayPause);
		nextItem = menu.findItem(R.id.btnNext);
		return true;
	}

	/**
	 * Go, Done and Search all run the search; any other action returns false and is left to the
	 * default handling.
	 */
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		switch (actionId) {
    	case EditorInfo.IME_ACTION_GO:
    	case EditorInfo.IME_ACTION_DONE:
    	case EditorInfo.IME_ACTION_SEARCH:
    		suggestionListView.setVisibility(View.GONE);
    		performSearch();
    		return true;
    	default:
    		return false;
    	}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The tapped position indexes songs directly, since SongAdapter shows that list in order.
		selectedSong = songs.get(arg2);
		if (selectedSong != null) {
			songDialog.setThumbUrl(selectedSong.thumbUrl);
			songDialog.setTitle((selectedSong.title + " - " + selectedSong.singer).toUpperCase());
			
			// Out-of-range song ids are passed as 1000000, so the dialog receives a single value
			// for every song that is not an id.
			if (selectedSong.songId >= 0 &&
				selectedSong.songId < 1000000) {
				songDialog.setViews(selectedSong.songId);
			} else {
				songDialog.setViews(1000000);
			}
			
			// The download button label is only changed while ThisApplication.downloadSupported. Otherwise it
			// keeps its previous text.
			if (ThisApplication.downloadSupported) {
				if (selectedSong.songId == -2) {
					songDialog.setDownloadText(R.string.youtube_download_delete);
				} else {
					songDialog.setDownloadText(R.string.youtube_download);
				}
			}
			
			songDialog.show();
		}
	}

	@Override
	public void onBackPressed() {
		// the back key leaves the way the home button does, so the handler is cleared
		navigateBack();
	}

	/**
	 * Play/pause and next are forwarded to the connection, and home leaves the screen. The result
	 * of the superclass call is always returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.btnPlayPause:
			if (ThisApplication.library != null)
				ThisApplication.library.requestPlayPause();
			break;
		case R.id.btnNext:
			if (ThisApplication.library != null)
				ThisApplication.library.requestNext();
			break;
    	case android.R.id.home:
    		navigateBack();
    		break;
    	}
    	
        return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs after each change to the search text, whether typed or set by code.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (searchInput.getText().length() > 0) {
			// A programmatic change with the flag set to false returns here and skips suggestions.
			if (! ignoreTextChange) { 
				ignoreTextChange = true;
				return;
			}
			
			// Suggestions are looked up locally from the current text. An empty or null result
			// falls through and hides the suggestion list.
			List<String> list = SuggestionProvider.getInstance().suggest(searchInput.getText().toString());
			if (list != null && list.size() > 0) {
				suggestionAdapter.setSuggestions(list);
				suggestionListView.setVisibility(View.VISIBLE);
				suggestionListView.setSelection(0);
				return;
			}
		} else {
			// Empty text, including after the delete button, ends any visible spinner, re-arms the
			// flag for the next keystroke and falls through to hide suggestions.
			progressHud.dismiss();
			ignoreTextChange = true;
		}
		
		suggestionListView.setVisibility(View.GONE);
	}
	
	// Suggestion Adapter
	public class SuggestionAdapter extends BaseAdapter {
		/**
		 * Null until setSuggestions is first called, and getCount reports 0 until then.
		 */
		private List<String> suggestions;
		
		public SuggestionAdapter ()
		{
		}
		
		public void setSuggestions(List<String> list) {
			suggestions = list;
			notifyDataSetChanged();
		}
	
		@Override
		public int getCount() {
			if (suggestions != null)
				return suggestions.size();
			return 0;
		}
	
		@Override
		public Object getItem(int position) {
			return suggestions.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		/**
		 * Reuses the recycled row when one is given and sets its text from the current suggestion.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.suggest_list_item, null);
				TextView lblTitle = (TextView) convertView.findViewById(R.id.lblText);
				lblTitle.setText(suggestions.get(position));
			} else {
				TextView lblTitle = (TextView) convertView.findViewById(R.id.lblText);
				lblTitle.setText(suggestions.get(position));
			}			
			
			return convertView;
		}
		
	}
	
	//Song Adapter
	public class SongAdapter extends BaseAdapter {
		
		public SongAdapter ()
		{
		}
	
		@Override
		public int getCount() {
			if (songs != null)
				return songs.size();
			else
				return 0;
		}
	
		@Override
		public Object getItem(int position) {
			return songs.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			// Uses the song id as the row id, so ids can be negative and can repeat.
			return songs.get(position).songId;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.song_list_item, null);
			} 
			
			SongEntry song = songs.get(position);
			ThumbnailView imgThumbnail = (ThumbnailView) convertView.findViewById(R.id.imgThumbnail);
			TextView lblTitle = (TextView) convertView.findViewById(R.id.lblTitle);
			TextView lblSinger = (TextView) convertView.findViewById(R.id.lblSinger);
			
			// Songs marked -2 are drawn in the primary color; every other song uses black text.
			if (song.songId == -2) {
				lblTitle.setTextColor(ContextCompat.getColor(YouTubeActivity.this, R.color.colorPrimary));
			} else {
				lblTitle.setTextColor(ContextCompat.getColor(YouTubeActivity.this, R.color.text_black));
			}
			
			String title = song.title;
			if (title != null) {
				// The "[YouTube] " prefix is removed from the displayed title only. The stored
				// title is left unchanged.
				title = title.replace("[YouTube] ", "");
				lblTitle.setText(title.toUpperCase());
			}
			
			title = song.singer;
			if (title != null)
				lblSinger.setText(TextUtil.capitalize(title));
			
			// A song id in [0, 1000000) rebuilds the thumbnail URL from the prefix. Any other song
			// uses its own thumbUrl, and when that is empty the row is returned without loading an
			// image.
			String url = null;
			if (song.songId >= 0 &&
				song.songId < 1000000) {
				url = ThisApplication.thumbnailUrlPrefix + song.songId;
			} else {
				if (KaraokeUtils.isEmpty(song.thumbUrl))
					return convertView;
				url = song.thumbUrl;
				
			}
			
			imgThumbnail.loadImage(url, true, false);
			
			return convertView;
		}
	}

	/**
	 * Hides the suggestions and the keyboard when the song list is touched. It returns false so
	 * that scrolling and item clicks still happen.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (suggestionListView.getVisibility() == View.VISIBLE)
			suggestionListView.setVisibility(View.GONE);
		
		hideKeyboard();
		return false;
	}
	
	/**
	 * Sends opcode 56 followed by the id as an int, with no length prefix.
	 */
	public void sendCancelDownload(final int songId) {
		//Background work here
		Thread t = new Thread(new Runnable() {
		public void run() {
			RemoteConnection remoteConn = ThisApplication.library;
			if (remoteConn != null)
			{
				try
				{
					synchronized (remoteConn)
					{
						remoteConn.sendByte((byte) 56);
						ThisApplication.library.sendInt(songId);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		});
	t.start();
}
	
	/**
	 * Sends opcode 59 and the song's string form, framed with a length prefix as in sendAddFirst.
	 */
	public void sendDeleteSong(final SongEntry song) {
		//Background work here
		Thread t = new Thread(new Runnable() {
		public void run() {
			RemoteConnection remoteConn = ThisApplication.library;
			if (remoteConn != null)
			{
				try
				{
					synchronized (remoteConn)
					{
						remoteConn.sendByte((byte) 59);
					
						byte[] songString = song.toString().getBytes("UTF-8");
						ThisApplication.library.sendInt(songString.length);
						ThisApplication.library.sendBytes(songString);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		});
	t.start();
}
	
	/**
	 * Sends opcode 55 and the song's string form, framed with a length prefix. Progress for this
	 * download comes back to the handler as message 58.
	 */
	public void sendDownloadSong(final SongEntry song) {
		//Background work here
		Thread t = new Thread(new Runnable() {
		public void run() {
			RemoteConnection remoteConn = ThisApplication.library;
			if (remoteConn != null)
			{
				try
				{
					synchronized (remoteConn)
					{
						remoteConn.sendByte((byte) 55);
					
						byte[] songString = song.toString().getBytes("UTF-8");
						ThisApplication.library.sendInt(songString.length);
						ThisApplication.library.sendBytes(songString);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		});
	t.start();
}
}
