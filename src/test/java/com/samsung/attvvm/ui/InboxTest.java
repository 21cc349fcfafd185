/*
 * Screen tests for the inbox activity, built on ScreenTestCase's openInbox and listWithRows
 * helpers. They cover the tabbed list, refresh after the server gains a voicemail, multi-select
 * delete, the play-all and settings menu items, swipe gestures on a row, and sending an
 * unauthenticated user to setup. Server changes are followed by a refresh or started services,
 * then passProviderChange, before the list is read again.
 */
package com.samsung.attvvm.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.samsung.attvvm.R;
import com.samsung.attvvm.utils.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class InboxTest extends ScreenTestCase {

    /**
     * The row is an index among the list's child views, which is the adapter position only while
     * the list is scrolled to the top.
     */
    private String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Switches tabs by clicking the tab widget's view at this index.
     */
    private void showTab(int index) {
        ((TabHost) inbox.findViewById(android.R.id.tabhost)).getTabWidget()
                .getChildTabViewAt(index).performClick();
    }

    @Test
    public void inboxListsTheSyncedVoicemailsInItsTabs() throws Exception {
        openInbox();

        ListView all = listWithRows(2);
        assertEquals("1 voicemail", inbox.getTitle().toString());
        assertEquals("(555) 000-1111", text(all, 0, R.id.txt_sender));
        assertEquals("(555) 123-4567", text(all, 1, R.id.txt_sender));
        assertEquals("Hi, this is Alex. Call me back about Friday.",
                text(all, 1, R.id.txt_transcript));
        assertTrue(text(all, 1, R.id.txt_time).length() > 0);

        // The second tab lists one voicemail and the third lists none.
        showTab(1);
        assertEquals("(555) 123-4567", text(listWithRows(1), 0, R.id.txt_sender));
        showTab(2);
        assertEquals(0, listWithRows(0).getCount());
    }

    @Test
    public void refreshFetchesANewVoicemail() throws Exception {
        openInbox();
        listWithRows(2);
        // Delivering the sample message adds a third voicemail on the server; it shows only after
        // refresh and the provider change notice.
        server.deliver(Files.readAllBytes(new File(SAMPLE, "1.eml").toPath()));

        runAndWait(() -> shadowOf(inbox).clickMenuItem(R.id.action_refresh));
        passProviderChange();

        assertEquals(3, listWithRows(3).getCount());
    }

    @Test
    public void aRowShowingAPrivateCallerNoLongerOffersToAddTheEarlierNumber() throws Exception {
        openInbox();
        listWithRows(2);
        // the first caller's voicemail is deleted from the phone's menu and a private one arrives
        server.remove(1);
        // The sample is decoded and re-encoded as ISO-8859-1 so every byte maps to one character
        // and back unchanged; the sender becomes anonymous and the date later, and the test
        // expects the new voicemail in row 0.
        server.deliver(new String(Files.readAllBytes(new File(SAMPLE, "1.eml").toPath()),
                StandardCharsets.ISO_8859_1).replace("From: " + USER, "From: anonymous")
                .replace("Mon, 14 Dec 2026", "Fri, 18 Dec 2026")
                .getBytes(StandardCharsets.ISO_8859_1));
        runAndWait(() -> shadowOf(inbox).clickMenuItem(R.id.action_refresh));
        passProviderChange();
        ListView list = listWithRows(2);
        assertEquals(Utility.PRIVATE_NUMBER, text(list, 0, R.id.txt_sender));

        // Tapping the picture on the private caller's row must start no activity.
        list.getChildAt(0).findViewById(R.id.contact_picture).performClick();
        assertNull(shadowOf(inbox).getNextStartedActivity());
    }

    @Test
    public void selectedVoicemailsAreDeleted() throws Exception {
        openInbox();
        ListView list = listWithRows(2);
        // In delete mode a row click selects it and the title counts the selection; the bar's
        // delete starts a service whose run leaves the server one uid.
        shadowOf(inbox).clickMenuItem(R.id.action_delete_menu);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertEquals("1 selected", inbox.getTitle().toString());

        shadowOf(inbox).clickMenuItem(R.id.action_bar_delete);
        runAndWait(this::runStartedServices);
        passProviderChange();

        assertEquals(1, server.uids().size());
        assertEquals(1, listWithRows(1).getCount());
    }

    @Test
    public void playAllAndSettingsOpenTheirScreens() throws Exception {
        openInbox();
        ListView list = listWithRows(2);

        // Play all opens the player with the ids of both rows in list order under "message-ids".
        shadowOf(inbox).clickMenuItem(R.id.action_play_all);
        Intent player = shadowOf(inbox).getNextStartedActivity();
        assertEquals(VVMMessageActivity.class.getName(), player.getComponent().getClassName());
        assertArrayEquals(new long[] {list.getItemIdAtPosition(0), list.getItemIdAtPosition(1)},
                player.getLongArrayExtra("message-ids"));

        shadowOf(inbox).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
    }

    /** A finger moving across the row from its middle by dx pixels. */
    private void swipe(ListView list, int row, int dx) {
        // Sends a down at the row's middle, two moves to half and then all of dx, and an up, 50 ms
        // apart; for a 400-pixel row and dx 300 the finger goes from x 200 to 350 and then 500.
        View child = list.getChildAt(row);
        float x = child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE,
                x + dx / 2f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE,
                x + dx, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP,
                x + dx, y, 0));
    }

    @Test
    public void swipingARowRightCallsBackAndLeftSendsAText() throws Exception {
        openInbox();
        ListView list = listWithRows(2);
        int width = list.getChildAt(1).getWidth();

        // Three quarters of the row's width to the right starts a call to the caller, and the same
        // distance to the left opens an SMS to the caller.
        swipe(list, 1, width * 3 / 4);
        Intent call = shadowOf(inbox).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + USER, call.getData().toString());

        swipe(list, 1, -width * 3 / 4);
        Intent text = shadowOf(inbox).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, text.getAction());
        assertEquals("smsto:" + USER, text.getData().toString());
    }

    @Test
    public void anUnauthenticatedUserIsSentToSetup() throws Exception {
        setUpPhone();
        receiveStatusSms("I", null);

        inbox = Robolectric.buildActivity(VVMActivity.class).setup().get();

        assertEquals(VVMSetupActivity.class.getName(),
                shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
        assertTrue(inbox.isFinishing());
    }
}
