/*
 * Builds a song menu dialog with two reserve buttons and, when the app reports download support, a
 * download button. Each button and the label use the app typeface. Every button sends its clicks
 * to the hosting context.
 */
package app.karaoke;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elverio.remotepc.R;
import com.elverio.remotepc.ThisApplication;
import com.elverio.remotepc.image.ThumbnailView;

public class DownloadableSongMenuDialog extends SongMenuDialog {
	
	/** Buttons */
	private Button resButton, res1stButton, downloadButton;

	public DownloadableSongMenuDialog(Context context) {
		super(context);
		
		// downloadSupported is read once, here. Later changes do not swap the layout or bind the download
		// button.
		setContentView(ThisApplication.downloadSupported ? R.layout.youtube_song_list_menu2 : R.layout.youtube_song_list_menu);
		
		// thumbnail and label are inherited fields set here. Both layouts must define these ids,
		// or the later setTypeface calls throw NullPointerException.
		thumbnail = (ThumbnailView) findViewById(R.id.imgThumbnail);
		label = (TextView) findViewById(R.id.lblName);
		resButton = (Button) findViewById(R.id.btnRes);
		res1stButton = (Button) findViewById(R.id.btnRes1st);
		
		// The context must implement View.OnClickListener, or this cast throws ClassCastException.
		resButton.setOnClickListener((View.OnClickListener) context);
		res1stButton.setOnClickListener((View.OnClickListener) context);
		
		resButton.setTypeface(ThisApplication.getTypeface());
		res1stButton.setTypeface(ThisApplication.getTypeface());
		
		if (ThisApplication.downloadSupported) {
			downloadButton = (Button) findViewById(R.id.btnDownload);
			downloadButton.setOnClickListener((View.OnClickListener) context);
			downloadButton.setTypeface(ThisApplication.getTypeface());
		}
		
		label.setTypeface(ThisApplication.getTypeface());
	}
	
	/**
	 * text is a string resource id. Without download support the button was never looked up and
	 * stays null, so the call does nothing.
	 */
	public void setDownloadText(int text) {
		if (downloadButton != null) {
			downloadButton.setText(text);
		}
	}
	
	@Override
	public void show() {
		super.show();
	}
}
