package com.nordeto.geazyalbumtop;

/**
 * The status of the playlist that a playlist manager service is working on.
 */
public enum PlaylistStatus {
	/**
	 * Stored by name: the tests read "FRESH" back as a string from the manager's saved STATUS.
	 * Renaming a constant changes what is saved.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
