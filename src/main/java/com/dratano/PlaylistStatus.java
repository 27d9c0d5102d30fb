/*
 * Lists every state that a playlist load, expansion, save or cancel can leave the manager in.
 */
package com.dratano;

/**
 * The playlist manager's status, kept by name in its SharedPreferences.
 */
public enum PlaylistStatus
{
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING,
	CANCELLED_LOADING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
