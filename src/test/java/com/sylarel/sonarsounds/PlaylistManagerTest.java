/*
 * Tests the playlist manager, an intent service, under Robolectric. Each test builds action
 * intents from a shared prefix with extras under a separate prefix, hands them to the service, and
 * checks the last broadcast it sent and the status it persists. The current playlist lives in
 * static state on the manager, so tests set it directly and setUp clears it. Saved playlists go to
 * the application's private file storage, so a file saved early in a test can be loaded later in
 * the same test.
 */
package com.sylarel.sonarsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are PREFIX plus "action." and broadcasts are PREFIX plus "broadcast.", but extra
     * keys use the different EXTRA prefix, so the two must not be swapped.
     */
    private static final String PREFIX = "com.sylarel.sonarsounds.Audio247265.PlaylistManager.";
    private static final String EXTRA = "com.sylarel.sonarsounds.PlaylistManager.extra.";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The playlist is static, so clearing it keeps one test's playlist from leaking into the
        // next.
        Audio247265_PlaylistManager.setPlaylist(null);
    }

    private static Intent action(String name) {
        return new Intent(PREFIX + "action." + name);
    }

    /** Creates the manager as Android would and hands it the intent. */
    private Audio247265_PlaylistManager handle(Intent intent) {
        // Runs onCreate and then delivers the intent through handleIntent synchronously, so
        // broadcasts and file writes have finished when this returns.
        return Robolectric.buildIntentService(Audio247265_PlaylistManager.class, intent).create().handleIntent().get();
    }

    /** The last broadcast the manager sent. */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws if nothing has been broadcast yet, so it must only be called after a handled
        // intent has sent something.
        return sent.get(sent.size() - 1);
    }

    private void assertBroadcast(String name, PlaylistStatus status) {
        assertEquals(PREFIX + "broadcast." + name, lastBroadcast().getAction());
        // Checks the broadcast action and also the status the manager persisted, read back through
        // getStatus.
        assertEquals(status, Audio247265_PlaylistManager.getStatus(app));
    }

    private static Playlist sample() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl-1", "Nature");
        expander.description = "Sounds of nature";
        expander.category = "Relax";
        expander.author = "Sylarel";
        expander.copyright = "2026";
        // Builds exactly one track, whose file, title, description and type come from index 0 of
        // the four parallel arrays.
        return expander.expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"Track A"},
                new String[] {"audio/mpeg"}).toPlaylist();
    }

    private Intent load(String filename) {
        return action("LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylistBack() {
        Audio247265_PlaylistManager.setPlaylist(sample());
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "nature.pl"));
        assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED);

        // Clearing the playlist first proves the fields asserted below were read from the file,
        // not left in the static field.
        Audio247265_PlaylistManager.setPlaylist(null);
        handle(load("nature.pl"));
        // A playlist that loads successfully is reported as FRESH, not as SAVED.
        assertBroadcast("PLAYLIST_LOADED", PlaylistStatus.FRESH);
        Playlist loaded = Audio247265_PlaylistManager.getPlaylist();
        assertEquals("pl-1", loaded.id);
        assertEquals("Nature", loaded.title);
        assertEquals("Sounds of nature", loaded.description);
        assertEquals("Relax", loaded.category);
        assertEquals("Sylarel", loaded.author);
        assertEquals("2026", loaded.copyright);
        assertEquals(1, loaded.tracks.size());
        Playlist.Track track = loaded.tracks.get(0);
        assertEquals("a.mp3|A|Track A|audio/mpeg",
                track.file + "|" + track.title + "|" + track.description + "|" + track.type);
    }

    @Test
    public void loadReportsStaleMissingUnnamedAndForeignFiles() throws Exception {
        Audio247265_PlaylistManager.setPlaylist(sample());
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "old.pl"));
        // Sleeping 20 ms makes the saved file older than the 10 ms limit passed next, so the load
        // is refused as STALE.
        Thread.sleep(20);
        handle(load("old.pl").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        // The status also travels in the broadcast as its name, under the STATUS extra.
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        handle(load("missing.pl"));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        // An empty file name gives a generic ERROR broadcast, while a missing file gives
        // PLAYLIST_NOT_LOADED, so the two cases stay distinguishable.
        handle(load(""));
        assertBroadcast("ERROR", PlaylistStatus.ERROR_LOADING);

        // Writes bytes that are not a saved playlist into the same private storage the manager
        // reads, so the load finds the file but cannot use it.
        try (FileOutputStream out = app.openFileOutput("foreign.pl", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        handle(load("foreign.pl"));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void saveWithoutPlaylistOrNameFails() {
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "none.pl"));
        assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING);
        // With no playlist set, the failed save creates no file at all.
        assertFalse(app.getFileStreamPath("none.pl").exists());

        Audio247265_PlaylistManager.setPlaylist(sample());
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void expandBuildsOneTrackPerArrayEntryAndSaves() {
        Audio247265_PlaylistManager.setPlaylist(sample());
        handle(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.sample_playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.sample_playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.sample_playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.sample_playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded.pl"));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // With SAVE_AFTER_EXPANDING the manager broadcasts PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED, so the expand broadcast is second to last.
        Intent expanded = sent.get(sent.size() - 2);
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals("pl-1", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED);

        Playlist playlist = Audio247265_PlaylistManager.getPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.sample_playlist_titles);
        assertEquals(titles.length, playlist.tracks.size());
        // Titles follow the resource array order, and index 2 requires the arrays to hold at least
        // three entries.
        assertEquals(titles[2], playlist.tracks.get(2).title);
        // Expanding replaces the tracks but keeps the description that sample() set.
        assertEquals("Sounds of nature", playlist.description);
        assertTrue(app.getFileStreamPath("expanded.pl").exists());
    }

    @Test
    public void expandWithoutPlaylistFails() {
        handle(action("EXPAND"));
        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING);
        // A failed expand leaves the playlist null rather than creating an empty one.
        assertNull(Audio247265_PlaylistManager.getPlaylist());
    }

    @Test
    public void cancelStopsTheServiceAndItsLoadAndExpand() {
        Audio247265_PlaylistManager.setPlaylist(sample());
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "nature.pl"));

        // Built without an intent so that onStartCommand and onHandleIntent can be called by hand
        // on the same instance.
        Audio247265_PlaylistManager manager =
                Robolectric.buildIntentService(Audio247265_PlaylistManager.class).create().get();
        // CANCEL arrives through onStartCommand and makes the service stop itself; the later load
        // and expand on this instance then report cancelled statuses instead of doing their work.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        assertTrue(shadowOf(manager).isStoppedBySelf());

        manager.onHandleIntent(load("nature.pl"));
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING);
        manager.onHandleIntent(action("EXPAND"));
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
    }

    @Test
    public void statusChecksReadThePersistedStatus() {
        // Before any status has been persisted, getStatus reports UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio247265_PlaylistManager.getStatus(app));
        handle(load(""));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio247265_PlaylistManager.getStatus(app));
        assertFalse(Audio247265_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audio247265_PlaylistManager.isSavingOrExpanding(app));

        // What the manager persists while it works
        String[][] cases = {{"EXPANDING", "true true true"}, {"LOADING", "false true false"},
                {"SAVING", "false false true"}};
        // Each case stores a status name under STATUS in the manager's preferences, then compares
        // isExpanding, isLoadingOrExpanding and isSavingOrExpanding, in that order; for example,
        // LOADING gives "false true false".
        for (String[] c : cases) {
            app.getSharedPreferences("com.sylarel.sonarsounds.Audio247265.PlaylistManager", 0)
                    .edit().putString("STATUS", c[0]).commit();
            assertEquals(c[0], c[1], Audio247265_PlaylistManager.isExpanding(app) + " "
                    + Audio247265_PlaylistManager.isLoadingOrExpanding(app) + " "
                    + Audio247265_PlaylistManager.isSavingOrExpanding(app));
        }
    }
}
