/*
 * Turns activation failures into numeric codes and user-facing messages. The two getCode overloads
 * convert errors reported by the DPC support library's working-environment and work-account
 * callbacks into codes 530–553, with fallbacks 439 and 469. getMessage maps any numeric code,
 * including those from getCode, to a localized string, usually with the code included. Every code
 * produced by getCode lands in one of two getMessage groups, one for environment setup and one for
 * adding the work account, so new enum values need a code in both places.
 */
package com.welrerel.mobileit.utils;

import android.content.Context;

import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.welrerel.mobileit.R;

public class ActivationError
{
    /**
     * Each listed environment error gets its own code from 530 to 550, and any other constant gets
     * 439; getMessage puts all of these in the DPC support group. For example, PLAY_STORE_OUTDATED
     * gives 533, which getMessage formats with the err_afw_dpc_support_init string.
     */
    public static int getCode(WorkingEnvironmentCallback.Error provError)
    {
        int errorCode;

        // Switching on a null enum value throws NullPointerException, so callers must pass a real
        // error.
        switch (provError)
        {
            case FAILED_PRECONDITION:
                errorCode = 530;
                break;
            case EXCEPTION:
                errorCode = 531;
                break;
            case PLAY_STORE_NOT_FOUND:
                errorCode = 532;
                break;
            case PLAY_STORE_OUTDATED:
                errorCode = 533;
                break;
            case PLAY_STORE_DOWNLOAD_FAILED:
                errorCode = 534;
                break;
            case PLAY_STORE_DOWNLOAD_TIMEOUT:
                errorCode = 535;
                break;
            case PLAY_STORE_INSTALL_FAILED:
                errorCode = 536;
                break;
            case PLAY_STORE_SIGNATURE_MISMATCH:
                errorCode = 537;
                break;
            case PLAY_SERVICES_NOT_FOUND:
                errorCode = 538;
                break;
            case PLAY_SERVICES_OUTDATED:
                errorCode = 539;
                break;
            case PLAY_SERVICES_PACKAGE_UPDATE_FAILED:
                errorCode = 540;
                break;
            case PLAY_SERVICES_SESSION_NOT_FOUND:
                errorCode = 541;
                break;
            case PLAY_SERVICES_UPDATE_CONNECTION_FAILED:
                errorCode = 542;
                break;
            case PLAY_SERVICES_UPDATE_REMOTE_FAILURE:
                errorCode = 543;
                break;
            case PLAY_SERVICES_UPDATE_TIMEOUT:
                errorCode = 544;
                break;
            case PLAY_SERVICES_UPDATE_FAILED_TO_START:
                errorCode = 545;
                break;
            case FAILED_TO_CONNECT_TO_WORK_ACCOUNT_API:
                errorCode = 546;
                break;
            case ENABLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT:
                errorCode = 547;
                break;
            case FAILED_TO_REMOVE_ENROLLER_ACCOUNT:
                errorCode = 548;
                break;
            case CHECKIN_TIMEOUT:
                errorCode = 549;
                break;
            case CHECKIN_COMPLETE_BUT_NO_ANDROID_ID_FOUND:
                errorCode = 550;
                break;
            // Catches enum constants that have no case of their own; 439 keeps them in the same
            // message group as the listed errors.
            default:
                errorCode = 439;
                break;
        }

        return errorCode;
    }

    /**
     * The three listed account errors map to 551–553, with FAILED_PRECONDITION getting 553 rather
     * than the lowest code; any other constant gets 469, which getMessage also treats as an
     * account-add failure.
     */
    public static int getCode(WorkAccountAddedCallback.Error tokenError)
    {
        int errorCode;

        switch (tokenError)
        {
            case FAILED_PRECONDITION:
                errorCode = 553;
                break;
            case EMPTY_TOKEN:
                errorCode = 551;
                break;
            case EXCEPTION_ADDING_ACCOUNT:
                errorCode = 552;
                break;
            default:
                errorCode = 469;
        }

        return errorCode;
    }

    /**
     * Builds the text for a numeric activation error code. Some strings take the code as a format
     * argument, and others have " Error Code: " plus the code appended; any code not listed falls
     * back to the unknown-error text with the code appended.
     */
    public static String getMessage(Context context, int reason)
    {
        String desc;

        switch (reason)
        {
            // These codes, 0 included, share one message, and the code is passed as the string's
            // format argument.
            case 0:
            case 101:
            case 102:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 301:
            case 401:
            case 501:
            case 502:
            case 512:
                desc = context.getString(R.string.err_elm_text, reason + "");
                break;
            case 402:
                // From here most cases concatenate the code after a fixed label instead of
                // formatting it into the string.
                desc = context.getString(R.string.err_conn_text) + " Error Code: " + reason;
                break;
            case 410:
                desc = context.getString(R.string.err_activation_code_failed_text, "" + reason);
                break;
            case 411:
                desc = context.getString(R.string.err_activation_code_expired_text, "" + reason);
                break;
            case 505:
                desc = context.getString(R.string.err_admin_perm_text) + " Error Code: " + reason;
                break;
            case 601:
                desc = context.getString(R.string.err_elm_perm_text) + " Error Code: " + reason;
                break;
            case 404:
            case 405:
            case 406:
            case 407:
            case 408:
                // Codes 404 to 408 share the err_msisdn_text message with the code as its
                // argument.
                desc = context.getString(R.string.err_msisdn_text, reason + "");
                break;
            case 705:
                desc = context.getString(R.string.err_bootstrap_fail_text) + " Error Code: " + reason;
                break;
            case 712:
                desc = context.getString(R.string.err_bootstrap_timeout_text) + " Error Code: " + reason;
                break;
            case 801:
                desc = context.getString(R.string.err_session_start_text) + " Error Code: " + reason;
                break;
            case 805:
                desc = context.getString(R.string.err_gcm_fail_text) + " Error Code: " + reason;
                break;
            case 812:
                desc = context.getString(R.string.err_gcm_timeout_text) + " Error Code: " + reason;
                break;
            case 912:
                desc = context.getString(R.string.err_activation_timeout_text) + " Error Code: " + reason;
                break;
            case 591:
                desc = context.getString(R.string.err_activation_mode_not_supported_text) + " Error Code: " + reason;
                break;
            case 590:
                desc = context.getString(R.string.err_standard_mode_not_supported_text) + " Error Code: " + reason;
                break;
            case 419:
                desc = context.getString(R.string.err_afw_prov_not_allowed) + " Error Code: " + reason;
                break;
            case 429:
                desc = context.getString(R.string.err_afw_prov_failed) + " Error Code: " + reason;
                break;
            case 459:
                desc = context.getString(R.string.err_afw_token) + " Error Code: " + reason;
                break;
            case 489:
                desc = context.getString(R.string.err_afw_below_oreo) + " Error Code: " + reason;
                break;
            case 499:
                desc = context.getString(R.string.err_afw_dialog) + " Error Code: " + reason;
                break;

            // Errors from the DPC support initialization
            case 439:
            // Codes 439 and 530–550 match what the working-environment getCode overload can
            // return; 449 is accepted here too, though that overload never produces it.
            case 449:
            case 530:
            case 531:
            case 532:
            case 533:
            case 534:
            case 535:
            case 536:
            case 537:
            case 538:
            case 539:
            case 540:
            case 541:
            case 542:
            case 543:
            case 544:
            case 545:
            case 546:
            case 547:
            case 548:
            case 549:
            case 550:
                desc = context.getString(R.string.err_afw_dpc_support_init, "" + reason);
                break;
            // Errors when adding the work account
            case 469:
            case 479:
            case 551:
            case 552:
            case 553:
                // This group both formats the code into the string and appends it again, so code
                // 552 gives the err_afw_account_add text followed by " Error Code: 552".
                desc = context.getString(R.string.err_afw_account_add, "" + reason);
                desc += " Error Code: " + reason;
                break;

            default:
                // Unlisted codes, such as ones added elsewhere without a case here, still show
                // their number.
                desc = context.getString(R.string.err_unknown_text) + " Error Code: " + reason;
        }

        return desc;
    }
}
