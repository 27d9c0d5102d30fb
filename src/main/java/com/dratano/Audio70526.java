/*
 * Shows the playlist's track titles in a list. When a title is tapped, it fetches that track's
 * audio file and shows the file's ID3v1 artist, album and year, with the track's description, in
 * an alert. onCreate registers a receiver for the playlist manager's broadcasts before it asks
 * that manager to load the saved playlist. A NOT_LOADED answer is met by asking for the built-in
 * tracks to be expanded, and a LOADED or EXPANDED answer redraws the list. A tap shows dialog 3;
 * then either a download or a posted runnable ends in one of the nested classes, which fill the
 * trackInfo fields, format trackInfoText and rebuild dialog 2. All of this runs on the main
 * thread.
 */
package com.dratano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dratano.Playlist.PlaylistBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * The launcher activity: lists the playlist's track titles, and shows a track's info when it is
 * chosen. Dialog 2 is the track info, dialog 3 shows while the info is fetched.
 */
public class Audio70526 extends Activity
{
	/**
	 * The same file name goes with the LOAD request in onCreate and with the EXPAND request in the
	 * receiver.
	 */
	static final String PLAYLIST_FILENAME = "com.dratano_playlist.dat";
	/**
	 * The id of the empty playlist that is built when none could be loaded.
	 */
	static final String PLAYLIST_ID = "com.dratano.playlist";

	/**
	 * Set only by TrackInfoDownloadListener.onError, to the body of an HTTP error status or of an
	 * HTML page.
	 */
	String lastBadHtml;
	/**
	 * These fields feed dialog 2: trackInfoTitle becomes its title, and the other five are
	 * formatted into trackInfoText by applyTrackInfoText in the order artist, album, year,
	 * shoutcast, description.
	 */
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";
	/**
	 * Set true by the nested classes just before dialog 2 is shown, and set false by
	 * resetTrackInfo.
	 */
	boolean showingTrackInfo;
	private String trackInfoText = "";
	/**
	 * Bound to the main looper, so posted runnables run on the UI thread after the current event,
	 * such as the list click, has returned.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ArrayAdapter<String> titles;
	/**
	 * Kept in step with titles by showPlaylist: the row at adapter position i is tracks.get(i),
	 * which is how a click is mapped back to its track.
	 */
	private List<AudioItem> tracks = Collections.emptyList();

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// LOADED and EXPANDED both fall to the else branch, which redraws from the playlist
			// the manager now holds.
			if ("com.dratano.Audio70526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction()))
			{
				// First start or stale file: expand a new, empty playlist with the built-in tracks
				Audio70526_PlaylistManager.setPlaylist(new PlaylistBuilder(PLAYLIST_ID, getString(R.string.app_name)).build());
				final Intent expand = new Intent(Audio70526.this, Audio70526_PlaylistManager.class);
				expand.setAction("com.dratano.Audio70526.PlaylistManager.action.EXPAND");
				expand.putExtra("com.dratano.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
				expand.putExtra("com.dratano.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
				expand.putExtra("com.dratano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
				expand.putExtra("com.dratano.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
				expand.putExtra("com.dratano.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
				// Together with PLAYLIST_FILENAME, this asks for the expanded playlist to be
				// written to the file that the LOAD request names.
				expand.putExtra("com.dratano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
				startService(expand);
			} else
			{
				showPlaylist(Audio70526_PlaylistManager.getPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The adapter must exist before showPlaylist below, which fills it.
		titles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		final ListView list = new ListView(this);
		list.setAdapter(titles);
		// position indexes tracks directly, which relies on showPlaylist adding exactly one title
		// per track, in order.
		list.setOnItemClickListener((parent, view, position, id) -> requestTrackInfo(tracks.get(position)));
		setContentView(list);
		// Draws whatever playlist the manager already holds; a null one leaves the list empty
		// until a broadcast arrives.
		showPlaylist(Audio70526_PlaylistManager.getPlaylist());

		final IntentFilter filter = new IntentFilter("com.dratano.Audio70526.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.dratano.Audio70526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.dratano.Audio70526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// From Android 13 the flag form is used, and RECEIVER_NOT_EXPORTED keeps broadcasts from
		// other apps out of this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else
		{
			registerReceiver(playlistReceiver, filter);
		}

		// Started only after the receiver is registered, so its answering broadcast cannot arrive
		// unheard.
		final Intent load = new Intent(this, Audio70526_PlaylistManager.class);
		load.setAction("com.dratano.Audio70526.PlaylistManager.action.LOAD");
		load.putExtra("com.dratano.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		startService(load);

		// Also starts the audio cache service with its LOAD_CACHE action; nothing here waits for
		// its answer.
		startService(new Intent(this, AudioCacheService.class).setAction("com.dratano.AudioCache.action.LOAD_CACHE"));
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with registerReceiver in onCreate; a receiver left registered would leak this
		// activity.
		unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	private void showPlaylist(Playlist playlist)
	{
		// A null playlist counts as one with no tracks, so the list is cleared rather than left
		// stale.
		tracks = playlist != null ? playlist.tracks : Collections.<AudioItem>emptyList();
		// Cleared first, so a redraw replaces the rows instead of appending to them.
		titles.clear();
		for (AudioItem track : tracks)
		{
			titles.add(track.title);
		}
	}

	private void requestTrackInfo(AudioItem item)
	{
		// The progress dialog goes up at once; every path below ends by removing it, in a nested
		// class or in ShowTrackInfoError.
		showDialog(3);
		// A track with no file has nothing to fetch, so its info comes from the item alone, posted
		// so it runs after this click returns.
		if (item.file == null || item.file.length() == 0)
		{
			handler.post(new ShowTrackInfoFromItem(this, item));
		} else
		{
			// The fetch runs off the main thread; its result comes back on the main thread to
			// TrackInfoDownloadListener, which calls showTrackInfo.
			new DownloadCallback(new TrackInfoDownloadListener(this, item)).execute(item.file);
		}
	}

	/** Reads the ID3v1 tag, the last 128 bytes of the fetched file, and shows what it holds. */
	void showTrackInfo(AudioItem item, DownloadResult result)
	{
		final byte[] data = result.data;
		if (data == null)
		{
			handler.post(new ShowTrackInfoError(this));
			return;
		}
		TrackInfo info = null;
		// ID3v1 layout after "TAG": the title is 30 bytes, the artist starts at +33, the album at
		// +63 and the 4-byte year at +93. For a 1000-byte file, tag is 872 and the artist is bytes
		// 905 to 934. A file under 128 bytes gives a negative tag and no info.
		final int tag = data.length - 128;
		// ISO-8859-1 maps each byte to one char, so 3 bytes give exactly 3 chars. Without the
		// marker, info stays null and the dialog shows a blank artist, album and year.
		if (tag >= 0 && "TAG".equals(new String(data, tag, 3, StandardCharsets.ISO_8859_1)))
		{
			info = new TrackInfo();
			info.artist = id3Text(data, tag + 33, 30);
			info.album = id3Text(data, tag + 63, 30);
			info.year = id3Text(data, tag + 93, 4);
		}
		// The tag's own title is not read; the dialog title comes from the item.
		new TrackInfoDialogListener(this, item).onTrackInfo(info);
	}

	private static String id3Text(byte[] data, int offset, int length)
	{
		// For example, "Abc" followed by 27 NUL bytes is cut at the first NUL to "Abc"; a field
		// padded with spaces instead is trimmed.
		final String text = new String(data, offset, length, StandardCharsets.ISO_8859_1);
		final int end = text.indexOf('\0');
		return (end >= 0 ? text.substring(0, end) : text).trim();
	}

	void resetTrackInfo()
	{
		// Leaves trackInfoText as it is; only applyTrackInfoText recomputes it.
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		showingTrackInfo = false;
	}

	void applyTrackInfoText()
	{
		// Must run after the fields are set and before showDialog(2), because onCreateDialog reads
		// trackInfoText when it builds the dialog.
		trackInfoText = getString(R.string.track_info_text, trackInfoArtist, trackInfoAlbum, trackInfoYear,
				trackInfoShoutcast, trackInfoDescription);
	}

	/** Drops the last track-info dialog, so that showDialog(2) builds it anew from the fields. */
	void prepareTrackInfoDialog()
	{
		removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// onCreateDialog runs once per id until removeDialog is called, so dialog 2 keeps the
		// title and text it was built with; prepareTrackInfoDialog removes it before each
		// showDialog(2).
		if (id == 2)
		{
			return new AlertDialog.Builder(this).setTitle(trackInfoTitle).setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null).create();
		} else if (id == 3)
		{
			// Holds no track data, so the same dialog can be reused; every outcome removes it.
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Both calls arrive on the main thread from DownloadCallback.onPostExecute: onError first,
	 * then onDownloadResult, whose data is null on failure.
	 */
	static final class TrackInfoDownloadListener implements DownloadCallback.Listener {
		final Audio70526 audio;
		final AudioItem item;

		TrackInfoDownloadListener(Audio70526 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onDownloadResult(DownloadResult result) {
			audio.showTrackInfo(item, result);
		}

		@Override
		public final void onError(String errorText, int code) {
			// Only an HTTP error status or an HTML page keeps the error text in lastBadHtml; any
			// other code is dropped with no effect.
			switch (code)
			{
				case DownloadCallback.ERROR_STATUS:
				case DownloadCallback.ERROR_HTML:
					audio.lastBadHtml = errorText;
					break;

				default:
					break;
			}
		}
	}

	static final class TrackInfoDialogListener implements TrackInfoListener {
		final Audio70526 audio;
		final AudioItem item;

		TrackInfoDialogListener(Audio70526 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo) {
			// Dialog 3 is removed before dialog 2 is prepared and shown.
			audio.removeDialog(3);
			audio.resetTrackInfo();
			audio.trackInfoTitle = item.title;
			// A null trackinfo still shows the dialog, with artist, album and year set to empty
			// strings rather than null.
			if (trackinfo != null)
			{
				audio.trackInfoArtist = trackinfo.artist;
				audio.trackInfoAlbum = trackinfo.album;
				audio.trackInfoYear = trackinfo.year;
			} else
			{
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			// The description always comes from the item, never from the tag.
			audio.trackInfoDescription = item.description;
			// The fields must all be set before the text is applied and the dialog shown.
			audio.applyTrackInfoText();
			audio.showingTrackInfo = true;
			// The order relative to the field writes does not matter here, since dialog 2 is only
			// built at showDialog(2), from the fields as they stand then.
			audio.prepareTrackInfoDialog();
			audio.showDialog(2);
		}
	}

	/**
	 * Posted to the handler for a track with no file, so it runs after the click handler has
	 * returned.
	 */
	static final class ShowTrackInfoFromItem implements Runnable {
		final Audio70526 audio;
		final AudioItem item;

		ShowTrackInfoFromItem(Audio70526 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			// Fallback that shows dialog 2 with only the item's title and description; every other
			// field is blanked.
			audio.removeDialog(3);
			audio.resetTrackInfo();
			audio.prepareTrackInfoDialog();
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.applyTrackInfoText();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}

	/**
	 * Posted by showTrackInfo when a fetch returned no data.
	 */
	static final class ShowTrackInfoError implements Runnable {
		final Audio70526 audio;

		ShowTrackInfoError(Audio70526 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			// Removes dialog 3 before the long toast is shown.
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
