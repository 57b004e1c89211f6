/*
 * Handles DownloadManager completion broadcasts. It maps the download id back to a store URL,
 * tells AppDownloader the download finished, then opens the package installer on the file. Ids
 * that StoreBiz has no URL for are ignored.
 */
package com.syvaria.store.foundation.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.syvaria.store.biz.StoreBiz;
import com.syvaria.store.foundation.AppDownloader;

public class DownloadReceiver extends BroadcastReceiver {
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		// The extra defaults to -1 when missing, so an absent or non-positive id stops here.
		if (downloadId <= 0) return;
		
		String downloadUrl = StoreBiz.getInstance().queryDownloadUrl(downloadId);
		if (TextUtils.isEmpty(downloadUrl)) return;
		
		// Marks the download done before the install prompt, so the state updates even when no
		// file URI is found.
		AppDownloader.getInstance().onDownloaded(downloadUrl);
		
		Uri apkUri = AppDownloader.getInstance().getDownloadFile(downloadId);
		if (apkUri != null) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setDataAndType(apkUri, "application/vnd.android.package-archive");
				context.startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
