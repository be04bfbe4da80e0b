/*
 * Map payload that records a certificate's subject and issuer distinguished names and keeps the
 * certificate itself.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

/** The payload of the signing-certificate event. */
final class CertificateData extends HashMap<String, Object> {
    private static final String subjectKey = "";
    private static final String issuerKey = "";

    final X509Certificate certificate;

    CertificateData(X509Certificate certificate) {
        this.certificate = certificate;
        // Both names are read from the X500 principals and stored in their default RFC 2253 string
        // form.
        put(subjectKey, certificate.getSubjectX500Principal().getName());
        put(issuerKey, certificate.getIssuerX500Principal().getName());
    }
}
