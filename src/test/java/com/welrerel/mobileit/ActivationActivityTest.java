package com.welrerel.mobileit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.welrerel.omadm.ActivationPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {

    private ActivityController<ActivationActivity> controller;
    private ActivationActivity screen;
    private ShadowActivity shadow;

    @Before
    public void openLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        // Nothing stored from an earlier attempt (the settings database is shared by the process).
        ActivationPreferences prefs = new ActivationPreferences(app);
        prefs.setMsisdn("");
        prefs.setActivationCode("");
        controller = Robolectric.buildActivity(ActivationActivity.class).setup();
        screen = controller.get();
        shadow = shadowOf(screen);
        // Drop what the permission controller opened on resume.
        while (shadow.getNextStartedActivity() != null) { }
    }

    @Test
    public void validateStoresTheInputAndTermsOkGoesToLoading() {
        screen.licenseIdText.setText("12345678");
        screen.activationCodeText.setText("ABC123");
        screen.validateButton.performClick();

        ActivationPreferences prefs = new ActivationPreferences(screen);
        assertEquals("12345678", prefs.getMsisdn());
        assertEquals("ABC123", prefs.getActivationCode());
        assertEquals("https://127.0.0.1:8443/mdm", prefs.getWPActivationUrl());

        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent next = shadow.getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("12345678", next.getStringExtra("msisdn"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void validateWithAnEmptyCodeDoesNothing() {
        screen.licenseIdText.setText("12345678");
        screen.validateButton.performClick();

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("", new ActivationPreferences(screen).getMsisdn());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void skipOfTheOptionalPermissionsLeadsToTheForm() {
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        controller.pause().resume();
        Intent optional = shadow.getNextStartedActivity();
        assertEquals(1, optional.getIntExtra(MessageActivity.REQUEST_CODE, -1));

        controller.pause();
        shadow.receiveResult(optional, Activity.RESULT_CANCELED, null);
        controller.resume();

        assertNull(shadow.getNextStartedActivity());
    }
}
