/*
 * Resolves a phone number to contact data through the Contacts provider and prepares contact
 * photos for display. Each lookup URI-encodes the number into a filter URI, queries one column,
 * reads only the first row and closes its cursor, returning null, -1 or 0 when nothing matches.
 * getContactId supplies the id that getContactCityState uses to read a postal address row. The
 * photo methods resolve a contact id, open its photo stream, and then either return the photo URI
 * or decode the stream and pass it to getRoundedBitmap for a circular image.
 */
package com.samsung.attvvm.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class ContactUtils {

    /**
     * Log tag used only when closing a photo stream throws.
     */
    static String TAG = "VVM - ContactUtils";

    /**
     * Returns the display name of the first contact matching contact_number, or null when the
     * provider gives no cursor or no row. The number is URI-encoded because it becomes a path
     * segment of the filter URI.
     */
    public static String getContactName(ContentResolver cr, String contact_number) {
        String name = null;
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(contact_number));

        Cursor cursor = cr.query(uri, new String[]{PhoneLookup.DISPLAY_NAME}, null, null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
            }
            cursor.close();
        }
        return name;
    }

    /**
     * Returns the Phone.TYPE of the first matching phone row, or -1 when nothing matches; the
     * value is the kind of type that getTypeLabelResource turns into a label.
     */
    public static int getContactNumberType(ContentResolver cr, String contact_number) {
        int numberType = -1;
        Uri uri = Uri.withAppendedPath(CommonDataKinds.Phone.CONTENT_FILTER_URI,
                Uri.encode(contact_number));

        Cursor cursor = cr.query(uri, new String[]{CommonDataKinds.Phone.TYPE}, null,
                null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                numberType = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Phone.TYPE));
            }
            cursor.close();
        }
        return numberType;
    }

    /**
     * Returns the contact lookup key from the first matching phone row, or null when there is no
     * match.
     */
    public static String getContactLookupKey(ContentResolver cr, String contact_number) {
        String lookupKey = null;
        Uri uri = Uri.withAppendedPath(CommonDataKinds.Phone.CONTENT_FILTER_URI,
                Uri.encode(contact_number));

        Cursor cursor = cr.query(uri, new String[]{CommonDataKinds.Phone.LOOKUP_KEY}, null, null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                lookupKey = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.LOOKUP_KEY));
            }
            cursor.close();
        }
        return lookupKey;
    }

    /**
     * Builds a one-line location from the first postal address of the contact that owns
     * contact_number. The id from getContactId is concatenated into the selection, while the MIME
     * type is bound as a parameter so only StructuredPostal rows match. Returns null when there is
     * no cursor or no row.
     */
    public static String getContactCityState(ContentResolver cr, String contact_number) {
        String location = null;
        long contactId = getContactId(cr, contact_number);
        String whereAddress = ContactsContract.Data.CONTACT_ID + "="
                + contactId + " AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] StrAddrParams = new String[]{
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
        };

        Cursor cursorAddr = cr.query(ContactsContract.Data.CONTENT_URI,
                null, whereAddress,
                StrAddrParams, null);

        if (cursorAddr == null) {
            return null;
        }
        if (cursorAddr.moveToFirst()) {
            String city = cursorAddr.getString(cursorAddr.getColumnIndex(StructuredPostal.CITY));
            String state = cursorAddr.getString(cursorAddr.getColumnIndex(StructuredPostal.REGION));
            // Missing parts become empty strings so the join never prints "null": city Springfield
            // with region IL gives "Springfield, IL", and Springfield with no region gives
            // "Springfield".
            if (city == null) {
                city = "";
            }
            if (state == null) {
                state = "";
            }

            // When both parts are empty the result is an empty string rather than null.
            if (!city.isEmpty() && !state.isEmpty()) {
                location = city + ", " + state;
            } else {
                location = city + state;
            }

        }

        if (cursorAddr != null) {
            cursorAddr.close();
        }
        return location;
    }

    /**
     * For TYPE_CUSTOM the user-entered LABEL is read from the cursor's current row, so the cursor
     * must already be positioned on that phone row. Any other type, or a custom type with a null
     * cursor, uses the platform string resource for the type.
     */
    public static String getTypeLabelResource(Context ctx, final int type, Cursor cursor) {
        String cqString = "";
        if (type == CommonDataKinds.Phone.TYPE_CUSTOM && cursor != null) {
            cqString = cursor.getString(cursor
                    .getColumnIndex(CommonDataKinds.Phone.LABEL));
        } else {
            cqString = ctx.getString(CommonDataKinds.Phone.getTypeLabelResource(type));
        }
        return cqString;
    }

    /**
     * Returns the _ID of the first contact matching contact_number, or 0 when the query gives no
     * cursor or no rows.
     */
    public static long getContactId(ContentResolver cr, String contact_number) {
        Uri uri = PhoneLookup.CONTENT_FILTER_URI;
        uri = Uri.withAppendedPath(uri, Uri.encode(contact_number));
        long id = 0;
        if (uri == null) {
            return id;
        }

        Cursor cursor = cr.query(uri, new String[]{BaseColumns._ID},
                null, null, null);

        try {
            if (cursor == null) {
                return id;
            }
            // An empty cursor is closed and nulled here so the finally block does not close it a
            // second time.
            if (cursor.getCount() == 0) {
                if (!cursor.isClosed()) {
                    cursor.close();
                    cursor = null;
                }
                return id;
            }
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }

    /**
     * Returns the photo URI of the first contact matching contact_number, or null when there is no
     * match or no photo. The photo stream, with high resolution preferred, is opened only to test
     * that a photo exists and is closed in the finally block together with the cursor.
     */
    public static android.net.Uri getContactPhotoUri(ContentResolver cr, String contact_number) {
        InputStream inputStream = null;
        Cursor cursor = null;
        try {
            Uri uri = PhoneLookup.CONTENT_FILTER_URI;
            uri = Uri.withAppendedPath(uri, Uri.encode(contact_number));
            if (uri == null) {
                return null;
            }

            cursor = cr.query(uri, new String[]{PhoneLookup._ID},
                    null, null, null);

            if (cursor == null) {
                return null;
            }
            if (cursor.getCount() == 0) {
                if (!cursor.isClosed()) {
                    cursor.close();
                    cursor = null;
                }
                return null;
            }

            // -1 marks that moveToFirst failed, so no contact URI is built without a real id.
            long contactId = -1;
            if (cursor.moveToFirst()) {
                contactId = cursor.getLong(0);
            }

            if (contactId == -1)
                return null;

            Uri contactUri = ContentUris.withAppendedId(
                    Contacts.CONTENT_URI, contactId);

            inputStream = Contacts
                    .openContactPhotoInputStream(cr, contactUri, true);
            if (inputStream == null)
                return null;

            return Uri.withAppendedPath(contactUri,
                    Contacts.Photo.CONTENT_DIRECTORY);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                Log.e(TAG, "getContactPhotoUri : Exception While closing inputStream");
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same photo check as the number-based overload, but starting from a known contact id, so no
     * lookup query is needed.
     */
    public static Uri getContactPhotoUri(ContentResolver cr, long contactId) {
        InputStream inputStream = null;
        try {
            Uri contactUri = ContentUris.withAppendedId(
                    Contacts.CONTENT_URI, contactId);

            inputStream = Contacts
                    .openContactPhotoInputStream(cr, contactUri, true);
            if (inputStream == null)
                return null;

            return Uri.withAppendedPath(contactUri,
                    Contacts.Photo.CONTENT_DIRECTORY);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                Log.e(TAG, "getContactPhotoUri : Exception While closing inputStream");
            }
        }
    }

    /**
     * Decodes the contact's photo and returns it clipped to a circle by getRoundedBitmap, or null
     * when the contact has no photo stream.
     */
    public static Bitmap getContactPhotoBitmap(ContentResolver cr, long contactId) {
        InputStream inputStream = null;
        try {
            Uri contactUri = ContentUris.withAppendedId(
                    Contacts.CONTENT_URI, contactId);

            inputStream = Contacts
                    .openContactPhotoInputStream(cr, contactUri);
            if (inputStream == null)
                return null;

            Bitmap b = BitmapFactory.decodeStream(inputStream);
            Bitmap roundB = getRoundedBitmap(b, -1);
            return roundB;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                Log.e(TAG, "getContactPhotoBitmap : Exception While closing inputStream");
            }
        }
    }

    /**
     * Draws an opaque oval filling the bitmap bounds, then draws srcBmp with SRC_ATOP so the
     * source appears only where the oval already has pixels, leaving transparent corners; a
     * non-square input gives an ellipse. With nBgColor -1 the oval keeps the default Paint colour;
     * any other value colours the oval, which shows through only where srcBmp is transparent.
     */
    public static Bitmap getRoundedBitmap(Bitmap srcBmp, int nBgColor) {
        // ARGB_8888 keeps an alpha channel so the area outside the oval stays transparent.
        Bitmap destBmp = Bitmap.createBitmap(srcBmp.getWidth(), srcBmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(destBmp);

        Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, srcBmp.getWidth(), srcBmp.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        if (nBgColor != -1) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(nBgColor);
        }
        canvas.drawOval(rectF, paint);
        Paint nPaint = new Paint();
        nPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        // A null source rect draws all of srcBmp into rect, which has the same size, so no scaling
        // occurs.
        canvas.drawBitmap(srcBmp, null, rect, nPaint);
        return destBmp;
    }

    /**
     * Combines the number lookup used by getContactPhotoUri with the decode-and-round steps of the
     * id-based getContactPhotoBitmap, returning null when no contact or photo is found.
     */
    public static Bitmap getContactPhotoBitmap(ContentResolver cr, String contact_number) {
        InputStream inputStream = null;
        Cursor cursor = null;
        try {
            Uri uri = PhoneLookup.CONTENT_FILTER_URI;
            uri = Uri.withAppendedPath(uri, Uri.encode(contact_number));
            if (uri == null) {
                return null;
            }

            cursor = cr.query(uri, new String[]{PhoneLookup._ID},
                    null, null, null);

            if (cursor == null) {
                return null;
            }
            if (cursor.getCount() == 0) {
                if (!cursor.isClosed()) {
                    cursor.close();
                    cursor = null;
                }
                return null;
            }

            long contactId = -1;
            if (cursor.moveToFirst()) {
                contactId = cursor.getLong(0);
            }

            if (contactId == -1)
                return null;

            Uri contactUri = ContentUris.withAppendedId(
                    Contacts.CONTENT_URI, contactId);

            inputStream = Contacts
                    .openContactPhotoInputStream(cr, contactUri);
            if (inputStream == null)
                return null;

            Bitmap b = BitmapFactory.decodeStream(inputStream);
            Bitmap roundB = getRoundedBitmap(b, -1);
            return roundB;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                Log.e(TAG, "getContactPhotoBitmap : Exception While closing inputStream");
            }
        }
    }

    /**
     * Center-crops a non-square bitmap to a square whose side is the shorter dimension: for
     * 300x400, dim is 300, left is 0 and top is (400 - 300) / 2 = 50. A null input returns null.
     */
    public static Bitmap getSquareBitmap(Bitmap srcBmp) {
        int dim;
        Bitmap destBmp;
        if (srcBmp == null) {
            return null;
        }
        if (srcBmp.getWidth() != srcBmp.getHeight()) {
            int left = 0;
            int top = 0;
            if (srcBmp.getHeight() > srcBmp.getWidth()) {
                dim = srcBmp.getWidth();
                left = 0;
                top = (srcBmp.getHeight() - dim) / 2;
            } else {
                dim = srcBmp.getHeight();
                left = (srcBmp.getWidth() - dim) / 2;
                top = 0;
            }
            // Cuts out the dim-by-dim region starting at (left, top).
            destBmp = Bitmap.createBitmap(srcBmp, left, top, dim, dim);
            return destBmp;
        } else {
            return null;
        }
    }
}
