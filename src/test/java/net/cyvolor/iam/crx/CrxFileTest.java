/*
 * Tests CrxFile, the CRX2 package reader, on packages that TestCrx builds and signs with fresh RSA
 * keys. A good package must yield an id derived from its key, its manifest version and its zip
 * entries. Damaged packages must be rejected: a changed signed byte or a swapped key gives
 * GeneralSecurityException, and a cut-off package gives IOException.
 */
package net.cyvolor.iam.crx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrxFileTest {

    @Test
    public void readsSignedPackageAndDerivesIdFromKeyHash() throws Exception {
        KeyPair key = TestCrx.newKey();
        CrxFile crx = new CrxFile(TestCrx.build(key, "manifest.json", "{\"version\":\"2.5\"}", "a/b.js", "x();"));

        // The expected id is built here independently: SHA-256 over the encoded public key, and
        // then the first 16 bytes of the hash.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getPublic().getEncoded());
        StringBuilder id = new StringBuilder();
        // Each byte becomes two letters, high nibble first, with 0..15 mapped to 'a'..'p'. For
        // example, 0x3c gives 'd' then 'm', so the id always has 32 letters.
        for (int i = 0; i < 16; i++) {
            id.append((char) ('a' + ((hash[i] >> 4) & 0xf))).append((char) ('a' + (hash[i] & 0xf)));
        }
        assertEquals(id.toString(), crx.getId());
        assertEquals("2.5", crx.getVersion());
        assertArrayEquals("x();".getBytes(StandardCharsets.UTF_8), crx.getEntry("a/b.js"));
    }

    @Test
    public void rejectsBadSignatureAndBadHeader() throws Exception {
        byte[] good = TestCrx.build(TestCrx.newKey(), "manifest.json", "{\"version\":\"1\"}");
        byte[] tampered = good.clone();
        // Flipping the low bit of a byte 30 bytes from the end changes the zip body that the
        // signature covers, so verification must fail.
        tampered[tampered.length - 30] ^= 1;
        try {
            new CrxFile(tampered);
            fail("tampered package accepted");
        } catch (GeneralSecurityException expected) {
        }
        byte[] signedByOther = TestCrx.build(TestCrx.newKey(), "manifest.json", "{\"version\":\"1\"}");
        byte[] swapped = signedByOther.clone();
        // The key length is the little-endian int at offset 8, after the four magic bytes and the
        // version. Its two low bytes are enough for a 1024-bit key.
        int keyLength = good[8] & 0xff | (good[9] & 0xff) << 8;
        // This puts the first package's key into the second package over its own key, which starts
        // after the 16-byte header. The second package's signature then no longer matches its key.
        // It relies on both keys encoding to the same length.
        System.arraycopy(good, 16, swapped, 16, keyLength);
        try {
            new CrxFile(swapped);
            fail("package signed by another key accepted");
        } catch (GeneralSecurityException expected) {
        }
        // Twelve bytes is shorter than the 16-byte header. Two hundred bytes ends inside the key
        // and signature, so no zip body follows.
        for (byte[] bad : new byte[][] {Arrays.copyOf(good, 12), Arrays.copyOf(good, 200)}) {
            try {
                new CrxFile(bad);
                fail("truncated package accepted");
            } catch (IOException expected) {
            }
        }
    }
}
