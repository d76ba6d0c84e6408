package com.android.easyapi.device.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows the dialog of a {@link PopUpConfig} from any context, over whatever is on screen. The
 * configs (and their listeners) stay in memory, keyed by an id that the launching intent carries.
 * The answer of a dialog is 1 for the positive button, {@link DialogInterface#BUTTON_NEGATIVE}
 * or {@link DialogInterface#BUTTON_NEUTRAL} for the others, and {@link #RESULT_NONE} when it was
 * closed without a button or not answered in time.
 */
public class PopUpActivity extends Activity {

    public static final int RESULT_POSITIVE = 1;
    public static final int RESULT_NONE = 0;

    private static final String EXTRA_ID = "com.android.easyapi.POPUP_ID";
    private static final AtomicInteger nextId = new AtomicInteger();
    private static final Map<Integer, PopUpConfig> shown = new ConcurrentHashMap<>();

    private PopUpConfig config;
    private AlertDialog dialog;

    /** Called on the main thread when a button of the dialog is pressed. */
    public interface ButtonListener {
        void onClick(Context context, DialogInterface dialog, int which);
    }

    /** Called when the user leaves the screen while the dialog is still up. */
    public interface DestroyListener extends Serializable {
        void onDestroy(Context context, DialogInterface dialog);
    }

    /** Closes every shown dialog that was launched as dismissible. */
    public static void dismissAll(Context context) {
        for (PopUpConfig config : shown.values()) {
            if (config.dismissible)
                config.dismiss(context);
        }
    }

    /** What a dialog shows and who hears its buttons. */
    public static class PopUpConfig {
        private final int theme;
        private int id = -1;
        private boolean dismissible;
        private boolean cancelable = true;
        private int iconId;
        private int titleId;
        private String title;
        private int messageId;
        private String message;
        private final int[] buttonIds = new int[3];
        private final String[] buttonTexts = new String[3];
        private final ButtonListener[] listeners = new ButtonListener[3];
        private DestroyListener destroyListener;
        private volatile int result = RESULT_NONE;
        private CountDownLatch answered;
        private volatile PopUpActivity activity;

        /** @param theme dialog theme resource, or -1 for the default one */
        public PopUpConfig(int theme) {
            this.theme = theme;
        }

        public void setDestroyListenerConfig(DestroyListener listener) { this.destroyListener = listener; }
        public void setCancelable(boolean cancelable) { this.cancelable = cancelable; }
        public void setIconId(int iconId) { this.iconId = iconId; }
        public void setTitleId(int titleId) { this.titleId = titleId; }
        public void setTitle(String title) { this.title = title; }
        public void setMessageId(int messageId) { this.messageId = messageId; }
        public void setMessage(String message) { this.message = message; }

        // Buttons are kept at index -which - 1: positive 0, negative 1, neutral 2.
        private void setButton(int which, int textId, String text, ButtonListener listener) {
            buttonIds[-which - 1] = textId;
            buttonTexts[-which - 1] = text;
            listeners[-which - 1] = listener;
        }

        public void setPositiveButtonId(int textId, ButtonListener l) { setButton(DialogInterface.BUTTON_POSITIVE, textId, null, l); }
        public void setPositiveButtonText(String text, ButtonListener l) { setButton(DialogInterface.BUTTON_POSITIVE, 0, text, l); }
        public void setNegativeButtonId(int textId, ButtonListener l) { setButton(DialogInterface.BUTTON_NEGATIVE, textId, null, l); }
        public void setNegativeButtonText(String text, ButtonListener l) { setButton(DialogInterface.BUTTON_NEGATIVE, 0, text, l); }
        public void setNeutralButtonId(int textId, ButtonListener l) { setButton(DialogInterface.BUTTON_NEUTRAL, textId, null, l); }
        public void setNeutralButtonText(String text, ButtonListener l) { setButton(DialogInterface.BUTTON_NEUTRAL, 0, text, l); }

        /**
         * Shows the dialog and returns at once.
         *
         * @param dismissible whether {@link PopUpActivity#dismissAll} closes it
         * @return the id of the shown dialog
         */
        public int launch(Context context, boolean dismissible) {
            this.dismissible = dismissible;
            this.result = RESULT_NONE;
            this.answered = new CountDownLatch(1);
            this.id = nextId.incrementAndGet();
            shown.put(id, this);
            context.startActivity(new Intent(context, PopUpActivity.class)
                    .putExtra(EXTRA_ID, id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
            return id;
        }

        /** Shows the dialog and waits, off the main thread, until it is answered. */
        public int showBlocking(Context context, boolean dismissible) {
            return showBlockingWithTimeout(context, dismissible, 0, false);
        }

        /**
         * Shows the dialog and waits until it is answered or timeout ms passed (0 = no limit).
         *
         * @param autoDismiss whether an unanswered dialog is closed when the time is up
         * @return the answer, RESULT_NONE when there was none
         */
        public int showBlockingWithTimeout(Context context, boolean dismissible, long timeout, boolean autoDismiss) {
            launch(context, dismissible);
            CountDownLatch latch = answered;
            try {
                if (timeout > 0) {
                    if (!latch.await(timeout, TimeUnit.MILLISECONDS) && autoDismiss)
                        dismiss(context);
                } else {
                    latch.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return result;
        }

        /** Closes the dialog, if it is still up. */
        public void dismiss(Context context) {
            final PopUpActivity shownActivity = activity;
            if (shownActivity != null) {
                shownActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        shownActivity.finish();
                    }
                });
            }
            finished(result);
        }

        private void finished(int answer) {
            shown.remove(id);
            if (answered != null && answered.getCount() > 0) {
                result = answer;
                answered.countDown();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = shown.get(getIntent().getIntExtra(EXTRA_ID, -1));
        if (config == null) {
            finish();
            return;
        }
        config.activity = this;
        AlertDialog.Builder builder = config.theme == -1 ? new AlertDialog.Builder(this) : new AlertDialog.Builder(this, config.theme);
        if (config.iconId != 0) builder.setIcon(config.iconId);
        if (config.titleId != 0) builder.setTitle(config.titleId); else builder.setTitle(config.title);
        if (config.messageId != 0) builder.setMessage(config.messageId); else builder.setMessage(config.message);
        builder.setCancelable(config.cancelable);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                ButtonListener listener = config.listeners[-which - 1];
                if (listener != null)
                    listener.onClick(PopUpActivity.this, d, which);
                config.finished(which == DialogInterface.BUTTON_POSITIVE ? RESULT_POSITIVE : which);
            }
        };
        for (int which = DialogInterface.BUTTON_NEUTRAL; which <= DialogInterface.BUTTON_POSITIVE; which++) {
            int i = -which - 1;
            if (config.buttonIds[i] != 0)
                setButton(builder, which, getString(config.buttonIds[i]), onClick);
            else if (config.buttonTexts[i] != null)
                setButton(builder, which, config.buttonTexts[i], onClick);
        }
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                config.finished(RESULT_NONE);
                finish();
            }
        });
        dialog = builder.show();
    }

    private static void setButton(AlertDialog.Builder builder, int which, String text, DialogInterface.OnClickListener onClick) {
        if (which == DialogInterface.BUTTON_POSITIVE) builder.setPositiveButton(text, onClick);
        else if (which == DialogInterface.BUTTON_NEGATIVE) builder.setNegativeButton(text, onClick);
        else builder.setNeutralButton(text, onClick);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (config != null && config.destroyListener != null && dialog != null && dialog.isShowing())
            config.destroyListener.onDestroy(this, dialog);
    }

    @Override
    protected void onDestroy() {
        if (config != null) {
            config.activity = null;
            if (isFinishing())
                config.finished(RESULT_NONE);
        }
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        super.onDestroy();
    }
}
