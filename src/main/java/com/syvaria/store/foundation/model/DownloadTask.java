/*
 * Holds one download's URL, status, reason and byte counts, and writes them as a JSON object
 * string for the download query callback.
 */
package com.syvaria.store.foundation.model;

import org.json.JSONObject;

public class DownloadTask {
	public String downloadUrl;
	public int status;
	public int reason;
	public int totalSize;
	public int downloadedSize;
	
	public String toJson() {
		String js = null;
		
		try {
			JSONObject jsobj = new JSONObject();
			jsobj.put("downloadUrl", downloadUrl);
			jsobj.put("status", status);
			jsobj.put("reason", reason);
			jsobj.put("totalSize", totalSize);
			// The key is downloadSize, and that is the name JS reads.
			jsobj.put("downloadSize", downloadedSize);
			js = jsobj.toString();
		} catch (Exception e) {
		}
		
		return js;
	}
}
