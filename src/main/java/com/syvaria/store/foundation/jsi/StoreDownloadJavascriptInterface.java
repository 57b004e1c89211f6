/*
 * Lets page scripts drive APK downloads keyed by URL: status and reason lookups, start, cancel,
 * install, and a task query that answers through JS callbacks. StoreBiz maps the URL to a StoreApp
 * record for download and cancel. AppDownloader maps the URL to a download id for install and
 * query. queryDownloadTask calls its JS callback synchronously, before it returns.
 */
package com.syvaria.store.foundation.jsi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.syvaria.store.biz.StoreBiz;
import com.syvaria.store.biz.model.StoreApp;
import com.syvaria.store.foundation.AppDownloader;
import com.syvaria.store.foundation.model.DownloadTask;
import com.syvaria.v3.webengine.SyvariaWebView;
import com.syvaria.v3.webengine.jsi.JavascriptInterface;

import org.json.JSONObject;

public class StoreDownloadJavascriptInterface extends JavascriptInterface {

	public StoreDownloadJavascriptInterface(Context context, SyvariaWebView webView) {
		super(context, webView);
	}
	
	@android.webkit.JavascriptInterface
	public int getDownloadStatus(String downloadUrl) {
		return AppDownloader.getInstance().getDownloadStatus(downloadUrl);
	}
	
	@android.webkit.JavascriptInterface
	public int getDownloadReason(String downloadUrl) {
		return AppDownloader.getInstance().getDonwloadReason(downloadUrl);
	}
	
	@android.webkit.JavascriptInterface
	public boolean downloadApkFile(String downloadUrl, boolean isUpgrade) {
		// Only the record found for this URL is passed on, so it must already be stored in
		// StoreBiz; isUpgrade is forwarded unchanged.
		StoreApp storeAppInfo = StoreBiz.getInstance().queryStoreApp(downloadUrl);
		return AppDownloader.getInstance().download(storeAppInfo, isUpgrade);
	}
	
	@android.webkit.JavascriptInterface
	public boolean cancelDownloadApk(String downloadUrl) {
		StoreApp storeAppInfo = StoreBiz.getInstance().queryStoreApp(downloadUrl);
		return AppDownloader.getInstance().remove(storeAppInfo);
	}
	
	@android.webkit.JavascriptInterface
	public boolean installApk(String downloadUrl) {
		boolean installed = false;
		
		long downloadId = AppDownloader.getInstance().getDownloadId(downloadUrl);
		// An id of zero or less means no known download, so false is returned without looking up a
		// file.
		if (downloadId > 0) {
			Uri apkUri = AppDownloader.getInstance().getDownloadFile(downloadId);
			if (apkUri != null) {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The APK MIME type sends the view intent to the package installer; true means
					// only that the installer opened, not that installation finished.
					i.setDataAndType(apkUri, "application/vnd.android.package-archive");
					mContext.startActivity(i);
					installed = true;
				} catch (Exception e) {
				}
			}
		}
		
		return installed;
	}
	
	@android.webkit.JavascriptInterface
	public boolean queryDownloadTask(String downloadUrl, String callback) {
		// The return value says whether a download id was found, not whether succeed fired: a
		// known id with no task info returns true yet calls failed.
		boolean remote = true;
		
		long downloadId = AppDownloader.getInstance().getDownloadId(downloadUrl);
		if (downloadId <= 0) {
			remote = false;
			// failed gets two arguments, the quoted URL and -1.
			mWebView.invokeJsCallback(callback + ".failed", toJsString(downloadUrl) + ", -1");
		} else {
			DownloadTask downloadTask = AppDownloader.getInstance().getDownloadTaskInfo(downloadUrl);
			if (downloadTask == null) {
				mWebView.invokeJsCallback(callback + ".failed", toJsString(downloadUrl) + ", -1");
			} else {
				// succeed gets the quoted URL and the task JSON as a quoted string, which the page
				// must parse.
				mWebView.invokeJsCallback(callback + ".succeed", 
						toJsString(downloadUrl) + "," + toJsString(downloadTask.toJson()));
			}
		}
		
		return remote;
	}
	
	private static String toJsString(String value) {
		return JSONObject.quote(String.valueOf(value));
	}
}
