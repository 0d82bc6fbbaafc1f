/*
 * Builds a song menu dialog from the record_list_menu layout. It fills the thumbnail and label
 * fields that SongMenuDialog declares, and routes the play, download and delete buttons to the
 * hosting context. All of these texts share the application typeface.
 */
package app.karaoke;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elverio.remotepc.R;
import com.elverio.remotepc.ThisApplication;
import com.elverio.remotepc.image.ThumbnailView;

public class RecordListMenu extends SongMenuDialog {
	
	/** Buttons */
	private Button playButton, downloadButton, deleteButton;

	/**
	 * The context must implement View.OnClickListener, because every button forwards its clicks to
	 * it.
	 */
	public RecordListMenu(Context context) {
		super(context);
		
		// Must come before the lookups below, which search the view tree this call installs.
		setContentView(R.layout.record_list_menu);
		
		thumbnail = (ThumbnailView) findViewById(R.id.imgThumbnail);
		label = (TextView) findViewById(R.id.lblName);
		playButton = (Button) findViewById(R.id.btnPlay);
		downloadButton = (Button) findViewById(R.id.btnDownload);
		deleteButton = (Button) findViewById(R.id.btnDelete);
		
		// The context is cast once per button, so a context without the listener interface fails
		// with ClassCastException while the dialog is built.
		playButton.setOnClickListener((View.OnClickListener) context);
		downloadButton.setOnClickListener((View.OnClickListener) context);
		deleteButton.setOnClickListener((View.OnClickListener) context);
		
		playButton.setTypeface(ThisApplication.getTypeface());
		downloadButton.setTypeface(ThisApplication.getTypeface());
		deleteButton.setTypeface(ThisApplication.getTypeface());
		label.setTypeface(ThisApplication.getTypeface());
	}
}
