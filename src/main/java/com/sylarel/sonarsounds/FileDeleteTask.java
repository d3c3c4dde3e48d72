/*
 * Runs one File.delete on a new thread, then posts the result through a Handler on the main
 * looper. The callback therefore always runs on the main thread, after the delete.
 */
package com.sylarel.sonarsounds;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the outcome on the main thread.
 */
public class FileDeleteTask {
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    public void execute(final String path) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // False when the file is missing or cannot be removed, for example a folder that
                // is not empty.
                final boolean success = new File(path).delete();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(success);
                    }
                });
            }
        }, "FileDeleteTask").start();
    }
}
