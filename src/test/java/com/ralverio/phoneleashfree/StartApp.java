/*
 * Launches the main activity with GreenMail and the stub app server running, prints the loaded
 * fields and several settings flags, then renders the window into a PNG. It makes no assertions,
 * so it fails only if starting a server, launching, drawing or writing the file throws.
 */
package com.ralverio.phoneleashfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ralverio.phoneleashfree.stubs.AppServerStub;
import com.ralverio.phoneleashfree.ui.PhoneLeashMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user would: the stand-ins of stubs/ (app server, GreenMail SMTP), then
 * PhoneLeashMain through PLApplication and the manifest. Prints the main screen and writes
 * target/phoneleash-main.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Uses the same SMTP port as the quick-help test; stopping it in finally frees the port
        // for later tests.
        GreenMail mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
        mail.start();
        // try-with-resources closes the app server before the outer finally stops the mail server.
        try (AppServerStub server = new AppServerStub()) {
            // setup() runs through resume, so the printed values are the ones the screen loaded
            // from settings.
            PhoneLeashMain main = Robolectric.buildActivity(PhoneLeashMain.class).setup().get();
            PLSettings settings = PLApplication.getSettings();
            System.out.println("Forward to:      " + ((EditText) main.findViewById(R.id.to_email_address)).getText());
            System.out.println("Password:        " + ((EditText) main.findViewById(R.id.remote_control_password)).getText());
            System.out.println("Device name:     " + ((EditText) main.findViewById(R.id.device_name)).getText());
            System.out.println("Start/pause:     " + ((ToggleButton) main.findViewById(R.id.startstop)).getText());
            System.out.println("Paused:          " + settings.isAppPaused());
            System.out.println("Incoming SMS:    " + settings.isSms_forwarding());
            System.out.println("Missed calls:    " + settings.isMissedCallNotification());
            System.out.println("Setup completed: " + settings.isWizardSetupCompleted());

            // The decor view takes its size from the @Config qualifiers: xhdpi is 2 pixels per dp,
            // so 360 by 640 dp gives a 720 by 1280 pixel screen; NATIVE graphics mode is what
            // makes draw produce real pixels.
            View root = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so a target directory must already
            // exist there.
            try (FileOutputStream out = new FileOutputStream("target/phoneleash-main.png")) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot:      target/phoneleash-main.png");
        } finally {
            mail.stop();
        }
    }
}
