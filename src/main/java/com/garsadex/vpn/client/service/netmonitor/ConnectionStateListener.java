/*
 * Callback interface that receives a connection state transition as its old and new integer codes.
 */
package com.garsadex.vpn.client.service.netmonitor;

public interface ConnectionStateListener
{
    void onStateChanged(int oldState, int newState);
}
