/*
 * Declares the lifecycle and result callbacks that a permission controller receives, with the same
 * signatures as an Activity's own callbacks.
 */
package com.welrerel.omadm.security;

import android.content.Intent;

import androidx.annotation.NonNull;

public interface PermController {
    void onStop();

    void onResume();

    void onPause();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Each grantResults entry gives the outcome for the permission at the same index.
     */
    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
}
