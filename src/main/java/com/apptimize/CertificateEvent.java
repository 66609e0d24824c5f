package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * Attributes of a CERTIFICATE diagnostics event: the signing certificate of a debuggable app.
 */
class CertificateEvent extends HashMap<String, Object> {

    CertificateEvent(X509Certificate certificate) {
        put("subject", certificate.getSubjectX500Principal().getName());
        put("issuer", certificate.getIssuerX500Principal().getName());
        // The serial number is a BigInteger, so it is stored as decimal text.
        put("serial", certificate.getSerialNumber().toString());
        // Expiry is stored as epoch milliseconds (a long), not as a date string.
        put("notAfter", certificate.getNotAfter().getTime());
    }
}
