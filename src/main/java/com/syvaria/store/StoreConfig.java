/*
 * Keeps the store's small settings in a shared-preference file named store_config, behind one
 * lazily created instance. The getters for the cloud result, request time and upgrade JSON first
 * read a default from the named-value file under /system/etc. They then pass that default to the
 * preference read.
 */
package com.syvaria.store;

import com.syvaria.v3.AppEnv;
import com.syvaria.v3.utils.NamedValueReader;
import com.syvaria.v3.utils.PrefOperater;

public class StoreConfig {
	
	private static final String PREF_CLOUD_APP_RESULT = "PREF_CLOUD_APP_RESULT";
	private static final String PREF_CLOUD_APP_RESP_TIME = "PREF_CLOUD_APP_RESP_TIME";
	
	private static final String PREF_UPGRADE_APP_JSON = "PREF_UPGRADE_APP_JSON";
	
	private static final String PREF_FIRST_ALERT = "PREF_FIRST_ALERT";
	
	/**
	 * Both fields read AppEnv.application when the instance is built, so AppEnv.application must
	 * be set before the first getInstance call.
	 */
	private PrefOperater mPrefOper = new PrefOperater(AppEnv.application.getContext(), "store_config");
	private NamedValueReader mNVReader = new NamedValueReader(AppEnv.application.getContext(), "/system/etc/syvaria/store_config", "");
	
	private StoreConfig(){}
	
	private static volatile StoreConfig sInstance = null;
	private static final Object sInstanceLocker = new Object();
	
	/**
	 * 获取单例
	 */
	public static StoreConfig getInstance(){
		// Double-checked locking: the volatile field lets this unlocked check see a fully built
		// instance. The second check under the lock stops two threads that both passed here from
		// each constructing one.
		if(sInstance == null){
			synchronized (sInstanceLocker) {
				if(sInstance == null){
					sInstance = new StoreConfig();
				}
			}
		}
		
		return sInstance;
	}
	
	public void setCloudAppResult(String json){
		mPrefOper.putString(PREF_CLOUD_APP_RESULT, json);
	}
	
	public String getCloudAppResult(){
		// The fallback is read from the file on every call, even when the preference already holds
		// a value.
		return mPrefOper.getString(PREF_CLOUD_APP_RESULT, mNVReader.readStringValue(PREF_CLOUD_APP_RESULT, null));
	}
	
	public void setCloudAppRequestTime(long miliseconds){
		mPrefOper.putLong(PREF_CLOUD_APP_RESP_TIME, miliseconds);
	}
	
	public long getCloudAppRequestTime(){
		return mPrefOper.getLong(PREF_CLOUD_APP_RESP_TIME, mNVReader.readLongValue(PREF_CLOUD_APP_RESP_TIME, 0L));
	}
	
	public void setUpgradeAppJson(String json){
		mPrefOper.putString(PREF_UPGRADE_APP_JSON, json);
	}
	
	public String getUpgradeAppJson(){
		return mPrefOper.getString(PREF_UPGRADE_APP_JSON, mNVReader.readStringValue(PREF_UPGRADE_APP_JSON, null));
	}
	
	public void setFirstUseAlerted(){
		mPrefOper.putBoolean(PREF_FIRST_ALERT, false);
	}
	
	/**
	 * Defaults to true while nothing is stored; setFirstUseAlerted writes false, after which this
	 * returns false.
	 */
	public boolean isFirstUseAlerted(){
		return mPrefOper.getBoolean(PREF_FIRST_ALERT, true);
	}
}
