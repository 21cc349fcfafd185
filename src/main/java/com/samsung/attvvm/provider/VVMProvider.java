/*
 * Implements a content provider over one SQLite database of mailboxes, voicemail messages,
 * attachments and account info, plus two side tables that hold copies of updated and deleted
 * messages. Each request URI is matched to an integer code: its upper bits, shifted right by
 * BASE_SHIFT, index TABLE_NAMES to pick the table, and the exact code picks per-row,
 * per-collection or special handling. insert, query, update and delete share one cached writable
 * connection from getDatabase. After each write they send change notifications and refresh the
 * badge, and applyBatch runs a whole batch inside one transaction.
 */
package com.samsung.attvvm.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.attvvm.utils.BadgeManager;
import com.samsung.attvvm.utils.Logging;

import java.util.ArrayList;

/**
 * ContentProvider for the VVMProvider Database
 * 
 */
public class VVMProvider extends ContentProvider 
{
	private static final String TAG = "VVMProvider";

	/**
	 * Shift that turns a match code into its TABLE_NAMES index. For example, MESSAGE_ID is 0x1001,
	 * and 0x1001 >> 12 is 1, which selects "Messages".
	 */
	private static final int BASE_SHIFT = 12;

	/**
	 * Each *_BASE is a multiple of 0x1000 whose shift gives a table index. Offsets added to a base
	 * must stay below 0x1000, or the code would resolve to the next table.
	 */
	private static final int MAILBOX_BASE = 0;

	private static final int MAILBOX = MAILBOX_BASE;
	private static final int MAILBOX_ID = MAILBOX_BASE + 1;
	private static final int MAILBOX_ID_ADD_TO_FIELD = MAILBOX_BASE + 2;
	/**
	 * 0 + 3 >> 12 is 0, so this code still resolves to "Mailbox", although it is only used for the
	 * raw notification query.
	 */
	private static final int MAILBOX_NOTIFICATION = MAILBOX_BASE + 3;
	private static final int MAILBOX_MOST_RECENT_MESSAGE = MAILBOX_BASE + 4;

	private static final int MESSAGE_BASE = MAILBOX_BASE + 0x1000;

	private static final int MESSAGE = MESSAGE_BASE;
	private static final int MESSAGE_ID = MESSAGE_BASE + 1;  
	/**
	 * 0x1002 >> 12 is 1, so synced-message requests act on "Messages" and only add side-table
	 * bookkeeping.
	 */
	private static final int SYNCED_MESSAGE_ID = MESSAGE_BASE + 2;

	protected static final String DATABASE_NAME = "VVMProvider.db";

	private static final int ATTACHMENT_BASE = MESSAGE_BASE + 0x1000;

	private static final int ATTACHMENT = ATTACHMENT_BASE;
	private static final int ATTACHMENT_ID = ATTACHMENT_BASE + 1;
	private static final int ATTACHMENTS_MESSAGE_ID = ATTACHMENT_BASE + 2;

	/**
	 * 0x2000 + 0x2000 gives 0x4000, which is index 4, "Message_Updates". Index 3 is taken by
	 * ACCOUNTINFO_BASE.
	 */
	private static final int UPDATED_MESSAGE_BASE = ATTACHMENT_BASE + 0x2000;

	private static final int UPDATED_MESSAGE = UPDATED_MESSAGE_BASE;
	private static final int UPDATED_MESSAGE_ID = UPDATED_MESSAGE_BASE + 1;

	/**
	 * 0x5000 >> 12 is 5, which maps to "Message_Deletes".
	 */
	private static final int DELETED_MESSAGE_BASE = UPDATED_MESSAGE_BASE + 0x1000;

	private static final int DELETED_MESSAGE = DELETED_MESSAGE_BASE;
	private static final int DELETED_MESSAGE_ID = DELETED_MESSAGE_BASE + 1;

	/**
	 * 0x3000 maps to index 3, "AccountInfo". It is declared after the update and delete bases, but
	 * its value lies between them.
	 */
	private static final int ACCOUNTINFO_BASE = ATTACHMENT_BASE + 0x1000;

	private static final int ACCOUNTINFO = ACCOUNTINFO_BASE;
	private static final int ACCOUNTINFO_ID = ACCOUNTINFO_BASE + 1;

	public static final String VVM_APP_MIME_TYPE = "application/vvm";
	public static final String VVM_MESSAGE_MIME_TYPE = "vnd.android.cursor.item/vvoicemail-message";
	public static final String VVM_ATTACHMENT_MIME_TYPE = "vnd.android.cursor.item/vvoicemail-attachment";

	// Query parameter carrying the mailbox id of a message
	public static final String MESSAGE_URI_PARAMETER_MAILBOX_ID = "mailboxId";

	/**
	 * Broadcast action sent whenever a change is announced on the message notifier URI.
	 */
	public static final String ACTION_NOTIFY_MESSAGE_LIST_DATASET_CHANGED = "com.samsung.attvvm.MESSAGE_LIST_DATASET_CHANGED";
	public static final String NOTIFICATION_OP_DELETE = "delete";
	public static final String NOTIFICATION_OP_INSERT = "insert";
	public static final String NOTIFICATION_OP_UPDATE = "update";
	public static final Uri FOLDER_STATUS_URI = Uri.parse("content://com.samsung.attvvm.provider/status");
	public static final Uri FOLDER_REFRESH_URI = Uri.parse("content://com.samsung.attvvm.provider/refresh");
	public static final Uri INTEGRITY_CHECK_URI = Uri.parse("content://com.samsung.attvvm.provider/integrityCheck");
	/**
	 * Lazily opened writable connection shared by every provider operation. It is reset to null by
	 * shutdown.
	 */
	private SQLiteDatabase mDatabase;

	/**
	 * The message id is appended straight onto each of these statements. "insert or replace"
	 * overwrites any earlier deleted copy, and "insert or ignore" keeps the first update snapshot.
	 */
	private static final String DELETED_MESSAGE_INSERT = "insert or replace into Message_Deletes select * from Messages where _id=";
	private static final String UPDATED_MESSAGE_INSERT = "insert or ignore into Message_Updates select * from Messages where _id=";
	private static final String UPDATED_MESSAGE_DELETE = "delete from Message_Updates where _id=";

	/**
	 * Maps authority paths to the match codes above. Unregistered paths return NO_MATCH, which is
	 * negative.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Orphan record deletion utility. Deletes all rows of <table> whose <column> value is not
	 * found in <foreignColumn> of <foreignTable>.
	 * 
	 * @param db
	 *            the database
	 * @param table
	 *            the table whose orphans are to be removed
	 * @param column
	 *            the column deletion will be based on
	 * @param foreignColumn
	 *            the column in the foreign table whose absence will trigger the deletion
	 * @param foreignTable
	 *            the table to be searched for the foreignColumn
	 */
	void deleteUnlinked(SQLiteDatabase db, String table, String column, String foreignColumn,
			String foreignTable) {
		// The subquery is built by string concatenation, so all four names must be plain
		// identifiers. The return value is the number of deleted rows, and only a positive count
		// is logged.
		int count = db.delete(table, column + " not in (select " + foreignColumn + " from "
				+ foreignTable + ')', null);
		if (count > 0)
			Log.w(TAG, "Found " + count + " orphaned row(s) in " + table);
	}

	static {
		// Add the URIs that the VVMProvider will handle
		sURIMatcher.addURI("com.samsung.attvvm.provider", "mailbox", MAILBOX);
		// The "#" wildcard matches only numeric segments, which is why query has special handling
		// for a trailing "-1".
		sURIMatcher.addURI("com.samsung.attvvm.provider", "mailbox/#", MAILBOX_ID);
		sURIMatcher.addURI("com.samsung.attvvm.provider", "mailboxIdAddToField/#",
				MAILBOX_ID_ADD_TO_FIELD);
		// Notification for a mailbox
		sURIMatcher.addURI("com.samsung.attvvm.provider", "mailboxNotification/#", MAILBOX_NOTIFICATION);
		sURIMatcher.addURI("com.samsung.attvvm.provider", "mailboxMostRecentMessage/#",
				MAILBOX_MOST_RECENT_MESSAGE);
		sURIMatcher.addURI("com.samsung.attvvm.provider", "messages", MESSAGE);
		sURIMatcher.addURI("com.samsung.attvvm.provider", "messages/#", MESSAGE_ID);
		sURIMatcher.addURI("com.samsung.attvvm.provider", "attachment", ATTACHMENT);
		sURIMatcher.addURI("com.samsung.attvvm.provider", "attachment/#", ATTACHMENT_ID);
		// In this path the message id is path segment 2, not 1. ATTACHMENTS_MESSAGE_ID handlers
		// read it from there.
		sURIMatcher.addURI("com.samsung.attvvm.provider", "attachment/message/#", ATTACHMENTS_MESSAGE_ID);
		sURIMatcher.addURI("com.samsung.attvvm.provider", "accountinfo", ACCOUNTINFO);
		sURIMatcher.addURI("com.samsung.attvvm.provider", "accountinfo/#", ACCOUNTINFO_ID);
		sURIMatcher.addURI("com.samsung.attvvm.provider", "syncedMessage/#", SYNCED_MESSAGE_ID);
		sURIMatcher.addURI("com.samsung.attvvm.provider", "deletedMessage", DELETED_MESSAGE);
		sURIMatcher.addURI("com.samsung.attvvm.provider", "deletedMessage/#", DELETED_MESSAGE_ID);
		sURIMatcher.addURI("com.samsung.attvvm.provider", "updatedMessage", UPDATED_MESSAGE);
		sURIMatcher.addURI("com.samsung.attvvm.provider", "updatedMessage/#", UPDATED_MESSAGE_ID);
	}

	private static final String ID_EQUALS = "_id=?";
	private static final String WHERE_ID = "_id=?";

	/**
	 * Column indexes into ORPHANS_PROJECTION. They must follow its order.
	 */
	private static final int ORPHANS_ID = 0;
	private static final int ORPHANS_MAILBOX_KEY = 1;

	private static final String[] ORPHANS_PROJECTION = new String[] { "_id", "mailboxKey" };

	/**
	 * The order of this array must match the base codes shifted by BASE_SHIFT: Mailbox 0, Messages
	 * 1, Attachment 2, AccountInfo 3, Message_Updates 4, Message_Deletes 5.
	 */
	private static final String[] TABLE_NAMES = new String[] { "Mailbox",
			"Messages", "Attachment",
			"AccountInfo", "Message_Updates",
			"Message_Deletes", };

	public static Uri uiUri(String type, long id) {
		return Uri.parse(uiUriString(type, id));
	}

	public static String uiUriString(String type, long id) {
		// An id of -1 leaves off the id segment. For example, ("messages", 5) gives
		// ".../messages/5", while ("messages", -1) gives ".../messages".
		return "content://com.samsung.attvvm.provider/" + type + ((id == -1) ? "" : ("/" + id));
	}

	/**
	 * No-op fallback, so that mAttachmentService is never null and callers can invoke it without
	 * checking.
	 */
	private final AttachmentService DEFAULT_ATTACHMENT_SERVICE = new AttachmentService() {

		@Override
		public void attachmentChanged(Context context, long attachmentId, int flags) {
			// Do nothing
		}
	};
	private AttachmentService mAttachmentService = DEFAULT_ATTACHMENT_SERVICE;

	/**
	 * Callback that insert and update invoke when an attachment row is written with flags.
	 */
	public interface AttachmentService {
		/**
		 * Notify the service that the attachment has changed in some way.
		 * 
		 * @param context
		 *            the context of the caller
		 * @param id
		 *            the id of the attachment that changed
		 * @param flags
		 *            the attachment's flags
		 */
		void attachmentChanged(Context context, long id, int flags);
	}

	/**
	 * Resolves a URI to its match code. Any unregistered URI causes an IllegalArgumentException,
	 * and query relies on this to detect ids of "-1".
	 */
	private static int findMatch(Uri uri, String methodName) {
		int match = sURIMatcher.match(uri);
		if (match < 0) {
			throw new IllegalArgumentException("Unknown uri: " + uri);
		} else if (Logging.LOGD) {
			Log.v(TAG, methodName + ": uri=" + uri + ", match is " + match);
		}
		return match;
	}

	/**
	 * Create and return the connected, writable database.
	 */
	synchronized SQLiteDatabase getDatabase(Context context) {
		// Only the first call opens the database and purges orphans. Later calls return the cached
		// connection until shutdown clears it.
		if (mDatabase != null) {
			return mDatabase;
		}
		DBHelper.DatabaseHelper mOpenHelper = new DBHelper.DatabaseHelper(context, DATABASE_NAME);
		mDatabase = mOpenHelper.getWritableDatabase();

		// The update and delete copies refer to mailboxes by mailboxKey. Rows whose mailbox is
		// gone are removed before any request uses the tables.
		deleteMessageOrphans(mDatabase, "Message_Updates");
		deleteMessageOrphans(mDatabase, "Message_Deletes");
		return mDatabase;
	}

	/**
	 * Helper to get a readable database
	 * 
	 * @param context
	 *            the context to use for the database
	 */
	static SQLiteDatabase getReadableDatabase(Context context) {
		// A new helper and connection are created on each call. Nothing is cached here and no
		// orphan cleanup runs.
		DBHelper.DatabaseHelper mOpenHelper = new DBHelper.DatabaseHelper(context, DATABASE_NAME);
		return mOpenHelper.getReadableDatabase();
	}

	@Override
	public void shutdown() {
		if (mDatabase != null) {
			mDatabase.close();
			// Clearing the field makes the next getDatabase reopen the database and rerun the
			// orphan cleanup.
			mDatabase = null;
		}
	}

	@Override
	public boolean onCreate() {
		// No database work happens here. getDatabase opens the database on the first request
		// instead.
		return false;
	}

	/**
	 * Delete any rows in the updates or deletes table whose mailbox does not exist.
	 */
	static void deleteMessageOrphans(SQLiteDatabase db, String tableName) {

		// A null db is ignored without error.
		if (db != null) {
			Cursor c = db.query(tableName, ORPHANS_PROJECTION, null, null, null, null, null);
			try {
				// Nothing to do for an empty table
				if (c.getCount() == 0)
					return;
				// Mailbox ids already checked are cached so each distinct mailbox is queried once.
				// For example, with rows (10, mailbox 1), (11, mailbox 1) and (12, mailbox 2),
				// where mailbox 1 is missing: row 10 queries and misses, row 11 hits
				// notFoundMailboxes, and row 12 queries and finds its mailbox. Rows 10 and 11 are
				// deleted.
				ArrayList<Long> foundMailboxes = new ArrayList<Long>();
				ArrayList<Long> notFoundMailboxes = new ArrayList<Long>();
				ArrayList<Long> deleteList = new ArrayList<Long>();
				// A single-element argument array is reused for both the mailbox lookups and the
				// later deletes.
				String[] bindArray = new String[1];
				while (c.moveToNext()) {
					// We'll keep track of mailboxes that we've found / not found
					// so that we avoid repeated unnecessary lookups
					long mailboxId = c.getLong(ORPHANS_MAILBOX_KEY);
					if (notFoundMailboxes.contains(mailboxId)) {
						deleteList.add(c.getLong(ORPHANS_ID));
						continue;
					} else if (!foundMailboxes.contains(mailboxId)) {
						bindArray[0] = Long.toString(mailboxId);
						Cursor mailboxCursor = db.query("Mailbox",
								Mailbox.ID_PROJECTION, WHERE_ID, bindArray, null, null, null);
						try {
							if (mailboxCursor.moveToFirst()) {
								foundMailboxes.add(mailboxId);
							} else {
								notFoundMailboxes.add(mailboxId);
								deleteList.add(c.getLong(ORPHANS_ID));
							}
						} finally {
							mailboxCursor.close();
						}
					}
				}
				// Delete the orphans once reading is done
				for (long id : deleteList) {
					bindArray[0] = Long.toString(id);
					db.delete(tableName, WHERE_ID, bindArray);
				}
			} finally {
				c.close();
			}
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int id = 0;
		int match = findMatch(uri, "delete");
		Context context = getContext();

		SQLiteDatabase db = getDatabase(context);
		ContentResolver resolver = context.getContentResolver();

		// For example, ATTACHMENT_ID (0x2001) resolves to "Attachment" and DELETED_MESSAGE_ID
		// (0x5001) resolves to "Message_Deletes".
		String table = TABLE_NAMES[match >> BASE_SHIFT];
		String tableWhere = selection;
		String id2 = null;

		boolean transactionStarted = false;
		try {
			// Only mailbox and message deletes run in a transaction. For a synced message, this
			// makes the copy into Message_Deletes, the removal from Message_Updates and the delete
			// from Messages succeed or fail together.
			if ((match == MAILBOX) || (match == MAILBOX_ID)
					|| (match == MESSAGE) || (match == MESSAGE_ID)
					|| (match == SYNCED_MESSAGE_ID)) {
				db.beginTransaction();
				transactionStarted = true;
			}
			switch (match) {
			case MESSAGE_ID:
			case SYNCED_MESSAGE_ID:
			case ATTACHMENT_ID:
			case DELETED_MESSAGE_ID:
			case UPDATED_MESSAGE_ID:
			case MAILBOX_ID:
			case ACCOUNTINFO_ID:
				// For these single-row paths the id is path segment 1. It is concatenated into the
				// WHERE clause, so selectionArgs bind only placeholders inside the caller's
				// selection.
				id2 = uri.getPathSegments().get(1);
				if (match == SYNCED_MESSAGE_ID) {

					// Move the Message to deleted messages and drop its update marker
					String messageId = id2;
					// The copy must be made before the Messages row is deleted below, or the
					// select would find nothing to copy.
					db.execSQL(DELETED_MESSAGE_INSERT + messageId);
					db.execSQL(UPDATED_MESSAGE_DELETE + messageId);
				}
				tableWhere = whereWithId(id2, selection);
				id = db.delete(table, tableWhere, selectionArgs);
				break;
			case MESSAGE:
			case ATTACHMENT:
			case DELETED_MESSAGE:
			case UPDATED_MESSAGE:
			case ACCOUNTINFO:
			case MAILBOX:
				id = db.delete(table, tableWhere, selectionArgs);
				// "0" makes sendNotifierChange announce the change without an id segment.
				id2 = "0";
				break;
			case ATTACHMENTS_MESSAGE_ID:
				id2 = uri.getPathSegments().get(2);
				// Removes every attachment of the message in path segment 2, further narrowed by
				// any caller selection.
				tableWhere = "messageKey=" + id2;
				tableWhere = whereWith(tableWhere, selection);
				id = db.delete(table, tableWhere, selectionArgs);
				break;
			default:
				// MAILBOX_ID_ADD_TO_FIELD, MAILBOX_NOTIFICATION and MAILBOX_MOST_RECENT_MESSAGE
				// are not deletable and end up here. None of them started a transaction.
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			if (transactionStarted) {
				db.setTransactionSuccessful();
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (transactionStarted) {
				// Without setTransactionSuccessful, for example after an exception, this rolls
				// back every statement of the request.
				db.endTransaction();
			}
		}

		// Notifications are sent only after the transaction has ended. Only message matches
		// produce a specific notifier URI, while CONTENT_URI and the badge are updated for every
		// successful delete.
		sendNotifierChange(getBaseNotificationUri(match), NOTIFICATION_OP_DELETE, id2);

		resolver.notifyChange(VVMContent.CONTENT_URI, null);
		BadgeManager.updateBadgeProvider(getContext());

		// The value returned is the row count from db.delete, despite the variable's name.
		return id;
	}

	/**
	 * Returns the content-provider-style MIME types of the various types accessible through VVMProvider.
	 */
	@Override
	public String getType(Uri uri) 
	{
		String mimeType = null;
		int match = findMatch(uri, "getType");

		switch (match) 
		{
		case UPDATED_MESSAGE:
		case MESSAGE:
		{
			mimeType = "vnd.android.cursor.dir/vvm-message";
			break;
		}
		case UPDATED_MESSAGE_ID:
		case MESSAGE_ID:
		{
			// If there's a mailboxId parameter in the url, we respond with a mime type that
			// has -n appended, where n is the mailboxId of the message.
			String mailboxId = uri.getQueryParameter(MESSAGE_URI_PARAMETER_MAILBOX_ID);
			if (mailboxId != null)
			{
				// For example, "messages/7?mailboxId=3" yields
				// "vnd.android.cursor.item/vvoicemail-message-3".
				mimeType = VVM_MESSAGE_MIME_TYPE + "-" + mailboxId;
			}
			else
			{
				mimeType = VVM_MESSAGE_MIME_TYPE;
			}
			break;
		}
		case ACCOUNTINFO_ID:
		{
			mimeType = "vnd.android.cursor.item/vvm-accountinfo";
			break;
		}
		case ACCOUNTINFO:
		{
			mimeType = "vnd.android.cursor.dir/vvm-accountinfo";
			break;
		}
		case ATTACHMENT_ID: 
		{
			mimeType = VVM_ATTACHMENT_MIME_TYPE;
			break;
		}
		case ATTACHMENT:
		case ATTACHMENTS_MESSAGE_ID: 
		{
			mimeType = "vnd.android.cursor.dir/vvm-attachment";
			break;
		}
		case MAILBOX_ID:
		{
			mimeType = "vnd.android.cursor.item/vvm-mailbox";
			break;
		}
		case MAILBOX:
		{
			mimeType = "vnd.android.cursor.dir/vvm-mailbox";
			break;
		}
		default: {
			// Synced, deleted-message and mailbox helper URIs have no MIME type and throw here.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		}

		return mimeType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) 
	{
		int match = findMatch(uri, "insert");
		Context context = getContext();
		final ContentResolver resolver = context.getContentResolver();
		final SQLiteDatabase db = getDatabase(context);
		Uri insertedUri = null;
		Long id = 0L;
		// For MAILBOX_ID and MESSAGE_ID this index is not used, because those cases call insert
		// again with another URI.
		int tableMatch = match >> BASE_SHIFT;
		if (match == MAILBOX || match == MAILBOX_ID) 
		{
			// For both mailbox matches these counters are forced to 0, overriding any caller
			// values. update likewise strips them, so they change only through
			// MAILBOX_ID_ADD_TO_FIELD.
			values.put("unreadCount", 0);
			values.put("messageCount", 0);
		}
		try 
		{
			switch (match) 
			{
			case MAILBOX:
			case MESSAGE:
			case ATTACHMENT:
			case ACCOUNTINFO:
			case UPDATED_MESSAGE:
			case DELETED_MESSAGE:
				// These two codes share the case with the valid table inserts but are rejected.
				// Rows reach the side tables only through the SQL statements in update and delete.
				if (match == DELETED_MESSAGE || match == UPDATED_MESSAGE) {
					throw new IllegalArgumentException("Unknown URL " + uri);
				}
				// SQLiteDatabase uses the "foo" column name only when values is empty, to build a
				// valid insert. The new row id is appended to the request URI.
				id = db.insert(TABLE_NAMES[tableMatch], "foo", values);
				insertedUri = ContentUris.withAppendedId(uri, id);
				if (match == ATTACHMENT) {
					// Flags default to 0 when the key is missing or holds null. The service is
					// told about every attachment insert.
					int flags = 0;
					if (values.containsKey("flags")) {
						Integer flagInteger = values
								.getAsInteger("flags");
						if (flagInteger != null) {
							flags = flagInteger;
						}
					}
					mAttachmentService.attachmentChanged(getContext(), id, flags);
				}
				break;
			case ATTACHMENTS_MESSAGE_ID:
				// The message id comes from path segment 2. The returned URI is built on
				// Attachment.CONTENT_URI, not on the request URI.
				values.put("messageKey", Long.parseLong(uri.getPathSegments().get(2)));
				id = db.insert(TABLE_NAMES[tableMatch], "foo", values);
				insertedUri = ContentUris.withAppendedId(VVMContent.Attachment.CONTENT_URI,
						id);
				break;
			case MAILBOX_ID:
				String ValueId = uri.getPathSegments().get(1);
				values.put("mailboxKey", Long.parseLong(ValueId));
				// Inserting under a mailbox adds a message linked by mailboxKey. The recursive
				// call sends its own notifications, so this path returns early to avoid sending
				// them twice.
				return insert(VVMContent.Message.CONTENT_URI, values);
			case MESSAGE_ID:
				ValueId = uri.getPathSegments().get(1);
				values.put("messageKey",
						Long.parseLong(ValueId));
				// In the same way, inserting under a message adds an attachment linked by
				// messageKey, and notifications come from the recursive call.
				return insert(VVMContent.Attachment.CONTENT_URI, values);
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
			}
		} catch (SQLiteException e) {
			throw e;
		} 

		// Insert notifications always pass "0", so observers never see the new id in the notifier
		// URI.
		sendNotifierChange(getBaseNotificationUri(match), NOTIFICATION_OP_INSERT, "0");

		resolver.notifyChange(VVMContent.CONTENT_URI, null);
		BadgeManager.updateBadgeProvider(getContext());

		return insertedUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) 
	{
		Cursor c = null;
		int match = 0;
		try 
		{
			match = findMatch(uri, "query");
		} 
		catch (IllegalArgumentException e) 
		{
			String uriString = uri.toString();
			// "-1" is not matched by the numeric wildcard. For example, ".../messages/-1" is
			// retried as ".../messages/0", which resolves to MESSAGE_ID. If the rewritten URI is
			// also unknown, that second findMatch throws instead.
			if (uriString != null && uriString.endsWith("/-1")) 
			{
				match = findMatch(Uri.parse(uriString.substring(0,uriString.length() - 2) + "0"), "query");
				if (match == MESSAGE_ID || match == ATTACHMENT_ID || match == MAILBOX_ID
						|| match == ACCOUNTINFO_ID || match == UPDATED_MESSAGE_ID
						|| match == DELETED_MESSAGE_ID) {
					// We'll quietly return an empty cursor if a "legal" query
					// ending with -1 is tried
					return new MatrixCursor(projection, 0);
				}
			}
			// Rethrows the original exception for unmatched URIs that are not a single-row path,
			// or that do not end in "/-1".
			throw e;
		}
		SQLiteDatabase db = getDatabase(getContext());

		String table = TABLE_NAMES[match >> BASE_SHIFT];
		// Always null, so no row limit is applied to table queries.
		String limit = null;

		try 
		{
			switch (match) 
			{
			case ATTACHMENT_ID:
			case ACCOUNTINFO_ID:
			case MESSAGE_ID:
			case DELETED_MESSAGE_ID:
			case UPDATED_MESSAGE_ID:
			case MAILBOX_ID:
				
				// Builds "_id=<segment 1>" combined with the caller's selection.
				c = db.query(table, projection, whereWithId(uri.getPathSegments().get(1), selection),
						selectionArgs, null, null, sortOrder, limit);
				break;
			case DELETED_MESSAGE:
			case ACCOUNTINFO:
			case ATTACHMENT:
			case MESSAGE:
			case UPDATED_MESSAGE:
			case MAILBOX:
				
				c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder,limit);
				break;
			
			case ATTACHMENTS_MESSAGE_ID:
				
				String id = uri.getPathSegments().get(2);
				String tableWhere = "messageKey=" + id;
				tableWhere = whereWith(tableWhere, selection);
				// Hard-coded table name, equal to TABLE_NAMES for this code. The message id comes
				// from path segment 2.
				c = db.query("Attachment", projection, tableWhere, selectionArgs, null,null, sortOrder, null);
				break;
				
			case MAILBOX_NOTIFICATION:
				
				c = notificationQuery(uri);
				if (c == null) 
				{
					Log.e(TAG, "Query returning null for uri: " + uri
							+ ", selection: " + selection);
				}
				// These two raw queries return without a notification URI, so their cursors are
				// not refreshed by change notifications.
				return c;
				
			case MAILBOX_MOST_RECENT_MESSAGE:
				
				c = mostRecentMessageQuery(uri);
				if (c == null) 
				{
					Log.e(TAG, "Query returning null for uri: " + uri
							+ ", selection: " + selection);
				}
				return c;
				
			default:
				// SYNCED_MESSAGE_ID and MAILBOX_ID_ADD_TO_FIELD are write-only and cannot be
				// queried.
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		} 
		catch (RuntimeException e) 
		{
			// Every runtime failure is logged with the URI and selection, then propagated
			// unchanged.
			Log.e(TAG, "Query returning null for uri: " + uri + ", selection: "	+ selection);
			throw e;
		}
		if (c == null) 
		{
			Log.e(TAG, "Query returning null for uri: " + uri + ", selection: "	+ selection);
		}
		if ((c != null) && !isTemporary()) 
		{
			// Lets the cursor observe changes on the exact request URI. This is skipped when
			// isTemporary() reports true.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	/**
	 * Binds the last path segment as the mailbox id for NOTIFICATION_QUERY.
	 */
	public Cursor notificationQuery(Uri uri) {
		SQLiteDatabase db = getDatabase(getContext());
		String mailboxId = uri.getLastPathSegment();
		return db.rawQuery(NOTIFICATION_QUERY, new String[] { mailboxId });
	}

	/**
	 * Counts the unread messages with a nonzero timeStamp in one mailbox whose _id is above that
	 * mailbox's lastNotifiedMessageKey. The row also carries the mailbox id and its stored
	 * unreadCount. With no GROUP BY, count() yields one row even when nothing matches.
	 */
	private static final String NOTIFICATION_QUERY = "SELECT DISTINCT Boxes._id, Boxes.unreadCount, count(Messages._id)"
			+ " FROM Messages,(SELECT _id,unreadCount,messageCount,lastNotifiedMessageCount,lastNotifiedMessageKey"
			+ " FROM Mailbox WHERE _id=?) AS Boxes WHERE Boxes._id=Messages.mailboxKey"
			+ " AND Messages._id>Boxes.lastNotifiedMessageKey AND flagRead=0 AND timeStamp!=0";

	/**
	 * Returns one row holding the highest message _id in the mailbox. The value is SQL NULL when
	 * the mailbox has no messages.
	 */
	public Cursor mostRecentMessageQuery(Uri uri) {
		SQLiteDatabase db = getDatabase(getContext());
		String mailboxId = uri.getLastPathSegment();
		return db.rawQuery(MAILBOX_MOST_RECENT_MESSAGE_QUERY, new String[] { mailboxId });
	}

	private static final String MAILBOX_MOST_RECENT_MESSAGE_QUERY = "select max(_id) from Messages where mailboxKey=?";

	/**
	 * The caller's selection is wrapped in parentheses so its own ORs cannot escape the id filter.
	 * For example, ("5", "a=1 OR b=2") gives "_id=5 AND (a=1 OR b=2)". An empty or null selection
	 * gives just "_id=5".
	 */
	private String whereWithId(String id, String selection) {
		StringBuilder sb = new StringBuilder(256);
		sb.append("_id=");
		sb.append(id);
		if (!TextUtils.isEmpty(selection)) {
			sb.append(" AND (");
			sb.append(selection);
			sb.append(')');
		}
		return sb.toString();
	}

	/**
	 * Same combination with any leading clause. For example, ("messageKey=9", "flagRead=0") gives
	 * "messageKey=9 AND (flagRead=0)".
	 */
	private String whereWith(String myString, String selection) {
		if (TextUtils.isEmpty(selection)) {
			return myString;
		}
		return new StringBuilder(myString).append(" AND (").append(selection)
				.append(')').toString();
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		Uri notificationUri = VVMContent.CONTENT_URI;
		int match = findMatch(uri, "update");
		Context context = getContext();
		final ContentResolver resolver = context.getContentResolver();
		final SQLiteDatabase db = getDatabase(context);
		String id2 = null;
		// This holds the TABLE_NAMES index, not a table name. For example, MAILBOX_ID_ADD_TO_FIELD
		// (2) gives index 0, "Mailbox".
		int table = match >> BASE_SHIFT;

		if (match == MAILBOX || match == MAILBOX_ID) {
			// Mailbox counters cannot be set directly here. Callers must use
			// MAILBOX_ID_ADD_TO_FIELD, whose "field" and "add" keys are left untouched.
			values.remove("unreadCount");
			values.remove("messageCount");
		}

		int result = 0;
		try {
			switch (match) {
			case MESSAGE_ID:
			case SYNCED_MESSAGE_ID:
			case MAILBOX_ID:
			case ATTACHMENT_ID:
			case ACCOUNTINFO_ID:
			case UPDATED_MESSAGE_ID:
				id2 = uri.getPathSegments().get(1);
				try {
					if (match == SYNCED_MESSAGE_ID) {
						// For a synced message, keep a copy of it in the
						// updates table
						String messageId = id2;
						// The snapshot is taken before the update below, so it holds the message's
						// previous values. Because of "insert or ignore", only the first snapshot
						// since the last clear is kept.
						db.execSQL(UPDATED_MESSAGE_INSERT + messageId);
					} else if (match == MESSAGE_ID) {
						// Otherwise, remove any previous update marker
						db.execSQL(UPDATED_MESSAGE_DELETE + id2);
					}
					// For SYNCED_MESSAGE_ID this updates "Messages", since 0x1002 resolves to
					// index 1. No transaction ties the snapshot to this update.
					result = db.update(TABLE_NAMES[table], values,
							whereWithId(id2, selection), selectionArgs);
				} catch (SQLiteException e) {
					throw e;
				}

				// The attachment service is notified only when the update carries a "flags" key,
				// even if no row matched.
				if (match == ATTACHMENT_ID) {
					long attachmentId = Integer.parseInt(id2);
					if (values.containsKey("flags")) {
						Integer flagInteger = values
								.getAsInteger("flags");
						int flags = 0;
						if (flagInteger != null) {
							flags = flagInteger;
						}
						mAttachmentService.attachmentChanged(context,
								attachmentId, flags);
					}
				}
				break;
			case MAILBOX:
			case ACCOUNTINFO:
			case MESSAGE:
			case ATTACHMENT:
			case UPDATED_MESSAGE:

				result = db.update(TABLE_NAMES[table], values, selection, selectionArgs);
				// "0" makes sendNotifierChange announce the change without an id segment.
				id2 = "0";
				break;

			case MAILBOX_ID_ADD_TO_FIELD:
				// Adds the value of "add" to the column named by "field"
				id2 = uri.getPathSegments().get(1);
				String field = values.getAsString("field");
				Long add = values.getAsLong("add");
				if ((field == null) || (add == null)) {
					throw new IllegalArgumentException("No field/add specified "
							+ uri);
				}
				ContentValues update = new ContentValues();
				Cursor c;
				db.beginTransaction();
				try {
					c = db.query(TABLE_NAMES[table], new String[] { "_id", field },
							whereWithId(id2, selection), selectionArgs, null, null, null);

					try {
						if (c.moveToNext()) {
							String[] bindArray = new String[] { c.getString(0) };
							// The stored value is read as a long. A NULL column reads as 0 through
							// the cursor.
							update.put(field, c.getLong(1) + add);
							result = db.update(TABLE_NAMES[table], update,
									ID_EQUALS, bindArray);
						}
						// The transaction is marked successful even when no row matched, in which
						// case result stays 0.
						db.setTransactionSuccessful();
					} finally {
						c.close();
					}
				} catch (SQLiteException e) {
					throw e;
				} finally {
					db.endTransaction();
				}
				break;
			default:
				// DELETED_MESSAGE, DELETED_MESSAGE_ID and the two mailbox query codes cannot be
				// updated.
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		} catch (SQLiteException e) {
			throw e;
		}
		sendNotifierChange(getBaseNotificationUri(match), NOTIFICATION_OP_UPDATE, id2);

		resolver.notifyChange(notificationUri, null);
		BadgeManager.updateBadgeProvider(getContext());

		return result;
	}

	/**
	 * Returns the base notification Uri for the given match code, or null if changes of that
	 * type are not announced.
	 * 
	 * @param match
	 *            Match code from incoming URI
	 * 
	 * @return the base URI (to be used in notifyChanged).
	 */
	private Uri getBaseNotificationUri(int match) {
		Uri baseUri = null;
		// Only the three message codes map to a URI. Every other code returns null, which makes
		// sendNotifierChange do nothing.
		switch (match) {
		case MESSAGE_ID:
		case SYNCED_MESSAGE_ID:
		case MESSAGE:
			baseUri = VVMContent.Message.NOTIFIER_URI;
			break;
		default:
			break;
		}
		return baseUri;
	}

	/**
	 * Sends a change notification to any cursors observers of the given base URI. The final
	 * notification URI is dynamically built to contain the specified information. It will be of the
	 * format <baseURI>/<op>/<id>; where <op> and <id> are optional depending upon the call.
	 * Examples of generated URIs: content://<Authority>/account content://<Authority>/account/update
	 * content://<Authority>/account/insert/1 content://<Authority>/account/delete/1
	 * 
	 * @param baseUri
	 *            The base URI to send notifications through
	 * @param operation
	 *            An optional operation to be appended to the URI
	 * @param id
	 *            An optional ID to be appended to the URI (a value of 0 will be interpreted as not
	 *            specified.)
	 */
	private void sendNotifierChange(Uri baseUri, String operation, String id) {
		if (baseUri == null)
			return;
		Uri notificationUri = baseUri;
		if (operation != null) {
			// For example, the operation "delete" with id "42" gives NOTIFIER_URI/delete/42, while
			// id "0" gives NOTIFIER_URI/delete.
			notificationUri = baseUri.buildUpon().appendEncodedPath(operation).build();
		}
		long idNumeric = 0;
		try {
			// An id that does not parse, including null, leaves idNumeric at 0. Negative ids are
			// also sent without an id segment.
			idNumeric = Long.valueOf(id);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		ContentResolver resolver = getContext().getContentResolver();
		if (idNumeric > 0) {
			resolver.notifyChange(
					ContentUris.withAppendedId(notificationUri, idNumeric),
					null);
		} else {
			resolver.notifyChange(notificationUri, null);
		}
		// Message changes also send the dataset-changed broadcast, after the URI notification.
		if (baseUri.equals(VVMContent.Message.NOTIFIER_URI)) {
			sendMessageListDataChangedNotification();
		}
	}

	private void sendMessageListDataChangedNotification() {
		// Broadcast notification that the message list has changed
		Context context = getContext();
		context.sendBroadcast(new Intent(ACTION_NOTIFY_MESSAGE_LIST_DATASET_CHANGED));
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// Get the database and start the transaction
		SQLiteDatabase db = getDatabase(getContext());
		// Every operation calls insert, update or delete, which all get this same cached
		// connection. Their own transactions therefore nest inside this one and commit only with
		// it.
		db.beginTransaction();
		ContentProviderResult[] results = null;
		try {
			// Throws OperationApplicationException (to indicate caller error) or
			// SQLiteException (any other error)
			results = super.applyBatch(operations);
			db.setTransactionSuccessful();
		} finally {
			// If any operation throws, the whole batch rolls back. Notifications sent by the
			// individual operations have already been delivered by then.
			db.endTransaction();
		}
		return results;
	}

	public void injectAttachmentService(AttachmentService as) {
		// Passing null restores the no-op default instead of storing null.
		mAttachmentService = (as != null) ? as : DEFAULT_ATTACHMENT_SERVICE;
	}



}
