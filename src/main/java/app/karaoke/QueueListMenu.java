/*
 * Builds a song menu dialog from the queue_list_menu layout. It fills the thumbnail and label
 * fields that SongMenuDialog declares, and wires the remove, move-up and move-first buttons to the
 * hosting context as click listener. The application typeface is applied to every button and to
 * the label.
 */
package app.karaoke;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elverio.remotepc.R;
import com.elverio.remotepc.ThisApplication;
import com.elverio.remotepc.image.ThumbnailView;

public class QueueListMenu extends SongMenuDialog {
	
	/** Buttons */
	private Button removeButton, moveUpButton, moveFirstButton;

	/**
	 * The context must implement View.OnClickListener, because every button forwards its clicks to
	 * it.
	 */
	public QueueListMenu(Context context) {
		super(context);
		
		// The layout must be set before any findViewById call, or every lookup below returns null.
		setContentView(R.layout.queue_list_menu);
		
		thumbnail = (ThumbnailView) findViewById(R.id.imgThumbnail);
		label = (TextView) findViewById(R.id.lblName);
		removeButton = (Button) findViewById(R.id.btnQueueRemove);
		moveUpButton = (Button) findViewById(R.id.btnQueueMoveUp);
		moveFirstButton = (Button) findViewById(R.id.btnQueueMoveFirst);
		
		// The cast happens at construction, so a context that is not a View.OnClickListener throws
		// ClassCastException here.
		removeButton.setOnClickListener((View.OnClickListener) context);
		moveUpButton.setOnClickListener((View.OnClickListener) context);
		moveFirstButton.setOnClickListener((View.OnClickListener) context);
		
		removeButton.setTypeface(ThisApplication.getTypeface());
		moveUpButton.setTypeface(ThisApplication.getTypeface());
		moveFirstButton.setTypeface(ThisApplication.getTypeface());
		label.setTypeface(ThisApplication.getTypeface());
	}
}
