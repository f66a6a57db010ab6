package com.raldalia.platform.mw.ssn;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Verifies signatures with the public key of a DER X.509 certificate, using the certificate's own
 * signature algorithm. The certificate's validity dates are not checked.
 */
public class XRSA {

    private final PublicKey mPublicKey;
    private final String mSignatureAlgorithm;

    public XRSA(byte[] publicKey) throws SecureSerialNumberException {
        if (publicKey == null) {
            throw new SecureSerialNumberException("No public key certificate");
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(publicKey));
            mPublicKey = certificate.getPublicKey();
            mSignatureAlgorithm = certificate.getSigAlgName();
        } catch (CertificateException e) {
            throw new SecureSerialNumberException("Unable to read public key certificate: " + e.getMessage(), e);
        }
    }

    /**
     * @return whether signature is a valid signature of plaintext; false for a malformed
     * signature
     */
    public boolean verifySignForPlaintext(byte[] plaintext, byte[] signature) throws SecureSerialNumberException {
        try {
            Signature verifier = Signature.getInstance(mSignatureAlgorithm);
            verifier.initVerify(mPublicKey);
            verifier.update(plaintext);
            return verifier.verify(signature);
        } catch (SignatureException e) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new SecureSerialNumberException("Unable to verify signature: " + e.getMessage(), e);
        }
    }
}
