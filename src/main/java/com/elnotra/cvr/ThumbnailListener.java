package com.elnotra.cvr;

/**
 * Interface for classes that need to know whenever a thumbnail image has loaded.
 */
public interface ThumbnailListener {

    /**
     * Called when a load with no card finishes, including a failed one.
     */
    void onLoaded();
}
