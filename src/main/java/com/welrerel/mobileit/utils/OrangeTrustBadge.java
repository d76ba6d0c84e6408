/*
 * Builds the consent and terms lists for the trust badge screen, passes them to
 * ReloadableOps.INSTANCE.initialize and then starts OtbActivity. The order is fixed: the lists are
 * handed over before the screen is launched.
 */
package com.welrerel.mobileit.utils;

import android.content.Context;
import android.content.Intent;

import badge.TermsSection;
import badge.Consent;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.mobileit.R;
import com.orange.essentials.otb.OtbActivity;
import com.orange.essentials.otb.manager.ConsentRepository;
import com.orange.essentials.otb.manager.ReloadableOps;
import com.orange.essentials.otb.model.type.ConsentType;
import com.orange.essentials.otb.model.type.ConsentState;

import java.util.ArrayList;
import java.util.List;

public class OrangeTrustBadge {
    public static void show(Context context) {

        LogUtils.info("Dana","showing",context);

        List<Consent> consents = new ArrayList<>();
        // Stored consents come first in the list, followed by the three defaults taken below.
        consents.addAll(ConsentRepository.getConsents(context));

        //basic consent
        List<Consent> basic = ConsentRepository.getDefaultConsents(context).subList(0,3);
        Consent simple = basic.get(0);

        Consent scratch =basic.get(1);

        Consent scratchtwo =basic.get(2);
        // Only the third default is altered: made optional and preset to GRANTED before it is
        // added.
        scratchtwo.setMandatory(false);
        scratchtwo.setState(ConsentState.GRANTED);
        consents.add(simple);
        consents.add(scratch);
        consents.add(scratchtwo);

        List<TermsSection> terms = new ArrayList<>();
        // Each section pairs a title and a content string resource, all of type TEXT.
        terms.add(new TermsSection(ConsentType.TEXT, R.string.otb_terms_commitment_title, R.string.otb_terms_commitment_content));
        terms.add(new TermsSection(ConsentType.TEXT, R.string.otb_terms_usage_title, R.string.otb_terms_usage_content));
        terms.add(new TermsSection(ConsentType.TEXT, R.string.otb_terms_more_info_title, R.string.otb_terms_more_info_content));

        LogUtils.info("Dana", "initializing", context);
        ReloadableOps.INSTANCE.initialize(context, consents, terms);
        LogUtils.info("Dana", "done initializing", context);
        Intent orangeTrustBadgeIntent = new Intent(context, OtbActivity.class);
        context.startActivity(orangeTrustBadgeIntent);

        LogUtils.info("Dana", "starting activity", context);
    }
}
