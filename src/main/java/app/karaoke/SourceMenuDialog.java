/*
 * Builds a source-choice menu whose layout depends on isMusicSource; every button it binds sends
 * clicks to the hosting context.
 */
package app.karaoke;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatDialog;

import com.elverio.remotepc.R;

public class SourceMenuDialog extends AppCompatDialog {
	
	/** Buttons */
	private Button youtubeButton, musicProButton, soundCloudButton;

	public SourceMenuDialog(Context context, boolean isMusicSource) {
		super(context, R.style.MenuDialogTheme);
		
		int layoutId = isMusicSource ? R.layout.select_music_menu : R.layout.select_youtube_soundcloud_menu;
		setContentView(layoutId);
		
		// Only the non-music layout gets a YouTube button bound; in music mode youtubeButton stays
		// null.
		if (!isMusicSource) {
			youtubeButton = (Button) findViewById(R.id.btnYouTube);
			youtubeButton.setOnClickListener((View.OnClickListener) context);
		}
		
		// These two lookups run for both layouts, so each layout must define both ids. The context
		// must implement View.OnClickListener.
		musicProButton = (Button) findViewById(R.id.btnMusicPro);
		soundCloudButton = (Button) findViewById(R.id.btnSoundCloud);
		
		musicProButton.setOnClickListener((View.OnClickListener) context);
		soundCloudButton.setOnClickListener((View.OnClickListener) context);
	}
}
