/*
 * Shows a title and an HTML-formatted message picked by an integer request code from the launching
 * intent, then hands a result back: RESULT_OK for Continue, RESULT_CANCELED for Skip. onCreate
 * reads the code, shows the Skip controls only for code 1, and fills the views through
 * getMessageTitle and getMessage. onStart then asks UserPermission about codes 0 and 1 and closes
 * at once with RESULT_OK when the status is 0. The Back key is swallowed, so the screen closes
 * only through one of these result paths.
 */
package com.welrerel.mobileit;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.easyapi.device.utils.ManufacturerUtils;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.security.UserPermission;

/**
 * Displays a permission or whitelisting message with a "Continue" button
 * and, for optional permissions, a "Skip" button.
 * The result is returned to the parent activity.
 */
public class MessageActivity extends BaseLayoutActivity {
    /**
     * Selects the title and message that are shown, see {@link #getMessage()} and {@link #getMessageTitle()}.
     * Only code 1 shows the "Skip" button.
     */
    private int request_code;

    private static final String TAG = MessageActivity.class.getSimpleName();

    public static final String REQUEST_CODE = "request_code";
    private UserPermission userPermission = null;

    /*
    Return action to parent that handled checks
     */
    private void returnToParent() {
        // The result intent carries no extras, so the caller learns only the result code.
        Intent intent = new Intent();

        // When this activity is embedded in another one, the result is set on that parent so it
        // reaches the parent's caller; otherwise it is set here, and finish() then delivers it.
        if (getParent() == null) {
            LogUtils.debug(TAG, "Parent is NULL", this);
            setResult(Activity.RESULT_OK, intent);
        } else {
            getParent().setResult(Activity.RESULT_OK, intent);
        }

        finish();
    }

    private void returnToParentWithSkip() {
        Intent intent = new Intent();

        if (getParent() == null) {
            LogUtils.debug(TAG, "Parent is NULL", this);
            setResult(Activity.RESULT_CANCELED, intent);
        } else {
            getParent().setResult(Activity.RESULT_CANCELED, intent);
        }

        finish();
    }

    /**
     * Generates message, depending on the {@link #request_code}
     *
     * @return Text to display to the user
     */
    public String getMessage() {

        // Codes outside 0 to 4 keep the empty string, so the message view stays blank.
        String message = "";

        switch (request_code) {
            case 0:
                message = getString(R.string.text_permissions_mandatory);
                break;
            case 1:
                // The checks run in order, so a profile owner on a Samsung device gets the profile
                // owner text; the generic optional text is the fallback.
                if (ProvisioningStateUtil.isProfileOwner(this))
                    message = getString(R.string.text_permissions_optional_2);
                else if (ProvisioningStateUtil.isDPCDeviceOwner(this))
                    message = getString(R.string.text_permissions_optional_3);
                else if (ManufacturerUtils.isSamsung())
                    message = getString(R.string.text_permissions_optional_samsung);
                else
                    message = getString(R.string.text_permissions_optional);
                break;
            case 2:
                message = getString(R.string.text_allow_whitelisting);
                break;
            case 3:
                message = getString(R.string.text_permissions_mandatory_inact);
                break;
            case 4:
                message = getString(R.string.text_permissions_external_storage);
                break;
        }

        return message;
    }

    /**
     * @return Title for dialog corresponding to {@link #request_code}
     */
    public String getMessageTitle() {
        // Unknown codes return "" from the default branch, so getString is never called with the 0
        // placeholder.
        int title_id = 0;
        switch (request_code) {
            case 0:
                title_id = R.string.title_authorization_required_mandatory;
                break;
            case 1:
                // Profile owner and DPC device owner both get the location title; only other
                // setups reach the contacts and calendar title.
                if (ProvisioningStateUtil.isProfileOwner(this))
                    return getString(R.string.title_authorization_required_location);
                if (ProvisioningStateUtil.isDPCDeviceOwner(this))
                    return getString(R.string.title_authorization_required_location);
                title_id = R.string.title_authorization_required_contacts_calendar;
                break;
            case 2:
                title_id = R.string.title_whitelisting_required;
                break;
            case 3:
            case 4:
                title_id = R.string.title_authorization_required;
                break;
            default:
                return "";
        }

        return getString(title_id);
    }

    @Override
    public void onBackPressed() {
        // Prevent Back button from exiting this activity
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.log("Message Activity Created.");

        setContentView(R.layout.activity_message);

        // Created here because onStart, which always runs after onCreate, reads it.
        userPermission = new UserPermission(this);

        Bundle extras = getIntent().getExtras();
        // Without extras request_code keeps its default of 0, which selects the mandatory
        // permission texts.
        if (extras != null) {
            request_code = extras.getInt(REQUEST_CODE);
        }

        TextView title = findViewById(R.id.title);
        TextView message = findViewById(R.id.message);
        Button button = findViewById(R.id.message_ok);
        Button skip = findViewById(R.id.message_skip);
        FrameLayout skip_layout = findViewById(R.id.message_skip_layout);

        // The button and its surrounding frame are shown or hidden together so no empty space is
        // left for the Skip button.
        switch (request_code) {
            case 1:
                skip_layout.setVisibility(View.VISIBLE);
                skip.setVisibility(View.VISIBLE);
                break;
            default:
                skip.setVisibility(View.GONE);
                skip_layout.setVisibility(View.GONE);
                break;
        }

        title.setText(getMessageTitle());
        // The single-argument fromHtml is used below API 24, because the overload taking a mode
        // flag exists only from that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            message.setText(Html.fromHtml(getMessage()));
        } else {
            message.setText(Html.fromHtml(getMessage(), Html.FROM_HTML_MODE_LEGACY));
        }

        button.setOnClickListener((View v) -> {
            LogUtils.log("User saw the message and pressed Continue of request code: " + request_code);
            returnToParent();
        });

        skip.setOnClickListener((View v) -> {
            LogUtils.log("User saw the message and pressed SKIP of request code: " + request_code);
            returnToParentWithSkip();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        switch (request_code) {
            case 0:
            case 1:
                // onStart runs every time the screen becomes visible, so this status check
                // repeats, for example after the user comes back from another screen. A status of
                // 0 for code 0 or 1 closes the screen with RESULT_OK without any button press.
                // Codes 2 to 4 always wait for the user.
                if (userPermission.getStatus(request_code) == 0) {
                    returnToParent();
                }
                break;
            case 2:
            case 3:
            case 4:
                break;
        }


    }

}
