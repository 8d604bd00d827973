/*
 * Offers instance methods that take data bytes with a private key, or data, a public key and a
 * signature, each declared to throw Exception.
 */
package de.seldelia.util.security;

import java.security.PrivateKey;
import java.security.PublicKey;

public class SignerUtil {

    public byte[] signData(final byte[] data, final PrivateKey key) throws Exception {
        return null;
    }

    public boolean verifySignature(final byte[] data, final PublicKey key, final byte[] sig) throws Exception {
        return false;
    }
}
