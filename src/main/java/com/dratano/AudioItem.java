/*
 * Holds one track's fields, fixed at construction; Playlist, PlaylistFile and the activity read
 * them directly.
 */
package com.dratano;

/**
 * One track of a playlist: the URL of its audio file, its title, description and track type.
 */
public class AudioItem
{
	/**
	 * A null or empty file makes the activity show the track's info from the item alone.
	 */
	final String file;
	final String title;
	final String description;
	final String trackType;

	AudioItem(String file, String title, String description, String trackType)
	{
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
