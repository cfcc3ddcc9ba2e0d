package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Builds and validates certificate chains up to a set of trusted
 * certificates, for one variant of use.
 */
public abstract class AbstractChainBuilder {

    /** TLS client certificates: revocation checking follows the system property. */
    public static final String VAR_TLS_CLIENT = "tls client";
    /** TLS server certificates: revocation checking follows the system property. */
    public static final String VAR_TLS_SERVER = "tls server";
    /** Signed code: the last certificate's signature is verified. */
    public static final String VAR_CODE_SIGNING = "code signing";
    public static final String VAR_GENERIC = "generic";

    final String type;
    final String variant;
    Date validationDate;

    AbstractChainBuilder(String type, String variant) {
        this.type = type;
        this.variant = variant;
    }

    /** Creates a PKIX chain builder trusting the given certificates. */
    public static AbstractChainBuilder getInstance(String variant,
                                                   Collection<X509Certificate> trustedCerts) {
        return new PkixChainBuilder(variant, trustedCerts);
    }

    /** Creates a PKIX chain builder from the given parameters. */
    public static AbstractChainBuilder getInstance(String variant, PKIXBuilderParameters params) {
        return new PkixChainBuilder(variant, params);
    }

    public void setValidationDate(Date validationDate) {
        this.validationDate = validationDate;
    }

    public abstract Collection<X509Certificate> getTrustedCertificates();

    /**
     * Validates the chain, completing it from otherCerts where needed, and
     * returns the chain up to and including the trusted certificate.
     */
    public final X509Certificate[] validate(X509Certificate[] chain,
                                            Collection<X509Certificate> otherCerts,
                                            AlgorithmConstraints constraints,
                                            Object parameter) throws CertificateException {
        return buildChain(chain, otherCerts, constraints, parameter);
    }

    abstract X509Certificate[] buildChain(X509Certificate[] chain,
                                          Collection<X509Certificate> otherCerts,
                                          AlgorithmConstraints constraints,
                                          Object parameter) throws CertificateException;
}
