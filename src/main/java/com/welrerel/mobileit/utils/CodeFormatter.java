/*
 * Watches the activation code field: onTextChanged marks the code valid only at exactly six
 * characters and lets the activity re-check its activation button, while divider2 is drawn 2dp in
 * the accent colour when there is input and set back to 1dp grey by afterTextChanged once the
 * field is empty.
 */
package com.welrerel.mobileit.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.welrerel.mobileit.ActivationActivity;
import com.welrerel.mobileit.R;

public class CodeFormatter implements TextWatcher
{
    String format;
    ActivationActivity activity;

    public CodeFormatter(ActivationActivity activity, String format)
    {
        this.format = format;
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // The length counts every character, so "12345" and "1234567" are both invalid and only
        // six characters pass.
        if(s.length() == 6 )
        {
            activity.activationCodeValid = true;
        }
        else
        {
            activity.activationCodeValid = false;
        }

        // Called after each change, so the activity sees the updated activationCodeValid flag
        // straight away.
        activity.enableActivation();

        if(s.length() > 0)
        {
            activity.divider2.setBackgroundColor(ContextCompat.getColor(activity, R.color.accent));

            int newHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, activity.getResources().getDisplayMetrics());
            int newWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, activity.getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newWidth, newHeight);
            activity.divider2.setLayoutParams(params);
        }
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Pairs with the non-empty branch in onTextChanged; clearing the field is the only case
        // that thins the divider again.
        if(s.length() == 0)
        {

            activity.divider2.setBackgroundColor(ContextCompat.getColor(activity,R.color.disabledEmpty));

            int newHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());
            int newWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, activity.getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newWidth, newHeight);
            activity.divider2.setLayoutParams(params);

        }
    }
}
