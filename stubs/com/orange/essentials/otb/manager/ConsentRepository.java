// Stand-in for the Orange trust badge library (com.orange.essentials.otb), which can't be had:
// the consents already set (those of the last initialize) and the badge's default consents.
package com.orange.essentials.otb.manager;

import android.content.Context;

import com.orange.essentials.otb.model.type.ConsentState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import badge.Consent;

public class ConsentRepository {

    public static Collection<Consent> getConsents(Context context) {
        return new ArrayList<>(ReloadableOps.INSTANCE.getConsents());
    }

    public static List<Consent> getDefaultConsents(Context context) {
        List<Consent> defaults = new ArrayList<>();
        defaults.add(new Consent("data_collection", true, ConsentState.GRANTED));
        defaults.add(new Consent("notifications", true, ConsentState.GRANTED));
        defaults.add(new Consent("usage_statistics", true, ConsentState.NOT_GRANTED));
        return defaults;
    }
}
