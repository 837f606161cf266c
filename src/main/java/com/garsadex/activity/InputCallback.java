package com.garsadex.activity;

/** Simple callback receiving a string value. */
public interface InputCallback {
    /**
     * Receives the input value.
     *
     * @param inputValue input text
     */
    public void onInput(String inputValue);
}
