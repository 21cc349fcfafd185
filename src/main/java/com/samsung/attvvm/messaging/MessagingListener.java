/*
 * Groups the hooks by operation: folder listing, mail checks, mailbox sync, message and attachment
 * loads, sending, UID changes, greetings and the password length, most as a Started, Finished and
 * Failed set named alike. Every method is concrete, so adding a hook here needs no change in
 * subclasses, but GroupMessagingListener passes a hook on only if it overrides it too.
 */
package com.samsung.attvvm.messaging;

import android.content.Context;

import com.samsung.attvvm.exception.MessagingException;

import java.util.ArrayList;

/**
 * Progress of the ImapController commands. Every callback does nothing here, so a listener
 * overrides only those it needs. Callbacks may come on the controller's worker thread.
 */
public class MessagingListener {
    public void listFoldersStarted() {
    }

    public void listFoldersFailed(String message) {
    }

    public void listFoldersFinished() {
    }

    public void checkMailStarted(Context context, long tag) {
    }

    public void checkMailFinished(Context context, long mailboxId, long tag) {
    }

    public void synchronizeMailboxStarted(long mailboxId) {
    }

    /**
     * A listener that stores addedMessages keeps a reference to the caller's list, not a copy.
     */
    public void synchronizeMailboxFinished(long mailboxId, int totalMessagesInMailbox,
            int numNewMessages, ArrayList<Long> addedMessages) {
    }

    public void synchronizeMailboxFailed(long mailboxId, Exception e) {
    }

    public void loadMessageForViewStarted(long messageId) {
    }

    public void loadMessageForViewFinished(long messageId) {
    }

    public void loadMessageForViewFailed(long messageId, String message) {
    }

    public void sendPendingMessagesStarted(long messageId) {
    }

    public void sendPendingMessagesCompleted() {
    }

    public void sendPendingMessagesFailed(long messageId, Exception reason) {
    }

    public void messageUidChanged(long mailboxId, String oldUid, String newUid) {
    }

    public void loadAttachmentStarted(long messageId, long attachmentId,
            boolean requiresDownload) {
    }

    public void loadAttachmentFinished(long messageId, long attachmentId) {
    }

    public void loadAttachmentFailed(long messageId, long attachmentId, MessagingException me,
            boolean background) {
    }

    public void controllerCommandCompleted(boolean moreCommandsToRun) {
    }

    public void updateGreetingTypeStarted(String type) {
    }

    public void updateGreetingTypeFinished() {
    }

    public void updateGreetingTypeFailed(MessagingException me) {
    }

    public void updateGreetingValuesFinished() {
    }

    public void updateGreetingValuesFailed(MessagingException me) {
    }

    public void uploadGreetingStarted(String greetingType) {
    }

    public void uploadGreetingFinished() {
    }

    public void uploadGreetingFailed(MessagingException me) {
    }

    public void updatePasswordLengthFinished() {
    }

    public void updatePasswordLengthFailed(MessagingException me) {
    }
}
