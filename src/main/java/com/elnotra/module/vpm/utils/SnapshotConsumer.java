package com.elnotra.module.vpm.utils;

import android.graphics.Bitmap;

/**
 * Receives the frame asked for by VideoPlayerModule.requestSnapshot, on the player's thread.
 */
public interface SnapshotConsumer {
    void updateSnapshot(Bitmap snapshot);
}
