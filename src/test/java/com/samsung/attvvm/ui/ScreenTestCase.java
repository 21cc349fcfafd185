package com.samsung.attvvm.ui;

import android.content.Intent;
import android.widget.ListView;

import com.samsung.attvvm.PhoneTestCase;
import com.samsung.attvvm.imap.ImapController;
import com.samsung.attvvm.utils.Preferences;

import org.robolectric.Robolectric;

/** Opens the screens the way the launcher and the inbox do. */
public abstract class ScreenTestCase extends PhoneTestCase {
    protected VVMActivity inbox;

    /**
     * The inbox as the launcher opens it, with the sample voicemails synced (the second one heard
     * already) and transcriptions shown.
     */
    protected void openInbox() throws Exception {
        setUpPhone();
        setUpAccount();
        Preferences.getInstance(app).setVMTT(true);
        server.flags(2).add("\\Seen");
        runAndWait(() -> ImapController.getInstance(app).checkVoiceMail(0, null));
        runAndWait(() -> inbox = Robolectric.buildActivity(VVMActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
                .setup().get());
    }

    protected ListView list() {
        return inbox.findViewById(android.R.id.list);
    }

    protected ListView listWithRows(int rows) throws InterruptedException {
        waitUntil(() -> list().getChildCount() == rows);
        return list();
    }
}
