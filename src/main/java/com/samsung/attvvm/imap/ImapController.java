/*
 * Runs the voicemail account's IMAP work on a single background thread. Public methods wrap work
 * in Command objects and append them to a blocking queue. run() takes the commands in FIFO order
 * and skips any whose listener is no longer registered in mListeners. A mailbox sync first pushes
 * pending local deletes and flag changes to the server. It then maps local rows by server uid,
 * compares them with the server folder, creates rows from envelopes, copies remote read and
 * favorite flags down, removes rows that are gone from the server unless they were saved locally,
 * and finally downloads bodies. Local actions such as save, delete and mark-read write the
 * provider first and then queue processPendingActions, so the server catches up later, while
 * checkLogin and changePassword run on the caller's thread instead.
 */
package com.samsung.attvvm.imap;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.samsung.attvvm.R;
import com.samsung.attvvm.VVM;
import com.samsung.attvvm.exception.AuthenticationFailedException;
import com.samsung.attvvm.exception.MessagingException;
import com.samsung.attvvm.messaging.FetchProfile;
import com.samsung.attvvm.messaging.Flag;
import com.samsung.attvvm.messaging.GroupMessagingListener;
import com.samsung.attvvm.messaging.Message;
import com.samsung.attvvm.messaging.MessagingListener;
import com.samsung.attvvm.messaging.MimeUtility;
import com.samsung.attvvm.messaging.Part;
import com.samsung.attvvm.provider.AccountInfo;
import com.samsung.attvvm.provider.Mailbox;
import com.samsung.attvvm.provider.VVMContent;
import com.samsung.attvvm.ui.NotificationController;
import com.samsung.attvvm.utils.AttachmentUtilities;
import com.samsung.attvvm.utils.BadgeManager;
import com.samsung.attvvm.utils.Logging;
import com.samsung.attvvm.utils.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Process-wide singleton whose constructor starts its own worker thread, so getInstance yields one
 * consumer of mCommands for the whole process.
 */
public class ImapController implements Runnable {
    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls cannot start
     * two worker threads.
     */
    private static ImapController sInstance = null;

    /**
     * Fans every callback out to all registered listeners and also answers whether a given
     * listener is still registered, which run() uses to drop stale commands.
     */
    private final GroupMessagingListener mListeners = new GroupMessagingListener();

    /**
     * Unbounded FIFO queue shared between the callers of put and the single worker thread. take()
     * blocks the worker while it is empty.
     */
    private final BlockingQueue<Command> mCommands = new LinkedBlockingQueue<Command>();
    /**
     * Holds the application context, so the long-lived singleton keeps no reference to an activity
     * or service passed to getInstance.
     */
    private final Context mContext;
    private final Thread mThread;

    /**
     * Volatile so that isBusy, called from other threads, sees the value written by the worker
     * thread. It is true only while a command's runnable is executing.
     */
    private volatile boolean mBusy;

    /**
     * Listener that only logs the progress of the controller commands.
     */
    private final MessagingListener mMessagingListener = new MessagingListener() {
        @Override
        public void listFoldersStarted() {
            if (VVM.DEBUG) {
                Log.i("VVMActivity Proto", "listFoldersStarted()");
            }
        }

        @Override
        public void listFoldersFailed(final String message) {
            if (VVM.DEBUG) {
                Log.i("VVMActivity Proto", "listFoldersFailed()=" + message);
            }
        }

        @Override
        public void listFoldersFinished() {
            if (VVM.DEBUG) {
                Log.i("VVMActivity Proto", "listFoldersFinished()");
            }
        }

        @Override
        public void checkMailStarted(final Context context, final long tag) {
            if (VVM.DEBUG) {
                Log.i("VVMActivity Proto", "checkMailStarted() tag=" + tag);
            }
        }

        @Override
        public void checkMailFinished(final Context context, final long mailboxId, final long tag) {
            if (VVM.DEBUG) {
                Log.i("VVMActivity Proto", "checkMailFinished() mailboxId=" + mailboxId
                        + " tag=" + tag);
            }
        }

        @Override
        public void synchronizeMailboxStarted(final long mailboxId) {
            if (VVM.DEBUG) {
                Log.i("VVMActivity Proto", "synchronizeMailboxStarted() mailboxId=" + mailboxId);
            }
        }

        @Override
        public void synchronizeMailboxFinished(final long mailboxId,
                final int totalMessagesInMailbox, final int numNewMessages,
                final ArrayList<Long> addedMessages) {
            if (VVM.DEBUG) {
                Log.i("VVMActivity Proto", "synchronizeMailboxFinished() mailboxId=" + mailboxId);
            }
        }

        @Override
        public void synchronizeMailboxFailed(final long mailboxId, final Exception e) {
            if (VVM.DEBUG) {
                Log.e("VVMActivity Proto", "synchronizeMailboxFailed() mailboxId=" + mailboxId, e);
            }
        }

        @Override
        public void loadMessageForViewStarted(final long messageId) {
            if (VVM.DEBUG) {
                Log.i("VVMActivity Proto", "loadMessageForViewStarted() messageId=" + messageId);
            }
        }

        @Override
        public void loadMessageForViewFinished(final long messageId) {
            if (VVM.DEBUG) {
                Log.i("VVMActivity Proto", "loadMessageForViewFinished() messageId=" + messageId);
            }
        }

        @Override
        public void loadMessageForViewFailed(final long messageId, final String message) {
            if (VVM.DEBUG) {
                Log.i("VVMActivity Proto", "loadMessageForViewFailed() messageId=" + messageId
                        + " message=" + message);
            }
        }

        @Override
        public void sendPendingMessagesStarted(final long messageId) {
            if (VVM.DEBUG) {
                Log.i("VVMActivity Proto", "sendPendingMessagesStarted() messageId=" + messageId);
            }
        }

        @Override
        public void sendPendingMessagesCompleted() {
            if (VVM.DEBUG) {
                Log.i("VVMActivity Proto", "sendPendingMessagesCompleted()");
            }
        }

        @Override
        public void sendPendingMessagesFailed(final long messageId, final Exception reason) {
            if (VVM.DEBUG) {
                Log.e("VVMActivity Proto", "sendPendingMessagesFailed() messageId=" + messageId,
                        reason);
            }
        }

        @Override
        public void messageUidChanged(final long mailboxId, final String oldUid,
                final String newUid) {
            if (VVM.DEBUG) {
                Log.i("VVMActivity Proto", "messageUidChanged() mailboxId=" + mailboxId
                        + " oldUid=" + oldUid + " newUid=" + newUid);
            }
        }

        @Override
        public void loadAttachmentStarted(final long messageId, final long attachmentId,
                final boolean requiresDownload) {
            if (VVM.DEBUG) {
                Log.i("VVMActivity Proto", "loadAttachmentStarted() messageId=" + messageId
                        + " attachmentId=" + attachmentId
                        + " requiresDownload=" + requiresDownload);
            }
        }

        @Override
        public void loadAttachmentFinished(final long messageId, final long attachmentId) {
            if (VVM.DEBUG) {
                Log.i("VVMActivity Proto", "loadAttachmentFinished() messageId=" + messageId
                        + " attachmentId=" + attachmentId);
            }
        }

        @Override
        public void loadAttachmentFailed(final long messageId, final long attachmentId,
                final MessagingException me, final boolean background) {
            if (VVM.DEBUG) {
                Log.e("VVMActivity Proto", "loadAttachmentFailed() messageId=" + messageId
                        + " attachmentId=" + attachmentId
                        + " background=" + background, me);
            }
        }

        @Override
        public void controllerCommandCompleted(final boolean moreCommandsToRun) {
            if (VVM.DEBUG) {
                Log.i("VVMActivity Proto", "controllerCommandCompleted() moreCommandsToRun="
                        + moreCommandsToRun);
            }
        }
    };

    /**
     * Pairs a unit of work with the listener that requested it. A null listener means the command
     * runs unconditionally. A non-null listener lets run() skip the work once that listener has
     * been removed.
     */
    private static class Command {
        public Runnable runnable;

        public MessagingListener listener;

        /**
         * Only used by toString. Several public methods reuse the same description, so it does not
         * identify a command uniquely.
         */
        public String description;

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Private constructor, so instances come only from getInstance. The logging listener is added
     * before the thread starts, so it sees callbacks from the very first command.
     */
    private ImapController(final Context context) {
        mContext = context.getApplicationContext();

        addListener(mMessagingListener);

        // The worker runs this object's run(), an endless loop, so the thread lives for the rest
        // of the process.
        mThread = new Thread(this);
        mThread.start();
    }

    /**
     * Only the context passed on the first call is used. Later calls get the existing instance
     * whatever context they pass.
     */
    public static synchronized ImapController getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new ImapController(context);
        }
        return sInstance;
    }

    /**
     * Snapshot only: it reads false between commands and while a skipped command is discarded,
     * even when more work is still queued.
     */
    public boolean isBusy() {
        return mBusy;
    }

    @Override
    public void run() {
        // Lowers the worker to background priority so queued IMAP work does not compete with the
        // UI thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            Command command;
            try {
                // Blocks until a command is queued. Commands leave in the order put added them.
                command = mCommands.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt is logged and ignored and the loop waits again, so interrupting
                // mThread does not stop the worker.
                continue;
            }

            // Skip commands whose listener has been removed in the meantime
            if (command.listener == null
                    || (command.listener != null && isActiveListener(command.listener))) {

                // Set only for commands that actually run. A skipped command never marks the
                // controller busy.
                mBusy = true;
                // Process the command
                command.runnable.run();

                // Reports whether further commands were already waiting at the moment this one
                // finished. For example, with two commands queued behind it, the value is true.
                mListeners.controllerCommandCompleted(mCommands.size() > 0);
            }
            // Reset after every command, whether it ran or was skipped.
            mBusy = false;
        }
    }

    /**
     * Enqueues without blocking. LinkedBlockingQueue.add throws IllegalStateException only when
     * capacity is exhausted, and that is rethrown as an Error.
     */
    private void put(final String description, final MessagingListener listener,
            final Runnable runnable) {
        try {
            Command command = new Command();
            command.listener = listener;
            command.runnable = runnable;
            command.description = description;
            mCommands.add(command);
        } catch (IllegalStateException ie) {
            throw new Error(ie);
        }
    }

    /**
     * Add a listener
     *
     * @param listener Specified listener
     */
    public void addListener(final MessagingListener listener) {
        mListeners.addListener(listener);
    }

    public void removeListener(final MessagingListener listener) {
        mListeners.removeListener(listener);
    }

    /**
     * A command's listener counts as active while mListeners still holds it. After removeListener,
     * its queued commands are discarded by run().
     */
    private boolean isActiveListener(final MessagingListener listener) {
        return mListeners.isActiveListener(listener);
    }

    /**
     * Checks the login status for the given AccountInfo object.
     */
    public Bundle checkLogin(final Context context, final AccountInfo attInfo)
            throws MessagingException {
        // Runs synchronously on the calling thread and bypasses the queue, so it can overlap with
        // a command already running on the worker.
        ImapStore imapStore = ImapStore.newInstance(attInfo, context);
        return imapStore.checkLogin();
    }

    /**
     * Change attInfo password.
     */
    public Bundle changePassword(final Context context, final AccountInfo attInfo,
            final String password) throws MessagingException {
        // Like checkLogin, this runs on the caller's thread with a fresh store and returns the
        // store's Bundle result directly.
        ImapStore imapStore = ImapStore.newInstance(attInfo, context);
        return imapStore.changePassword(password);
    }

    /**
     * The passed listener only controls whether the queued command still runs. The started,
     * finished and failed callbacks go to every listener in mListeners.
     */
    public void updateGreetingTypeOnServer(final Context context, final AccountInfo attInfo,
            final String greetingtype, final MessagingListener listener) {
        put("uploadCustomGreeting", listener, new Runnable() {
            @Override
            public void run() {
                try {
                    ImapStore imapStore = ImapStore.newInstance(attInfo, context);
                    // Started fires only after the store is created, and finished fires only if
                    // the server call returned without a MessagingException.
                    mListeners.updateGreetingTypeStarted(greetingtype);
                    imapStore.setGreetingTypePrefOnServer(greetingtype);
                    mListeners.updateGreetingTypeFinished();
                } catch (MessagingException e) {
                    Log.e("VVMActivity Proto", e.toString(), e);
                    mListeners.updateGreetingTypeFailed(e);
                }
            }
        });
    }

    public void uploadCustomGreeting(final Context context, final AccountInfo attInfo,
            final byte[] greetingByte, final MessagingListener listener) {
        put("uploadCustomGreeting", listener, new Runnable() {
            @Override
            public void run() {
                try {
                    ImapStore imapStore = ImapStore.newInstance(attInfo, context);
                    // The personal greeting upload is announced with the label "Personal". The
                    // recorded-name upload below uses "StandardWithName" with the same started,
                    // finished and failed callbacks.
                    mListeners.uploadGreetingStarted("Personal");
                    imapStore.uploadCustomGreeting(greetingByte);
                    mListeners.uploadGreetingFinished();
                } catch (MessagingException e) {
                    Log.e("VVMActivity Proto", e.toString(), e);
                    mListeners.uploadGreetingFailed(e);
                }
            }
        });
    }

    public void uploadRecordedName(final Context context, final AccountInfo attInfo,
            final byte[] recordedNameByte, final MessagingListener listener) {
        put("uploadRecordedName", listener, new Runnable() {
            @Override
            public void run() {
                try {
                    ImapStore imapStore = ImapStore.newInstance(attInfo, context);
                    mListeners.uploadGreetingStarted("StandardWithName");
                    imapStore.uploadRecoredName(recordedNameByte);
                    mListeners.uploadGreetingFinished();
                } catch (MessagingException e) {
                    Log.e("VVMActivity Proto", e.toString(), e);
                    mListeners.uploadGreetingFailed(e);
                }
            }
        });
    }

    /**
     * Queued with a null listener, so it always runs. Failures are only logged, and no callback is
     * fired.
     */
    public void updatePrefsFromServer(final Context context, final AccountInfo attInfo) {
        put("updatePrefsFromServer", null, new Runnable() {
            @Override
            public void run() {
                try {
                    ImapStore imapStore = ImapStore.newInstance(attInfo, context);
                    // The quota is read before the maximum password length. If the quota call
                    // throws, the length is not refreshed.
                    imapStore.getQuotaFromServer();
                    imapStore.updateMaxPwdLength();
                } catch (MessagingException e) {
                    Log.e("VVMActivity Proto", e.toString(), e);
                }
            }
        });
    }

    /**
     * Also queued with a null listener, so it runs even after the caller's listener is removed.
     * Results go straight to the passed listener rather than through mListeners.
     */
    public void updatePrefsFromServer(final Context context, final AccountInfo attInfo,
            final MessagingListener listener) {
        put("updatePrefsFromServer", null, new Runnable() {
            @Override
            public void run() {
                try {
                    ImapStore imapStore = ImapStore.newInstance(attInfo, context);
                    imapStore.getQuotaFromServer();
                    imapStore.updateMaxPwdLength();
                    listener.updatePasswordLengthFinished();
                } catch (MessagingException e) {
                    Log.e("VVMActivity Proto", e.toString(), e);
                    listener.updatePasswordLengthFailed(e);
                }
            }
        });
    }


    /**
     * Refreshes five greeting preferences in a fixed order. The first MessagingException skips the
     * rest and reports updateGreetingValuesFailed to all listeners.
     */
    public void updateGreetingPrefsFromServer(final Context context, final AccountInfo attInfo,
            final MessagingListener listener) {
        put("updateGreetingPrefsFromServer", listener, new Runnable() {
            @Override
            public void run() {
                try {
                    ImapStore imapStore = ImapStore.newInstance(attInfo, context);
                    imapStore.updateGreetingTypePrefFromServer();
                    imapStore.updateMaxGreetingLengthPrefFromServer();
                    imapStore.updateMaxRecordedNameLengthPrefFromServer();
                    imapStore.updatePersonalGreetingTypePrefFromServer();
                    imapStore.updateRecordeNameGreetingTypePrefFromServer();
                    mListeners.updateGreetingValuesFinished();
                } catch (MessagingException e) {
                    Log.e("VVMActivity Proto", e.toString(), e);
                    mListeners.updateGreetingValuesFailed(e);
                }
            }
        });
    }

    /**
     * The account check and listFoldersStarted happen on the calling thread. When no account
     * exists, nothing is queued and no finished or failed callback follows.
     */
    void listFolders(final MessagingListener listener) {
        final AccountInfo attInfo = AccountInfo.getAccountInfo(mContext);
        if (attInfo == null) {
            Log.i("VVMActivity Proto", "Could not load account. Has it been removed?");
            return;
        }
        mListeners.listFoldersStarted();
        put("listFolders", listener, new Runnable() {
            @Override
            public void run() {
                try {
                    ImapStore imapStore = ImapStore.newInstance(attInfo, mContext);
                    // The store refreshes its folder list from the server. Here the folder names
                    // are only logged before listFoldersFinished fires.
                    ImapFolder[] localFolders = imapStore.updateFolders();

                    HashSet<String> remoteFolders = new HashSet<String>();
                    for (ImapFolder localFolder : localFolders) {
                        Log.d("VVMActivity Proto", "Folder: " + localFolder.getName());
                        remoteFolders.add(localFolder.getName());
                    }
                    mListeners.listFoldersFinished();
                } catch (MessagingException e) {
                    // Listeners receive only the exception's string form, not the exception
                    // itself.
                    mListeners.listFoldersFailed(e.toString());
                    Log.e("VVMActivity Proto", e.toString(), e);
                }
            }
        });
    }

    /**
     * The local saved mailbox (TYPE_SAVED) has no server folder to sync.
     * synchronizeMailboxStarted fires here and again when the command runs, so listeners see it
     * twice per sync.
     */
    public void synchronizeMailbox(final Mailbox folder,
            final MessagingListener listener) {
        /*
         * The local saved mailbox is never synced.
         */
        if (folder.mType == Mailbox.TYPE_SAVED) {
            // A saved mailbox returns before any callback, so its listeners get neither started
            // nor finished.
            return;
        }
        mListeners.synchronizeMailboxStarted(folder.mId);
        put("synchronizeMailbox", listener, new Runnable() {
            @Override
            public void run() {
                // Runs on the worker with the Mailbox object captured at call time. It is not
                // reloaded from the provider.
                synchronizeMailboxSynchronous(folder);
            }
        });
    }

    /**
     * Result of one sync. mTotalMessages is the server's message count. mAddedMessages holds local
     * ids of newly downloaded messages that the server reports as unseen.
     */
    private static class SyncResults {
        public final int mTotalMessages;
        public final ArrayList<Long> mAddedMessages;

        public SyncResults(final int totalMessages,
                final ArrayList<Long> addedMessages) {
            // Guarantees a non-null list, so synchronizeMailboxSynchronous can call size() on it
            // without a check.
            if (addedMessages == null) {
                throw new IllegalArgumentException("addedMessages must not be null");
            }
            mTotalMessages = totalMessages;
            mAddedMessages = addedMessages;
        }
    }

    /**
     * Pending local deletes and flag changes are pushed before the server is read. Otherwise a
     * message deleted locally would come back as unknown and be downloaded again, and a local read
     * change would be overwritten by the older remote flag.
     */
    private void synchronizeMailboxSynchronous(final Mailbox folder) {
        mListeners.synchronizeMailboxStarted(folder.mId);
        try {
            processPendingActionsSynchronous();
            final SyncResults results = synchronizeMailboxGeneric(folder);
            // A null result means the account or the store was unavailable. In that case neither
            // finished nor failed is reported, only the started callback.
            if (results == null) {
                return;
            }
            // numNewMessages is the size of the unseen list. For example, two unseen downloads out
            // of ten server messages gives total 10 and new 2.
            mListeners.synchronizeMailboxFinished(folder.mId, results.mTotalMessages,
                    results.mAddedMessages.size(), results.mAddedMessages);
            if (VVM.DEBUG) {
                Log.d("VVMActivity Proto", "synchronizeMailboxSynchronous/SyncResults"
                        + " TotalMessages=" + results.mTotalMessages
                        + " AddedMessages=" + results.mAddedMessages.size());
            }
        } catch (MessagingException e) {
            if (Logging.LOGD) {
                Log.v("VVMActivity Proto", "synchronizeMailbox", e);
            }
            // Authentication failures only get an extra stack trace. Every MessagingException, of
            // whatever kind, is reported as synchronizeMailboxFailed.
            if (e instanceof AuthenticationFailedException) {
                e.printStackTrace();
            }
            mListeners.synchronizeMailboxFailed(folder.mId, e);
        }
    }

    /**
     * Immutable snapshot of one local message row, taken before the sync changes anything. It is
     * keyed by server uid in synchronizeMailboxGeneric.
     */
    private static class LocalMessageInfo {
        /**
         * Each COLUMN_ index must equal the position of its name in PROJECTION. Position 5
         * (mailboxKey) has no constant here.
         */
        private static final int COLUMN_ID = 0;

        private static final int COLUMN_FLAG_READ = 1;

        private static final int COLUMN_FLAG_FAVORITE = 2;

        private static final int COLUMN_FLAG_LOADED = 3;

        private static final int COLUMN_SERVER_ID = 4;

        private static final int COLUMN_FLAGS = 6;

        private static final String[] PROJECTION = {
                "_id",
                "flagRead",
                "flagFavorite",
                "flagLoaded",
                "syncServerId",
                "mailboxKey",
                "flags"
        };

        final long mId;

        final boolean mFlagRead;

        final boolean mFlagFavorite;

        /**
         * Load state as stored in the row. The sync treats FLAG_LOADED_UNLOADED and
         * FLAG_LOADED_PARTIAL as "download again" and stores FLAG_LOADED_COMPLETE once the body
         * is copied.
         */
        final int mFlagLoaded;

        final String mServerId;

        final int mFlags;

        /**
         * Reads the cursor's current row, so the caller must have positioned it with moveToNext.
         * Any non-zero integer is read as true for the boolean flags.
         */
        public LocalMessageInfo(final Cursor c) {
            mId = c.getLong(COLUMN_ID);
            mFlagRead = c.getInt(COLUMN_FLAG_READ) != 0;
            mFlagFavorite = c.getInt(COLUMN_FLAG_FAVORITE) != 0;
            mFlagLoaded = c.getInt(COLUMN_FLAG_LOADED);
            mServerId = c.getString(COLUMN_SERVER_ID);
            mFlags = c.getInt(COLUMN_FLAGS);
        }
    }

    /**
     * Downloads full bodies. Each message is passed to copyOneMessageToProvider with load status
     * FLAG_LOADED_COMPLETE. That method only updates a row it can find by mailbox and server
     * uid, so downloadFlagAndEnvelope must already have created the row.
     */
    void loadUnsyncedMessages(ImapFolder remoteFolder, ArrayList<Message> unsyncedMessages,
            final Mailbox toMailbox) throws MessagingException {

        // Asks only for full bodies. Flags and envelopes were fetched earlier by
        // downloadFlagAndEnvelope.
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.BODY);

        // The fetch calls messageRetrieved once per downloaded message. Each one is copied with
        // FLAG_LOADED_COMPLETE into the row found by mailbox and uid.
        remoteFolder.fetch(unsyncedMessages.toArray(new Message[unsyncedMessages.size()]), fp,
                new ImapFolder.MessageRetrievalListener() {
                    @Override
                    public void messageRetrieved(Message message) {
                        if (VVM.DEBUG) {
                            Log.d("VVMActivity Proto", "messageRetrieved()=" + message.toString());
                        }
                        copyOneMessageToProvider(message, toMailbox,
                                VVMContent.Message.FLAG_LOADED_COMPLETE);
                    }

                    @Override
                    public void loadAttachmentProgress(int progress) {
                        if (VVM.DEBUG) {
                            Log.d("VVMActivity Proto", "loadAttachmentProgress()=" + progress);
                        }
                    }
                });
    }

    /**
     * Creates or refreshes the local rows for messages that need downloading, using only flags and
     * envelope, and appends the ids of unseen ones to unseenMessages. A null localMessageMap is
     * treated as empty, so every message then gets a new row.
     */
    public void downloadFlagAndEnvelope(final Mailbox mailbox, ImapFolder remoteFolder,
            ArrayList<Message> unsyncedMessages, HashMap<String, LocalMessageInfo> localMessageMap,
            final ArrayList<Long> unseenMessages) throws MessagingException {

        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.FLAGS);
        fp.add(FetchProfile.Item.ENVELOPE);

        final HashMap<String, LocalMessageInfo> localMapCopy;
        if (localMessageMap != null) {
            // The callback reads from a private copy of the map, so it works even if the caller
            // later changes its own map.
            localMapCopy = new HashMap<String, LocalMessageInfo>(localMessageMap);
        } else {
            localMapCopy = new HashMap<String, LocalMessageInfo>();
        }

        remoteFolder.fetch(unsyncedMessages.toArray(new Message[0]), fp,
                new ImapFolder.MessageRetrievalListener() {
                    @Override
                    public void messageRetrieved(Message message) {
                        // Known uids update the existing row. An unknown uid gets a fresh Message,
                        // which saveOrUpdate inserts.
                        LocalMessageInfo info = localMapCopy.get(message.getUid());
                        // Update the existing local message, or create a new one
                        VVMContent.Message localMessage;
                        if (info == null) {
                            localMessage = new VVMContent.Message();
                        } else {
                            // Returns null if the row disappeared since the map was built. That
                            // message is then skipped without creating a replacement.
                            localMessage = VVMContent.Message.restoreMessageWithId(mContext,
                                    info.mId);
                        }
                        if (localMessage != null) {
                            try {
                                // The mailbox key written here is the synced mailbox's id, taken
                                // from the mailbox argument.
                                Utility.updateMessageFields(localMessage, message, mailbox.mId);

                                // This updates the database to set the local id and other
                                // messaging fields
                                saveOrUpdate(localMessage, mContext);

                                // Unseen status comes from the remote SEEN flag. The local id is
                                // read after saveOrUpdate so that a new row has its id.
                                if (!message.isSet(Flag.SEEN) && unseenMessages != null) {
                                    unseenMessages.add(localMessage.mId);
                                }
                            } catch (MessagingException me) {
                                // A failure is logged per message, and the fetch goes on with the
                                // remaining messages.
                                Log.e("VVMActivity Proto",
                                        "downloadFlagAndEnvelope Error while copying downloaded message."
                                                + me);
                            }
                        }
                    }

                    @Override
                    public void loadAttachmentProgress(int progress) {
                    }
                });
    }

    private SyncResults synchronizeMailboxGeneric(final Mailbox folder)
            throws MessagingException {
        final AccountInfo attInfo = AccountInfo.getAccountInfo(mContext);
        if (attInfo == null) {
            Log.i("VVMActivity Proto", "Could not load account. Has it been removed?");
            return null;
        }

        // Becomes SyncResults.mAddedMessages, filled by downloadFlagAndEnvelope with the ids of
        // unseen downloads.
        final ArrayList<Long> unseenMessages = new ArrayList<Long>();
        Log.d("VVMActivity Proto", "*** synchronizeMailboxGeneric *** mailbox=" + folder.mServerId);
        final ContentResolver resolver = mContext.getContentResolver();

        // The saved mailbox is only counted and never talks to the server.
        if (folder.mType == Mailbox.TYPE_SAVED) {
            // Count messages for synch purposes
            int totalMessages = VVMContent.count(mContext, folder.getUri(), null, null);
            return new SyncResults(totalMessages, unseenMessages);
        }
        final HashMap<String, LocalMessageInfo> localMessageMap = new HashMap<String, LocalMessageInfo>();
        Cursor localUidCursor = null;

        try {
            if (VVM.DEBUG) {
                Log.d("VVMActivity Proto", "synchronizeMailboxGeneric/localUidCursor query"
                        + " mailbox.mId=" + folder.mId);
            }

            // Query all messages stored locally for this mailbox and the saved mailbox.
            long savedMailboxId = getOrCreateSaveMailbox();
            localUidCursor = resolver.query(
                    VVMContent.Message.CONTENT_URI,
                    LocalMessageInfo.PROJECTION,
                    "mailboxKey=? OR mailboxKey=?",
                    new String[] {
                            String.valueOf(folder.mId),
                            String.valueOf(savedMailboxId)
                    }, null);

            if (VVM.DEBUG) {
                Log.d("VVMActivity Proto", "synchronizeMailboxGeneric/localUidCursor count="
                        + localUidCursor.getCount());
            }

            while (localUidCursor != null && localUidCursor.moveToNext()) {
                LocalMessageInfo info = new LocalMessageInfo(localUidCursor);
                if (VVM.DEBUG) {
                    Log.d("VVMActivity Proto", "synchronizeMailboxGeneric/LocalMessageInfo"
                            + " info.mServerId=" + info.mServerId);
                }
                // If two local rows share a server id, the row the cursor returns last replaces
                // the earlier one in the map.
                localMessageMap.put(info.mServerId, info);
            }
        } finally {
            if (localUidCursor != null) {
                localUidCursor.close();
            }
        }

        // Open the remote server mailbox
        final ImapStore remoteStore = ImapStore.newInstance(attInfo, mContext);
        // Without a store the sync ends with a null result, and the caller then fires no finished
        // or failed callback.
        if (remoteStore == null) {
            if (VVM.DEBUG) {
                Log.d("VVMActivity Proto", "synchronizeMailboxGeneric/remoteStore == null");
            }
            return null;
        }
        final ImapFolder remoteFolder = remoteStore.getFolder(folder.mServerId);
        if (VVM.DEBUG) {
            Log.d("VVMActivity Proto",
                    "synchronizeMailboxGeneric/remoteFolder = " + remoteFolder.getName());
        }

        // The folder is opened read-write for the rest of the sync and closed without expunging at
        // the end.
        remoteFolder.open(ImapFolder.OpenMode.READ_WRITE);

        // Store the updated message count
        final int remoteMessageCount = remoteFolder.getMessageCount();
        // The stored count is later lowered by one for each pending delete that
        // processPendingDeletesSynchronous completes.
        VVM.getPreferences().setRemoteMessageCount(remoteMessageCount);
        if (VVM.DEBUG) {
            Log.d("VVMActivity Proto", "synchronizeMailboxGeneric/remoteMessageCount="
                    + remoteMessageCount);
        }

        // Stays empty when the folder is empty, so the flag fetch below receives no messages.
        Message[] messages = new Message[0];
        // unsyncedMessages are messages we have to completely download (body/attachments/flags)
        final ArrayList<Message> unsyncedMessages = new ArrayList<Message>();
        final HashMap<String, Message> remoteMessageMap = new HashMap<String, Message>();

        // Remember the updated messages so we can sync them down below
        if (remoteMessageCount > 0) {

            // Requests messages by sequence number from 1 to the count. For example, a count of 3
            // asks for messages 1, 2 and 3.
            messages = remoteFolder.getMessages(1, remoteMessageCount, null);
            for (Message message : messages) {
                if (VVM.DEBUG) {
                    Log.d("VVMActivity Proto", "synchronizeMailboxGeneric processing message uid="
                            + message.getUid());
                }
                remoteMessageMap.put(message.getUid(), message);
                LocalMessageInfo localMessage = localMessageMap.get(message.getUid());
                // A message needs a full download if it is unknown locally, or if it is unloaded
                // or only partly loaded.
                if (localMessage == null
                        || localMessage.mFlagLoaded == VVMContent.Message.FLAG_LOADED_UNLOADED
                        || localMessage.mFlagLoaded == VVMContent.Message.FLAG_LOADED_PARTIAL) {
                    // Every message queued for download is also marked TUISKIPPED. A failure to
                    // set that flag is only printed and does not stop the sync.
                    unsyncedMessages.add(message);
                    try {
                        message.setFlag(Flag.TUISKIPPED, true);
                    } catch (MessagingException me) {
                        me.printStackTrace();
                    }
                }
            }
        }

        if (unsyncedMessages.size() > 0) {
            // Runs before the body download so the rows exist. Passing localMessageMap makes
            // unloaded or partly loaded rows get updated instead of duplicated.
            downloadFlagAndEnvelope(folder, remoteFolder, unsyncedMessages, localMessageMap,
                    unseenMessages);
        }
        FetchProfile fp = new FetchProfile();

        // Pull down the flags of all remote messages
        fp.add(FetchProfile.Item.FLAGS);
        // Fetches flags for every server message, including those just created locally.
        remoteFolder.fetch(messages, fp, null);
        // Only flags the server lists as permanent are compared. For example, if it lists only
        // SEEN, differences in favorite or answered state are ignored.
        Flag[] appliedFlags = remoteFolder.getPermanentFlags();
        boolean showSeenFlag = false;
        boolean showFlaggedFlag = false;
        boolean showAnsweredFlag = false;

        for (Flag flag : appliedFlags) {
            if (flag == Flag.SEEN) {
                showSeenFlag = true;
            }
            if (flag == Flag.FLAGGED) {
                showFlaggedFlag = true;
            }
            if (flag == Flag.ANSWERED) {
                showAnsweredFlag = true;
            }
        }

        // Update the local read/favorite flags from the remote state, if they changed
        if (showSeenFlag || showFlaggedFlag || showAnsweredFlag) {
            // One ContentValues is reused for every message. Each update puts all three keys
            // again, so no value from an earlier message is carried over.
            final ContentValues flagValues = new ContentValues();
            for (Message message : messages) {
                // The map is the snapshot taken before this sync, so rows created in this pass are
                // not compared here.
                LocalMessageInfo localMessage = localMessageMap.get(message.getUid());
                if (localMessage != null) {
                    final boolean localReadValue = localMessage.mFlagRead;
                    final boolean remoteReadValue = message.isSet(Flag.SEEN);
                    // For example, a local row marked unread whose server message has SEEN, on a
                    // server that keeps SEEN, gives readChanged true.
                    final boolean readChanged = showSeenFlag && remoteReadValue != localReadValue;

                    final boolean localFavoriteValue = localMessage.mFlagFavorite;
                    final boolean remoteFavoriteValue = message.isSet(Flag.FLAGGED);
                    final boolean flaggedChanged = showFlaggedFlag
                            && localFavoriteValue != remoteFavoriteValue;

                    final int localAnsweredValue = localMessage.mFlags;
                    // Any non-zero local flags value counts as answered in this comparison.
                    final boolean localAnsweredSetValue = localAnsweredValue != 0;
                    final boolean remoteAnsweredValue = message.isSet(Flag.ANSWERED);
                    final boolean repliedChanged = showAnsweredFlag
                            && localAnsweredSetValue != remoteAnsweredValue;

                    if (readChanged || flaggedChanged || repliedChanged) {
                        Uri uri = ContentUris.withAppendedId(VVMContent.Message.CONTENT_URI,
                                localMessage.mId);
                        // Read and favorite take the remote values. The flags column is written
                        // back with its current local value.
                        flagValues.put("flagRead", remoteReadValue);
                        flagValues.put("flagFavorite", remoteFavoriteValue);
                        flagValues.put("flags", localAnsweredValue);
                        resolver.update(uri, flagValues, null, null);
                    }
                }
            }
        }

        // Remove any messages that are in the local store but no longer on the remote store,
        // unless they were saved locally.
        HashSet<String> localUidsToDelete = new HashSet<String>(localMessageMap.keySet());
        localUidsToDelete.removeAll(remoteMessageMap.keySet());
        if (!localUidsToDelete.isEmpty()) {
            // Registered once whenever any uid is missing on the server, even if every such row
            // turns out to be saved locally and is kept.
            NotificationController.registerNotiCtlrFromDelete(mContext);
        }

        for (String uid : localUidsToDelete) {
            LocalMessageInfo info = localMessageMap.get(uid);
            // The whole flags value is compared with FLAG_SAVED_LOCAL. Rows with exactly that
            // value survive the server's deletion.
            if (info.mFlags != VVMContent.Message.FLAG_SAVED_LOCAL) {
                // Attachment files are removed before the row, while the message id still
                // identifies them.
                AttachmentUtilities.deleteAllAttachmentFiles(mContext, info.mId);
                Uri uriToDelete = ContentUris.withAppendedId(VVMContent.Message.CONTENT_URI,
                        info.mId);
                resolver.delete(uriToDelete, "", null);
            }
        }

        // Bodies are downloaded last, after flags are reconciled and removed messages are dropped.
        // The folder is then closed without expunging.
        loadUnsyncedMessages(remoteFolder, unsyncedMessages, folder);
        remoteFolder.close(false);
        // The total reported is the server's count, not the number of local rows.
        return new SyncResults(remoteMessageCount, unseenMessages);
    }

    /**
     * Retrieve the mailbox the given message belongs to.
     */
    private Mailbox getRemoteMailboxForMessage(final VVMContent.Message message) {
        // Looks up the mailbox by the message's mailboxKey. Returns null when that mailbox row no
        // longer exists.
        return Mailbox.restoreMailboxWithId(mContext, message.mMailboxKey);
    }

    /**
     * Copy one downloaded message (which may have partially-loaded sections)
     * into provider
     *
     * @param message The remote message we've just downloaded
     * @param toMailbox The mailbox we're saving into
     * @param loadStatus The load status to store for the message
     */
    public void copyOneMessageToProvider(Message message, final Mailbox toMailbox,
            final int loadStatus) {
        // Only an existing row matching both mailbox and uid is updated. When none matches, the
        // downloaded message is dropped without creating a row.
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(
                    VVMContent.Message.CONTENT_URI,
                    VVMContent.Message.CONTENT_PROJECTION,
                    "mailboxKey=? AND syncServerId=?",
                    new String[] {
                            String.valueOf(toMailbox.mId), String.valueOf(message.getUid())
                    }, null);
            if (c != null && c.moveToNext()) {
                VVMContent.Message localMessage = VVMContent.getContent(c,
                        VVMContent.Message.class);
                if (localMessage != null) {
                    // The overload reads the mailbox key from localMessage, so it is set to the
                    // target mailbox before delegating.
                    localMessage.mMailboxKey = toMailbox.mId;
                    // Copy the message into the provider
                    copyOneMessageToProvider(message, localMessage, loadStatus, mContext);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * The row is saved before attachments are processed, so the message has an id for them.
     * flagLoaded is written only after attachments succeed, so a failure leaves the old load state
     * and the next sync downloads the message again.
     */
    public void copyOneMessageToProvider(final Message message,
            final VVMContent.Message localMessage, final int loadStatus, final Context context) {
        try {
            try {
                Utility.updateMessageFields(localMessage, message, localMessage.mMailboxKey);

                ArrayList<Part> viewables = new ArrayList<Part>();
                ArrayList<Part> attachments = new ArrayList<Part>();
                // Splits the MIME tree into viewable parts and attachments. Only the attachments
                // list is passed on below.
                MimeUtility.collectParts(message, viewables, attachments);

                // Commit the message to the local store
                saveOrUpdate(localMessage, context);

                // process (and save) the attachments
                AttachmentUtilities.updateAttachments(context,
                        localMessage, attachments);

                // This status is written together with flagAttachment in a single update once
                // attachments are stored.
                localMessage.mFlagLoaded = loadStatus;
                ContentValues cv = new ContentValues();
                // Update the message
                cv.put("flagAttachment", localMessage.mFlagAttachment);
                cv.put("flagLoaded", localMessage.mFlagLoaded);
                Uri uri = ContentUris.withAppendedId(VVMContent.Message.CONTENT_URI,
                        localMessage.mId);
                context.getContentResolver().update(uri, cv, null, null);
                if (VVM.getPreferences().isAutoSaveMessageEnabled()) {
                    // With auto-save on, the message is moved to the saved mailbox and a
                    // processPendingActions command is queued behind the currently running one.
                    saveMessage(localMessage.mId);
                }

            } catch (MessagingException me) {
                // Errors are logged, not rethrown, so a fetch that feeds this method keeps going
                // with the next message.
                Log.e("VVMActivity Proto", "Error while copying downloaded message." + me);
            }
        } catch (IOException ioe) {
            Log.e("VVMActivity Proto", "Error while storing attachment." + ioe.toString());
        }
    }

    /**
     * Inserts content that has not been stored yet and updates it otherwise. Callers rely on the
     * id being set afterwards.
     */
    private void saveOrUpdate(final VVMContent content, final Context context) {
        if (content.isSaved()) {
            content.update(context, content.toContentValues());
        } else {
            content.save(context);
        }
    }

    /**
     * Queues the processing of all pending deletions and updates.
     */
    public void processPendingActions() {
        // Queued with a null listener, so it always runs. Failures are only logged, and only when
        // Logging.LOGD is set.
        put("processPendingActions", null, new Runnable() {
            @Override
            public void run() {
                try {
                    processPendingActionsSynchronous();
                } catch (MessagingException me) {
                    if (Logging.LOGD) {
                        Log.v("VVMActivity Proto", "processPendingActions", me);
                    }
                }
            }
        });
    }

    /**
     * Process all pending deletions followed by all pending updates.
     */
    private void processPendingActionsSynchronous() throws MessagingException {
        // Deletes run before updates, so an update for a message that was already deleted finds no
        // local row and is dropped.
        ContentResolver resolver = mContext.getContentResolver();
        processPendingDeletesSynchronous(resolver);
        processPendingUpdatesSynchronous(resolver);
    }

    /**
     * Pushes locally deleted messages to the server, one deleted-table record at a time, ordered
     * by mailbox.
     */
    private void processPendingDeletesSynchronous(final ContentResolver resolver) {
        final AccountInfo attInfo = AccountInfo.getAccountInfo(mContext);
        if (attInfo == null) {
            Log.i("VVMActivity Proto", "Could not load account. Has it been removed?");
            return;
        }
        // Only deleted records whose flags equal FLAG_DELETED are picked up. deleteMessage writes
        // that value before removing the row.
        Cursor deletes = resolver.query(VVMContent.Message.DELETED_CONTENT_URI,
                VVMContent.Message.CONTENT_PROJECTION,
                "flags=?",
                new String[] {
                        String.valueOf(VVMContent.Message.FLAG_DELETED)
                }, "mailboxKey");
        // Kept only for the log message when a server call fails.
        long lastMessageId = -1;
        Mailbox mailbox = null;
        ImapStore remoteStore = null;
        try {
            while (deletes.moveToNext()) {
                VVMContent.Message delMsg = VVMContent.getContent(deletes,
                        VVMContent.Message.class);
                if (delMsg != null) {
                    lastMessageId = delMsg.mId;
                    mailbox = getRemoteMailboxForMessage(delMsg);
                    if (mailbox == null) {
                        // The skipped record stays in the deleted table and is seen again on the
                        // next pass.
                        continue; // Can't process this one
                    }
                    // Open the remote store if not done yet
                    if (remoteStore == null) {
                        // The store is created lazily on the first processable record and reused
                        // for the rest, so no store is created when there is nothing to delete.
                        remoteStore = ImapStore.newInstance(attInfo, mContext);
                    }
                    processPendingServerDelete(remoteStore, mailbox, delMsg);
                    // Lowers the stored server count by one per completed delete. For example, 5
                    // becomes 4.
                    VVM.getPreferences().setRemoteMessageCount(
                            VVM.getPreferences().getRemoteMessageCount() - 1);
                    Uri uri = ContentUris.withAppendedId(VVMContent.Message.DELETED_CONTENT_URI,
                            delMsg.mId);
                    // The record is removed only after the server delete returned. The catch sits
                    // outside the loop, so the first failure leaves this and all later records for
                    // the next pass.
                    resolver.delete(uri, "", null);
                }
            }
        } catch (MessagingException me) {
            if (VVM.DEBUG) {
                Log.d("VVMActivity Proto", "Unable to process pending delete for id="
                        + lastMessageId + ": " + me);
            }
        } finally {
            deletes.close();
        }
    }

    /**
     * Pushes pending flag and mailbox changes. Each update record is compared with the current
     * local row, and only the fields that differ go to the server.
     */
    private void processPendingUpdatesSynchronous(final ContentResolver resolver) {
        final AccountInfo attInfo = AccountInfo.getAccountInfo(mContext);
        if (attInfo == null) {
            Log.i("VVMActivity Proto", "Could not load account. Has it been removed?");
            return;
        }
        // Handle updates
        Cursor updatesCursor = resolver.query(VVMContent.Message.UPDATED_CONTENT_URI,
                VVMContent.Message.CONTENT_PROJECTION, null, null, "mailboxKey");
        // Keep some mailbox state so we don't recompute it unecessarily
        long lastMessageId = -1;
        Mailbox mailbox = null;
        ImapStore remoteStore = null;
        try {
            while (updatesCursor.moveToNext()) {
                VVMContent.Message update = VVMContent.getContent(updatesCursor,
                        VVMContent.Message.class);
                if (update != null) {
                    lastMessageId = update.mId;
                    // Load the local message
                    VVMContent.Message msg = VVMContent.Message.restoreMessageWithId(mContext,
                            update.mId);

                    boolean changeMailbox;
                    boolean deleteUpdate;
                    boolean changeRead;
                    boolean changeFavorite;
                    boolean changeReplied;

                    // If local message is null, a deletion may be pending. At this point, we've
                    // already done all deletions, so we drop the update and move to the next
                    if (msg != null) {
                        // Load the remote mailbox
                        mailbox = Mailbox.restoreMailboxWithId(mContext, msg.mMailboxKey);
                        if (mailbox == null) {
                            continue; // Can't process this one
                        }

                        // The update record holds the message's earlier values and msg its current
                        // ones, so each comparison detects a local change.
                        changeMailbox = update.mMailboxKey != msg.mMailboxKey;
                        deleteUpdate = update.mFlags == VVMContent.Message.FLAG_DELETED;
                        changeRead = update.mFlagRead != msg.mFlagRead;
                        changeFavorite = update.mFlagFavorite != msg.mFlagFavorite;
                        // Only the replied bit is compared. For example, a record without
                        // FLAG_REPLIED_TO and a current row with it gives true.
                        changeReplied = (update.mFlags & VVMContent.Message.FLAG_REPLIED_TO) !=
                                (msg.mFlags & VVMContent.Message.FLAG_REPLIED_TO);
                    } else {
                        deleteUpdate = false;
                        changeFavorite = false;
                        changeMailbox = false;
                        changeReplied = false;
                        changeRead = false;
                    }

                    // The store is created only once some record actually needs the server.
                    if (remoteStore == null && (deleteUpdate
                            || changeRead || changeFavorite || changeMailbox || changeReplied)) {
                        remoteStore = ImapStore.newInstance(attInfo, mContext);
                    }
                    // A pending delete takes precedence, and any flag changes in the same record
                    // are not sent.
                    if (remoteStore != null && deleteUpdate) {
                        processPendingServerDelete(remoteStore, mailbox, update);
                    } else if (msg != null && remoteStore != null && (changeRead
                            || changeFavorite || changeMailbox || changeReplied)) {
                        processPendingDataChange(remoteStore,
                                changeRead, changeFavorite, changeMailbox, changeReplied,
                                update, msg);
                    }
                    // Finally, remove the update record
                    Uri uri = ContentUris.withAppendedId(VVMContent.Message.UPDATED_CONTENT_URI,
                            update.mId);
                    // The record is removed even when nothing changed or the local row is gone.
                    // Records skipped by continue remain for the next pass.
                    resolver.delete(uri, "", null);
                }
            }
        } catch (MessagingException me) {
            // The first failure ends the loop. Records not yet reached stay for the next pass.
            if (VVM.DEBUG) {
                Log.d("VVMActivity Proto", "Unable to process pending update for id="
                        + lastMessageId + ": " + me);
            }
        } finally {
            updatesCursor.close();
        }
    }

    /**
     * Single-flag arrays reused for setFlags calls, so each change touches exactly one flag.
     */
    private static final Flag[] FLAG_LIST_SEEN = new Flag[] {
            Flag.SEEN
    };

    private static final Flag[] FLAG_LIST_FLAGGED = new Flag[] {
            Flag.FLAGGED
    };

    private static final Flag[] FLAG_LIST_ANSWERED = new Flag[] {
            Flag.ANSWERED
    };

    /**
     * Apply a pending flag or mailbox change of a message to the server inbox.
     *
     * @param remoteStore the remote store we're working in
     * @param oldMessage the pending update record
     * @param newMessage the current local message
     */
    private void processPendingDataChange(final ImapStore remoteStore,
            final boolean changeRead, final boolean changeFavorite,
            final boolean changeMailbox, final boolean changeReplied,
            final VVMContent.Message oldMessage, final VVMContent.Message newMessage)
            throws MessagingException {

        if (VVM.DEBUG) {
            Log.d("VVMActivity Proto", "processPendingDataChange() Update for msg id="
                    + newMessage.mId
                    + " read=" + newMessage.mFlagRead
                    + " flagged=" + newMessage.mFlagFavorite
                    + " answered=" + ((newMessage.mFlags & VVMContent.Message.FLAG_REPLIED_TO) != 0)
                    + " new mailbox=" + newMessage.mMailboxKey);
        }

        // Always works in the server inbox, whatever local mailbox the message is now in, because
        // saved messages stay in the server inbox.
        Mailbox newMailbox = Mailbox.getMailboxForPath(mContext,
                getMailboxServerName(mContext, Mailbox.TYPE_INBOX));
        ImapFolder remoteFolder = remoteStore.getFolder(newMailbox.mServerId);
        // Returns quietly when the folder is missing, cannot be opened read-write, or lacks the
        // uid. The folder is closed on every path after it was opened.
        if (!remoteFolder.exists()) {
            return;
        }
        remoteFolder.open(ImapFolder.OpenMode.READ_WRITE);
        if (remoteFolder.getMode() != ImapFolder.OpenMode.READ_WRITE) {
            remoteFolder.close(false);
            return;
        }
        Message remoteMessage = remoteFolder.getMessage(newMessage.mServerId);
        if (remoteMessage == null) {
            remoteFolder.close(false);
            return;
        }

        // setFlags takes an array, so the single message is wrapped.
        Message[] messages = new Message[] {
                remoteMessage
        };

        // Perform remote changes
        if (changeRead) {
            remoteFolder.setFlags(messages, FLAG_LIST_SEEN, newMessage.mFlagRead);
        }
        if (changeFavorite) {
            remoteFolder.setFlags(messages, FLAG_LIST_FLAGGED, newMessage.mFlagFavorite);
        }
        if (changeReplied) {
            boolean newStatus = (newMessage.mFlags & VVMContent.Message.FLAG_REPLIED_TO) != 0;
            remoteFolder.setFlags(messages, FLAG_LIST_ANSWERED, newStatus);
        }
        if (changeMailbox) {
            // A message moved out of the inbox and not saved locally is removed from the server
            if (newMessage.mFlags != VVMContent.Message.FLAG_SAVED_LOCAL) {
                remoteMessage.setFlag(Flag.DELETED, true);
                // Expunge removes every message in the folder that carries the deleted flag, not
                // just this one.
                remoteFolder.expunge();
            }
        }
        remoteFolder.close(false);
    }

    /**
     * Process a pending delete message command.
     *
     * @param remoteStore the remote store we're working in
     * @param newMailbox the local mailbox of the message
     * @param oldMessage the message we're deleting
     */
    private void processPendingServerDelete(final ImapStore remoteStore, Mailbox newMailbox,
            final VVMContent.Message oldMessage) throws MessagingException {

        // Messages of the local saved mailbox are deleted from the server inbox
        if (newMailbox.mType == Mailbox.TYPE_SAVED) {
            // Saved messages have no server folder of their own, so their server copy is looked up
            // in the inbox.
            newMailbox = Mailbox.getMailboxForPath(mContext,
                    getMailboxServerName(mContext, Mailbox.TYPE_INBOX));
        }
        ImapFolder remoteFolder = remoteStore.getFolder(newMailbox.mServerId);
        if (!remoteFolder.exists()) {
            return;
        }
        remoteFolder.open(ImapFolder.OpenMode.READ_WRITE);
        if (remoteFolder.getMode() != ImapFolder.OpenMode.READ_WRITE) {
            remoteFolder.close(false);
            return;
        }
        Message remoteMessage = remoteFolder.getMessage(oldMessage.mServerId);
        if (remoteMessage == null) {
            remoteFolder.close(false);
            return;
        }
        // The deleted flag alone only marks the message. The expunge that follows removes it from
        // the folder.
        remoteMessage.setFlag(Flag.DELETED, true);
        remoteFolder.expunge();
        remoteFolder.close(false);
    }

    /**
     * Checks AT&T voicemail
     * <p>
     * After checking, calls checkMailFinished.
     *
     * @param tag is for synchronization with the calling thread.
     * @param listener is the detailed message listener.
     */
    public void checkVoiceMail(final long tag, final MessagingListener listener) {
        // checkMailStarted fires immediately on the caller's thread. listFolders then queues its
        // command before the check, so on the single FIFO worker the folders are refreshed first.
        mListeners.checkMailStarted(mContext, tag);

        listFolders(null);
        // This puts the actual work on the queue.
        put("checkVoiceMail", listener, new Runnable() {
            @Override
            public void run() {
                // Account lookup and inbox lookup happen on the worker at run time, not when the
                // check was requested.
                final AccountInfo attInfo = VVM.getAccountInfo(mContext);
                long synchMailboxId = -1;
                // A result of -1 means no inbox row exists, and then no sync happens.
                if (attInfo != null) {
                    long inbox = Mailbox.findMailboxOfType(
                            mContext, Mailbox.TYPE_INBOX);
                    synchMailboxId = inbox;
                    if (inbox != -1) {
                        Mailbox synchMailbox = Mailbox.restoreMailboxWithId(
                                mContext, inbox);
                        if (synchMailbox != null) {
                            synchronizeMailboxSynchronous(synchMailbox);
                        }
                    }
                }
                // Always fires, even without an account or inbox, so every checkMailStarted is
                // paired with a finish for the same tag.
                mListeners.checkMailFinished(mContext, synchMailboxId, tag);
            }
        });
    }

    /*
     * Save the chosen messages. The chosen messages are moved to the saved mailbox and flagged
     * as saved locally.
     */
    public void saveMessages(final long[] message_ids) {
        // A null or empty id array is rejected with IllegalArgumentException.
        if (message_ids == null || message_ids.length == 0) {
            throw new IllegalArgumentException();
        }

        ContentValues cv = new ContentValues();
        // Creates the saved mailbox row on first use.
        long saveMailboxId = getOrCreateSaveMailbox();
        // Specify the new mailbox_id
        cv.put("mailboxKey", saveMailboxId);
        // Specify the new flag
        cv.put("flags", VVMContent.Message.FLAG_SAVED_LOCAL);
        // Register the new location of the messages
        ContentResolver resolver = mContext.getContentResolver();
        for (long id : message_ids) {
            // Rows are updated through SYNCED_CONTENT_URI, and the pending-update pass then
            // compares the stored update records with the current rows.
            Uri chosenMessageUri = ContentUris.withAppendedId(
                    VVMContent.Message.SYNCED_CONTENT_URI, id);
            resolver.update(chosenMessageUri, cv, null, null);
        }
        // Queue the action for later sync
        processPendingActions();
    }

    public void saveMessage(final long id) {
        saveMessages(new long[] {
            id
        });
    }

    /*
     * Delete the chosen messages.
     */
    public void deleteMessages(final long[] message_ids) {
        // Each id is deleted separately, and each deleteMessage queues its own
        // processPendingActions. n ids queue n commands, and the later ones find little left to
        // do.
        if (message_ids == null || message_ids.length == 0) {
            throw new IllegalArgumentException();
        }

        for (long id : message_ids) {
            deleteMessage(id);
        }
    }

    /*
     * Delete a single message and its attachment files, and queue the server side delete.
     */
    public void deleteMessage(final long message_id) {
        Mailbox mailbox = Mailbox.getMailboxForMessageId(mContext, message_id);
        // Ids without a mailbox are ignored without any error.
        if (mailbox == null) {
            return;
        }

        AttachmentUtilities.deleteAllAttachmentFiles(mContext, message_id);
        Uri deleteToUri;
        deleteToUri = ContentUris.withAppendedId(VVMContent.Message.SYNCED_CONTENT_URI,
                message_id);

        ContentResolver resolver = mContext.getContentResolver();
        // Mark the message as deleted for server side delete later
        ContentValues messageUpdateValues = new ContentValues();
        // FLAG_DELETED is written before the row is deleted, because
        // processPendingDeletesSynchronous selects deleted records by that flag value.
        messageUpdateValues.put("flags",
                VVMContent.Message.FLAG_DELETED);
        resolver.update(deleteToUri, messageUpdateValues, null, null);
        // ... and always delete
        resolver.delete(deleteToUri, "", null);
        // And process the pending actions
        processPendingActions();
    }

    /*
     * Mark the message as read and queue it for server side update.
     */
    public void setMessageRead(final long message_id, final boolean read) {
        // Stored as a Boolean in the flagRead column and sent to the server later by the
        // pending-update pass.
        setMessageBoolean(message_id, "flagRead", read);
    }

    /**
     * Returns the server folder name for the given mailbox type: TYPE_INBOX for the inbox,
     * TYPE_SAVED for the saved mailbox, an empty string otherwise.
     *
     * @param mailboxType
     * @return The proper label to indicate a particular VVM folder
     */
    public static String getMailboxServerName(final Context context, final int mailboxType) {
        // Maps the inbox and saved types to string resources. Any other type returns an empty name
        // without looking up a resource.
        int res = -1;
        switch (mailboxType) {
            case Mailbox.TYPE_INBOX:
                res = R.string.mailbox_name_server_inbox;
                break;
            case Mailbox.TYPE_SAVED:
                res = R.string.mailbox_name_server_saved;
                break;
            default:
                break;
        }
        return (res != -1) ? context.getString(res) : "";
    }

    /**
     * The update to a message is stored to content provider and the pending
     * actions are processed.
     *
     * @param id message identifier.
     * @param cv content values that have been changed for update.
     */
    private void updateMessage(final long id, final ContentValues cv) {
        Uri updateToUri;
        // Writes through SYNCED_CONTENT_URI, the same path that saveMessages and deleteMessage use
        // for local changes.
        updateToUri = ContentUris.withAppendedId(VVMContent.Message.SYNCED_CONTENT_URI, id);

        mContext.getContentResolver().update(updateToUri, cv, null, null);
        // Server sync is only queued. The badge below refreshes right away on the caller's thread,
        // before the server is updated.
        processPendingActions();

        BadgeManager.updateBadgeProvider(mContext);
    }

    /**
     * Wraps one boolean column into ContentValues and hands it to updateMessage.
     */
    private void setMessageBoolean(final long id, final String columnName, final boolean value) {
        ContentValues cv = new ContentValues();
        cv.put(columnName, Boolean.valueOf(value));
        updateMessage(id, cv);
    }

    /*
     * saveMailbox refers to the local location where the user chooses to save the messages
     */
    private long getOrCreateSaveMailbox() {
        // Finds the mailbox by the saved mailbox's server name. The isSaved check below handles
        // the case where no such row exists yet.
        Mailbox mailbox = Mailbox.getMailboxForPath(mContext,
                getMailboxServerName(mContext, Mailbox.TYPE_SAVED));
        // Is the mailbox not yet saved to the system yet?
        if (!mailbox.isSaved()) {
            // The type is set before the first save, so the new row is created as the saved
            // mailbox.
            mailbox.mType = Mailbox.TYPE_SAVED;
            mailbox.save(mContext);
        }

        // A valid id after either branch. synchronizeMailboxGeneric and saveMessages use it as a
        // mailboxKey.
        return mailbox.mId;
    }
}
