/*
 * Parses a signed Chrome extension package held in memory. The constructor reads the two header
 * lengths, cuts out the public key, signature and zip payload, and checks the signature over the
 * zip. It then derives the extension id from the key, unpacks every non-directory zip entry into a
 * map and reads the version from manifest.json. All the work happens in the constructor, so an
 * instance exists only when every step succeeded, and the getters just return the stored results.
 */
package net.cyvolor.iam.crx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CrxFile
{
  private final byte[] crxBytes;
  private String extensionId;
  private String version;

  private Map<String, byte[]> entries = new HashMap<String, byte[]>();
  private String manifest;

  public CrxFile(final byte[] crxBytes) throws IOException, GeneralSecurityException, JSONException
  {
    this.crxBytes = crxBytes;
    // Sixteen bytes hold the four 4-byte header fields; the length fields read next sit at offsets
    // 8 and 12, and the first eight bytes are not read.
    if (crxBytes == null || crxBytes.length < 16)
    {
      throw new IOException("Invalid .crx chrome extension header");
    }
    // Read the lengths of the public key and the signature from the header.
    final int publicKeySize = readPublicKeyLength(crxBytes);
    final int signatureSize = readSignatureLength(crxBytes);
    // The sum is taken as long so that two large lengths cannot wrap around int and pass the
    // bound; for example, 2,000,000,000 + 2,000,000,000 would overflow int to a negative number.
    if (publicKeySize < 0 || signatureSize < 0 || 16L + publicKeySize + signatureSize > crxBytes.length)
    {
      throw new IOException("Invalid .crx chrome extension header");
    }
    // Example: a 294-byte key and a 256-byte signature put the zip at offset 16 + 294 + 256 = 566,
    // and everything from there to the end is the payload.
    final int zipStartOffset = 4 + 4 + 4 + 4 + publicKeySize + signatureSize;
    // Retrieve the zip.
    final byte[] zipBytes = copyFrom(crxBytes, zipStartOffset);
    // Retrieve the public key.
    final byte[] publicKeyBytes = copyRange(crxBytes, 16, publicKeySize);
    // Retrieve the signature.
    final byte[] signatureBytes = copyLength(crxBytes, 16 + publicKeySize, signatureSize);

    // Verify the signature.
    final PublicKey pubKey = parsePublicKey(publicKeyBytes);
    // The signature is checked over the zip bytes alone; the header and key are not covered, and
    // the check runs before any entry is unpacked.
    if (!verifySignature(zipBytes, pubKey, signatureBytes))
    {
      throw new GeneralSecurityException("Error in verifying .crx chrome extension");
    }
    // The extension id is built from the first 16 bytes of the key hash, each nibble mapped to a letter a-p.
    final MessageDigest digest = MessageDigest.getInstance("SHA-256");
    final byte[] publicKeyHash = digest.digest(publicKeyBytes);
    final char[] charArray = new char[32];
    for (int i = 0; i < 16; i++)
    {
      int b = publicKeyHash[i] & 0xff;
      // Example: hash byte 0x3c gives the nibbles 3 and 12, so this pair of characters is "dm".
      charArray[i << 1] = HEX_DIGITS[b >>> 4];
      charArray[(i << 1) + 1] = HEX_DIGITS[b & 0xf];
    }
    extensionId = new String(charArray);
    final ZipInputStream zipin = new ZipInputStream(new ByteArrayInputStream(zipBytes));
    try
    {
      ZipEntry entry;
      // Entry names become map keys, so a repeated name keeps the bytes of the last entry.
      while ((entry = zipin.getNextEntry()) != null)
      {
        if (entry.isDirectory())
        {
          continue;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int r;
        // read returns -1 at the end of the current entry, not at the end of the archive, so this
        // loop copies exactly one entry.
        while ((r = zipin.read(buffer)) != -1)
        {
          out.write(buffer, 0, r);
        }
        entries.put(entry.getName(), out.toByteArray());
      }
    }
    finally
    {
      zipin.close();
    }
    final byte[] manifestRaw = entries.get("manifest.json");
    // The manifest is decoded as UTF-8, and getString throws JSONException when "version" is
    // absent.
    manifest = new String(manifestRaw, "UTF-8");
    final JSONObject parsedManifest = new JSONObject(manifest);
    version = parsedManifest.getString("version");
  }

  public String getManifest()
  {
    return manifest;
  }

  public String getVersion()
  {
    return version;
  }

  public String getId()
  {
    return extensionId;
  }

  public byte[] getEntry(final String pName)
  {
    return entries.get(pName);
  }

  /**
   * Both lengths are little-endian 32-bit values, so the bytes 01 01 00 00 read as 257.
   */
  private int readPublicKeyLength(final byte[] input) {
    byte[] length = Arrays.copyOfRange(input, 8, 12);
    ByteBuffer bb = ByteBuffer.wrap(length);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    return bb.getInt();
  }

  private int readSignatureLength(final byte[] input) {
    byte[] length = Arrays.copyOfRange(input, 12, 16);
    ByteBuffer bb = ByteBuffer.wrap(length);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    return bb.getInt();
  }

  private byte[] copyRange(final byte[] input, final int start, final int length) {
    return Arrays.copyOfRange(input, start, start + length);
  }
  /**
   * The index is a nibble value from 0 to 15, mapped to 'a' through 'p'.
   */
  private static final char[] HEX_DIGITS = "abcdefghijklmnop".toCharArray();

  /**
   * The key bytes must be an X.509 SubjectPublicKeyInfo encoding of an RSA key; otherwise
   * generatePublic throws InvalidKeySpecException.
   */
  private PublicKey parsePublicKey(final byte[] publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey);
    KeyFactory publicKeyFactory = KeyFactory.getInstance("RSA");
    return publicKeyFactory.generatePublic(keySpec);
  }

  private byte[] copyLength(final byte[] input, final int start, final int length) {
    return Arrays.copyOfRange(input, start, start + length);
  }

  private byte[] copyFrom(final byte[] input, final int start) {
    return Arrays.copyOfRange(input, start, input.length);
  }

  private boolean verifySignature(final byte[] signedData, final PublicKey publicKey, final byte[] signatureBits) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
    Signature signature;
    signature = Signature.getInstance("SHA1withRSA");
    signature.initVerify(publicKey);
    signature.update(signedData);
    return signature.verify(signatureBits);
  }

  /**
   * Returns the same array reference that was passed to the constructor.
   */
  public byte[] getCrxBytes()
  {
    return crxBytes;
  }
}
