package com.welrerel.omadm.localization;

import android.content.Context;
import android.content.res.Configuration;

import com.android.easyapi.device.functions.PhoneInfo;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.R;
import com.welrerel.omadm.activation.ActivationUtils;

import java.util.Locale;

/**
 * Class used to handle localization issues.
 * Do not create empty lines in the Localization Map!
 */
public class Localization {
    // Standard response codes
    public static final int SUCCESS = 1;
    /**
     * Also returned by updateLocale when any exception is thrown.
     */
    public static final int ERR_LOCALE_MAP = 0;
    public static final int ERR_NO_SIM = -1;
    public static final int ERR_NOT_SUPPORTED = -2;

    private static final String TAG = Localization.class.getSimpleName();

    /**
     * Static Class used to hold localized parameters for a country.
     */
    public static class CountryConfigs {
        @SuppressWarnings("unused")
        public String name = "";
        public String name_code = "";
        public String country_code = "";
        public String mcc = "";
        public String specific_lang = "";
        public String default_lang = "";

        /**
         * Override toString.
         */
        @Override
        public String toString() {
            return "Country: " + name + ";" +
                    "Code: " + name_code + ";" +
                    "MCC: " + mcc + ";" +
                    "CountryCode: " + country_code + ";" +
                    "Lang: " + specific_lang + ";" +
                    "defLang: " + default_lang;
        }
    }

    /**
     * Get country configuration by Country Name.
     *
     * @param context :Context
     * @param name    :String
     * @return Country configs, or null if none matches.
     */
    public static CountryConfigs getConfByCountryName(Context context, String name) {
        // Each row is comma-separated: name, name code, MCC, country code, specific language,
        // default language. A row with fewer than six fields (an empty row splits into one) throws
        // here, which is why the class comment forbids empty lines.
        String[] details = context.getResources().getStringArray(R.array.localization_details);

        for (String localizationDetail : details) {
            String[] detail = localizationDetail.split(",");
            // The name is matched ignoring case. The first matching row wins.
            if (detail[0].equalsIgnoreCase(name)) {
                CountryConfigs configs = new CountryConfigs();
                configs.name = detail[0];
                configs.name_code = detail[1];
                configs.mcc = detail[2];
                configs.country_code = detail[3];
                configs.specific_lang = detail[4];
                configs.default_lang = detail[5];
                LogUtils.d(TAG, "Found: " + name, context);
                return configs;
            }
        }

        return null;
    }


    /**
     * Get the country configurations from device MSISDN.
     *
     * @param context :Context
     * @param msisdn  :String
     * @return Country configs, or null if none matches.
     */
    @SuppressWarnings("WeakerAccess")
    public static CountryConfigs getConfByMsisdn(Context context, String msisdn) {
        LogUtils.d(TAG, "Getting config by msisdn: " + msisdn, context);

        String[] details = context.getResources().getStringArray(R.array.localization_details);

        for (String localizationDetail : details) {
            String[] detail = localizationDetail.split(",");
            String country_code = detail[3];
            LogUtils.d(TAG, "Current cc is:" + country_code, context);
            // This is a plain prefix match, so the first row in array order wins. With rows for
            // codes "1" and then "12", the MSISDN "1234" maps to the "1" row.
            if (msisdn.startsWith(country_code)) {
                LogUtils.d(TAG, "It matches the start", context);
                CountryConfigs configs = new CountryConfigs();
                configs.name = detail[0];
                configs.name_code = detail[1];
                configs.mcc = detail[2];
                configs.country_code = detail[3];
                configs.specific_lang = detail[4];
                configs.default_lang = detail[5];
                LogUtils.d(TAG, "Found: " + configs.toString(), context);
                return configs;
            }
        }

        return null;
    }

    /**
     * Get the locale from language, MCC and the localization details.
     *
     * @param lang    :String
     * @param mcc     :String
     * @param details :String[]
     * @return Locale with given details.
     */
    private static Locale getLocale(String lang, String mcc, String[] details) {

        LogUtils.verbose(TAG, "Getting the locale.");
        // Search through locale map according to MCC
        for (String localizationDetail : details) {
            String[] detail = localizationDetail.split(",");
            String crt_mcc = detail[2];

            LogUtils.e(TAG, "MCC: " + mcc + ", CursorMCC: " + crt_mcc);
            if (crt_mcc.equals(mcc)) {
                if (detail.length < 6) {
                    LogUtils.e(TAG, "Error: Locale configs are missing!");
                    return null;
                }
                // The locale region comes from the name-code field (index 1), not from the
                // dialing-code field (index 3).
                String country_code = detail[1];
                String specific_lang = detail[4];
                String default_lang = detail[5];
                LogUtils.verbose(TAG, country_code + "," + specific_lang + "," + default_lang + "," + lang);

                String result_language;
                // Keeps the current language only if it is the country's specific one. For a row
                // with specific "fr" and default "en", current "fr" gives fr and current "de"
                // gives en.
                if (lang.equals(specific_lang))
                    result_language = lang;
                else
                    result_language = default_lang;

                // Create the result locale
                return new Locale(result_language, country_code);
            }
        }
        LogUtils.verbose(TAG, "Not match found for MCC");

        // No match found for MCC
        return null;
    }

    /**
     * Set language as the system language.
     *
     * @param context :Context
     * @param locale  :Locale
     */
    private static void setLocale(Context context, Locale locale) {
        // Update locale config
        Locale.setDefault(locale);
        // Locale.setDefault changes the process-wide default. The next call therefore reads the
        // language set here as "current", not the original device language.
        Configuration config = new Configuration();
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /**
     * Set the language the system should be at. The MCC is taken from the saved preferences
     * when a profile is installed and the app is activated, otherwise from the device SIM.
     *
     * @param context :Context
     * @return One of the standard response codes.
     */
    public static int updateLocale(Context context) {

        // When the flag is off, SUCCESS is returned and the locale is left as it is.
        boolean updateLocale = context.getResources().getBoolean(R.bool.update_locale);
        LogUtils.d(TAG, "Update Locale Requested: " + updateLocale, context);
        if (!updateLocale)
            return SUCCESS;

        try {
            String[] details = context.getResources().getStringArray(R.array.localization_details);
            // Empty localization details, then exit and do not update the locale!
            if (details == null) {
                LogUtils.d(TAG, "Localization Map is EMPTY!", context);
                return ERR_LOCALE_MAP;
            }

            String mcc;
            // With an installed profile and an activated app, use the saved MCC;
            // otherwise use the MCC of the SIM.
            ActivationPreferences prefs = new ActivationPreferences(context);
            // Both conditions are required to use the saved MCC. If either is missing, the SIM MCC
            // is used, even if an MCC is saved.
            if (ActivationUtils.isProfileInstalled(context) && prefs.getAppActivationStatus()) {
                mcc = prefs.getMcc();
                LogUtils.d(TAG, "MCC in SharedPreferences: " + mcc, context);
                // No MCC saved yet, derive it from the MSISDN
                if (mcc.equals("")) {
                    Localization.CountryConfigs crtConf = getConfByMsisdn(context, prefs.getMsisdn());
                    // If there is no matching between MSISDN and Conf,
                    // then exit the function as we can not find out the MCC!
                    if (crtConf == null) {
                        return ERR_NOT_SUPPORTED;
                    }

                    mcc = crtConf.mcc;
                    if (mcc.equals(""))
                        return ERR_NOT_SUPPORTED;

                    // Save the MCC for future usage
                    (new ActivationPreferences(context)).setMcc(mcc);
                }
            } else {
                PhoneInfo phoneInfo = new PhoneInfo(context);
                mcc = phoneInfo.getMcc();
                LogUtils.d(TAG, "Phone MCC: " + mcc, context);
                // An empty SIM MCC is reported as no SIM.
                if (mcc.equals(""))
                    return ERR_NO_SIM;
            }

            // Get and set the locale
            String lang = Locale.getDefault().getLanguage();
            Locale locale = getLocale(lang, mcc, details);
            if (locale != null) {
                setLocale(context, locale);
                return SUCCESS;
            }
            return ERR_NOT_SUPPORTED;
        } catch (Exception e) {
            LogUtils.e(TAG, "EXCEPTION IN LOCALIZATION, " + e.getMessage());
            return ERR_LOCALE_MAP;
        }
    }

    /**
     * Load locale from selected country.
     *
     * @param context :Context
     * @param country Name of the selected country.
     * @return Boolean
     */
    public static boolean updateLocaleForCountry(Context context, String country) {
        LogUtils.e(TAG, "Updating locale for country: " + country);
        // Check if we should update locale!
        boolean updateLocale = context.getResources().getBoolean(R.bool.update_locale);
        LogUtils.d(TAG, "Should update locale: " + updateLocale, context);
        if (!updateLocale) {
            LogUtils.f(TAG, "We should not update locale, returning. Os will pick default localization.", context);
            return true;
        }

        LogUtils.d(TAG, "The following localizations are defined", context);
        String[] details = context.getResources().getStringArray(R.array.localization_details);
        // Logging only. Lookups below read the array again.
        for (String s : details) {
            LogUtils.e(TAG, "Looping locales: " + s);
        }
        // Get the configs of the selected country
        CountryConfigs countryConfigs = getConfByCountryName(context, country);
        // If could not find default info mapping for item, then exit!
        if (countryConfigs == null) {
            LogUtils.d(TAG, "No country Config found for: " + country, context);
            return false;
        }

        String lang = Locale.getDefault().getLanguage();
        LogUtils.e(TAG, "Lang: " + lang);
        // The lookup goes through the country's MCC. If several rows share an MCC, the first of
        // them decides the locale, not necessarily the named country.
        Locale locale = getLocale(lang, countryConfigs.mcc, details);
        LogUtils.d(TAG, "The locale is Country: " + locale.getCountry() + " Language: " + locale.getLanguage(), context);

        setLocale(context, locale); // Modify system locale!
        return true;
    }
}
