/*
 * Stores voicemail audio attachments as files named by attachment id in a directory next to the
 * app's databases, and keeps the matching attachment rows in the content provider in step with
 * those files. During sync, updateAttachments is the entry point. It passes the first part to
 * addOneAttachment, which reuses a stored row with the same name, MIME type, Content-ID and
 * location, or saves a new one. saveAttachmentBody then writes the bytes and records the size and
 * file Uri, first joining the first two parts into one audio stream when the message has more than
 * one. Other helpers infer MIME types, delete attachment files per message or mailbox, and copy an
 * attachment to the public Downloads folder.
 */
package com.samsung.attvvm.utils;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.samsung.attvvm.exception.MessagingException;
import com.samsung.attvvm.messaging.MimeUtility;
import com.samsung.attvvm.messaging.Part;
import com.samsung.attvvm.provider.VVMContent;
import com.samsung.attvvm.ui.NotificationController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

public class AttachmentUtilities {
    private final static boolean DEBUG_ATTACHMENTS = false;

    private static final String ATTACHMENT_CONTENT_DIR_NAME = "vvm_content";
    private static final String ATTACHMENT_CONTENT_EXT_NAME = ".amr";

    private static final String VVM_BROADCAST_ACTION = "com.sec.vvm.action.NEW_VVM_RECEIVED";

    private static final int AUDIO_HEADER_LENGTH = 6;

    /**
     * @param contentId the attachment's id
     * @return Uri pointing to the attachment
     */
    public static Uri getAttachmentUri(Context context, long contentId) {
        // The result is a file Uri built from getAttachmentFilename, so it names the local file
        // whether or not that file exists yet.
        return Uri.fromFile(getAttachmentFilename(context, contentId));
    }

    /**
     * Helper to convert unknown mime types to specific types
     *
     * @param fileName the filename guess from
     * @param contentType the server-supplied MIME type
     * @return a likely correct MIME type
     */
    public static String inferMimeType(final String fileName, final String contentType) {
        String resultType = contentType;
        String fileExtension = getFilenameExtension(fileName);
        boolean isTextPlain = "text/plain".equalsIgnoreCase(contentType);

        // An .eml extension wins over any server type, even a specific one.
        if ("eml".equals(fileExtension)) {
            resultType = "message/rfc822";
        } else if (isTextPlain || "application/octet-stream".equalsIgnoreCase(contentType)
                || TextUtils.isEmpty(contentType)) {
            // Only a generic or missing server type is replaced. A known extension gives its
            // MimeTypeMap type, and an unknown one gives application/<ext> unless the server said
            // text/plain, which is then kept. Example: "memo.xyz" with application/octet-stream
            // becomes application/xyz, but with text/plain it stays text/plain.
            if (!TextUtils.isEmpty(fileExtension)) {
                String extensionType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                if (!TextUtils.isEmpty(extensionType)) {
                    resultType = extensionType;
                } else if (!isTextPlain) {
                    resultType = "application/" + fileExtension;
                }
            } else {
                // With no extension the guess is dropped, so the fallback below picks text/plain
                // or application/octet-stream.
                resultType = null;
            }
        }

        // This fallback guarantees a non-null result, so the lowercasing below cannot fail.
        if (TextUtils.isEmpty(resultType)) {
            resultType = isTextPlain ? "text/plain" : "application/octet-stream";
        }

        return resultType.toLowerCase();
    }

    /**
     * A content Uri asks the resolver for its type. A file Uri goes through inferMimeType with an
     * empty server type, so only the extension counts. Any other scheme logs with a stack trace
     * and returns null.
     */
    public static String inferMimeTypeForUri(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            ContentResolver resolver = context.getContentResolver();
            return resolver.getType(uri);
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            String fileName = uri.getLastPathSegment();
            return inferMimeType(fileName, "");
        } else {
            Log.e("VVMActivity Proto", "Unable to determine MIME type for uri=" + uri, new Error());
            return null;
        }
    }

    /**
     * Returns the lower-case extension of a filename, or null if there is none.
     *
     * @param filename The incoming filename
     * @return the extension without the dot, or null
     */
    public static String getFilenameExtension(String filename) {
        if (!TextUtils.isEmpty(filename)) {
            int lastDot = filename.lastIndexOf('.');
            // OK to take no extension or starting with dot (e.g. a .nomedia file)
            if ((lastDot > 0) && (lastDot < filename.length() - 1)) {
                return filename.substring(lastDot + 1).toLowerCase();
            }
        }
        return null;
    }

    /**
     * @return attachment file directory
     */
    public static File getAttachmentDirectory(Context context) {
        // The path comes from getDatabasePath, so attachments live beside the app's databases.
        // saveAttachmentBody creates the directory with mkdirs before writing.
        return context.getDatabasePath("vvm_content.db_att");
    }

    /**
     * @param contentId the attachment's id
     * @return the filename for an attachment
     */
    public static File getAttachmentFilename(
            Context context, long contentId) {
        File cd = getAttachmentDirectory(context);
        // Example: id 42 gives <dir>/42.amr. Every attachment uses the .amr suffix whatever its
        // MIME type.
        return new File(cd, Long.toString(contentId) + ATTACHMENT_CONTENT_EXT_NAME);
    }

    /**
     * Delete all attachments for a message. Does NOT touch the database, however.
     */
    public static void deleteAllAttachmentFiles(Context context, long messageId) {
        Uri uri = ContentUris.withAppendedId(VVMContent.Attachment.MESSAGE_ID_URI, messageId);
        Cursor c = context.getContentResolver().query(uri, VVMContent.Attachment.ID_PROJECTION,
                null, null, null);
        try {
            // Only column 0 of ID_PROJECTION is read, as the attachment id. The result of delete
            // is ignored, so missing files are skipped quietly.
            while (c.moveToNext()) {
                long attachmentId = c.getLong(0);
                File file = getAttachmentFilename(context, attachmentId);
                file.delete();
            }
        } finally {
            c.close();
        }
    }

    /**
     * Delete all attachments for all messages in a mailbox. Does NOT touch the database, however.
     */
    public static void deleteAllMailboxAttachmentFiles(Context context, long mailboxId) {
        // Find all messages in the mailbox
        Cursor c = context.getContentResolver().query(VVMContent.Message.CONTENT_URI,
                VVMContent.Message.ID_COLUMN_PROJECTION,
                "mailboxKey=?",
                new String[] {
                        Long.toString(mailboxId)
                }, null);
        try {
            while (c.moveToNext()) {
                long messageId = c.getLong(0);
                // Each message is handled by deleteAllAttachmentFiles, which runs one attachment
                // query per message.
                deleteAllAttachmentFiles(context, messageId);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Copies the stream into outFile and returns the byte count from IOUtils.copy, or 0 if opening
     * or copying fails. Errors are printed, not thrown, and the caller's input stream is closed in
     * every case.
     */
    private static long copyFile(InputStream in, File outFile) {
        long size = 0;
        FileOutputStream out = null;
        try 
        {
            try {
                out = new FileOutputStream(outFile);
                size = IOUtils.copy(in, out);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (out != null) {
                        out.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // close sits outside the inner catch, so its IOException is handled by the
                    // outer catch instead.
                    if (out != null) {
                        out.close();
                    }
                }
            }
        } catch (IOException ioe1) {
            ioe1.printStackTrace();
        }
        return size;
    }

    /**
     * Copies an attachment into the public Downloads folder under a unique name, registers it with
     * DownloadManager as a completed download, and writes the resulting size and download Uri to
     * the attachment's row.
     */
    public static void exportAttachment(Context context, InputStream in,
                                        VVMContent.Attachment attachment)
    {

        String name = null;
        long size = 0;
        String attachmentUri = null;
        // The row updated at the end is the attachment's own row.
        Uri contentUri = ContentUris.withAppendedId(VVMContent.Attachment.CONTENT_URI, attachment.mId);
        ContentValues cv = new ContentValues();
        try {
            // Missing external storage jumps straight to the catch, leaving cv empty.
            if (!Utility.isExternalStorageMounted()) {
                Log.w("VVMActivity Proto", "Trying to save an attachment without external storage?");
                throw new IOException();
            }

            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            downloads.mkdirs();
            // Only the last path element of the stored name is used, so directory parts in
            // mFileName are dropped.
            String fileName = attachment.mFileName != null
                    ? new File(attachment.mFileName).getName() : null;
            File file = Utility.createUniqueFile(downloads, fileName);
            if (file != null) {
                // As a second guard, the new file's canonical parent must equal the canonical
                // Downloads directory, or nothing is copied and cv stays empty.
                File parent = file.getCanonicalFile().getParentFile();
                if (parent == null || !parent.equals(downloads.getCanonicalFile())) {
                    Log.w("VVMActivity Proto", "Attachment name resolves outside the download directory");
                    throw new IOException();
                }
                size = copyFile(in, file);
            }
            if (file != null) {
                name = file.getAbsolutePath();
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                if (dm != null) {
                    // The third argument keeps the file out of the media scanner, and the last one
                    // makes the system show the completed download.
                    long id = dm.addCompletedDownload(
                            attachment.mFileName
                            , attachment.mFileName
                            , false, attachment.mMimeType, name, size,
                            true);
                    if (dm.getUriForDownloadedFile(id) != null) {
                        attachmentUri = dm.getUriForDownloadedFile(id).toString();
                    }
                }
            }
            // If no file was created, size stays 0 and contentUri stays null.
            cv.put("size", size);
            cv.put("contentUri", attachmentUri);
        } catch (IOException ioe) {
            Log.e("VVMActivity Proto", ioe.toString(), ioe);
        }

        // The update runs even after a failure, with whatever cv holds at that point.
        context.getContentResolver().update(contentUri, cv, null, null);
    }

    /**
     * Clears the message's attachment, then stores a single attachment built from the first part's
     * headers. With more than one part, the list is passed on so the saved body is the merge of
     * the first two. parts must not be empty, or get(0) throws.
     */
    public static void updateAttachments(Context context, VVMContent.Message localMessage, ArrayList<Part> parts)
            throws MessagingException, IOException {
        localMessage.mAttachment = null;

        if (parts.size() > 1) {
            addOneAttachment(context, localMessage, parts.get(0), parts);
        } else {
            addOneAttachment(context, localMessage, parts.get(0), null);
        }
    }

    /**
     * Reads both bodies fully into memory and returns one stream holding the first body followed
     * by the second minus its first AUDIO_HEADER_LENGTH bytes. Example: bodies of 100 and 50 bytes
     * give 144 bytes. Parts after the second are ignored, and the result is null if either stream
     * is null or reading fails.
     */
    private static InputStream MergeAudioFiles(ArrayList<Part> parts) {
        InputStream input1 = null, input2 = null, output = null;
        byte[] inputData, output2Data = null;
        try {
            input1 = parts.get(0).getBody().getInputStream();
            input2 = parts.get(1).getBody().getInputStream();

            if (input1 != null && input2 != null) {
                inputData = IOUtils.toByteArray(input1);
                output2Data = IOUtils.toByteArray(input2);

                // The second file's audio header is dropped so the result stays one stream
                byte[] outputData = new byte[inputData.length + output2Data.length
                        - AUDIO_HEADER_LENGTH];
                System.arraycopy(inputData, 0, outputData, 0,
                        inputData.length);
                System.arraycopy(output2Data, AUDIO_HEADER_LENGTH, outputData,
                        inputData.length, output2Data.length
                                -AUDIO_HEADER_LENGTH);
                output = new ByteArrayInputStream(outputData);
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(input1);
            IOUtils.closeQuietly(input2);
        }
        return output;
    }

    private static void addOneAttachment(Context context, VVMContent.Message localMessage, Part part, ArrayList<Part> parts)
            throws MessagingException, IOException {
        VVMContent.Attachment attachment = new VVMContent.Attachment();
        String contentType = MimeUtility.unfoldAndDecode(part.getContentType());
        // The name comes from the Content-Type "name" parameter, or from the Content-Disposition
        // "filename" parameter when that is missing.
        String name = MimeUtility.getHeaderParameter(contentType, "name");
        if (name == null) {
            String contentDisposition = MimeUtility.unfoldAndDecode(part.getDisposition());
            name = MimeUtility.getHeaderParameter(contentDisposition, "filename");
        }

        long size = 0;
        String contentDisposition = part.getDisposition();
        if (contentDisposition != null) {
            // The size is taken from the disposition's "size" parameter. A non-numeric value
            // throws NumberFormatException out of this method.
            String s = MimeUtility.getHeaderParameter(contentDisposition, "size");
            if (s != null) {
                size = Long.parseLong(s);
            }
        }

        Log.d("SpeechToTextService","message id :" + localMessage.mId);
        // Only the first value of this header is kept as the attachment's location.
        String[] pbBufferContentLocGroup = part.getHeader("X-Android-Attachment-StoreData");
        String pbBufferContentLoc = null;
        if(pbBufferContentLocGroup != null) {
            pbBufferContentLoc = pbBufferContentLocGroup[0];
        }

        attachment.mFileName = name;
        attachment.mMimeType = part.getMimeType();
        attachment.mSize = size;
        attachment.mContentId = part.getContentId();
        attachment.mContentUri = null;
        attachment.mMessageKey = localMessage.mId;
        attachment.mLocation = pbBufferContentLoc;
        attachment.mEncoding = "B";

        boolean found = false;
        Uri attachmentUri
                = ContentUris.withAppendedId(VVMContent.Attachment.MESSAGE_ID_URI, localMessage.mId);
        Cursor c = context.getContentResolver().query(attachmentUri,
                VVMContent.Attachment.CONTENT_PROJECTION, null, null, null);
        try {

            // A stored row for this message matches only when all four fields agree, with null
            // counted as empty. The first match lends its id, so the body overwrites that row's
            // file instead of adding a row.
            while (c.moveToNext()) {
                VVMContent.Attachment localAttachment = new VVMContent.Attachment();
                localAttachment.restore(c);
                if (stringNotEqual(localAttachment.mFileName, attachment.mFileName)) {
                    continue;
                }
                if (stringNotEqual(localAttachment.mMimeType, attachment.mMimeType)) {
                    continue;
                }
                if (stringNotEqual(localAttachment.mContentId, attachment.mContentId)) {
                    continue;
                }
                if (stringNotEqual(localAttachment.mLocation, attachment.mLocation)) {
                    continue;
                }

                attachment.mId = localAttachment.mId;
                found = true;
                break;
            }
        } finally {
            c.close();
        }

        // A new row is saved only when nothing matched. saveAttachmentBody then names the file
        // after attachment.mId.
        if (!found) {
            attachment.save(context);
        }

        saveAttachmentBody(context, part, attachment, parts);

        localMessage.mAttachment = attachment;
        localMessage.mFlagAttachment = true;

    }

    /**
     * Writes the body, or the merged first two parts when parts is non-null, to the id-named file.
     * It then updates the row's contentId, size, downloadedSize and contentUri. It returns early
     * without touching anything when the part has no body.
     */
    public static void saveAttachmentBody(Context context, Part part, VVMContent.Attachment attachment, ArrayList<Part> parts)
            throws MessagingException {

        if (part.getBody() == null) {
            return;
        }
        NotificationController.register(context);

        long attachmentId = attachment.mId;
        FileOutputStream out = null;
        long copySize = 0;

        InputStream in = null;
        // A merge that fails returns null. The file is then still created but left empty, and the
        // size recorded is 0.
        if (parts != null) {
            in = MergeAudioFiles(parts);
        } else {
            in = part.getBody().getInputStream();
        }

        File saveIn = getAttachmentDirectory(context);
        if (!saveIn.exists()) {
            saveIn.mkdirs();
        }
        File outFile = getAttachmentFilename(context, attachmentId);

        try {
            outFile.createNewFile();
            out = new FileOutputStream(outFile);
            if (in != null) {
                copySize = IOUtils.copy(in, out);
            }
        } catch (IOException ioe1) {
            ioe1.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The row is updated even when writing failed, using the bytes actually copied, which may
        // be 0.
        String contentUriString = getAttachmentUri(context, attachmentId).toString();
        attachment.mSize = copySize;
        attachment.mContentUri = contentUriString;

        ContentValues cv = new ContentValues();
        // contentId keeps the MIME Content-ID, which addOneAttachment matches on the next sync.
        cv.put("contentId", attachment.mContentId);
        cv.put("size", copySize);
        cv.put("downloadedSize", copySize);
        cv.put("contentUri", contentUriString);
        Uri uri = ContentUris.withAppendedId(VVMContent.Attachment.CONTENT_URI, attachmentId);
        context.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Sends VVM_BROADCAST_ACTION with no extras and no receiver permission.
     */
    public static void sendBroadcastToOthers(Context context) {
        final Intent intent = new Intent();
        intent.setAction(VVM_BROADCAST_ACTION);
        context.sendBroadcast(intent,null);
    }

    /**
     * Treats null as empty, so (null, null) and (null, "") both count as equal.
     */
    private static boolean stringNotEqual(String a, String b) {
        if (a == null && b == null) {
            return false;
        }
        if (a == null) {
            a = "";
        }
        if (b == null) {
            b = "";
        }
        return !a.equals(b);
    }
}
