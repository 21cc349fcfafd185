/*
 * Runs the voicemail inbox screen. It shows three tabs (all, new and saved), each backed by a list
 * fragment, plus menus for refresh, play all, multi-select delete and settings. onCreate and
 * onStart first collect any missing runtime permissions, and only once they are granted does
 * startVVM check for a SIM change and authentication, build the tabs and start a mailbox check
 * along with the connection and capacity warnings. While resumed, the screen tracks call state and
 * observes the message provider, refreshing the title, badge, menu items and capacity warning on
 * every change. mLastTab names the tab whose fragment and adapter every menu action works on.
 */
package com.samsung.attvvm.ui;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.attvvm.R;
import com.samsung.attvvm.VVM;
import com.samsung.attvvm.imap.ImapController;
import com.samsung.attvvm.messaging.MessagingListener;
import com.samsung.attvvm.provider.VVMContent;
import com.samsung.attvvm.service.VVMService;
import com.samsung.attvvm.utils.BadgeManager;
import com.samsung.attvvm.utils.PermissionUtils;
import com.samsung.attvvm.utils.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class VVMActivity extends FragmentActivity implements TabHost.OnTabChangeListener {
	
	private static final String TAG = "VVMActivity";
	private static final String ALL_TAG = "All";
	/**
	 * Position of the New tab in the tab widget, used to focus it when the screen is opened from a
	 * notification; getIndex also maps NEW_TAG to 1.
	 */
	public static int NEW = 1;
	/**
	 * Tab tags are keys in mapTabInfo and fragment-manager tags, so the exact strings, trailing
	 * space included, must match wherever a tab is looked up.
	 */
	private static final String NEW_TAG = "New ";
	private static final String SAVED_TAG = "Saved ";
	protected static final String PACKAGE_URI_PREFIX = "package:";
	/**
	 * Request code sent with requestPermissions and matched in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_REQUIRED = 1;
	/**
	 * Delete item of the selection menu; it stays disabled until at least one message is checked.
	 */
	MenuItem mDone;
	private MenuItem mMenuDelete;
	private MenuItem mMenuPlayAll;
	private MenuItem mActionBarPlayAll;
	private TabHost mTabHost;
	/**
	 * Filled by initialiseTabHost and read by onTabChanged to find the fragment class and instance
	 * for a tag.
	 */
	private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
	/**
	 * Tab whose fragment is currently attached; null until initialiseTabHost calls onTabChanged,
	 * and ToggleMode, deleteMessages and playAll read it without a null check.
	 */
	private TabInfo mLastTab = null;
	/**
	 * Thresholds on the remote message count: a count above ALMOST_FULL warns that the mailbox is
	 * almost full, and a count exactly equal to FULL warns that it is full.
	 */
	private int ALMOST_FULL = 36;
	private int FULL=40;
	/**
	 * The single capacity dialog; the OK button clears it so a later check can show a new one.
	 */
	private AlertDialog mAlertForMailBoxFull;
	private MenuItem mRefreshItem;
	private ImapController mImapController;
	/**
	 * Message count seen on the last observer pass; it is compared with the current count to
	 * detect growth.
	 */
	private int mPreviousVoiceMailCount;
	/**
	 * Non-null exactly while registered with the content resolver, which keeps registerObserver
	 * and unregisterObserver idempotent.
	 */
	private ContentObserver mObserver = null;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here touch
	 * views on that thread.
	 */
	private final android.os.Handler mHandler = new Handler();
	/**
	 * True while the phone is ringing or off hook; playAll refuses to start while it is set.
	 */
	private boolean mActiveCall = false;
	/**
	 * Taken from the SetupCompleted intent extra; it lets the observer show the capacity warning
	 * once after setup even when the count has not grown.
	 */
	private boolean mSetupCompleteFlag = false;
	/**
	 * Set when the SIM-change dialog has been shown; onResume, onPause and onSaveInstanceState
	 * then skip their normal work.
	 */
	private boolean mSimSwap = false;
	private AlertDialog mRequestDialog = null;
	private TelephonyManager mTelePhonymgr;
	private boolean mSelectMode = false;

	/**
	 * Kept because startVVM can run later, from the permission result, and needs it to restore the
	 * selected tab.
	 */
	private Bundle savedInstanceState;

	/**
	 * True from the moment a permission check is issued until its result arrives, so onCreate and
	 * the following onStart do not both request permissions.
	 */
	private boolean mIsAlreadyCheck = false;

	/**
	 * Ensures the tabs are built only once per activity instance, even if startVVM runs more than
	 * once.
	 */
	private boolean mTabhostInitialized = false;

	/**
	 * Only the mail-check callbacks do work: refresh is disabled while a check runs and enabled
	 * again when it ends, with both posted through mHandler so the menu item changes on the main
	 * thread.
	 */
	private MessagingListener mMessagingListener = new MessagingListener(){

		@Override
		public void listFoldersStarted() {
			Log.i("VVMActivity Proto", "listFoldersStarted()");
		}

		@Override
		public void listFoldersFailed(String message) {
			Log.i("VVMActivity Proto", "listFoldersFailed()="+message);
		} 

		@Override
		public void listFoldersFinished() {
			Log.i("VVMActivity Proto", "listFoldersFinished()");
		}
		
		@Override
		public void checkMailStarted(Context context, long accountId) {
			Log.i("VVMActivity Proto", "checkMailStarted()");
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mRefreshItem != null) {
						mRefreshItem.setEnabled(false);
					}
				}
			});
		}

		@Override
		public void checkMailFinished(Context context, long accountId, long result) {
			Log.i("VVMActivity Proto", "checkMailFinished() mailboxId="+accountId);

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mRefreshItem != null) {
						mRefreshItem.setEnabled(true);
					}
				}
			});
		}
	};

	public static void show(Context context) {
		context.startActivity(new Intent(context, VVMActivity.class));
	}

	/**
	 * With nothing missing, startVVM runs at once; otherwise only the missing permissions are
	 * requested, and startVVM waits for onRequestPermissionsResult.
	 */
	private void tryRequestPermission() {
		String[] partialMissingPermissions = PermissionUtils.getMissingRequiredPermissions(getApplicationContext());
		if (partialMissingPermissions.length == 0) {
			startVVM();
		} else {
			requestPermissions(partialMissingPermissions, PERMISSION_REQUEST_REQUIRED);
		}
		mIsAlreadyCheck = true;
	}

	/**
	 * Clears the pending flag so the next onStart checks again. If any permission that is still
	 * missing returns false from shouldShowRequestPermissionRationale, the dialog pointing to the
	 * app settings is shown; if every one returns true, the activity finishes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		mIsAlreadyCheck = false;
		switch (requestCode) {
			case PERMISSION_REQUEST_REQUIRED: {
				if (PermissionUtils.hasRequiredPermissions(getApplicationContext())) {
					startVVM();
				} else {
					boolean needRequest = false;
					String[] missingPermissions = PermissionUtils.getMissingRequiredPermissions(getApplicationContext());
					for (String mp : missingPermissions) {
						if (!shouldShowRequestPermissionRationale(mp)) {
							needRequest = true;
						}
					}
					if (needRequest) {
						showRequestDialog();
					} else {
						this.finish();
					}
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * The Settings button opens this package's app-details page (package: plus the package name)
	 * without finishing, so returning to the screen runs onStart's check again. Cancel, back, and
	 * any other cancellation finish the activity, and touches outside the dialog are ignored.
	 */
	private void showRequestDialog() {
		String[] missingPermissions = PermissionUtils.getMissingRequiredPermissions(getApplicationContext());
		AlertDialog.Builder builder = PermissionUtils.getRequestDialogBuilder(
				new ArrayList<>(Arrays.asList(missingPermissions)), this);

		builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.parse(PACKAGE_URI_PREFIX + getPackageName()));
				startActivity(intent);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				VVMActivity.this.finish();
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				VVMActivity.this.finish();
			}
		});

		mRequestDialog = builder.create();
		if (mRequestDialog != null && !mRequestDialog.isShowing()) {
			mRequestDialog.setCanceledOnTouchOutside(false);
			mRequestDialog.show();
		}
	}

	/**
	 * Flags are reset, and the select-all bar starts hidden until selection mode. The permission
	 * check comes last, so when everything is already granted, startVVM runs inside onCreate.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		mTabhostInitialized = false;
		mIsAlreadyCheck = false;
		mNoDataConnectionMessageDisplayed = false;
		setContentView(R.layout.tabs_layout);
		Utility.updateWindow(this, this.getResources().getConfiguration().orientation);
		mTelePhonymgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		findViewById(R.id.select_all_layout).setVisibility(View.GONE);

		this.savedInstanceState = savedInstanceState;

		if (!mIsAlreadyCheck) {
			tryRequestPermission();
		}
	}

	/**
	 * After a SIM change, the flow stops here when setup never completed, leaving only the warning
	 * dialog. After a completed setup, it carries on underneath the dialog. An unauthenticated
	 * user is sent to the welcome flow and this screen closes.
	 */
	private void startVVM() {
		if (simSwapCheck()) {
			mSimSwap = true;
			if (!VVM.getPreferences().isSetupComplete()) {
				return;
			}
		}
		// Finish the activity if the user is not authenticated
		if (VVM.isInitialized() && VVM.isUserAuthenticated()) {
			VVM.updatePrefsFromServer(this);
			mImapController = ImapController.getInstance(this);
			mImapController.addListener(mMessagingListener);
			/* create the TabHost that will contain the Tabs */
			if (!mTabhostInitialized) {
				initialiseTabHost(savedInstanceState);
				// The tab tag saved under "tab" in onSaveInstanceState is restored here, after the
				// tabs exist.
				if (savedInstanceState != null) {
					mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
				}
			}

			VVM.getPreferences().setSetupComplete(true);
			// Sets the baseline that MessageContentObserver compares new counts against.
			mPreviousVoiceMailCount = VVM.getPreferences().getRemoteMessageCount();
			mSetupCompleteFlag = getIntent().getBooleanExtra("SetupCompleted", false);
			// A SIM change found above has shown its warning already.
			if (!mSimSwap) {
				simSwapCheck();
			}
			checkDataConnection();
			checkMailBoxFull();
			checkVoiceMailbox();
		} else {
			VVMSetupActivity.showWelcome(this);
			finish();
		}
	}

	/**
	 * Re-applies the window layout for the new orientation, since a configuration change does not
	 * recreate the activity here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Utility.updateWindow(this, newConfig.orientation);
		if (mSimSwap) {
		}
	}

	/**
	 * Returns true only when the stored SIM identity differs from the current one according to
	 * Utility.simChanged and the account status is not "UI", in which case a non-cancelable
	 * warning is also shown. On first use, when the stored IMSI or serial is empty, the current
	 * values are saved and false is returned. If the SIM serial or subscriber ID is unavailable,
	 * nothing is compared and the result is false.
	 */
	private boolean simSwapCheck() {
		TelephonyManager mTelephonyMmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String mPreviousVoiceBoxId = VVM.getPreferences().getVoiceBoxID();
		String previousSimImsi = VVM.getPreferences().getSimImsi();
		String previousSimSerial = VVM.getPreferences().getSimSerial();
		if (mTelephonyMmgr != null && mTelephonyMmgr.getSimSerialNumber() != null
				&& mTelephonyMmgr.getSubscriberId() != null) {
			String currentSimSerialNumber = mTelephonyMmgr.getSimSerialNumber().trim();
			String currentSimSubscriberId = mTelephonyMmgr.getSubscriberId().trim();
			if (previousSimImsi.isEmpty() || previousSimSerial.isEmpty()) {
				VVM.getPreferences().setSimImsi(currentSimSubscriberId);
				VVM.getPreferences().setSimSerial(currentSimSerialNumber);
				return false;
			}
			// The line number is stored as the voice box ID only when none has been saved yet.
			if (mPreviousVoiceBoxId.isEmpty()) {
				String voiceBoxId = mTelephonyMmgr.getLine1Number();
				// Setting to shared preference
				VVM.getPreferences().setVoiceBoxID(voiceBoxId);
			}

			if (!Utility.simChanged(previousSimImsi, previousSimSerial, currentSimSubscriberId, currentSimSerialNumber)) {
				return false;
			}
			if(!VVM.getAccountInfo(getApplicationContext()).getStatus().equals("UI")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.Warning);
				builder.setMessage(R.string.sim_swap_msg).setCancelable(false)
						.setPositiveButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								VVMActivity.this.finish();
							}
						}).setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The button labelled OK wipes the app data, schedules this
								// activity to relaunch 150 ms of elapsed realtime from now, and
								// kills the process, so the app restarts with empty preferences.
								Utility.clearApplicationData(getApplicationContext());
								Intent intent = new Intent(getApplicationContext(), VVMActivity.class);
								AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
								PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent,PendingIntent.FLAG_IMMUTABLE);
								mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 150, pi);
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		BadgeManager.updateBadgeProvider(getApplicationContext());
		// The call listener and observer are registered only on a normal resume, and onPause
		// mirrors this check before removing them.
		if (mSimSwap || !PermissionUtils.hasRequiredPermissions(getApplicationContext())) {
			return;
		}
		if (mTelePhonymgr != null) {
			mTelePhonymgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		if (!VVM.isUserAuthenticated()) {
			VVMSetupActivity.showWelcome(this);
			finish();
			return;
		}
		// setIntent(null) makes the jump to the New tab happen once per notification launch;
		// onNewIntent stores later notification intents so the next resume honours them.
		if (getIntent() != null && getIntent().hasExtra("FROM_NOTIFICATION")) {
			if (mTabHost != null) {
				setIntent(null);
				mTabHost.setCurrentTabByTag(NEW_TAG);
				mTabHost.getTabWidget().focusCurrentTab(NEW);
			}
		}
		// Registration triggers an immediate onChange, so the title, badge and menu items refresh
		// on every resume.
		registerObserver();
		setTitle();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	/**
	 * Runs the permission check again when the user returns, for example from the settings page;
	 * the flag prevents a second request right after onCreate.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (!mIsAlreadyCheck) {
			tryRequestPermission();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mSimSwap) {
			return;
		}
		if (mTelePhonymgr != null) {
			mTelePhonymgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		unregisterObserver();
	}

	/**
	 * Detaches the listener from the shared controller so mail-check callbacks stop reaching this
	 * destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mImapController != null) {
			mImapController.removeListener(mMessagingListener);
		}
	}

	/**
	 * Ringing and off-hook both count as an active call; only idle clears the flag.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_OFFHOOK:
			case TelephonyManager.CALL_STATE_RINGING:
				mActiveCall = true;
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				if (mActiveCall)
					mActiveCall = false;
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	/**
	 * Set when a connection warning is shown and cleared only by its OK button, so dismissing it
	 * with back keeps further warnings off until the next onCreate.
	 */
	private boolean mNoDataConnectionMessageDisplayed = false;

	/**
	 * The first matching case picks the message: no SIM; airplane mode without Wi-Fi calling, with
	 * a separate text when Wi-Fi is on; mobile data off with Wi-Fi on and no Wi-Fi calling; or
	 * neither data nor Wi-Fi, which keeps the default no-connection text. For example, data off
	 * with Wi-Fi and Wi-Fi calling on matches nothing, so no dialog appears.
	 */
	private void checkDataConnection() {
		boolean toast = false;
		int msgId = R.string.no_connection;
		boolean isMobileDataEnabled = Utility.isMobileDataEnabled(this);
		boolean isWifiEnabled = Utility.isWifiEnabled(this);
		boolean isWifiCallingEnabled = Utility.isWifiCallingEnabled(this);
		if (Utility.isSimCardNotAvailable(this)) {
			msgId = R.string.vvm_wifi_no_sim_card;
			toast = true;
		} else if (Utility.isAirPlaneModeOn(this) && !isWifiCallingEnabled) {
			msgId = R.string.vvm_wifi_full_aiplane_mode;
			if (isWifiEnabled) {
				msgId = R.string.vvm_wifi_airplane_mode_wifi;
			}
			toast = true;
		} else if (!isMobileDataEnabled && isWifiEnabled && !isWifiCallingEnabled) {
			msgId = R.string.vvm_wifi_wifi_initialized;
			toast = true;
		} else if (!isMobileDataEnabled && !isWifiEnabled) {
			toast = true;
		}
		if (toast && !mNoDataConnectionMessageDisplayed) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.Warning);
			builder.setMessage(msgId).setCancelable(true)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							mNoDataConnectionMessageDisplayed = false;
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			mNoDataConnectionMessageDisplayed = true;
		}

	}

	/**
	 * For example, a count of 38 shows the almost-full text unless a capacity dialog is already
	 * open. A count of 40 dismisses any open dialog and shows the full text in its place. A count
	 * of 36 or less does nothing.
	 */
	private void checkMailBoxFull() {
		int mailBoxlimit = VVM.getPreferences().getRemoteMessageCount();
		if (mailBoxlimit > ALMOST_FULL) {
			int msdID = R.string.mail_box_almost_full;
			if (mailBoxlimit == FULL) {
				msdID = R.string.mail_box_full;
				if (mAlertForMailBoxFull != null && mAlertForMailBoxFull.isShowing()) {
					mAlertForMailBoxFull.dismiss();
					mAlertForMailBoxFull = null;
				}
			}
			if (mAlertForMailBoxFull == null || !mAlertForMailBoxFull.isShowing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.Warning);
				builder.setMessage(msdID).setCancelable(false)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mAlertForMailBoxFull = null;
							}
						});
				mAlertForMailBoxFull = builder.create();
				mAlertForMailBoxFull.show();
			}
		}

	}

	/**
	 * Two menus are inflated depending on mSelectMode, and invalidateOptionsMenu in ToggleMode
	 * triggers the switch. The item references cached in normal mode are what updateMenuItems and
	 * the mail-check listener enable or disable.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mSelectMode) {
			getMenuInflater().inflate(R.menu.select, menu);
			mDone = menu.findItem(R.id.action_bar_delete);
			mDone.setEnabled(false);
		} else {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.vvm, menu);
			mRefreshItem = menu.findItem(R.id.action_refresh);
			mMenuPlayAll = menu.findItem(R.id.action_play_all_menu);
			mActionBarPlayAll = menu.findItem(R.id.action_play_all);
			mMenuDelete = menu.findItem(R.id.action_delete_menu);
			updateMenuItems();
		}
		return true;
	}

	/**
	 * In selection mode, back leaves selection instead of closing the screen.
	 */
	@Override
	public void onBackPressed() {
		if (mSelectMode) {
			mSelectMode = false;
			ToggleMode();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Delete, refresh and confirm-delete act only when Utility.showNomobileDataConnection returns
	 * false. Confirm-delete removes the checked messages and then leaves selection mode, and the
	 * up arrow also exits selection.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_delete_menu:
			if (!Utility.showNomobileDataConnection(this)) {				
				mSelectMode = true;
				ToggleMode();
			}
			return true;
		case R.id.action_refresh:
			if (!Utility.showNomobileDataConnection(this)) {
				checkVoiceMailbox();
			}
			return true;
		case R.id.action_play_all:
		case R.id.action_play_all_menu:
			playAll();
			return true;
		case R.id.action_settings:
			SettingsActivity.show(this);
			return true;
		case R.id.action_bar_cancel:
			mSelectMode = false;
			ToggleMode();
			return true;
		case R.id.action_bar_delete:
			if (!Utility.showNomobileDataConnection(this)) {				
				deleteMessages();
				mSelectMode = false;
				ToggleMode();
			}
			return true;
		case android.R.id.home:
			mSelectMode = false;
			ToggleMode();
			return true;
		default:
				return super.onOptionsItemSelected(item);
		}
		}
	/**
	 * Needs mImapController, which startVVM sets. The check is stamped with the current time, and
	 * mMessagingListener receives its start and finish callbacks.
	 */
	public void checkVoiceMailbox() {
			
			if (!Utility.isSimCardNotAvailable(this)) {
				mImapController.checkVoiceMail(System.currentTimeMillis(), mMessagingListener);
			} else {
				Log.d("VVM Activity", "SIM card Not available.");
			}			
	}

	/**
	 * Applies mSelectMode to the current tab's adapter and fragment. Entering hides the tabs,
	 * shows the select-all bar and titles the screen "0 selected"; leaving clears every selection
	 * and restores the unread title. The select-all checkbox is shared through a static field on
	 * VVMListFragment.
	 */
	private void ToggleMode() {
		VVMListFragment frag = (VVMListFragment) mLastTab.fragment;
		final VVMListAdapter adapter = frag.mAdapter;
		adapter.setCheckboxVisible(mSelectMode);
		adapter.notifyDataSetChanged();
		frag.mSelectionMode = mSelectMode;

		ActionBar actionBar = getActionBar();
		VVMListFragment.mSelectAllCbx = ((CheckBox) findViewById(R.id.cbx_selectall));
		if (mSelectMode) {
			mTabHost.getTabWidget().setVisibility(View.GONE);
			findViewById(R.id.select_all_layout).setVisibility(View.VISIBLE);
			actionBar.setDisplayHomeAsUpEnabled(true);
			setTitle(0 + " selected");
		} else {
			mTabHost.getTabWidget().setVisibility(View.VISIBLE);
			findViewById(R.id.select_all_layout).setVisibility(View.GONE);
			adapter.selectAll(false);
			VVMListFragment.mSelectAllCbx.setChecked(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			setTitle();
		}
		// mCheckedFromListView marks checkbox changes that come from the list itself; only changes
		// made by the user here select or clear every row, enable delete and update the count. The
		// flag is reset after each change.
		VVMListFragment.mSelectAllCbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!VVMListFragment.mCheckedFromListView) {
					adapter.selectAll(isChecked);
					mDone.setEnabled(isChecked);
					setTitle(adapter.messagesToDelete() + " selected");
				}
				VVMListFragment.mCheckedFromListView = false;
			}
		});
		invalidateOptionsMenu();
	}

	/**
	 * Hands the checked message IDs to VVMService, where a null array means nothing was checked.
	 */
	private void deleteMessages() {
		VVMListFragment frag = (VVMListFragment) mLastTab.fragment;
		final VVMListAdapter adapter = frag.mAdapter;
		long[] delete = adapter.getMessageIdsToDelete();
		if (delete != null) {
			VVMService.deleteMessages(getApplicationContext(), delete);
		}
	}

	/**
	 * Reads the unread count and labels the New tab (child 1) with it. For example, 3 unread gives
	 * the New label followed by " (3)" and a title of "3 " plus the plural voicemail string. In
	 * selection mode, the selection count overrides the title. Requires mTabHost to exist.
	 */
	private void setTitle() {
		Integer unreadCount = Utility.getUnreadCount(this);
		View tabWidget = mTabHost.getTabWidget().getChildAt(NEW);
		TextView title = (TextView) tabWidget.findViewById(android.R.id.title);
		if (unreadCount > 0) {
			title.setText(getResources().getString(R.string.filter_new) + " (" + unreadCount + ")");
			if (unreadCount == 1) {
				this.setTitle(unreadCount + " " + getResources().getString(R.string.voicemail_title));
			} else {
				this.setTitle(unreadCount + " " + getResources().getString(R.string.multiple_voicemail_title));
			}
		}
		if (unreadCount == 0) {
			title.setText(getResources().getString(R.string.filter_new));
			this.setTitle(getResources().getString(R.string.app_title));
		}
		if (mSelectMode) {
			VVMListFragment frag = (VVMListFragment) mLastTab.fragment;
			final VVMListAdapter adapter = frag.mAdapter;
			this.setTitle(adapter.messagesToDelete() + " selected");
		}
	}

	/**
	 * Plays every message the current tab's adapter offers, but only when no call is ringing or in
	 * progress; otherwise a toast explains why nothing plays.
	 */
	private void playAll() {

		if (!mActiveCall) {
			VVMListFragment frag = (VVMListFragment) mLastTab.fragment;
			final VVMListAdapter adapter = frag.mAdapter;
			long[] messageIds = adapter.getMessageIdsToPlay();
			if (messageIds != null) {
				VVMMessageActivity.playAll(this, messageIds);
			}
		} else {
			Toast.makeText(this, R.string.play_toast_incall, Toast.LENGTH_SHORT).show();
		}

	}
	


	/**
	 * One subclass per tab sets mType to FLAG_ALL, FLAG_NEW or FLAG_SAVED. Each is public static
	 * with a no-argument constructor because onTabChanged builds it by class name through
	 * Fragment.instantiate.
	 */
	public static class ALLListFragment extends VVMListFragment {

		public ALLListFragment() {
			super.mType = VVMContent.FLAG_ALL;
		}
	}

	public static class NEWListFragment extends VVMListFragment {

		public NEWListFragment() {
			super.mType = VVMContent.FLAG_NEW;
		}
	}

	public static class SAVEDListFragment extends VVMListFragment {

		public SAVEDListFragment() {
			super.mType = VVMContent.FLAG_SAVED;
		}
	}

	/**
	 * The current tab tag is saved under "tab" for startVVM to restore.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mSimSwap || !PermissionUtils.hasRequiredPermissions(getApplicationContext())) {
			return;
		}
		if (outState != null) {
			if (mTabHost != null) {
				outState.putString("tab", mTabHost.getCurrentTabTag());
			}
		}
		super.onSaveInstanceState(outState);

	}

	/**
	 * All three tabs receive the same saved-state bundle as fragment arguments.
	 * onTabChanged(ALL_TAG) is called directly to attach the first fragment, and the listener is
	 * set only afterwards, so later taps are the only changes it handles.
	 */
	private void initialiseTabHost(Bundle args) {
		mTabhostInitialized = true;
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		TabInfo tabInfo = null;
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(ALL_TAG).setIndicator(getResources().getString(R.string.filter_all));
		VVMActivity.addTab(this, mTabHost, tabSpec, (tabInfo = new TabInfo(ALL_TAG, ALLListFragment.class, args)), null);
		mapTabInfo.put(tabInfo.tag, tabInfo);
		TabHost.TabSpec tabSpec_new = mTabHost.newTabSpec(NEW_TAG).setIndicator(getResources().getString(R.string.filter_new));
		addTab(this, this.mTabHost, tabSpec_new, (tabInfo = new TabInfo(NEW_TAG, NEWListFragment.class, args)), null);
		mapTabInfo.put(tabInfo.tag, tabInfo);
		/* Defining Saved Tab */
		TabHost.TabSpec tabSpec_saved = mTabHost.newTabSpec(SAVED_TAG).setIndicator(getResources().getString(R.string.filter_saved));
		addTab(this, this.mTabHost, tabSpec_saved, (tabInfo = new TabInfo(SAVED_TAG, SAVEDListFragment.class, args)), null);
		mapTabInfo.put(tabInfo.tag, tabInfo);
		onTabChanged(ALL_TAG);
		mTabHost.setOnTabChangedListener(this);
	}

	/**
	 * The content factory supplies empty placeholder views because the visible list lives in
	 * R.id.realtabcontent and is swapped by fragment transactions. A fragment restored under this
	 * tag is detached at once, so onTabChanged can attach it later instead of creating a
	 * duplicate.
	 */
	private static void addTab(VVMActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo, Drawable background) {
		// Attach a Tab view factory to the spec
		tabSpec.setContent(new MyTabFactory(activity));
		String tag = tabSpec.getTag();
		// Check to see if we already have a fragment for this tab, probably
		// from a previously saved state. If so, deactivate it, because our
		// initial state is that a tab isn't shown.
		tabInfo.fragment = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			ft.detach(tabInfo.fragment);
			ft.commit();
			activity.getSupportFragmentManager().executePendingTransactions();
		}
		tabHost.setBackground(background);
		tabHost.addTab(tabSpec);
	}

	/**
	 * Every title is reset to black first. When the tab differs from mLastTab, compared by
	 * identity since TabInfo has no equals, the old fragment is detached and the new one is
	 * attached, or created the first time, then committed and executed immediately. The menu
	 * refresh is posted 200 ms later rather than run right away, and an unknown tag only resets
	 * the colours.
	 */
	@Override
	public void onTabChanged(String tabId) {
		TabInfo newTab = mapTabInfo.get(tabId);
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			View tabWidget = mTabHost.getTabWidget().getChildAt(i);
			TextView title = (TextView) tabWidget.findViewById(android.R.id.title);
			title.setTextColor(getApplicationContext().getColor(R.color.black));

		}

		if (newTab != null) {

			if (!newTab.equals(mLastTab)) {
				FragmentManager fm = VVMActivity.this.getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				if (mLastTab != null) {
					if (mLastTab.fragment != null) {
						ft.detach(mLastTab.fragment);
					}
				}
				if (newTab.fragment == null) {
					newTab.fragment = (ListFragment) Fragment.instantiate(VVMActivity.this, newTab.clss.getName(),
							newTab.args);
					ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
				} else {
					ft.attach(newTab.fragment);
				}

				mLastTab = newTab;
				ft.commit();
				fm.executePendingTransactions();
				mHandler.postDelayed(new Runnable() {
					public void run() {
						updateMenuItems();
					}
				}, 200);
				View tabWidget = mTabHost.getTabWidget().getChildAt(getIndex(newTab));
				TextView title = (TextView) tabWidget.findViewById(android.R.id.title);
				title.setTextColor(getApplicationContext().getColor(R.color.color_control_activated));
			}
		}
	}

	/**
	 * Maps a tag to its widget position; any tag other than All or New gives 2. The order must
	 * match the order of addTab calls in initialiseTabHost.
	 */
	private int getIndex(TabInfo newTab) {
		int index = 2;
		if (newTab.tag.equals(ALL_TAG)) {
			index = 0;
		} else if (newTab.tag.equals(NEW_TAG)) {
			index = 1;
		}
		return index;
	}

	/**
	 * Delete and both play-all items are enabled only when the current tab's adapter has rows.
	 * Until the menu is inflated and the adapter exists, this does nothing.
	 */
	public void updateMenuItems() {
		if (mLastTab == null) {
			return;
		}
		VVMListFragment frag = (VVMListFragment) mLastTab.fragment;
		VVMListAdapter adapter = frag.mAdapter;
		if (mMenuDelete == null || mMenuPlayAll == null || mActionBarPlayAll == null || adapter == null) {
			return;
		}
		boolean enable = !(adapter.isEmpty());
		mMenuDelete.setEnabled(enable);
		mMenuPlayAll.setEnabled(enable);
		mActionBarPlayAll.setEnabled(enable);

	}

	static class MyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		public MyTabFactory(Context context) {
			mContext = context;
		}

		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	/**
	 * fragment stays null until the tab is first selected or a restored fragment is found for its
	 * tag in addTab.
	 */
	private static class TabInfo {
		private String tag;
		private Class<?> clss;
		private Bundle args;
		private ListFragment fragment;

		TabInfo(String tag, Class<?> clazz, Bundle args) {
			this.tag = tag;
			this.clss = clazz;
			this.args = args;
		}
	}
	
	/**
	 * notifyForDescendants is true, so changes under any child URI are reported. The immediate
	 * onChange(true) refreshes the screen without waiting for a real change.
	 */
	private void registerObserver() {
		if (mObserver == null) {
			ContentResolver resolver = getContentResolver();
			mObserver = new MessageContentObserver(null);
			resolver.registerContentObserver(VVMContent.Message.NOTIFIER_URI, true, mObserver);
			mObserver.onChange(true);
		}
	}

	public void unregisterObserver() {
		if (mObserver != null) {
			getContentResolver().unregisterContentObserver(mObserver);
			mObserver = null;
		}
	}

	/**
	 * It is built with a null handler, so onChange may arrive on a background thread, which is why
	 * its work is moved to the UI thread.
	 */
	private class MessageContentObserver extends ContentObserver {
		
		public MessageContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					setTitle();
					BadgeManager.updateBadgeProvider(getApplicationContext());
					updateMenuItems();
					int currentMailboxCount = VVM.getPreferences().getRemoteMessageCount();
					// For example, going from 36 to 37 messages shows the almost-full warning.
					// With a previous count of 38 and the setup flag set, the warning shows once
					// even without growth, and the flag is cleared. The current count then becomes
					// the new baseline.
					if (mPreviousVoiceMailCount >= 36 && currentMailboxCount > mPreviousVoiceMailCount) {
						checkMailBoxFull();
					} else if (mPreviousVoiceMailCount > 36 && mSetupCompleteFlag) {
						mSetupCompleteFlag = false;
						checkMailBoxFull();
					}
					mPreviousVoiceMailCount = currentMailboxCount;
					Log.d("VVM msg count", "Previous Message count is " + mPreviousVoiceMailCount);
				}
			});
		}
	}

}
