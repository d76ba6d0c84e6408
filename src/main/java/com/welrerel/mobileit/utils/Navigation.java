/*
 * Static helpers that build intents and dialogs for moving between the app's screens and the
 * system settings. The permission controllers call showMessageActivity with a request code, and
 * getBlockedPermissionsDialog builds the dialog they show when a request is blocked. That dialog's
 * buttons route back into showApplicationSettings, showMessageActivity or showActivity according
 * to the same code. No state is kept between calls: every method works only on the Context or
 * Activity it is given.
 */
package com.welrerel.mobileit.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.mobileit.ActivationActivity;
import com.welrerel.mobileit.ErrorActivity;
import com.welrerel.mobileit.LoadingActivity;
import com.welrerel.mobileit.MessageActivity;
import com.welrerel.mobileit.R;
import com.welrerel.mobileit.work.ProfileActivationActivity;

import java.util.List;

public class Navigation
{
    public static void enableActionBarHomeButton(final AppCompatActivity activity, int backButtonColor)
    {
        // backButtonColor is a color resource id, resolved to an ARGB value before tinting;
        // SRC_ATOP keeps the arrow's shape and fills its pixels with that color.
        Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.abc_ic_ab_back_material);
        int color = ContextCompat.getColor(activity, backButtonColor);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // Precondition: the activity must have a support action bar, because the result is used
        // without a null check.
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setHomeAsUpIndicator(drawable);
        // The first call shows the tinted indicator as the up affordance, and the second makes it
        // respond to taps.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    /*
     *
     * PERMISSIONS DIALOG
     *
     */

    public static AlertDialog getBlockedPermissionsDialog(Activity activity, int requestCode)
    {
        // Not cancelable, so the user must pick one of the two buttons; requestCode decides what
        // each button does after the dialog closes.
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setView(getBlockedPermissionsTextView(activity));
        dialog.setCancelable(false);
        // OK always opens this app's details page in system settings; for code 3 the calling
        // activity is also finished.
        dialog.setPositiveButton(R.string.OK_BUTTON, (di, which) -> {
            showApplicationSettings(activity, activity.getPackageName());
            if (requestCode == 3) {
                activity.finish();
            }
        });
        // Cancel routes by code: 0 shows the code-0 message screen again, 1 and 2 show the code-2
        // message only while battery optimization still applies to the app, 3 opens
        // ActivationActivity and finishes the caller, and any other code does nothing.
        dialog.setNegativeButton(R.string.cancel, (di, which) -> {
            if (requestCode==0) {
                showMessageActivity(activity, requestCode);
            }
            else if (requestCode == 1) {
                //Optional -> check for battery next
                PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                // isIgnoringBatteryOptimizations exists only from API 23, so the version test
                // short-circuits first; on API 22 or lower, or when the app is already exempt,
                // nothing is shown.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                } else {
                    showMessageActivity(activity, 2);
                }
            } else if (requestCode == 2) {
                //Battery permission second, so just show the screen again
                PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                } else {
                    showMessageActivity(activity, 2);
                }
            } else if(requestCode==3) {
                // The new screen is started before finish, so it replaces the caller rather than
                // leaving an empty back stack entry.
                showActivity(activity, ActivationActivity.class);
                activity.finish();
            }
        });
        return dialog.create();
    }

    /**
     * Builds the dialog body as part1 + clickable + part2, where only the middle string acts as a
     * link to the app settings page.
     */
    private static View getBlockedPermissionsTextView(Activity activity)
    {
        String part1 = activity.getString(R.string.text_redirect_part1);
        String clickable = activity.getString(R.string.text_redirect_clickable);
        String part2 = activity.getString(R.string.text_redirect_part2);

        String text = part1 + clickable + part2;
        SpannableString redirectLinkSpanned = new SpannableString(text);
        // Read once here because the click handler only receives the clicked view, whose context
        // is then used to launch settings.
        final String packageName = activity.getPackageName();
        // Span bounds come from string lengths: if part1 has 10 chars and clickable has 5, the
        // span covers indices 10 to 15, exactly the clickable text; EXCLUSIVE_EXCLUSIVE keeps it
        // from growing when text is inserted at either edge.
        redirectLinkSpanned.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                showApplicationSettings(textView.getContext(), packageName);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Removes the default link underline; the link color is still applied through
                // setLinkTextColor below.
                ds.setUnderlineText(false);
            }
        }, part1.length(), (part1 + clickable).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView textView = new TextView(activity);
        // getDimension already returns pixels, so the unit must be COMPLEX_UNIT_PX or the size
        // would be scaled twice.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.text_size_14));
        textView.setText(redirectLinkSpanned);
        // Without LinkMovementMethod the ClickableSpan never receives taps; the transparent
        // highlight hides the press background drawn over the span.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setLinkTextColor(ContextCompat.getColor(activity, R.color.accent));
        // Padding is in raw pixels, not dp.
        textView.setPadding(40,40,40,40);
        return textView;
    }

    /*
     *
     * HELPER METHODS
     *
     */

    public static boolean isCallable(Context context, Intent intent)
    {
        // True when at least one activity resolves the intent with the default category; an empty
        // list means startActivity would throw ActivityNotFoundException.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static void showActivity(Context context, Class<?> activity)
    {
        Intent intent = new Intent(context, activity);
        context.startActivity(intent);
    }

    public static void showApplicationSettings(Context context, String packageName)
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI selects which app's details page the settings screen opens.
        intent.setData(Uri.parse("package:" + packageName));
        // NEW_TASK lets any Context start this screen; NO_HISTORY and EXCLUDE_FROM_RECENTS keep it
        // out of the back stack and the recents list once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    public static void showErrorActivity(Context context, String message, int code)
    {
        Intent intent = new Intent(context, ErrorActivity.class);
        // The keys message and parent must match the ones ErrorActivity reads; the code is carried
        // under parent.
        intent.putExtra("message", message);
        intent.putExtra("parent", code);
        context.startActivity(intent);
    }

    public static void showExternalStorageSettings(Context context)
    {
        // The all-files access screen exists only from API 30 (R); on older versions the method
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
        }
    }

    public static final void showLoadingActivity(Activity context, String msisdn, boolean closeCurrent)
    {
        LogUtils.log("Going to loading activity with msisdn: " + msisdn);
        Intent intent = new Intent(context, LoadingActivity.class);
        intent.putExtra("msisdn", msisdn);
        context.startActivity(intent);
        // finish runs after startActivity so LoadingActivity is launched before the caller goes
        // away; with closeCurrent false the caller stays on the back stack.
        if (closeCurrent) {
            context.finish();
        }
    }


    public static final void showMessageActivity(Activity context, final int requestCode)
    {
        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtra("request_code", requestCode);
        // requestCode is sent both as the request_code extra and as the result request code, so
        // the same value returns as requestCode in the calling activity's onActivityResult.
        context.startActivityForResult(intent, requestCode);
    }

    public static final void showProfileActActivity(Activity context)
    {
        Intent intent = new Intent(context, ProfileActivationActivity.class);
        context.startActivity(intent);
    }
}
