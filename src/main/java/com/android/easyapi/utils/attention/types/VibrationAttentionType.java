package com.android.easyapi.utils.attention.types;

import android.content.Context;
import android.os.Vibrator;

public class VibrationAttentionType extends AttentionType {
    /**
     * Alternating off and on times in milliseconds, starting with a delay: wait 1000, vibrate 500,
     * wait 1000.
     */
    public static final long[] DEFAULT_PATTERN = new long[] { 1000, 500, 1000 };
    private long[] pattern;
    private int repeat;
    private Vibrator vibrator;

    /**
     * Creates an instance with given context.
     * The pattern repeats from its start.
     * 
     * @param context
     *            the context to construct
     * @param pattern
     *            the vibration pattern
     */
    public VibrationAttentionType(Context context, long[] pattern) {
        // Repeat index 0 loops the whole pattern until stop cancels it.
        this(context, pattern, 0);
    }

    /**
     * Creates an instance with given context.
     * 
     * @param context
     *            the context to construct
     * @param pattern
     *            the vibration pattern
     * @param repeat
     *            the index into pattern at which to repeat, or -1 if you don't want to repeat
     */
    public VibrationAttentionType(Context context, long[] pattern, int repeat) {
        super(context);
        this.vibrator = (Vibrator) context.getSystemService("vibrator");
        this.pattern = pattern;
        this.repeat = repeat;
    }

    /**
     * Start this attention.
     */
    public void start() {
        // With repeat -1 the pattern plays once. Any other value must be an index inside pattern.
        this.vibrator.vibrate(this.pattern, this.repeat);
    }

    /**
     * Stop this attention.
     */
    public void stop() {
        this.vibrator.cancel();
    }
}
