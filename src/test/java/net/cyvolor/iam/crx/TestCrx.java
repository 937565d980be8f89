/*
 * Builds signed CRX2 packages in memory for the crx tests. A zip is made from name and text pairs
 * and signed with SHA1withRSA using a fresh 1024-bit key. The zip is then prefixed by a 16-byte
 * header (magic, version, key length, signature length), the encoded public key and the signature.
 * sample builds a full extension whose version appears in both the manifest and the content
 * script, so packages of different versions differ.
 */
package net.cyvolor.iam.crx;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helper: builds CRX2 packages ("Cr24", version 2, LE lengths, key, SHA1withRSA signature, zip). */
public final class TestCrx {
    private TestCrx() {
    }

    public static KeyPair newKey() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key keeps key generation quick in tests and gives a 128-byte signature.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** A package of the given files, given as name, text, name, text, ... */
    public static byte[] build(KeyPair key, String... files) throws Exception {
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            // Arguments are read in pairs; an odd count makes the last files[i + 1] throw
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i += 2) {
                zip.putNextEntry(new ZipEntry(files[i]));
                zip.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        byte[] body = zipBytes.toByteArray();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        // Only the zip body is signed, not the header or the key, so a change to any body byte
        // breaks verification.
        signer.update(body);
        byte[] signature = signer.sign();
        byte[] publicKey = key.getPublic().getEncoded();
        // The buffer is sized exactly, and array() returns all of it, so no unused bytes trail the
        // zip.
        ByteBuffer crx = ByteBuffer.allocate(16 + publicKey.length + signature.length + body.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        crx.put("Cr24".getBytes(StandardCharsets.US_ASCII)).putInt(2).putInt(publicKey.length)
                .putInt(signature.length).put(publicKey).put(signature).put(body);
        return crx.array();
    }

    /** An extension with a localized name, a background script and a content script. */
    public static byte[] sample(KeyPair key, String version) throws Exception {
        // The greeting message uses named placeholders mapped to $1 and $2, giving the tests a
        // substitution case beyond the plain appName.
        return build(key,
                "manifest.json", "{\"name\":\"__MSG_appName__\",\"version\":\"" + version + "\","
                        + "\"default_locale\":\"en\",\"background\":{\"scripts\":[\"bg.js\"]},"
                        + "\"content_scripts\":[{\"matches\":[\"http://*.example.test/*\"],\"js\":[\"cs.js\"]}]}",
                "bg.js", "chrome.runtime.onMessage.addListener(function () {});",
                "cs.js", "document.title; // " + version,
                "_locales/en/messages.json", "{\"appName\":{\"message\":\"Sample\"},\"greeting\":{\"message\":"
                        + "\"Hi $who$ from $where$\",\"placeholders\":{\"who\":{\"content\":\"$1\"},\"where\":{\"content\":\"$2\"}}}}");
    }

    /**
     * Parses the package in full, so it throws if the signature or header is bad.
     */
    public static String idOf(byte[] crx) throws Exception {
        return new CrxFile(crx).getId();
    }
}
