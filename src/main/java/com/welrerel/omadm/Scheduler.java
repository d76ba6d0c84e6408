/*
 * Keeps a single process-wide Scheduler that sets a repeating wakeup alarm delivering broadcasts
 * to SchedulerAlarmReceiver. The first getInstance picks a random start hour and minute and reads
 * the period from resources. startScheduler then arms the alarm, and stopScheduler cancels it. All
 * three alarm methods build the same broadcast PendingIntent (request code 0, same receiver),
 * which lets them find one another's alarm.
 */
package com.welrerel.omadm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.android.easyapi.utils.LogUtils;

import java.util.Calendar;
import java.util.Random;

//We use this class in order to set a timer that allows to start a (foreground) treatment periodically
public class Scheduler {
    private static final String TAG = "Scheduler";
    private static Scheduler instance;
    private AlarmManager alarmMgr = null;
    private PendingIntent alarmIntent = null;

    /**
     * Defaults only; the constructor replaces all three values.
     */
    int CALENDAR_HOUR_DAY = 7;
    int CALENDAR_MIN_DAY  = 30;
    int PERIOD_IN_MIN     = 6*60;

    private Scheduler(Context context) {
        LogUtils.d(TAG,"Scheduler():Inside constructor()",context);

        alarmMgr                     = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Hour is drawn from 1 to 23 and minute from 0 to 59, both inclusive, once per
        // process-wide instance.
        CALENDAR_HOUR_DAY   = this.getRandomNumberInRange(1, 23);
        CALENDAR_MIN_DAY    = this.getRandomNumberInRange(0, 59);
        PERIOD_IN_MIN         = context.getResources().getInteger(R.integer.scheduler_period_min);
    }

    public static Scheduler getInstance(Context c) {
        LogUtils.d(TAG,"Scheduler():getInstance()",c);

        if ( instance == null){
            instance = new Scheduler(c);
        }else{
            LogUtils.d(TAG,"\n--- will return the scheduler with the following values:----",c);
            LogUtils.d(TAG,"Scheduler starts at "+instance.CALENDAR_HOUR_DAY+":"+instance.CALENDAR_MIN_DAY,c);
            LogUtils.d(TAG, "Scheduler repeats every " + instance.PERIOD_IN_MIN + " min",c);
        }

        return instance;
    }

    /**
     * Returns a value between the two bounds inclusive, whichever order they come in: for (1, 23)
     * the swap leaves min 23 and max 1, so nextInt(23) + 1 gives 1 to 23.
     */
    private static int getRandomNumberInRange(int min, int max) {
        if (min <= max) {
            int min_ = max;
            max = min;
            min = min_;
        }
        Random r = new Random();
        return r.nextInt((min - max) + 1) + max;
    }

    public static boolean isScheduled(Context context){
        LogUtils.info(TAG, "Checking if scheduler is already running!", context);
        boolean alarmUp;
        Intent intent = new Intent(context, SchedulerAlarmReceiver.class);
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating a PendingIntent, so a
        // non-null result means a matching one is still registered.
        alarmUp = (PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null);
        LogUtils.info(TAG, alarmUp ? "scheduler is already running!" : "scheduler is NOT already running!", context);

        return alarmUp;
    };

    public void startScheduler(Context context) {
        Intent intent = new Intent(context, SchedulerAlarmReceiver.class);
        alarmIntent   = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // Set the alarm to the defined trigger time, and interval.
        Calendar calendar = Calendar.getInstance();
        // Only hour and minute are replaced, so the first trigger is today at that time; if it has
        // already passed, AlarmManager fires the alarm at once.
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, CALENDAR_HOUR_DAY);
        calendar.set(Calendar.MINUTE, CALENDAR_MIN_DAY);
        // The interval is in milliseconds, e.g. a period of 360 minutes gives 360 * 60 * 1000 =
        // 21,600,000 ms.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), PERIOD_IN_MIN*60*1000, alarmIntent);
    };

    public void stopScheduler(Context context) {
        if (alarmMgr!=null){
            if (alarmIntent!=null){
                alarmMgr.cancel(alarmIntent);
                alarmIntent.cancel();
                alarmIntent = null;
                LogUtils.info(TAG, "Scheduler is Stopped!", context);
                return;
            }
            // Reached when this instance did not arm the alarm itself; the lookup rebuilds the
            // matching PendingIntent so the alarm can still be cancelled.
            if (isScheduled(context)){
                Intent intent = new Intent(context, SchedulerAlarmReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                alarmMgr.cancel(pendingIntent);
                pendingIntent.cancel();
                LogUtils.info(TAG, "Scheduler is Stopped!", context);
            }
        }
    };

}
