/*
 * Exercises the playlist service under Robolectric: each test starts it with intents named from
 * the M and E prefixes, then checks the broadcast intent that host.await returns and the static
 * current playlist. Tests reset that shared playlist to null before loading, so the checks prove
 * the data came from the saved file.
 */
package com.selrolia.ananazelyaso3ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String M = "Audioplayer_1611679595_cc204d6347.PlaylistManager.";
    private static final String E = "com.selrolia.ananazelyaso3ad.PlaylistManager.extra.";

    private final Host host = new Host(M + "broadcast.PLAYLIST_LOADED", M + "broadcast.PLAYLIST_NOT_LOADED",
            M + "broadcast.PLAYLIST_EXPANDED", M + "broadcast.PLAYLIST_SAVED", M + "broadcast.ERROR");

    /**
     * Builds an explicit intent by prefixing Host.P to the action name and pinning the component
     * to PlaylistManager, so it reaches that service without intent resolution.
     */
    private Intent action(String name) {
        return new Intent(Host.P + M + "action." + name).setClass(host.app, PlaylistManager.class);
    }

    private PlaylistStatus status() {
        return PlaylistManager.getStatus(host.app);
    }

    /**
     * Saves a one-track playlist whose trackIndex is 1, which the load test reads back to show the
     * index survives the file round trip; a null filename is the failure case.
     */
    private void save(String filename) {
        Playlist playlist = new Playlist("id1", "Mine");
        playlist.tracks.add(new Playlist.Track("http://a/1.mp3", "One", "First", "audio"));
        playlist.trackIndex = 1;
        PlaylistManager.setCurrentPlaylist(playlist);
        host.start(action("SAVE").putExtra(E + "FILENAME", filename));
    }

    @Test
    public void aSavedPlaylistLoadsFresh() {
        save("list");
        assertEquals("list", host.await(M + "broadcast.PLAYLIST_SAVED").getStringExtra(E + "FILENAME"));
        PlaylistManager.setCurrentPlaylist(null);

        host.start(PlaylistManager.createLoadIntent(host.app, "list"));
        assertEquals("id1", host.await(M + "broadcast.PLAYLIST_LOADED").getStringExtra(E + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Mine", loaded.name);
        assertEquals(1, loaded.trackIndex);
        assertEquals("First", loaded.tracks.get(0).description);
        // assertSame, not assertEquals: loading must give AudioService the very object the manager
        // holds.
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void aStaleMissingOrUnnamedPlaylistIsNotLoaded() throws Exception {
        save("list");
        host.await(M + "broadcast.PLAYLIST_SAVED");
        // Sleeping 10 ms and then allowing a maximum age of 5 ms makes the saved file older than
        // the limit, so the load reports STALE rather than FRESH.
        Thread.sleep(10);
        host.start(action("LOAD").putExtra(E + "FILENAME", "list").putExtra(E + "MAX_AGE_MILLISECS", 5L));
        assertEquals("STALE", host.await(M + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(E + "STATUS"));
        host.start(PlaylistManager.createLoadIntent(host.app, "missing"));
        assertEquals("NOT_FOUND", host.await(M + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(E + "STATUS"));
        // An empty filename goes out on the error broadcast as ERROR_LOADING, unlike a missing
        // file, which goes out as PLAYLIST_NOT_LOADED with NOT_FOUND.
        host.start(PlaylistManager.createLoadIntent(host.app, ""));
        assertEquals("ERROR_LOADING", host.await(M + "broadcast.ERROR").getStringExtra(E + "STATUS"));
    }

    private Intent expand() {
        return action("EXPAND").putExtra(E + "FILES_RES_ID", android.R.array.phoneTypes)
                .putExtra(E + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(E + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(E + "TRACK_TYPES_RES_ID", android.R.array.imProtocols);
    }

    @Test
    public void expandingAddsEachFileOnceAndSaves() {
        save("list");
        host.await(M + "broadcast.PLAYLIST_SAVED");
        String[] files = host.app.getResources().getStringArray(android.R.array.phoneTypes);
        String[] titles = host.app.getResources().getStringArray(android.R.array.emailAddressTypes);
        // Running the same expansion twice checks deduplication: the second round must leave the
        // count at 1 plus the number of files, not 1 plus twice that.
        for (int round = 0; round < 2; round++) {
            host.start(expand().putExtra(E + "FILENAME", "expanded").putExtra(E + "SAVE_AFTER_EXPANDING", true));
            assertEquals("id1", host.await(M + "broadcast.PLAYLIST_EXPANDED").getStringExtra(E + "PLAYLIST_ID"));
            host.await(M + "broadcast.PLAYLIST_SAVED");
            Playlist expanded = PlaylistManager.getCurrentPlaylist();
            assertEquals(1 + files.length, expanded.tracks.size());
            // Index 2 holds files[1] because the saved track stays at index 0 and the expanded
            // files follow in array order.
            assertEquals(files[1], expanded.tracks.get(2).file);
            assertEquals(titles[1], expanded.tracks.get(2).title);
            // The expanded track list must be the same list AudioService plays from, not a copy.
            assertSame(expanded.tracks, AudioService.playlist.tracks);
        }
        // Reloading from the expanded file shows that SAVE_AFTER_EXPANDING wrote the new tracks,
        // not just the in-memory playlist.
        PlaylistManager.setCurrentPlaylist(null);
        host.start(PlaylistManager.createLoadIntent(host.app, "expanded"));
        host.await(M + "broadcast.PLAYLIST_LOADED");
        assertEquals(1 + files.length, PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void savingWithoutANameFails() {
        save(null);
        assertEquals("ERROR_SAVING", host.await(M + "broadcast.ERROR").getStringExtra(E + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelEndsAQueuedExpansion() {
        PlaylistManager.setCurrentPlaylist(new Playlist("id2", "Other"));
        PlaylistManager manager = host.service(PlaylistManager.class);
        // The worker looper is read by reflection so it can be paused; while it is paused the
        // expand intent queues up and the cancel intent arrives before expansion begins.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();
        host.start(expand());
        host.start(action("CANCEL"));
        // Once unpaused, the queued expansion sees the cancel and stops, so the empty id2 playlist
        // keeps zero tracks.
        shadowOf(worker).unPause();
        assertEquals("CANCELLED_EXPANDING", host.await(M + "broadcast.ERROR").getStringExtra(E + "STATUS"));
        assertEquals(0, PlaylistManager.getCurrentPlaylist().tracks.size());
    }
}
