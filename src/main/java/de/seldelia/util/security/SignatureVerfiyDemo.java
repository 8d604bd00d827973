/*
 * Checks the signature in mydata.sig against mydata using the public key from public.key and
 * prints true or false. The key, data and algorithm must match what FileSignDemo and CreateKeyDemo
 * used.
 */
package de.seldelia.util.security;

import java.io.File;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.io.FileUtils;

public class SignatureVerfiyDemo {

    public static void main(String[] args) throws Exception {
        final String[] dummyArgs = new String[] { "mydata", "mydata.sig", "public.key" };
        // Supplied arguments are ignored, and the fixed file names are used instead.
        args = dummyArgs;
        final byte[] fileToVerify = FileUtils.readFileToByteArray(new File(args[0]));

        final byte[] signatureData = FileUtils.readFileToByteArray(new File(args[1]));

        final byte[] publicKeyData = FileUtils.readFileToByteArray(new File(args[2]));
        // Reads the X.509-encoded public key bytes that CreateKeyDemo wrote.
        final X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyData);
        final KeyFactory keyFactory = KeyFactory.getInstance("DSA");
        final PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

        final Signature signer = Signature.getInstance("SHA1withDSA");
        signer.initVerify(publicKey);
        signer.update(fileToVerify);
        // Returns false when the data or key does not match the signature, and can throw
        // SignatureException when the signature bytes are malformed.
        final boolean verified = signer.verify(signatureData);
        System.out.println(verified);
    }

}
