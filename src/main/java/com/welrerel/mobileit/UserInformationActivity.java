/*
 * Shows the activity_user_information layout as a plain screen with no logic of its own.
 */
package com.welrerel.mobileit;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class UserInformationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_information);
    }
}
