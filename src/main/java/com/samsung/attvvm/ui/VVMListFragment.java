/*
 * Shows one tab of voicemail messages as a list fed by a cursor loader, and turns row gestures
 * into actions. The tab type mType is restored from saved state and picks both the loader's filter
 * in onCreateLoader and the empty-list wording in onCreateView. Loaded cursors go to the adapter,
 * which gets a null cursor when the loader resets. A tap either toggles the row's selection,
 * keeping the shared select-all box, the done item and the title in step, or opens the message
 * player. Long presses build a context menu whose items go to VVMService, and sideways sweeps, set
 * up in onSweepStart, call or text the sender when they end.
 */
package com.samsung.attvvm.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.animation.SemSweepListAnimator;
import com.samsung.attvvm.R;
import com.samsung.attvvm.VVM;
import com.samsung.attvvm.provider.VVMContent;
import com.samsung.attvvm.provider.VVMCursorLoader;
import com.samsung.attvvm.service.VVMService;
import com.samsung.attvvm.utils.ContactUtils;
import com.samsung.attvvm.utils.Utility;
import com.samsung.attvvm.utils.VvmConstant;

public class VVMListFragment extends ListFragment implements SemSweepListAnimator.OnSweepListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = VVMListFragment.class.getSimpleName();

    /**
     * Read only in onListItemClick; when true, a tap toggles the row's selection instead of
     * opening the message.
     */
    boolean mSelectionMode = false;
    /**
     * Number captured when the context menu is built and used later by the add-to-contact item;
     * null when that item was not offered.
     */
    String mContactNumber = null;
    int mType;
    ListView mListView;
    VVMListAdapter mAdapter;
    /**
     * Static, so one select-all checkbox is shared by every instance of this fragment;
     * onListItemClick clears it on a tap while it is checked and checks it again once every row is
     * selected.
     */
    public static CheckBox mSelectAllCbx;
    /**
     * Raised just before onListItemClick clears the select-all box, marking that change as coming
     * from a row tap.
     */
    public static boolean mCheckedFromListView;
    /**
     * Delete item from the options menu; it stays null until onCreateOptionsMenu runs, so every
     * update to it is guarded.
     */
    MenuItem mDone;
    private Activity mActivity;
    /**
     * Each fragment keeps its own animator; the icons are static, so they are shared by every
     * instance and each new view replaces them.
     */
    private SemSweepListAnimator mSweepListAnimator;
    /**
     * Latest sweep progress reported by the animator, shared across instances and reset to 0 when
     * a sweep ends.
     */
    static float mSweepProgress;
    private static Drawable mMsgIcon;
    private static Drawable mCallIcon;


    /**
     * Called at the start of every sweep, so the shared icons are replaced with freshly loaded
     * drawables whose bounds the caller then sets.
     */
    private void loadImages() {
        // load call and msg icons
        mCallIcon = mActivity.getResources().getDrawable(R.drawable.contacts_swipe_ic_call, null);
        mMsgIcon = mActivity.getResources().getDrawable(R.drawable.contacts_swipe_ic_message, null);
    }

    /**
     * A number counts as saved when the contact lookup finds a name for it; with no activity the
     * answer is false, which leaves the add-to-contact item offered.
     */
    boolean isSavedInContact(String number) {
        if (mActivity != null) {
            ContentResolver cr = mActivity.getContentResolver();
            String name = ContactUtils.getContactName(cr, number);
            return (name != null);
        }
        return false;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Cached for the sweep callbacks and the contact lookup, which read mActivity rather than
        // calling getActivity().
        mActivity = getActivity();

        // On a first creation the bundle is null and mType keeps the value it already holds.
        restoreSavedState(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // No menu is inflated here; mDone is null if the menu holds no item with this id.
        mDone =  menu.findItem(R.id.action_bar_delete);
    }

    @Override
    public void onDestroyView() {
        // The adapter's contact observer is unregistered before the view is destroyed, because
        // onCreateView builds a new adapter each time; this is skipped when there is no observer
        // or no activity.
        if (mAdapter != null && mAdapter.mContactObserver != null) {
            if (mActivity != null) {
                ContentResolver cr = mActivity.getContentResolver();
                cr.unregisterContentObserver(mAdapter.mContactObserver);
            }
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_vvm_list, container, false);

        mListView = (ListView)v.findViewById(android.R.id.list);
        final View emptyView = v.findViewById(android.R.id.empty);
        if (emptyView != null) {
            mListView.setEmptyView(emptyView);
        }
        // A new adapter is made each time the view is created; rows reach it later through
        // onLoadFinished.
        mAdapter = new VVMListAdapter(getActivity());
        TextView emptyView1 = (TextView) v.findViewById(R.id.emptymessage);
        // The empty text is only built when the new adapter starts out empty; the saved tab
        // gives a message like "No saved messages", while the all tab leaves the word out.
        if(mAdapter != null && mAdapter.isEmpty()){
            String vvmTypeMsg = "";
            if(mType == VVMContent.FLAG_ALL) {
                vvmTypeMsg = "";
            } else if (mType == VVMContent.FLAG_SAVED) {
                // The label is lower-cased and followed by a space so it reads as a word inside
                // the sentence.
                vvmTypeMsg = getString(R.string.filter_saved).toLowerCase() + " ";
            } else {
                vvmTypeMsg = getString(R.string.filter_new).toLowerCase() + " ";
            }
            final String msg = String.format(getResources().getString(R.string.empty_message), vvmTypeMsg);
            emptyView1.setText(msg);
        }

        // The animator is tied to this list and to rows with the vvm_list_item id, and reports
        // sweeps back through this fragment's OnSweepListener methods.
        mSweepListAnimator = new SemSweepListAnimator(getActivity(), mListView, R.id.vvm_list_item);
        mSweepListAnimator.setOnSweepListener(this);
        mSweepListAnimator.setSweepAnimationType(2);
        mSweepListAnimator.setSweepAnimatorEnabled(true);
        mListView.setAdapter(mAdapter);
        // Long presses go through this listener, which builds the menu that onContextItemSelected
        // handles.
        mListView.setOnCreateContextMenuListener(mOnCreateContextMenuListener);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdapter.onResume();
    }

    private final View.OnCreateContextMenuListener mOnCreateContextMenuListener =
        new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
            // The menu is built from the row at the adapter cursor's current position; with no
            // cursor, or a position before the first row, the menu stays empty.
            Cursor c = mAdapter.getCursor();
            if (c != null && c.getPosition() >= 0) {
                VVMContent.Message vvmMsg = new VVMContent.Message();
                vvmMsg.restore(c);
                if (vvmMsg.mFlagRead) {
                    menu.add(0, VvmConstant.MENU_MARK_UNREAD, 0, R.string.menu_mark_unread);
                } else {
                    menu.add(0, VvmConstant.MENU_MARK_READ, 0, R.string.menu_mark_read);
                }
                // The save item is left out only for messages whose flags equal FLAG_SAVED_LOCAL
                // exactly.
                if(vvmMsg.mFlags != VVMContent.Message.FLAG_SAVED_LOCAL) {
                    menu.add(0, VvmConstant.MENU_SAVE, 0, R.string.menu_save);
                }
                menu.add(0, VvmConstant.MENU_DELETE, 0,
                        R.string.menu_delete);
                // Add to contact is offered only for a number not found in contacts, and private
                // or failed-delivery entries are excluded; the number is kept for the item
                // handler.
                if (vvmMsg.mDisplayName != null && !isSavedInContact(vvmMsg.mDisplayName)
                        && !vvmMsg.mDisplayName.equals(Utility.PRIVATE_NUMBER)
                        && !vvmMsg.mDisplayName.equals(Utility.DELIVERY_FAILURE) ) {
                    menu.add(0, VvmConstant.MENU_ADD_TO_CONTACT, 0,
                            R.string.menu_add_to_contact);
                    mContactNumber = vvmMsg.mDisplayName;
                } else {
                    mContactNumber = null;
                }
            }
        }
    };
    private Rect mTempRect = new Rect();

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        ContextMenu.ContextMenuInfo info = item.getMenuInfo();
        // The menu id is the adapter row id of the long-pressed item, and the service calls take
        // it as the message id.
        long id = ((AdapterView.AdapterContextMenuInfo)info).id;

        switch (item.getItemId()) {
            case VvmConstant.MENU_MARK_READ:
                // Mark read, mark unread and delete are skipped when showNomobileDataConnection
                // returns true, but the item is still reported as handled.
                if(!Utility.showNomobileDataConnection(getActivity())){
                    VVMService.markMessageRead(getActivity(), id);
                }
                return true;

            case VvmConstant.MENU_MARK_UNREAD:
                if(!Utility.showNomobileDataConnection(getActivity())){
                    VVMService.markMessageUnRead(getActivity(), id);
                }
                return true;

            case VvmConstant.MENU_DELETE:
                if(!Utility.showNomobileDataConnection(getActivity())){
                    VVMService.deleteMessage(getActivity(), id);
                }
                return true;

            case VvmConstant.MENU_SAVE:
                // Save runs without the data-connection check.
                VVMService.saveMessage(getActivity(), id);
                return true;

            case VvmConstant.MENU_ADD_TO_CONTACT:
                //call Addto contact
                addToContact(mContactNumber);
                return true;

            default:
                // Returning false leaves items this fragment did not add to other handlers.
                return false;
        }
    }

    private void addToContact(String number){
        Intent addBookIntent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
                Uri.parse("tel:"+number));
        startActivity(addBookIntent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        LoaderManager lm = getLoaderManager();
        // Loader 0 is created once and reused when the fragment is recreated; its results arrive
        // in onLoadFinished below.
        lm.initLoader(0, null, this);
    }

    public void restoreSavedState(Bundle b) {
        if (b == null) {
            return;
        }
        // A bundle without the tab type gives FLAG_ALL, the all-messages tab.
        mType = b.getInt(VvmConstant.KEY_TAB_TYPE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving mType lets restoreSavedState put back the same tab after recreation.
        outState.putInt(VvmConstant.KEY_TAB_TYPE, mType);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mSelectionMode) {
            // The checkbox is flipped on the tapped view directly, and then the adapter's
            // selection is toggled by row id.
            CheckBox chActions = (CheckBox) v.findViewById(R.id.chxbx_selection);
            boolean checked = chActions.isChecked();
            if (checked) {
                chActions.setChecked(false);
            } else {
                chActions.setChecked(true);
            }
            if (mSelectAllCbx != null) {
                // If select-all is checked it is cleared, and mCheckedFromListView is raised first
                // so the change can be told apart from a tap on the box itself.
                if (mSelectAllCbx.isChecked()) {
                    mCheckedFromListView = true;
                    mSelectAllCbx.setChecked(false);
                }
            }
            mAdapter.toggle(id);
            if (mSelectAllCbx != null) {
                // Select-all is checked again once the selected count equals the row count, for
                // example 4 of 4 rows.
                if( mAdapter.getCount() == mAdapter.messagesToDelete()) {
                    mSelectAllCbx.setChecked(true);
                }
            }

            if (mDone != null) {
                // Done is enabled only while at least one message is selected.
                mDone.setEnabled(mAdapter.messagesToDelete() > 0);
            }
             // The title shows the selected count, for example "3 selected".
             getActivity().setTitle(mAdapter.messagesToDelete() + " selected");
        } else {
            // Opens the player for this row, passing the adapter's ids to play and the tapped
            // position.
            VVMMessageActivity.show(getActivity(), id,
                    mAdapter.getMessageIdsToPlay(), position);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader's query follows mType, so the tab must be set before the loader is first
        // created.
        return new VVMCursorLoader(getActivity(), mType);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each new cursor from the loader replaces the adapter's current one.
        mAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clearing the cursor on reset stops the adapter from reading data the loader is
        // releasing.
        mAdapter.changeCursor(null);
    }

    /**
     * setBounds copies the four values, so the same Rect can be reused for both icons.
     */
    private void adjustDrawableBound(Drawable d, int width, int height) {
        mTempRect.left = 0;
        mTempRect.right = width;
        mTempRect.top = 0;
        mTempRect.bottom = height;
        d.setBounds(mTempRect);
    }

    @Override
    public void onSweep(int pos, float direction, Canvas canvas) {
        Log.d(TAG, "onSweep() pos=" + pos + ", progress=" + direction);
        // Only the progress is stored; nothing is drawn on the canvas.
        mSweepProgress = direction;
    }

    @Override
    public SemSweepListAnimator.SweepConfiguration onSweepStart(int position, float direction, Rect rect) {
        Log.d(TAG, "onSweepStart() pos=" + position+", progress="+direction);
        // Both icons get the same square size from the sweep_icon_size dimension.
        int iconSize = (int)mActivity.getResources().getDimension(R.dimen.sweep_icon_size);
        mSweepProgress = direction;

        loadImages();
        adjustDrawableBound(mMsgIcon, iconSize, iconSize);
        adjustDrawableBound(mCallIcon, iconSize, iconSize);
        SemSweepListAnimator.SweepConfiguration configuration = new SemSweepListAnimator.SweepConfiguration();
        // Left-to-right is the call sweep and right-to-left the message sweep, which matches the
        // direction checks in onSweepEnd.
        configuration.allowLeftToRight = true;
        configuration.allowRightToLeft = true;
        configuration.backgroundColorRightToLeft = getContext().getResources().getColor(R.color.background_right_to_left_color_animation, null);

        //if voice calling is unavailable, Call option should not be shown for user.
        if(!Utility.isVoiceCallAvailabe()) {
            configuration.allowLeftToRight = false;
        }

        VVMContent.Message vvmMsg = new VVMContent.Message();
        // Reads the sender from the row at the swept position; a row with no number, a private
        // number or a failed delivery gets the no-number label, but the sweep stays allowed.
        vvmMsg.restore((Cursor)mAdapter.getItem(position));
        if(vvmMsg.mDisplayName!=null && !vvmMsg.mDisplayName.equals(Utility.PRIVATE_NUMBER)
                && !vvmMsg.mDisplayName.equals(Utility.DELIVERY_FAILURE) ) {
            configuration.textLeftToRight = getString(R.string.action_swipe_call);
        } else {
            configuration.textLeftToRight = getString(R.string.action_swipe_no_number);
        }
        // The message sweep has the same label on every row.
        configuration.textRightToLeft = getString(R.string.action_swipe_message);
        configuration.drawableLeftToRight = mCallIcon;
        configuration.drawableRightToLeft = mMsgIcon;
        configuration.drawablePadding = (int)mActivity.getResources().getDimension
                (R.dimen.sweep_icon_padding);
        configuration.textSize = (int)mActivity.getResources().getDimension(R.dimen.sweep_text_size);
        return configuration;
    }

    @Override
    public void onSweepEnd(int position, float direction) {
        Log.d(TAG, "onSweepEnd() pos=" + position+", progress="+direction);
        Intent intent;
        // Progress is cleared before acting, whether or not an action follows.
        mSweepProgress = 0;
        String number = null;
        VVMContent.Message vvmMsg = new VVMContent.Message();
        vvmMsg.restore((Cursor)mAdapter.getItem(position));
        number = vvmMsg.mDisplayName;

        // A positive direction is the left-to-right call sweep, a negative one the message sweep,
        // and zero does nothing.
        if (direction > 0) {
            // With no number, a private number or a failed delivery nothing is called, and the
            // message branch opens an empty recipient.
            if(number!=null && !number.equals(Utility.PRIVATE_NUMBER)
                    && !number.equals(Utility.DELIVERY_FAILURE)) {
                Log.v(TAG,"onSweepEnd calling(),position="+position);
                VVM.callNumber(mActivity, number);
            }
        } else if (direction < 0) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (number != null ? number : "")));
            // If no app handles SENDTO for the smsto: address, a long toast is shown and the
            // exception goes no further.
            try{
                VVMListFragment.this.startActivity(intent);
            } catch (ActivityNotFoundException e){
                Toast.makeText(mActivity, R.string.no_sms_app_msg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
