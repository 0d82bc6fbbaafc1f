/*
 * Keeps a song menu's thumbnail URL until setViews runs. setViews tags the thumbnail with the
 * song's library id and then starts the load. Subclasses must fill thumbnail and label before
 * setTitle or setViews is called.
 */
package app.karaoke;

import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.elverio.remotepc.JNI;
import com.elverio.remotepc.R;
import com.elverio.remotepc.image.ThumbnailView;

/**
 * Base of the song menus. Subclasses set their layout and fill thumbnail and label from it.
 */
public class SongMenuDialog extends AppCompatDialog {

	/** Views */
	protected ThumbnailView thumbnail;
	protected TextView label;

	private String thumbUrl;

	public SongMenuDialog(Context context) {
		super(context, R.style.MenuDialogTheme);
	}

	/**
	 * Kept until setViews loads it.
	 */
	public void setThumbUrl(String url) {
		thumbUrl = url;
	}

	public void setTitle(String title) {
		// label is assigned only by subclasses, so it must be filled before this is called.
		label.setText(title);
	}

	/**
	 * The tag is the song's index id, which ImageLoader reads to pick a placeholder when the load
	 * fails. Ids outside the library (1000000 for YouTube items) map to -1.
	 */
	public void setViews(int songId) {
		thumbnail.setTag(JNI.getInstance().getIdBySongId(songId));
		// With no URL set, no load is started. setThumbUrl must therefore come before setViews.
		if (!KaraokeUtils.isEmpty(thumbUrl)) {
			thumbnail.loadImage(thumbUrl, true, true);
		}
	}
}
