// Stand-in for the Orange trust badge library (com.orange.essentials.otb), which can't be had:
// holds the consents and terms sections the badge screen shows.
package com.orange.essentials.otb.manager;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import badge.Consent;
import badge.TermsSection;

public enum ReloadableOps {
    INSTANCE;

    private final List<Consent> consents = new ArrayList<>();
    private final List<TermsSection> terms = new ArrayList<>();

    public void initialize(Context context, List<Consent> consents, List<TermsSection> terms) {
        this.consents.clear();
        this.consents.addAll(consents);
        this.terms.clear();
        this.terms.addAll(terms);
    }

    public List<Consent> getConsents() {
        return consents;
    }

    public List<TermsSection> getTerms() {
        return terms;
    }
}
