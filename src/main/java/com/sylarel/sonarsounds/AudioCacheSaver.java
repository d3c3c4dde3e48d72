/*
 * Persists an AudioCacheMap on an IntentService worker thread. It writes the map into a pooled
 * Parcel and marshalls the parcel to bytes. The bytes go to the private file in MODE_PRIVATE,
 * which replaces any earlier content. The stopped flag is checked once, before writing, so a stop
 * that comes later lets the save finish.
 */
package com.sylarel.sonarsounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map to the private file FILENAME, in the map's own parcel form, and
 * broadcasts SAVED, CANCELLED when the service is stopped first, or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.sylarel.sonarsounds.AudioCacheSaver.broadcast.";

    // Set in onDestroy on the main thread, read on the worker thread
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        // Starts as CANCELLED, so a service already stopped skips the write and still broadcasts.
        String result = "CANCELLED";
        if (!stopped) {
            final Parcel parcel = Parcel.obtain();
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeToParcel(parcel, 0);
                out.write(parcel.marshall());
                result = "SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
                result = "ERROR";
            } finally {
                // The parcel goes back to the pool on success and on failure alike.
                parcel.recycle();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
