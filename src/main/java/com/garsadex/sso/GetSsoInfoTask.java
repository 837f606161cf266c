/*
 * Loads a snapshot of single sign-on info off the main thread and hands it to a callback. The
 * background step reads the current credentials from the work configuration and asks an
 * SsoFetcher, built from the constructor arguments, for the snapshot, keeping it in a field.
 * onPostExecute passes that field to the listener unless the task was cancelled. An exception is
 * only logged and leaves the field null, which the listener then receives.
 */
package com.garsadex.sso;

import android.os.AsyncTask;

import com.garsadex.awork.WorkConfig;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.sso.SsoInfoListener;

public class GetSsoInfoTask extends AsyncTask<Void,Void,Void> {

	private final SsoFetcher fetcher;
	private SsoInfoSnapshot result;
	private SsoFetchCallback listener;

	public GetSsoInfoTask(int flag,String baseUrl,String twfId,SsoFetchCallback listener) {
		fetcher = new SsoFetcher(flag,baseUrl,twfId);
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return fetchInBackground(params);
	}

	protected Void fetchInBackground(Void... params) {
		try {
			AuthInfo authInfo = WorkConfig.getInstance().getAuthInfo();
			result = fetcher.fetchSsoInfo(authInfo);
			if (result != null) {
				Log.info("GetSSOInfoTask","get sso info success");
			} else {
				Log.info("GetSSOInfoTask","get sso info fail");
			}
		} catch (Exception e) {
			Log.error("GetSSOInfoTask", "get sso info fail",e);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		deliverResult(result);
	}

	@Override
	protected void onPreExecute() {
		
	}

	/**
	 * The Void argument is ignored; the delivered value is the field set by the background step.
	 */
	protected void deliverResult(Void result) {
		if(listener != null && !isCancelled() ){
				listener.onResult(this.result);
		}
	}
}
