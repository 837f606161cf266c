package com.garsadex.activity;

/** No-op implementation of {@link ActionCallback}. */
public class DefaultActionCallback implements ActionCallback {
    /**
     * {@inheritDoc}
     */
    @Override
    public void onPositive(int which) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNegative(int which) {
    }
}
