package com.samsung.attvvm.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.samsung.attvvm.exception.ProviderUnavailableException;
import com.samsung.attvvm.messaging.Flag;
import com.samsung.attvvm.utils.TextUtilities;
import com.samsung.attvvm.utils.Utility;

import java.io.File;
import java.util.ArrayList;

public abstract class VVMContent {
    public static final String AUTHORITY = "com.samsung.attvvm.provider";
    // Projection and selection arrays reused in multiple places
    public static final String[] ID_PROJECTION = new String[] {
        "_id"
    };
    public static final String ID_SELECTION = "_id =?";

    public static final String RECORD_ID = "_id";
    public static final String PROVIDER_PERMISSION = "com.samsung.attvvm.permission.ACCESS_PROVIDER";

    public static final String NOTIFIER_AUTHORITY = "com.samsung.attvvm.notifier";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri CONTENT_NOTIFIER_URI = Uri.parse("content://" + NOTIFIER_AUTHORITY);

    public static final int NOT_SAVED = -1;
    // The base Uri for this Content class
    public Uri mBaseUri;
    // Lazily initialized uri for the actual object;
    // access to this is only through getUri()
    private Uri mUri = null;
    // The unique id of this object in its table
    public long mId;

    public static final String PARAMETER_LIMIT = "limit";

    public static final int ID_PROJECTION_COLUMN = 0;
    // Constants used in queries using "count(*)"
    public static final String[] COUNT_COLUMNS = new String[] {
        "count(*)"
    };

    public static final String SET_COLUMN_NAME = "set";
    public static final String ADD_COLUMN_NAME = "add";
    public static final String FIELD_COLUMN_NAME = "field";

    public static final int FLAG_ALL = 0;
    public static final int FLAG_NEW = 1;
    public static final int FLAG_SAVED = 2;

    public static final int LAST_SYNC_RESULT_SUCCESS = 0;
    public static final int LAST_SYNC_RESULT_CONNECTION_ERROR = 1;
    public static final int LAST_SYNC_RESULT_AUTH_ERROR = 2;
    public static final int LAST_SYNC_RESULT_SECURITY_ERROR = 3;
    public static final int LAST_SYNC_RESULT_INTERNAL_ERROR = 5;

    public static final int SYNC_STATUS_NONE = 0;
    public static final int SYNC_STATUS_USER = 1;
    public static final int SYNC_STATUS_BACKGROUND = 8;

    // No Instantiation
    protected VVMContent() {
        // NOT_SAVED (-1) marks an object that has no row yet; isSaved() compares against it.
        mId = NOT_SAVED;
    }

    /**
     * Return the uri for the content in this object
     */
    public Uri getUri() {
        // The uri is built once and cached. Changing mId or mBaseUri afterwards does not change
        // what getUri() returns.
        if (mUri == null) {
            mUri = ContentUris.withAppendedId(mBaseUri, mId);
        }
        return mUri;
    }

    /**
     * Returns whether this item is saved (i.e. it has an assigned id)
     *
     * @return whether this item is saved
     */
    public boolean isSaved() {
        return mId != NOT_SAVED;
    }

    /**
     * Restore a previously saved Content object.
     *
     * @param context the caller's context
     * @param klass the class of the object to be restored
     * @param contentUri the content uri for this object's class
     * @param id the unique id for this object
     * @return the instantiated object, or null if no row was found
     * @throws ProviderUnavailableException if the query returns no cursor
     */
    public static <T extends VVMContent> T restoreContentWithId(Context context, Class<T> klass,
            Uri contentUri, String[] projection, long id) {
        Uri u = ContentUris.withAppendedId(contentUri, id);
        // A null cursor means the provider could not be reached and is reported as an exception.
        // An empty cursor means no such row, and null is returned.
        Cursor c = context.getContentResolver().query(u, projection, null, null, null);
        if (c == null)
            throw new ProviderUnavailableException();
        try {
            if (c.moveToFirst()) {
                return VVMContent.getContent(c, klass);
            }
        } finally {
            c.close();
        }
        return null;
    }

    /**
     * Populate the content (Message, Attachment, etc.) object from the information in the cursor
     * CAUTION: The cursor MUST include all columns specified by the content's contentProjection
     * and the order of the columns must be identical to that of the contentProjection.
     *
     * @param c the cursor from which the object's data will be read
     * @param klass the class of the object to be created
     * @return the content object with fields populated from the cursor
     */
    public static <T extends VVMContent> T getContent(Cursor c, Class<T> klass) {
        // Requires a public no-argument constructor on klass. Reflection failures are logged and
        // give null. The _id is read from column 0, so every projection must start with _id.
        try {
            T content = klass.newInstance();
            content.mId = (long)c.getLong(ID_PROJECTION_COLUMN);
            content.restore(c);
            return content;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Restore a Content object from the given cursor
     *
     * @param cursor the cursor to read from
     */
    public abstract void restore(Cursor cursor);

    /**
     * Returns a ContentValues object containing data representing the subclass object
     * This method MUST be implemented by any subclass of VVMContent
     * @return the ContentValues object to be used for the insert call
     */
    public abstract ContentValues toContentValues();

    /**
     * Writes the Content object to the database
     * @param context the caller's context
     * @return the Uri of the inserted item
     */
    public Uri save(Context context) {
        // Calling save() again on an object that already has an id throws; use update() for such
        // objects.
        if (isSaved()) {
            throw new UnsupportedOperationException();
        }
        Uri res = context.getContentResolver().insert(mBaseUri, toContentValues());
        if (res != null) {
            mId = Long.parseLong(res.getPathSegments().get(1));
        }
        return res;
    }

    /**
     * Updates an existing Content object to the database
     * @param context the caller's context
     * @return the number of rows updated
     */
    public int update(Context context, ContentValues cv) {
        // Updating requires an assigned id, because the target uri is built from mId.
        if (!isSaved()) {
            throw new UnsupportedOperationException();
        }
        return context.getContentResolver().update(getUri(), cv, null, null);
    }

    /**
     * Generic update method, useful for updating complicated lists or rows
     */
    public static int update(Context context, Uri baseUri, long id, ContentValues cv) {
        return context.getContentResolver().update(
                ContentUris.withAppendedId(baseUri, id), cv, null, null);
    }

    /**
     * Generic delete method to be used by content objects
     */
    public static int delete(Context context, Uri baseUri, long id) {
        // The empty selection string deletes only the row addressed by the id-appended uri.
        return context.getContentResolver().delete(
                ContentUris.withAppendedId(baseUri, id), "", null);
    }

    public static int count(Context context, Uri uri, String selection, String[] selectionArgs) {
        // Reads the count(*) value from the first row and falls back to 0 when there is no value.
        Long val = Utility.getFirstRowLong(context, uri, COUNT_COLUMNS, selection, selectionArgs,
                null, 0, 0L);
        return val.intValue();
    }

    /**
     * Returns the count of records for the given table
     *
     * @param context the calling Context
     * @param uri the Uri for the table
     * @return the record count for the table
     */
    public static int count(Context context, Uri uri) {
        return count(context, uri, null, null);
    }

    /**
     * Return a uri from a base Uri and an id;  optionally included the query parameter for
     * limiting rows returned;  this should be used ONLY when the cursor into the resulting
     * table will be closed immediately after the query
     * @param uri the base Uri
     * @param limit the limit parameter
     * @return the original uri with the added limit parameter
     */
    public static Uri uriWithLimit(Uri uri, int limit) {
        // Example: limit 5 appends ?limit=5 to the uri.
        return uri.buildUpon().appendQueryParameter(PARAMETER_LIMIT,
                Integer.toString(limit)).build();
    }

    public static final class SyncStatus {
        public static final int NO_SYNC = 0;
        public static final int INITIAL_SYNC_NEEDED = 16;
        public static final int MANUAL_SYNC_REQUIRED = 32;
        public static final int USER_REFRESH = 1;
        public static final int BACKGROUND_SYNC = 8;
    }

    public static final class LastSyncResult {
        public static final int SUCCESS = 0;
        public static final int CONNECTION_ERROR = 1;
        public static final int AUTH_ERROR = 2;
        public static final int SECURITY_ERROR = 3;
        public static final int STORAGE_ERROR = 4;
        public static final int INTERNAL_ERROR = 5;
    }

    /**
     * Columns for the server id and server time stamp of synced content
     */
    public interface SyncColumns {
        public static final String ID = "_id";
        // source id based on origin
        public static final String SERVER_ID = "syncServerId";
        // server time stamp
        public static final String SERVER_TIMESTAMP = "syncServerTimeStamp";
    }

    public interface MailboxColumns {
        public static final String ID = "_id";
        // source id based on origin
        public static final String SERVER_ID = "serverId";
        // Cached unread count
        public static final String UNREAD_COUNT = "unreadCount";
        // Cached message count
        public static final String MESSAGE_COUNT = "messageCount";

        public static final String TOTAL_COUNT = "totalCount";
        // The (optional) parent mailbox key
        public static final String PARENT_KEY = "parentKey";
        // The hierarchy delimiter (as reported by the server)
        public static final String DELIMITER = "delimiter";
        public static final String FLAGS = "flags";
        // The last time an external sync wrote to this mailbox
        public static final String SYNC_TIME = "syncTime";
        public static final String LAST_SYNC_RESULT = "lastSyncResult";

        public static final String LAST_NOTIFIED_MESSAGE_KEY = "lastNotifiedMessageKey";
        public static final String LAST_NOTIFIED_MESSAGE_COUNT = "lastNotifiedMessageCount";
        public static final String TYPE = "type";

        public static final String SYNC_STATUS = "syncStatus";
    }

    /**
     * Columns of the account information
     */
    public interface AccountInfoColumns {
        public static final String ID = "_id";
        // Host address for account
        public static final String HOST = "host";
        // Port for account
        public static final String PORT = "port";
        // Mobile number of Account
        public static final String NUMBER = "number";

        public static final String USER_AUTHENTICATED = "user_authenticated";
        // Version
        public static final String VERSION = "version";

        public static final String TOKEN = "token";
        // Status of Account
        public static final String STATUS = "status";

        public static final String PASSWORD = "password";
    }


    public static final class Message extends VVMContent
        implements SyncColumns, MessageColumns {

        /**
         * These constants are Flag ordinals, so reordering the Flag enum changes their values.
         */
        public static final int FLAG_DELETED = Flag.DELETED.ordinal();
        public static final int FLAG_DELETED_LOCAL = Flag.SAVED_LOCAL_DELETE.ordinal();
        public static final int FLAG_SAVED = Flag.SEEN.ordinal();
        public static final int FLAG_REPLIED_TO = Flag.ANSWERED.ordinal();
        public static final int FLAG_RECENT = Flag.RECENT.ordinal();
        public static final int FLAG_SAVED_LOCAL = Flag.SAVED_LOCAL.ordinal();



        public static final String TABLE_NAME = "Messages";
        public static final String UPDATED_TABLE_NAME = "Message_Updates";
        public static final String DELETED_TABLE_NAME = "Message_Deletes";

        public static final Uri CONTENT_URI =
            Uri.parse(VVMContent.CONTENT_URI + "/messages");
        public static final Uri SYNCED_CONTENT_URI =
            Uri.parse(VVMContent.CONTENT_URI + "/syncedMessage");
        public static final Uri DELETED_CONTENT_URI =
            Uri.parse(VVMContent.CONTENT_URI + "/deletedMessage");
        public static final Uri UPDATED_CONTENT_URI =
            Uri.parse(VVMContent.CONTENT_URI + "/updatedMessage");

        public static final Uri NOTIFIER_URI =
            Uri.parse(CONTENT_NOTIFIER_URI + "/message");

        public static final String KEY_TIMESTAMP_DESC = TIMESTAMP + " desc";

        public static final long NO_MESSAGE = -1;

        public static final int UNREAD = 0;
        public static final int READ = 1;
        public static final int CONTENT_ID_COLUMN = 0;
        public static final int CONTENT_DISPLAY_NAME_COLUMN = 1;
        public static final int CONTENT_TIMESTAMP_COLUMN = 2;
        public static final int CONTENT_TEXT_COLUMN = 3;
        public static final int CONTENT_FLAG_READ_COLUMN = 4;
        public static final int CONTENT_FLAG_LOADED_COLUMN = 5;
        public static final int CONTENT_FLAG_FAVORITE_COLUMN = 6;
        public static final int CONTENT_FLAG_ATTACHMENT_COLUMN = 7;
        public static final int CONTENT_FLAGS_COLUMN = 8;
        public static final int CONTENT_SERVER_ID_COLUMN = 9;
        public static final int CONTENT_MESSAGE_ID_COLUMN = 10;
        public static final int CONTENT_MAILBOX_KEY_COLUMN = 11;
        public static final int CONTENT_SENDER_COLUMN = 12;
        public static final int CONTENT_RECIPIENT_COLUMN = 13;
        public static final int CONTENT_SNIPPET_COLUMN = 14;
        public static final int CONTENT_SERVER_TIMESTAMP_COLUMN = 15;
        public static final int CONTENT_FLAG_PRIORITY_COLUMN = 16;
        public static final int CONTENT_FLAG_PRIVATE_COLUMN = 17;


        // Values of mFlagLoaded
        public static final int FLAG_LOADED_UNLOADED = 0;
        public static final int FLAG_LOADED_COMPLETE = 1;
        public static final int FLAG_LOADED_PARTIAL = 2;
        public static final int FLAG_LOADED_DELETED = 3;

        /**
         * Matches only messages whose flagLoaded is PARTIAL (2) or COMPLETE (1); UNLOADED and
         * DELETED rows are excluded.
         */
        public static final String FLAG_LOADED_SELECTION =
                FLAG_LOADED + " IN (" + FLAG_LOADED_PARTIAL + "," + FLAG_LOADED_COMPLETE + ")";

        public static final String ALL_INBOX_SELECTION =
                MAILBOX_KEY + " IN (SELECT _id FROM Mailbox)" + " AND " +
                FLAG_LOADED_SELECTION;
        /**
         * The single ? is bound to the value of the flags column.
         */
        public static final String ALL_SAVED_SELECTION =
                FLAGS + "=? " + " AND " + MAILBOX_KEY + " IN (SELECT _id FROM Mailbox)" + " AND " +
                FLAG_LOADED_SELECTION;
       public static final String ALL_UNREAD_SELECTION =
               FLAG_READ + "=0 AND " + MAILBOX_KEY + " IN (SELECT _id FROM Mailbox)" + " AND " +
               FLAG_LOADED_SELECTION;

        /**
         * The order here must match the CONTENT_*_COLUMN indexes above. SERVER_ID is at 9 and
         * SERVER_TIMESTAMP at 15.
         */
        public static final String[] CONTENT_PROJECTION = new String[] {
            RECORD_ID, MessageColumns.DISPLAY_NAME, MessageColumns.TIMESTAMP,
            MessageColumns.TEXT, MessageColumns.FLAG_READ, MessageColumns.FLAG_LOADED,
            MessageColumns.FLAG_FAVORITE, MessageColumns.FLAG_ATTACHMENT, MessageColumns.FLAGS,
            SyncColumns.SERVER_ID, MessageColumns.MESSAGE_ID,
            MessageColumns.MAILBOX_KEY, MessageColumns.SENDER, MessageColumns.RECIPIENT,
            MessageColumns.SNIPPET, SyncColumns.SERVER_TIMESTAMP,
            MessageColumns.FLAG_PRIORITY, MessageColumns.FLAG_PRIVATE
        };


        public static final String[] ID_MAILBOX_PROJECTION = new String[] {
            RECORD_ID, MessageColumns.MAILBOX_KEY
        };
        public static final int ID_MAILBOX_COLUMN_ID = 0;
        public static final int ID_MAILBOX_COLUMN_MAILBOX_KEY = 1;

        public static final String[] ID_COLUMNS_PROJECTION = new String[] {
            RECORD_ID, SyncColumns.SERVER_ID
        };
        public static final String[] ID_COLUMN_PROJECTION = new String[] {
            RECORD_ID
        };
        public static final int ID_COLUMNS_ID_COLUMN = 0;
        public static final int ID_COLUMNS_SYNC_SERVER_ID = 1;

        public String mServerId;
        public long mServerTimeStamp;
        public boolean mFlagRead = false;
        public int mFlagLoaded = 0;
        public boolean mFlagFavorite = false;
        public boolean mFlagPriority = false;
        public boolean mFlagPrivate = false;
        public boolean mFlagAttachment = false;
        public int mFlags = 0;
        public long mTimeStamp;
        public String mDisplayName;
        public String mTextTranscript;
        public String mMessageId;
        public String mSnippet;
        public String mSender;
        public String mRecipient;
        public long mMailboxKey;
        // Transient data (not saved in the Message table)
        public Attachment mAttachment;

        public Message() {

            mBaseUri = CONTENT_URI;
        }

        public  ContentValues toContentValues() {
            ContentValues values = new ContentValues();

            values.put(DISPLAY_NAME, mDisplayName);
            values.put(TIMESTAMP, mTimeStamp);
            values.put(TEXT, mTextTranscript);
            values.put(FLAG_READ, mFlagRead);
            values.put(FLAG_LOADED, mFlagLoaded);
            values.put(FLAG_FAVORITE, mFlagFavorite);
            values.put(FLAG_ATTACHMENT, mFlagAttachment);
            values.put(FLAGS, mFlags);
            values.put(SERVER_ID, mServerId);
            values.put(SERVER_TIMESTAMP, mServerTimeStamp);
            values.put(MESSAGE_ID, mMessageId);
            values.put(MAILBOX_KEY, mMailboxKey);
            values.put(SENDER, mSender);
            values.put(RECIPIENT, mRecipient);
            values.put(SNIPPET, mSnippet);
            values.put(FLAG_PRIORITY, mFlagPriority);
            values.put(FLAG_PRIVATE, mFlagPrivate);

            return values;
        }

        public static Message restoreMessageWithId(Context context, long id) {
            return restoreContentWithId(context, Message.class,
                    CONTENT_URI, CONTENT_PROJECTION, id);
        }


        @Override
        public void restore(Cursor cursor) {
            // Column reads use the fixed CONTENT_*_COLUMN indexes, so the cursor must follow
            // CONTENT_PROJECTION order. Booleans are true only when the stored value is exactly 1.
            mBaseUri = CONTENT_URI;
            mId = cursor.getLong(CONTENT_ID_COLUMN);
            mDisplayName = cursor.getString(CONTENT_DISPLAY_NAME_COLUMN);
            mTimeStamp = cursor.getLong(CONTENT_TIMESTAMP_COLUMN);
            mTextTranscript = cursor.getString(CONTENT_TEXT_COLUMN);
            mFlagRead =
                    cursor.getInt(CONTENT_FLAG_READ_COLUMN) == 1;
            mFlagLoaded = cursor.getInt(CONTENT_FLAG_LOADED_COLUMN);
            mFlagFavorite =
                    cursor.getInt(CONTENT_FLAG_FAVORITE_COLUMN) == 1;
            mFlagAttachment =
                    cursor.getInt(CONTENT_FLAG_ATTACHMENT_COLUMN) == 1;
            mFlags = cursor.getInt(CONTENT_FLAGS_COLUMN);
            mServerId = cursor.getString(CONTENT_SERVER_ID_COLUMN);
            mServerTimeStamp = cursor.getLong(CONTENT_SERVER_TIMESTAMP_COLUMN);
            mMessageId = cursor.getString(CONTENT_MESSAGE_ID_COLUMN);
            mMailboxKey = cursor.getLong(CONTENT_MAILBOX_KEY_COLUMN);
            mSender = cursor.getString(CONTENT_SENDER_COLUMN);
            mRecipient = cursor.getString(CONTENT_RECIPIENT_COLUMN);
            mSnippet = cursor.getString(CONTENT_SNIPPET_COLUMN);
            mFlagPriority =
                    cursor.getInt(CONTENT_FLAG_PRIORITY_COLUMN) == 1;
            mFlagPrivate =
                    cursor.getInt(CONTENT_FLAG_PRIVATE_COLUMN) == 1;
        }

        public String toString() {
            return "[ mId : " + mId + ", mDisplayName : " + mDisplayName + ", mServerTimeStamp : "
            + mServerTimeStamp + ",mMessageId : " + mMessageId + ", mSender :" + mSender +
            ", mRecipient :" + mRecipient + ", mFlagPriority :" + mFlagPriority + "]";
        }

        /**
         * Saves the message, and its attachment if one is set, in one batch. A failed batch is
         * logged and yields null.
         */
        public Uri save(Context context) {
            boolean isNew = !isSaved();

            // With no attachment, a single insert or update is enough. An update counts as success
            // only when exactly one row changed; otherwise null is returned.
            if (mAttachment == null) {
                // Without an attachment, a plain insert or update of the message is enough
                if (isNew) {
                    return super.save(context);
                } else {
                    int result = update(context, toContentValues());
                    if (result == 1) {
                        return getUri();
                    } else {
                        return null;
                    }
                }
            }

            // The attachment is non-null, so the message and attachment are saved in one batch
            // Create an array to hold the various ops
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            // Add the ops to the array
            addSaveOps(ops);
            try {
                ContentProviderResult[] results =
                        context.getContentResolver().applyBatch(AUTHORITY, ops);
                // Only a new message reads ids back from the results: results[0] is the message
                // insert and results[1] the attachment insert, matching the order used by
                // addSaveOps. For an existing message the batch is applied but this method returns
                // null.
                if (isNew) {
                    Uri u = results[0].uri;
                    mId = Long.parseLong(u.getPathSegments().get(1));
                    // Now, update the attachment with the messageKey of the saved message
                    if (mAttachment != null) {
                        u = results[1].uri;
                        if (u != null) {
                            mAttachment.mId = Long.parseLong(u.getPathSegments().get(1));
                        }
                        mAttachment.mMessageKey = mId;
                    }
                    // When an attachment was saved, the returned uri is the attachment's uri, not
                    // the message's.
                    return u;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Add save ops to the provided list
         * @param ops
         */
        public void addSaveOps(ArrayList<ContentProviderOperation> ops) {
            boolean isNew = !isSaved();
            // First, save the message (insert or update)
            ContentProviderOperation.Builder b;
            if (isNew) {
                b = ContentProviderOperation.newInsert(mBaseUri);
            } else {
                b = ContentProviderOperation.newUpdate(mBaseUri);
                // The update matches on the message's own _id against mBaseUri rather than an
                // id-appended uri.
                b.withSelection(
                        RECORD_ID + "=?", new String[] {Long.toString(mId)});
            }

            if (mTextTranscript != null) {
                // The snippet is recomputed from the transcript on every save op, so a snippet set
                // by hand is overwritten whenever mTextTranscript is non-null.
                mSnippet = TextUtilities.makeSnippetFromPlainText(mTextTranscript);
            }

            ContentValues cv = toContentValues();
            if (mTextTranscript != null) {
                    cv.put(TEXT, mTextTranscript);
            }

            // In addSaveOps, toContentValues() is called again when the builder gets its values,
            // so these puts into cv are never sent. The TEXT and SNIPPET values still reach the
            // batch only because mSnippet was assigned above, before that second call.
            if (mSnippet != null) {
                cv.put(SNIPPET, mSnippet);
            }

            b.withValues(toContentValues());
            ops.add(b.build());
            // Index of the message operation, used as back-reference for the attachment
            int messageOffset = ops.size() - 1;

            // Make sure we have an attachment
            if (mAttachment != null) {
                // An existing message already has its id to use as messageKey
                if (!isNew) {
                    // An already saved message has a real id, so it is written straight into the
                    // attachment and no back-reference is needed.
                    mAttachment.mMessageKey = mId;
                }
                // Save the attachment
                b = ContentProviderOperation.newInsert(Attachment.CONTENT_URI);
                b.withValues(mAttachment.toContentValues());
                // A new message's id is taken from the result of its insert
                if (isNew) {
                    // For a new message the attachment's messageKey is filled from the insert
                    // result at messageOffset when the batch runs, because no id exists while the
                    // ops are being built. This depends on the message op being added before the
                    // attachment op in the same list.
                    b.withValueBackReference(AttachmentColumns.MESSAGE_KEY, messageOffset);
                }
                ops.add(b.build());
            }

        }


        /**
         * Returns -1 when the row or value is missing. The value must parse as a long, otherwise a
         * NumberFormatException is thrown.
         */
        public static long getKeyColumnLong(Context context, long messageId, String column) {
            String[] cv = Utility.getRowColumns(context, CONTENT_URI, messageId, column);
            if ((cv != null) && (cv[0] != null)) {
                return Long.parseLong(cv[0]);
            } else {
                return -1;
            }
        }

    }

    /**
     * Message Attachments
     */
    public static final class Attachment extends VVMContent implements AttachmentColumns,
        Parcelable {
        public static final String TABLE_NAME = "Attachment";
        public static final Uri CONTENT_URI = Uri.parse(VVMContent.CONTENT_URI + "/attachment");
        public static final Uri MESSAGE_ID_URI =
            Uri.parse(VVMContent.CONTENT_URI + "/attachment/message");
        public static final Uri NOTIFIER_URI =
            Uri.parse(VVMContent.CONTENT_NOTIFIER_URI + "/attachment");

        public static final String PRECACHE_SELECTION =
            AttachmentColumns.CONTENT_URI + " isnull AND " + FLAGS + "=0";
        /**
         * Selects attachments with no content uri and zero flags that belong to loaded messages in
         * existing mailboxes.
         */
        public static final String PRECACHE_INBOX_SELECTION =
                AttachmentColumns.CONTENT_URI + " isnull AND " + FLAGS + "=0 AND " + MESSAGE_KEY + " IN (SELECT " + MessageColumns.ID
            + " FROM " + Message.TABLE_NAME + " WHERE " + MessageColumns.MAILBOX_KEY
            + " IN (SELECT _id FROM Mailbox) AND " + Message.FLAG_LOADED_SELECTION + ')';
        public static final int CONTENT_ID_COLUMN = 0;
        public static final int CONTENT_FILENAME_COLUMN = 1;
        public static final int CONTENT_MIME_TYPE_COLUMN = 2;
        public static final int CONTENT_SIZE_COLUMN = 3;
        public static final int CONTENT_CONTENT_ID_COLUMN = 4;
        public static final int CONTENT_CONTENT_URI_COLUMN = 5;
        public static final int CONTENT_MESSAGE_ID_COLUMN = 6;
        public static final int CONTENT_LOCATION_COLUMN = 7;
        public static final int CONTENT_ENCODING_COLUMN = 8;
        public static final int CONTENT_FLAGS_COLUMN = 9;
        public static final int CONTENT_CONTENT_BYTES_COLUMN = 10;
        public static final int CONTENT_STATE_COLUMN = 11;
        public static final int CONTENT_DOWNLOADED_SIZE_COLUMN = 12;
        public static final int CONTENT_EXPORTED = 13;
        public static final String[] CONTENT_PROJECTION = new String[] {
            RECORD_ID,
            AttachmentColumns.FILENAME,
            AttachmentColumns.MIME_TYPE,
            AttachmentColumns.SIZE,
            AttachmentColumns.CONTENT_ID,
            AttachmentColumns.CONTENT_URI,
            AttachmentColumns.MESSAGE_KEY,
            AttachmentColumns.LOCATION,
            AttachmentColumns.ENCODING,
            AttachmentColumns.FLAGS,
            AttachmentColumns.CONTENT_BYTES,
            AttachmentColumns.STATE,
            AttachmentColumns.DOWNLOADED_SIZE,
            AttachmentColumns.EXPORTED,

        };
        /**
         * A bit value within mFlags; PRECACHE selections only pick attachments whose flags are 0.
         */
        public static final int FLAG_DOWNLOAD_FAILED = 8;
        public String mFileName;
        public String mMimeType;
        public long mSize;
        public String mContentId;
        public String mContentUri;
        public long mMessageKey;
        public String mLocation;
        public String mEncoding;
        public int mFlags;
        public byte[] mContentBytes;
        public int mState;
        public int mDownloadedSize;
        public int mExported;


        public Attachment() {
            mBaseUri = CONTENT_URI;
        }

        /**
         * Restore an Attachment from the database, given its unique id
         * @param context
         * @param id
         * @return the instantiated Attachment
         */
        public static Attachment restoreAttachmentWithId(Context context, long id) {
            return restoreContentWithId(context, Attachment.class,
                    CONTENT_URI, CONTENT_PROJECTION, id);
        }



        /**
         * Restore a the Attachments of a Message given the Message's unique id
         * @param context
         * @param messageId the id of the Message whose attachments we want to retrieve
         * @return an array of Attachment objects
         */
        public static Attachment[] restoreAttachmentsWithMessageId(Context context,
                long messageId) {
            Uri u = ContentUris.withAppendedId(MESSAGE_ID_URI, messageId);
            ContentResolver resolver = context.getContentResolver();
            // The cursor is used without a null check, so an unavailable provider causes an
            // exception here.
            Cursor c = resolver.query(u, CONTENT_PROJECTION, null, null, null);
            try {
                // The array is sized from the row count. Each moveToNext starts from the position
                // before the first row, so iteration i reads row i.
                Attachment[] attachments = new Attachment[c.getCount()];
                // -1 == "BEFORE FIRST"; we want to position before the first record
                for (int i = 0; i < attachments.length; i++) {
                    c.moveToNext();
                    Attachment attachment = new Attachment();
                    attachment.restore(c);
                    attachments[i] = attachment;
                }
                return attachments;
            } finally {
                c.close();
            }
        }

        /**
         * Returns null when external storage is not mounted. If the name is taken, a number is
         * inserted before the extension: for example, "a.amr" then becomes "a-2.amr", "a-3.amr",
         * and so on.
         */
        public static File createUniqueFile(String filename) {
            File directory;
            if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                directory = Environment.getExternalStorageDirectory();
                File file = new File(directory, filename);
                if (!file.exists()) {
                    return file;
                }
                // Get the extension of the file, if any.
                int index = filename.lastIndexOf('.');
                String format;
                if (index != -1) {
                    format = filename.substring(index);
                    filename = filename.substring(0, index);
                } else {
                    format = "";
                }
                for (int i = 2; i < Integer.MAX_VALUE; i++) {
                    file = new File(directory, filename + '-' + i + format);
                    if (!file.exists()) {
                        return file;
                    }
                }
            }
            return null;
        }
        /**
         * The cursor must follow the Attachment CONTENT_PROJECTION order, ending with exported at
         * index 13.
         */
        @Override
        public void restore(Cursor cursor) {
            mBaseUri = CONTENT_URI;
            mId = cursor.getLong(CONTENT_ID_COLUMN);
            mFileName = cursor.getString(CONTENT_FILENAME_COLUMN);
            mMimeType = cursor.getString(CONTENT_MIME_TYPE_COLUMN);
            mSize = cursor.getLong(CONTENT_SIZE_COLUMN);
            mContentId = cursor.getString(CONTENT_CONTENT_ID_COLUMN);
            mContentUri = cursor.getString(CONTENT_CONTENT_URI_COLUMN);
            mMessageKey = cursor.getLong(CONTENT_MESSAGE_ID_COLUMN);
            mLocation = cursor.getString(CONTENT_LOCATION_COLUMN);
            mEncoding = cursor.getString(CONTENT_ENCODING_COLUMN);
            mFlags = cursor.getInt(CONTENT_FLAGS_COLUMN);
            mContentBytes = cursor.getBlob(CONTENT_CONTENT_BYTES_COLUMN);
            mState = cursor.getInt(CONTENT_STATE_COLUMN);
            mDownloadedSize = cursor.getInt(CONTENT_DOWNLOADED_SIZE_COLUMN);
            mExported = cursor.getInt(CONTENT_EXPORTED);
        }



        @Override
        public  ContentValues toContentValues() {
            ContentValues values = new ContentValues();

            values.put(FILENAME, mFileName);
            values.put(MIME_TYPE, mMimeType);
            values.put(SIZE, mSize);
            values.put(CONTENT_ID, mContentId);
            values.put(AttachmentColumns.CONTENT_URI, mContentUri);
            values.put(MESSAGE_KEY, mMessageKey);
            values.put(LOCATION, mLocation);
            values.put(ENCODING, mEncoding);
            values.put(FLAGS, mFlags);
            values.put(CONTENT_BYTES, mContentBytes);
            values.put(STATE, mState);
            values.put(DOWNLOADED_SIZE, mDownloadedSize);
            values.put(EXPORTED, mExported);


            return values;
        }

        @Override
        public String toString() {
            return "[" + mFileName + ", " + mMimeType + ", " + mSize + ", " + mContentUri + ", "
                   + mMessageKey + ", " + mLocation + ", " + mEncoding + "]";
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them; any change must be made
         * in both methods.
         */
        public Attachment(Parcel in) {
            mBaseUri = CONTENT_URI;
            mId = in.readLong();
            mFileName = in.readString();
            mMimeType = in.readString();
            mSize = in.readLong();
            mContentId = in.readString();
            mContentUri = in.readString();
            mMessageKey = in.readLong();
            mLocation = in.readString();
            mEncoding = in.readString();
            mFlags = in.readInt();
            // A length of -1 marks null content bytes, distinguishing them from an empty array.
            int contentBytesLength = in.readInt();
            if (contentBytesLength == -1)
                mContentBytes = null;
            else {
                mContentBytes = new byte[contentBytesLength];
                in.readByteArray(mContentBytes);
            }
            mState = in.readInt();
            mDownloadedSize = in.readInt();
            mExported = in.readInt();

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(mId);
            dest.writeString(mFileName);
            dest.writeString(mMimeType);
            dest.writeLong(mSize);
            dest.writeString(mContentId);
            dest.writeString(mContentUri);
            dest.writeLong(mMessageKey);
            dest.writeString(mLocation);
            dest.writeString(mEncoding);
            dest.writeInt(mFlags);
            // A -1 length is written for null content bytes so that the reading constructor can
            // restore null.
            if (mContentBytes == null)
                dest.writeInt(-1);
            else {
                dest.writeInt(mContentBytes.length);
                dest.writeByteArray(mContentBytes);
            }

            dest.writeInt(mState);
            dest.writeInt(mDownloadedSize);
            dest.writeInt(mExported);

        }

        /**
         * Required by Parcelable. Instances are created through the Parcel constructor.
         */
        public static final Parcelable.Creator<Attachment> CREATOR
                = new Parcelable.Creator<Attachment>() {
            @Override
            public Attachment createFromParcel(Parcel in) {
                return new Attachment(in);
            }

            @Override
            public Attachment[] newArray(int size) {
                return new Attachment[size];
            }
        };
    }

    public interface AttachmentColumns {
        public static final String ID = "_id";
        public static final String FILENAME = "fileName";
        public static final String MIME_TYPE = "mimeType";
        public static final String SIZE = "size";
        public static final String CONTENT_ID = "contentId";
        public static final String CONTENT_URI = "contentUri";
        public static final String MESSAGE_KEY = "messageKey";
        public static final String LOCATION = "location";
        public static final String ENCODING = "encoding";
        public static final String FLAGS = "flags";
        public static final String CONTENT_BYTES = "content_bytes";
        public static final String STATE = "state";
        public static final String DOWNLOADED_SIZE = "downloadedSize";
        public static final String EXPORTED = "exported";
    }

    public interface MessageColumns {
        public static final String ID = "_id";
        // Basic columns used in message list presentation
        public static final String DISPLAY_NAME = "displayName";
        public static final String TIMESTAMP = "timeStamp";
        public static final String TEXT = "text";
        public static final String SNIPPET = "snippet";
        public static final String FLAG_READ = "flagRead";
        public static final String FLAGS = "flags";
        public static final String FLAG_LOADED = "flagLoaded";
        public static final String FLAG_FAVORITE = "flagFavorite";
        public static final String FLAG_ATTACHMENT = "flagAttachment";
        public static final String MESSAGE_ID = "messageId";
        public static final String MAILBOX_KEY = "mailboxKey";
        public static final String SENDER = "sender";
        public static final String RECIPIENT = "recipient";
        public static final String FLAG_PRIORITY = "priority";
        public static final String FLAG_PRIVATE = "private";
    }


}
