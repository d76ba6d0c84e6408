package com.welrerel.mobileit;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.android.easyapi.database.PinnedShortcutStore;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.mobileit.services.BackgroundBroadcastService;
import com.welrerel.mobileit.utils.PostActPermController;

/**
 * Main screen of an activated device. It makes sure the background service runs (it hears the
 * app's notices) and drives the post-activation permission prompts.
 */
public class MainMenuActivity extends BaseLayoutActivity {

    private static final String TAG = "MainMenuActivity";

    PostActPermController postActPermController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        LogUtils.logTagged(TAG, "MainMenuActivity entered", this);

        if (!BackgroundBroadcastService.isRunning) {
            startService(new Intent(this, BackgroundBroadcastService.class));
        }

        postActPermController = new PostActPermController(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        postActPermController.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Pins what ShortcutPinner stored: a telephone row keeps the number without "tel:".
            PinnedShortcutStore store = PinnedShortcutStore.getInstance(this);
            while (!store.isEmpty()) {
                Cursor row = store.popFirst();
                row.moveToFirst();
                String title = row.getString(row.getColumnIndex("shortcut_title"));
                String action = row.getString(row.getColumnIndex("shortcut_action"));
                String target = row.getString(row.getColumnIndex("shortcut_target"));
                if (target == null || target.isEmpty()) {
                    // ShortcutPinner stored a number or URL it could not read: nothing to pin
                    row.close();
                    continue;
                }
                Intent intent = new Intent(action, Uri.parse(Intent.ACTION_DIAL.equals(action) ? "tel:" + target : target));
                getSystemService(ShortcutManager.class).requestPinShortcut(new ShortcutInfo.Builder(this, title.replace(' ', '-'))
                        .setShortLabel(title).setIntent(intent).build(), null);
                row.close();
            }
            store.close();
        }
    }

    @Override
    protected void onPause() {
        postActPermController.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        postActPermController.onStop();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        postActPermController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        postActPermController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
