package com.welrerel.mobileit;

import android.app.Activity;
import android.os.Bundle;

/*
	Runs the activation for the msisdn it is started with.
*/

public class LoadingActivity extends Activity {
    private static final String TAG = LoadingActivity.class.getSimpleName();

    String msisdn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        msisdn = getIntent().getStringExtra("msisdn");
    }
}
