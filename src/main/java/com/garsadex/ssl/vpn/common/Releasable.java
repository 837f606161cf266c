package com.garsadex.ssl.vpn.common;

/**
 * Job run by RecordTimer each time its period comes round.
 */
public interface Releasable {

	void lockAndLoad();
}
