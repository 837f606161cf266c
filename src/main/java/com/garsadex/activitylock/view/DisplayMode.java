/*
 * Display states for the pattern grid; PatternEntryListener switches the grid to Correct or Wrong
 * after each pattern.
 */
package com.garsadex.activitylock.view;

public enum DisplayMode {
    /**
     * The pattern drawn is correct (i.e draw it in a friendly color)
     */
    Correct,
    Animate,
    /**
     * The pattern is wrong (i.e draw a foreboding color)
     */
    Wrong
}
