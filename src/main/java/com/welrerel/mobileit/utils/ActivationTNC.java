/*
 * Shows a terms-and-conditions dialog before activation goes ahead with a given license ID. The
 * message is a text view whose last part is a clickable link that opens WebActivity; link colours
 * change when pressed. Confirming passes the license ID to the loading screen through Navigation,
 * and cancelling only closes the dialog.
 */
package com.welrerel.mobileit.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.mobileit.ActivationActivity;
import com.welrerel.mobileit.R;
import com.welrerel.mobileit.WebActivity;

public class ActivationTNC
{
    final static String TAG = ActivationTNC.class.getSimpleName();

    /**
     * Joins the two string resources and makes only the second part clickable, so the span runs
     * from part1's length to the end. For example, parts of 40 and 10 characters give a span from
     * 40 to 50.
     */
    private static SpannableString getTNCSpannableString(Activity activity)
    {
        String part1 = activity.getString(R.string.afw_terms_part1);
        String part2 = activity.getString(R.string.afw_terms_part2_clickable);

        SpannableString span = new SpannableString(part1 + part2);

        ClickableSpan clickableSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                LogUtils.d(TAG, "TNC has been clicked!", activity);
                Intent i = new Intent(activity, WebActivity.class);
                activity.startActivity(i);
            }

            // Only delegates, so the link keeps the default ClickableSpan look, underline and link
            // colour included.
            @Override
            public void updateDrawState(TextPaint ds)
            {
                super.updateDrawState(ds);
            }
        };

        span.setSpan(clickableSpan, part1.length() , part1.length() + part2.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return span;
    }

    /**
     * Builds the dialog on each call: a vertical layout wraps one text view with margins, and the
     * builder adds OK and Cancel buttons.
     */
    public static void showDialog(final ActivationActivity context, final String licenseID)
    {
        LogUtils.a("The dialog to validate has been displayed");

        LinearLayout innerLayout = new LinearLayout(context);
        innerLayout.setOrientation(LinearLayout.VERTICAL);

        TextView textView = new TextView(context);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Margins are given in dp and converted to pixels for this screen; at a density of 2.0,
        // 24dp becomes 48 pixels.
        int leftRightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
        int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, context.getResources().getDisplayMetrics());
        int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());

        params.setMargins(leftRightMargin, topMargin, leftRightMargin, bottomMargin);
        textView.setText(getTNCSpannableString(context));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);

        float lineSpacingExtra = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        textView.setLineSpacing(lineSpacingExtra, 1.0f);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight stops a coloured box from flashing behind the link when it is
        // tapped.
        textView.setHighlightColor(Color.TRANSPARENT);

        // State sets are checked in order, so a pressed and enabled link uses the accent colour
        // and an enabled link that is not pressed uses defaultText.
        int[][] states = new int[][] {
                new int[] {  android.R.attr.state_pressed , android.R.attr.state_enabled},
                new int[] { android.R.attr.state_enabled}
        };
        int[] colors = new int[] { ContextCompat.getColor(context, R.color.accent),ContextCompat.getColor(context, R.color.defaultText)

        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        textView.setLinkTextColor(colorStateList);

        textView.setLayoutParams(params);

        innerLayout.addView(textView);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.terms_conditions));
        builder.setView(innerLayout);
        builder.setPositiveButton(R.string.OK_BUTTON, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Take to the loading page
                LogUtils.a("Going to loading activity with license: " + licenseID);

                // The license ID captured from showDialog's argument goes with the true flag to
                // the loading screen.
                Navigation.showLoadingActivity(context, licenseID, true);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        // The dialog's buttons exist only once it has been created, which show does, so the OK
        // button is styled after this call.
        AlertDialog dialog = builder.show();

        Button buttonOK = dialog.getButton(Dialog.BUTTON_POSITIVE);
        buttonOK.setTextColor(ContextCompat.getColor(context, R.color.accent));
    }
}
