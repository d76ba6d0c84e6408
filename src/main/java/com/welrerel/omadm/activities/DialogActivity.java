package com.welrerel.omadm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.android.easyapi.utils.attention.AttentionManager;
import com.welrerel.omadm.activities.util.AttentionFactory;

/**
 * Shows a server or policy message in an alert dialog. Extras: "Title" and "Message" (String),
 * "Sound" (boolean: ring, vibrate and wake the screen until the dialog is closed).
 */
public class DialogActivity extends Activity
{
    private AttentionManager attentionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra("Sound", false))
        {
            attentionManager = AttentionFactory.createDialogActivity(this);
            attentionManager.start();
        }

        new AlertDialog.Builder(this)
                .setTitle(getIntent().getStringExtra("Title"))
                .setMessage(getIntent().getStringExtra("Message"))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onDestroy()
    {
        if (attentionManager != null)
        {
            attentionManager.stop();
        }
        super.onDestroy();
    }
}
