package com.samsung.attvvm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.samsung.attvvm.imap.ImapController;
import com.samsung.attvvm.provider.AccountInfo;
import com.samsung.attvvm.provider.VVMContent;
import com.samsung.attvvm.receiver.DataSMSReceiver;
import com.samsung.attvvm.service.VVMService;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import vvmimap.VvmImapServer;

/**
 * A phone as a person has it (SIM ready, line and voicemail number, mobile data on), and the
 * parts of its world the app talks to: the carrier's status SMS, the network callback and the
 * stand-in voicemail server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestCase {
    protected static final String USER = "5551234567";
    protected static final String PASSWORD = "135790";
    protected static final File SAMPLE = new File("stubs/vvm-imap-server/sample");

    protected final Application app = RuntimeEnvironment.getApplication();
    protected VvmImapServer server;
    protected int port = 143;

    /** The state a person's phone has: the app's permissions granted, SIM ready, data on. */
    protected void setUpPhone() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.CALL_PHONE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setLine1Number("+1" + USER);
        shadowOf(tm).setVoiceMailNumber("+15550000000");
        shadowOf(tm).setDataEnabled(true);
        ShadowBuild.setModel("SM-G991U");
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /** Starts the stand-in server with the sample voicemails on a free port of this machine. */
    protected void startServer() throws Exception {
        server = new VvmImapServer(USER, PASSWORD, SAMPLE, new File(SAMPLE, "metadata.txt"), 40);
        port = server.start(0);
    }

    /**
     * The carrier's status SMS for the stand-in server, as the network delivers it: an ordered
     * data SMS to port 5499, handled once its 4 s of waiting for more parts have passed.
     * Robolectric registers manifest receivers by their actions only, so the intent carries no
     * sms://host:5499 data.
     */
    protected void receiveStatusSms(String status, String password) {
        AccountInfo encrypt = AccountInfo.getAccountInfo(app);
        encrypt.mNumber = Long.parseLong(USER);
        encrypt.mPassword = password;
        String body = "127.0.0.1?v=1&i=0/" + port + "&S=" + status
                + "&m=" + USER + "&t=" + USER + (password == null ? "" : "&P="
                + Uri.encode(encrypt.toContentValues().getAsString("password").trim()));
        receiveDataSms(body);
    }

    /** A data SMS to port 5499 with this text, handled once its 4 s of waiting have passed. */
    protected void receiveDataSms(String body) {
        Intent sms = new Intent("android.intent.action.DATA_SMS_RECEIVED").putExtra("pdus", new Object[] {dataSmsPdu(body)});
        app.sendOrderedBroadcast(sms, null);
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(DataSMSReceiver.TIMEOUT_TO_PROCESS, TimeUnit.MILLISECONDS);
    }

    /** An authenticated account on the stand-in server, as after setup. */
    protected void setUpAccount() throws Exception {
        startServer();
        receiveStatusSms("I", PASSWORD);
        VVM.setUserAuthentication(true);
    }

    /**
     * Runs work that reaches the server and waits until the controller has no command left. The
     * network comes up when the app asks for it.
     */
    protected void runAndWait(Runnable work) throws InterruptedException {
        bringUpNetworkWhenRequested();
        work.run();
        ImapController controller = ImapController.getInstance(app);
        Collection<?> queue;
        try {
            Field commands = ImapController.class.getDeclaredField("mCommands");
            commands.setAccessible(true);
            queue = (Collection<?>) commands.get(controller);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        for (int quiet = 0, i = 0; quiet < 3; i++) {
            if (i > 3000) {
                throw new AssertionError("the controller did not finish");
            }
            // what the screens post to the main thread may queue more commands
            ShadowLooper.idleMainLooper();
            quiet = queue.isEmpty() && !controller.isBusy() ? quiet + 1 : 0;
            Thread.sleep(10);
        }
    }

    /**
     * The provider reports its changes under its root URI. Android hands such a change on to the
     * observers of the URIs beneath it (a list's cursor on .../messages, the setup screen on
     * .../accountinfo); Robolectric does not, so this passes it on.
     */
    protected void passProviderChange() {
        app.getContentResolver().notifyChange(VVMContent.Message.CONTENT_URI, null);
        app.getContentResolver().notifyChange(AccountInfo.CONTENT_URI, null);
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main looper and the loaders' threads run until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the service intents the app started, as the system would, one after the other. */
    protected void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            VVMService service = Robolectric.buildIntentService(VVMService.class, intent).create()
                    .get();
            try {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent",
                        Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The network's part: fires the callback the app registers when it asks for a network. */
    protected void bringUpNetworkWhenRequested() {
        final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Thread network = new Thread(() -> {
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                for (ConnectivityManager.NetworkCallback callback
                        : shadowOf(cm).getNetworkCallbacks()) {
                    callback.onAvailable(ShadowNetwork.newInstance(1));
                    return;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        network.setDaemon(true);
        network.start();
    }

    /** A 3GPP SMS-DELIVER PDU to port 5499 whose 7-bit text is body. */
    protected static byte[] dataSmsPdu(String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC address
        pdu.write(0x40); // SMS-DELIVER with a user data header
        pdu.write(0x04); // sender: 4 digits, unknown type
        pdu.write(0x81);
        pdu.write(0x21);
        pdu.write(0x43);
        pdu.write(0x00); // protocol identifier
        pdu.write(0x00); // GSM 7-bit default alphabet
        byte[] timeStamp = {0x62, 0x21, (byte) 0x81, 0x21, 0x00, 0x00, 0x00}; // 26-12-18 12:00
        pdu.write(timeStamp, 0, timeStamp.length);
        pdu.write(8 + body.length()); // septets: a 7-octet header is 8 septets
        byte[] header = {0x06, 0x05, 0x04, 0x15, 0x7B, 0x00, 0x00}; // 16-bit ports 5499, 0
        pdu.write(header, 0, header.length);
        int bits = 0;
        int value = 0;
        for (char c : body.toCharArray()) {
            value |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(value & 0xFF);
                value >>>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(value & 0xFF);
        }
        return pdu.toByteArray();
    }

    /** The app keeps per-process singletons; each test is a new process here. */
    @After
    public void tearDownProcess() throws Exception {
        if (server != null) {
            server.stop();
        }
        for (String[] field : new String[][] {
                {"com.samsung.attvvm.imap.ImapController", "sInstance"},
                {"com.samsung.attvvm.utils.Preferences", "sInstance"},
                {"com.samsung.attvvm.VVM", "sAccountInfo"},
                {"com.samsung.attvvm.controller.Controller", "sInstance"},
                {"com.samsung.attvvm.ui.NotificationController", "sObserver"},
                {"com.samsung.attvvm.utils.ConnectionHandler", "mNetworkCallback"},
                {"com.samsung.attvvm.ui.SetupData", "INSTANCE"}}) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        setStatic("com.samsung.attvvm.utils.ConnectionHandler", "mAPNState",
                android.net.NetworkInfo.State.DISCONNECTED);
        setStatic("com.samsung.attvvm.receiver.DataSMSReceiver", "mMessage", "");
        setStatic("com.samsung.attvvm.receiver.DataSMSReceiver", "mCounter", 0);
        setStatic("com.samsung.attvvm.VVM", "mVVMForground", false);
        setStatic("com.samsung.attvvm.ui.NotificationController", "sShown", false);
    }

    private static void setStatic(String className, String name, Object value)
            throws Exception {
        Field f = Class.forName(className).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
