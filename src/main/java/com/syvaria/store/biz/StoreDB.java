/*
 * Keeps a local SQLite cache in two tables: store_apps holds one row per app package and version
 * code, and app_download pairs a download URL with a download id. Each public method holds mLocker
 * around its database work. Java monitors are reentrant, so the insert-or-update methods can call
 * the query and update methods while holding it. The writable database is opened once in the
 * constructor and kept in mDb. Rows go in through convertToDbValues and come back through
 * buildStoreApp, which reads columns by their position in STORE_APPS_COLUMNS.
 */
package com.syvaria.store.biz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syvaria.store.biz.model.StoreApp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StoreDB extends SQLiteOpenHelper {

	private static final String STORE_DB_NAME = "store.db";
	private static final int STORE_DB_VESION = 1;

	/**
	 * Opened once in the constructor and used by every method except onCreate, which runs before
	 * this field is assigned.
	 */
	private SQLiteDatabase mDb;
	/**
	 * Guards all public reads and writes; the nested calls in the upsert methods re-enter it on
	 * the same thread.
	 */
	private Object mLocker = new Object();

	/**
	 * Set by onCreate, which runs only while the constructor opens a newly created database file;
	 * forceRefersh checks it.
	 */
	private boolean mRefreshed = false;

	public StoreDB(Context context) {
		super(context, STORE_DB_NAME, null, STORE_DB_VESION);
		// Opening here runs onCreate on a fresh file, and onCreate must use its db argument
		// because mDb is still null at that point.
		mDb = getWritableDatabase();
		// Needs mDb and the mRefreshed value left by the open above, so it cannot move ahead of
		// it.
		forceRefersh();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		mRefreshed = true;
		// Each create method drops its table first, so a leftover table with the same name is
		// replaced, not merged.
		createAppInfoTable(db);
		createAppDownloadTable(db);
	}

	/**
	 * Empty: raising STORE_DB_VESION changes no existing table, and the schema in onCreate applies
	 * only to a newly created file.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Upsert keyed on package plus version code, with no unique index behind it. The check and the
	 * write share one hold of mLocker, so another thread cannot insert the same pair in between.
	 */
	public boolean insertStoreApp(StoreApp storeApp) {
		synchronized (mLocker) {
			if (isExistStoreApp(storeApp)) {
				return updateStoreApp(storeApp);
			} else {
				return insertStoreApp0(storeApp);
			}
		}
	}

	/**
	 * Removes every row of the package whatever its version code, for example both the version 3
	 * and version 4 rows. Returns false when nothing matched or an exception was swallowed.
	 */
	public boolean deleteStoreApp(String appPackage) {
		synchronized (mLocker) {
			boolean isSuccess = false;
			try {
				int deleteCount = mDb.delete(
						TableStoreApps.TABLE_STORE_APPS,
						TableStoreApps.COLUMNS_APP_PACKAGE + "=?",
						new String[] { appPackage });

				if (deleteCount > 0) {
					isSuccess = true;
				}
			} catch (Exception e) {
			}
			return isSuccess;
		}
	}

	/**
	 * Rewrites every column of the row with the same package and version code, including app_date,
	 * which convertToDbValues sets to the current time. Returns false when no row matched or the
	 * update threw.
	 */
	public boolean updateStoreApp(StoreApp storeApp) {
		synchronized (mLocker) {
			boolean isSuccess = false;
			try {
				ContentValues cv = convertToDbValues(storeApp);
				int updateCount = mDb.update(
						TableStoreApps.TABLE_STORE_APPS,
						cv,
						TableStoreApps.COLUMNS_APP_PACKAGE + "=?" + " AND "
								+ TableStoreApps.COLUMNS_APP_VERSIONCODE + "=?",
						new String[] { storeApp.appPackage,
								String.valueOf(storeApp.appVersionCode) });

				if (updateCount > 0) {
					isSuccess = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return isSuccess;
		}
	}

	/**
	 * True when at least one row has the app's package and version code. moveToFirst already fails
	 * on an empty cursor, so the getCount test inside it does not change the result.
	 */
	public boolean isExistStoreApp(StoreApp app) {
		synchronized (mLocker) {
			boolean isExist = false;
			Cursor cursor = null;
			try {
				String sql = "SELECT " + TableStoreApps.COLUMNS_APP_ID
						+ " FROM " + TableStoreApps.TABLE_STORE_APPS
						+ " WHERE " + TableStoreApps.COLUMNS_APP_PACKAGE
						+ "=?" + " AND "
						+ TableStoreApps.COLUMNS_APP_VERSIONCODE + "=?";

				cursor = mDb.rawQuery(sql, new String[] { app.appPackage,
						String.valueOf(app.appVersionCode) });
				if (cursor != null && cursor.moveToFirst()) {
					if (cursor.getCount() > 0) {
						isExist = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return isExist;
		}
	}

	/**
	 * Returns the first matching row built by buildStoreApp, or null when nothing matches or the
	 * query throws. The finally block closes the cursor on every return path.
	 */
	public StoreApp queryStoreApp(String packageName, int versonCode) {
		synchronized (mLocker) {
			Cursor cursor = null;
			try {
				cursor = mDb.query(TableStoreApps.TABLE_STORE_APPS,
						TableStoreApps.STORE_APPS_COLUMNS,
						TableStoreApps.COLUMNS_APP_PACKAGE + "=?" + " AND "
								+ TableStoreApps.COLUMNS_APP_VERSIONCODE + "=?",
						new String[] { packageName, String.valueOf(versonCode) },
						null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					return buildStoreApp(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return null;
		}
	}
	
	/**
	 * The download URL column has no unique constraint, so when several rows share a URL the first
	 * one the query yields is returned.
	 */
	public StoreApp queryStoreApp(String downLoadUrl){
		synchronized (mLocker) {
			Cursor cursor = null;
			try {
				cursor = mDb.query(TableStoreApps.TABLE_STORE_APPS,
						TableStoreApps.STORE_APPS_COLUMNS,
						TableStoreApps.COLUMNS_APP_DOWNLOAD_URL + "=?" ,
						new String[] {downLoadUrl },
						null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					return buildStoreApp(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return null;
		}
	}

	/**
	 * Returns null, not an empty list, when the table is empty or the query throws. Rows that
	 * buildStoreApp cannot read are left out instead of failing the whole list.
	 */
	public List<StoreApp> queryStoreApps() {
		synchronized (mLocker) {
			List<StoreApp> storeApps = null;
			Cursor cursor = null;
			try {
				cursor = mDb.query(TableStoreApps.TABLE_STORE_APPS,
						TableStoreApps.STORE_APPS_COLUMNS, null, null, null,
						null, null);
				if (cursor != null && cursor.moveToFirst()) {
					storeApps = new ArrayList<StoreApp>();
					do {
						StoreApp appInfo = buildStoreApp(cursor);
						if(appInfo != null){
							storeApps.add(appInfo);
						}
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return storeApps;
		}
	}
	
	/**
	 * Counts rows by loading every app_id and taking the cursor size; returns 0 when the cursor is
	 * null or an error occurs.
	 */
	public int queryUpdateStoreAppCount(){
		synchronized (mLocker) {
			int count = 0;
			Cursor cursor = null;
			try {
				String sql = "SELECT " + TableStoreApps.COLUMNS_APP_ID
						+ " FROM " + TableStoreApps.TABLE_STORE_APPS;

				cursor = mDb.rawQuery(sql, null);
				if (cursor == null) {
					return count;
				}
				
				count = cursor.getCount();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return count;
		}
	}

	/**
	 * app_id is not supplied, so SQLite assigns the next rowid, which is positive. Any insert
	 * error throws from insertOrThrow and is caught, giving false.
	 */
	private boolean insertStoreApp0(StoreApp storeApp) {
		boolean succ = false;
		synchronized (mLocker) {
			try {
				ContentValues cv = convertToDbValues(storeApp);
				long rowId = mDb.insertOrThrow(TableStoreApps.TABLE_STORE_APPS,
						null, cv);
				if (rowId > 0) {
					succ = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return succ;
		}
	}
	
	//#####################################################
	//下面为关于下载应用的缓存
	//#####################################################
	
	public boolean insertDownloadTask(String downloadUrl,long downloadId){
		// Upsert on the download URL. A row counts as present only when its stored id is above
		// zero, so a URL whose stored id is 0 or negative gets a second row instead of an update.
		synchronized (mLocker) {
			if(queryDownloadId(downloadUrl) > 0){
				return updateDownloadTask(downloadUrl, downloadId);
			}else{
				return insertDonwloadTask0(downloadUrl, downloadId);
			}
		}
	}
	
	/**
	 * Sets the id on every row with this URL and returns true if any changed. It has no try block,
	 * so a database exception reaches the caller.
	 */
	public boolean updateDownloadTask(String downloadUrl,long downloadId){
		synchronized (mLocker) {
			boolean isSucess = false;
			ContentValues values = new ContentValues();
			values.put(TableAppDownloads.COLUMN_APP_DOWNLOAD_ID, downloadId);
			int count = mDb.update(TableAppDownloads.TABLE_APP_DOWNLOADS, values, TableAppDownloads.COLUMN_APP_DOWNLOAD_URL + "=?",new String[]{downloadUrl});
			if(count > 0){
				isSucess = true;
			}
			return isSucess;
		}
	}
	
	/**
	 * Removes every row for the URL; returns false when none matched or the delete threw.
	 */
	public boolean deleteDownloadTask(String downloadUrl){
		synchronized (mLocker) {
			boolean isSucess = false;
			try {
				int count = mDb.delete(TableAppDownloads.TABLE_APP_DOWNLOADS, TableAppDownloads.COLUMN_APP_DOWNLOAD_URL + "=?", new String[]{downloadUrl});
				if(count > 0){
					isSucess = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return isSucess;
		}
	}
	
	/**
	 * Returns -1 when the URL has no row or the query throws; with several rows for one URL, the
	 * first row's id is returned.
	 */
	public long queryDownloadId(String downloadUrl){
		synchronized (mLocker) {
			long downloadId = -1;
			Cursor cursor = null;
			try {
				String sql = "SELECT "+ TableAppDownloads.COLUMN_APP_DOWNLOAD_ID + 
						" FROM " + TableAppDownloads.TABLE_APP_DOWNLOADS + 
						" WHERE " + TableAppDownloads.COLUMN_APP_DOWNLOAD_URL+"=?";
				
				cursor = mDb.rawQuery(sql, new String[]{downloadUrl});
				
				if(cursor != null && cursor.moveToFirst()){
					downloadId = cursor.getLong(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if (cursor != null) {
					cursor.close();
				}
			}
			
			return downloadId;
		}
	}
	
	public String queryDownloadUrl(long downloadId){
		synchronized (mLocker) {
			String downloadUrl = null;
			Cursor cursor = null;
			try {
				String sql = "SELECT "+ TableAppDownloads.COLUMN_APP_DOWNLOAD_URL + 
						" FROM " + TableAppDownloads.TABLE_APP_DOWNLOADS + 
						" WHERE " + TableAppDownloads.COLUMN_APP_DOWNLOAD_ID+"=?";
				
				// The id is bound as its decimal string, e.g. 42 becomes "42"; null comes back
				// when no row has that id.
				cursor = mDb.rawQuery(sql, new String[]{String.valueOf(downloadId)});
				
				if(cursor != null && cursor.moveToFirst()){
					downloadUrl = cursor.getString(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if (cursor != null) {
					cursor.close();
				}
			}
			
			return downloadUrl;
		}
	}
	
	/**
	 * Returns every stored URL, or null when the table is empty or the query throws.
	 */
	public List<String> queryDownloadTask(){
		synchronized (mLocker) {
			List<String> downloadUrls = null;
			Cursor cursor = null;
			try {
				String sql = "SELECT "+ TableAppDownloads.COLUMN_APP_DOWNLOAD_URL + 
						" FROM " + TableAppDownloads.TABLE_APP_DOWNLOADS;
				
				cursor = mDb.rawQuery(sql, null);
				
				if(cursor != null && cursor.moveToFirst()){
					downloadUrls = new ArrayList<String>();
					do{
						String url = cursor.getString(0);
						downloadUrls.add(url);
					}while(cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}finally{
				if (cursor != null) {
					cursor.close();
				}
			}
			
			return downloadUrls;
		}
	}

	/**
	 * Writes a new row without checking for an existing one; it is reached only through
	 * insertDownloadTask, which does that check.
	 */
	private boolean insertDonwloadTask0(String downloadUrl, long downloadId) {
		synchronized (mLocker) {
			ContentValues values = new ContentValues();
			values.put(TableAppDownloads.COLUMN_APP_DOWNLOAD_URL, downloadUrl);
			values.put(TableAppDownloads.COLUMN_APP_DOWNLOAD_ID, downloadId);
			mDb.insert(TableAppDownloads.TABLE_APP_DOWNLOADS, null, values);
			return true;
		}
	}

	private void forceRefersh() {
		// Runs a COUNT query over store_apps only when this open did not just create the database.
		if (!mRefreshed) {
			getStoreAppCount();
		}
	}

	/*
	 * 获取数据库中应用信息的数目
	 */
	private int getStoreAppCount() {
		// Takes no lock, as it runs only from the constructor before the object can be shared.
		// COUNT(0) counts every row, and any error leaves the count at 0.
		int count = 0;
		Cursor c = null;
		try {
			String sql = "SELECT COUNT(0) FROM "
					+ TableStoreApps.TABLE_STORE_APPS;
			c = mDb.rawQuery(sql, null);
			if (c != null && c.moveToFirst()) {
				count = c.getInt(0);
			}
		} catch (Exception e) {

		} finally {
			if (c != null) {
				c.close();
			}
		}
		return count;
	}

	private void createAppInfoTable(SQLiteDatabase db) {
		// Column order here differs from STORE_APPS_COLUMNS; reads go through that projection, so
		// buildStoreApp's indexes follow it, not this statement. app_id, as INTEGER PRIMARY KEY,
		// is the rowid and is filled in by SQLite on insert.
		db.execSQL("DROP TABLE IF EXISTS "
				+ TableStoreApps.TABLE_STORE_APPS);
		db.execSQL("CREATE TABLE "
				+ TableStoreApps.TABLE_STORE_APPS + " ("
				+ TableStoreApps.COLUMNS_APP_ID
				+ " INTEGER PRIMARY KEY,"
				+ TableStoreApps.COLUMNS_APP_PACKAGE + " TEXT,"
				+ TableStoreApps.COLUMNS_APP_NAME + " TEXT,"
				+ TableStoreApps.COLUMNS_APP_VERSION + " TEXT,"
				+ TableStoreApps.COLUMNS_APP_VERSIONCODE + " INTEGER,"
				+ TableStoreApps.COLUMNS_APP_ICON_URL + " TEXT,"
				+ TableStoreApps.COLUMNS_APP_DESC + " TEXT,"
				+ TableStoreApps.COLUMNS_APP_DOWNLOAD_URL + " TEXT,"
				+ TableStoreApps.COLUMNS_APP_MIN_SDK_VERSION + " INTEGER,"						
				+ TableStoreApps.COLUMNS_APP_TYPE + " INTEGER,"
				+ TableStoreApps.COLUMNS_APP_IS_PATCH + " INTEGER,"
				+ TableStoreApps.COLUMNS_APP_SRC_APP_SIZE + " INTEGER,"
				+ TableStoreApps.COLUMNS_APP_PATCH_APP_SIZE + " INTEGER,"
				+ TableStoreApps.COLUMNS_APP_DATA_TIME + " LONG NOT NULL DEFAULT 0,"
				+ TableStoreApps.COLUMNS_DATA1 + " TEXT," 
				+ TableStoreApps.COLUMNS_DATA2 + " TEXT," 
				+ TableStoreApps.COLUMNS_DATA3 + " TEXT," 
				+ TableStoreApps.COLUMNS_DATA4 + " TEXT," 
				+ TableStoreApps.COLUMNS_DATA5 + " TEXT," 
				+ TableStoreApps.COLUMNS_DATA6 + " TEXT," 
				+ TableStoreApps.COLUMNS_DATA7 + " TEXT," 
				+ TableStoreApps.COLUMNS_DATA8 + " TEXT," 
				+ TableStoreApps.COLUMNS_DATA9 + " TEXT," 
				+ TableStoreApps.COLUMNS_DATA10 + " TEXT" + ")");
	}

	private void createAppDownloadTable(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS "
				+ TableAppDownloads.TABLE_APP_DOWNLOADS);
		// No key or unique constraint: keeping one row per URL depends on insertDownloadTask
		// checking first.
		db.execSQL("CREATE TABLE "
				+TableAppDownloads.TABLE_APP_DOWNLOADS+" ("
				+TableAppDownloads.COLUMN_APP_DOWNLOAD_URL+" TEXT,"
				+TableAppDownloads.COLUMN_APP_DOWNLOAD_ID+" LONG)");
	}
	
	/**
	 * Leaves out app_id so SQLite assigns it, and stores isPatch as 1 or 0. It stamps app_date
	 * with the current time in milliseconds, so every insert or update refreshes it.
	 */
	private ContentValues convertToDbValues(StoreApp storeApp) {
		ContentValues cv = new ContentValues();
		cv.put(TableStoreApps.COLUMNS_APP_PACKAGE,
				storeApp.appPackage);
		cv.put(TableStoreApps.COLUMNS_APP_NAME,
				storeApp.appName);
		cv.put(TableStoreApps.COLUMNS_APP_ICON_URL,
				storeApp.appIconUrl);
		cv.put(TableStoreApps.COLUMNS_APP_VERSIONCODE,
				storeApp.appVersionCode);
		cv.put(TableStoreApps.COLUMNS_APP_VERSION,
				storeApp.appVersion);
		cv.put(TableStoreApps.COLUMNS_APP_DESC,
				storeApp.appDesc);
		cv.put(TableStoreApps.COLUMNS_APP_DOWNLOAD_URL, 
				storeApp.appDownloadUrl);
		cv.put(TableStoreApps.COLUMNS_APP_MIN_SDK_VERSION, 
				storeApp.appMinSdkVersion);
		cv.put(TableStoreApps.COLUMNS_APP_TYPE,
				storeApp.appType);
		cv.put(TableStoreApps.COLUMNS_APP_IS_PATCH,
				storeApp.isPatch ? 1 : 0);
		cv.put(TableStoreApps.COLUMNS_APP_SRC_APP_SIZE,
				storeApp.srcApkSize);
		cv.put(TableStoreApps.COLUMNS_APP_PATCH_APP_SIZE,
				storeApp.patchApkSize);
		cv.put(TableStoreApps.COLUMNS_APP_DATA_TIME,
				Calendar.getInstance().getTimeInMillis());
		
		cv.put(TableStoreApps.COLUMNS_DATA1, storeApp.data1);
		cv.put(TableStoreApps.COLUMNS_DATA2, storeApp.data2);
		cv.put(TableStoreApps.COLUMNS_DATA3, storeApp.data3);
		cv.put(TableStoreApps.COLUMNS_DATA4, storeApp.data4);
		cv.put(TableStoreApps.COLUMNS_DATA5, storeApp.data5);
		cv.put(TableStoreApps.COLUMNS_DATA6, storeApp.data6);
		cv.put(TableStoreApps.COLUMNS_DATA7, storeApp.data7);
		cv.put(TableStoreApps.COLUMNS_DATA8, storeApp.data8);
		cv.put(TableStoreApps.COLUMNS_DATA9, storeApp.data9);
		cv.put(TableStoreApps.COLUMNS_DATA10, storeApp.data10);
		return cv;
	}
	
	/**
	 * Needs a cursor positioned on a row and projected with STORE_APPS_COLUMNS in that order,
	 * since it reads by index: 5 is app_version_code and 8 is app_download_url. Index 0 (app_id)
	 * and 13 (app_date) are not read.
	 */
	private StoreApp buildStoreApp(Cursor cursor){
		StoreApp storeApp = null;
		try {
			storeApp = new StoreApp();
			storeApp.appPackage = cursor.getString(1);
			storeApp.appName = cursor.getString(2);
			storeApp.appIconUrl = cursor.getString(3);
			storeApp.appVersion = cursor.getString(4);
			storeApp.appVersionCode = cursor
					.getInt(5);
			storeApp.appDesc = cursor.getString(6);
			storeApp.appMinSdkVersion = cursor
					.getInt(7);
			
			storeApp.appDownloadUrl = cursor.getString(8);
			
			storeApp.appType = cursor.getInt(9);
			// Only a stored 1 reads as true; 0 or any other number gives false.
			storeApp.isPatch = cursor.getInt(10) == 1 ? true : false;

			storeApp.srcApkSize = cursor.getInt(11);
			storeApp.patchApkSize = cursor.getInt(12);
			
			storeApp.data1 = cursor.getString(14);
			storeApp.data2 = cursor.getString(15);
			storeApp.data3 = cursor.getString(16);
			storeApp.data4 = cursor.getString(17);
			storeApp.data5 = cursor.getString(18);
			storeApp.data6 = cursor.getString(19);
			storeApp.data7 = cursor.getString(20);
			storeApp.data8 = cursor.getString(21);
			storeApp.data9 = cursor.getString(22);
			storeApp.data10 = cursor.getString(23);
		} catch (Exception e) {
			e.printStackTrace();
			// Any read error turns the whole row into null, which queryStoreApps skips.
			storeApp = null;
		}
		return storeApp;
	}
	
	/**
	 * Names of the download table, which pairs a URL with a long download id.
	 */
	private static class TableAppDownloads{
		public static final String TABLE_APP_DOWNLOADS="app_download";
		public static final String COLUMN_APP_DOWNLOAD_URL = "download_url";
		public static final String COLUMN_APP_DOWNLOAD_ID = "download_id";
	}

	private static class TableStoreApps {

		public static final String TABLE_STORE_APPS = "store_apps";

		public static final String COLUMNS_APP_ID = "app_id";
		public static final String COLUMNS_APP_PACKAGE = "app_package";
		public static final String COLUMNS_APP_NAME = "app_name";
		public static final String COLUMNS_APP_ICON_URL = "app_icon_url";
		public static final String COLUMNS_APP_VERSION = "app_version";
		public static final String COLUMNS_APP_VERSIONCODE = "app_version_code";
		public static final String COLUMNS_APP_DESC = "app_desc";
		public static final String COLUMNS_APP_MIN_SDK_VERSION = "app_min_sdk";
		public static final String COLUMNS_APP_DOWNLOAD_URL = "app_download_url";
		public static final String COLUMNS_APP_IS_PATCH = "app_is_patch";
		public static final String COLUMNS_APP_SRC_APP_SIZE = "app_src_size";
		public static final String COLUMNS_APP_PATCH_APP_SIZE = "app_patch_size";
		public static final String COLUMNS_APP_TYPE = "app_type";
		public static final String COLUMNS_APP_DATA_TIME = "app_date";
		public static final String COLUMNS_DATA1 = "data1";
		public static final String COLUMNS_DATA2 = "data2";
		public static final String COLUMNS_DATA3 = "data3";
		public static final String COLUMNS_DATA4 = "data4";
		public static final String COLUMNS_DATA5 = "data5";
		public static final String COLUMNS_DATA6 = "data6";
		public static final String COLUMNS_DATA7 = "data7";
		public static final String COLUMNS_DATA8 = "data8";
		public static final String COLUMNS_DATA9 = "data9";
		public static final String COLUMNS_DATA10 = "data10";

		/**
		 * This order fixes the cursor indexes buildStoreApp reads, so reordering or inserting an
		 * entry shifts every field after it.
		 */
		public static final String[] STORE_APPS_COLUMNS = { 
				COLUMNS_APP_ID,
				COLUMNS_APP_PACKAGE, 
				COLUMNS_APP_NAME, 
				COLUMNS_APP_ICON_URL,
				COLUMNS_APP_VERSION, 
				COLUMNS_APP_VERSIONCODE, 
				COLUMNS_APP_DESC,
				COLUMNS_APP_MIN_SDK_VERSION, 
				COLUMNS_APP_DOWNLOAD_URL, 
				COLUMNS_APP_TYPE,
				COLUMNS_APP_IS_PATCH, 
				COLUMNS_APP_SRC_APP_SIZE, 
				COLUMNS_APP_PATCH_APP_SIZE,
				COLUMNS_APP_DATA_TIME, 
				COLUMNS_DATA1, 
				COLUMNS_DATA2, 
				COLUMNS_DATA3, 
				COLUMNS_DATA4,
				COLUMNS_DATA5, 
				COLUMNS_DATA6, 
				COLUMNS_DATA7, 
				COLUMNS_DATA8, 
				COLUMNS_DATA9,
				COLUMNS_DATA10 };
	}

}
