package com.garsadex.sec.share.view;

/**
 * Called when the resolver's view asks to close it.
 */
public interface ResolverCloseCallback {
    void onFinish();
}
