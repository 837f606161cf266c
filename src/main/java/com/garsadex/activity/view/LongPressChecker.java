/*
 * Runs a delayed long-press check for a button and uses the window attach count saved by
 * saveAttachCount to detect reattachment.
 */
package com.garsadex.activity.view;

class LongPressChecker implements Runnable {
    final FlatButton button;
    private int savedAttachCount;

    LongPressChecker(FlatButton flatButton) {
        this.button = flatButton;
    }

    @Override // java.lang.Runnable
    public void run() {
        // A long click that is consumed sets touchHandled on the button.
        if (this.button.isPressed() && this.button.getParent() != null && this.savedAttachCount == this.button.getWindowAttachCount() && this.button.performLongClick()) {
            this.button.touchHandled = true;
        }
    }

    public void saveAttachCount() {
        this.savedAttachCount = this.button.getWindowAttachCount();
    }
}
