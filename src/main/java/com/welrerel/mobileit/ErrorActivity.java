package com.welrerel.mobileit;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.mobileit.utils.Navigation;

/**
 * Shows an error message given in the extra "message". The extra "parent" tells where OK goes:
 * -1 (nothing to go back to, e.g. an unsupported operator) only closes this screen; any other
 * value returns to the activation screen so the user can try again.
 */
public class ErrorActivity extends BaseLayoutActivity {

    private static final String TAG = "ErrorActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        String message = getIntent().getStringExtra("message");
        int parent = getIntent().getIntExtra("parent", -1);
        LogUtils.logTagged(TAG, "Error shown: " + message + " parent: " + parent, this);

        TextView messageView = findViewById(R.id.message);
        messageView.setText(message);

        Button ok = findViewById(R.id.error_ok);
        ok.setOnClickListener(v -> {
            if (parent != -1) {
                Navigation.showActivity(this, ActivationActivity.class);
            }
            finish();
        });
    }
}
