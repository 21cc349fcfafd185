/*
 * Shows the app's settings screen and lets the user pick one of three voicemail greeting types,
 * recording audio first when the chosen type needs it. A click on a greeting checkbox either sends
 * the new type to the server through ImapController or opens a dialog. Recording goes through a
 * permission check and GreetingRecordDialogFragment, then comes back to greetingState, which
 * uploads the file and sets the type. The MessagingListener callbacks, posted through mHandler,
 * reconcile mDisplayingGreetingType with mRunningGreetingType, refresh the checkboxes and close
 * the shared progress dialog mDialog; the listener is registered in onCreate and removed in
 * onDestroy.
 */
package com.samsung.attvvm.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Toast;

import com.samsung.attvvm.R;
import com.samsung.attvvm.VVM;
import com.samsung.attvvm.exception.MessagingException;
import com.samsung.attvvm.greeting.GreetingRecordDialogFragment;
import com.samsung.attvvm.greeting.GreetingRecordHelper;
import com.samsung.attvvm.greeting.GreetingRecorderState;
import com.samsung.attvvm.imap.ImapController;
import com.samsung.attvvm.messaging.MessagingListener;
import com.samsung.attvvm.utils.PermissionUtils;
import com.samsung.attvvm.utils.Preferences;
import com.samsung.attvvm.utils.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

/**
 * Implements GreetingRecorderState so the recording and greeting dialogs can hand the finished
 * recording back through greetingState.
 */
public class SettingsFragment extends PreferenceFragment implements GreetingRecorderState{

	protected static final String PACKAGE_URI_PREFIX = "package:";
	/**
	 * ImapController callbacks are posted through this handler so that preference and dialog
	 * changes run on the thread that created the fragment.
	 */
	private final Handler mHandler = new Handler();
	private CheckBoxPreference mCustomCheckBox;
	private CheckBoxPreference mNameCheckBox;
	private CheckBoxPreference mDefaultCheckBox;

	private Preference mNotificationBox;
	/**
	 * Shared by the server fetch in onPreferenceTreeClick and by saveGreeting; while it is
	 * non-null, a second fetch is not started, and DismissDialog clears it.
	 */
	private ProgressDialog mDialog;
	/**
	 * These two values are also the permission request codes and the type passed to
	 * GreetingRecordDialogFragment, so greetingState and onRequestPermissionsResult can tell the
	 * two recordings apart.
	 */
	public static final int GREETING_TYPE_CUSTOM = 0;
	public static final int GREETING_TYPE_NAME = 1;
	static final String GREETING_TYPE_NAME_STRING = "name";
	static final String GREETING_TYPE_CUSTOM_STRING = "custom";
	private ImapController mImapController;

	/**
	 * Key of the nested screen that holds the greeting checkboxes; it is also the target of the
	 * setup-mode redirect in getPreferenceScreen.
	 */
	public static String CHANGE_GREETING = "change_greeting";
    /**
     * Boolean intent extra; when it is true, getPreferenceScreen returns only the change_greeting
     * subscreen.
     */
    public static String FROM_SETUP_SCREEN = "FromSetupScreen";

    private AlertDialog mRequestDialog = null;

	static final String TYPE_EXTRA = "type";

	private boolean mAttached;

	private boolean mPaused;
	/**
	 * Holds the greeting type currently stored in the server.
	 */
	private String mRunningGreetingType = Preferences.getInstance(getActivity()).getGreetingType();

	/**
	 * Holds the greeting type currently being displayed.
	 */
	private String mDisplayingGreetingType = mRunningGreetingType;

    /**
     * Guards the check-then-set of mDialog when the greeting subscreen is opened.
     */
    Object mPopupLock = new Object();

	private MessagingListener mMessagingListener = new MessagingListener() {
	    @Override
	    public void updateGreetingTypeFinished() {
	        // On success, the type just sent becomes the confirmed baseline and the checkboxes are
	        // enabled again.
	        mHandler.post(new Runnable() {
	            @Override
	            public void run() {
	                mRunningGreetingType = mDisplayingGreetingType;
	                updateCheckboxes();
	                setAllGreetingPrefsEnabled(true);
					DismissDialog();
					Toast.makeText(getActivity(), getResources().getString(R.string.upload_greeting), Toast.LENGTH_SHORT).show();
	            }
	        });
	    }

	    @Override
	    public void updateGreetingTypeStarted(String type) {
	        // All three checkboxes stay disabled while an update is running, so a second type
	        // change cannot be sent until a finished or failed callback.
	        mHandler.post(new Runnable() {
	            @Override
	            public void run() {
	                updateCheckboxes();
	                setAllGreetingPrefsEnabled(false);
	            }
	        });
	    }

	    @Override
	    public void updateGreetingTypeFailed(MessagingException me) {
	        mHandler.post(new Runnable() {
	            @Override
	            public void run() {
	                // On failure, the displayed type is rolled back to the last type the server
	                // confirmed, so the checkmark returns to its previous box.
	                mDisplayingGreetingType = mRunningGreetingType;
	                updateCheckboxes();
	                setAllGreetingPrefsEnabled(true);
					DismissDialog();

	            }
	        });
	    }

	    @Override
	    public void updateGreetingValuesFinished() {
	        mHandler.post(new Runnable() {
	            @Override
	            public void run() {
	                // A server fetch replaces both what is shown and the rollback baseline, since the
	                // fetched type is the one stored on the server.
	                mRunningGreetingType = mDisplayingGreetingType = Preferences.getInstance(getActivity()).getGreetingType();
	                updateCheckboxes();
					DismissDialog();
	            }
	        });
	    }

	    @Override
	    public void updateGreetingValuesFailed(MessagingException me) {
	        mHandler.post(new Runnable() {
	            @Override
	            public void run() {
					// A failed fetch only closes the progress dialog; both greeting-type fields
					// and the checkboxes keep their previous state.
					DismissDialog();
	            }
	        });
	    }

	};
	/**
	 * Maps the server's greeting type strings to the checkboxes: a value equal to one of the three
	 * strings checks that box and clears the other two, and any other value, null included, leaves
	 * all three unchecked.
	 */
	private void updateCheckboxes() {
		mDefaultCheckBox.setChecked("StandardWithNumber".equals(mDisplayingGreetingType));
		mNameCheckBox.setChecked("StandardWithName".equals(mDisplayingGreetingType));
		mCustomCheckBox.setChecked("Personal".equals(mDisplayingGreetingType));

	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must be inflated before the findPreference calls below, which would
		// otherwise return null.
		addPreferencesFromResource(R.xml.general_settings);
		mDefaultCheckBox = (CheckBoxPreference) findPreference("default_greeting");
		mNameCheckBox = (CheckBoxPreference) findPreference("name_greeting");
		mCustomCheckBox = (CheckBoxPreference) findPreference("custom_greeting");
		mNotificationBox = findPreference("show_notifications");
		mImapController = ImapController.getInstance(getActivity());
		// Registering here lets update and fetch results reach this fragment; onDestroy removes
		// the same listener.
		mImapController.addListener(mMessagingListener);

		Preference versionPref = findPreference("show_version");
		// If the package lookup fails, the version preference keeps the summary from the XML.
		PackageInfo packageInfo = null;
		try {
			PackageManager manager = getActivity().getPackageManager();
			if (manager != null) {
				packageInfo = manager.getPackageInfo(getActivity().getPackageName(), 0);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packageInfo != null) {
			versionPref.setSummary(packageInfo.versionName);
		}

		// The color span covers the whole title, from 0 to its length.
		SpannableString spanString = new SpannableString(getResources().getString(R.string.settings_pref_greetings_title));
		spanString.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.actionbar_menu_text_color)), 0,
				spanString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		// This goes through the overridden getPreferenceScreen, so in setup mode the lookup starts
		// from the change_greeting subscreen rather than the root.
		Preference customPref = getPreferenceScreen()
				.findPreference(CHANGE_GREETING);
		customPref.setTitle(spanString);

        if (Utility.isDexMode(getActivity())) {
            Preference dexPref = findPreference("change_greeting");
            getPreferenceScreen().removePreference(dexPref);
        }
	}

    /**
     * When the hosting activity's intent carries FROM_SETUP_SCREEN as true, callers get the
     * change_greeting subscreen instead of the root, so lookups and removals act on that subtree.
     * A missing key throws a RuntimeException, and before inflation the null root is returned
     * unchanged.
     */
    @Override
    public PreferenceScreen getPreferenceScreen() {
        PreferenceScreen prefScreen = super.getPreferenceScreen();
        if (getActivity().getIntent().getBooleanExtra(
                FROM_SETUP_SCREEN, false)) {

            if (prefScreen != null) {
                PreferenceScreen pref = findByKey(prefScreen, CHANGE_GREETING);
                if (pref == null) {
                    throw new RuntimeException("key " + CHANGE_GREETING + " not found");
                }
                return pref;
            }
        }
        return prefScreen;
    }
    /**
     * Depth-first search that descends only into nested PreferenceScreens, returning the first
     * match in child order. A screen placed inside a PreferenceCategory is never reached, because
     * a category is not a PreferenceScreen.
     */
    private PreferenceScreen findByKey(PreferenceScreen root, String key) {
        if (key.equals(root.getKey())) {
            return root;
        }

        for (int i = 0; i < root.getPreferenceCount(); i++) {
            Preference pref = root.getPreference(i);
            if (pref instanceof PreferenceScreen) {
                PreferenceScreen result = findByKey((PreferenceScreen)pref, key);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// mAttached and mPaused gate the dialog-fragment commits in showCustomGreetingDialog and
		// showRecordedNameDialog, since a commit after the state is saved throws.
		mAttached = true;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mAttached = false;
	}

	@Override
	public void onPause() {
		mPaused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mPaused = false;
	}

	@Override
	public void onDestroy() {
		// Removing the listener stops the shared controller from calling back into this fragment
		// after it is destroyed.
		mImapController.removeListener(mMessagingListener);
		super.onDestroy();
	}

	@Override
	public void onStop() {
	    super.onStop();

	}
	private void setAllGreetingPrefsEnabled(boolean enabled) {
        mDefaultCheckBox.setEnabled(enabled);
        mNameCheckBox.setEnabled(enabled);
        mCustomCheckBox.setEnabled(enabled);

    }
	/**
	 * The displayed type is set before the request so that the finished or failed callback can
	 * commit it or roll it back.
	 */
	private void setGreetingTypeDefault() {
        mDisplayingGreetingType = "StandardWithNumber";
        mImapController.updateGreetingTypeOnServer(getActivity(), VVM.getAccountInfo(getActivity()), "StandardWithNumber", mMessagingListener);
    }
	public void setGreetingTypeName() {
        mDisplayingGreetingType = "StandardWithName";
        mImapController.updateGreetingTypeOnServer(getActivity(), VVM.getAccountInfo(getActivity()), "StandardWithName", mMessagingListener);
    }

	public void setGreetingTypeCustom() {
        mDisplayingGreetingType = "Personal";
        mImapController.updateGreetingTypeOnServer(getActivity(), VVM.getAccountInfo(getActivity()), "Personal", mMessagingListener);
    }
	/**
	 * By the time this runs, the framework has already toggled a clicked checkbox, so isChecked
	 * reports the new state. The greeting branches revert that toggle, and a checkmark moves only
	 * through updateCheckboxes once the server confirms. Returning false leaves the default
	 * handling in place, such as opening the change_greeting subscreen.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		String prefKey = preference.getKey();
		// The password change opens only when Utility.showNomobileDataConnection returns false.
		if (prefKey.equals("change_password") && !Utility.showNomobileDataConnection(getActivity().getApplicationContext())) {
			VVMSetupActivity.showChangePassword(getActivity());
			return true;
		}
		if(preference.getKey().equals("custom_greeting")){
			CheckBoxPreference s = (CheckBoxPreference) preference;
			if(s.isChecked()){ // Checking behaviour for custom greeting
			    if(!VVM.getPreferences().isPersonalGTExists()){
			        showForCustomGreeting();
			    }
			    else{
			        showCustomGreetingDialog();
			    }
				// Tapping an unchecked Personal box turns isChecked true; it is unchecked again
				// here and gets its checkmark only from updateGreetingTypeFinished after the
				// upload and type update.
				s.setChecked(false);
			}else{ // Unchecking behaviour for custom greeting

					// The active greeting cannot be turned off by unchecking it; the box is
					// checked again and the greeting dialog opens instead.
					s.setChecked(true);
					showCustomGreetingDialog();
			}
		}
		else if(preference.getKey().equals("default_greeting")){
			CheckBoxPreference s = (CheckBoxPreference) preference;
			if(s.isChecked()){ // Checking behaviour for default greeting
				// The default greeting needs no recording, so the type change goes straight to the
				// server.
				setGreetingTypeDefault();
				s.setChecked(false);
			}else{ // Unchecking behaviour for default greeting
					s.setChecked(true);
			}

		}
		else if(preference.getKey().equals("name_greeting")){
			CheckBoxPreference s = (CheckBoxPreference) preference;
			if(s.isChecked()){ // Checking behaviour for name greeting
			    if(!VVM.getPreferences().isRecordedNameGTExists()){
                    showForRecordedName();
			    }
			    else{
			        showRecordedNameDialog();
                }
				s.setChecked(false);
			}else{ // Unchecking behaviour for name greeting
				s.setChecked(true);
				showRecordedNameDialog();
			}

		}
		else if(preference.getKey().equals("show_notifications")){
			// Opens the system notification settings page for this app's package.
			Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
			intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, VVM.getContext().getPackageName());
			startActivity(intent);
        }
		else if(preference.getKey().equals("auto_save")){
			// The switch has already toggled, so its new state is copied into the app preferences.
			if(((SwitchPreference)preference).isChecked()){
				VVM.getPreferences().setAutoSaveMessageEnable(true);
			}else{
				VVM.getPreferences().setAutoSaveMessageEnable(false);
			}

		}else if(preference.getKey().equals("change_greeting")){
			PreferenceScreen pref = (PreferenceScreen) findPreference("change_greeting");
            // With no data connection, the subscreen dialog that the click just opened is closed
            // again.
            if (Utility.showNomobileDataConnection(getActivity().getApplicationContext())) {
                pref.getDialog().dismiss();
            } else {
                synchronized (mPopupLock) {
                    // Only one fetch runs at a time. Cancelling the progress dialog clears mDialog
                    // and also closes the subscreen, returning the user to the main settings.
                    if (mDialog == null) {
						mImapController.updateGreetingPrefsFromServer(getActivity(), VVM.getAccountInfo(getActivity()), mMessagingListener);

						mDialog = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.setup_please_wait), true, true, new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								DismissDialog();
								PreferenceScreen screen = (PreferenceScreen) findPreference("change_greeting");
								if (screen.getDialog() != null) {
									screen.getDialog().dismiss();
								}
							}
						});
                    }
                }

            }
        }
		return false;
	}

	/**
	 * Clears mDialog whether it was still showing or already cancelled, which re-enables the fetch
	 * guard above.
	 */
	private void DismissDialog(){
		if(mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}
		mDialog = null;
	}

	/**
	 * type doubles as the permission request code, matched against GREETING_TYPE_CUSTOM and
	 * GREETING_TYPE_NAME in onRequestPermissionsResult.
	 */
	private void tryRequestPermission(int type){
        String[] deniedPermission =
                PermissionUtils.getMissingRecordingPermission(getActivity());
        if (deniedPermission.length == 0) {
            if (type == GREETING_TYPE_CUSTOM) {
                performCustomGreeting();
            } else {
                performRecordedName();
            }
        } else {
            // The request code is the greeting type, so onRequestPermissionsResult knows which
            // recording to start.
            requestPermissions(deniedPermission, type);
        }
	}

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
	    // If a needed permission is still missing and any missing permission reports no rationale,
	    // a dialog pointing to the app settings is shown. If every missing permission still
	    // reports a rationale, nothing is shown and the checkbox stays unchecked.
	    if (PermissionUtils.hasRecordPermission(getActivity()) && requestCode == GREETING_TYPE_CUSTOM) {
	        performCustomGreeting();
        } else if (PermissionUtils.hasRecordPermission(getActivity()) && requestCode == GREETING_TYPE_NAME) {
            performRecordedName();
        } else {
            String[] permissionState = PermissionUtils.getMissingRecordingPermission(getActivity());
            boolean isNeverAskAgainSelected = false;
            for (String permission : permissionState) {
                if (!shouldShowRequestPermissionRationale(permission)) {
                    isNeverAskAgainSelected = true;
                }
            }
            if (isNeverAskAgainSelected) {
                showRequestDialog();
            }
        }
    }

    /**
     * Lists the missing recording permissions; Settings opens this app's details page, while the
     * cancel button or back finishes the whole activity.
     */
    private void showRequestDialog() {
        String[] permissions = PermissionUtils.getMissingRecordingPermission(getActivity());
        ArrayList<String> listPermission = new ArrayList<>(Arrays.asList(permissions));
        AlertDialog.Builder requestDialogBuilder = PermissionUtils.getRequestDialogBuilder(listPermission, getActivity());
        requestDialogBuilder.setPositiveButton(R.string.settings,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent settingIntent = new Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse(PACKAGE_URI_PREFIX + getActivity().getPackageName()));
                        startActivity(settingIntent);
                        dialog.dismiss();
                    }
                });
        requestDialogBuilder.setNegativeButton(R.string.action_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getActivity().finish();
                    }
                });
        requestDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                getActivity().finish();
            }
        });
        mRequestDialog = requestDialogBuilder.create();
        if (mRequestDialog != null && !mRequestDialog.isShowing()) {
            // Touching outside the dialog does not close it, so the buttons or back are the only
            // ways out.
            mRequestDialog.setCanceledOnTouchOutside(false);
            mRequestDialog.show();
        }

    }

	/**
	 * Both greeting dialogs share the tag CustomGreetingDialog, so while either is added, neither
	 * method adds another one. Nothing opens while the fragment is detached or paused.
	 */
	private void showCustomGreetingDialog(){
        if (mAttached && !mPaused) {
    	FragmentManager fm = getFragmentManager();
		CustomGreetingDialog dialog = (CustomGreetingDialog) fm.findFragmentByTag("CustomGreetingDialog");
		if (dialog == null) {
			 dialog = new CustomGreetingDialog().newInstance(getActivity(), this, GREETING_TYPE_CUSTOM_STRING);

				fm.beginTransaction().add(dialog, "CustomGreetingDialog")
						.commit();
		}

        }
	}

	private void showRecordedNameDialog(){
        if (mAttached && !mPaused) {
		FragmentManager fm = getFragmentManager();
		CustomGreetingDialog dialog = (CustomGreetingDialog) fm.findFragmentByTag("CustomGreetingDialog");
		if (dialog == null) {
			 dialog = new CustomGreetingDialog().newInstance(getActivity(), this, GREETING_TYPE_NAME_STRING);

				fm.beginTransaction().add(dialog, "CustomGreetingDialog")
						.commit();
		}

        }
	}


	/**
	 * Recording starts only after the recording permissions are confirmed or granted.
	 */
	public void showForCustomGreeting() {
		tryRequestPermission(GREETING_TYPE_CUSTOM);

	}

	public void showForRecordedName() {
        tryRequestPermission(GREETING_TYPE_NAME);
	}

	/**
	 * The recorder calls greetingState with this type once recording ends.
	 */
	public void performCustomGreeting() {
		GreetingRecordDialogFragment.newInstance(this, GREETING_TYPE_CUSTOM).show(getFragmentManager(), "dialog");
	}

	public void performRecordedName() {
		GreetingRecordDialogFragment.newInstance(this, GREETING_TYPE_NAME).show(getFragmentManager(), "dialog");
	}

	/**
	 * GREETING_TYPE_CUSTOM saves a custom greeting and GREETING_TYPE_NAME a recorded name. The
	 * recorded file is deleted afterwards in every case, including unknown types and failed saves.
	 */
	@Override
	public void greetingState(int type) {

	    if(type == GREETING_TYPE_CUSTOM){
	        saveGreeting(GREETING_TYPE_CUSTOM, GreetingRecordHelper.getInstance().getRecordedFile());
	    }else if(type == GREETING_TYPE_NAME) {
	        saveGreeting(GREETING_TYPE_NAME, GreetingRecordHelper.getInstance().getRecordedFile());
	    }
	    GreetingRecordHelper.getInstance().deleteRecordedFile();
	}

	/**
	 * Reads the whole recording into memory, shows a progress dialog that cannot be cancelled,
	 * uploads the audio and then sets the matching greeting type. The upload passes a null
	 * listener, so only the type update reports back, and its finished or failed callback closes
	 * mDialog. If the file cannot be opened, no dialog appears and the type stays unchanged.
	 */
	private void saveGreeting(int type, String filePath){
		BufferedInputStream fis = null;
		try {
			fis = new BufferedInputStream(new FileInputStream(new File(filePath)));
			mDialog = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.update_greeting), true,
		            true, null);
			mDialog.setCancelable(false);
			byte[] buffer = IOUtils.toByteArray(fis);

			if (type == GREETING_TYPE_CUSTOM) {
					final ImapController controller = ImapController.getInstance(getActivity());
					controller.uploadCustomGreeting(getActivity(), VVM.getAccountInfo(getActivity()), buffer, null);
					setGreetingTypeCustom();
			} else {
					final ImapController controller = ImapController.getInstance(getActivity());
					controller.uploadRecordedName(getActivity(), VVM.getAccountInfo(getActivity()), buffer, null);
					setGreetingTypeName();

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				// The stream is closed whether the upload path completed or an exception was
				// caught.
				Utility.closeQuietly(fis);
			}
		}
	}

}
