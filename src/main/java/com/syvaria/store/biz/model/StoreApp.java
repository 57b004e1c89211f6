/*
 * Holds one store app record and converts it to and from a JSON string with short keys such as
 * name, package, iconurl and versioncode. A record takes one of two shapes. A summary has only the
 * name, package, icon URL and version code. A detail record also carries description, version,
 * minimum SDK, download URL and type. isSummary picks the shape from appDownloadUrl alone, and
 * convertToJson uses it to choose which keys to write, so either shape survives a round trip
 * through the two converters.
 */
package com.syvaria.store.biz.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class StoreApp {
	// summary info & detail info
	public String appName;
	public String appPackage;
	public String appIconUrl;
	public int appVersionCode;

	// detail info
	public String appDesc;
	public String appVersion;
	public int appMinSdkVersion;
	public String appDownloadUrl;
	public int appType;

	// internal ext info
	public boolean isPatch;
	public int srcApkSize;
	public int patchApkSize;
	public String data1;
	public String data2;
	public String data3;
	public String data4;
	public String data5;
	public String data6;
	public String data7;
	public String data8;
	public String data9;
	public String data10;

	/**
	 * True when appDownloadUrl is null or empty. That covers summary JSON and also detail JSON
	 * whose downloadurl value is an empty string.
	 */
	public boolean isSummary() {
		return TextUtils.isEmpty(appDownloadUrl);
	}

	/**
	 * Returns null when the text is not valid JSON or lacks any of name, package, iconurl or
	 * versioncode, because those use the throwing getters and the catch block discards the partly
	 * filled object. Every key after those is optional, and a missing one leaves its field at
	 * null, zero or false.
	 */
	public static StoreApp convertToStoreApp(String jsonStoreApp) {
		StoreApp app = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonStoreApp);
			app = new StoreApp();
			app.appName = jsonObject.getString("name");
			app.appPackage = jsonObject.getString("package");
			app.appIconUrl = jsonObject.getString("iconurl");
			app.appVersionCode = jsonObject.getInt("versioncode");
			// The detail fields are read only when a downloadurl key exists; optString and optInt
			// give an empty string or zero for any detail key that is missing.
			if (jsonObject.has("downloadurl")) {
				app.appVersion = jsonObject.optString("version");
				app.appMinSdkVersion = jsonObject.optInt("minsdk");
				app.appDesc = jsonObject.optString("desc");
				String url = jsonObject.optString("downloadurl");
				if (!TextUtils.isEmpty(url)) {
					// Trims both ends, then turns each remaining space, carriage return and line
					// feed into %20; for example a value of a b.apk followed by a newline becomes
					// a%20b.apk.
					url = url.trim().replace(" ", "%20").replace("\r", "%20").replace("\n", "%20");
				}
				app.appDownloadUrl = url;
				app.appType = jsonObject.optInt("type");
			}

			if (jsonObject.has("ispatch")) {
				app.isPatch = jsonObject.getBoolean("ispatch");
			}
			if (jsonObject.has("srcsize")) {
				app.srcApkSize = jsonObject.getInt("srcsize");
			}
			if (jsonObject.has("patchsize")) {
				app.patchApkSize = jsonObject.getInt("patchsize");
			}
			if (jsonObject.has("data1")) {
				app.data1 = jsonObject.getString("data1");
			}
			if (jsonObject.has("data2")) {
				app.data2 = jsonObject.getString("data2");
			}
			if (jsonObject.has("data3")) {
				app.data3 = jsonObject.getString("data3");
			}
			if (jsonObject.has("data4")) {
				app.data4 = jsonObject.getString("data4");
			}
			if (jsonObject.has("data5")) {
				app.data5 = jsonObject.getString("data5");
			}
			if (jsonObject.has("data6")) {
				app.data6 = jsonObject.getString("data6");
			}
			if (jsonObject.has("data7")) {
				app.data7 = jsonObject.getString("data7");
			}
			if (jsonObject.has("data8")) {
				app.data8 = jsonObject.getString("data8");
			}
			if (jsonObject.has("data9")) {
				app.data9 = jsonObject.getString("data9");
			}
			if (jsonObject.has("data10")) {
				app.data10 = jsonObject.getString("data10");
			}
		} catch (Exception e) {
			e.printStackTrace();
			app = null;
		}
		return app;
	}

	/**
	 * Returns null if app is null or any put throws. org.json's put drops a key whose value is
	 * null, so null data fields are left out of the output and read back as null.
	 */
	public static String convertToJson(StoreApp app) {
		String json = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("name", app.appName);
			jsonObject.put("package", app.appPackage);
			jsonObject.put("iconurl", app.appIconUrl);
			jsonObject.put("versioncode", app.appVersionCode);
			// Detail keys are written only for a detail record, so a summary has no downloadurl
			// key and convertToStoreApp reads it back as a summary again.
			if (!app.isSummary()) {
				jsonObject.put("version", app.appVersion);
				jsonObject.put("minsdk", app.appMinSdkVersion);
				jsonObject.put("desc", app.appDesc);
				jsonObject.put("downloadurl", app.appDownloadUrl);
				jsonObject.put("type", app.appType);
			}
			jsonObject.put("ispatch", app.isPatch);
			jsonObject.put("srcsize", app.srcApkSize);
			jsonObject.put("patchsize", app.patchApkSize);
			jsonObject.put("data1", app.data1);
			jsonObject.put("data2", app.data2);
			jsonObject.put("data3", app.data3);
			jsonObject.put("data4", app.data4);
			jsonObject.put("data5", app.data5);
			jsonObject.put("data6", app.data6);
			jsonObject.put("data7", app.data7);
			jsonObject.put("data8", app.data8);
			jsonObject.put("data9", app.data9);
			jsonObject.put("data10", app.data10);
			json = jsonObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return json;
	}

}
