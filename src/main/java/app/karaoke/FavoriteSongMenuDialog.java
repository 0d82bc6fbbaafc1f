/*
 * Builds a song menu dialog from the song_list_menu layout with two reserve buttons and an
 * optional favorite button. All of them send their clicks to the hosting context and use the app
 * typeface.
 */
package app.karaoke;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elverio.remotepc.R;
import com.elverio.remotepc.ThisApplication;
import com.elverio.remotepc.image.ThumbnailView;

public class FavoriteSongMenuDialog extends SongMenuDialog {
	
	/** Buttons */
	private Button resButton, res1stButton, favoriteButton;

	public FavoriteSongMenuDialog(Context context) {
		super(context);
		
		setContentView(R.layout.song_list_menu);
		
		thumbnail = (ThumbnailView) findViewById(R.id.imgThumbnail);
		label = (TextView) findViewById(R.id.lblName);
		resButton = (Button) findViewById(R.id.btnRes);
		res1stButton = (Button) findViewById(R.id.btnRes1st);
		// The favorite button is null-checked below, so the layout may omit it. The reserve
		// buttons and label are not checked and must exist.
		favoriteButton = (Button) findViewById(R.id.btnFavorite);
		
		// The context must implement View.OnClickListener, or this cast throws ClassCastException.
		resButton.setOnClickListener((View.OnClickListener) context);
		res1stButton.setOnClickListener((View.OnClickListener) context);
		if (favoriteButton != null) { favoriteButton.setOnClickListener((View.OnClickListener) context); }
		
		resButton.setTypeface(ThisApplication.getTypeface());
		res1stButton.setTypeface(ThisApplication.getTypeface());
		if (favoriteButton != null) { favoriteButton.setTypeface(ThisApplication.getTypeface()); }
		label.setTypeface(ThisApplication.getTypeface());
	}
	
	/**
	 * Adds no behaviour; it only calls the parent show().
	 */
	@Override
	public void show() {
		super.show();
	}
}
