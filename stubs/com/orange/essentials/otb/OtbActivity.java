// Stand-in for the Orange trust badge library's screen (com.orange.essentials.otb.OtbActivity),
// which can't be had: lists the terms sections and consents held by ReloadableOps.
package com.orange.essentials.otb;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.orange.essentials.otb.manager.ReloadableOps;

import badge.Consent;
import badge.TermsSection;

public class OtbActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder();
        for (TermsSection section : ReloadableOps.INSTANCE.getTerms()) {
            text.append(getString(section.titleId)).append('\n')
                    .append(getString(section.contentId)).append("\n\n");
        }
        for (Consent consent : ReloadableOps.INSTANCE.getConsents()) {
            text.append(consent.getName()).append(": ").append(consent.getState()).append('\n');
        }
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
