package com.samsung.attvvm.utils;

import android.content.Context;

import org.apache.james.mime4j.message.storage.SimpleTempStorage;
import org.apache.james.mime4j.message.storage.TempStorage;

/**
 * Where message bodies are buffered while they are parsed.
 */
public class TempDirectory {

    /**
     * Keeps the bodies mime4j buffers in files inside the app's private cache folder.
     */
    public static void setTempDirectory(Context context) {
        System.setProperty("java.io.tmpdir", context.getCacheDir().getAbsolutePath());
        TempStorage.setInstance(new SimpleTempStorage());
    }
}
