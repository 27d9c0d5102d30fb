/*
 * Tests Audio70526_PlaylistManager through its intents, starting each request with Host.start. The
 * manager's broadcasts are checked right after that call returns. Every test starts from the same
 * two-track playlist in the manager's static slot, with metadata, options and extras set and
 * settings left null, so a save and load shows which fields survive. Results are read from the
 * broadcasts' STATUS and FILENAME extras and from the status that the manager keeps in
 * SharedPreferences.
 */
package com.dratano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.dratano.Playlist.PlaylistBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the action and broadcast names; the extras use a different prefix, without
     * Audio70526.
     */
    private static final String PREFIX = "com.dratano.Audio70526.PlaylistManager.";
    private static final String EXTRA = "com.dratano.PlaylistManager.extra.";
    private final Host host = new Host();

    @Before
    public void setUp() {
        PlaylistBuilder builder = new PlaylistBuilder("list-1", "Evening");
        builder.metadata = "meta";
        builder.options = "opts";
        builder.extras = "more";
        Audio70526_PlaylistManager.setPlaylist(builder.addTracks(new String[] {"http://a/1.mp3", "http://a/2.mp3"},
                new String[] {"One", "Two"}, new String[] {"first", "second"}, new String[] {"mp3", "ogg"}).build());
    }

    private Intent request(String action, String filename) {
        Intent intent = new Intent(host.app, Audio70526_PlaylistManager.class).setAction(PREFIX + "action." + action);
        // A null filename leaves the extra off entirely, unlike an empty one.
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private List<Intent> broadcasts(String action) {
        return host.broadcasts(PREFIX + "broadcast." + action);
    }

    private String lastStatus(String action) {
        List<Intent> found = broadcasts(action);
        // STATUS of the newest broadcast with that action, given as a PlaylistStatus name.
        return found.get(found.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem track : playlist.tracks) {
            titles.add(track.title);
        }
        return titles;
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylistBack() {
        Playlist saved = Audio70526_PlaylistManager.getPlaylist();
        host.start(request("SAVE", "list.dat"));
        // The SAVE broadcast is already there when start returns, and it carries the file name.
        assertEquals("list.dat", broadcasts("PLAYLIST_SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // Clearing the static playlist shows that the next result comes from the file.
        Audio70526_PlaylistManager.setPlaylist(null);

        host.start(request("LOAD", "list.dat"));

        assertEquals(1, broadcasts("PLAYLIST_LOADED").size());
        Playlist loaded = Audio70526_PlaylistManager.getPlaylist();
        assertEquals("list-1", loaded.id);
        assertEquals("Evening", loaded.name);
        assertEquals(titles(saved), titles(loaded));
        AudioItem second = loaded.tracks.get(1);
        assertEquals("http://a/2.mp3 second ogg", second.file + " " + second.description + " " + second.trackType);
        // Settings was never set, so it stays null through the round trip while the other three
        // survive.
        assertEquals("meta opts null more", loaded.metadata + " " + loaded.options + " " + loaded.settings + " " + loaded.extras);
        // A successful load leaves FRESH as the stored status.
        assertEquals(PlaylistStatus.FRESH, Audio70526_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void loadReportsStaleMissingCorruptAndUnnamedFiles() throws Exception {
        host.start(request("SAVE", "old.dat"));
        // Makes the file older than the 5 ms max age below: 20 ms > 5 ms gives STALE.
        Thread.sleep(20);
        host.start(request("LOAD", "old.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals("STALE", lastStatus("PLAYLIST_NOT_LOADED"));
        // A max age of zero turns the age check off
        host.start(request("LOAD", "old.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        // This is the first successful load, so the count is 1.
        assertEquals(1, broadcasts("PLAYLIST_LOADED").size());

        host.start(request("LOAD", "none.dat"));
        assertEquals("NOT_FOUND", lastStatus("PLAYLIST_NOT_LOADED"));

        // A one-byte file exists but can't be read as a playlist, so the result is ERROR_LOADING
        // rather than NOT_FOUND.
        try (FileOutputStream out = host.app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            out.write(1);
        }
        host.start(request("LOAD", "bad.dat"));
        assertEquals("ERROR_LOADING", lastStatus("PLAYLIST_NOT_LOADED"));

        // A blank name is reported on the ERROR broadcast rather than on PLAYLIST_NOT_LOADED.
        host.start(request("LOAD", ""));
        assertEquals("ERROR_LOADING", lastStatus("ERROR"));
    }

    @Test
    public void expandKeepsThePlaylistAndAddsTheArraysTracks() {
        // The four resource arrays supply the tracks' files, titles, descriptions and types.
        host.start(request("EXPAND", "expanded.dat")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // The broadcast names the expanded playlist by its id.
        assertEquals("list-1", broadcasts("PLAYLIST_EXPANDED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio70526_PlaylistManager.getPlaylist();
        // The id, name, metadata and extras of the existing playlist are kept.
        assertEquals("list-1 Evening meta more", expanded.id + " " + expanded.name + " " + expanded.metadata + " " + expanded.extras);
        // Afterwards the track titles equal the array's titles exactly, in order.
        assertEquals(List.of(host.app.getResources().getStringArray(R.array.playlist_titles)), titles(expanded));
        // SAVE_AFTER_EXPANDING makes the manager save once, to the given file.
        assertEquals(1, broadcasts("PLAYLIST_SAVED").size());
        assertTrue(host.app.getFileStreamPath("expanded.dat").exists());

        Audio70526_PlaylistManager.setPlaylist(null);
        // With no playlist to expand, the request ends in ERROR_EXPANDING.
        host.start(request("EXPAND", "expanded.dat"));
        assertEquals("ERROR_EXPANDING", lastStatus("ERROR"));
    }

    @Test
    public void saveWithoutAFileNameIsAnError() {
        host.start(request("SAVE", ""));
        // A blank file name reports ERROR_SAVING and sends no PLAYLIST_SAVED.
        assertEquals("ERROR_SAVING", lastStatus("ERROR"));
        assertTrue(broadcasts("PLAYLIST_SAVED").isEmpty());
    }

    @Test
    public void cancelStopsLaterLoadsAndExpansions() {
        host.start(request("SAVE", "list.dat"));
        // CANCEL needs no file name; it affects the requests that come after it.
        host.start(request("CANCEL", null));

        host.start(request("LOAD", "list.dat"));
        assertEquals("CANCELLED_LOADING", lastStatus("ERROR"));
        host.start(request("EXPAND", "list.dat"));
        assertEquals("CANCELLED_EXPANDING", lastStatus("ERROR"));
        // The file saved before the cancel was never loaded.
        assertTrue(broadcasts("PLAYLIST_LOADED").isEmpty());
    }

    @Test
    public void statusHelpersAnswerFromTheStoredStatus() {
        // With nothing stored, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio70526_PlaylistManager.getStatus(host.app));
        store(PlaylistStatus.EXPANDING);
        // EXPANDING counts as expanding, loading and saving all at once.
        assertTrue(Audio70526_PlaylistManager.isExpanding(host.app));
        assertTrue(Audio70526_PlaylistManager.isLoading(host.app));
        assertTrue(Audio70526_PlaylistManager.isSaving(host.app));
        store(PlaylistStatus.SAVING);
        // SAVING counts only as saving, and LOADING does not count as expanding.
        assertFalse(Audio70526_PlaylistManager.isLoading(host.app));
        assertTrue(Audio70526_PlaylistManager.isSaving(host.app));
        store(PlaylistStatus.LOADING);
        assertTrue(Audio70526_PlaylistManager.isLoading(host.app));
        assertFalse(Audio70526_PlaylistManager.isExpanding(host.app));
    }

    private void store(PlaylistStatus status) {
        // Writes the status name under STATUS in the manager's preferences; commit writes
        // synchronously, so the helpers see it at once.
        host.app.getSharedPreferences("com.dratano.Audio70526.PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", status.name()).commit();
    }
}
