/*
 * Models a playlist as a fixed header plus a growable track list, with two ways to fill it on a
 * worker thread. PlaylistFile reads or writes a binary file through data streams, and
 * PlaylistExpander builds a playlist from parallel string arrays. Each keeps a volatile state that
 * another thread reads, and each keeps its result only when it finishes without being cancelled. A
 * finished PlaylistFile is then passed to the Playlist constructor, which copies its header and
 * tracks.
 */
package com.sylarel.sonarsounds;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header and its tracks, in order. It is read from and written to the app's
 * private files by PlaylistFile, and built from resource arrays by PlaylistExpander.
 */
public class Playlist {
    final String id;
    final String title;
    final String description;
    final String category;
    final String author;
    final String copyright;
    /**
     * Only the list reference is final; the reader and the expander add tracks to it while
     * building.
     */
    final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String title, String description, String category, String author,
                     String copyright) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.category = category;
        this.author = author;
        this.copyright = copyright;
    }

    /**
     * The playlist that the file last read.
     */
    Playlist(PlaylistFile file, Context context) {
        // Copies the header and the track references from the file's playlist, which must be set
        // by reading or construction, or this throws NullPointerException.
        this(file.playlist.id, file.playlist.title, file.playlist.description,
                file.playlist.category, file.playlist.author, file.playlist.copyright);
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * The four strings are written and read in the order file, title, description, type.
     */
    public static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Reads or writes one playlist file. The file holds a marker, the time it was written, the
     * header and then the tracks.
     */
    public static class PlaylistFile {
        enum FileState { READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Fixed first int of every playlist file; read rejects a file that starts with any other
         * value.
         */
        private static final int MARKER = 0x504C5354;

        // Set from the main thread to cancel a read on the worker thread
        volatile FileState state;
        // When the file was written, in milliseconds since the epoch
        long timestamp;
        /**
         * Set by the constructor for writing, or by read only after a full read that was not
         * cancelled.
         */
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the named file out of the app's private files. A missing file throws
         * FileNotFoundException, a file that is not a playlist IOException. Reading stops, and
         * keeps nothing, once the state is CANCELLED.
         */
        void read(Context context, String filename) throws IOException {
            // This overwrites any earlier state, so a CANCELLED set before read begins is lost; a
            // cancel must come while reading.
            state = FileState.READING;
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)))) {
                if (in.readInt() != MARKER) {
                    throw new IOException(filename + " is not a playlist");
                }
                timestamp = in.readLong();
                Playlist read = new Playlist(in.readUTF(), in.readUTF(), in.readUTF(),
                        in.readUTF(), in.readUTF(), in.readUTF());
                // The cancel check runs before each track, so a cancel stops between tracks; a
                // count of zero or less reads none.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    read.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // On cancel the state stays CANCELLED and the earlier playlist is kept, while
                // timestamp already holds the value from this file.
                if (!isCancelled()) {
                    playlist = read;
                    state = FileState.DONE;
                }
            } catch (IOException ex) {
                // A file that ends early throws EOFException, an IOException, so it too is marked
                // FAILED before being rethrown.
                state = FileState.FAILED;
                throw ex;
            }
        }

        /**
         * Writes the playlist, stamped with the time of writing.
         */
        void write(DataOutputStream out) throws IOException {
            // The field keeps the stamp that goes into the file, so the caller can read it after
            // writing.
            timestamp = System.currentTimeMillis();
            out.writeInt(MARKER);
            out.writeLong(timestamp);
            // writeUTF throws on a null string and on one over 65535 bytes in modified UTF-8, so
            // every header and track field must be non-null and within that size.
            for (String field : new String[] {playlist.id, playlist.title, playlist.description,
                    playlist.category, playlist.author, playlist.copyright}) {
                out.writeUTF(field);
            }
            // This count is what read loops on, so it must match the number of tracks that follow.
            out.writeInt(playlist.tracks.size());
            for (Track track : playlist.tracks) {
                out.writeUTF(track.file);
                out.writeUTF(track.title);
                out.writeUTF(track.description);
                out.writeUTF(track.type);
            }
        }
    }

    /**
     * Builds a playlist with the given header from parallel arrays of track files, titles,
     * descriptions and types.
     */
    public static class PlaylistExpander {
        enum ExpanderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private final String id;
        private final String title;
        /**
         * Optional header fields, to be set before expand copies them into the playlist.
         */
        String description = "";
        String category = "";
        String author = "";
        String copyright = "";
        /**
         * Written by expand on the worker thread and read by toPlaylist and by other threads to
         * learn the outcome.
         */
        volatile ExpanderState state = ExpanderState.PENDING;
        // Set from the main thread, read by expand on the worker thread
        private volatile boolean cancelled;
        /**
         * Set only on a finished expand, and returned by toPlaylist only while the state is DONE.
         */
        private Playlist playlist;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Only raises the flag; expand sees it between tracks and once more at the end, and sets
         * CANCELLED there.
         */
        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * One track for each entry; the four arrays must be of one length. Stops, and keeps
         * nothing, once cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.RUNNING;
            // Any null array, or any length that differs from files, fails before a playlist is
            // built; for example, 3 files with 2 titles ends as FAILED.
            if (files == null || titles == null || descriptions == null || types == null
                    || titles.length != files.length || descriptions.length != files.length
                    || types.length != files.length) {
                state = ExpanderState.FAILED;
                return this;
            }
            Playlist expanded = new Playlist(id, title, description, category, author, copyright);
            // With 3 entries and no cancel, tracks 0, 1 and 2 are added in array order.
            for (int i = 0; i < files.length && !cancelled; i++) {
                expanded.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            // Checked again after the loop, so a cancel that arrives during the last track still
            // discards the result.
            if (cancelled) {
                state = ExpanderState.CANCELLED;
            } else {
                playlist = expanded;
                state = ExpanderState.DONE;
            }
            // Returns itself so a call can chain straight into toPlaylist.
            return this;
        }

        /**
         * The expanded playlist, or null where expanding failed or was cancelled.
         */
        Playlist toPlaylist() {
            return state == ExpanderState.DONE ? playlist : null;
        }
    }
}
