package com.samsung.attvvm.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.samsung.attvvm.exception.ProviderUnavailableException;
import com.samsung.attvvm.utils.Utility;

/**
 * Class representing a VVM mailbox (INBOX or Saved Messages)
 *
 */
public class Mailbox extends VVMContent implements VVMContent.MailboxColumns, Parcelable {

    public static final String TABLE_NAME = "Mailbox";

    public static final long NO_MAILBOX = -1L;
    public static final int TYPE_INBOX = 0;
    public static final int TYPE_SAVED = 1;
    public static final int FLAG_NONE = 0;
    public static final int FLAG_HAS_CHILDREN = 1 << 0;
    public static final int FLAG_HOLDS_MAIL = 1 << 3;
    public static final int FLAG_CHILDREN_VISIBLE = 1 << 1;


    /**
     * The Uri used to access a mailbox
     */
    public static final Uri CONTENT_URI = Uri.parse(VVMContent.CONTENT_URI+"/mailbox");

    // Column order matches the CONTENT_*_COLUMN indices below
    public static final String[] CONTENT_PROJECTION = {"_id", "serverId", "type", "delimiter", "syncTime",
            "syncStatus", "lastSyncResult", "lastNotifiedMessageKey", "lastNotifiedMessageCount", "unreadCount",
            "messageCount", "totalCount", "parentKey", "flags"};

    // The index of the ID column (which is also always the first column of the projection)
    public static final int CONTENT_ID_COLUMN = 0;
    // The index of the server id column
    public static final int CONTENT_SERVER_ID_COLUMN = 1;
    // The index of the type column
    public static final int CONTENT_TYPE_COLUMN = 2;
    // The index of the delimiter column
    public static final int CONTENT_DELIMITER_COLUMN = 3;
    // The index of the sync time column
    public static final int CONTENT_SYNC_TIME_COLUMN = 4;
    // The index of the sync status column
    public static final int CONTENT_SYNC_STATUS_COLUMN = 5;
    // The index of the last sync result column
    public static final int CONTENT_LAST_SYNC_RESULT_COLUMN = 6;
    // The index of the last notification message key column
    public static final int CONTENT_LAST_NOTIFIED_MESSAGE_KEY_COLUMN = 7;
    // The index of the last notification count column
    public static final int CONTENT_LAST_NOTIFIED_MESSAGE_COUNT_COLUMN = 8;
    // The index of the unread column
    public static final int CONTENT_UNREAD_COUNT_COLUMN = 9;
    // The index of the message count column
    public static final int CONTENT_MESSAGE_COUNT_COLUMN = 10;
    // The index of the total count column
    public static final int CONTENT_TOTAL_COUNT_COLUMN = 11;
    // The index of the parent key column
    public static final int CONTENT_PARENT_KEY_COLUMN = 12;
    // The index of the flags column
    public static final int CONTENT_FLAGS_COLUMN = 13;

    public Mailbox() {
        mBaseUri = CONTENT_URI;
    }

    /**
     * Restore a mailbox from the database, given its unique id
     * @param context
     * @param id
     * @return the mailbox or null if the id was not found
     */
    public static Mailbox restoreMailboxWithId(Context context, long id) {
        return restoreContentWithId(context, Mailbox.class, CONTENT_URI, CONTENT_PROJECTION, id);
    }

    /**
     * Builds an unsaved mailbox for a path. It has no parent, and FLAG_HOLDS_MAIL is set so it can
     * contain messages. mId keeps its default until the mailbox is saved.
     */
    static Mailbox newMailbox(final String mailboxName) {
        final Mailbox result = new Mailbox();
        result.mServerId = mailboxName;
        result.mParentKey = Mailbox.NO_MAILBOX;
        result.mFlags = Mailbox.FLAG_HOLDS_MAIL;
        return result;
    }

    /**
     * Looks up a mailbox by serverId. A null cursor means the provider could not answer, so this
     * throws instead of returning null. When there are duplicates, the first row wins and a
     * warning is logged.
     */
    public static Mailbox restoreMailboxForPath(final Context context, final String mailboxPath) {
        final Cursor cursor = context.getContentResolver().query(Mailbox.CONTENT_URI,
                CONTENT_PROJECTION, "serverId=?", new String[] {mailboxPath},
                null);
        if (cursor == null)
            throw new ProviderUnavailableException();
        try {
            if (cursor.moveToFirst()) {
                final Mailbox ret = getContent(cursor, Mailbox.class);
                if (cursor.moveToNext()) {
                    Log.w("VVMActivity Proto", "Multiple mailboxes named \"" + mailboxPath + "\"");
                }
                return ret;
            } else {
                Log.i("VVMActivity Proto", "Could not find mailbox at \"" + mailboxPath + "\"");
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Never returns null. If no mailbox exists for the path, an unsaved one is returned, and the
     * caller must insert it to persist it.
     */
    public static Mailbox getMailboxForPath(final Context context, final String mailboxPath) {
        final Mailbox result = restoreMailboxForPath(context, mailboxPath);
        if (result != null)
            return result;
        return newMailbox(mailboxPath);
    }

    public static final Parcelable.Creator<Mailbox> CREATOR =
            new Parcelable.Creator<Mailbox>() {
                @Override
                public Mailbox createFromParcel(Parcel in) {
                    return new Mailbox(in);
                }

                @Override
                public Mailbox[] newArray(int size) {
                    return new Mailbox[size];
                }
            };

    public String mServerId;
    public long mParentKey;
    public int mType;
    public int mDelimiter;
    public long mSyncTime;
    public int mFlags;
    public String mSyncStatus;
    public int mLastSyncResult;
    public long mLastNotifiedMessageKey;
    public int mLastNotifiedMessageCount;
    public int mUnreadCount;
    public int mMessageCount;
    public int mTotalCount;

    /**
     * Restore the Mailbox from the Cursor
     */
    @Override
    public void restore(Cursor c) {
        // mBaseUri is reset here because restored objects may have been created without the public
        // constructor.
        mBaseUri = Mailbox.CONTENT_URI;
        mId = c.getLong(CONTENT_ID_COLUMN);
        mServerId = c.getString(CONTENT_SERVER_ID_COLUMN);
        mParentKey = c.getLong(CONTENT_PARENT_KEY_COLUMN);
        mType = c.getInt(CONTENT_TYPE_COLUMN);
        mDelimiter = c.getInt(CONTENT_DELIMITER_COLUMN);
        mSyncTime = c.getLong(CONTENT_SYNC_TIME_COLUMN);
        mFlags = c.getInt(CONTENT_FLAGS_COLUMN);
        mSyncStatus = c.getString(CONTENT_SYNC_STATUS_COLUMN);
        mLastSyncResult = c.getInt(CONTENT_LAST_SYNC_RESULT_COLUMN);
        mLastNotifiedMessageKey = c.getLong(CONTENT_LAST_NOTIFIED_MESSAGE_KEY_COLUMN);
        mLastNotifiedMessageCount = c.getInt(CONTENT_LAST_NOTIFIED_MESSAGE_COUNT_COLUMN);
        mUnreadCount = c.getInt(CONTENT_UNREAD_COUNT_COLUMN);
        mMessageCount = c.getInt(CONTENT_MESSAGE_COUNT_COLUMN);
        mTotalCount = c.getInt(CONTENT_TOTAL_COUNT_COLUMN);
    }

    /**
     * Convert the mailbox to a ContentValues object
     * Note:  The mId member is not included, as it is saved independently
     */
    @Override
    public ContentValues toContentValues() {
        // mId and mBaseUri are left out, so this works for both insert and update. The row id
        // comes from the Uri instead.
        ContentValues values = new ContentValues();
        values.put("serverId", mServerId);
        values.put("parentKey", mParentKey);
        values.put("type", mType);
        values.put("delimiter", mDelimiter);
        values.put("syncTime", mSyncTime);
        values.put("flags", mFlags);
        values.put("syncStatus", mSyncStatus);
        values.put("lastSyncResult", mLastSyncResult);
        values.put("lastNotifiedMessageKey", mLastNotifiedMessageKey);
        values.put("lastNotifiedMessageCount", mLastNotifiedMessageCount);
        values.put("unreadCount", mUnreadCount);
        values.put("messageCount", mMessageCount);
        values.put("totalCount", mTotalCount);
        return values;
    }

    /**
     * Return the id of the mailbox (if any) of a given type. If more than one mailbox exists,
     * the first one found (by id) is returned.
     *
     * @param context the caller's context
     * @param type the mailbox's type
     * @return the id of the mailbox, or -1 if none found
     */
    public static long findMailboxOfType(Context context, int type) {
        // The type is bound as a string argument. The "type=?" selection compares it with the
        // integer column.
        String[] bindArguments = new String[] {Long.toString(type)
        };
        return Utility.getFirstRowLong(context, Mailbox.CONTENT_URI, Mailbox.ID_PROJECTION,
                "type=?", bindArguments, null, 0, NO_MAILBOX);
    }

    /**
     * Return the mailbox of a given type. If more than one mailbox exists,
     * the first one found (by id) is returned.
     *
     * @param context the caller's context
     * @param type the mailbox's type
     * @return a mailbox with the given type, or null if none found
     */
    public static Mailbox restoreMailboxOfType(Context context, int type) {
        long mailboxId = findMailboxOfType(context, type);
        return mailboxId == Mailbox.NO_MAILBOX ? null :
                restoreMailboxWithId(context, mailboxId);
    }

    private final static String[] MAILBOX_SUM_OF_UNREAD_COUNT_PROJECTION = new String[] {
        "sum(unreadCount)"
    };

    /**
     * @param context the caller's context
     * @return the total unread count of all mailboxes
     */
    public static int getUnreadCount(Context context) {
        // The projection has a single column, sum(unreadCount), so the index passed must point at
        // that column. If there are no rows, the sum is NULL and the result falls back to 0.
        return Utility.getFirstRowInt(context, Mailbox.CONTENT_URI,
                MAILBOX_SUM_OF_UNREAD_COUNT_PROJECTION, null, null, null,
                0, 0);
    }

    private final static String[] MAILBOX_SUM_OF_MESSAGE_COUNT_PROJECTION = new String[] {
        "sum(messageCount)"
    };

    /**
     * @param context the caller's context
     * @return the total message count of all mailboxes
     */
    public static int getMessageCount(Context context) {
        // Also a single-column projection of sum(messageCount), which falls back to 0 when there
        // are no mailboxes.
        return Utility.getFirstRowInt(context, Mailbox.CONTENT_URI,
                MAILBOX_SUM_OF_MESSAGE_COUNT_PROJECTION, null, null, null,
                0, 0);
    }

    public static Mailbox getMailboxForMessageId(final Context context, final long messageId) {
        // A message with no mailboxKey, or a missing message, gives NO_MAILBOX, and this method
        // returns null.
        final long mailboxId = Message
                .getKeyColumnLong(context, messageId, "mailboxKey");
        if (mailboxId != Mailbox.NO_MAILBOX)
            return restoreMailboxWithId(context, mailboxId);
        return null;
    }

    /**
     * Values are placed by CONTENT_*_COLUMN index, so they line up with CONTENT_PROJECTION. The
     * array length follows the projection length.
     */
    public Object[] getHashes() {
        final Object[] hashes = new Object[Mailbox.CONTENT_PROJECTION.length];
        hashes[CONTENT_ID_COLUMN] = mId;
        hashes[CONTENT_SERVER_ID_COLUMN] = mServerId;
        hashes[CONTENT_PARENT_KEY_COLUMN] = mParentKey;
        hashes[CONTENT_TYPE_COLUMN] = mType;
        hashes[CONTENT_DELIMITER_COLUMN] = mDelimiter;
        hashes[CONTENT_SYNC_TIME_COLUMN] = mSyncTime;
        hashes[CONTENT_FLAGS_COLUMN] = mFlags;
        hashes[CONTENT_SYNC_STATUS_COLUMN] = mSyncStatus;
        hashes[CONTENT_LAST_SYNC_RESULT_COLUMN] = mLastSyncResult;
        hashes[CONTENT_LAST_NOTIFIED_MESSAGE_KEY_COLUMN] = mLastNotifiedMessageKey;
        hashes[CONTENT_LAST_NOTIFIED_MESSAGE_COUNT_COLUMN] = mLastNotifiedMessageCount;
        hashes[CONTENT_UNREAD_COUNT_COLUMN] = mUnreadCount;
        hashes[CONTENT_MESSAGE_COUNT_COLUMN] = mMessageCount;
        hashes[CONTENT_TOTAL_COUNT_COLUMN] = mTotalCount;
        return hashes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor field for field. Adding a field means
        // changing both places in the same position.
        dest.writeParcelable(mBaseUri, flags);
        dest.writeLong(mId);
        dest.writeString(mServerId);
        dest.writeLong(mParentKey);
        dest.writeInt(mType);
        dest.writeInt(mDelimiter);
        dest.writeLong(mSyncTime);
        dest.writeInt(mFlags);
        dest.writeString(mSyncStatus);
        dest.writeInt(mLastSyncResult);
        dest.writeLong(mLastNotifiedMessageKey);
        dest.writeInt(mLastNotifiedMessageCount);
        dest.writeInt(mUnreadCount);
        dest.writeInt(mMessageCount);
        dest.writeInt(mTotalCount);
    }

    public Mailbox(final Parcel in) {
        mBaseUri = (Uri)in.readParcelable(null);
        mId = in.readLong();
        mServerId = in.readString();
        mParentKey = in.readLong();
        mType = in.readInt();
        mDelimiter = in.readInt();
        mSyncTime = in.readLong();
        mFlags = in.readInt();
        mSyncStatus = in.readString();
        mLastSyncResult = in.readInt();
        mLastNotifiedMessageKey = in.readLong();
        mLastNotifiedMessageCount = in.readInt();
        mUnreadCount = in.readInt();
        mMessageCount = in.readInt();
        mTotalCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "[Mailbox " + mId + "]";
    }
}
