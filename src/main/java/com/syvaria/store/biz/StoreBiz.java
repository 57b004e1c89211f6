/*
 * Process-wide entry point to the store database: prepare builds one instance that owns a StoreDB.
 * The data methods forward to that StoreDB, and insertStoreApps does so by looping over
 * insertStoreApp. getInstance returns null until prepare has run, and later prepare calls leave
 * the first instance in place.
 */
package com.syvaria.store.biz;

import android.content.Context;

import com.syvaria.store.biz.model.StoreApp;

import java.util.List;

public class StoreBiz {
	
	private static final Object sInstanceLocker = new Object();
	private static StoreBiz sInstance = null;
	private Context mContext;
	private StoreDB mStoreDb;
	
	public static void prepare(Context context) {
		synchronized (sInstanceLocker) {
			if (sInstance == null) {
				sInstance = new StoreBiz(context);
			}
		}
	}
	
	public static StoreBiz getInstance() {
		return sInstance;
	}
	
	private StoreBiz(Context context){
		this.mStoreDb = new StoreDB(context);
	}
	
	public boolean insertStoreApp(StoreApp storeApp){
		return mStoreDb.insertStoreApp(storeApp);
	}
	
	/**
	 * Returns false for a null list and true for an empty one. Each app is still tried after a
	 * failure; for example, with three apps where the second fails, all three are attempted and
	 * the result is false.
	 */
	public boolean insertStoreApps(List<StoreApp> storeApps){
		boolean isSucess = false;
		if(storeApps == null){
			return isSucess;
		}
		isSucess = true;
		for (StoreApp storeApp : storeApps) {
			boolean success = insertStoreApp(storeApp);
			if(!success){
				isSucess = success;
			}
		}
		return isSucess;
	}
	
	public boolean deleteStoreApp(String appPackage){
		return mStoreDb.deleteStoreApp(appPackage);
	}
	
	public boolean updateStoreApp(StoreApp storeApp){
		return mStoreDb.updateStoreApp(storeApp);
	}
	
	public StoreApp queryStoreApp(String appPackage, int appVersionCode){
		return mStoreDb.queryStoreApp(appPackage, appVersionCode);
	}
	
	public StoreApp queryStoreApp(String downLoadUrl){
		return mStoreDb.queryStoreApp(downLoadUrl);
	}
	
	public List<StoreApp> queryStoreApps(){
		return mStoreDb.queryStoreApps();
	}
	
	public boolean insertDownloadId(String downloadUrl,long downloadId){
		return mStoreDb.insertDownloadTask(downloadUrl, downloadId);
	}
	
	public boolean deleteDownloadId(String downloadUrl){
		return mStoreDb.deleteDownloadTask(downloadUrl);
	}
	
	/**
	 * Returns -1 when no task is stored for the URL or the query fails.
	 */
	public long queryDownloadId(String downloadUrl){
		return mStoreDb.queryDownloadId(downloadUrl);
	}
	
	public String queryDownloadUrl(long downloadId){
		return mStoreDb.queryDownloadUrl(downloadId);
	}
	
	public List<String> queryDownloadTask(){
		return mStoreDb.queryDownloadTask();
	}

}
