package com.welrerel.mobileit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    private MessageActivity open(int requestCode) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class)
                .putExtra(MessageActivity.REQUEST_CODE, requestCode);
        return Robolectric.buildActivity(MessageActivity.class, i).setup().get();
    }

    @Test
    public void continueReturnsOk() {
        MessageActivity a = open(2);
        assertEquals(View.GONE, a.findViewById(R.id.message_skip).getVisibility());
        a.findViewById(R.id.message_ok).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void skipOfTheOptionalMessageReturnsCanceled() {
        MessageActivity a = open(1);
        a.findViewById(R.id.message_skip).performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }
}
