/*
 * Loads a saved AudioCacheMap on an IntentService worker thread and sends exactly one broadcast
 * for each intent. It reads the whole private file into a byte array, unmarshalls the bytes into a
 * pooled Parcel and rebuilds the map through AudioCacheMap.CREATOR. An IOException while opening
 * or reading the file gives ERROR, which carries no message.
 */
package com.sylarel.sonarsounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to the private file FILENAME and broadcasts LOADED with
 * FILENAME and the map as AUDIO_CACHE, CANCELLED when the service is stopped first, or ERROR, each
 * with FILENAME.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.sylarel.sonarsounds.AudioCacheLoader.broadcast.";

    // Set in onDestroy on the main thread, read on the worker thread
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        final Parcel parcel = Parcel.obtain();
        try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
            // The buffer is sized from the file's length on disk, so readFully fills it with the
            // whole file or throws EOFException if the file is shorter.
            final byte[] data = new byte[(int) getFileStreamPath(filename).length()];
            in.readFully(data);
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end of the data, so it must be rewound before
            // createFromParcel reads the entry count.
            parcel.setDataPosition(0);
            final AudioCacheMap map = AudioCacheMap.CREATOR.createFromParcel(parcel);
            // Checked only after the whole file is read and parsed, so a stop that comes during
            // reading still drops the loaded map.
            if (stopped) {
                broadcast.setAction(BROADCAST + "CANCELLED");
            } else {
                broadcast.setAction(BROADCAST + "LOADED");
                broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
            }
        } catch (IOException ex) {
            broadcast.setAction(BROADCAST + "ERROR");
        } finally {
            // Runs on every path, so the obtained parcel always goes back to the pool before the
            // broadcast is sent.
            parcel.recycle();
        }
        sendBroadcast(broadcast);
    }
}
