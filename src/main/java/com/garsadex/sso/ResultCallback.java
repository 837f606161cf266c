/*
 * Receives the verify outcome: true after successful server verification, false on cancel.
 */
package com.garsadex.sso;

public interface ResultCallback {

  void onResult(boolean success);
}
