package com.elnotra.module.vpm.utils;

/**
 * The zoom math a player uses when the app gives none: the picture stays whole, unpanned.
 */
public class DummyZoomMath extends AbstractZoomMath {

    @Override
    public void setTranslateX(float translateX) {
        this.translateX = 0f;
    }

    @Override
    public void setTranslateY(float translateY) {
        this.translateY = 0f;
    }
}
