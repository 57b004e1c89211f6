/*
 * Exposes store app state to JavaScript in a SyvariaWebView, so page scripts can read protocol and
 * screen flags, installed package versions, the download and upgrade queues and cached app info,
 * and can launch apps or a search activity. Most calls hand off at once to singletons
 * (AppDownloader, AppUpgrader, StoreAppInfoFetcher, StoreBiz, JsDataCache) and return primitives
 * or JSON strings. Results that arrive later go back through named JS callbacks. fetchStoreAppInfo
 * calls callback.succeed or callback.failed on the main thread. Upgrade and download callback
 * names are passed to the IStoreAppCallback given at construction. That callback may be null, and
 * then those registrations do nothing.
 */
package com.syvaria.store.foundation.jsi;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import com.syvaria.store.BuildInfo;
import com.syvaria.store.biz.StoreBiz;
import com.syvaria.store.biz.model.StoreApp;
import com.syvaria.store.foundation.AppDownloader;
import com.syvaria.store.foundation.AppStoreFilter;
import com.syvaria.store.foundation.AppUpgrader;
import com.syvaria.store.foundation.StoreAppInfoFetcher;
import com.syvaria.store.foundation.util.PlatformUtil;
import com.syvaria.v3.AppEnv;
import com.syvaria.v3.webengine.SyvariaWebView;
import com.syvaria.v3.webengine.JsDataCache;
import com.syvaria.v3.webengine.jsi.JavascriptInterface;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreAppJavascriptInterface extends JavascriptInterface {
	
	/**
	 * Implemented by the host so that a callback name registered from JS is tied to the WebView
	 * that registered it; this class only passes the name on.
	 */
	public interface IStoreAppCallback {
		public void registerUpgradeCallback(SyvariaWebView webView, String callback);
		public void registerDownloadCallback(SyvariaWebView webView, String callback);
	}
	
    public StoreAppJavascriptInterface(Context context, SyvariaWebView webView, IStoreAppCallback callback) {
        super(context, webView);
        mCallback = callback;
    }
    
    @android.webkit.JavascriptInterface
    public int getProtocolVersion() {
        return BuildInfo.STORE_PROTOCOL_VERSION;
    }
    
    @android.webkit.JavascriptInterface
    public boolean getFullScreen() {
        return BuildInfo.ENABLE_FULL_SCREEN;
    }

    @android.webkit.JavascriptInterface
    public void registerUpgradeCallback(String callback) {
    	// With no host callback the registration is dropped, and the page gets no sign of it.
    	if (mCallback != null) {
    		mCallback.registerUpgradeCallback(mWebView, callback);
    	}
    }
    
    @android.webkit.JavascriptInterface
    public void registerDownloadCallback(String callback) {
    	if (mCallback != null) {
    		mCallback.registerDownloadCallback(mWebView, callback);
    	}
    }
    
    @android.webkit.JavascriptInterface
    public boolean isFilter(String pn) {
    	boolean filter = false;
    	// Returns false both when the package is not filtered and when the lookup throws, so a
    	// failure reads as not filtered.
    	try {
    		filter = AppStoreFilter.getInstance().isFilter(pn);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return filter;
    }
    
    @android.webkit.JavascriptInterface
    public boolean isInstalled(String pn, int vc) {
    	boolean installed = false;
    	try {
    		// For a package that is not installed, getPackageInfo throws NameNotFoundException,
    		// which is caught below, so the result is false.
    		PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(pn, 0);
    		// vc is a minimum: installed version 5 with vc 3 gives true, with vc 7 gives false,
    		// and vc 0 or below matches any installed version.
    		if (packageInfo != null && packageInfo.versionCode >= vc) {
    			installed = true;
    		}

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		return installed;
    }
    
    @android.webkit.JavascriptInterface
    public boolean startApp(String pn) {
    	boolean started = false;
    	try {
            // Lists every launcher activity on the device and takes the first whose package equals
            // pn; a package with no launcher entry returns false without throwing.
            Intent intentToResolve = new Intent(Intent.ACTION_MAIN);
            intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> list = mContext.getPackageManager().queryIntentActivities(intentToResolve, 0);
            ResolveInfo startActivityInfo = null;
            for (ResolveInfo ri : list) {
                String packageName = ri.activityInfo.packageName;
                if (packageName.equals(pn)) {
                    startActivityInfo = ri;
                    break;
                }
            }

            if (startActivityInfo == null) {
            	return started;
            }

            Intent intent = new Intent();
            intent.setComponent(new ComponentName(pn, startActivityInfo.activityInfo.name));
            // Starting an activity from a non-Activity context requires NEW_TASK, so the launch
            // works whatever context was passed in.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
    		
    		// Set only after startActivity returns without throwing.
    		started = true;

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		return started;
    }
    
    @android.webkit.JavascriptInterface
    public int getDownloadTaskCount() {
    	return AppDownloader.getInstance().getDownloadCount();
    }
    
    @android.webkit.JavascriptInterface
    public String getDownloadStoreAppInfo() {
    	// Stays null, which JS sees as null, when the downloader gives no list or a conversion
    	// throws; an empty list yields "[]".
    	String jsonString = null;
    	List<StoreApp> list = AppDownloader.getInstance().getDownloadApps();
    	if (list != null) {
			try {
				JSONArray jsonArray = new JSONArray();
				for (StoreApp storeApp : list) {
					// convertToJson yields a JSON string, which is parsed back into an object so
					// that the array holds nested objects rather than quoted strings.
					JSONObject j = new JSONObject(StoreApp.convertToJson(storeApp));
					jsonArray.put(j);
				}
				jsonString = jsonArray.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	return jsonString;
    }
    
    @android.webkit.JavascriptInterface
    public int getUpgradeStoreCount() {
    	return AppUpgrader.getInstance().getUpgradeCount();
    }
    
    @android.webkit.JavascriptInterface
    public String getUpgradeStoreAppInfo() {
    	// Same shape as getDownloadStoreAppInfo, except that conversion errors are not logged
    	// here.
    	String jsonString = null;
    	List<StoreApp> list = AppUpgrader.getInstance().getUpgradeApps();
    	if (list != null) {
			try {
				JSONArray jsonArray = new JSONArray();
				for (StoreApp storeApp : list) {
					JSONObject j = new JSONObject(StoreApp.convertToJson(storeApp));
					jsonArray.put(j);
				}
				jsonString = jsonArray.toString();
			} catch (Exception e) {
			}
		}
    	return jsonString;
    }
    
    @android.webkit.JavascriptInterface
    public String getStoreAppInfo(String pn, int vc) {
    	StoreApp storeApp = StoreAppInfoFetcher.getInstance().get(pn, vc);
    	// Returns an empty string rather than null when the fetcher has no entry for pn and vc, so
    	// the page can test for an empty string.
    	if (storeApp == null) {
    		return "";
    	}

        return StoreApp.convertToJson(storeApp);
    }
    
    @android.webkit.JavascriptInterface
    public boolean fetchStoreAppInfo(String pn, int vc, final String callback) {
    	// Returns whatever fetch reports; the app data arrives later. WebView calls must run on
    	// the UI thread, so both outcomes are posted through runOnMainThread.
    	return StoreAppInfoFetcher.getInstance().fetch(pn, vc, new StoreAppInfoFetcher.IFetchCallback() {
			@Override
			public void succeed(final StoreApp storeApp) {
				AppEnv.application.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						// toJsString turns the JSON into a quoted JS string literal, so {"a":1}
						// arrives as "{\"a\":1}" and the page must parse it.
						mWebView.invokeJsCallback(callback + ".succeed", toJsString(StoreApp.convertToJson(storeApp)));
					}
				});
			}
			
			@Override
			public void failed(final int errCode) {
				AppEnv.application.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						// The error code goes as a bare number literal, not quoted.
						mWebView.invokeJsCallback(callback + ".failed", String.valueOf(errCode));
					}
				});
			}
		});
    }
    
    @android.webkit.JavascriptInterface
    public boolean deleteStoreAppInfo(String pn) {
    	return StoreBiz.getInstance().deleteStoreApp(pn);
    }
    
    @android.webkit.JavascriptInterface
    public void saveJsData(String name, String value) {
    	// Values are keyed by name in the shared JsDataCache singleton, so getJsData on any
    	// instance reads them back.
    	JsDataCache.getInstance().saveJsData(name, value);
    }
    
    @android.webkit.JavascriptInterface
    public String getJsData(String name) {
    	return JsDataCache.getInstance().getJsData(name);
    }
    
    @android.webkit.JavascriptInterface
    public void startXiaomiStore(String keyword) {
        // Sends an implicit ACTION_SEARCH with the keyword under both SearchManager.QUERY and "q";
        // if no activity handles search, the exception is caught and nothing is shown.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, keyword);
        intent.putExtra("q", keyword);
        try {
        	mContext.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
        	ex.printStackTrace();
        }
    }
    
    @android.webkit.JavascriptInterface
    public boolean isMiuiPlatform() {
    	return PlatformUtil.isMiuiPlatform();
    }
    
    private static String toJsString(String value) {
    	// String.valueOf turns null into the text "null" before quoting, so a null value reaches
    	// JS as the string "null", not as null.
    	return JSONObject.quote(String.valueOf(value));
    }
    
    /**
     * May be null; both register methods check it.
     */
    private IStoreAppCallback mCallback;
}
