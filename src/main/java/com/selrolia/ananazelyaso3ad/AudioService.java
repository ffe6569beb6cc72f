package com.selrolia.ananazelyaso3ad;

/**
 * Stand-in for the app's playback service: only the playlist hand-over of the playlist manager is
 * here. It keeps the playlist it is given as the one to play; there is no playback engine.
 */
public final class AudioService {

	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
