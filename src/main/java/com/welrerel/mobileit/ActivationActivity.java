/*
 * Shows the license ID and activation code entry screen, and sends the user elsewhere when
 * activation or provisioning state makes the screen unnecessary. onCreate first marks the
 * ActivationState preferences while the screen is open. For a device-owner app that is not yet
 * activated, it pins the screen with lock task. It then tries redirect() and builds the form with
 * buildGUI(). Stored MSISDN and code values from ActivationPreferences prefill the fields, and the
 * field formatters depend on the flavor feature flag and on
 * BaseLayoutActivity.localization_result, where -1 is the no-SIM case that keeps the country
 * spinner. The validate button stores the entered values and hands off to
 * ActivationTNC.showDialog, while the lifecycle and permission callbacks are forwarded to
 * PreActPermController.
 */
package com.welrerel.mobileit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.android.easyapi.device.functions.NotificationFunctions;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.mobileit.utils.ActivationFormatter;
import com.welrerel.mobileit.utils.ActivationTNC;
import com.welrerel.mobileit.utils.CodeFormatter;
import com.welrerel.mobileit.utils.Navigation;
import com.welrerel.mobileit.utils.PreActPermController;
import com.welrerel.mobileit.work.ActivateDeviceOwnerActivity;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.activation.LoginUtils;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.localization.Localization;
import com.welrerel.omadm.sharedprefs.PasswordPolicyPreferences;

/**
 * Relies on BaseLayoutActivity.onCreate having run localize() before this class's onCreate body
 * continues, since buildGUI reads the localization_result it sets.
 */
public class ActivationActivity extends BaseLayoutActivity {

    public static final String TAG = "ActivationActivity";

    public EditText licenseIdText;
    public EditText activationCodeText;
    public LinearLayout userLayout;
    public Button validateButton;
    public Spinner spinner;
    public View divider1;
    public View divider2;
    public Context context;

    PreActPermController preActPermController;

    /**
     * Prefilled from ActivationPreferences in onCreate. Each validate click overwrites licenseID
     * with the trimmed field text, while the click handler reads the code into a local and leaves
     * this activationCode field unchanged.
     */
    private String licenseID = "";
    private String activationCode = "";
    /**
     * Set to 10 at the end of onCreate; onBackPressed stops lock task only when this is below
     * zero.
     */
    private int stopScreenPinningCounter;
    /**
     * Kept as fields so the spinner listener can remove the previous TextWatcher before attaching
     * one built for the newly selected country; without the removal, formatters would stack up on
     * each selection.
     */
    private ActivationFormatter licenseFormatter;
    private CodeFormatter codeFormatter;

    public boolean licenseIDValid = false;
    public boolean activationCodeValid = false;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logInfo("ActivationActivity entered");
        this.context = this;

        setContentView(R.layout.main_layout);

        // Launched for exit on setup wizard
        if (getIntent().getBooleanExtra("EXIT", false)) {
            LogUtils.logTagged(TAG, "We are finishing early cuz this is the setup wizard and launching in 10 sec", context);
            // Returning here skips the preference writes below, but onDestroy still runs after
            // finish() and sets DoNotAutoLaunch to false.
            finish();
            return;
        }
        // DoNotAutoLaunch stays true while this screen exists and is cleared in onDestroy;
        // LastLaunchTime records this launch in epoch milliseconds. apply() writes asynchronously.
        SharedPreferences sp = context.getSharedPreferences("ActivationState", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("DoNotAutoLaunch", true);
        editor.putLong("LastLaunchTime", System.currentTimeMillis());
        editor.apply();

        showGraphicIfOrange();

        // Both fields must be loaded before redirect() and buildGUI, which read them; an empty
        // string means nothing is stored.
        licenseID = new ActivationPreferences(this).getMsisdn();
        activationCode = new ActivationPreferences(this).getActivationCode();

        preActPermController = new PreActPermController(this);

        LogUtils.logTagged(TAG, "LicenseID: " + licenseID + "activationCode: ", context);

        // Lock task is only touched on API 26+ and only for a device-owner app: it starts when the
        // app is not activated and lock task is permitted, and it stops when the app is activated.
        // Any exception from these calls leads to a stopLockTask attempt.
        if (ProvisioningStateUtil.isDPCDeviceOwner(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    LogUtils.logTagged(TAG, "lock task is permitted", context);
                    if (!ActivationUtils.isActivated(context)) {
                        if (ProvisioningStateUtil.isLockTaskPermitted(context)) {
                            LogUtils.logTagged(TAG, "Starting lock task", context);
                            startLockTask();
                        }
                    } else if (ActivationUtils.isActivated(context)) {
                        LogUtils.logTagged(TAG, "Stop lock task", context);
                        stopLockTask();
                    } else {
                        LogUtils.logTagged(TAG, "lock task not permitted", context);
                    }
                } catch (Exception e) {
                    LogUtils.logTagged("LockTask", "Exception in lock task", context);
                    stopLockTask();
                }
            }
        }

        // redirect() may start another activity and call finish(), but onCreate continues either
        // way, so the channel, the password policy reset and the GUI are still set up.
        if (redirect()) {
            LogUtils.logTagged(TAG, "Let us not return and see", context);
        }

        LogUtils.logTagged(TAG, "LicenseID: " + licenseID + "After redirect", context);

        NotificationFunctions.createChannel(context,
                context.getString(R.string.channel_default_id),
                context.getString(R.string.channel_default_descr),
                context.getResources().getBoolean(R.bool.feature_flag_silent_not_session_notification));

        // reset Password Policy Preferences
        new PasswordPolicyPreferences(this).reset();

        // Must follow setContentView, because buildGUI looks up its views in main_layout.
        buildGUI();
        stopScreenPinningCounter = 10;
    }

    @Override
    protected void onDestroy() {
        LogUtils.logTagged(TAG, "destroy called1", context);
        super.onDestroy();
        LogUtils.logTagged(TAG, "destroy called2", context);
        SharedPreferences sp = context.getSharedPreferences("ActivationState", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("DoNotAutoLaunch", false);
        editor.apply();
    }

    @Override
    protected void onPause() {
        LogUtils.log("ActivationActivity Paused");
        preActPermController.onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back is overridden without calling super, so pressing back never closes this screen; it
        // only calls stopLockTask when the counter is negative on API 21+.
        if (stopScreenPinningCounter < 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            stopLockTask();
    }

    // Init editTexts and button
    private void buildGUI() {

        // Runs two independent setups. The flavor flag adds a country spinner whose selection
        // reconfigures the license field. localization_result then chooses between no-SIM setup,
        // which shows the user fields only for a stored license and preselects its country, and
        // SIM-present setup, which hides the spinner and attaches the formatters.
        LogUtils.logTagged(TAG, "Building GUI", context);

        licenseIdText = findViewById(R.id.editText1);
        activationCodeText = findViewById(R.id.editText2);
        validateButton = findViewById(R.id.validate);
        divider1 = findViewById(R.id.first_divider);
        divider2 = findViewById(R.id.second_divider);
        userLayout = findViewById(R.id.lt_user_id);
        spinner = findViewById(R.id.sp_countries);
        if (getResources().getBoolean(R.bool.feature_flag_is_orange_flavor)) {
            LogUtils.logTagged(TAG, "We are Acme in buildGUI", context);
            populateSpinner();
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the placeholder that populateSpinner renders as a zero-height
                    // view, so selecting it is ignored, as is a missing row view.
                    if (position <= 0) {
                        return;
                    }
                    if (view == null) {
                        return;
                    }
                    String selectedCountry = ((TextView) view).getText().toString();

                    // Fields are reconfigured only when the locale actually changed. The hint, the
                    // length filter and the formatter all come from hint_format read after this
                    // call; a 12-character hint caps input at 12 characters.
                    if (Localization.updateLocaleForCountry(context, selectedCountry)) {
                        LogUtils.log("Locale did update.");
                        if (userLayout.getVisibility() != View.VISIBLE) {
                            userLayout.setVisibility(View.VISIBLE);
                        }
                        LogUtils.logTagged(TAG, "hint: " + getString(R.string.hint_format), context);
                        licenseIdText.setHint(getString(R.string.hint_format));
                        licenseIdText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getString(R.string.hint_format).length())});
                        licenseIdText.removeTextChangedListener(licenseFormatter);
                        licenseFormatter = new ActivationFormatter(ActivationActivity.this, getString(R.string.hint_format));
                        licenseIdText.addTextChangedListener(licenseFormatter);
                        activationCodeText.removeTextChangedListener(codeFormatter);
                        codeFormatter = new CodeFormatter(ActivationActivity.this, "");
                        activationCodeText.addTextChangedListener(codeFormatter);
                        // A stored license ID is kept only when the country looked up from the
                        // MSISDN has the same name as the chosen country, ignoring case. A
                        // mismatch clears the field, and if either lookup returns null the field
                        // is left as it was.
                        if (!licenseID.equals("")) {
                            LogUtils.logTagged(TAG, "LicenseID: " + licenseID, context);
                            Localization.CountryConfigs confLicenseId = Localization.getConfByMsisdn(context, licenseID);
                            Localization.CountryConfigs confUserInput = Localization.getConfByCountryName(context, selectedCountry);
                            if (confUserInput != null && confLicenseId != null) {
                                if (!confUserInput.name.equalsIgnoreCase(confLicenseId.name)) {
                                    licenseIdText.setText("");
                                } else {
                                    licenseIdText.setText(LoginUtils.getMsisdnFormatted(licenseID, getString(R.string.hint_format)));
                                }
                            }
                        } else {
                            licenseIdText.setText("");
                        }
                        if (!activationCode.equals("")) {
                            activationCodeText.setText(activationCode);
                        }
                    } else {
                        LogUtils.log("No update locale needed.");
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            LogUtils.logTagged(TAG, "Not Acme in build GUI", context);
        }
        // localization_result is the static value set by BaseLayoutActivity.localize(); -1 leads
        // into this branch, which keeps the spinner visible.
        if (BaseLayoutActivity.localization_result == -1) {
            LogUtils.log("No Sim card present");
            // With no stored license ID, the user fields stay hidden until a country is chosen,
            // and the spinner listener then makes them visible.
            if (licenseID.equals("")) {
                userLayout.setVisibility(View.GONE);
            } else {
                userLayout.setVisibility(View.VISIBLE);
                Localization.CountryConfigs confLicenseId = Localization.getConfByMsisdn(this, licenseID);
                if (confLicenseId != null) {
                    String[] supportedCountries = getResources().getStringArray(R.array.supported_countries);
                    // Starts at 1 to skip the placeholder at index 0 and preselects the country
                    // that matches the stored MSISDN; if more than one entry matches, the last one
                    // wins.
                    for (int i = 1; i < supportedCountries.length; i++) {
                        if (supportedCountries[i].equalsIgnoreCase(confLicenseId.name)) {
                            spinner.setSelection(i);
                        }
                    }
                }
            }
        } else {
            LogUtils.log("A sim is present");
            spinner.setVisibility(View.GONE);
            // Flavor builds format the license against hint_format. Other builds use the fixed
            // pattern XXXXXXXX and cap the length at the license_id_length integer resource.
            if (getResources().getBoolean(R.bool.feature_flag_is_orange_flavor)) {
                licenseFormatter = new ActivationFormatter(this, getString(R.string.hint_format));
            } else {
                licenseFormatter = new ActivationFormatter(this, "XXXXXXXX");
            }
            codeFormatter = new CodeFormatter(this, "");
            // Formatters are attached and values prefilled only if the inflated layout leaves the
            // user fields visible. The button is enabled up front only when both a license ID and
            // an activation code were stored.
            if (userLayout.getVisibility() == View.VISIBLE) {
                if (getResources().getBoolean(R.bool.feature_flag_is_orange_flavor)) {
                    licenseIdText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getString(R.string.hint_format).length())});
                    licenseIdText.addTextChangedListener(licenseFormatter);
                } else {
                    licenseIdText.setHint(getString(R.string.license_id));
                    licenseIdText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(context.getResources().getInteger(R.integer.license_id_length))});
                }
                licenseIdText.addTextChangedListener(licenseFormatter);
                activationCodeText.addTextChangedListener(codeFormatter);
                if (!licenseID.equals("")) {
                    LogUtils.logTagged(TAG, "Setting MSISDN", context);
                    if (getResources().getBoolean(R.bool.feature_flag_is_orange_flavor)) {
                        // Flavor builds show the stored MSISDN laid out by
                        // LoginUtils.getMsisdnFormatted against hint_format; other builds show it
                        // as stored.
                        licenseIdText.setText(LoginUtils.getMsisdnFormatted(licenseID, getString(R.string.hint_format)));
                    } else {
                        licenseIdText.setText(licenseID);
                    }
                    if (!activationCode.equals("")) {
                        validateButton.setEnabled(true);
                    }
                }
                if (!activationCode.equals("")) {
                    activationCodeText.setText(activationCode);
                }
            }
        }
        ActivationActivity activity = this;
        validateButton.setOnClickListener((view) -> {
            LogUtils.logTagged("Rica", context.getString(R.string.activation_url), context);
            LogUtils.log(context.getString(R.string.activation_url));
            // Drops the last 15 characters of activation_url, so a 40-character URL yields its
            // first 25 characters. A URL shorter than 15 characters makes substring throw
            // StringIndexOutOfBoundsException.
            String base_url = context.getString(R.string.activation_url).substring(0, context.getString(R.string.activation_url).length() - 15);
            LogUtils.logTagged("Rica base url", base_url, context);
            LoginUtils.hideSoftKeyboard(activity, view);
            // The trimmed license text replaces the licenseID field, while the code goes into a
            // local that shadows the activationCode field.
            licenseID = licenseIdText.getText().toString().trim();
            String activationCode = activationCodeText.getText().toString().trim();
            // Nothing is saved and no dialog appears unless both trimmed values are non-empty.
            if (licenseID != null && !licenseID.equals("") &&
                    activationCode != null && !activationCode.equals("")) {
                // The formatted license text is converted back to a plain MSISDN before it is
                // stored and passed to the terms dialog.
                String msisdn = LoginUtils.getMsisdnUnformatted(licenseID);
                LogUtils.log("Storing license: " + msisdn + " with code");
                ActivationPreferences activation_prefs = new ActivationPreferences(view.getContext());
                activation_prefs.setMsisdn(msisdn);
                activation_prefs.setActivationCode(activationCode);
                activation_prefs.setWPActivationUrl(base_url);
                // The flow continues in ActivationTNC.showDialog after the MSISDN, the code and
                // the base URL have been written to ActivationPreferences.
                ActivationTNC.showDialog(activity, msisdn);
            }
        });
    }

    void showGraphicIfOrange() {
        // Only logs; no view is changed.
        LogUtils.log("Not hiding graphic cuz Acme");
    }

    /**
     * Fills the spinner from the supported_countries array, with item 0 acting as a hidden
     * placeholder.
     */
    private void populateSpinner() {
        ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(
                this,
                R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.supported_countries)) {

            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                View mView;
                // Position 0 gets a new zero-height TextView set to GONE, so the placeholder never
                // shows in the drop-down list.
                if (position == 0) {
                    // Return empty view
                    TextView tv = new TextView(getContext());
                    mView = tv;
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                } else {
                    // Passing null as convertView makes the adapter inflate a fresh row each time,
                    // so the accent color and check mark set below on one row are never carried
                    // into another row by view reuse.
                    mView = super.getDropDownView(position, null, parent);
                    // Tints the currently selected country with the accent color. Row 1 gets the
                    // down_arrow check-mark drawable, and that cast needs text1 in the drop-down
                    // layout to be a CheckedTextView.
                    if (position == spinner.getSelectedItemPosition()) {
                        ((TextView) mView.findViewById(android.R.id.text1)).setTextColor(
                                ContextCompat.getColor(context, R.color.accent));
                    }
                    if (position == 1) {
                        ((CheckedTextView) mView.findViewById(android.R.id.text1)).setCheckMarkDrawable(
                                ContextCompat.getDrawable(mView.getContext(), R.drawable.down_arrow));
                    }
                }
                // Turns off the vertical scroll bar of the drop-down list each time a row is
                // requested.
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        spAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(spAdapter);
    }

    private boolean redirect() {
        // Returns true when it has sent the user elsewhere. It checks in this order: activated
        // goes to the main menu. Allowed managed-device provisioning, or a device owner without
        // AFW environment support and not in WORK mode, goes to ActivateDeviceOwnerActivity. A
        // stored AFW profile-owner flag without actually being profile owner goes to profile-owner
        // activation. A profile owner with a stored license goes to loading only if
        // launch_activation is true. The first three cases also finish this activity.
        if (ActivationUtils.isActivated(this)) {
            LogUtils.logTagged(TAG, "We are activated, we go to MainMenuActivity()", context);
            Navigation.showActivity(this, MainMenuActivity.class);
            finish();
            return true;
        } else {
            LogUtils.logTagged(TAG, "Not activated, we do not redirect to MainMenu", context);
            if (ProvisioningStateUtil.isProvisioningAllowed(context, "android.app.action.PROVISION_MANAGED_DEVICE") ||
                    (ProvisioningStateUtil.isDPCDeviceOwner(context) &&
                            !new ActivationPreferences(context).getAfwEnvSupported() &&
                            !new ActivationPreferences(context).getAppActivationMode().equals("WORK"))) {
                LogUtils.logTagged(TAG, "Provisioning is allowed, starting for Device Owner", context);
                Intent intent = new Intent(context, ActivateDeviceOwnerActivity.class);
                startActivity(intent);
                finish();
                return true;
            } else if (!ProvisioningStateUtil.isProfileOwner(context) &&
                    new ActivationPreferences(context).getAfwProfileOwner()) {
                LogUtils.logTagged(TAG, "Navigate to Profile owner activation", context);
                Navigation.showProfileActActivity(this);
                finish();
                return true;
            } else if (ProvisioningStateUtil.isProfileOwner(context) &&
                    !licenseID.equals("")) {
                LogUtils.logTagged(TAG, "Work side DPC activation.", context);
                // This case does not finish the activity, and without the extra set to true it
                // falls through to return false.
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    boolean launch_activation = extras.getBoolean("launch_activation", false);
                    if (launch_activation) {
                        Navigation.showLoadingActivity(this, licenseID, true);
                        return true;
                    }
                }
            } else {
                LogUtils.logInfo("No redirection at all.");
            }
        }
        return false;
    }

    public void enableActivation() {
        // Lets other classes enable the validate button; buildGUI must have run first so that
        // validateButton is set.
        validateButton.setEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        LogUtils.log("Resuming activation activity");
        // Activation can complete while this screen is in the background, so each resume checks
        // again. When activated, a device owner releases lock task, with any failure only logged,
        // and the user is sent to the main menu; otherwise permission handling resumes.
        if (ActivationUtils.isActivated(this)) {
            try {
                if (ProvisioningStateUtil.isDPCDeviceOwner(context) &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    LogUtils.logTagged(TAG, "Attempting to stop screen pinning", context);
                    stopLockTask();
                }
            } catch (Exception e) {
                LogUtils.logTagged(TAG, "Failed to stop screen pinning in on resume", context);
            }
            LogUtils.log("We are activated, we go to MainMenuActivity()");
            Navigation.showActivity(this, MainMenuActivity.class);
            finish();
        } else {
            preActPermController.onResume();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so that PreActPermController can react to the activities it started.
        preActPermController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the grant results so that PreActPermController can act on the permission
        // requests it made.
        preActPermController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
