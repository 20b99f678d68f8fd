/*
 * Wraps one SQLite database behind a process-wide singleton that must be set up with create()
 * before getInstance() is used, and exposes synchronized query, insert, delete and update on its
 * tables and views. The nested DatabaseHelper builds the settings, cache, userinfo, friend,
 * relationship and message tables, seeds default settings, and defines three views joining
 * messages or relationships to friend rows. On upgrade it adds the friend columns an old version
 * lacks, rebuilds the views and deletes friend and message rows plus the stored sync time. The
 * column interfaces give table-qualified names used inside the view SQL.
 */
package com.brileno.sns.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class ContentProvider {

	// Table Names
	public static final String MESSAGE = "message";
	public static final String FRIEND = "friend";
	public static final String SETTINGS = "settings";
	public static final String RELATIONSHIP = "relationship";
	public static final String USERINFO = "userinfo";
	public static final String CACHE = "cache";

	// Table Columns
	public static final String COLUMN_ID = "_id";

	// Message columns
	public static final String COLUMN_MESSAGE_CONTENT = "msg_content";
	public static final String COLUMN_MESSAGE_TIME = "msg_time";
	public static final String COLUMN_MESSAGE_MAILBOX = "msg_mailbox";
	public static final String COLUMN_MESSAGE_OWNER = "message_ownerid";
	public static final String COLUMN_MESSAGE_NEW = "msg_new";
	public static final String COLUMN_MESSAGE_USER = "msg_userid";

	// View names
	public static final String CONVERSATION_VIEW = "conversation_view";
	public static final String MESSAGE_VIEW = "message_view";
	public static final String FRIEND_VIEW = "friend_view";

	// Settings columns
	public static final String COLUMN_SETTINGS_VALUE = "setting_value";
	public static final String COLUMN_SETTINGS_NAME = "setting_name";

	// Relationship columns
	public static final String COLUMN_RELATIONSHIP_NEW = "relationship_new";
	public static final String COLUMN_RELATIONSHIP_TYPE = "relationship_type";
	public static final String COLUMN_RELATIONSHIP_OWNER = "relationship_ownerid";
	public static final String COLUMN_RELATIONSHIP_USER = "relationship_userid";

	// Userinfo columns
	public static final String COLUMN_USERINFO_VALUE = "userinfo_value";
	public static final String COLUMN_USERINFO_NAME = "userinfo_name";
	public static final String COLUMN_USERINFO_ID = "userinfo_userid";

	// Cache columns
	public static final String COLUMN_CACHE_URL = "cache_url";
	public static final String COLUMN_CACHE_DATA = "cache_data";

	/**
	 * Values stored for on/off settings; loadSettings seeds the notification and ring switches
	 * with TRIGGER_ON.
	 */
	public static final int TRIGGER_OFF = 0;
	public static final int TRIGGER_ON = 1;

	private static final String NAME = "lianai.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, while fresh
	 * installs only run onCreate, so createTables must already hold every column the upgrade steps
	 * add.
	 */
	private static final int VERSION = 4;

	private final DatabaseHelper mDatabaseHelper;

	private ContentProvider(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
	}

	private static ContentProvider instance;

	/**
	 * Must run once per process; a second call throws IllegalArgumentException, and getInstance()
	 * throws until it has run.
	 */
	public static final void create(Context context) {
		synchronized (ContentProvider.class) {

			if (instance != null) {
				throw new IllegalArgumentException(
						"content provider has been initialized already");
			}

			instance = new ContentProvider(context);
		}
	}

	/**
	 * Synchronized on the class, so a lookup sees the instance set by create() on another thread.
	 */
	public static final ContentProvider getInstance() {
		synchronized (ContentProvider.class) {
			if (instance == null) {
				throw new RuntimeException("content provider was not initialized");
			}
			return instance;
		}
	}

	/**
	 * Each operation is synchronized on this instance, so calls from cache loader threads and
	 * other callers reach the database one at a time; group by and having are passed as null.
	 */
	public synchronized Cursor query(String tableName, String[] columns,
			String selection, String[] selectionArgs, String orderBy) {
		return mDatabaseHelper.getReadableDatabase().query(tableName, columns,
				selection, selectionArgs, null, null, orderBy);
	}

	public synchronized long insert(String tableName, ContentValues newValues) {
		return mDatabaseHelper.getWritableDatabase().insert(tableName, null,
				newValues);
	}

	public synchronized int delete(String tableName, String selection,
			String[] selectionArgs) {
		return mDatabaseHelper.getWritableDatabase().delete(tableName,
				selection, selectionArgs);
	}

	public synchronized int update(String tableName, ContentValues values,
			String where, String[] whereArgs) {
		return mDatabaseHelper.getWritableDatabase().update(tableName, values,
				where, whereArgs);
	}

	/**
	 * Owns the database file named by NAME at VERSION; SQLiteOpenHelper opens it on the first
	 * getReadableDatabase or getWritableDatabase call, running onCreate or onUpgrade at that
	 * point.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, NAME, null, VERSION);
		}

		/**
		 * Order matters: tables must exist before settings are inserted into them and before views
		 * that select from them are created.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
			loadSettings(db);
			createViews(db);
		}

		/**
		 * Drops the three views first so it can run on a new database and again from onUpgrade
		 * after friend columns are added.
		 */
		private void createViews(SQLiteDatabase db) {
			
			db.execSQL("DROP VIEW IF EXISTS " + MESSAGE_VIEW + ";");
			db.execSQL("DROP VIEW IF EXISTS " + CONVERSATION_VIEW + ";");
			db.execSQL("DROP VIEW IF EXISTS " + FRIEND_VIEW + ";");
			
			// Friend columns are aliased back to their bare names so readers of the views get the
			// same column names as the friend table.
			String userinfoCoumns = FriendColumns.USER_ID + " as userid,"
					+ FriendColumns.AGE + " as age," + FriendColumns.AVATAR_URL
					+ " as avatarURL," + FriendColumns.IS_CERT + " as isCert,"
					+ FriendColumns.IS_VIP + " as isVip,"
					+ FriendColumns.SHORTNOTE + " as shortnote,"
					+ FriendColumns.LAST_VISIT + " as lastvisittime,"
					+ FriendColumns.NICK_NAME + " as nickname,"
					+ FriendColumns.HAS_SOUND + " as hasSoundnote,"
					+ FriendColumns.PHOTO_COUNT + " as photocount,"
					+ FriendColumns.LATITUDE + " as latitude,"
					+ FriendColumns.LONGITUDE + " as longitude,"
					+ FriendColumns.SERVICE_FLAG + " as serviceflag";

			String messagesColumns = MessageInfoColumns.ID + " as _id,"
					+ MessageInfoColumns.MESSAGE_NEW + " as msg_new,"
					+ MessageInfoColumns.MESSAGE_OWNER+ " as message_ownerid,"
					+ MessageInfoColumns.MESSAGE_TIME + " as msg_time,"
					+ MessageInfoColumns.MESSAGE_CONTENT+ " as msg_content,"
					+ MessageInfoColumns.MESSAGE_USER + " as msg_userid,"
					+ MessageInfoColumns.MESSAGE_MAILBOX + " as msg_mailbox,"
					+ userinfoCoumns;

			// Comma join: a message row appears once for each friend row with the same user id,
			// and distinct in messagesTable collapses rows that come out identical.
			String messagesTemplate = " FROM "
					+ MESSAGE
					+ "," + FRIEND
					+ " where " + MessageInfoColumns.MESSAGE_USER
					+ "=" + FriendColumns.USER_ID;

			String messagesTable = "SELECT distinct " + messagesColumns
					+ messagesTemplate;

			// For each user and owner pair, keeps the message whose time equals the pair's latest
			// time and adds _count, the number of that pair's messages with msg_new = 1; e.g.
			// times 5, 9 and 9 with two new messages give one row at time 9 with _count 2, group
			// by keeping one of the ties.
			String conversationsTable = "SELECT "
					// Calculate the conversation counter(unread) when view
					+ "(select count(*) from " + MESSAGE + " counter"
					+ " where counter." + COLUMN_MESSAGE_USER
					+ " = " + MessageInfoColumns.MESSAGE_USER
					+ " and counter." + COLUMN_MESSAGE_NEW
					+ " = 1" + " and counter."
					+ COLUMN_MESSAGE_OWNER + " = "
					+ MessageInfoColumns.MESSAGE_OWNER + ") as _count,"
					+ messagesColumns
					+ " FROM "
					+ MESSAGE
					+ " JOIN "
					+ FRIEND
					+ " ON(" + MessageInfoColumns.MESSAGE_USER
					+ "=" + FriendColumns.USER_ID
					+ ")"
					// Pick the latest message of each conversation
					+ " where "
					+ MessageInfoColumns.MESSAGE_TIME
					+ "=(select max("
					+ COLUMN_MESSAGE_TIME
					+ ") from "
					+ MESSAGE
					+ " msg where msg."
					+ COLUMN_MESSAGE_USER
					+ " = message."
					+ COLUMN_MESSAGE_USER
					+ " and msg."
					+ COLUMN_MESSAGE_OWNER
					+ " = message."
					+ COLUMN_MESSAGE_OWNER
					+ ") group by "
					+ MessageInfoColumns.MESSAGE_USER + ","
					+ MessageInfoColumns.MESSAGE_OWNER;

			// Relationship rows joined to the friend row of the related user; the relationship id
			// becomes the view's _id.
			String relationshipColumns = RelationshipColumns.ID + " as _id,"
					+ userinfoCoumns + ","
					+ RelationshipColumns.RELATIONSHIP_NEW + " as relationship_new,"
					+ RelationshipColumns.RELATIONSHIP_OWNER + " as relationship_ownerid," 
					+ RelationshipColumns.RELATIONSHIP_USER + " as relationship_userid," 
					+ RelationshipColumns.RELATIONSHIP_TYPE + " as relationship_type";

			String relationshipTable = "SELECT distinct " + relationshipColumns 
					+ " FROM " + RELATIONSHIP 
					+ " JOIN " + FRIEND 
					+ " ON(" + RelationshipColumns.RELATIONSHIP_USER  
					+ "=" + FriendColumns.USER_ID + ")";

			// create message_view
			db.execSQL("CREATE VIEW " + MESSAGE_VIEW + " AS " + messagesTable);

			// create conversation_view
			db.execSQL("CREATE VIEW " + CONVERSATION_VIEW + " AS "
					+ conversationsTable);
			
			// create friend_view
			db.execSQL("CREATE VIEW " + FRIEND_VIEW + " AS "
					+ relationshipTable);
		}

		/**
		 * Seeds default settings through one compiled statement; values are converted with
		 * toString, so TRIGGER_ON is stored as the text 1.
		 */
		private void loadSettings(SQLiteDatabase db) {
			SQLiteStatement stmt = null;

			try {
				stmt = db.compileStatement("INSERT OR IGNORE INTO " + SETTINGS
						+ "(" + COLUMN_SETTINGS_NAME + ","
						+ COLUMN_SETTINGS_VALUE + ") VALUES(?,?);");

				loadSetting(stmt, "expires_in", 0);

				// Notification switch
				loadSetting(stmt, "nitify_new_friend", TRIGGER_ON);
				loadSetting(stmt, "nitify_new_message", TRIGGER_ON);
				loadSetting(stmt, "ring", TRIGGER_ON);

				// List Orientation
				loadSetting(stmt, "orientation_userlist", 0);

			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}

		/**
		 * Binds the name to the first placeholder and the value as text to the second, then runs
		 * the insert; the same statement is reused for each setting.
		 */
		private void loadSetting(SQLiteStatement stmt, String name, Object value) {
			stmt.bindString(1, name);
			stmt.bindString(2, value.toString());
			stmt.execute();
		}

		/**
		 * Holds the full current schema, including the hasSoundnote, serviceflag and photocount
		 * columns that onUpgrade adds to older databases.
		 */
		private void createTables(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + SETTINGS + "(" + COLUMN_ID
					+ " INTEGER PRIMARY KEY," + COLUMN_SETTINGS_NAME
					+ " text," + COLUMN_SETTINGS_VALUE + " text" 
					+ ");");
			
			db.execSQL("CREATE TABLE " + CACHE + "(" + COLUMN_ID
					+ " INTEGER PRIMARY KEY," + COLUMN_CACHE_URL
					+ " text," + COLUMN_CACHE_DATA + " BLOB" 
					+ ");");

			db.execSQL("CREATE TABLE " + USERINFO + "(" + COLUMN_ID
					+ " INTEGER PRIMARY KEY," + COLUMN_USERINFO_NAME
					+ " text," + COLUMN_USERINFO_VALUE + " text," 
					+ COLUMN_USERINFO_ID + " text" 
					+ ");");

			// Column names here are literals and must match the names in FriendColumns and the
			// aliases in the view SQL.
			db.execSQL("CREATE TABLE " + FRIEND + "(" + COLUMN_ID
					+ " INTEGER PRIMARY KEY," + "userid text,"
					+ "nickname text," + "avatarURL text,"
					+ "age INTEGER," + "isCert"
					+ " INTEGER," + "isVip INTEGER,"
					+ "hasSoundnote INTEGER,"
					+ "photocount INTEGER,"
					+ "serviceflag INTEGER,"
					+ "shortnote text,"
					+ "lastvisittime INTEGER,"
					+ "latitude text,"
					+ "longitude text"
					+ ");");

			db.execSQL("CREATE TABLE " + RELATIONSHIP + "("
					+ COLUMN_ID + " INTEGER PRIMARY KEY," 
					+ COLUMN_RELATIONSHIP_NEW + " INTEGER,"
					+ COLUMN_RELATIONSHIP_TYPE + " INTEGER,"
					+ COLUMN_RELATIONSHIP_OWNER + " text," 
					+ COLUMN_RELATIONSHIP_USER + " text" + ");");

			db.execSQL("CREATE TABLE " + MESSAGE + "(" + COLUMN_ID
					+ " INTEGER PRIMARY KEY," 
					+ COLUMN_MESSAGE_USER + " text,"
					+ COLUMN_MESSAGE_MAILBOX + " INTEGER,"
					+ COLUMN_MESSAGE_CONTENT + " text,"
					+ COLUMN_MESSAGE_OWNER + " text," 
					+ COLUMN_MESSAGE_NEW + " INTEGER,"
					+ COLUMN_MESSAGE_TIME + " INTEGER" + ");");
		}

		/**
		 * Each step runs when the old version is at or below its starting version, so steps fall
		 * through in order; from version 1 all three ALTERs run, from version 3 only photocount is
		 * added.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion <= 1) {
				upgradeFrom1To2(db);
			}
			if (oldVersion <= 2){
				upgradeFrom2To3(db);
			}
			if (oldVersion <= 3){
				upgradeFrom3To4(db);
			}
			
			// Views are rebuilt after the ALTERs so their column lists, which name the new friend
			// columns, resolve.
			createViews(db);
			
			clearDirty(db);
		}

		/**
		 * Empties the friend and message tables and removes the syntime userinfo row after any
		 * upgrade; settings, cache and relationship rows stay.
		 */
		private void clearDirty(SQLiteDatabase db) {
			db.execSQL("DELETE FROM " + FRIEND + ";");
			db.execSQL("DELETE FROM " + MESSAGE + ";");
			db.execSQL("DELETE FROM " + USERINFO + " WHERE " + COLUMN_USERINFO_NAME + " = 'syntime';");
		}
		
		private void upgradeFrom1To2(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE " + FRIEND + " ADD "
					+ "hasSoundnote INTEGER default 0;");
		}

		private void upgradeFrom2To3(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE " + FRIEND + " ADD "
					+ "serviceflag INTEGER default 0;");
		}
		
		private void upgradeFrom3To4(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE " + FRIEND + " ADD "
					+ "photocount INTEGER default 0;");
		}
	}

	/**
	 * Friend column names tied to the friend table, used in the view SQL where several tables are
	 * joined.
	 */
	public interface FriendColumns {

		public static final String USER_ID = FRIEND + "." + "userid";
		public static final String NICK_NAME = FRIEND + "." + "nickname";
		public static final String AVATAR_URL = FRIEND + "." + "avatarURL";
		public static final String AGE = FRIEND + "." + "age";
		public static final String IS_CERT = FRIEND + "." + "isCert";
		public static final String IS_VIP = FRIEND + "." + "isVip";
		public static final String HAS_SOUND = FRIEND + "." + "hasSoundnote";
		public static final String PHOTO_COUNT = FRIEND + "." + "photocount";
		public static final String SHORTNOTE = FRIEND + "." + "shortnote";
		public static final String LATITUDE = FRIEND + "." + "latitude";
		public static final String LONGITUDE = FRIEND + "." + "longitude";
		public static final String LAST_VISIT = FRIEND + "." + "lastvisittime";
		public static final String SERVICE_FLAG = FRIEND + "." + "serviceflag";
	}

	/**
	 * Message columns qualified with the table name; the conversation view compares these with the
	 * same columns of its counter and msg subquery aliases.
	 */
	public interface MessageInfoColumns {
		
		public static final String ID = MESSAGE + "." + "_id";
		
		public static final String MESSAGE_NEW = MESSAGE + "."
				+ COLUMN_MESSAGE_NEW;

		public static final String MESSAGE_OWNER = MESSAGE + "."
				+ COLUMN_MESSAGE_OWNER;

		public static final String MESSAGE_TIME = MESSAGE + "."
				+ COLUMN_MESSAGE_TIME;

		public static final String MESSAGE_CONTENT = MESSAGE + "."
				+ COLUMN_MESSAGE_CONTENT;

		public static final String MESSAGE_USER = MESSAGE + "."
				+ COLUMN_MESSAGE_USER;
		
		public static final String MESSAGE_MAILBOX = MESSAGE + "."
				+ COLUMN_MESSAGE_MAILBOX;
	}

	/**
	 * Relationship columns qualified with the table name for the friend_view join.
	 */
	public interface RelationshipColumns {
		
		public static final String ID = RELATIONSHIP + "."
				+ COLUMN_ID;
		
		public static final String RELATIONSHIP_NEW = RELATIONSHIP + "."
				+ COLUMN_RELATIONSHIP_NEW;
		
		public static final String RELATIONSHIP_OWNER = RELATIONSHIP + "."
				+ COLUMN_RELATIONSHIP_OWNER;
		
		public static final String RELATIONSHIP_USER = RELATIONSHIP + "."
				+ COLUMN_RELATIONSHIP_USER;
		
		public static final String RELATIONSHIP_TYPE = RELATIONSHIP + "."
				+ COLUMN_RELATIONSHIP_TYPE;
	}
}
