/*
 * Prints every installed security provider, then lists the algorithm names each provider offers
 * for ten common service types.
 */
package de.seldelia.util.security;

import java.security.Provider;
import java.security.Security;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SecurityListDemo {
    public static void main(final String[] args) {
        final Provider[] providers = Security.getProviders();
        // Joins the providers' toString values with spaces.
        System.out.println(StringUtils.join(providers, ' '));
        System.out.println();
        final String[] serviceNames = new String[] { "SecureRandom", "KeyGenerator", "KeyPairGenerator", "MessageDigest", "Mac", "Signature", "KeyStore", "CertificateFactory", "Cipher", "KeyAgreement" };
        for (int index = 0; index < serviceNames.length; ++index) {
            System.out.println(serviceNames[index]);
            // Gives an empty set for a service that no provider supplies, so the heading prints
            // with nothing under it.
            final Set algorithms = Security.getAlgorithms(serviceNames[index]);
            System.out.println(StringUtils.join(algorithms, '\n'));
            System.out.println();
        }
    }
}
