/*
 * Runnable posted to the main thread by RedirectingProviderHandler.isRemoteEncrypted: it runs the
 * native encryption check, stores the answer in the shared one-element array, then opens the
 * condition variable the caller is blocked on.
 */
package com.garsadex.sec.providerhook;

import android.os.ConditionVariable;

import com.garsadex.ssl.safeapp.CryptoFilesManager;

import java.io.FileDescriptor;

final class RemoteEncryptionCheck implements Runnable {
    final FileDescriptor descriptor;
    final ConditionVariable done;
    final boolean encrypted;
    final boolean[] results;

    RemoteEncryptionCheck(boolean[] results, FileDescriptor descriptor, boolean encrypted, ConditionVariable done) {
        this.results = results;
        this.descriptor = descriptor;
        this.encrypted = encrypted;
        this.done = done;
    }

    public void run() {
        this.results[0] = CryptoFilesManager.nativeIsRemoteFileEncrypted(this.descriptor, this.encrypted);
        // Opened only after the write, so the waiting thread reads the stored result rather than
        // the initial false.
        this.done.open();
    }
}
