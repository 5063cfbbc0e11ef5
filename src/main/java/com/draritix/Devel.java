package com.draritix;

/**
 * Site for experimental feature enablers. This is how we turn on/off
 * our work in progress.
 */
public class Devel {
    /** Enable the tween view */
    public static final boolean TWEEN_ENABLED = false;
    /** Enable ribbon trackball handling */
    public static final boolean RIBBON_TRACKBALL_ENABLED = true;
    /** Enable the wheel */
    public static final boolean WHEEL_ENABLED = false;
    /** Enable docks */
    public static final boolean DOCK_ENABLED = true;
}
