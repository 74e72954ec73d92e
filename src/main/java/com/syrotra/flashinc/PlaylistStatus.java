/*
 * UNKNOWN first, then per operation an in-progress state followed by its possible outcomes.
 */
package com.syrotra.flashinc;

/**
 * The state of PlaylistManager's last load, expansion or save, as it persists it.
 */
enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
