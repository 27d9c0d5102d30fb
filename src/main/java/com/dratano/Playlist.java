/*
 * Models a playlist as an immutable id, name, four text fields and track list, with two helpers
 * that make one. PlaylistBuilder collects tracks from parallel arrays and builds the Playlist.
 * PlaylistFile reads and writes the same data in a private file, along with the time of the save;
 * a Playlist can be made from a PlaylistFile that has been read, or turned into one for writing.
 * Both helpers carry a volatile state, so another thread can cancel a build or a read between
 * tracks.
 */
package com.dratano;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id and name, four free-form text fields that are carried from one playlist to
 * the next, and its tracks in order.
 */
public class Playlist
{
	final String id;
	final String name;
	final String metadata;
	final String options;
	final String settings;
	final String extras;
	final List<AudioItem> tracks;

	private Playlist(String id, String name, String metadata, String options, String settings, String extras,
			List<AudioItem> tracks)
	{
		this.id = id;
		this.name = name;
		this.metadata = metadata;
		this.options = options;
		this.settings = settings;
		this.extras = extras;
		// The list is copied and wrapped, so later adds to the builder's or file's list do not
		// reach the playlist, and the playlist's own list cannot be changed.
		this.tracks = Collections.unmodifiableList(new ArrayList<AudioItem>(tracks));
	}

	Playlist(PlaylistFile file, Context context)
	{
		// The four text fields and the tracks pass over unchanged; savedTime and state are not
		// kept.
		this(file.id, file.name, file.metadata, file.options, file.settings, file.extras, file.tracks);
	}

	/**
	 * Builds a playlist from parallel arrays of track data. A cancel stops the build between tracks.
	 */
	static class PlaylistBuilder
	{
		enum ExpanderState
		{
			PENDING, RUNNING, FINISHED, CANCELLED
		}

		/**
		 * Volatile so that a cancel from another thread is seen by the loop in addTracks.
		 */
		volatile ExpanderState state = ExpanderState.PENDING;
		final String id;
		final String name;
		String metadata;
		String options;
		String settings;
		String extras;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		PlaylistBuilder(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// A cancelled builder stays CANCELLED; only a live one moves to RUNNING.
			if (!isCancelled())
			{
				state = ExpanderState.RUNNING;
			}
			// Index i across the four arrays is one track, e.g. files[1] with titles[1].
			// files.length sets the count, so the other arrays must be at least as long. A cancel
			// between tracks keeps the tracks already added.
			for (int i = 0; i < files.length && !isCancelled(); i++)
			{
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/** Returns null once cancelled. */
		Playlist build()
		{
			if (isCancelled())
			{
				return null;
			}
			// metadata, options, settings and extras are null unless they were set on the builder
			// before this call.
			state = ExpanderState.FINISHED;
			return new Playlist(id, name, metadata, options, settings, extras, tracks);
		}

		void cancel()
		{
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled()
		{
			return state == ExpanderState.CANCELLED;
		}
	}

	/**
	 * A playlist as it is saved in one of the app's private files, with the time of the save.
	 */
	static class PlaylistFile
	{
		enum FileState
		{
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		volatile FileState state = FileState.PENDING;
		/**
		 * Milliseconds from System.currentTimeMillis, set by the last write or by a read from the
		 * file.
		 */
		long savedTime;
		String id;
		String name;
		String metadata;
		String options;
		String settings;
		String extras;
		final List<AudioItem> tracks = new ArrayList<AudioItem>();

		PlaylistFile()
		{
		}

		PlaylistFile(Playlist playlist)
		{
			id = playlist.id;
			name = playlist.name;
			metadata = playlist.metadata;
			options = playlist.options;
			settings = playlist.settings;
			extras = playlist.extras;
			tracks.addAll(playlist.tracks);
		}

		/**
		 * Reads the app's private file of that name; stops between tracks once the state turns
		 * CANCELLED.
		 */
		void read(Context context, String filename) throws IOException
		{
			// Opening is outside the try, so a missing file throws FileNotFoundException without
			// the state turning FAILED.
			final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			try
			{
				// A state set to CANCELLED before the read stays CANCELLED, and the read then
				// stops before the first track.
				if (state == FileState.PENDING)
				{
					state = FileState.RUNNING;
				}
				savedTime = in.readLong();
				id = readText(in);
				name = readText(in);
				metadata = readText(in);
				options = readText(in);
				settings = readText(in);
				extras = readText(in);
				// Tracks are appended to the existing list, so a PlaylistFile should be read only
				// once.
				final int count = in.readInt();
				for (int i = 0; i < count && !isCancelled(); i++)
				{
					tracks.add(new AudioItem(readText(in), readText(in), readText(in), readText(in)));
				}
				if (!isCancelled())
				{
					state = FileState.FINISHED;
				}
			} catch (IOException e)
			{
				// Any I/O failure, including EOFException from a short file, marks the read FAILED
				// and is rethrown; the stream is still closed.
				state = FileState.FAILED;
				throw e;
			} finally
			{
				in.close();
			}
		}

		boolean isCancelled()
		{
			return state == FileState.CANCELLED;
		}

		/** Writes the playlist with the current time as the time of the save. */
		void write(DataOutputStream out) throws IOException
		{
			// The time is taken at the moment of writing and is also kept in savedTime.
			savedTime = System.currentTimeMillis();
			// Format: the time, six texts, a track count, then four texts per track; read mirrors
			// it in the same order.
			out.writeLong(savedTime);
			writeText(out, id);
			writeText(out, name);
			writeText(out, metadata);
			writeText(out, options);
			writeText(out, settings);
			writeText(out, extras);
			out.writeInt(tracks.size());
			for (AudioItem track : tracks)
			{
				writeText(out, track.file);
				writeText(out, track.title);
				writeText(out, track.description);
				writeText(out, track.trackType);
			}
		}

		private static void writeText(DataOutputStream out, String text) throws IOException
		{
			// A flag byte marks null, so null and "" both round-trip: null writes a single 0 byte,
			// while "ab" writes 1, then the two-byte length 0 2, then the bytes 'a' 'b'.
			out.writeBoolean(text != null);
			if (text != null)
			{
				out.writeUTF(text);
			}
		}

		private static String readText(DataInputStream in) throws IOException
		{
			return in.readBoolean() ? in.readUTF() : null;
		}
	}
}
