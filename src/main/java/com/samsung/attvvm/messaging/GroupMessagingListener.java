/*
 * Fans each controller callback out to many listeners: screens register their own
 * MessagingListener here, and each overridden method walks the set and calls the same method with
 * the same arguments on every member. Only the folder-list, check-mail, mailbox-sync,
 * command-completed, greeting-type, greeting-values and greeting-upload callbacks are overridden.
 * The rest keep the empty inherited bodies, so registered listeners never hear of them through
 * this class. Listeners are called in the order they were added.
 */
package com.samsung.attvvm.messaging;

import android.content.Context;

import com.samsung.attvvm.exception.MessagingException;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands each callback on to every registered listener. Screens add and remove listeners while the
 * worker thread calls back, so the set is copy-on-write.
 */
public class GroupMessagingListener extends MessagingListener {
    /**
     * Each loop iterates a snapshot of the backing array. A listener added or removed during a
     * callback, even by itself, neither breaks the loop nor changes who gets that callback; the
     * change counts from the next one.
     */
    private final CopyOnWriteArraySet<MessagingListener> mListeners =
            new CopyOnWriteArraySet<MessagingListener>();

    /**
     * Membership goes by equals, so adding a listener that is already registered keeps one entry
     * and it is still called once per callback.
     */
    public void addListener(MessagingListener listener) {
        mListeners.add(listener);
    }

    /**
     * Removing a listener that was never added does nothing. A callback already looping on another
     * thread may still reach the removed listener once, since it iterates the older snapshot.
     */
    public void removeListener(MessagingListener listener) {
        mListeners.remove(listener);
    }

    /**
     * True only while an equal listener is registered, that is, between addListener and
     * removeListener.
     */
    public boolean isActiveListener(MessagingListener listener) {
        return mListeners.contains(listener);
    }

    @Override
    public void listFoldersStarted() {
        for (MessagingListener l : mListeners) {
            l.listFoldersStarted();
        }
    }

    @Override
    public void listFoldersFailed(String message) {
        for (MessagingListener l : mListeners) {
            l.listFoldersFailed(message);
        }
    }

    @Override
    public void listFoldersFinished() {
        for (MessagingListener l : mListeners) {
            l.listFoldersFinished();
        }
    }

    @Override
    public void checkMailStarted(Context context, long tag) {
        for (MessagingListener l : mListeners) {
            l.checkMailStarted(context, tag);
        }
    }

    @Override
    public void checkMailFinished(Context context, long mailboxId, long tag) {
        for (MessagingListener l : mListeners) {
            l.checkMailFinished(context, mailboxId, tag);
        }
    }

    @Override
    public void synchronizeMailboxStarted(long mailboxId) {
        for (MessagingListener l : mListeners) {
            l.synchronizeMailboxStarted(mailboxId);
        }
    }

    /**
     * The same addedMessages list object goes to every listener, so a listener that changes it
     * changes what the later listeners see.
     */
    @Override
    public void synchronizeMailboxFinished(long mailboxId, int totalMessagesInMailbox,
            int numNewMessages, ArrayList<Long> addedMessages) {
        for (MessagingListener l : mListeners) {
            l.synchronizeMailboxFinished(mailboxId, totalMessagesInMailbox, numNewMessages,
                    addedMessages);
        }
    }

    @Override
    public void synchronizeMailboxFailed(long mailboxId, Exception e) {
        for (MessagingListener l : mListeners) {
            l.synchronizeMailboxFailed(mailboxId, e);
        }
    }

    @Override
    public void controllerCommandCompleted(boolean moreCommandsToRun) {
        for (MessagingListener l : mListeners) {
            l.controllerCommandCompleted(moreCommandsToRun);
        }
    }

    @Override
    public void updateGreetingTypeStarted(String type) {
        for (MessagingListener l : mListeners) {
            l.updateGreetingTypeStarted(type);
        }
    }

    @Override
    public void updateGreetingTypeFinished() {
        for (MessagingListener l : mListeners) {
            l.updateGreetingTypeFinished();
        }
    }

    @Override
    public void updateGreetingTypeFailed(MessagingException me) {
        for (MessagingListener l : mListeners) {
            l.updateGreetingTypeFailed(me);
        }
    }

    @Override
    public void updateGreetingValuesFinished() {
        for (MessagingListener l : mListeners) {
            l.updateGreetingValuesFinished();
        }
    }

    @Override
    public void updateGreetingValuesFailed(MessagingException me) {
        for (MessagingListener l : mListeners) {
            l.updateGreetingValuesFailed(me);
        }
    }

    @Override
    public void uploadGreetingStarted(String greetingType) {
        for (MessagingListener l : mListeners) {
            l.uploadGreetingStarted(greetingType);
        }
    }

    @Override
    public void uploadGreetingFinished() {
        for (MessagingListener l : mListeners) {
            l.uploadGreetingFinished();
        }
    }

    @Override
    public void uploadGreetingFailed(MessagingException me) {
        for (MessagingListener l : mListeners) {
            l.uploadGreetingFailed(me);
        }
    }
}
