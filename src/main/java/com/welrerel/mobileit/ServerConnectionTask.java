/*
 * Runs DirectBootAwareCall.ConnectToServer on AsyncTask's background thread. It keeps the Context
 * only through a WeakReference, so the pending task does not hold it alive, and it passes null
 * once the context is collected.
 */
package com.welrerel.mobileit;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.lang.ref.WeakReference;

/*
	Connects to the server in the background through DirectBootAwareCall.
*/

class ServerConnectionTask extends AsyncTask<String, Void, Void> {

    private final WeakReference<Context> contextRef;
    public ServerConnectionTask(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    protected Void doInBackground(String... strings) {
        DirectBootAwareCall.ConnectToServer(contextRef.get());
        return null;
    }
}
