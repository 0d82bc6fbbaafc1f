/*
 * Builds a song menu dialog with two reserve buttons, all sending clicks to the hosting context.
 * Its thumbnail starts with an image decoded from bytes held by ThisApplication.
 */
package app.karaoke;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elverio.remotepc.R;
import com.elverio.remotepc.ThisApplication;
import com.elverio.remotepc.image.ThumbnailView;

public class YoutubeSongMenuDialog extends SongMenuDialog {
	
	/** Buttons */
	private Button resButton, res1stButton;

	public YoutubeSongMenuDialog(Context context) {
		super(context);
		
		setContentView(R.layout.youtube_song_list_menu);
		
		thumbnail = (ThumbnailView) findViewById(R.id.imgThumbnail);
		// Decodes soundcloudBytes on every construction. decodeByteArray returns null for data it
		// cannot decode, and a null array throws here.
		thumbnail.setImageBitmap(BitmapFactory.decodeByteArray(ThisApplication.soundcloudBytes, 0, ThisApplication.soundcloudBytes.length));
		label = (TextView) findViewById(R.id.lblName);
		resButton = (Button) findViewById(R.id.btnRes);
		res1stButton = (Button) findViewById(R.id.btnRes1st);

		// The context must implement View.OnClickListener, or this cast throws ClassCastException.
		resButton.setOnClickListener((View.OnClickListener) context);
		res1stButton.setOnClickListener((View.OnClickListener) context);
		
		resButton.setTypeface(ThisApplication.getTypeface());
		res1stButton.setTypeface(ThisApplication.getTypeface());
		label.setTypeface(ThisApplication.getTypeface());
	}
	
	@Override
	public void show() {
		super.show();
	}
}
