/*
 * Turns a cursor of voicemail messages into list rows and keeps each row's contact details
 * current. bindView restores every row into a VVMContent.Message, styles it by its read, priority,
 * private and saved flags, and fills the sender name, number type and badge picture from static
 * caches. When a row has no cached picture, a ContactInfoFetcherTask looks up the contact in the
 * background, fills the caches and writes the results into that row's views. A
 * ContactContentObserver, registered in the constructor, starts a ContactImageCheck on each
 * contact change; it compares cached values with fresh lookups and redraws when something differs.
 * The static mIds list holds the multi-select state that bindView, toggle, selectAll and
 * getMessageIdsToDelete share.
 */
package com.samsung.attvvm.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.attvvm.R;
import com.samsung.attvvm.provider.VVMContent;
import com.samsung.attvvm.utils.ContactUtils;
import com.samsung.attvvm.utils.Utility;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class VVMListAdapter extends CursorAdapter {
    /**
     * Ids of the messages checked in selection mode. The list is static, so every adapter instance
     * sees the same selection. bindView ticks a row's checkbox when its id is in this list.
     */
    public static List<Long> mIds = new ArrayList<>();

    /**
     * The read and unread colours are read from resources again on every bindView call and stored
     * here.
     */
    private static int TRANSCRIPT_TEXT_COLOR_READ;
    private static int TRANSCRIPT__TEXT_COLOR_UNREAD;
    /**
     * Midnight at the start of the day the adapter was created, in milliseconds. getSeparateStr
     * measures "today" and "yesterday" from this value, so it never moves forward while the
     * adapter lives.
     */
    private long mTodayMilli;
    /**
     * 24 * 60 * 60 * 1000 milliseconds.
     */
    private final static long ONEDAY_TIMESTAMP = 86400000;
    /**
     * Contact photos keyed by contact id. The map is static, so all instances share it, and
     * getCacheContactBitmap reads it too.
     */
    private static final ConcurrentHashMap<Long, Bitmap> mBitmapCache =
            new ConcurrentHashMap<Long, Bitmap>();
    /**
     * Contact names keyed by the message's display-name string, which is the sender number as
     * stored on the message.
     */
    private static final ConcurrentHashMap<String, String> mContactNameCache =
            new ConcurrentHashMap<String, String>();
    /**
     * Phone-type labels keyed by the same display-name string as the name cache.
     */
    private static final ConcurrentHashMap<String, String> mContactTypeCache =
            new ConcurrentHashMap<String, String>();
    /**
     * Contact lookup keys keyed by contact id. bindView uses them to build the badge's contact
     * URI.
     */
    public static final ConcurrentHashMap<Long, String> mLookupkeyCache =
            new ConcurrentHashMap<Long, String>();
    /**
     * Number of ContactInfoFetcherTask instances started and not yet finished. bindView starts a
     * new one only while this is below 10. onPostExecute decrements it and clearPhotoLoader resets
     * it to zero.
     */
    private int mTaskCounter = 0;
    private boolean mIsCheckBoxVisible = false;
    private Context mContext;
    /**
     * Display name mapped to contact id, filled by ContactInfoFetcherTask. bindView treats ids
     * that are not above zero as "no contact", and ConcurrentHashMap does not allow null values.
     */
    private ConcurrentHashMap<String, Long> mContactIdMap = new ConcurrentHashMap<String, Long>();
    /**
     * Lets the add-contact click open the contacts screen once. onResume re-arms it.
     */
    AtomicBoolean mIsFirstClickContactBadge = new AtomicBoolean(true);

    private ContentResolver mContentResolver;
    public ContactContentObserver mContactObserver = null;

    /**
     * The most recent contact check. ContactContentObserver cancels and replaces it on every
     * change.
     */
    private ContactImageCheck mImageCheckTask = null;

    /**
     * Passes a null cursor with auto-requery enabled, and registers the observer for the phone
     * filter URI and all its descendants.
     */
    public VVMListAdapter(Context context) {
        super(context, null, true);

        mContactObserver = new ContactContentObserver();
        mContext = context;
        mContentResolver = context.getContentResolver();
        mContentResolver.registerContentObserver(
                ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, true,
                mContactObserver);

        // Find today's date
        Calendar t = Calendar.getInstance();
        // set() does not clear the MILLISECOND field taken from getInstance(), which is why the
        // next step truncates. For example, 00:00:00.437 becomes 00:00:00.000.
        t.set(Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH),
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        // Truncate to whole seconds
        mTodayMilli = (t.getTimeInMillis() / 1000) * 1000;
    }

    /**
     * Fills a recycled or fresh row. Every view property is set on both branches, so nothing is
     * left over from an earlier row. Cached name, type and photo are shown at once. Anything
     * missing is left to a background ContactInfoFetcherTask, which is told which fields were
     * already set.
     */
    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final VVMContent.Message message = new VVMContent.Message();
        message.restore(cursor);
        TextView tvSender = (TextView) view.findViewById(R.id.txt_sender);
        TextView txtType = (TextView) view.findViewById(R.id.txt_phone_type);
        TextView txtTime = (TextView) view.findViewById(R.id.txt_time);
        TextView txtTranscript = (TextView) view.findViewById(R.id.txt_transcript);
        ImageView saveIdicator = (ImageView) view.findViewById(R.id.save_indicator);
        ImageView urgentIndicator = (ImageView) view.findViewById(R.id.urgent_indicator);
        ImageView mPrivateNumberIndicator = (ImageView) view.findViewById(R.id.private_indicator);
        Resources resources = context.getResources();

        // Both colours are fetched again on each bind and kept in the static fields for the
        // branches below.
        TRANSCRIPT_TEXT_COLOR_READ = resources.getColor(R.color.transcript_color_read, null);
        TRANSCRIPT__TEXT_COLOR_UNREAD = resources.getColor(R.color.transcript_color, null);

        txtType.setTextColor(message.mFlagRead ? TRANSCRIPT_TEXT_COLOR_READ
                : TRANSCRIPT__TEXT_COLOR_UNREAD);
        txtTime.setTextColor(message.mFlagRead ? TRANSCRIPT_TEXT_COLOR_READ
                : TRANSCRIPT__TEXT_COLOR_UNREAD);
        txtTranscript.setTextColor(message.mFlagRead ? TRANSCRIPT_TEXT_COLOR_READ
                : TRANSCRIPT__TEXT_COLOR_UNREAD);

        // Unread rows use the bold style of the same family; read rows use normal.
        tvSender.setTypeface(
                message.mFlagRead ? Typeface.create("sec-roboto-light", Typeface.NORMAL)
                        : Typeface.create("sec-roboto-light", Typeface.BOLD));
        txtType.setTypeface(
                message.mFlagRead ? Typeface.create("sec-roboto-light", Typeface.NORMAL)
                        : Typeface.create("sec-roboto-light", Typeface.BOLD));
        txtTime.setTypeface(
                message.mFlagRead ? Typeface.create("sec-roboto-light", Typeface.NORMAL)
                        : Typeface.create("sec-roboto-light", Typeface.BOLD));
        txtTranscript.setTypeface(
                message.mFlagRead ? Typeface.create("sec-roboto-light", Typeface.NORMAL)
                        : Typeface.create("sec-roboto-light", Typeface.BOLD));

        // urgent indicator
        if (message.mFlagPriority) {
            urgentIndicator.setVisibility(View.VISIBLE);
            urgentIndicator.setImageResource(R.drawable.urgent_icon);
        } else {
            // INVISIBLE rather than GONE keeps the indicator's space, so the sender view placed
            // RIGHT_OF it stays in the same spot whether or not the message is urgent.
            urgentIndicator.setVisibility(View.INVISIBLE);
            urgentIndicator.setImageDrawable(null);
        }

        // New parameters are built on each bind. They place the sender between the urgent
        // indicator and either the private icon or the type label, depending on which one is
        // visible.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        param.addRule(RelativeLayout.RIGHT_OF, urgentIndicator.getId());

        // Private messages hide the type label and anchor the sender to the private icon instead.
        if (message.mFlagPrivate) {
            mPrivateNumberIndicator.setVisibility(View.VISIBLE);
            mPrivateNumberIndicator.setImageResource(R.drawable.private_icon);
            txtType.setVisibility(View.GONE);
            param.addRule(RelativeLayout.LEFT_OF, mPrivateNumberIndicator.getId());
        } else {
            txtType.setVisibility(View.VISIBLE);
            mPrivateNumberIndicator.setVisibility(View.GONE);
            mPrivateNumberIndicator.setImageDrawable(null);
            param.addRule(RelativeLayout.LEFT_OF, txtType.getId());
        }
        tvSender.setLayoutParams(param);

        // This is a plain equality test, so a flags value that combines FLAG_SAVED_LOCAL with
        // other bits takes the else branch. The transcript text set here may be replaced further
        // down when a transcript is required.
        if (message.mFlags == VVMContent.Message.FLAG_SAVED_LOCAL) {
            saveIdicator.setImageResource(R.drawable.saved_icon);
            txtTranscript.setText(context.getString(R.string.saved_string));
        } else {
            saveIdicator.setImageDrawable(null);
            txtTranscript.setText(context.getString(R.string.voicemail_message));
        }
        // contact number or display name
        final String phoneNumberOrDisplayName = message.mDisplayName;

        // quick contact badge
        QuickContactBadge quickContactBadge = (QuickContactBadge) view.findViewById(
                R.id.contact_picture);

        // isSavedInContact queries the contacts provider on the calling thread for each bind.
        // Private and delivery-failure rows never get the add-contact listener.
        if (!isSavedInContact(phoneNumberOrDisplayName)
                && !phoneNumberOrDisplayName.equals(Utility.PRIVATE_NUMBER)
                && !phoneNumberOrDisplayName.equals(Utility.DELIVERY_FAILURE)) {
            // The add-contact listener is set only on rows not saved as contacts; other rows give
            // the badge back its own quick-contact handling, so a recycled view keeps no listener
            // from an earlier row.
            quickContactBadge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("ListBadge", "Clicked");
                    // The first click opens the show-or-create screen and disarms the flag.
                    // Further clicks do nothing until onResume sets it back to true.
                    if (mIsFirstClickContactBadge.get()) {
                        addToContact(phoneNumberOrDisplayName);
                        mIsFirstClickContactBadge.set(false);
                    }
                }
            });
        } else {
            quickContactBadge.setOnClickListener(quickContactBadge);
        }
        boolean isPrivateNumOrDeliveryFailure = false;
        if (phoneNumberOrDisplayName.equals(Utility.PRIVATE_NUMBER)
                || phoneNumberOrDisplayName.equals(Utility.DELIVERY_FAILURE)) {
            // Private and delivery-failure rows get no number on the badge. The flag below also
            // keeps them out of the background contact fetch.
            quickContactBadge.assignContactFromPhone(null, true);
            isPrivateNumOrDeliveryFailure = true;
        } else {
            quickContactBadge.setClickable(true);
            quickContactBadge.assignContactFromPhone(phoneNumberOrDisplayName, true);
        }

        // Contact Name
        boolean nameSet = false;
        // A cached name marks nameSet, so the fetch task will not overwrite the sender text.
        String contactNameCache = mContactNameCache.get(message.mDisplayName);
        if (contactNameCache != null) {
            // display contact name.
            tvSender.setText(contactNameCache);
            nameSet = true;
        } else {
            // display phone number or display name.
            if (TextUtils.isDigitsOnly(message.mDisplayName)
                    && message.mDisplayName.length() == 10) {
                // Only a string of exactly ten digits is formatted with US rules, for example
                // 2125550123. Anything with a plus sign or another length is shown as stored.
                tvSender.setText(PhoneNumberUtils.formatNumber(message.mDisplayName, "US"));
            } else {
                tvSender.setText(message.mDisplayName);
            }
        }

        // Contact Type
        boolean type_set = false;
        // A cached label marks type_set. Otherwise the label is blanked so a recycled row shows no
        // stale type.
        String contactTypeCache = mContactTypeCache.get(message.mDisplayName);
        if (contactTypeCache != null) {
            txtType.setText(contactTypeCache);
            type_set = true;
        } else {
            txtType.setText("");
        }

        // Bitmap
        boolean bitmapSet = false;
        // A known contact with a cached photo gets the photo drawable and skips the fetch task. A
        // known contact without a photo gets the default image over a background chosen from its
        // id and name.
        Long contactId = mContactIdMap.get(message.mDisplayName);
        if (contactId != null && contactId > 0) {
            Bitmap bitmap = mBitmapCache.get(contactId);
            if (bitmap != null) {
                // Contact Set
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(mContext.getResources(), bitmap);
                quickContactBadge.setImageDrawable(circularBitmapDrawable);
                bitmapSet = true;
            } else {
                // Random Image
                quickContactBadge.setImageResource(R.drawable.contacts_default_image_small);
                quickContactBadge.setBackground(
                        Utility.getRandomContactBadgeImage(context, contactId, message.mDisplayName));
            }

            // update Lookup uri, needed to go to contact.
            String contactLookup = mLookupkeyCache.get(contactId);
            // The contact URI is built as the lookup URI plus the lookup key plus the contact id.
            // It is only assigned once a fetch task has cached the key.
            if (contactLookup != null) {
                Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                        contactLookup);
                lookupUri = ContentUris.withAppendedId(lookupUri, contactId);
                quickContactBadge.assignContactUri(lookupUri);
            }
        } else {
            // Set Random Image.
            quickContactBadge.setImageResource(R.drawable.contacts_default_image_small);
            // Rows with no known contact pick the background with id 0 and the display name.
            quickContactBadge.setBackground(
                    Utility.getRandomContactBadgeImage(mContext, 0, message.mDisplayName));
        }

        // Fetch contact Info
        if (context.checkSelfPermission(
                android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // The fetch runs only with contacts permission, for rows that are neither private nor
            // delivery failures and have no bitmap, and only while fewer than 10 tasks are
            // counted. A contact that has no photo therefore starts a task on every bind.
            if (!isPrivateNumOrDeliveryFailure) {
                if (!bitmapSet && mTaskCounter < 10) {
                    ContactInfoFetcherTask task = new ContactInfoFetcherTask(quickContactBadge,
                            tvSender, txtType, nameSet, type_set);
                    mTaskCounter++;
                    try {
                        // Runs on AsyncTask's default executor. A RejectedExecutionException is
                        // printed and the row keeps its placeholder values.
                        task.execute(message.mDisplayName);
                    } catch (RejectedExecutionException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // vvm recd date
        txtTime.setText(getSeparateStr(context, message.mServerTimeStamp));

        // When a transcript is required, this overrides the saved or voicemail text set earlier.
        // mTextTranscript is shown when mSnippet is non-empty, and the generic voicemail string
        // otherwise.
        if (Utility.isTSRequired()) {
            if (message.mSnippet != null && message.mSnippet.length() > 0) {
                txtTranscript.setText(message.mTextTranscript);
            } else {
                txtTranscript.setText(R.string.voicemail_message);
            }
        }

        // The checkbox is shown only in selection mode, and it is ticked when this message's id is
        // in mIds.
        CheckBox chx_selection = (CheckBox) view.findViewById(R.id.chxbx_selection);
        if (mIsCheckBoxVisible) {
            chx_selection.setVisibility(View.VISIBLE);
            if (mIds.contains(message.mId)) {
                chx_selection.setChecked(true);
            } else {
                chx_selection.setChecked(false);
            }

        } else {
            chx_selection.setVisibility(View.GONE);
        }
    }

    /**
     * Re-arms the one-shot add-contact click.
     */
    public void onResume() {
        mIsFirstClickContactBadge.set(true);
    }

    /**
     * Opens the system show-or-create contact screen for a tel: URI built from the display name.
     */
    private void addToContact(final String phoneNumberOrDisplayName) {
        Intent i = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
                Uri.parse("tel:" + phoneNumberOrDisplayName));
        mContext.startActivity(i);
    }

    /**
     * True when ContactUtils finds a contact name for the string, and false when there is no
     * context.
     */
    boolean isSavedInContact(final String phoneNumberOrDisplayNameStr) {
        if(mContext == null) return false;
        
        String contactName = ContactUtils.getContactName(mContext.getContentResolver(),
                phoneNumberOrDisplayNameStr);
        return contactName != null;

    }

    /**
     * Only inflates the item layout; bindView sets every field.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.vvm_list_item, null);
    }

    /**
     * Clears mIds first and, when selectAll is true, adds the id of every cursor row in cursor
     * order. With false, the remove calls run on the already-cleared list, so the list ends empty.
     * The cursor is left past its last row.
     */
    public void getAllIds(boolean selectAll) {
        mIds.clear();
        Cursor cursor = getCursor();
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                return;
            }
            cursor.moveToFirst();
            VVMContent.Message message;
            for (int i = 0; i < cursor.getCount(); i++) {
                message = new VVMContent.Message();
                message.restore(cursor);
                if (selectAll) {
                    mIds.add(message.mId);
                } else {
                    mIds.remove(message.mId);
                }

                cursor.moveToNext();
            }
        }
    }

    /**
     * Runs on a ContactImageCheck worker and is synchronized on the adapter. It takes the nth key
     * and the nth value from two separate iterators over mContactIdMap. It returns true at the
     * first entry whose id, name, type or photo differs from a fresh lookup, after updating the
     * caches, and it checks for cancellation before each entry.
     */
    public synchronized boolean checkForImageChange(ContactImageCheck task) {
        Iterator<String> keyContactNumbers = mContactIdMap.keySet().iterator();
        Iterator<Long> valueContactIds = mContactIdMap.values().iterator();

        while (valueContactIds.hasNext()) {

            if (task.isCancelled()) {
                return false;
            }

            Long oldContactId = valueContactIds.next();
            String keyNumber = keyContactNumbers.next();
            long newContactId = ContactUtils.getContactId(mContentResolver, keyNumber);

            // A changed contact id means a contact was added or removed. Every cache is emptied so
            // the following binds look everything up again.
            if (!Long.valueOf(newContactId).equals(oldContactId)) {
                // New contact added/deleted, update list view
                clearPhotoLoader();
                return true;
            }

            boolean isUpdateViewNeeded = false;

            // check changes in name
            final String oldContactName = mContactNameCache.get(keyNumber);
            final String newContactName = ContactUtils.getContactName(mContentResolver, keyNumber);
            boolean contactNameChanged = true;
            // The name counts as changed when exactly one of the old and new values is null, or
            // when both exist and differ.
            if (oldContactName == null && newContactName == null){
                contactNameChanged = false;
            } else {
                if (oldContactName != null && newContactName != null) {
                    if (oldContactName.equals(newContactName)) {
                        contactNameChanged = false;
                    }
                }
            }

            if (contactNameChanged) {
                isUpdateViewNeeded = true;
                if (newContactName != null) {
                    mContactNameCache.put(keyNumber, newContactName);
                } else {
                    mContactNameCache.remove(keyNumber);
                }
            }

            // check changes in type
            final String oldContactType = mContactTypeCache.get(keyNumber);
            // A type of -1 means no type is stored; it is compared as null, and any other value is
            // turned into its label.
            final int effContactType = ContactUtils.getContactNumberType(mContentResolver,
                    keyNumber);
            final String newContactType;
            if (effContactType != -1) {
                newContactType = ContactsContract.CommonDataKinds.Phone
                        .getTypeLabel(mContext.getResources(), effContactType, "").toString();
            } else {
                newContactType = null;
            }

            boolean typeChanged = true;
            if (oldContactType == null && newContactType == null) {
                typeChanged = false;
            } else {
                if (oldContactType != null && newContactType != null) {
                    if (oldContactType.equals(newContactType)) {
                        typeChanged = false;
                    }
                }
            }

            if(typeChanged) {
                isUpdateViewNeeded = true;
                if (newContactType != null) {
                    mContactTypeCache.put(keyNumber, newContactType);
                } else {
                    mContactTypeCache.remove(keyNumber);
                }
            }

            // check changes in bitmap
            Bitmap oldImage = mBitmapCache.size() != 0 ? mBitmapCache.get(oldContactId) : null;
            Bitmap newImage = ContactUtils.getContactPhotoBitmap(mContentResolver, oldContactId);

            // With no photo on either side and no text change, the loop moves on to the next
            // entry.
            if (oldImage == null && newImage == null && !isUpdateViewNeeded) {
                continue;
            }

            // A photo that appeared or disappeared updates the cache and asks for a redraw.
            if (oldImage != null && newImage == null || newImage != null && oldImage == null) {
                if (newImage != null) {
                    mBitmapCache.put(oldContactId, newImage);
                } else {
                    mBitmapCache.remove(oldContactId);
                }
                return true;
            }

            // A difference in width, height or pixel config counts as a new photo.
            if (oldImage != null && newImage != null && oldImage.getWidth() != newImage.getWidth()
                    || oldImage != null && newImage != null
                    && oldImage.getHeight() != newImage.getHeight() || oldImage != null
                    && newImage != null && oldImage.getConfig() != newImage.getConfig()) {
                mBitmapCache.put(oldContactId, newImage);
                return true;
            }

            // Three pixels are sampled along the diagonal at one quarter, one half and three
            // quarters. For a 96x96 photo these are (24,24), (48,48) and (72,72). The sizes
            // already matched above, so taking width from the old photo and height from the new
            // one picks points that exist in both.
            int width = oldImage != null ? oldImage.getWidth() : 0;
            int height = newImage != null ? newImage.getHeight() : 0;
            for (int i = 1; i < 4; i++) {
                int col = i * width / 4;
                int row = i * height / 4;
                // compare the pixel value to see if changed
                if (oldImage != null && newImage != null
                        && oldImage.getPixel(col, row) != newImage.getPixel(col, row)) {
                    mBitmapCache.put(oldContactId, newImage);
                    return true;
                }
            }

            // A name or type change whose photo is unchanged still asks for a redraw, but only
            // after the photo checks have passed.
            if(isUpdateViewNeeded) {
                return isUpdateViewNeeded;
            }
        }

        // Reached when no entry changed, including when the map is empty.
        return false;
    }

    /**
     * The new value takes effect on the next bind of each row.
     */
    public void setCheckboxVisible(boolean isCheckboxVisible) {
        if (isCheckboxVisible) {
            mIsCheckBoxVisible = true;
        } else {
            mIsCheckBoxVisible = false;
        }
    }

    // Returns the cached contact photo.
    // Uses the same cache as ContactInfoFetcherTask.
    public static Bitmap getCacheContactBitmap(Long contactId) {
        // Returns null while the cache is empty. Otherwise contactId must not be null, because
        // ConcurrentHashMap rejects null keys.
        if (mBitmapCache != null && mBitmapCache.size() != 0) {
            return mBitmapCache.get(contactId);
        }
        return null;
    }

    /**
     * Empties all five caches, including the static ones that other adapter instances share, and
     * sets the task counter back to zero.
     */
    private void clearPhotoLoader() {
        mBitmapCache.clear();
        mContactIdMap.clear();
        mLookupkeyCache.clear();
        mContactNameCache.clear();
        mContactTypeCache.clear();
        mTaskCounter = 0;
    }

    /**
     * true selects every row in the cursor and false clears the selection; either way the list is
     * redrawn.
     */
    public void selectAll(boolean value) {
        if (value) {
            getAllIds(true);
        } else {
            mIds.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * The long argument is boxed to Long, so remove(Object) is chosen rather than remove(int). The
     * id is removed by value, not by index.
     */
    public void toggle(long position) {
        if (mIds.contains(position)) {
            mIds.remove(position);
        } else {
            mIds.add(position);
        }
    }

    /**
     * Returns null when nothing is selected. Otherwise it unboxes the selection in list order, for
     * example [5, 9] becomes {5, 9}.
     */
    public long[] getMessageIdsToDelete() {
        long[] ids = null;

        if (!mIds.isEmpty()) {
            Object[] selectedIds = mIds.toArray();
            Long[] boxedIds = new Long[selectedIds.length];

            for (int i = 0; i < selectedIds.length; i++) {
                boxedIds[i] = (Long) selectedIds[i];
            }

            ids = new long[boxedIds.length];

            for (int j = 0; j < ids.length; j++) {
                ids[j] = boxedIds[j];
            }

        }
        return ids;
    }

    public int messagesToDelete() {
        return mIds.size();
    }

    /**
     * Returns every message id in cursor order. It returns null when there is no cursor or the
     * cursor is empty, and it leaves the cursor past its last row.
     */
    public long[] getMessageIdsToPlay() {
        long[] ids = null;

        Cursor cursor = getCursor();
        if (cursor != null) {

            if (cursor.getCount() == 0) {
                return null;
            }
            ids = new long[cursor.getCount()];
            cursor.moveToFirst();
            VVMContent.Message message;
            for (int i = 0; i < cursor.getCount(); i++) {
                message = new VVMContent.Message();
                message.restore(cursor);
                ids[i] = message.mId;
                cursor.moveToNext();
            }

        }
        return ids;
    }

    /**
     * Starts with the weekday name and replaces it for the three cases below. With midnight M, a
     * timestamp at or after M (including any future time) shows the time of day, and one in the
     * day before M shows "yesterday". From six days before M up to two days before, the weekday
     * stays; anything older than six days shows the date. For example, M minus 2.5 days gives a
     * weekday and M minus 6.5 days gives a date.
     */
    public String getSeparateStr(Context context, long serverTimeStampValue) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(serverTimeStampValue);

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        String date = "";

        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                date = context.getString(R.string.sunday);
                break;
            case Calendar.MONDAY:
                date = context.getString(R.string.monday);
                break;
            case Calendar.TUESDAY:
                date = context.getString(R.string.tuesday);
                break;
            case Calendar.WEDNESDAY:
                date = context.getString(R.string.wednesday);
                break;
            case Calendar.THURSDAY:
                date = context.getString(R.string.thursday);
                break;
            case Calendar.FRIDAY:
                date = context.getString(R.string.friday);
                break;
            case Calendar.SATURDAY:
                date = context.getString(R.string.saturday);
                break;
        }

        if (serverTimeStampValue >= mTodayMilli) { // today
            date = Utility.parseVVMTime(serverTimeStampValue);
        } else if (serverTimeStampValue < mTodayMilli
                && serverTimeStampValue >= mTodayMilli - ONEDAY_TIMESTAMP) { // yesterday
            date = context.getString(R.string.yesterday);
        } else if (serverTimeStampValue < mTodayMilli - 6 * ONEDAY_TIMESTAMP) { // older than six days
            date = Utility.parseVVMListDate(serverTimeStampValue);
        }
        return date;
    }

    /**
     * Looks up a row's contact off the main thread. It fills the shared caches and then writes
     * into the views it was given, which are held through soft references.
     */
    class ContactInfoFetcherTask extends AsyncTask<String, Void, ContactDetails> {
        private final SoftReference<QuickContactBadge> quickContactBadgeReference;
        private final SoftReference<TextView> tvNameReference;
        private final SoftReference<TextView> tvTypeReference;
        /**
         * Set by bindView when the name or type was already shown from cache; onPostExecute then
         * leaves that view alone.
         */
        private boolean mNameSet = false;
        private boolean mPhoneTypeSet = false;
        /**
         * The display name passed to execute. onPostExecute uses it again to compute the contact
         * id for the URI.
         */
        private String contactName;

        public ContactInfoFetcherTask(QuickContactBadge quickContactBadge, TextView tvName,
                TextView tvType, boolean nameSet, boolean phoneTypeSet) {
            quickContactBadgeReference = new SoftReference<QuickContactBadge>(quickContactBadge);
            tvNameReference = new SoftReference<TextView>(tvName);
            tvTypeReference = new SoftReference<TextView>(tvType);
            mNameSet = nameSet;
            mPhoneTypeSet = phoneTypeSet;
        }

        /**
         * Each field is taken from its cache and looked up only when missing. Every non-null
         * result found is stored back into the static caches, so later binds of the same number
         * show it at once.
         */
        @Override
        protected ContactDetails doInBackground(String... arg) {
            contactName = arg[0];
            Long contactId;

            // Lookup cache Id
            contactId = mContactIdMap.get(contactName);

            // A missing or zero id is looked up again, so numbers with no contact are queried on
            // every task.
            if (contactId == null || contactId == 0) {
                // We have to lookup Id
                contactId = ContactUtils.getContactId(mContentResolver, contactName);
                mContactIdMap.put(contactName, contactId);
            }
            ContactDetails mContactDeatils = new ContactDetails();

            mContactDeatils.mName = mContactNameCache.get(contactName);
            if (mContactDeatils.mName == null) {
                // We have to lookup mName
                mContactDeatils.mName = ContactUtils.getContactName(mContentResolver, contactName);
                if (mContactDeatils.mName != null) {
                    mContactNameCache.put(contactName, mContactDeatils.mName);
                }
            }

            mContactDeatils.mType = mContactTypeCache.get(contactName);
            if (mContactDeatils.mType == null) {
                // The type is looked up only when a name was found, and its label is built with an
                // empty custom label.
                if (mContactDeatils.mName != null) {
                    // We have to lookup mType only if we have a valid mName
                    int effContactType = ContactUtils.getContactNumberType(mContentResolver,
                            contactName);

                    mContactDeatils.mType = ContactsContract.CommonDataKinds.Phone
                            .getTypeLabel(mContext.getResources(), effContactType, "").toString();
                    mContactTypeCache.put(contactName, mContactDeatils.mType);
                }
            }

            mContactDeatils.mPhoto = mBitmapCache.get(contactId);
            // A photo is looked up only for ids above zero.
            if (mContactDeatils.mPhoto == null && contactId > 0) {
                // Lookup and store photo
                mContactDeatils.mPhoto = ContactUtils.getContactPhotoBitmap(mContentResolver,
                        contactId);
                if (mContactDeatils.mPhoto != null) {
                    mBitmapCache.put(contactId, mContactDeatils.mPhoto);
                }
            }

            // A fresh ContactDetails has no key, so this lookup runs on every task. The key is
            // cached by contact id for bindView to use.
            if (mContactDeatils.mLookupKey == null) {
                // We have to lookup Contact URI
                mContactDeatils.mLookupKey = ContactUtils.getContactLookupKey(mContentResolver,
                        contactName);
                if (mContactDeatils.mLookupKey != null) {
                    mLookupkeyCache.put(contactId, mContactDeatils.mLookupKey);
                }

            }
            return mContactDeatils;
        }

        /**
         * Runs on the main thread. The photo and contact URI are applied only when a photo was
         * found, and name and type only when bindView had not set them.
         */
        @Override
        protected void onPostExecute(ContactDetails mContactDetails) {

            if (isCancelled()) {
                mContactDetails.mPhoto = null;
            }

            if (quickContactBadgeReference != null) {
                final QuickContactBadge quickContactBadge = quickContactBadgeReference.get();
                if (quickContactBadge != null) {
                    if (mContactDetails.mPhoto != null) {
                        // Contact Set
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory
                                .create(mContext.getResources(), mContactDetails.mPhoto);
                        quickContactBadge.setImageDrawable(circularBitmapDrawable);

                        // Compute Lookup uri, needed to go to contact.
                        if (contactName != null) {
                            Uri lookupUri = Uri.withAppendedPath(
                                    ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                                    mContactDetails.mLookupKey);

                            // The contact id is queried again here, on the main thread, to
                            // complete the lookup URI.
                            Long contactId = ContactUtils.getContactId(mContentResolver, contactName);
                            lookupUri = ContentUris.withAppendedId(lookupUri, contactId);

                            quickContactBadge.assignContactUri(lookupUri);
                        }
                    }
                }
            }

            if (!mNameSet) {
                if (tvNameReference != null) {
                    final TextView tvName = tvNameReference.get();
                    if (tvName != null) {
                        if (mContactDetails.mName != null) {
                            // Contact Set
                            tvName.setText(mContactDetails.mName);
                        }
                    }
                }
            }

            if (!mPhoneTypeSet) {
                if (tvTypeReference != null) {
                    final TextView tvType = tvTypeReference.get();
                    if (tvType != null) {
                        if (mContactDetails.mType != null) {
                            // Contact Set
                            tvType.setText(mContactDetails.mType);
                        }
                    }
                }
            }
            // Frees one slot of the ten that bindView allows.
            mTaskCounter--;
        }
    }

    /**
     * Carries one lookup result from doInBackground to onPostExecute.
     */
    static class ContactDetails {
        String mName;
        String mType;
        Bitmap mPhoto;
        String mLookupKey;
    }

    /**
     * Runs checkForImageChange on a worker thread and redraws the list when it reports a change.
     */
    private class ContactImageCheck extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return checkForImageChange(this);
        }

        @Override
        protected void onPostExecute(Boolean isImageChanged) {
            if (isImageChanged) {
                // Update view
                notifyDataSetChanged();
            }
        }
    }

    /**
     * new Handler() binds to the looper of the thread that constructs the observer, so onChange is
     * delivered on that thread.
     */
    class ContactContentObserver extends ContentObserver {

        public ContactContentObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            // Cancels the previous check. checkForImageChange polls isCancelled before each entry,
            // so the old one stops early.
            if (mImageCheckTask != null) {
                mImageCheckTask.cancel(true);
                mImageCheckTask = null;
            }

            mImageCheckTask = new ContactImageCheck();
            try {
                mImageCheckTask.execute();
                // The list is redrawn right away, and again later if the check finds a change.
                notifyDataSetChanged();
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
        }
    }

}
