package com.welrerel.mobileit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.welrerel.omadm.ActivationPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the program: resolves the app's launcher, builds and resumes it under Robolectric
 * and prints what the screen shows. Run alone with
 * {@code mvn -B -ntp -q test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void launcherOpensWithItsFields() {
        Application app = RuntimeEnvironment.getApplication();
        // A device that has finished its setup wizard and is not activated yet, so the launcher
        // shows its form.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        new ActivationPreferences(app).setAppActivationStatus(false);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ActivationActivity.class.getName(), launch.getComponent().getClassName());
        ActivationActivity screen = Robolectric.buildActivity(ActivationActivity.class, launch).setup().get();

        System.out.println("=== " + screen.getSupportActionBar().getTitle() + " (" + launch.getComponent().getShortClassName() + ") ===");
        System.out.println(field("License ID field", screen.licenseIdText));
        System.out.println(field("Activation code field", screen.activationCodeText));
        System.out.println("[" + screen.validateButton.getText() + "] button, "
                + (screen.validateButton.isEnabled() ? "enabled" : "disabled"));
        Intent next = shadowOf(screen).peekNextStartedActivity();
        if (next != null) {
            System.out.println("Opened on top: " + next.getComponent().getShortClassName()
                    + " request_code=" + next.getIntExtra("request_code", -1));
        }

        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.userLayout.getVisibility());
        assertEquals(getString(R.string.license_id), screen.licenseIdText.getHint().toString());
        assertTrue(screen.activationCodeText.isShown());
        assertEquals("Validate", screen.validateButton.getText().toString());
    }

    private static String field(String name, EditText text) {
        return name + ": hint \"" + text.getHint() + "\", text \"" + text.getText() + "\", "
                + (text.isShown() ? "shown" : "hidden");
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
