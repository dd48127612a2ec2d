/*
 * Exposes the app's local SQLite store as a content provider, routing content URIs under one
 * authority to one table each. onCreate opens a single writable database through the nested helper
 * and keeps it in a field that query, insert, update and delete all share. Each operation matches
 * the URI against a static matcher and throws IllegalArgumentException for any path it doesn't
 * handle. Inserts go through each table class's saveOrUpdate, while query, update and delete call
 * SQLiteDatabase directly with the caller's selection. openFile serves a senior's icon file by row
 * id, and the helper rebuilds every table whenever the schema version changes.
 */
package com.selvezo.enurse.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;

import com.selvezo.common.util.Logger;
import com.selvezo.enurse.util.Prefs;

import java.io.File;
import java.io.FileNotFoundException;

public class InternalProvider extends ContentProvider {
	/**
	 * File name under which SQLiteOpenHelper creates and opens the database.
	 */
	private static final String DATABASE_NAME = "efamily";
	/**
	 * Changing this number in either direction makes the helper run init, which drops every table
	 * and clears user settings.
	 */
	private static final int DATABASE_VERSION = 18;

	/**
	 * Every URI constant and matcher entry is built from this authority, and the platform sends
	 * content URIs to this provider only when it is declared under the same authority.
	 */
	public static final String AUTHORITY = "com.selvezo.enurse";

	/**
	 * Each constant's path equals a matcher path below; insert appends the new row id to the
	 * matching constant.
	 */
	public static final Uri URI_SENIOR = Uri.parse("content://" + AUTHORITY + "/senior");
	public static final Uri URI_TASK = Uri.parse("content://" + AUTHORITY + "/task");
	public static final Uri URI_ADDRESS = Uri.parse("content://" + AUTHORITY + "/address");
	public static final Uri URI_MESSAGE = Uri.parse("content://" + AUTHORITY + "/message");
	public static final Uri URI_DAILY_WORK = Uri.parse("content://" + AUTHORITY + "/work");
	public static final Uri URI_ATTENDANCE = Uri.parse("content://" + AUTHORITY + "/attendance");
	public static final Uri URI_HEALTH_DATA = Uri.parse("content://" + AUTHORITY + "/data");
	public static final Uri URI_TAG = Uri.parse("content://" + AUTHORITY + "/tag");
	public static final Uri URI_SERVICE_TYPE = Uri.parse("content://" + AUTHORITY + "/serviceType");
	public static final Uri URI_SERVICE = Uri.parse("content://" + AUTHORITY + "/service");
	public static final Uri URI_NIGHT_WATCH = Uri.parse("content://" + AUTHORITY
			+ "/nightWatch");
	public static final Uri URI_I_BEACON = Uri.parse("content://" + AUTHORITY + "/i_beacon");

	/**
	 * MessageTable.saveOrUpdate treats values below STATUS_ACKNOWOLEDGE (10) as still editable.
	 * NEW (0) and PENDING (1) rows are updated; rows at 10 or above keep their contents.
	 */
	public static final int STATUS_NEW = 0;
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_COMPLETE = 100;
	public static final int STATUS_EXPIRED = 200;
	public static final int STATUS_CANCLLED = 300;
	public static final int STATUS_ACKNOWOLEDGE = 10;
	public static final int STATUS_ERROR = 400;

	public static final int STATE_ACTIVE = 0;
	public static final int STATE_DELETED = 3;

	/**
	 * Match codes that every switch in this class branches on, so each must stay distinct.
	 */
	private static final int SUGGESTION = 1;
	private static final int SUGGESTIONS = 2;
	private static final int SENIOR = 3;
	private static final int TASK = 4;
	private static final int ADDRESS = 5;
	private static final int MESSAGE = 6;
	private static final int DAILY_WORK = 7;
	private static final int ATTENDANCE = 8;
	private static final int HEALTH_DATA = 9;
	private static final int TAG = 10;
	private static final int SERVICE_TYPE = 11;
	private static final int SERVICE = 12;
	private static final int NIGHT_WATCH = 13;
	private static final int I_BEACON = 14;
	private static final int SENIOR_ID = 15;

	/**
	 * Only the _id column, enough for NightWatchTable to check whether a row exists without
	 * reading its data.
	 */
	static final String[] PROJECTION = { BaseColumns._ID };

	/**
	 * Set once in onCreate and shared by every operation; it is null until onCreate has run.
	 */
	private SQLiteDatabase database;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// The bare suggestion path maps to SUGGESTIONS, and the same path plus one more segment
		// maps to SUGGESTION.
		MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SUGGESTIONS);
		MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SUGGESTION);
		MATCHER.addURI(AUTHORITY, "senior", SENIOR);
		// One senior's row, as insert returns it; only openFile takes it.
		MATCHER.addURI(AUTHORITY, "senior/#", SENIOR_ID);
		MATCHER.addURI(AUTHORITY, "task", TASK);
		MATCHER.addURI(AUTHORITY, "address", ADDRESS);
		MATCHER.addURI(AUTHORITY, "message", MESSAGE);
		MATCHER.addURI(AUTHORITY, "work", DAILY_WORK);
		MATCHER.addURI(AUTHORITY, "attendance", ATTENDANCE);
		MATCHER.addURI(AUTHORITY, "data", HEALTH_DATA);
		MATCHER.addURI(AUTHORITY, "tag", TAG);
		MATCHER.addURI(AUTHORITY, "serviceType", SERVICE_TYPE);
		MATCHER.addURI(AUTHORITY, "service", SERVICE);
		MATCHER.addURI(AUTHORITY, "nightWatch", NIGHT_WATCH);
		MATCHER.addURI(AUTHORITY, "i_beacon", I_BEACON);
	}

	@Override
	public boolean onCreate() {
		Context ctx = getContext();
		// Opening the database here first runs DatabaseHelper.onCreate, onUpgrade or onDowngrade
		// when needed, so tables are built at provider startup. Returning true reports a
		// successful load.
		database = new DatabaseHelper(ctx).getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor result = null;
		String table;

		// Several paths differ from their table names: "work" reads daily_work, "data" reads
		// health_data, "nightWatch" reads night_watch and "i_beacon" reads ibeacon. The literal
		// names here must match what the table classes create.
		switch (MATCHER.match(uri)) {
			case SUGGESTIONS :
				// The bare suggestion path returns a null cursor.
				break;
			case SUGGESTION :
				// The arguments are ignored; the cursor comes entirely from Suggestions.
				result = Suggestions.getSuggestions();
				break;
			case SENIOR :
				table = SeniorTable.TABLE_NAME;
				// Projection, selection, arguments and sort order pass straight through, with no
				// grouping or having clause.
				result = database.query(table, projection, selection, selectionArgs, null, null,
						sortOrder);
				break;
			case TASK :
				table = "task";
				result = database.query(table, projection, selection, selectionArgs, null, null,
						sortOrder);
				break;
			case ADDRESS :
				table = "address";
				result = database.query(table, projection, selection, selectionArgs, null, null,
						sortOrder);
				break;
			case MESSAGE :
				table = MessageTable.TABLE_NAME;
				result = database.query(table, projection, selection, selectionArgs, null, null,
						sortOrder);
				break;
			case DAILY_WORK :
				table = "daily_work";
				result = database.query(table, projection, selection, selectionArgs, null, null,
						sortOrder);
				break;
			case ATTENDANCE :
				table = "attendance";
				result = database.query(table, projection, selection, selectionArgs, null, null,
						sortOrder);
				break;
			case HEALTH_DATA :
				table = "health_data";
				result = database.query(table, projection, selection, selectionArgs, null, null,
						sortOrder);
				break;
			case TAG :
				table = "tag";
				result = database.query(table, projection, selection, selectionArgs, null, null,
						sortOrder);
				break;
			case SERVICE_TYPE :
				table = "serviceType";
				result = database.query(table, projection, selection, selectionArgs, null, null,
						sortOrder);
				break;
			case SERVICE :
				table = "service";
				result = database.query(table, projection, selection, selectionArgs, null, null,
						sortOrder);
				break;
			case NIGHT_WATCH :
				table = NightWatchTable.TABLE_NAME;
				result = database.query(table, projection, selection, selectionArgs, null, null,
						sortOrder);
				break;
			case I_BEACON :
				table = "ibeacon";
				result = database.query(table, projection, selection, selectionArgs, null, null,
						sortOrder);
				break;
			// senior/# and any other unmatched path throw here.
			default :
				throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		return result;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		// Both suggestion codes share the search manager's suggestion MIME type; each table path
		// gets its own fixed type string.
		switch (MATCHER.match(uri)) {
			case SUGGESTIONS :
			case SUGGESTION :
				type = SearchManager.SUGGEST_MIME_TYPE;
				break;
			case SENIOR :
				type = "vnd.android.cursor.item/senior";
				break;
			case TASK :
				type = "vnd.android.cursor.item/task";
				break;
			case ADDRESS :
				type = "vnd.android.cursor.item/address";
				break;
			case MESSAGE :
				type = "vnd.android.cursor.item/message";
				break;
			case DAILY_WORK :
				type = "vnd.android.cursor.item/work";
				break;
			case ATTENDANCE :
				type = "vnd.android.cursor.item/task/attendance";
				break;
			case HEALTH_DATA :
				type = "vnd.android.cursor.dir/data";
				break;
			case TAG :
				type = "vnd.android.cursor.dir/tag";
				break;
			case SERVICE_TYPE :
				type = "vnd.android.cursor.item/serviceType";
				break;
			case SERVICE :
				type = "vnd.android.cursor.item/service";
				break;
			case NIGHT_WATCH :
				type = "vnd.android.cursor.item/nightWatch";
				break;
			case I_BEACON :
				type = "vnd.android.cursor.item/i_beacon";
				break;
			default :
				throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues cv) {
		Uri url = null;
		long id;

		switch (MATCHER.match(uri)) {
			case SENIOR : {
				// The senior helper also takes the Context so it can reach the icon files in app
				// storage.
				id = SeniorTable.saveOrUpdate(getContext(), database, cv);
				url = ContentUris.withAppendedId(URI_SENIOR, id);
				break;
			}
			case TASK : {
				id = TaskTable.saveOrUpdate(database, cv);
				url = ContentUris.withAppendedId(URI_TASK, id);
				break;
			}
			case ADDRESS : {
				id = AddressTable.saveOrUpdate(database, cv);
				url = ContentUris.withAppendedId(URI_ADDRESS, id);
				break;
			}
			case MESSAGE : {
				id = MessageTable.saveOrUpdate(database, cv);
				url = ContentUris.withAppendedId(URI_MESSAGE, id);
				break;
			}
			case DAILY_WORK : {
				id = DailyWorkTable.saveOrUpdate(database, cv);
				url = ContentUris.withAppendedId(URI_DAILY_WORK, id);
				break;
			}
			case ATTENDANCE : {
				id = AttendanceTable.saveOrUpdate(database, cv);
				url = ContentUris.withAppendedId(URI_ATTENDANCE, id);
				break;
			}
			case HEALTH_DATA : {
				id = HealthDataTable.saveOrUpdate(database, cv);
				url = ContentUris.withAppendedId(URI_HEALTH_DATA, id);
				break;
			}
			case TAG : {
				id = TagTable.saveOrUpdate(database, cv);
				url = ContentUris.withAppendedId(URI_TAG, id);
				break;
			}
			case SERVICE_TYPE : {
				id = ServiceTypeTable.saveOrUpdate(database, cv);
				url = ContentUris.withAppendedId(URI_SERVICE_TYPE, id);
				break;
			}
			case SERVICE : {
				id = ServiceTable.saveOrUpdate(database, cv);
				url = ContentUris.withAppendedId(URI_SERVICE, id);
				break;
			}
			case NIGHT_WATCH : {
				id = NightWatchTable.saveOrUpdate(database, cv);
				url = ContentUris.withAppendedId(URI_NIGHT_WATCH, id);
				break;
			}
			case I_BEACON : {
				id = IBeaconTable.saveOrUpdate(database, cv);
				url = ContentUris.withAppendedId(URI_I_BEACON, id);
				break;
			}
			// Suggestion paths and senior/# are not insertable and throw.
			default :
				throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		return url;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int ret;
		// A null selection deletes every row of the matched table. The return value is the number
		// of rows removed.
		switch (MATCHER.match(uri)) {
			case SENIOR : {
				ret = database.delete(SeniorTable.TABLE_NAME, selection, selectionArgs);
				break;
			}
			case TASK : {
				ret = database.delete("task", selection, selectionArgs);
				break;
			}
			case ADDRESS : {
				ret = database.delete("address", selection, selectionArgs);
				break;
			}
			case MESSAGE : {
				ret = database.delete(MessageTable.TABLE_NAME, selection, selectionArgs);
				break;
			}
			case DAILY_WORK : {
				ret = database.delete("daily_work", selection, selectionArgs);
				break;
			}
			case ATTENDANCE : {
				ret = database.delete("attendance", selection, selectionArgs);
				break;
			}
			case HEALTH_DATA : {
				ret = database.delete("health_data", selection, selectionArgs);
				break;
			}
			case TAG : {
				ret = database.delete("tag", selection, selectionArgs);
				break;
			}
			case SERVICE_TYPE : {
				ret = database.delete("serviceType", selection, selectionArgs);
				break;
			}
			case SERVICE : {
				ret = database.delete("service", selection, selectionArgs);
				break;
			}
			case NIGHT_WATCH : {
				ret = database.delete(NightWatchTable.TABLE_NAME, selection, selectionArgs);
				break;
			}
			case I_BEACON : {
				ret = database.delete("ibeacon", selection, selectionArgs);
				break;
			}
			default :
				throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		return ret;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int ret;
		// Writes go directly to the table and bypass saveOrUpdate. The message status check and
		// the senior icon file cleanup do not run on this path.
		switch (MATCHER.match(uri)) {
			case SENIOR : {
				ret = database.update(SeniorTable.TABLE_NAME, values, selection, selectionArgs);
				break;
			}
			case TASK : {
				ret = database.update("task", values, selection, selectionArgs);
				break;
			}
			case ADDRESS : {
				ret = database.update("address", values, selection, selectionArgs);
				break;
			}
			case MESSAGE : {
				ret = database.update(MessageTable.TABLE_NAME, values, selection, selectionArgs);
				break;
			}
			case DAILY_WORK : {
				ret = database.update("daily_work", values, selection, selectionArgs);
				break;
			}
			case ATTENDANCE : {
				ret = database.update("attendance", values, selection, selectionArgs);
				break;
			}
			case HEALTH_DATA : {
				ret = database.update("health_data", values, selection, selectionArgs);
				break;
			}
			case TAG : {
				ret = database.update("tag", values, selection, selectionArgs);
				break;
			}
			case SERVICE_TYPE : {
				ret = database
						.update("serviceType", values, selection, selectionArgs);
				break;
			}
			case SERVICE : {
				ret = database.update("service", values, selection, selectionArgs);
				break;
			}
			case NIGHT_WATCH : {
				ret = database.update(NightWatchTable.TABLE_NAME, values, selection, selectionArgs);
				break;
			}
			case I_BEACON : {
				ret = database.update("ibeacon", values, selection, selectionArgs);
				break;
			}
			default :
				throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		// This is reached only after a matched case, since unknown URIs throw first. A null
		// observer means every observer registered on the URI is told.
		getContext().getContentResolver().notifyChange(uri, null);
		return ret;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		switch (MATCHER.match(uri)) {
			case SENIOR_ID :
				// parseId reads the last path segment, so senior/42 gives 42.
				long id = ContentUris.parseId(uri);
				Context ctx = getContext();
				// The icon file saveIcon writes, e.g. "senior_42.png" in the app files directory for id 42.
				File file = ctx.getFileStreamPath("senior_" + id + ".png");
				if (file == null) {
					Logger.w("Can't access icon file.");
					return null;
				}
				// The file is opened read-only whatever mode the caller passed. A missing file
				// makes open throw FileNotFoundException.
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			default :
				throw new IllegalArgumentException("Unknown uri: " + uri);
		}
	}

	/**
	 * Creates the schema through each table class and rebuilds it on every version change instead
	 * of migrating rows.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {
		private Prefs prefs;

		public DatabaseHelper(Context ctx) {
			super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
			// Kept so init can clear stored settings together with the tables.
			prefs = Prefs.getInstance(ctx);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Logger.i("Creating database.");
			init(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.i("Upgrading database.");
			init(db);
		}
		
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.i("Downgrading database.");
            init(db);
        }

		/**
		 * Clears settings and the ticket before recreating the tables, so a version change leaves
		 * both empty. Each createTable drops its table first, and address is created before
		 * senior, whose foreign key references address(_id).
		 */
		private void init(SQLiteDatabase db) {
			Logger.i("init database.");
			// clear settings.
			prefs.clearUserPrefs();
			prefs.setTicket(null, null, 0);
			// create table
			AddressTable.createTable(db);
			SeniorTable.createTable(db);
			TaskTable.createTable(db);
			DailyWorkTable.createTable(db);
			MessageTable.createTable(db);
			AttendanceTable.createTable(db);
			HealthDataTable.createTable(db);
			TagTable.createTable(db);
			ServiceTypeTable.createTable(db);
			ServiceTable.createTable(db);
			NightWatchTable.createTable(db);
			// The ibeacon table's creator has a different method name from the other table
			// classes.
			IBeaconTable.createIBeaconTable(db);
		}
	}
}
