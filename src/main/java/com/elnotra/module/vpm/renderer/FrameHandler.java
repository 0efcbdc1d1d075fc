package com.elnotra.module.vpm.renderer;

/**
 * Told the size of the decoded video when the decoder learns it.
 */
public interface FrameHandler {
    void onSizeChanged(int width, int height);
}
