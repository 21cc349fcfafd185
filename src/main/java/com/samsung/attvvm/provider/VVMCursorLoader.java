package com.samsung.attvvm.provider;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.samsung.attvvm.messaging.Flag;

/// {@link CursorLoader} subclass loading the message lists (all, unread or saved)
public class VVMCursorLoader extends CursorLoader {
    private VVMCursorLoader(Context context) {
        super(context);
    }

    private VVMCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * mode selects all (FLAG_ALL), unread (FLAG_NEW) or saved (FLAG_SAVED). The list is sorted newest first by
     * timeStamp.
     */
    public VVMCursorLoader(Context context, int mode) {
        super(context, VVMContent.Message.CONTENT_URI, VVMContent.Message.CONTENT_PROJECTION, configureSelection(mode), configureSelectionArgs(mode), "timeStamp desc");
    }

    /**
     * Only FLAG_SAVED binds an argument, the ordinal of SAVED_LOCAL. FLAG_ALL and FLAG_NEW have
     * no "?" in their selection, so they need none.
     */
    private static String[] configureSelectionArgs(int mode) {
        String[] selectionArgs = null;
        switch (mode) {
            case VVMContent.FLAG_ALL:
                break;
            case VVMContent.FLAG_NEW: // unread messages only
                break;
            case VVMContent.FLAG_SAVED:
                selectionArgs = new String[] {String.valueOf(Flag.SAVED_LOCAL.ordinal())};
                break;
        }
        return selectionArgs;
    }

    /**
     * Every mode keeps only messages whose mailbox still exists and whose flagLoaded is 1 or 2. An
     * unknown mode gives a null selection, which loads every message without those filters.
     */
    private static String configureSelection(int mode) {
        switch(mode){
            case VVMContent.FLAG_ALL:
                return "mailboxKey IN (SELECT _id FROM Mailbox) AND flagLoaded IN (2,1)";
            case VVMContent.FLAG_NEW: // unread messages
                return "flagRead=0 AND mailboxKey IN (SELECT _id FROM Mailbox) AND flagLoaded IN (2,1)";
            case VVMContent.FLAG_SAVED:
                return "flags=?  AND mailboxKey IN (SELECT _id FROM Mailbox) AND flagLoaded IN (2,1)";
        }
        return null;
    }
}
