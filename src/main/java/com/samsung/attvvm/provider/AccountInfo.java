/*
 * Holds the single account record: server host, port, version, token, password, phone number,
 * status and an authenticated flag. restore reads it from a cursor in CONTENT_PROJECTION order,
 * and toContentValues turns it back into column values. On each write to the database or a Parcel,
 * the password is XOR-scrambled with a key built from the phone number and then Base64-encoded;
 * each read reverses this. mNumber must therefore be set before the password is written or read.
 * setAccountInfoFromString fills fields from a host?query string, and the status codes drive
 * isVVMCapable and isInitialized.
 */
package com.samsung.attvvm.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.samsung.attvvm.VVM;
import com.samsung.attvvm.exception.ProviderUnavailableException;
import com.samsung.attvvm.utils.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

import org.apache.james.mime4j.decoder.DecoderUtil;

public final class AccountInfo extends VVMContent implements VVMContent.AccountInfoColumns, Parcelable {
    public static final String TABLE_NAME = "AccountInfo";

    public static final Uri CONTENT_URI = Uri.parse(VVMContent.CONTENT_URI + "/accountinfo");

    /**
     * Column indexes into CONTENT_PROJECTION; restore depends on them matching the array order, so
     * change both together.
     */
    public static final int CONTENT_ID_COLUMN = 0;
    public static final int CONTENT_HOST_COLUMN = 1;
    public static final int CONTENT_VERSION_COLUMN = 2;
    public static final int CONTENT_PORT_COLUMN = 3;
    public static final int CONTENT_TOKEN_COLUMN = 4;
    public static final int CONTENT_STATUS_COLUMN = 5;
    public static final int CONTENT_PASSWORD_COLUMN = 6;
    public static final int CONTENT_NUMBER_COLUMN = 7;
    public static final int CONTENT_USER_AUTHENTICATED_COLUMN = 8;

    public static final String[] CONTENT_PROJECTION = new String[] { "_id", "host",
        "version", "port", "token", "status", "password", "number", "user_authenticated" };

    public int mServerVersion;
    public String mHost;
    public int mPort;
    public String mToken;
    public String mPassword;
    public long mNumber;
    // mStatus can have the following values
    // [UI] = Uninitialized
    // [U] = Unknown
    // [C] = Created
    // [R] = Reset
    // [D] = Deactivated
    // [I] = Initialized
    // [N] = Not found
    public String mStatus = "UI";
    /**
     * mStatus may also hold any other string set through setStatus or the S query parameter;
     * isVVMCapable treats such unlisted values as capable.
     */
    public static final String UNINITIALIZED = "UI";
    public static final String CREATED = "C";
    public static final String RESET = "R";
    public static final String DEACTIVATED = "D";
    public static final String INITIALIZED = "I";
    public static final String UNKNOWN = "U";
    public static final String NOTFOUND = "N";

    /**
     * Kept as an int (1 or 0) because the database and Parcel both carry it as an integer;
     * isUserAuthenticated treats any value other than 1 as false.
     */
    private int mUserAuthenticated;

    // Constants related to authentication
    private static final String KEY_TO_ENCRYPT_V23 = "ENCRYPTION_KEY_PLACEHOLDER";

    AccountInfo() {
        mBaseUri = CONTENT_URI;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; mNumber comes before the
     * password because decrypt derives its key from it.
     */
    public AccountInfo(Parcel in) {
        mBaseUri = CONTENT_URI;
        mId = in.readLong();
        mNumber = in.readLong();
        mHost = in.readString();
        mPort = in.readInt();
        mServerVersion = in.readInt();
        mToken = in.readString();
        mPassword = decrypt(in.readString(), String.valueOf(mNumber));
        mStatus = in.readString();
        mUserAuthenticated = in.readInt();
    }

    /**
     * When there is just one AccountInfo record, call this to retrieve it. The record is looked up
     * with an ID of 1.
     */
    public static AccountInfo getAccountInfo(Context context) {
        AccountInfo ai;
        try {
            // Row 1 is the only record. A provider failure is treated like a missing row, so
            // callers always get a non-null object, possibly a fresh one with status UI and no
            // stored id.
            ai = restoreContentWithId(context, AccountInfo.class, CONTENT_URI,
                    CONTENT_PROJECTION, 1L);
        } catch (ProviderUnavailableException e) {
            e.printStackTrace();
            ai = null;
        }
        if (ai == null) {
            ai = new AccountInfo();
        }
        return ai;
    }

    @Override
    public Uri save(Context context) {
        // New records are inserted by the superclass; existing ones are updated in place, and the
        // URI is returned only when exactly one row changed, otherwise null.
        if (!isSaved()) {
            return super.save(context);
        }
        if (update(context, toContentValues()) == 1) {
            return getUri();
        } else {
            return null;
        }
    }

    @Override
    public void restore(Cursor cursor) {
        mBaseUri = CONTENT_URI;
        mId = cursor.getLong(CONTENT_ID_COLUMN);
        mServerVersion = cursor.getInt(CONTENT_VERSION_COLUMN);
        mHost = cursor.getString(CONTENT_HOST_COLUMN);
        mPort = cursor.getInt(CONTENT_PORT_COLUMN);
        mStatus = cursor.getString(CONTENT_STATUS_COLUMN);
        mToken = cursor.getString(CONTENT_TOKEN_COLUMN);
        mNumber = cursor.getLong(CONTENT_NUMBER_COLUMN);
        // The number must already be restored, since it keys decrypt; a null password column
        // yields a null mPassword.
        mPassword = decrypt(cursor.getString(CONTENT_PASSWORD_COLUMN), String.valueOf(mNumber));
        mUserAuthenticated = cursor.getInt(CONTENT_USER_AUTHENTICATED_COLUMN);
    }

    @Override
    public ContentValues toContentValues() {
        // The id is not included, so an update relies on the row URI; a null mPassword is stored
        // as null, otherwise only the scrambled form is stored.
        ContentValues values = new ContentValues();
        values.put("version", mServerVersion);
        values.put("host", mHost);
        values.put("port", mPort);
        values.put("status", mStatus);
        values.put("token", mToken);
        values.put("number", mNumber);
        values.put("password", encrypt(mPassword, String.valueOf(mNumber)));
        values.put("user_authenticated", mUserAuthenticated);
        return values;
    }

    public boolean isUserAuthenticated() {
        return mUserAuthenticated == 1;
    }

    public void setUserAuthenticated(boolean authenticated) {
        mUserAuthenticated = (authenticated) ? 1 : 0;
    }

    public boolean isInitialized() {
        if (mStatus.equals(UNINITIALIZED) || mStatus.equals(CREATED) || !isVVMCapable()) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isVVMCapable() {
        if (mStatus.equals(UNKNOWN) || mStatus.equals(DEACTIVATED) || mStatus.equals(NOTFOUND)) {
            return false;
        } else {
            return true;
        }
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String[] getLogin() {
        // Returns null only when both parts are null; otherwise a missing part becomes an empty
        // string and the token is trimmed, e.g. token " ab " with no password gives {"ab", ""}.
        if (mToken != null || mPassword != null) {
            String token = "";
            String password = "";
            if (mToken != null)
                token = mToken.trim();
            if (mPassword != null)
                password = mPassword;
            return new String[] { token, password };
        } else {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        // Order must match the Parcel constructor; the password crosses the Parcel only in
        // scrambled form.
        dest.writeLong(mId);
        dest.writeLong(mNumber);
        dest.writeString(mHost);
        dest.writeInt(mPort);
        dest.writeInt(mServerVersion);
        dest.writeString(mToken);
        dest.writeString(encrypt(mPassword, String.valueOf(mNumber)));
        dest.writeString(mStatus);
        dest.writeInt(mUserAuthenticated);
    }

    public static final Parcelable.Creator<AccountInfo> CREATOR =
            new Parcelable.Creator<AccountInfo>() {

                public AccountInfo createFromParcel(Parcel in) {
                    return new AccountInfo(in);
                }

                public AccountInfo[] newArray(int size) {
                    return new AccountInfo[size];
                }
            };

    public boolean equals(Object object) {
        if (!(object instanceof AccountInfo)) {
            return false;
        }

        AccountInfo accountInfo = (AccountInfo)object;
        // Compares every stored field except mId, so two records with different ids but the same
        // data are equal; passwords are compared in plain form.
        if (mPort != accountInfo.mPort ||
            mNumber != accountInfo.mNumber ||
            mServerVersion != accountInfo.mServerVersion ||
            mUserAuthenticated != accountInfo.mUserAuthenticated ||
            !Utility.areStringsEqual(mHost, accountInfo.mHost) ||
            !Utility.areStringsEqual(mToken, accountInfo.mToken) ||
            !Utility.areStringsEqual(mPassword, accountInfo.mPassword) ||
            !Utility.areStringsEqual(mStatus, accountInfo.mStatus)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Uses only password, token and number, which equal objects share. E.g. null password and
        // token give (29 << 8) + (int) mNumber = 7424 + (int) mNumber.
        int result = 29 + (null == mPassword ? 0 : mPassword.hashCode());
        if (mToken != null) {
            result = result + (mToken.hashCode() << 8);
        }
        return (result << 8) + (int) mNumber;
    }

    /*
     * Initialize an account info object from a string of the form host?query, where the query
     * parameters carry version, port, status, number, token and encrypted password.
     */
    public static void setAccountInfoFromString(AccountInfo ai, String str)
            throws URISyntaxException {
        // Adding a scheme lets Uri.parse treat the text before ? as the host and the rest as query
        // parameters, e.g. "srv?v=2" gives host srv and version 2.
        str = "sms://" + str;
        if (VVM.DEBUG) {
            Log.d("AccountInfo ", "setAccountInfoFromString");
        }
        Uri uri = Uri.parse(str);
        String version = uri.getQueryParameter("v");
        String host = uri.getHost();
        String server_port = uri.getQueryParameter("i");
        String vvm_status = uri.getQueryParameter("S");
        String number = uri.getQueryParameter("m");
        String token = uri.getQueryParameter("t");
        String epass = uri.getQueryParameter("P");
        // Only non-empty parameters overwrite fields, so absent ones keep their previous values.
        if (!TextUtils.isEmpty(host))
            ai.mHost = host;
        if (!TextUtils.isEmpty(version))
            ai.mServerVersion = Integer.parseInt(version);
        if (!TextUtils.isEmpty(server_port)) {
            // The port is the text after the first slash, e.g. i=x/143 gives 143. A value without
            // a slash throws ArrayIndexOutOfBoundsException, and a non-numeric one throws
            // NumberFormatException; neither is caught here.
            String parsed_port = server_port.split("/")[1];
            ai.mPort = Integer.parseInt(parsed_port);
        }
        if (!TextUtils.isEmpty(vvm_status)) {
            Log.d("AccountInfo", "VVM Mailbox status :" + vvm_status);
            ai.mStatus = vvm_status;
        }
        if (!TextUtils.isEmpty(number)) {
            // Keep only the digits of the phone number.
            number = number.replaceAll("[^\\d]", "");
            // Stripping keeps digits only, e.g. "+1-555-0100" becomes 15550100, and this stripped
            // string is also what decrypt uses as key material below. A value with no digits makes
            // parseLong throw.
            ai.mNumber = Long.parseLong(number);
        }
        if (!TextUtils.isEmpty(token)) {
            ai.mToken = token;
        }
        if (!TextUtils.isEmpty(epass)) {
            // If m was absent, number is null and decrypt returns null, which clears the password.
            ai.mPassword = decrypt(epass, number);
        }
    }

    /**
     * Builds the same number-derived key as encrypt, Base64-decodes the input and XORs the leading
     * bytes with that key. Returns null if either argument is null; if US-ASCII were unsupported,
     * the input would be returned unchanged.
     */
    private static String decrypt(final String encpass, final String number) {
        String decPass = encpass;
        if (decPass == null || number == null)
            return null;
        try {
            byte[] key = KEY_TO_ENCRYPT_V23.getBytes("US-ASCII");
            byte[] keynumber = number.getBytes("US-ASCII");
            // Each phone digit that differs from the fixed key byte is XORed with it and then
            // forced into the range 0x60..0x6f, e.g. an XOR result of 0x03 becomes 0x63; digits
            // beyond the fixed key's length stay as they are.
            final int limit = Math.min(keynumber.length, key.length);
            for (int i = 0; i < limit; ++i) {
                if (keynumber[i] == key[i]) {
                    continue;
                }
                keynumber[i] ^= key[i]; // xor the diff
                keynumber[i] |= 0x60;
                keynumber[i] &= 0x6f;
            }
            byte[] dec64 = DecoderUtil.decodeBase64(decPass);
            final int dec64_limit = Math.min(dec64.length, keynumber.length);
            for (int i = 0; i < dec64_limit; ++i) {
                // Bytes equal to the key byte are skipped, just as encrypt skips them, so they
                // come back unchanged; every other byte is XORed, which undoes encrypt's XOR.
                if (dec64[i] == keynumber[i])
                    continue;
                dec64[i] ^= keynumber[i];
            }
            decPass = new String(dec64, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            Log.e("VVMActivity Proto", e.toString(), e);
        }
        return decPass;
    }

    private static String encrypt(final String decryptedPass, final String number) {
        String encpass = decryptedPass;
        if (encpass == null || number == null)
            return null;
        try {
            byte[] key = KEY_TO_ENCRYPT_V23.getBytes("US-ASCII");
            byte[] keynumber = number.getBytes("US-ASCII");
            final int limit = Math.min(keynumber.length, key.length);
            for (int i = 0; i < limit; ++i) {
                if (keynumber[i] == key[i]) {
                    continue;
                }
                keynumber[i] ^= key[i]; // xor the diff
                keynumber[i] |= 0x60;
                keynumber[i] &= 0x6f;
            }
            byte[] decpass_byte = decryptedPass.getBytes("US-ASCII");
            final int kLimit = Math.min(decpass_byte.length, keynumber.length);
            // Only the first min(password length, number length) bytes are scrambled, e.g. a
            // 12-character password with a 10-digit number leaves the last 2 characters as they
            // are; Base64 then encodes the whole array.
            for (int i = 0; i < kLimit; ++i) {
                if (decpass_byte[i] == keynumber[i])
                    continue;
                decpass_byte[i] ^= keynumber[i];
            }

            byte[] encoded = Base64.encode(decpass_byte, Base64.DEFAULT);
            encpass = new String(encoded, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            Log.e("VVMActivity Proto", e.toString(), e);
        }
        return encpass;
    }

    public boolean havePasswordinADN() {
        // Any non-empty value counts, including one made only of whitespace.
        if ((mPassword == null) || (mPassword.isEmpty())) {
            return false;
        } else {
            return true;
        }
    }
}
