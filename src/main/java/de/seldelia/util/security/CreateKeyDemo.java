/*
 * Generates a 1024-bit DSA key pair and writes each key's encoded bytes to its own file in the
 * working directory. The public.key and private.key files are what the signing and verification
 * demos read.
 */
package de.seldelia.util.security;

import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;


public class CreateKeyDemo {
    public static void main(final String[] args) throws Exception {
        KeyPairGenerator keyGenerator;
        keyGenerator = KeyPairGenerator.getInstance("DSA");
        SecureRandom rng = SecureRandom.getInstance("SHA1PRNG");
        // Seeds the generator with a SHA1PRNG SecureRandom instead of the default source.
        keyGenerator.initialize(1024, rng);
        KeyPair keypair = keyGenerator.genKeyPair();
        PrivateKey privateKey = keypair.getPrivate();
        PublicKey publicKey = keypair.getPublic();
        // The spec keeps the key's X.509 encoding, and getEncoded returns those same bytes.
        X509EncodedKeySpec ksp = new X509EncodedKeySpec(publicKey.getEncoded());

        FileOutputStream fos = new FileOutputStream("public.key");
        fos.write(ksp.getEncoded());
        fos.close();

        // The private key encodes as PKCS#8, so FileSignDemo reads this file with a
        // PKCS8EncodedKeySpec even though the bytes are wrapped in an X509EncodedKeySpec here.
        ksp = new X509EncodedKeySpec(privateKey.getEncoded());
        fos = new FileOutputStream("private.key");
        fos.write(ksp.getEncoded());
        fos.close();
    }
}
