/*
 * Builds and rebuilds the SQLite schema for the voicemail provider. DatabaseHelper.onCreate calls
 * the create methods for a new database, and each reset method drops its tables and recreates them
 * through the matching create method. Triggers tie the tables together rather than Java state:
 * they keep the Mailbox counters unreadCount and messageCount in step with Messages rows, and they
 * cascade deletes from Mailbox to the three message tables and from Messages to Attachment.
 * recalculateMessageCount recomputes messageCount from the rows themselves instead of adjusting it
 * step by step.
 */
package com.samsung.attvvm.provider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Class for helping with the SQLite database
 *
 */

public final class DBHelper {
    /**
     * Passed to SQLiteOpenHelper, which calls onUpgrade when this value is higher than the version
     * stored in the database file.
     */
    public static final int DATABASE_VERSION = 1;

    private static final String TAG = "VVMProvider";

    // Deletes all messages, updates and deletes belonging to the deleted mailbox
    private static final String TRIGGER_MAILBOX_DELETE = "create trigger mailbox_delete before delete on Mailbox "
            + "begin delete from Messages  where mailboxKey=old._id; delete from Message_Updates  where "
            + "mailboxKey=old._id; delete from Message_Deletes  where mailboxKey=old._id; end";

    /**
     * Opens or creates the database file named by the caller; the framework runs onCreate only
     * when that file has no schema yet.
     */
    protected static class DatabaseHelper extends SQLiteOpenHelper {

        Context mContext;

        DatabaseHelper(Context context, String name) {
            // A null cursor factory makes queries return the framework's default cursors.
            super(context, name, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "Creating VVMProvider database");

            // Here, create the tables for each of our classes
            createMessageTable(db);
            // The message triggers created just before refer to Mailbox and Attachment, so those
            // tables must exist before any Messages row is inserted, updated or deleted.
            createAttachmentTable(db);
            createMailboxTable(db);
            createAccountInfoTable(db);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
        }

        /**
         * Left empty, so a version change leaves the existing tables as they are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * The index name is the lowercased table plus the column, e.g. createIndex("Messages",
     * "timeStamp") gives "create index messages_timeStamp on Messages (timeStamp);".
     */
    static String createIndex(String table, String columnName) {
        return "create index " + table.toLowerCase() + "_" + columnName + " on " + table + " (" +
                columnName + ");";
    }


    static void createMessageTable(SQLiteDatabase db) {
        String messageColumns = " (_id integer primary key autoincrement, syncServerId text, " +
                "syncServerTimeStamp integer, displayName text, timeStamp integer, text text, " +
                "flagRead integer, flagLoaded integer, flagFavorite integer, flagAttachment integer, " +
                "flags integer, messageId text, mailboxKey integer, sender text, recipient text, " +
                "snippet text, priority text, private text);";

        db.execSQL("create table Messages" + messageColumns);
        // Message_Updates and Message_Deletes reuse the Messages columns, but _id is only unique,
        // not autoincrement, so each row keeps the id it is inserted with and a second row with
        // the same _id fails.
        db.execSQL("create table Message_Updates (_id integer unique, syncServerId text, " +
                "syncServerTimeStamp integer, displayName text, timeStamp integer, text text, " +
                "flagRead integer, flagLoaded integer, flagFavorite integer, flagAttachment integer, " +
                "flags integer, messageId text, mailboxKey integer, sender text, recipient text, " +
                "snippet text, priority text, private text);");
        db.execSQL("create table Message_Deletes (_id integer unique, syncServerId text, " +
                "syncServerTimeStamp integer, displayName text, timeStamp integer, text text, " +
                "flagRead integer, flagLoaded integer, flagFavorite integer, flagAttachment integer, " +
                "flags integer, messageId text, mailboxKey integer, sender text, recipient text, " +
                "snippet text, priority text, private text);");
        // Only Messages gets these indexes; the update and delete tables are unindexed.
        String[] indices = {"timeStamp", "flagRead", "flagLoaded", "mailboxKey", "syncServerId"};
        for (String index : indices)
            db.execSQL(createIndex("Messages", index));

        // Runs before the message row goes, removing every Attachment row whose messageKey is the
        // message's _id.
        db.execSQL("create trigger message_delete before delete on Messages " +
                "begin delete from Attachment  where messageKey=old._id; end");
        // Example: inserting a message with flagRead=0 and mailboxKey=5 adds 1 to unreadCount of
        // Mailbox 5. unreadCount has no default, so if a mailbox row holds null there, null+1
        // stays null.
        db.execSQL("create trigger unread_message_insert before insert on Messages" +
                " when NEW.flagRead=0 begin update Mailbox" +
                " set unreadCount=unreadCount+1  where _id=NEW.mailboxKey; " +
                "end");
        db.execSQL("create trigger unread_message_delete before delete on Messages"
                + " when OLD.flagRead=0 begin update Mailbox"
                + " set unreadCount=unreadCount-1  where _id=OLD.mailboxKey" +
                "; end");
        // Fires only when the UPDATE sets mailboxKey and the message is unread, moving one unread
        // from the old mailbox to the new one.
        db.execSQL("create trigger unread_message_move before update of mailboxKey on " +
                "Messages when OLD.flagRead=0 begin " +
                "update Mailbox set unreadCount=unreadCount-1  where _id" +
                "=OLD.mailboxKey; update Mailbox set " +
                "unreadCount=unreadCount+1 where _id=NEW.mailboxKey; end");
        // Example: flagRead going from 0 to 1 adds -1, from 1 to 0 adds +1, both on
        // OLD.mailboxKey.
        db.execSQL("create trigger unread_message_read before update of flagRead on " +
                "Messages when OLD.flagRead!=NEW.flagRead begin update Mailbox set unreadCount" +
                "=unreadCount+ case OLD.flagRead when 0 then -1 else 1 " +
                "end  where _id=OLD.mailboxKey; end");

        // These counters change for every message whatever its flagRead; messageCount defaults to
        // 0, so the arithmetic starts from a number.
        db.execSQL("create trigger message_count_message_insert after insert on " +
                "Messages begin update Mailbox set messageCount=messageCount+1 " +
                " where _id=NEW.mailboxKey; end");
        db.execSQL("create trigger message_count_message_delete after delete on " +
                "Messages begin update Mailbox set messageCount=messageCount-1 " +
                " where _id=OLD.mailboxKey; end");
        // Fires whenever the UPDATE names mailboxKey, even with the same value: -1 then +1 on one
        // mailbox, net zero.
        db.execSQL("create trigger message_count_message_move after update of mailboxKey on " +
                "Messages begin update Mailbox set messageCount=messageCount-1 " +
                " where _id=OLD.mailboxKey; update Mailbox" +
                " set messageCount=messageCount+1 where _id=NEW.mailboxKey" +
                "; end");

    }

    static void resetMessageTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // One try covers all three drops, so if the first drop throws, the other two are skipped
        // before createMessageTable runs. Dropping a table also drops its indexes and triggers.
        try {
            // Drop non-system tables
            db.execSQL("drop table Messages");
            db.execSQL("drop table Message_Updates");
            db.execSQL("drop table Message_Deletes");
        } catch (SQLException e) {
            // Tables don't exist
            e.printStackTrace();
        }
        createMessageTable(db);
    }

    static void createAccountInfoTable(SQLiteDatabase db) {
        // status defaults to U and user_authenticated to 0 when an insert leaves them out.
        String accountColumns = " (_id integer primary key autoincrement, host" +
                " text, number integer, port" +
                " integer, status text not null default U" +
                ", token text, password text, " +
                "version text, user_authenticated " +
                "integer not null default 0);";

        db.execSQL("create table AccountInfo" + accountColumns);
    }

    static void resetAccountInfoTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Drop non-system tables
            db.execSQL("drop table AccountInfo");
        } catch (SQLException e) {
            // Tables don't exist
            e.printStackTrace();
        }
        createAccountInfoTable(db);
    }

    static void createMailboxTable(SQLiteDatabase db) {
        // The counter and notification columns default to 0, which the message triggers rely on;
        // unreadCount and totalCount have no default.
        String mailboxColumns = " (_id integer primary key autoincrement, serverId text, " +
                "parentKey integer, type integer, delimiter integer, syncTime integer, " +
                "unreadCount integer, flags integer, syncStatus text, " +
                "messageCount integer not null default 0, lastSyncResult integer default 0, " +
                "lastNotifiedMessageKey integer not null default 0, " +
                "lastNotifiedMessageCount integer not null default 0, totalCount integer);";
        db.execSQL("create table Mailbox" + mailboxColumns);
        // Speeds lookups of a mailbox by its serverId.
        db.execSQL("create index mailbox_serverId on Mailbox (serverId)");
        // The trigger should delete all messages and updates belonging to the deleted mailbox
        db.execSQL(TRIGGER_MAILBOX_DELETE);
    }

    /**
     * Dropping Mailbox removes mailbox_delete with it, and createMailboxTable creates it again;
     * the Messages triggers that update Mailbox stay in place.
     */
    static void resetMailboxTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Drop non-system tables
            db.execSQL("drop table Mailbox");
        } catch (SQLException e) {
            // Tables don't exist
            e.printStackTrace();
        }
        createMailboxTable(db);
    }

    static void createAttachmentTable(SQLiteDatabase db) {
        // messageKey holds the owning message's _id, which the message_delete trigger uses to
        // remove attachments.
        String attachColumns = " (_id integer primary key autoincrement, fileName text, " +
                "mimeType text, size integer, contentId text, contentUri text, " +
                "messageKey integer, location text, encoding text, flags integer, " +
                "content_bytes blob, state integer, downloadedSize integer, exported integer);";
        db.execSQL("create table Attachment" + attachColumns);
        db.execSQL(createIndex("Attachment", "messageKey"));
    }

    static void resetAttachmentTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Drop non-system tables
            db.execSQL("drop table Attachment");
        } catch (SQLException e) {
            // Tables don't exist
            e.printStackTrace();
        }
        createAttachmentTable(db);
    }

    static void recalculateMessageCount(SQLiteDatabase db) {
        // The correlated subquery counts each mailbox's own Messages rows, so a mailbox with none
        // gets 0 and any drift left by the incremental triggers is replaced.
        db.execSQL("update Mailbox" +
                " set messageCount" +
                "= (select count(*) from Messages where " +
                "mailboxKey = Mailbox._id)");
    }
}
