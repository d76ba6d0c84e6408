package com.welrerel.omadm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.db.ProfileDB;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {

    @After
    public void tearDown() throws Exception {
        LocalBroadcasts.forget();
    }

    @Test
    public void nextRunAlarmTriggersASession() {
        Application app = RuntimeEnvironment.getApplication();
        Profile profile = new Profile();
        profile.client_username = "client";
        profile.client_password = "secret";
        profile.server_password = "secret";
        profile.server_username = "server";
        profile.server_address = "https://127.0.0.1/dm";
        ProfileDB db = ProfileDB.open(app);
        db.add(profile);
        db.close();

        Scheduler.getInstance(app).startScheduler(app);

        List<ShadowAlarmManager.ScheduledAlarm> alarms = Shadows.shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(app.getResources().getInteger(R.integer.scheduler_period_min) * 60 * 1000L, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertTrue(at.get(Calendar.HOUR_OF_DAY) >= 1 && at.get(Calendar.HOUR_OF_DAY) <= 23);
        assertTrue(Scheduler.isScheduled(app));

        Intent fired = Shadows.shadowOf(alarm.operation).getSavedIntent();
        new SchedulerAlarmReceiver().onReceive(app, fired);

        Intent session = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(Session.class.getName(), session.getComponent().getClassName());
        assertEquals("server", ((Profile) session.getSerializableExtra(Session.EXTRA_PROFILE)).server_username);
    }
}
