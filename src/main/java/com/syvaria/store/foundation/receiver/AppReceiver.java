/*
 * Listens for package added, replaced and removed broadcasts, reports each one to the store's
 * install endpoint, then has AppUpgrader reload installed apps. The version sent comes from the
 * installed package, or from AppUpgrader's record when that reads zero, as after removal. Any
 * exception, including a missing data URI, is logged and skips the rest, including the reload.
 */
package com.syvaria.store.foundation.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.syvaria.store.R;
import com.syvaria.store.foundation.AppUpgrader;
import com.syvaria.store.foundation.util.HttpUtil;
import com.syvaria.v3.utils.SystemUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class AppReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			// Package broadcasts carry a package: URI whose scheme-specific part is the package
			// name.
			String pn = intent.getData().getSchemeSpecificPart();
			long vc = SystemUtil.getVersionCode(context, pn);
			if (vc == 0) {
				vc = AppUpgrader.getInstance().getVersionCode(pn);
			}
			if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
				reportAppInstall(context, pn, vc, true);
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				reportAppInstall(context, pn, vc, false);
			}

			// Runs for every action received, including ones that send no report.
			AppUpgrader.getInstance().reloadInstallApp();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    private void reportAppInstall(Context context, String pn, long vc, boolean install) {
    	String url = context.getString(R.string.store_app_install_url);
    	AsyncHttpClient client = new AsyncHttpClient();
		client.setMaxConnections(5);
		RequestParams params = new RequestParams();
		params.put("pn", Uri.encode(pn));
		params.put("vc", vc);
		// Type 1 marks an install or replace, type 2 a removal.
		params.put("type", install ? 1 : 2);

    	// The request is asynchronous, and both handlers only log, so a failed report is not
    	// retried.
    	client.get(context, url, HttpUtil.getExtraHeader(context), params, new AsyncHttpResponseHandler() {
    		@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
    			Log.d("AppReceiver", "reportAppInstall onSuccess status=" + statusCode);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Log.d("AppReceiver", "reportAppInstall onFailure status=" + statusCode);
			}
		});
	}
}
