package com.ralverio.phoneleashfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.robolectric.RuntimeEnvironment;

import com.ralverio.phoneleashfree.ui.PhoneLeashMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneLeashMainTest {

    private static String text(PhoneLeashMain main, int id) {
        return ((EditText) main.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsStoredSettingsAndStartsService() {
        PLSettings settings = PLApplication.getSettings();
        settings.setForwardingDestination("me@example.com");
        settings.setRemoteControlPassword("secret");
        settings.setDeviceName("phone1");

        PhoneLeashMain main = Robolectric.buildActivity(PhoneLeashMain.class).setup().get();

        assertEquals("me@example.com", text(main, R.id.to_email_address));
        assertEquals("secret", text(main, R.id.remote_control_password));
        assertEquals("phone1", text(main, R.id.device_name));
        assertFalse(((ToggleButton) main.findViewById(R.id.startstop)).isChecked());
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(PhoneLeashService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
