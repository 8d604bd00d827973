/*
 * Signs the bytes of one file with the DSA private key from private.key and writes the raw
 * signature to a separate file. It uses the same key file and algorithm names that CreateKeyDemo
 * and SignatureVerfiyDemo use.
 */
package de.seldelia.util.security;

import java.io.File;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import org.apache.commons.io.FileUtils;

public class FileSignDemo {
    public static void main(String[] args) throws Exception {
        final String[] dummyArgs = new String[] { "mydata", "private.key", "mydata.sig" };
        // Real command-line arguments are discarded, so the three file names are always the fixed
        // ones.
        args = dummyArgs;
        final byte[] fileToSign = FileUtils.readFileToByteArray(new File(args[0]));
        final byte[] privateKeyData = FileUtils.readFileToByteArray(new File(args[1]));
        final PKCS8EncodedKeySpec prvKeySpec = new PKCS8EncodedKeySpec(privateKeyData);
        final KeyFactory keyFactory = KeyFactory.getInstance("DSA");
        final PrivateKey privateKey = keyFactory.generatePrivate(prvKeySpec);

        // SHA1withDSA must match the algorithm the verifier uses, or verification will fail.
        final Signature signer = Signature.getInstance("SHA1withDSA");
        signer.initSign(privateKey);
        signer.update(fileToSign);
        final byte[] signature = signer.sign();

        FileUtils.writeByteArrayToFile(new File(args[2]), signature);
    }

}
