/*
 * Tests the voicemail player screen, VVMMessageActivity, opened by tapping a row of the inbox.
 * openPlayer registers a fake duration with ShadowMediaPlayer for that voicemail's audio before
 * the tap, so the screen can show a total time and toggle play. The tests then cover the caller's
 * details, play marking the voicemail seen on the server, call and text intents, save, export and
 * share, and confirmed deletion. Server effects come from services that run through
 * runStartedServices.
 */
package com.samsung.attvvm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.attvvm.R;
import com.samsung.attvvm.provider.VVMContent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class PlayerTest extends ScreenTestCase {
    /**
     * Set by openPlayer: the built player and the provider id of the voicemail it shows.
     */
    private VVMMessageActivity player;
    private long id;

    /** Opens the first voicemail of the inbox, as a tap on it does. */
    private void openPlayer() throws Exception {
        openInbox();
        ListView list = listWithRows(2);
        // Row 1 is the voicemail from USER with the transcript, whose audio URI is looked up
        // through its attachment row.
        id = list.getItemIdAtPosition(1);
        try (Cursor c = app.getContentResolver().query(VVMContent.Attachment.CONTENT_URI,
                new String[] {"contentUri"}, "messageKey=?", new String[] {String.valueOf(id)},
                null)) {
            c.moveToFirst();
            // MediaInfo takes a duration of 3780 ms and a preparation delay of 0, so the player's
            // total time reads "00:03".
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(c.getString(0))),
                    new ShadowMediaPlayer.MediaInfo(3780, 0));
        }
        list.performItemClick(list.getChildAt(1), 1, id);
        // The player is built from the intent the row tap started, and the main looper is then
        // idled for one second.
        player = Robolectric.buildActivity(VVMMessageActivity.class,
                shadowOf(inbox).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void playerShowsAndPlaysTheVoicemailAndMarksItRead() throws Exception {
        openPlayer();

        assertEquals("(555) 123-4567", ((TextView) player.findViewById(R.id.txt_name)).getText()
                .toString());
        assertEquals("00:03", ((TextView) player.findViewById(R.id.txt_totaltime)).getText()
                .toString());
        // Play swaps the button to the pause icon, and the service it starts sets \Seen on the
        // server.
        player.findViewById(R.id.btn_play).performClick();
        assertEquals(R.drawable.vvm_control_pause, shadowOf(((ImageButton) player.findViewById(
                R.id.btn_play)).getDrawable()).getCreatedFromResId());
        runAndWait(this::runStartedServices);
        assertTrue(server.flags(1).contains("\\Seen"));
    }

    @Test
    public void callBackAndTextGoToTheCaller() throws Exception {
        openPlayer();

        player.findViewById(R.id.btn_call).performClick();
        Intent call = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + USER, call.getData().toString());

        shadowOf(player).clickMenuItem(R.id.action_send_text);
        Intent text = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, text.getAction());
        assertEquals("smsto:" + USER, text.getData().toString());
    }

    @Test
    public void savedExportedAndSharedVoicemail() throws Exception {
        openPlayer();

        // Save sets FLAG_SAVED_LOCAL on the voicemail once the started service has run.
        shadowOf(player).clickMenuItem(R.id.action_save);
        runAndWait(this::runStartedServices);
        assertEquals(VVMContent.Message.FLAG_SAVED_LOCAL,
                VVMContent.Message.restoreMessageWithId(app, id).mFlags);

        shadowOf(player).clickMenuItem(R.id.action_export);
        // Export writes exactly one voicemail_*.amr file into the external Music folder, and share
        // sends that file's fileprovider URI inside a chooser.
        File[] exported = new File(Environment.getExternalStorageDirectory(), "Music")
                .listFiles();
        assertEquals(1, exported.length);
        assertTrue(exported[0].getName().matches("voicemail_.*\\.amr"));

        shadowOf(player).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(player).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.samsung.attvvm.fileprovider/music/" + exported[0].getName(),
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheVoicemailFromTheServer() throws Exception {
        openPlayer();

        // Trash first asks for confirmation; the test confirms with the negative button, after
        // which the player finishes and the server drops uid 1, keeping one uid.
        player.findViewById(R.id.btn_trash).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runAndWait(this::runStartedServices);

        assertTrue(player.isFinishing());
        assertEquals(1, server.uids().size());
        assertFalse(server.uids().contains(1L));
    }
}
