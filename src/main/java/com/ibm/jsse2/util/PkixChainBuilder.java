/*
 * Turns a certificate chain received from a peer into a validated X.509 chain ending in one of a
 * fixed set of trusted certificates, using the PKIX builder and validator. Either constructor
 * derives the trusted set, a shared PKIXBuilderParameters, an index from subject name to the
 * public keys of trusted certificates, a CertificateFactory and a flag that turns on signature
 * checks. buildChain clones the shared parameters for each call and tries, in order, to cut the
 * chain at the first trusted certificate, to chain the last certificate to a trusted key, to fail
 * with the validator's own error, or to search for a path with the builder. Successful results are
 * arrays ending in the trust-anchor certificate. pathLength is overwritten by each validation, so
 * it reflects the most recent call.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;

public final class PkixChainBuilder extends AbstractChainBuilder {

    /**
     * When the constructor receives a Set it keeps that very object, so later changes to the
     * caller's set change which certificates buildChain treats as trusted.
     */
    private final Set<X509Certificate> trustedCerts;
    /**
     * Shared template for all calls; buildChain works only on a clone of it.
     */
    private final PKIXBuilderParameters params;
    /**
     * Stays -1 until validateChain runs; buildPath and the single-certificate early return do not
     * update it.
     */
    private int pathLength = -1;
    /**
     * Several trusted certificates with the same subject share one list, so a lookup yields every
     * key that subject may sign with.
     */
    private final Map<X500Principal, List<PublicKey>> issuerKeys;
    private final CertificateFactory certFactory;
    /**
     * True only when the trust manager algorithm equals table entry 7; it decides whether issuer
     * keys are checked by real signature verification.
     */
    private final boolean verifySignatures;

    // Indicates whether revocation checking is turned on by default
    private static final boolean revocationProperty;

    /**
     * Every trusted certificate becomes a trust anchor with no name constraints; an empty
     * collection makes the PKIXBuilderParameters constructor throw, which surfaces here as a
     * RuntimeException.
     */
    PkixChainBuilder(String trustmanagerAlgorithm,
                     Collection<X509Certificate> trustedCerts) {
        super(strings[8], trustmanagerAlgorithm);

        // A non-Set collection is copied into a HashSet, which also drops duplicate certificates.
        if (trustedCerts instanceof Set)
            this.trustedCerts = (Set<X509Certificate>) trustedCerts;
        else
            this.trustedCerts = new HashSet<X509Certificate>(trustedCerts);

       Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
       for (X509Certificate cert : trustedCerts) {
           TrustAnchor anchor = new TrustAnchor(cert, null);
           trustAnchors.add(anchor);
       }

       // Revocation is configured right after the parameters exist, because configureRevocation
       // writes into this field.
       try {
           params = new PKIXBuilderParameters(trustAnchors, null);
       } catch (InvalidAlgorithmParameterException e) {
           throw new RuntimeException(strings[4] + e.toString(), e);
       }

       // enable/disable revocation checking based on property
       configureRevocation(trustmanagerAlgorithm);

       // Iterates the constructor argument rather than the field, which holds the same
       // certificates either way.
       issuerKeys = new HashMap<X500Principal, List<PublicKey>>();
       for (X509Certificate cert : trustedCerts) {
           X500Principal subjectDN = cert.getSubjectX500Principal();

           List<PublicKey> keys;
           if (issuerKeys.containsKey(subjectDN)) {
               keys = issuerKeys.get(subjectDN);
           }
           else {
               keys = new ArrayList<PublicKey>();
               issuerKeys.put(subjectDN, keys);
           }

           keys.add(cert.getPublicKey());
       }

       // Both failures are turned into unchecked exceptions, so a missing certificate type or
       // provider stops construction instead of surfacing later.
       try {
           this.certFactory = CertificateFactory.getInstance(strings[2], strings[3]);
       } catch (CertificateException e) {
           throw new RuntimeException(strings[6], e);
       } catch (NoSuchProviderException e) {
           throw new RuntimeException(strings[5], e);
       }

       this.verifySignatures = trustmanagerAlgorithm.equals(strings[7]);
    }

    /**
     * Takes the caller's parameters object as is; unlike the other constructor it never calls
     * configureRevocation, so the revocation setting it already carries is kept.
     */
    PkixChainBuilder(String trustmanagerAlgorithm, PKIXBuilderParameters params) {
        super(strings[8], trustmanagerAlgorithm);

        // Anchors given only as a name and key have no certificate and are left out of both the
        // trusted set and issuerKeys.
        trustedCerts = new HashSet<X509Certificate>();
        for (TrustAnchor anchor : params.getTrustAnchors()) {
            X509Certificate cert = anchor.getTrustedCert();
            if (cert != null) {
                trustedCerts.add(cert);
            }
        }

        this.params = params;
        issuerKeys = new HashMap<X500Principal, List<PublicKey>>();
        for (X509Certificate cert : trustedCerts) {
            X500Principal subjectDN = cert.getSubjectX500Principal();
            List<PublicKey> keys;
            if (issuerKeys.containsKey(subjectDN)) {
                keys = issuerKeys.get(subjectDN);
            }
            else {
                keys = new ArrayList<PublicKey>();
                issuerKeys.put(subjectDN, keys);
            }

            keys.add(cert.getPublicKey());
        }

        try {
            this.certFactory = CertificateFactory.getInstance(strings[2], strings[3]);
        } catch (CertificateException e) {
            throw new RuntimeException(strings[6], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[5], e);
        }

        this.verifySignatures = trustmanagerAlgorithm.equals(strings[7]);
    }

    /**
     * Returns the live set, not a copy; changing it affects the contains test in buildChain but
     * not issuerKeys or the trust anchors.
     */
    @Override
    public Collection<X509Certificate> getTrustedCertificates() {
        return trustedCerts;
    }

    public int getPathLength() {
        return pathLength;
    }

    /*
     * Revocation checking follows the system property only for two of the
     * trust manager algorithms (compared by reference); for all others it
     * is disabled.
     */
    private void configureRevocation(String trustmanagerAlgorithm) {
        // The table entries are interned, so a caller passing a literal or interned constant with
        // the same text matches, while an equal string built at run time falls to the disabled
        // branch.
        if (trustmanagerAlgorithm == strings[1] ||
                trustmanagerAlgorithm == strings[0]) {
            params.setRevocationEnabled(revocationProperty);
        }
        else {
            params.setRevocationEnabled(false);
        }
    }

    public PKIXBuilderParameters getParameters() {
        return params;
    }

    /**
     * Null or empty input is rejected first; every path that follows either returns a chain ending
     * in a trusted certificate or throws CertificateException.
     */
    @Override
    X509Certificate[] buildChain(X509Certificate[] originalChain,
                                 Collection<X509Certificate> additionalCerts,
                                 AlgorithmConstraints disabledAlgConstraints,
                                 Object userObj)
                                 throws CertificateException {
        if (originalChain == null || originalChain.length == 0) {
            throw new CertificateException(strings[12]);
        }

        // The algorithm checker, date, cert store and trust-anchor changes below go onto this
        // clone, so one call never leaks them into the next.
        PKIXBuilderParameters params = (PKIXBuilderParameters) this.params.clone(); // parameters for this specific call

        // create PKIX checker to prohibit disabled algorithms
        if (disabledAlgConstraints != null) {
            AlgorithmChecker checker =
                    new AlgorithmChecker(disabledAlgConstraints);
            params.addCertPathChecker(checker);
        }

        // Holds the issuer of the previous certificate, used to test that each certificate is
        // linked to the one before it.
        X500Principal current = null;
        // First check if there are any known certificates; the chain is
        // trimmed at the first one found and validated from there
        for (int i=0; i < originalChain.length; i++) {
            X509Certificate cert = originalChain[i];
            X500Principal subject = cert.getSubjectX500Principal();

            // A break in the subject/issuer links means the chain order cannot be trusted, so the
            // builder is asked to find a path from the leaf instead.
            if (i != 0 && !subject.equals(current)) {
                return buildPath(originalChain, additionalCerts, params);
            }

            // A certificate counts as known either by exact match or by sharing a subject and
            // public key with a trusted certificate, which accepts a re-issued copy of a trusted
            // certificate.
            if ((trustedCerts.contains(cert)) ||
                    (issuerKeys.containsKey(subject)
                        && issuerKeys.get(subject).contains(cert.getPublicKey()))) {
                // A trusted leaf is returned alone, without calling the validator.
                if (i == 0) {
                    return new X509Certificate[] { originalChain[0] };
                }

                // Only the certificates before the trusted one are validated; for [leaf, inter,
                // root] with inter trusted, i = 1 and the path is [leaf], and toChain then appends
                // inter's anchor certificate.
                X509Certificate[] chain = new X509Certificate[i];
                System.arraycopy(originalChain, 0, chain, 0, i);

                return validateChain(chain, params);
            }

            current = cert.getIssuerX500Principal();

        }

        // See if we can chain from the last certificate to a trust anchor
        X509Certificate last = originalChain[originalChain.length-1];
        // Reached only when every certificate is linked and none is trusted, so the last
        // certificate's issuer is the only remaining link to a trust anchor.
        X500Principal issuer = last.getIssuerX500Principal();

        if (issuerKeys.containsKey(issuer)) {
            // Verify that at least one of the public keys is capable of
            // generating this certificate
            List<PublicKey> issuerPublicKeys = issuerKeys.get(issuer);
            // When signature checks are off this always succeeds, so a matching issuer name alone
            // is enough to validate the whole chain.
            if (verifiedByAnyKey(issuerPublicKeys, last)) {
                return validateChain(originalChain, params);
            }
        }

        if (verifySignatures) {
            // the chain is rejected; with more than one certificate, the
            // last one is first tried as trust anchor to get a more specific
            // error from the validator

            if (originalChain.length <= 1) {
                // A single untrusted certificate leaves nothing to validate, so it is rejected
                // with the default message.
                throw new CertificateChainException(CertificateChainException.DEFAULT_MESSAGE);
            }

            // For [leaf, inter, unknownRoot] the path becomes [leaf, inter] with unknownRoot as
            // its only anchor.
            X509Certificate[] chain = new X509Certificate[originalChain.length - 1];
            System.arraycopy(originalChain, 0, chain, 0, chain.length);
            try {
                params.setTrustAnchors(Collections.singleton(new TrustAnchor(originalChain[originalChain.length-1], null)));
            } catch (InvalidAlgorithmParameterException e) {
                throw new CertificateException(e);
            }
            // A validation failure here propagates with the validator's detail; if validation
            // passes, the next line still rejects the chain, since the anchor used was not
            // trusted.
            validateChain(chain, params);
            throw new CertificateChainException(CertificateChainException.DEFAULT_MESSAGE);
        }
        // everything else failed, build the path ourselves
        return buildPath(originalChain, additionalCerts, params);
    }

    /**
     * Returns true on the first key that verifies the certificate; every exception from a key is
     * treated as a mismatch and the next key is tried.
     */
    private boolean verifiedByAnyKey(List<PublicKey> issuerPublicKeys,
                                     X509Certificate last) {
        if (verifySignatures) {
            for (PublicKey issuerKey : issuerPublicKeys) {
                try {
                    last.verify(issuerKey);
                    return true;
                } catch (Exception e) {
                    // ignore
                }
            }
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * The validator's and builder's paths exclude the anchor, so the chain is one element longer
     * than the path; a two-certificate path gives a three-element array with the anchor
     * certificate at index 2.
     */
    private static X509Certificate[] toChain(CertPath path, TrustAnchor anchor)
                                             throws CertificateException {
        List<? extends Certificate> certs = path.getCertificates();
        X509Certificate[] chain = new X509Certificate[certs.size() + 1];
        certs.toArray(chain);
        X509Certificate anchorCert = anchor.getTrustedCert();
        // Anchors made only from a name and key cannot be appended, so such a result is rejected.
        if (anchorCert == null) {
            throw new CertificateChainException(strings[14]);
        }

        chain[chain.length - 1] = anchorCert;

        return chain;
    }

    /**
     * With no validation date set, the parameters keep their own date, which for PKIX defaults to
     * the current time.
     */
    private void applyDate(PKIXBuilderParameters params) {
        Date date = this.validationDate;
        if (date != null) {
            params.setDate(date);
        }
    }

    /**
     * Every GeneralSecurityException, including validation failure and a missing algorithm or
     * provider, becomes a CertificateChainException carrying the cause.
     */
    private X509Certificate[] validateChain(X509Certificate[] originalChain,
                                            PKIXBuilderParameters params)
                                            throws CertificateException {
        try {
            applyDate(params);
            CertPathValidator validator =
                    CertPathValidator.getInstance(strings[8], strings[11]);

            CertPath certPath =
                    certFactory.generateCertPath(Arrays.asList(originalChain));

            // Set before validate runs, so the field changes even when validation then fails.
            pathLength = originalChain.length;
            PKIXCertPathValidatorResult result =
                    (PKIXCertPathValidatorResult)
                    validator.validate(certPath, params);

            return toChain(certPath, result.getTrustAnchor());
        } catch (GeneralSecurityException e) {
            throw new CertificateChainException(strings[13] + e.toString(), e);
        }
    }

    /**
     * Hands the whole search to the PKIX builder: the leaf is fixed as the target and the builder
     * may pick any supplied certificate as an intermediate.
     */
    private X509Certificate[] buildPath(X509Certificate[] originalChain,
                                        Collection<X509Certificate> additionalCerts,
                                        PKIXBuilderParameters params)
                                        throws CertificateException {
        try {
            applyDate(params);
            X509CertSelector targetConstraints = new X509CertSelector();
            // Only the first certificate becomes the target; the rest serve merely as candidates,
            // so their order in the input does not matter here.
            targetConstraints.setCertificate(originalChain[0]);
            params.setTargetCertConstraints(targetConstraints);

            // The candidate pool is the received chain plus any extra certificates; a null
            // additionalCerts simply adds nothing.
            Collection<X509Certificate> certs =
                    new ArrayList<X509Certificate>();
            certs.addAll(Arrays.asList(originalChain));
            if (additionalCerts != null) {
                certs.addAll(additionalCerts);
            }

            CollectionCertStoreParameters storeParameters =
                    new CollectionCertStoreParameters(certs);
            CertStore store = CertStore.getInstance(strings[10],
                                                    storeParameters,
                                                    strings[11]);

            // Added to the per-call clone, so stores already in the shared parameters stay in the
            // search as well.
            params.addCertStore(store);

            CertPathBuilder builder =
                    CertPathBuilder.getInstance(strings[8], strings[11]);
            PKIXCertPathBuilderResult result =
                    (PKIXCertPathBuilderResult)builder.build(params);

            return toChain(result.getCertPath(), result.getTrustAnchor());
        } catch (GeneralSecurityException e) {
            throw new CertificateChainException(strings[9] + e.toString(), e);
        }
    }
    
    
    /**
     * Exception messages, algorithm and provider names and the revocation property name; entries 0
     * and 1 are compared by reference in configureRevocation.
     */
    private static final String[] strings;
    
    // decodes the XOR-masked string table, then reads the revocation setting
    static {
        int count;
        String s;
        char c[];
        int ci;
        int s_i = -1;

        // Sixteen entries, each built the same way as the first: every character is XORed with one
        // of five fixed values chosen by its position modulo 5, with the position restarting at 0
        // for each entry.
        strings = new String[16];
        count = 0;

        // String[0]
        s = "";
        s_i = 0;

        c = s.toCharArray();
        ci = 0;

        for (; ci < c.length; ci++) {
            c[ci] ^= 
                (s_i % 5) == 0 ? 2 : (s_i % 5) == 1 ? 12
                : (s_i % 5) == 2 ? 17 : (s_i % 5) == 3 ? 30
                : 68;

            s_i++;
        }

        // Interning lets the reference comparisons in configureRevocation match interned strings
        // with the same text supplied by callers.
        strings[count++] = new String(c).intern();

        // String[1]
        s = "";
        s_i = 0;

        c = s.toCharArray();
        ci = 0;

        for (; ci < c.length; ci++) {
            c[ci] ^= 
                (s_i % 5) == 0 ? 2 : (s_i % 5) == 1 ? 12
                : (s_i % 5) == 2 ? 17 : (s_i % 5) == 3 ? 30
                : 68;

            s_i++;
        }

        strings[count++] = new String(c).intern();

        // String[2]
        s = "";
        s_i = 0;

        c = s.toCharArray();
        ci = 0;

        for (; ci < c.length; ci++) {
            c[ci] ^= 
                (s_i % 5) == 0 ? 2 : (s_i % 5) == 1 ? 12
                : (s_i % 5) == 2 ? 17 : (s_i % 5) == 3 ? 30
                : 68;

            s_i++;
        }

        strings[count++] = new String(c).intern();

        // String[3]
        s = "";
        s_i = 0;

        c = s.toCharArray();
        ci = 0;

        for (; ci < c.length; ci++) {
            c[ci] ^= 
                (s_i % 5) == 0 ? 2 : (s_i % 5) == 1 ? 12
                : (s_i % 5) == 2 ? 17 : (s_i % 5) == 3 ? 30
                : 68;

            s_i++;
        }

        strings[count++] = new String(c).intern();

        // String[4]
        s = "";
        s_i = 0;

        c = s.toCharArray();
        ci = 0;

        for (; ci < c.length; ci++) {
            c[ci] ^= 
                (s_i % 5) == 0 ? 2 : (s_i % 5) == 1 ? 12
                : (s_i % 5) == 2 ? 17 : (s_i % 5) == 3 ? 30
                : 68;

            s_i++;
        }

        strings[count++] = new String(c).intern();

        // String[5]
        s = "";
        s_i = 0;

        c = s.toCharArray();
        ci = 0;

        for (; ci < c.length; ci++) {
            c[ci] ^= 
                (s_i % 5) == 0 ? 2 : (s_i % 5) == 1 ? 12
                : (s_i % 5) == 2 ? 17 : (s_i % 5) == 3 ? 30
                : 68;

            s_i++;
        }

        strings[count++] = new String(c).intern();

        // String[6]
        s = "";
        s_i = 0;

        c = s.toCharArray();
        ci = 0;

        for (; ci < c.length; ci++) {
            c[ci] ^= 
                (s_i % 5) == 0 ? 2 : (s_i % 5) == 1 ? 12
                : (s_i % 5) == 2 ? 17 : (s_i % 5) == 3 ? 30
                : 68;

            s_i++;
        }

        strings[count++] = new String(c).intern();

        // String[7]
        s = "";
        s_i = 0;

        c = s.toCharArray();
        ci = 0;

        for (; ci < c.length; ci++) {
            c[ci] ^= 
                (s_i % 5) == 0 ? 2 : (s_i % 5) == 1 ? 12
                : (s_i % 5) == 2 ? 17 : (s_i % 5) == 3 ? 30
                : 68;

            s_i++;
        }

        strings[count++] = new String(c).intern();

        // String[8]
        s = "";
        s_i = 0;

        c = s.toCharArray();
        ci = 0;

        for (; ci < c.length; ci++) {
            c[ci] ^= 
                (s_i % 5) == 0 ? 2 : (s_i % 5) == 1 ? 12
                : (s_i % 5) == 2 ? 17 : (s_i % 5) == 3 ? 30
                : 68;

            s_i++;
        }

        strings[count++] = new String(c).intern();

        // String[9]
        s = "";
        s_i = 0;

        c = s.toCharArray();
        ci = 0;

        for (; ci < c.length; ci++) {
            c[ci] ^= 
                (s_i % 5) == 0 ? 2 : (s_i % 5) == 1 ? 12
                : (s_i % 5) == 2 ? 17 : (s_i % 5) == 3 ? 30
                : 68;

            s_i++;
        }

        strings[count++] = new String(c).intern();

        // String[10]
        s = "";
        s_i = 0;

        c = s.toCharArray();
        ci = 0;

        for (; ci < c.length; ci++) {
            c[ci] ^= 
                (s_i % 5) == 0 ? 2 : (s_i % 5) == 1 ? 12
                : (s_i % 5) == 2 ? 17 : (s_i % 5) == 3 ? 30
                : 68;

            s_i++;
        }

        strings[count++] = new String(c).intern();

        // String[11]
        s = "";
        s_i = 0;

        c = s.toCharArray();
        ci = 0;

        for (; ci < c.length; ci++) {
            c[ci] ^= 
                (s_i % 5) == 0 ? 2 : (s_i % 5) == 1 ? 12
                : (s_i % 5) == 2 ? 17 : (s_i % 5) == 3 ? 30
                : 68;

            s_i++;
        }

        strings[count++] = new String(c).intern();

        // String[12]
        s = "";
        s_i = 0;

        c = s.toCharArray();
        ci = 0;

        for (; ci < c.length; ci++) {
            c[ci] ^= 
                (s_i % 5) == 0 ? 2 : (s_i % 5) == 1 ? 12
                : (s_i % 5) == 2 ? 17 : (s_i % 5) == 3 ? 30
                : 68;

            s_i++;
        }

        strings[count++] = new String(c).intern();

        // String[13]
        s = "";
        s_i = 0;

        c = s.toCharArray();
        ci = 0;

        for (; ci < c.length; ci++) {
            c[ci] ^= 
                (s_i % 5) == 0 ? 2 : (s_i % 5) == 1 ? 12
                : (s_i % 5) == 2 ? 17 : (s_i % 5) == 3 ? 30
                : 68;

            s_i++;
        }

        strings[count++] = new String(c).intern();

        // String[14]
        s = "";
        s_i = 0;

        c = s.toCharArray();
        ci = 0;

        for (; ci < c.length; ci++) {
            c[ci] ^= 
                (s_i % 5) == 0 ? 2 : (s_i % 5) == 1 ? 12
                : (s_i % 5) == 2 ? 17 : (s_i % 5) == 3 ? 30
                : 68;

            s_i++;
        }

        strings[count++] = new String(c).intern();

        // String[15]
        s = "";
        s_i = 0;

        c = s.toCharArray();
        ci = 0;

        for (; ci < c.length; ci++) {
            c[ci] ^= 
                (s_i % 5) == 0 ? 2 : (s_i % 5) == 1 ? 12
                : (s_i % 5) == 2 ? 17 : (s_i % 5) == 3 ? 30
                : 68;

            s_i++;
        }

        strings[count++] = new String(c).intern();

        // Must follow the table loop, because the property name is entry 15; the boolean system
        // property is read once here, inside a privileged block, and used by every later
        // construction.
        revocationProperty = AccessController.doPrivileged(
                    new GetBooleanAction(strings[15]))
                    .booleanValue();

    }
}
