package com.garsadex.activity;

/** Two-button action callback used by the various alert dialogs. */
public interface ActionCallback {
    /**
     * Positive button click.
     *
     * @param index position index associated with the bound view
     */
    public void onPositive(int index);

    /**
     * Negative button click.
     *
     * @param index position index associated with the bound view
     */
    public void onNegative(int index);
}
