/*
 * Holds the state of the voicemail setup flow in one process-wide instance that every static
 * accessor reads or writes through getInstance, so fragments and the activity share values without
 * passing them around. The instance is created lazily on first access, cleared and seeded by init,
 * written into a Bundle by save and swapped back in by restore after the activity is recreated.
 * Only flow mode, setup type, account info, new password and fragment tag go through the parcel;
 * the step, the temp fields and the static dialog flag and message id live only in memory.
 */
package com.samsung.attvvm.ui;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.attvvm.provider.AccountInfo;

public class SetupData implements Parcelable {
    /**
     * Values for mSetupType; SETUP_TYPE_WELCOME (1) is both the field default and what commonInit
     * resets to.
     */
    public static final int SETUP_TYPE_WELCOME = 1;
    public static final int SETUP_TYPE_CHANGE = 2;
    public static final int SETUP_TYPE_MISMATCH = 3;
    public static final int SETUP_TYPE_R2G_OOBE = 4;
    public static final int SETUP_TYPE_R2G_APPTRAY = 5;

    /**
     * Values for mFlowMode; FLOW_MODE_NO_ADN (0) is both the field default and what commonInit
     * resets to.
     */
    public static final int FLOW_MODE_NO_ADN = 0;
    public static final int FLOW_MODE_CREATE_PASSWORD = 1;
    public static final int FLOW_MODE_ENTER_PASSWORD = 2;
    public static final int FLOW_MODE_PASSWORD_RESET = 3;
    public static final int FLOW_MODE_CHANGE_PASSWORD = 4;
    public static final int FLOW_MODE_PASSWORD_INADN = 5;
    public static final int FLOW_MODE_VVM_NOTPROVISIONED = 6;

    /**
     * Shared instance behind all static accessors; restore may replace it, after which references
     * held to the old object no longer see updates.
     */
    private static SetupData INSTANCE;

    // This tag is used by the state save code to name the extra.
    public static final String EXTRA_SETUP_DATA = "com.samsung.attvvm.setupdata";

    /**
     * These three are class-level, so init does not reset them and save and restore do not carry
     * them.
     */
    public static boolean isSaveinstanceState = false;
    private static boolean cellularErrorDialogFlag = false;
    /**
     * Stays -1 until setErrorMsgID stores a message id.
     */
    private static int mDiallogMsgID = -1;

    private int mFlowMode = FLOW_MODE_NO_ADN;
    private int mSetupType = SETUP_TYPE_WELCOME;
    /**
     * Not cleared by commonInit, and starts at 1 again only when a new object is built.
     */
    private int mStep = 1;
    private AccountInfo mAccountInfo;
    private String mNewPassword;
    private String mCurrentFragmentTag;
    private String mTempPassword = null;
    private CharSequence mTempStateText = null;
    private CharSequence mTempPasswordText = null;

    private SetupData() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value. The class's own loader lets the AccountInfo parcelable be
     * resolved, and fields not in the parcel keep their declared initial values, e.g. mStep is 1.
     */
    public SetupData(Parcel in) {
        ClassLoader loader = this.getClass().getClassLoader();
        mFlowMode = in.readInt();
        mSetupType = in.readInt();
        mAccountInfo = (AccountInfo)in.readParcelable(loader);
        mNewPassword = in.readString();
        mCurrentFragmentTag = in.readString();
    }

    /**
     * Shares the class lock with restore, so a first-time creation and a restore cannot interleave
     * around the null check.
     */
    public static synchronized SetupData getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SetupData();
        }
        return INSTANCE;
    }

    public static int getFlowMode() {
        return getInstance().mFlowMode;
    }

    public static void setFlowMode(int mode) {
        getInstance().mFlowMode = mode;
    }

    public static int getSetupType() {
        return getInstance().mSetupType;
    }

    public static void setSetupType(int type) {
        getInstance().mSetupType = type;
    }

    public static AccountInfo getAccountInfo() {
        return getInstance().mAccountInfo;
    }

    public static void setAccountInfo(AccountInfo accountInfo) {
        getInstance().mAccountInfo = accountInfo;
    }

    public static String getNewPassword() {
        return getInstance().mNewPassword;
    }

    public static void setNewPassword(String newPassword) {
        getInstance().mNewPassword = newPassword;
    }

    public static CharSequence getTempStateText() {
        return getInstance().mTempStateText;
    }

    public static void setTempStateText(CharSequence tempText) {
        getInstance().mTempStateText = tempText;
    }

    public static CharSequence getTempPasswordText() {
        return getInstance().mTempPasswordText;
    }

    public static void setTempPasswordText(CharSequence tempText) {
        getInstance().mTempPasswordText = tempText;
    }

    public static String getCurrentFragmentTag() {
        return getInstance().mCurrentFragmentTag;
    }

    public static String getTempPassword() {
        return getInstance().mTempPassword;
    }

    public static void setTempPassword(String tempPassword) {
        getInstance().mTempPassword = tempPassword;
    }

    public static void setCurrentStep(int step) {
        getInstance().mStep = step;
    }

    public static int getCurrentStep() {
        return getInstance().mStep;
    }

    public static void setCurrentFragmentTag(String currentFragmentTag) {
        getInstance().mCurrentFragmentTag = currentFragmentTag;
    }

    /**
     * Initialize the SetupData state.
     * @param setupType the setup type
     * @param flow the flow mode
     * @param account that is being setup
     */
    public static void init(int setupType, int flow, AccountInfo account) {
        // The reset runs first so the new password and fragment tag are cleared before the three
        // arguments are stored.
        SetupData sd = getInstance();
        sd.commonInit();
        sd.mFlowMode = flow;
        sd.mSetupType = setupType;
        sd.mAccountInfo = account;
    }

    /**
     * Clears only the five parceled fields; mStep and the temp password and text fields keep their
     * current values.
     */
    void commonInit() {
        mAccountInfo = null;
        mNewPassword = null;
        mCurrentFragmentTag = null;
        mSetupType = SETUP_TYPE_WELCOME;
        mFlowMode = FLOW_MODE_NO_ADN;
    }

    //------------------------------------------------------------------------------
    // Parcelable Management
    //------------------------------------------------------------------------------

    public static final Parcelable.Creator<SetupData> CREATOR
     = new Parcelable.Creator<SetupData>() {
         public SetupData createFromParcel(Parcel in) {
             return new SetupData(in);
         }

         public SetupData[] newArray(int size) {
             return new SetupData[size];
         }
     };

    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor: two ints, the account parcelable, then two strings.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mFlowMode);
        dest.writeInt(mSetupType);
        dest.writeParcelable(mAccountInfo, 0); // No flags
        dest.writeString(mNewPassword);
        dest.writeString(mCurrentFragmentTag);
    }

    /**
     * Save the SetupData object to a bundle
     */
    public static void save(Bundle outState) {
        outState.putParcelable(EXTRA_SETUP_DATA, getInstance());
    }

    /**
     * Restore the SetupData object from a bundle
     */
    public static synchronized SetupData restore(Bundle inState) {
        // A null Bundle or one without the key keeps the current instance, as on a fresh start;
        // otherwise the saved object becomes the shared instance and is returned.
        if ((inState != null) && (inState.containsKey(EXTRA_SETUP_DATA))) {
            return INSTANCE = inState.getParcelable(EXTRA_SETUP_DATA);
        }
        return getInstance();
    }

    public static String debugString() {
        StringBuilder sb = new StringBuilder("SetupData");
        SetupData setupData = getInstance();
        sb.append(":acct=");
        // Prints "none" when no account is set, otherwise "set"; its token is never printed.
        sb.append(setupData.mAccountInfo == null ? "none" : "set");
        if (setupData.mNewPassword != null) {
            // Only that a new password is set is printed, never the password itself.
            sb.append(":newPassword=set");
        }
        // The tag is appended as-is, e.g.
        // "SetupData:acct=none:CurrentFragmentTag=VVMWelcomeFragment".
        if (setupData.mCurrentFragmentTag != null) {
            sb.append(":CurrentFragmentTag=");
            sb.append(setupData.mCurrentFragmentTag);
        }
        return sb.toString();
    }

    /* Check if the cellular Error Dialog is Currently open */
    public static boolean getCellularErrorDialog() {
        return cellularErrorDialogFlag;
    }

    /* Set whether the cellular error dialog is open */
    public static void setCellularErrorDialog(boolean s) {
        cellularErrorDialogFlag = s;
    }

    public static int getErrorMsgID() {
        return mDiallogMsgID;
    }

    /* Sets the ID of the error dialog message */
    public static void setErrorMsgID(int messageID) {
        mDiallogMsgID = messageID;
    }
}
