package com.samsung.attvvm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way its host does: Robolectric creates the application from the manifest and
 * opens the launcher activity on a phone with a SIM, then opens whatever activity the app starts
 * in turn. It prints the texts of the screen it ends on and draws it into
 * target/start-screen.png. Run it with
 *
 *   mvn -B test -Dtest=StartApp [-Dvvm.server.port=1143]
 *
 * With the port of a running stand-in server it also plays the carrier: the provisioning status
 * SMS for that server (user 5551234567, status I) arrives first, and the network comes up when the
 * app asks for it. The password is the one the person then types.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends PhoneTestCase {

    @Test
    public void start() throws Exception {
        setUpPhone();
        if (System.getProperty("vvm.server.port") != null) {
            port = Integer.parseInt(System.getProperty("vvm.server.port"));
            receiveStatusSms("I", null);
            bringUpNetworkWhenRequested();
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (launch != null) {
            screen = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
                    launch).setup().get();
            ShadowLooper.idleMainLooper();
            launch = shadowOf(screen).getNextStartedActivity();
        }

        System.out.println("Screen: " + screen.getClass().getSimpleName() + " - "
                + screen.getTitle());
        printTexts(screen.getWindow().getDecorView());
        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
