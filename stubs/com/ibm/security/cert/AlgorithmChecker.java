/*
 * Stand-in for the vendor's certificate path checker, which can't be had
 * here: it refuses a certificate whose signature algorithm or public key
 * the given AlgorithmConstraints do not permit.
 */
package com.ibm.security.cert;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.PublicKey;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Refuses, with a CertPathValidatorException, any X.509 certificate whose signature algorithm or
 * public key the given constraints do not permit for signing; signature parameters that fail to
 * decode are checked as null, and other certificate types pass unchecked.
 */
public class AlgorithmChecker extends PKIXCertPathChecker {

    private static final Set<CryptoPrimitive> SIGNATURE = Collections.unmodifiableSet(
            EnumSet.of(CryptoPrimitive.SIGNATURE));

    private final AlgorithmConstraints constraints;

    public AlgorithmChecker(AlgorithmConstraints constraints) {
        this.constraints = constraints;
    }

    @Override
    public void init(boolean forward) {
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return true;
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return null;
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts)
            throws CertPathValidatorException {
        if (!(cert instanceof X509Certificate)) {
            return;
        }
        X509Certificate x509 = (X509Certificate) cert;
        String sigAlg = x509.getSigAlgName();
        AlgorithmParameters sigParams = null;
        byte[] encodedParams = x509.getSigAlgParams();
        if (encodedParams != null) {
            try {
                sigParams = AlgorithmParameters.getInstance(sigAlg);
                sigParams.init(encodedParams);
            } catch (Exception e) {
                sigParams = null;
            }
        }
        if (!constraints.permits(SIGNATURE, sigAlg, sigParams)) {
            throw new CertPathValidatorException("Algorithm constraints check failed: " + sigAlg);
        }
        PublicKey key = x509.getPublicKey();
        if (!constraints.permits(SIGNATURE, key)) {
            throw new CertPathValidatorException("Algorithm constraints check failed on key "
                    + key.getAlgorithm());
        }
    }
}
