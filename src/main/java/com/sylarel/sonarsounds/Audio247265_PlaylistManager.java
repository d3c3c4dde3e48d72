/*
 * Runs playlist load, save and expand jobs one at a time on a background worker thread, driven by
 * action intents, and reports each outcome with a broadcast in the default category. Loading reads
 * a private file and checks its age. Expanding builds a new playlist from the static current
 * playlist plus four string-array resources, and saving writes a playlist back to a private file.
 * Each step records a status both in this instance and in a private SharedPreferences file, so the
 * static helpers can query progress from any ContextWrapper. Load and expand replace the static
 * current playlist on success; expand needs it set first, by a load or by setPlaylist.
 */
package com.sylarel.sonarsounds;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p/>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio247265_PlaylistManager extends IntentService {
    // Name of the shared preferences file
    private static final String MgrPrefName = "com.sylarel.sonarsounds.Audio247265.PlaylistManager";

    // Actions
    private static final String ACTION_LOAD_PLAYLIST = "com.sylarel.sonarsounds.Audio247265.PlaylistManager.action.LOAD";
    /**
     * Save writes currentPlaylist to the file named by EXTRA_FILENAME in the app's private file
     * space.
     */
    private static final String ACTION_SAVE_PLAYLIST = "com.sylarel.sonarsounds.Audio247265.PlaylistManager.action.SAVE";
    /**
     * Expand uses the current playlist's metadata and the four resource id extras, and can chain a
     * save when EXTRA_SAVE_AFTER_EXPANDING is true.
     */
    private static final String ACTION_EXPAND_PLAYLIST = "com.sylarel.sonarsounds.Audio247265.PlaylistManager.action.EXPAND";
    /**
     * Cancel is acted on in onStartCommand on the main thread rather than on the worker queue, so
     * it can reach a job that is already running.
     */
    private static final String ACTION_CANCEL_LOADING_OR_EXPANDING = "com.sylarel.sonarsounds.Audio247265.PlaylistManager.action.CANCEL";

    // Extra parameters - filename
    private static final String EXTRA_FILENAME = "com.sylarel.sonarsounds.PlaylistManager.extra.FILENAME";

    // Extra parameters - maximum age in milliseconds of playlist file (older than this and it is reported as stale)
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sylarel.sonarsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extra parameters - status
    private static final String EXTRA_STATUS = "com.sylarel.sonarsounds.PlaylistManager.extra.STATUS";

    // Extra parameters - indicate if should save playlist after expanding
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sylarel.sonarsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extra parameters - playlist Id
    private static final String EXTRA_PLAYLIST_ID = "com.sylarel.sonarsounds.PlaylistManager.extra.PLAYLIST_ID";

    // Extra parameters for resource Ids - playlist track file names
    private static final String EXTRA_FILES_RES_ID = "com.sylarel.sonarsounds.PlaylistManager.extra.FILES_RES_ID";

    // Extra parameters for resource Ids - playlist track titles
    private static final String EXTRA_TITLES_RES_ID = "com.sylarel.sonarsounds.PlaylistManager.extra.TITLES_RES_ID";

    // Extra parameters for resource Ids - playlist track descriptions
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sylarel.sonarsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Extra parameters for resource Ids - playlist track types
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sylarel.sonarsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.sylarel.sonarsounds.Audio247265.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist; EXTRA_STATUS then holds STALE, NOT_FOUND or
     * ERROR_LOADING, or LOADING when the read ended in the FAILED state without an exception.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sylarel.sonarsounds.Audio247265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries only EXTRA_FILENAME.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.sylarel.sonarsounds.Audio247265.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_PLAYLIST_ID of the new playlist, which is already stored in currentPlaylist
     * when this is sent.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.sylarel.sonarsounds.Audio247265.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries the status name at the time of sending, plus the file name and playlist id when they
     * are known.
     */
    private static final String BROADCAST_ERROR = "com.sylarel.sonarsounds.Audio247265.PlaylistManager.broadcast.ERROR";

    // The last loaded/expanded playlist
    private static Playlist currentPlaylist = null;
    /**
     * Instance copy of the status, volatile because onDestroy on the main thread reads it while
     * the worker thread writes it; the static queries use the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Loading/expanding/saving
    private volatile boolean cancelled;
    /**
     * Set by a worker-thread job and read from the main thread by onStartCommand and onDestroy to
     * cancel that job, hence volatile. The cancelled flag above likewise stays true once set, so
     * later jobs queued to this same instance also report cancellation.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio247265_PlaylistManager() {
        super("Audio247265_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller supply the source for an expand without loading a file; the field is static,
     * so every instance and caller shares it.
     */
    static void setPlaylist(final Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Reads the persisted status because callers have no reference to the running service; returns
     * UNKNOWN when no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Retrieve the app's shared preferences
        SharedPreferences prefs = context.getSharedPreferences(MgrPrefName, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Retrieve saved status for this playlist manager
            if (prefs.contains("STATUS")) {
                String status_name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(status_name);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audio247265_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Status reflects only the latest step recorded, e.g. after an expand that chains a save it
     * moves through EXPANDED, SAVING and then SAVED.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio247265_PlaylistManager.getStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio247265_PlaylistManager.getStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * commit() writes synchronously, so the persisted status is updated before any broadcast that
     * follows, and receivers calling getStatus see the new value.
     */
    private void setStatus(PlaylistStatus status) {

        // Save the current status in the playlist manager object
        this.status = status;

        // Retrieve the app's shared preferences
        SharedPreferences prefs = this.getSharedPreferences(MgrPrefName, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Retrieve editor for this playlist
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Save status for this playlist manager
                editor.putString("STATUS", status.name());

                // Commit
                editor.commit();
            }
        }
    }

    // Attempt to load a playlist from the named local file. If max_age is positive and the file
    // is more than max_age milliseconds old, the playlist is reported as stale and not returned
    private Playlist loadPlaylist(String filename, long max_age)
    {
        // Stays null unless the file was read completely and is fresh enough; the caller tells the
        // cases apart by the status this method leaves.
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (null != loader) {
            try {
                // Load the playlist out of the private file space for this app
                long now = System.currentTimeMillis();
                // now is taken before the read, so time spent reading does not count toward the
                // age.
                loader.read(this, filename);
                // A cancelled read, or one that ended FAILED without throwing, returns null and
                // leaves the status as the caller set it (LOADING).
                if ((!loader.isCancelled()) &&
                        (loader.state != Playlist.PlaylistFile.FileState.FAILED)) {
                    // Has max age expired?
                    long age = now - loader.timestamp;
                    // Example: with the default max_age of 86,400,000 ms, a file stamped
                    // 90,000,000 ms before now is STALE; a timestamp later than now gives a
                    // negative age and is also STALE; max_age of 0 or less skips the check.
                    if ((max_age > 0) &&
                            (age < 0 || age > max_age)) {
                        // Playlist is out of date
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Playlist is current, return it
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND rather than as a loading error, so
                // receivers can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Needs a playlist and a non-empty file name; otherwise control falls to the error
        // reporting at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field so cancel requests see it; onDestroy leaves it
            // alone while the status is SAVING so a write is not cut short.
            loader = new Playlist.PlaylistFile(playlist);
            try {
                if (null != loader) {
                    loader.state = Playlist.PlaylistFile.FileState.WRITING;

                    DataOutputStream out = null;
                    try {
                        // openFileOutput in MODE_PRIVATE replaces any existing contents of the
                        // file.
                        out = new DataOutputStream(
                                new BufferedOutputStream(openFileOutput(filename,
                                        Context.MODE_PRIVATE)));
                        loader.write(out);
                        loader.state = Playlist.PlaylistFile.FileState.DONE;
                    } catch (IOException ex) {
                        loader.state = Playlist.PlaylistFile.FileState.FAILED;
                        // Rethrown after marking FAILED so that the finally block closes the
                        // stream and the outer catch reports ERROR_SAVING.
                        throw ex;
                    } finally {
                        if (out != null) {
                            try {
                                // The nested finally makes close run even if flush throws.
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }

                    this.setStatus(PlaylistStatus.SAVED);

                    // Broadcast saved playlist
                    Intent intent_playlist_saved = new Intent();
                    intent_playlist_saved.setAction(Audio247265_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    intent_playlist_saved.addCategory(Intent.CATEGORY_DEFAULT);
                    intent_playlist_saved.putExtra(Audio247265_PlaylistManager.EXTRA_FILENAME, filename);
                    sendBroadcast(intent_playlist_saved);
                }
                // Returning here skips the error status and broadcast below, which only the
                // failure paths reach.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Nothing to save, invalid file name or the save failed
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Callers must set the status first, since its name is copied into the broadcast; null
     * arguments simply leave their extras out.
     */
    private void broadcastError(String filename, String playlist_id) {
        // Broadcast error
        Intent intent_error = new Intent();
        intent_error.setAction(Audio247265_PlaylistManager.BROADCAST_ERROR);
        intent_error.addCategory(Intent.CATEGORY_DEFAULT);
        intent_error.putExtra(Audio247265_PlaylistManager.EXTRA_STATUS, status.name());
        if (null != filename) {
            intent_error.putExtra(Audio247265_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (null != playlist_id) {
            intent_error.putExtra(Audio247265_PlaylistManager.EXTRA_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(intent_error);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread when the service stops; it marks a running read or write as
     * cancelled unless a save is in progress, and cancels a pending or running expander.
     */
    @Override
    public void onDestroy() {
        // Cancel unfinished file operations unless a save is in progress
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                ((loader.state == Playlist.PlaylistFile.FileState.READING) ||
                 (loader.state == Playlist.PlaylistFile.FileState.WRITING))) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if ((expander != null) &&
                ((expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||
                (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread for every intent before it is queued for the worker thread.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId){
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onHandleIntent processes intents one after another, so a queued
            // cancel would only run after the job it should stop; the volatile flags let the
            // running job see it.
            if (ACTION_CANCEL_LOADING_OR_EXPANDING.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests that the service stop, which leads to onDestroy.
                this.stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called on the worker thread, one intent at a time; each branch ends by setting a final
     * status and sending a broadcast, plus a second one when an expand chains a save.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Execute tasks in a separate thread
        if (intent != null) {
            final String action = intent.getAction();

            // Load playlist
            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                // Set loading flag
                this.setStatus(PlaylistStatus.LOADING);
                // Retrieve filename to load
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Retrieve maximum age of the playlist file
                final long max_age_milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

                // The maximum age defaults to one day (AlarmManager.INTERVAL_DAY) when the extra
                // is absent.
                if (filename == null || "".equals(filename)) {
                    // Can't load, file name is invalid
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    // Broadcast error
                    broadcastError(filename, null);
                } else {
                    // Attempt to load the playlist
                    Playlist playlist = loadPlaylist(filename, max_age_milliseconds);
                    // Checked after loadPlaylist returns, because cancelling only sets flags; an
                    // expander left from an earlier expand in this instance also counts.
                    if (cancelled ||
                            ((loader != null) && (loader.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled()))) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Broadcast error
                        broadcastError(filename, null);
                    } else {
                        if (null == playlist) {
                            // Broadcast not loaded
                            Intent intent_not_loaded = new Intent();
                            intent_not_loaded.setAction(Audio247265_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            intent_not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            intent_not_loaded.putExtra(Audio247265_PlaylistManager.EXTRA_STATUS, status.name());
                            intent_not_loaded.putExtra(Audio247265_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(intent_not_loaded);
                        } else {
                            // Broadcast loaded
                            Intent intent_loaded = new Intent();
                            intent_loaded.setAction(Audio247265_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            intent_loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so receivers that call getPlaylist see the
                            // new playlist.
                            currentPlaylist = playlist;
                            intent_loaded.putExtra(Audio247265_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(intent_loaded);
                        }
                    }
                }
            }
            // Expand playlist from resource arrays
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Stays null when there is no source playlist, so the error broadcast then carries
                // no playlist id.
                String error_playlist_id = null;

                // Set expanding flag
                this.setStatus(PlaylistStatus.EXPANDING);
                // Retrieve source playlist to expand
                final Playlist source_playlist = currentPlaylist;
                if (null != source_playlist) {
                    // Set error playlist Id
                    error_playlist_id = source_playlist.id;
                    // Retrieve track name resource Id's of playlist to load
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int description_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Retrieve indication of whether the playlist should be saved after expanding
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null file name passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                        saveAfterExpanding = true;
                    }
                    // Attempt to expand the playlist
                    Playlist expanded_playlist = null;
                    // A cancel that arrived before this job started skips expansion; the check
                    // below reports it.
                    if (cancelled) {
                        // Reported below, with a cancellation of the expander itself
                    } else if (null != source_playlist) {
                        final Resources resources = getResources();
                        if (null != resources) {
                            // Held in the field so a cancel request or onDestroy can reach the
                            // expansion while it runs.
                            this.expander = new Playlist.PlaylistExpander(source_playlist.id, source_playlist.title);
                            if (null != this.expander) {
                                // Expand the playlist from the resource arrays
                                final String[] track_files = resources.getStringArray(files_res_id);
                                final String[] track_titles = resources.getStringArray(titles_res_id);
                                final String[] track_descriptions = resources.getStringArray(description_res_id);
                                final String[] track_types = resources.getStringArray(track_types_res_id);
                                // The source metadata is copied onto the expander so that the
                                // expanded playlist keeps it.
                                this.expander.description = source_playlist.description;
                                expander.category = source_playlist.category;
                                expander.author = source_playlist.author;
                                expander.copyright = source_playlist.copyright;
                                expanded_playlist = this.expander
                                        .expand(track_files, track_titles, track_descriptions, track_types)
                                        .toPlaylist();
                            }
                        }
                    }
                    // Was the operation cancelled?
                    if (cancelled || ((expander != null) && (expander.isCancelled()))) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast error
                        broadcastError(null, error_playlist_id);
                    } else if (expanded_playlist == null) {
                        // Reached when no result was produced, for example when getResources
                        // returned null.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Broadcast error
                        broadcastError(null, error_playlist_id);
                    } else {
                        // Update status
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (null != expanded_playlist) {
                            // Broadcast expanded
                            Intent intent_expanded = new Intent();
                            intent_expanded.setAction(Audio247265_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            intent_expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the source playlist; the broadcast goes out before the
                            // optional save, so receivers learn of the expansion even if the save
                            // then fails.
                            currentPlaylist = expanded_playlist;
                            intent_expanded.putExtra(Audio247265_PlaylistManager.EXTRA_PLAYLIST_ID, expanded_playlist.id);
                            sendBroadcast(intent_expanded);
                            // Should we save the playlist?
                            if (saveAfterExpanding) {
                                savePlaylist(expanded_playlist, filename);
                            }
                        }
                    }
                }
                else {
                    // There is no current playlist to expand, so no playlist id is available for
                    // the error broadcast.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast error
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {

                // Set saving flag
                this.setStatus(PlaylistStatus.SAVING);
                // Save current playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and ends in SAVED or ERROR_SAVING; with no
                // current playlist it reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL_LOADING_OR_EXPANDING.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
