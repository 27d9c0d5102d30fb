/*
 * Drives Audio70526 end to end against a local HTTP server. Each test puts a playlist into the
 * manager's static slot and builds the activity. It then either lets Host run the started
 * services, or clicks a track and waits for the result. A track click fetches the file and reads
 * its ID3v1 tag, and ends in either the info dialog or a toast. The tests poll through Host.await
 * because that result arrives later on the main looper. The server is made fresh for each test and
 * stopped after it.
 */
package com.dratano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dratano.Playlist.PlaylistBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio70526Test {
    private final Host host = new Host();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The first child of the activity's content view is the track list; the cast throws if the
     * layout puts something else there.
     */
    private static ListView list(Audio70526 activity) {
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Collects the list's rows in order; each item is expected to be a title String.
     */
    private static List<String> shown(Audio70526 activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(activity).getCount(); i++) {
            titles.add((String) list(activity).getItemAtPosition(i));
        }
        return titles;
    }

    /** Starts the activity on a one-track playlist and chooses that track. */
    private Audio70526 chooseTrack(String file) {
        // The playlist is a static shared with the activity, so it must be set before the activity
        // is built: one track titled Song, with description About it.
        Audio70526_PlaylistManager.setPlaylist(new PlaylistBuilder("p", "P").addTracks(new String[] {file},
                new String[] {"Song"}, new String[] {"About it"}, new String[] {"mp3"}).build());
        Audio70526 activity = Robolectric.buildActivity(Audio70526.class).setup().get();
        // Clicking row 0 starts the fetch of that track's file for its info.
        shadowOf(list(activity)).performItemClick(0);
        return activity;
    }

    /** Waits for dialog 2 and checks that it shows the title and these fields. */
    private void assertTrackInfo(Audio70526 activity, String title, String artist, String album, String year, String description) {
        // A ProgressDialog is also an AlertDialog, so waiting for any latest dialog could stop on
        // the progress one; this waits for a dialog that is not a ProgressDialog.
        host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle());
        // The message is the track_info_text format filled with artist, album, year, a blank
        // fourth field, then the description.
        assertEquals(host.app.getString(R.string.track_info_text, artist, album, year, "", description), shadowOf(dialog).getMessage());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    private void awaitToast(Audio70526 activity) {
        // The toast comes only after the failed fetch, so poll for it.
        host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        // Clears the toast history so that a later awaitToast in the same test waits for a new
        // toast instead of seeing this one.
        ShadowToast.reset();
    }

    @Test
    public void startListsTheBuiltInPlaylistThenTheSavedOne() {
        List<String> builtIn = List.of(host.app.getResources().getStringArray(R.array.playlist_titles));
        // With no playlist set, the list is expected to show the built-in titles.
        Audio70526_PlaylistManager.setPlaylist(null);
        ActivityController<Audio70526> first = Robolectric.buildActivity(Audio70526.class).setup();
        host.runServices();
        assertEquals(builtIn, shown(first.get()));
        first.destroy();

        Audio70526_PlaylistManager.setPlaylist(null);
        Audio70526 second = Robolectric.buildActivity(Audio70526.class).setup().get();
        host.runServices();

        assertEquals(builtIn, shown(second));
        // The counts cover both launches: one load and one expansion in total, so the two launches
        // did not both expand.
        assertEquals(1, host.broadcasts("com.dratano.Audio70526.PlaylistManager.broadcast.PLAYLIST_LOADED").size());
        assertEquals(1, host.broadcasts("com.dratano.Audio70526.PlaylistManager.broadcast.PLAYLIST_EXPANDED").size());
    }

    @Test
    public void trackInfoShowsTheId3v1Tag() {
        // A 300-byte file whose last 128 bytes are an ID3v1 tag. TAG sits at 300 - 128 = 172, then
        // the title at 175, the artist at 205 (175 + 30), the album at 235 and the year at 265;
        // the rest of each field stays zero.
        byte[] file = new byte[300];
        put(file, 172, "TAG");
        put(file, 175, "Tag title");
        put(file, 205, "The Band");
        put(file, 235, "First Album");
        put(file, 265, "1999");
        Audio70526 activity = chooseTrack(Host.serve(server, "/song.mp3", 200, "audio/mpeg", file));

        // The dialog title is the playlist's title Song, not the tag's Tag title.
        assertTrackInfo(activity, "Song", "The Band", "First Album", "1999", "About it");
    }

    @Test
    public void trackInfoWithoutATagLeavesArtistAlbumAndYearBlank() {
        // Ten zero bytes are too short to hold a 128-byte tag, so the tag fields stay blank.
        Audio70526 activity = chooseTrack(Host.serve(server, "/short.mp3", 200, "audio/mpeg", new byte[10]));

        assertTrackInfo(activity, "Song", "", "", "", "About it");
    }

    @Test
    public void failedFetchesToastAndATrackWithoutAFileShowsItsText() {
        String page = "<html>Not audio</html>";
        // A 200 response carrying HTML instead of audio still counts as a failure, and its body is
        // kept in lastBadHtml.
        Audio70526 activity = chooseTrack(Host.serve(server, "/page", 200, "text/html", page.getBytes(StandardCharsets.UTF_8)));
        awaitToast(activity);
        assertEquals(page, activity.lastBadHtml);

        activity = chooseTrack(Host.serve(server, "/missing", 404, "text/html", "Not found".getBytes(StandardCharsets.UTF_8)));
        awaitToast(activity);
        assertEquals("Not found", activity.lastBadHtml);

        // Nothing is expected to listen on port 1, so the fetch fails with no body and lastBadHtml
        // stays null.
        activity = chooseTrack("http://127.0.0.1:1/unreachable.mp3");
        awaitToast(activity);
        assertNull(activity.lastBadHtml);

        // A track with no file shows the info dialog directly, with blank tag fields.
        activity = chooseTrack("");
        assertTrackInfo(activity, "Song", "", "", "", "About it");
    }

    private static void put(byte[] data, int at, String text) {
        // ISO-8859-1 encodes each char as one byte, so the text fills exactly its length from the
        // given offset.
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, data, at, bytes.length);
    }
}
