package com.garsadex.sec.intentcheck;

/**
 * Events at which data crosses into this app and the isolation policy is asked.
 */
public enum IsolateEvent {
    /** Clipboard content copied in another secure app is pasted here. */
    ISOLATE_EVENT_PASTEBOARD_IN
}
