package com.elnotra.videoplayer;

/**
 * stores all zoom-related attributes : image position, scale and focus in view.
 */
public class ZoomState {

    //X in view
    private float positionX;

    //Y in view
    private float positionY;

    //scale
    private float scale;

    //focus X
    private float focusX;

    //focus Y
    private float focusY;

    /**
     * Snapshot of a zoom; fields are set only here and have no setters, so a state cannot change
     * after capture.
     */
    ZoomState(float positionX, float positionY, float scale, float focusX, float focusY) {
        this.positionX = positionX;
        this.positionY = positionY;
        this.scale = scale;
        this.focusX = focusX;
        this.focusY = focusY;
    }

    public float getFocusY() {
        return focusY;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getPositionX() {
        return positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    public float getScale() {
        return scale;
    }

    @Override
    public String toString() {
        return "Position: (" + positionX + ", " + positionY + "),  scale: " + scale + " and focus: (" + focusX + ", " + focusY + ")";
    }
}
