/*
 * Base for screens that need the app locale updated before use. onCreate calls localize(), colors
 * the status bar and removes the action bar elevation. onStart calls localize() again until an
 * attempt on this instance reports success. The result is kept in the static localization_result
 * so subclasses such as ActivationActivity can read it, and results of -2 or 0 send the user to an
 * error screen.
 */
package com.welrerel.mobileit;

import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.mobileit.utils.Navigation;
import com.welrerel.omadm.localization.Localization;

/**
 * This class handles common BaseLayout activities, components and methods.
 */
public class BaseLayoutActivity extends AppCompatActivity {

    private static final String TAG = "BaseLayoutActivity";

    /**
     * Static, so it holds the result from whichever activity localized most recently: 1 is
     * success, -1 the no-SIM case, and -2 or 0 an unsupported operator.
     */
    protected static int localization_result;

    /**
     * Per-instance flag set only on result 1; while it is false, onStart calls localize() again.
     */
    private boolean localeUpdated = false;

    private void setStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusBar));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void localize() {
        // Compares simple class names, so ErrorActivity, which localize() opens itself, never runs
        // localization and cannot open another error screen.
        if (getClass().getSimpleName().equals(ErrorActivity.class.getSimpleName())) {
            LogUtils.log("ErrorActivity does not localize");
            return;
        }
        localization_result = Localization.updateLocale(getBaseContext());
        switch (localization_result) {
            case -2:
            case 0:
                // Showing that operator is not supported
                String err_text = getString(R.string.err_operator_notsup);
                Navigation.showErrorActivity(this, err_text, -1);
                finish();
                break;
            case -1:
                err_text = getString(R.string.err_no_sim);
                break;
            case 1:
                LogUtils.logTaggedDebug(TAG, "Successful LOCALIZATION!", this);
                localeUpdated = true;
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.log("BaseLayoutActivity entered");
        localize();
        setStatusBarColor();
        getSupportActionBar().setElevation(0);
    }

    @Override
    protected void onStart() {
        if (!localeUpdated)
            localize();
        super.onStart();
    }

}
