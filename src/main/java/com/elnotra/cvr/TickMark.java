package com.elnotra.cvr;

/**
 * One tick of a TickScaleView: its x position and its height, in pixels.
 */
public class TickMark
{
    private int position;
    private int height;

    public TickMark(int x, int height)
    {
        this.position = x;
        this.height = height;
    }

    public int getPosition()
    {
        return position;
    }

    public int getHeight()
    {
        return height;
    }
}
