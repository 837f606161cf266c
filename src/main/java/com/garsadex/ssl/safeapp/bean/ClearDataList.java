/*
 * Holds a raw, untyped list of package entries behind a plain getter and setter.
 */
package com.garsadex.ssl.safeapp.bean;

import java.util.List;

public class ClearDataList {
	private List mSafeAppPackages;

	public List getSafeAppPackages() {
		return mSafeAppPackages;
	}

	public void setSafeAppPackages(List packages) {
		mSafeAppPackages = packages;
	}
}
