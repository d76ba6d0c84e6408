/*
 * Input helpers for entering a phone number during activation. They hide the soft keyboard, lay
 * digits over a mask, strip whitespace back out, and check a number against the length and country
 * prefix read from integer resources.
 */
package com.welrerel.omadm.activation;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.R;

public class LoginUtils {
    
    private static final String TAG = LoginUtils.class
            .getSimpleName();
    
    /*
     * Input is Edit text field, hides soft keyboard 
     */
    public static void hideSoftKeyboard(Activity activity, View editTxt) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token identifies which window loses the keyboard. Flag 0 adds no extra
        // conditions to the hide.
        imm.hideSoftInputFromWindow(editTxt
                .getApplicationWindowToken(), 0);
    }
    
    /**
     * Copies raw characters into each non-space mask position and keeps spaces where the mask has
     * them, stopping once every raw character is used. For example, raw "12345" with mask "xx xxx
     * xx" gives "12 345".
     */
    public static String getMsisdnFormatted(String rawMsisdn, String mask){
        String formattedMsisdn = "";
        int cnt = 0;
        
        if(rawMsisdn.equals(""))
            return "";
        
        for (int i = 0; i < mask.length(); i++) {
            if(mask.charAt(i) != ' '){
                formattedMsisdn = formattedMsisdn + rawMsisdn.charAt(cnt);
                cnt++;
            }else{
                formattedMsisdn = formattedMsisdn + " ";
            }
            if(cnt >= rawMsisdn.length())
                break;
        }
        
        return formattedMsisdn;
    }
    
    public static String getMsisdnUnformatted(String formattedMsisdn){
        // The pattern removes all whitespace, not just mask spaces, so "12 345" becomes "12345".
        String unformatted_msisdn = formattedMsisdn.replaceAll("\\s+","");
        LogUtils.log(TAG, unformatted_msisdn);
        return unformatted_msisdn;
    }

    /**
     * Accepts a number that starts with the country_code resource and has exactly phone_nb_length
     * characters.
     */
    public static boolean validateMsisdn(Context context, String msisdn) {
        boolean validity = false;

        if (msisdn.equals("")) {
            return false;
        }

        try {
            int phone_nb_length = context.getResources().getInteger(
                    R.integer.phone_nb_length);
            int country_code = context.getResources().getInteger(
                    R.integer.country_code);

            LogUtils.info(TAG, "Phone L: " + phone_nb_length + ", Prefix: "
                    + country_code, context);
            
            if (msisdn.length() == phone_nb_length
                    && msisdn.startsWith(country_code + "")) {
                validity = true;
            }else if(msisdn.startsWith(country_code + "")
                    && country_code == 961){
                if(msisdn.length() == 10 || msisdn.length() == 11)
                    validity = true;
                else 
                    validity = false;
            }
        } catch (Resources.NotFoundException e) {
            LogUtils.info(TAG, "", context);
            validity = false;
        }

        return validity;
    }

    
}
