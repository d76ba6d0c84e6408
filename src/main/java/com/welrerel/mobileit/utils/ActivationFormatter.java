/*
 * Watches the license ID field on the activation screen, spacing the input to match a format
 * pattern and deciding whether it is a valid ID. On each change, onTextChanged sets the activity's
 * licenseIDValid flag using rules chosen by the country_code resource, then calls
 * enableActivation. afterTextChanged reshapes the text and, when the field is empty, restores the
 * thin grey divider that onTextChanged thickens and colours once there is input.
 */
package com.welrerel.mobileit.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.mobileit.ActivationActivity;
import com.welrerel.mobileit.R;

public class ActivationFormatter implements TextWatcher
{
    private String format;
    private ActivationActivity activity;

    public ActivationFormatter(ActivationActivity act, String format) {
        this.format = format;
        this.activity = act;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Edits to the Editable here fire the watcher callbacks again, so each pass must leave
        // text that needs no further change.
        int len = s.length();
        // A trailing space is removed first, so the text never ends in a separator before spaces
        // are put back.
        if (len > 0 && s.charAt((len - 1)) == ' ')
            s.delete((len - 1), len);

        // Insert a space wherever the format has one
        len = format.length();
        int i = 0;
        int j = 0;
        // The loop bound reads s.length() each pass, so inserted spaces are counted. For example,
        // with format "XXX XXX" and input "1234", a space goes in at index 3, giving "123 4".
        while (i < len && j < s.length()) {
            if ((format.charAt(i)) == ' ' && (s.charAt(j) != ' ')) {
                s.insert(j, (' ' + ""));
            }
            i++;
            j++;
        }

        if(s.length() == 0)
        {

            activity.divider1.setBackgroundColor(ContextCompat.getColor(activity,R.color.disabledEmpty));

            int newHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());
            int newWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, activity.getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newWidth, newHeight);
            activity.divider1.setLayoutParams(params);

        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Counts only non-space characters, so inserted separators do not change the length
        // checked by some branches.
        int actualLengthText = s.toString().replace(" ", "").length();
        // For country code 262, any text with 8 non-space characters is accepted.
        if(activity.getResources().getInteger(R.integer.country_code) == 262 && actualLengthText == 8)
        {
            activity.licenseIDValid = true;
        }
        else if(activity.getResources().getInteger(R.integer.country_code) == 961
                && s.length() == activity.getString(R.string.hint_format).length() - 1)
        {
            if(s.toString().startsWith(activity.getResources().getInteger(R.integer.country_code) + ""))
            {
               activity.licenseIDValid = true;
            }
        }
        else if(activity.getResources().getInteger(R.integer.country_code) == 590 && actualLengthText == 12)
        {
            if(s.toString().startsWith("590") || s.toString().startsWith("594") || s.toString().startsWith("596"))
            {
                LogUtils.f("Mara", "S is: " + s, activity);
                activity.licenseIDValid = true;
            }
        }
        else if (s.length() != activity.getString(R.string.hint_format).length())
        {
            activity.licenseIDValid = false;
        }
        else if(s.toString().startsWith(activity.getResources().getInteger(R.integer.country_code) + ""))
        {
           activity.licenseIDValid = true;
        }

        activity.enableActivation();

        // Non-empty input shows a 2dp accent divider; afterTextChanged switches it back to 1dp
        // when the field is cleared.
        if(s.length() > 0)
        {
            activity.divider1.setBackgroundColor(ContextCompat.getColor(activity, R.color.accent));

            int newHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, activity.getResources().getDisplayMetrics());
            int newWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, activity.getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newWidth, newHeight);
            activity.divider1.setLayoutParams(params);
        }
    }
}
