/*
 * Holds the one LineSelectionModel that getInstance returns, created at class initialization.
 */
package com.garsadex.ssl.vpn.common;

class LineSelectionModelHolder {
	static final LineSelectionModel instance = new LineSelectionModel();
}
