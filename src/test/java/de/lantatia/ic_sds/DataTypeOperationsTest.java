/*
 * Tests the DataTypeOperations helpers under Robolectric: XML parsing, plain and AES-encrypted,
 * and the conversions between bytes, numbers, hex and binary text. A successful parse is seen only
 * through the AppStart static instance, which all XML tests share. So a parse can only be told
 * apart from an earlier one by what it stores, which is why the encrypted test changes the
 * reference code before encrypting.
 */
package de.lantatia.ic_sds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataTypeOperationsTest {
    private static ByteArrayInputStream stream(byte[] bytes) {return new ByteArrayInputStream(bytes);}

    /** The document encrypted as parseEncryptedXML expects: AES/CBC/PKCS5, key and IV the key string's first 16 UTF-8 bytes, Base64. */
    private static byte[] encrypted(String document, String key) throws Exception {
        // Arrays.copyOf truncates or pads with zero bytes to exactly 16, giving an AES-128 key: a
        // 20-byte key string keeps its first 16 bytes, and a 10-byte one gets six zero bytes
        // appended.
        byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The same 16 bytes serve as both key and IV, matching the format described above.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
        // The stream holds the Base64 text of the ciphertext, not the raw cipher bytes.
        return Base64.getEncoder().encode(cipher.doFinal(document.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void parseXmlReadsADocumentAndRejectsAnIncompleteOrMissingOne() {
        assertTrue(DataTypeOperations.parseXML(stream(AppStartTest.DOCUMENT.getBytes(StandardCharsets.UTF_8))));
        // Reading pump family code 10 back from the static instance shows that the parse stored
        // the document's data and did not merely return true.
        assertEquals("PF10", AppStart.getStaticInstance().getPumpFamilyByCode(10).getUID());
        // A root with only a Welcome element is expected to be refused as incomplete.
        assertFalse(DataTypeOperations.parseXML(stream("<AppStart><Welcome/></AppStart>".getBytes(StandardCharsets.UTF_8))));
        assertFalse(DataTypeOperations.parseXML(null));
    }

    @Test
    public void parseEncryptedXmlDecryptsWithTheCodesKeyOnly() throws Exception {
        // With code 11 instead of 10, the lookup below can only succeed if the decrypted document
        // was parsed, not the plain one from another test.
        String document = AppStartTest.DOCUMENT.replace("<ReferenceCode>10</ReferenceCode>", "<ReferenceCode>11</ReferenceCode>");
        assertTrue(DataTypeOperations.parseEncryptedXML(stream(encrypted(document, "DECRYPTION_KEY_PLACEHOLDER"))));
        assertEquals("PF10", AppStart.getStaticInstance().getPumpFamilyByCode(11).getUID());
        // A key string that differs from the one above yields wrong key bytes, so decryption or
        // parsing must fail.
        assertFalse(DataTypeOperations.parseEncryptedXML(stream(encrypted(AppStartTest.DOCUMENT, "ANOTHER_KEY_STRING"))));
        // Plain XML that is not Base64 ciphertext must be rejected as well.
        assertFalse(DataTypeOperations.parseEncryptedXML(stream(AppStartTest.DOCUMENT.getBytes(StandardCharsets.UTF_8))));
        // The failed parses must leave the data from the successful decryption in place, so code
        // 11 still resolves.
        assertEquals("PF10", AppStart.getStaticInstance().getPumpFamilyByCode(11).getUID());
    }

    @Test
    public void bytesToHexAndBinWriteEveryByteUnsignedAndPadded() {
        // Bytes 0x80 and 0xFF are negative in Java, so "80" and "FF" show unsigned handling, and 0
        // giving "00" shows two-digit padding.
        assertEquals("007F80FF", DataTypeOperations.bytesToHex(new byte[]{0, 0x7F, (byte) 0x80, (byte) 0xFF}));
        // 5 becomes 00000101 and 0xA0 becomes 10100000, eight digits per byte.
        assertEquals("0000010110100000", DataTypeOperations.bytesToBin(new byte[]{5, (byte) 0xA0}));
    }

    @Test
    public void byteArraysReadTheirLastBytesMostSignificantFirstAndShortOnesGiveZero() {
        // Only the last four bytes count, big-endian: 00 00 01 00 is 256, and the leading 9 is
        // ignored.
        assertEquals(256, DataTypeOperations.byteArrayToInt(new byte[]{9, 0, 0, 1, 0}));
        assertEquals(-1, DataTypeOperations.byteArrayToInt(new byte[]{-1, -1, -1, -1}));
        // The same four 0xFF bytes are -1 as an int but 2^32-1 as a long, so the long read is
        // unsigned.
        assertEquals(4294967295L, DataTypeOperations.byteArrayToLong(new byte[]{-1, -1, -1, -1}));
        // Three bytes are too few for an int, so zero is expected.
        assertEquals(0, DataTypeOperations.byteArrayToInt(new byte[]{1, 2, 3}));
        // The last two bytes 0x80 0x01 form 0x8001, which is negative as a short.
        assertEquals((short) 0x8001, DataTypeOperations.byteArrayToShort(new byte[]{1, (byte) 0x80, 1}));
        assertEquals(0, DataTypeOperations.byteArrayToShort(new byte[]{1}));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, DataTypeOperations.intToByteArray(0x01020304));
        // -2 is written big-endian in two's complement as FF FF FF FE.
        assertArrayEquals(new byte[]{-1, -1, -1, -2}, DataTypeOperations.intToByteArray(-2));
        assertArrayEquals(new byte[]{-1, -2}, DataTypeOperations.shortToByteArray((short) -2));
        assertEquals(255, DataTypeOperations.getUnsignedByte((byte) -1));
        assertEquals(65535, DataTypeOperations.getUnsignedShort((short) -1));
        assertEquals(4294967295L, DataTypeOperations.getUnsignedInt(-1));
    }
}
