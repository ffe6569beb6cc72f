package com.selrolia.ananazelyaso3ad;

/**
 * Where the playlist manager stands with the current playlist. The names are stored in shared
 * preferences, so renaming one breaks statuses saved before.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
