package com.google.android.apps.work.dpcsupport;

import android.content.pm.Signature;

/**
 * Not part of the public API. Certificates a trusted Play Store is signed with. These are this
 * build's own placeholders, not the Play Store's published certificates: an installed Play Store
 * must carry one of them to be trusted for downloads and for managed configurations.
 */
class SigningCertificates {

    static final Signature PRODUCTION_SIGNATURE = new Signature("50726f64756374696f6e20506c61792053746f7265");

    static final Signature DEBUG_SIGNATURE = new Signature("446562756720506c61792053746f7265");
}
