/*
 * Runs voicemail operations one at a time on IntentService's background worker thread. Each static
 * helper builds an intent with an action string and, where needed, message ids under one shared
 * extra key, then starts the service. onHandleIntent sends each action to the ImapController
 * singleton. exportMessage instead runs on the caller's thread: it copies a message's first
 * attachment into the external Music directory under a timestamp name, marks the attachment rows
 * as exported and asks the media scanner to index the copy.
 */
package com.samsung.attvvm.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import com.samsung.attvvm.VVM;
import com.samsung.attvvm.imap.ImapController;
import com.samsung.attvvm.provider.VVMContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class VVMService extends IntentService {
    public static final String ACTION_SYNC_MAILBOX = "com.samsung.attvvm.ACTION_SYNC_MAILBOX";
    public static final String ACTION_SYNC_SERVER_PREFS = "com.samsung.attvvm.ACTION_SYNC_SERVER_PREFS";
    public static final String ACTION_DELETE_MESSAGE = "com.samsung.attvvm.ACTION_DELETE_MESSAGE";
    public static final String ACTION_DELETE_MESSAGES = "com.samsung.attvvm.ACTION_DELETE_MESSAGES";
    public static final String ACTION_MARK_MESSAGE_READ = "com.samsung.attvvm.ACTION_MARK_MESSAGE_READ";
    public static final String ACTION_MARK_MESSAGE_UNREAD = "com.samsung.attvvm.ACTION_MARK_MESSAGE_UNREAD";
    public static final String ACTION_SAVE_MESSAGE = "com.samsung.attvvm.ACTION_SAVE_MESSAGE";

    public static final String TAG = "VVMService";
    
    /**
     * The delete-many action stores a long[] under this key and the other id actions store a
     * single long, so the reader must use the matching getter for each action.
     */
    static private final String EXTRA_MESSAGE_ID = "message-id";
    
    public static void synchronizeVoiceMailbox(Context context) {
        context.startService(new Intent(ACTION_SYNC_MAILBOX, null, context,
                VVMService.class));
    }
    
    public static void updatePrefsFromServer(Context context) {
        context.startService(new Intent(ACTION_SYNC_SERVER_PREFS, null, context,
                VVMService.class));
    }

    public static void deleteMessage(Context context, long id) {
        Intent intent = new Intent(ACTION_DELETE_MESSAGE, null, context,
                VVMService.class);
        intent.putExtra(EXTRA_MESSAGE_ID, id);
        context.startService(intent);
    }

    public static void deleteMessages(Context context, long[] ids) {
        Intent intent = new Intent(ACTION_DELETE_MESSAGES, null, context,
                VVMService.class);
        intent.putExtra(EXTRA_MESSAGE_ID, ids);
        context.startService(intent);
    }

    public static void markMessageRead(Context context, long id) {
        Intent intent = new Intent(ACTION_MARK_MESSAGE_READ, null, context,
                VVMService.class);
        intent.putExtra(EXTRA_MESSAGE_ID, id);
        context.startService(intent);
    }

    public static void markMessageUnRead(Context context, long id) {
        Intent intent = new Intent(ACTION_MARK_MESSAGE_UNREAD, null, context,
                VVMService.class);
        intent.putExtra(EXTRA_MESSAGE_ID, id);
        context.startService(intent);
    }

    public static void saveMessage(Context context, long id) {
        Intent intent = new Intent(ACTION_SAVE_MESSAGE, null, context,
                VVMService.class);
        intent.putExtra(EXTRA_MESSAGE_ID, id);
        context.startService(intent);
    }

//for export Voicemail --
    
    public static File exportMessage(Context context, long id, long messageTime) {
    	// Returns null when the message has no attachment row or external storage can't be
    	// written. destFile is set before the streams open, so after an I/O failure the method
    	// still returns that path.
    	ContentResolver cr = context.getContentResolver();
    	final String[] ATTACHMENT_PROJECTION = new String[] { "contentUri" };
    	// Rows are matched on messageKey, with the id passed as a string selection argument.
    	Cursor attachCur = cr.query(VVMContent.Attachment.CONTENT_URI, ATTACHMENT_PROJECTION, "messageKey=?" , new String[] { String.valueOf(id) }, null);
    	FileInputStream fIn = null;
    	FileOutputStream fOut = null;
    	FileChannel source = null;
    	FileChannel destination = null;
    	File destFile = null;

    	// only the first attachment of the message is exported
    	if (attachCur != null && attachCur.moveToNext()) {
    			try {
    				//check whether external storage is writable
    				File externalDirectory = Environment.getExternalStorageDirectory();
    			
    				if(externalDirectory.canWrite() == false) {
    					// This path returns early and skips the close at the end of the method, so
    					// the cursor is closed here.
    					attachCur.close();
    					return null;
    				}
    			
    				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    				// Spaces become underscores and colons become dots, so the name has the form
    				// voicemail_yyyy-MM-dd_HH.mm.ss.amr in the default time zone. Two messages
    				// within the same second get the same name, and the later copy overwrites the
    				// earlier one because FileOutputStream truncates.
    				String destTime = format.format(new Date(messageTime)).replace(" ", "_").replace(":", ".");
    				String destFileName =  "voicemail_" + destTime + ".amr";
    			
    				String CONTENT_URI = attachCur.getString(0);
    				// The contentUri column is parsed as a URI. new File(URI) accepts only
    				// absolute hierarchical file: URIs.
    				URI contentFile = URI.create(CONTENT_URI);
    				String dirPath =  Environment.getExternalStorageDirectory() + "/"+ Environment.DIRECTORY_MUSIC;
    				File destFileDir = new File(dirPath);
    				if (!destFileDir.exists()){
    					Log.d(TAG, "exportMessage: !musicFileDir" );
    					// mkdir creates only this last directory level, and its result is not
    					// checked.
    					destFileDir.mkdir();
    				}
    			
    				String dest = Environment.DIRECTORY_MUSIC + File.separator + destFileName;
    				File file = new File(contentFile);
    			
    				destFile = new File(externalDirectory, dest);
    			
    				fIn = new FileInputStream(file);
    				fOut = new FileOutputStream(destFile);
    				source = fIn.getChannel();
    				destination = fOut.getChannel();
    				// Copies source.size() bytes into the destination, starting at position 0.
    				destination.transferFrom(source, 0, source.size());
    			
    				ContentValues values = new ContentValues();
    				values.put("exported", 1);
    				// The update matches on messageKey alone, so every attachment row of the
    				// message is flagged, not just the one copied.
    				cr.update(VVMContent.Attachment.CONTENT_URI, values, "messageKey=?" , new String[] { String.valueOf(id) });
    			
    				// Null MIME types and a null callback leave type detection to the scanner, and
    				// the call does not wait for the scan to finish.
    				MediaScannerConnection.scanFile(context, new String[] { destFile.getPath() }, null, null);
    			
    			} catch (FileNotFoundException e) {
    				Log.e("VVMActivity Proto", e.toString(), e);
    			} catch (IOException e) {
    				Log.e("VVMActivity Proto", e.toString(), e);
    			} finally {
    				// Each stream and channel is closed in its own try, so a failing close does
    				// not stop the later ones.
    				if (fIn != null)
    					try {
    						fIn.close();
    					} catch (IOException e) {
    						Log.e("VVMActivity Proto", e.toString(), e);
    					}
    				if (fOut != null)
    					try {
    						fOut.close();
    					} catch (IOException e) {
    						Log.e("VVMActivity Proto", e.toString(), e);
    					}
    				if (source != null)
    					try {
    						source.close();
    					} catch (IOException e) {
    						Log.e("VVMActivity Proto", e.toString(), e);
    					}
    				if (destination != null)
    					try {
    						destination.close();
    					} catch (IOException e) {
    						Log.e("VVMActivity Proto", e.toString(), e);
    					}
    			}
		}
    	// This close covers both the copied path and the no-row path.
    	if (attachCur != null)
			attachCur.close();
    	return destFile;
    }
    
// -- for export Voicemail
    
    public VVMService() {
        super("VVMService");
        // If the process dies before onHandleIntent returns, the system restarts the service and
        // redelivers the intent instead of dropping it.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();

        final Context context = getApplicationContext();

        // An intent with no action is ignored before the controller singleton is fetched.
        if (null == action)
            return;

        ImapController ic = ImapController.getInstance(context);

        if (action.equals(ACTION_SYNC_MAILBOX)) {
            // The current wall-clock time is passed as the sync reference time.
            ic.checkVoiceMail(System.currentTimeMillis(), null);
        } else if (action.equals(ACTION_SYNC_SERVER_PREFS)) {
            ic.updatePrefsFromServer(context, VVM.getAccountInfo(context));
        } else if (action.equals(ACTION_DELETE_MESSAGE)) {
            // -1 is the default when the extra is missing, so such requests never reach the
            // controller.
            long id = intent.getLongExtra(EXTRA_MESSAGE_ID, -1);
            if (id != -1)
                ic.deleteMessage(id);
        } else if (action.equals(ACTION_DELETE_MESSAGES)) {
            // A single long stored under this key would come back null here, and the request would
            // be ignored.
            long[] ids = intent.getLongArrayExtra(EXTRA_MESSAGE_ID);
            if (ids != null)
                ic.deleteMessages(ids);
        } else if (action.equals(ACTION_MARK_MESSAGE_READ)) {
            long id = intent.getLongExtra(EXTRA_MESSAGE_ID, -1);
            // Read and unread share one controller call, with the flag choosing the state.
            if (id != -1)
                ic.setMessageRead(id, true);
        } else if (action.equals(ACTION_MARK_MESSAGE_UNREAD)) {
            long id = intent.getLongExtra(EXTRA_MESSAGE_ID, -1);
            if (id != -1)
                ic.setMessageRead(id, false);
        } else if (action.equals(ACTION_SAVE_MESSAGE)) {
            // Save follows the same -1 guard as the other single-id actions.
            long id = intent.getLongExtra(EXTRA_MESSAGE_ID, -1);
            if (id != -1)
                ic.saveMessage(id);
        }

    }
}
