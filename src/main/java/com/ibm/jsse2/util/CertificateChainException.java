/*
 * A checked CertificateException for a chain that can't be built or validated; DEFAULT_MESSAGE is
 * shared text for callers, and the two-argument constructor keeps the underlying failure as the
 * cause.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;

/**
 * A certificate chain that can't be built or validated.
 */
public class CertificateChainException extends CertificateException {

    private static final long serialVersionUID = 1L;

    public static final String DEFAULT_MESSAGE = "Certificate chain is not trusted";

    public CertificateChainException(String message) {
        super(message);
    }

    public CertificateChainException(String message, Throwable cause) {
        super(message, cause);
    }
}
