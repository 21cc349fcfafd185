/*
 * Robolectric tests that drive ImapController against the `server` object from PhoneTestCase, then
 * check the local voicemail provider, the mailbox counts and the server's uids and flags. Each
 * test calls setUpPhone and setUpAccount first. Syncs and controller calls run inside runAndWait
 * before anything is asserted. localMessages reads every provider row into a map keyed by server
 * uid, so assertions can refer to the two voicemails a first sync yields as "1" and "2". Server
 * flags are changed before a sync to set up a case, and read after a controller call to check what
 * reached the server.
 */
package com.samsung.attvvm.imap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.samsung.attvvm.PhoneTestCase;
import com.samsung.attvvm.provider.Mailbox;
import com.samsung.attvvm.provider.VVMContent;
import com.samsung.attvvm.receiver.VoWiFiNotificationReceiver;
import com.samsung.attvvm.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MailboxSyncTest extends PhoneTestCase {

    /**
     * Looks up the shared ImapController on every call instead of caching it in a field.
     */
    private ImapController controller() {
        return ImapController.getInstance(app);
    }

    /**
     * A full voicemail check stamped with the current time, with null as the second argument,
     * wrapped in runAndWait so the tests assert only after it returns.
     */
    private void sync() throws InterruptedException {
        runAndWait(() -> controller().checkVoiceMail(System.currentTimeMillis(), null));
    }

    /** The local voicemails by server uid. */
    private Map<String, VVMContent.Message> localMessages() {
        // Keys by mServerId, so two rows with the same server uid would collapse into one entry,
        // the later row winning.
        Map<String, VVMContent.Message> messages = new HashMap<String, VVMContent.Message>();
        // No selection or sort, so every message row is read; try-with-resources closes the cursor
        // even if restore throws.
        try (Cursor c = app.getContentResolver().query(VVMContent.Message.CONTENT_URI,
                VVMContent.Message.CONTENT_PROJECTION, null, null, null)) {
            while (c.moveToNext()) {
                VVMContent.Message message = new VVMContent.Message();
                message.restore(c);
                messages.put(message.mServerId, message);
            }
        }
        return messages;
    }

    @Test
    public void mailboxCountsAndQueriesFollowTheSyncedVoicemails() throws Exception {
        setUpPhone();
        setUpAccount();
        // Flagging uid 2 as \Seen before the first sync makes it arrive read, so of two voicemails
        // only one counts as unread.
        server.flags(2).add("\\Seen");
        sync();

        assertEquals(1, Mailbox.getUnreadCount(app));
        assertEquals(2, Mailbox.getMessageCount(app));
        long inbox = Mailbox.findMailboxOfType(app, Mailbox.TYPE_INBOX);
        VVMContent.Message unheard = localMessages().get("1");
        // The mailboxNotification row for the inbox carries the mailbox id in column 0 and its
        // unread count, here 1, in column 2.
        try (Cursor c = app.getContentResolver().query(Uri.parse(VVMContent.CONTENT_URI
                + "/mailboxNotification/" + inbox), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(inbox, c.getLong(0));
            assertEquals(1, c.getInt(2));
        }
        try (Cursor c = app.getContentResolver().query(Uri.parse(VVMContent.CONTENT_URI
                + "/mailboxMostRecentMessage/" + inbox), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The most recent message is expected to be the larger local row id of the two synced
            // voicemails.
            assertEquals(Math.max(unheard.mId, localMessages().get("2").mId), c.getLong(0));
        }
        // mailboxIdAddToField adds ADD_COLUMN_NAME to the field named by FIELD_COLUMN_NAME, so the
        // unread count goes from 1 plus -1 to 0.
        ContentValues add = new ContentValues();
        add.put(VVMContent.FIELD_COLUMN_NAME, "unreadCount");
        add.put(VVMContent.ADD_COLUMN_NAME, -1);
        app.getContentResolver().update(Uri.parse(VVMContent.CONTENT_URI
                + "/mailboxIdAddToField/" + inbox), add, null, null);
        assertEquals(0, Mailbox.getUnreadCount(app));
    }

    @Test
    public void aVoicemailLoadedAgainKeepsOneAttachment() throws Exception {
        setUpPhone();
        setUpAccount();
        sync();
        VVMContent.Message first = localMessages().get("1");
        // Clearing flagLoaded by hand makes uid 1 look not yet downloaded, so the next sync loads
        // it again; the asserts require the flag back at 1 and still exactly one attachment, not
        // two.
        ContentValues unloaded = new ContentValues();
        unloaded.put("flagLoaded", 0);
        app.getContentResolver().update(ContentUris.withAppendedId(
                VVMContent.Message.CONTENT_URI, first.mId), unloaded, null, null);

        sync();

        assertEquals(1, localMessages().get("1").mFlagLoaded);
        assertEquals(1, VVMContent.Attachment.restoreAttachmentsWithMessageId(app, first.mId)
                .length);
    }

    @Test
    public void syncStoresNewVoicemailsWithTheirAudioAndTheServersFlags() throws Exception {
        setUpPhone();
        setUpAccount();
        server.flags(2).add("\\Seen");

        sync();

        Map<String, VVMContent.Message> local = localMessages();
        assertEquals(2, local.size());
        VVMContent.Message first = local.get("1");
        assertEquals(1, first.mFlagLoaded);
        assertFalse(first.mFlagRead);
        assertTrue(local.get("2").mFlagRead);
        assertEquals(USER, first.mDisplayName);
        assertEquals("Hi, this is Alex. Call me back about Friday.", first.mTextTranscript);
        assertTrue(local.get("2").mFlagPriority);
        try (Cursor c = app.getContentResolver().query(VVMContent.Attachment.CONTENT_URI,
                new String[] {"contentUri"}, "messageKey=?",
                new String[] {String.valueOf(first.mId)}, null)) {
            assertTrue(c.moveToFirst());
            byte[] audio = Files.readAllBytes(new File(Uri.parse(c.getString(0)).getPath())
                    .toPath());
            // The stored audio file must begin with the six-byte AMR file header.
            assertArrayEquals("#!AMR\n".getBytes(), Arrays.copyOf(audio, 6));
        }
        // the sync does not mark voicemails seen on the server
        assertFalse(server.flags(1).contains("\\Seen"));
        // The notification text counts only uid 1, because uid 2 arrived already seen.
        assertEquals("1 voicemail", shadowOf(shadowOf(app.getSystemService(
                NotificationManager.class)).getAllNotifications().get(0))
                .getContentText().toString());
    }

    @Test
    public void theImsPushOfAMailboxUpdateSyncsTheMailbox() throws Exception {
        setUpPhone();
        setUpAccount();

        // The VoWiFi push carrying VVM_MBOXUPDATE must lead to a sync; idling the main looper for
        // WAIT_AFTER_PUSH lets the delayed work run inside runAndWait.
        app.sendBroadcast(new Intent("com.samsung.attvvm.action.VOWIFI_PUSH")
                .putExtra("orig_push_message", "VVM_MBOXUPDATE"));
        runAndWait(() -> ShadowLooper.idleMainLooper(
                VoWiFiNotificationReceiver.WAIT_AFTER_PUSH, TimeUnit.MILLISECONDS));

        assertEquals(2, localMessages().size());
    }

    @Test
    public void noNotificationWhileAnActivityOfTheAppIsInFront() throws Exception {
        setUpPhone();
        setUpAccount();
        // With an app activity in front the sync still stores both voicemails but posts no
        // notification.
        Robolectric.buildActivity(SettingsActivity.class).setup();

        sync();

        assertEquals(2, localMessages().size());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void voicemailsTheServerNoLongerHasGoUnlessSaved() throws Exception {
        setUpPhone();
        setUpAccount();
        sync();
        // Saving uid 1 before both uids vanish from the server makes it the only row left after
        // the next sync, with FLAG_SAVED_LOCAL as its flags.
        runAndWait(() -> controller().saveMessage(localMessages().get("1").mId));

        server.remove(1);
        server.remove(2);
        sync();

        assertEquals(Arrays.asList("1"), Arrays.asList(localMessages().keySet().toArray()));
        assertEquals(VVMContent.Message.FLAG_SAVED_LOCAL, localMessages().get("1").mFlags);
    }

    @Test
    public void deletedVoicemailsAreExpungedOnTheServer() throws Exception {
        setUpPhone();
        setUpAccount();
        sync();
        // The ids go into a final array so the lambda below can capture them.
        final long[] ids = {localMessages().get("1").mId, localMessages().get("2").mId};

        runAndWait(() -> controller().deleteMessages(ids));

        assertTrue(server.uids().isEmpty());
        assertTrue(localMessages().isEmpty());
    }

    @Test
    public void readAndUnreadReachTheServer() throws Exception {
        setUpPhone();
        setUpAccount();
        sync();
        final long id = localMessages().get("1").mId;

        // Marking read sets \Seen on the server, and marking unread clears it again.
        runAndWait(() -> controller().setMessageRead(id, true));
        assertTrue(server.flags(1).contains("\\Seen"));

        runAndWait(() -> controller().setMessageRead(id, false));
        assertFalse(server.flags(1).contains("\\Seen"));
    }
}
