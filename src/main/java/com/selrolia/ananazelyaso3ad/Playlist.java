package com.selrolia.ananazelyaso3ad;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with the track and position reached and the play mode. PlaylistLoader reads
 * and writes it as a JSON app file; PlaylistExpander adds tracks to it.
 */
public class Playlist {

	/**
	 * One entry: the audio file or url, its title, description and track type
	 */
	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	String id;
	String name;
	List<Track> tracks = new ArrayList<>();
	int trackIndex;
	long trackPosition;
	int playMode;

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	Playlist(Playlist from) {
		this(from.id, from.name);
		tracks = from.tracks;
		trackIndex = from.trackIndex;
		trackPosition = from.trackPosition;
		playMode = from.playMode;
	}

	/**
	 * Reads and writes a playlist in an app file
	 */
	public static class PlaylistLoader extends Playlist {

		public enum LoaderState { PENDING, RUNNING, LOADED, CANCELLED, FAILED }

		volatile LoaderState state = LoaderState.PENDING;
		// When the file was saved
		long timestamp;

		PlaylistLoader() {
			super(null, null);
		}

		PlaylistLoader(Playlist playlist) {
			super(playlist);
		}

		boolean isCancelled() {
			return (state == LoaderState.CANCELLED);
		}

		/**
		 * Read the playlist; content that is not a playlist ends FAILED
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		void load(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			byte[] data = new byte[(int) context.getFileStreamPath(filename).length()];
			try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
				in.readFully(data);
			}
			try {
				JSONObject json = new JSONObject(new String(data, "UTF-8"));
				timestamp = json.getLong("timestamp");
				id = json.getString("id");
				name = json.getString("name");
				trackIndex = json.getInt("trackIndex");
				trackPosition = json.getLong("trackPosition");
				playMode = json.getInt("playMode");
				JSONArray list = json.getJSONArray("tracks");
				tracks = new ArrayList<>();
				for (int i = 0; i < list.length(); i++) {
					JSONObject track = list.getJSONObject(i);
					tracks.add(new Track(track.getString("file"), track.getString("title"),
							track.getString("description"), track.getString("type")));
				}
				if (!isCancelled()) {
					state = LoaderState.LOADED;
				}
			} catch (JSONException e) {
				state = LoaderState.FAILED;
			}
		}

		/**
		 * Write the playlist with the time of saving as its timestamp
		 */
		void save(Context context, String filename) throws IOException {
			timestamp = System.currentTimeMillis();
			JSONObject json = new JSONObject();
			try {
				JSONArray list = new JSONArray();
				for (Track track : tracks) {
					list.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("type", track.type));
				}
				json.put("timestamp", timestamp).put("id", id).put("name", name)
						.put("trackIndex", trackIndex).put("trackPosition", trackPosition)
						.put("playMode", playMode).put("tracks", list);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(json.toString().getBytes("UTF-8"));
			}
		}
	}

	/**
	 * Adds tracks from parallel arrays to a playlist's tracks
	 */
	public static class PlaylistExpander extends Playlist {

		public enum ExpanderState { PENDING, RUNNING, EXPANDED, CANCELLED }

		volatile ExpanderState state = ExpanderState.PENDING;

		PlaylistExpander(String id, String name) {
			super(id, name);
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return (state == ExpanderState.CANCELLED);
		}

		/**
		 * Add a track for each file that the list does not hold yet, with the title, description
		 * and type at the same index ("" where an array is shorter)
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (isCancelled()) {
				return this;
			}
			state = ExpanderState.RUNNING;
			List<Track> expanded = new ArrayList<>(tracks);
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				boolean held = false;
				for (Track track : expanded) {
					held |= track.file.equals(files[i]);
				}
				if (!held) {
					expanded.add(new Track(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
				}
			}
			tracks = expanded;
			if (!isCancelled()) {
				state = ExpanderState.EXPANDED;
			}
			return this;
		}

		private static String entry(String[] array, int index) {
			return (index < array.length ? array[index] : "");
		}

		Playlist getPlaylist() {
			return new Playlist(this);
		}
	}
}
