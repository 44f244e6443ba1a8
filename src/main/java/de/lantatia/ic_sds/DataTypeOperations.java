package de.lantatia.ic_sds;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.simpleframework.xml.core.Persister;

/**
 * This class contains some useful methods, which are used repeatedly.
 */
public final class DataTypeOperations
{
    /**
     * Initializes a new instance of the {@link DataTypeOperations} class.
     */
    private DataTypeOperations()
    {
        super();
    }

    /**
     * The hexadecimal characters.
     */
    private static final char[] hexArray = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * The transformation for the AES encryption.
     */
    private static final String cipherTransformation = "AES/CBC/PKCS5Padding";

    /**
     * The algorithm for the AES encryption.
     */
    private static final String aesEncryptionAlgorithm = "AES";

    /**
     * The character encoding for the AES encryption.
     */
    private static final String characterEncoding = "UTF-8";

    /**
     * Parses the specified InputStream as xml InputStream.
     *
     * @param inputStream The specified InputStream.
     *
     * @return Returns <c>true</c>, if the parsing was successful, otherwise <c>false</c>.
     */
    public static boolean parseXML(InputStream inputStream)
    {
        AppStart appStart = null;
        try
        {
            appStart = new Persister().read(AppStart.class, inputStream);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        return appStart != null;
    }

    /**
     * Decrypts the specified Base64 encoded InputStream and parses the result as xml.
     *
     * @param inputStream The specified InputStream.
     *
     * @return Returns <c>true</c>, if the parsing was successful, otherwise <c>false</c>.
     */
    public static boolean parseEncryptedXML(InputStream inputStream)
    {
        AppStart appStart = null;
        ByteArrayInputStream dataIs = null;
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[1024];
            while ((nRead = inputStream.read(data)) != -1)
            {
                buffer.write(data, 0, nRead);
            }
            byte[] byteDecrypted = decrypt(Base64.decode(buffer.toByteArray(), Base64.DEFAULT), "DECRYPTION_KEY_PLACEHOLDER").getBytes(characterEncoding);
            buffer.close();
            if (inputStream != null)
            {
                inputStream.close();
            }

            dataIs = new ByteArrayInputStream(byteDecrypted);
            appStart = new Persister().read(AppStart.class, dataIs);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // On an error the passed stream is closed here.
            try
            {
                inputStream.close();
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
        }
        finally
        {
            if (dataIs != null)
            {
                try
                {
                    dataIs.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        return appStart != null;
    }

    /**
     * Returns the specified <c>string</c> as bytes array.
     *
     * @param string The specified <c>string</c>.
     *
     * @return Returns the specified <c>string</c> as bytes array.
     *
     * @throws UnsupportedEncodingException Is thrown, if the character encoding is not supported.
     */
    private static byte[] getKeyBytes(final String string) throws UnsupportedEncodingException
    {
        byte[] keyBytes = new byte[16];
        byte[] stringBytes = string.getBytes(characterEncoding);
        System.arraycopy(stringBytes, 0, keyBytes, 0, Math.min(stringBytes.length, keyBytes.length));
        return keyBytes;
    }

    /**
     * Returns the decrypted data (bytes array).
     *
     * @param byteEncryptedData The encrypted data (bytes array).
     * @param byteKey The AES key.
     * @param byteInitializationVector The AES initialization vector.
     *
     * @return Returns The decrypted data (bytes array).
     *
     * @throws NoSuchAlgorithmException Is thrown, if the cipher transformation is wrong.
     * @throws NoSuchPaddingException Is thrown, if the cipher padding is wrong.
     * @throws InvalidKeyException Is thrown, if the key is wrong.
     * @throws InvalidAlgorithmParameterException Is thrown, if the algorithm is wrong.
     * @throws IllegalBlockSizeException Is thrown, if the cipher block size is wrong.
     * @throws BadPaddingException Is thrown, if the cipher padding is wrong.
     */
    public static byte[] decrypt(final byte[] byteEncryptedData, final byte[] byteKey, final byte[] byteInitializationVector) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
    {
        // Create AES cipher instance in CBC mode with PKCS5Padding padding:
        Cipher cipher = Cipher.getInstance(cipherTransformation);

        SecretKeySpec keySpec = new SecretKeySpec(byteKey, aesEncryptionAlgorithm);

        // Create initialisation vector for encryption:
        IvParameterSpec ivSpec = new IvParameterSpec(byteInitializationVector);

        // Initialise cipher:
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

        return cipher.doFinal(byteEncryptedData);
    }

    /**
     * Returns the decrypted data (bytes array) as <c>string</c>.
     *
     * @param byteEncryptedData The encrypted data (bytes array).
     * @param key The AES <c>key</c> as <c>string</c>, also used as initialization vector.
     *
     * @return Returns The decrypted data as <c>string</c>.
     *
     * @throws KeyException Is thrown, if the key is wrong.
     * @throws GeneralSecurityException Is thrown, if there is a security mistake.
     * @throws InvalidAlgorithmParameterException Is thrown, if the algorithm is wrong.
     * @throws IllegalBlockSizeException Is thrown, if the cipher block size is wrong.
     * @throws BadPaddingException Is thrown, if the cipher padding is wrong.
     * @throws IOException Is thrown, if the character encoding is not supported.
     */
    public static String decrypt(final byte[] byteEncryptedData, final String key) throws KeyException, GeneralSecurityException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException
    {
        byte[] keyBytes = getKeyBytes(key);

        return new String(decrypt(byteEncryptedData, keyBytes, keyBytes), characterEncoding);
    }

    /**
     * Returns the specified byte array as <c>string</c> of hexadecimal chars.
     *
     * @param bytes The specified bytes array.
     *
     * @return Returns the specified byte array as <c>string</c> of hexadecimal chars.
     */
    public static String bytesToHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++)
        {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns the specified byte array as <c>string</c> of binary values.
     *
     * @param bytes The specified bytes array.
     *
     * @return Returns the specified byte array as <c>string</c> of binary values.
     */
    public static String bytesToBin(byte[] bytes)
    {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte aByte : bytes)
        {
            stringBuilder.append(String.format("%8s", Integer.toBinaryString(aByte & 0xFF)).replace(' ', '0'));
        }
        return stringBuilder.toString();
    }

    /**
     * Return the specified byte array as <c>long</c>.
     *
     * @param bytes The specified bytes array.
     *
     * @return Return the specified byte array as <c>long</c>.
     */
    public static long byteArrayToLong(byte[] bytes)
    {
        return getUnsignedInt(byteArrayToInt(bytes));
    }

    /**
     * Return the specified byte array as <c>int</c>.
     *
     * @param bytes The specified bytes array.
     *
     * @return Return the specified byte array as <c>int</c>.
     */
    public static int byteArrayToInt(byte[] bytes)
    {
        // Uses the last four bytes, most significant first; overflow is ignored
        if (bytes.length >= 4)
        {
            return getUnsignedByte(bytes[bytes.length - 1]) + (getUnsignedByte(bytes[bytes.length - 2]) << 8) + (getUnsignedByte(bytes[bytes.length - 3]) << 16) + (getUnsignedByte(bytes[bytes.length - 4]) << 24);
        }

        return 0;
    }

    /**
     * Return the specified byte array as <c>short</c>.
     *
     * @param bytes The specified bytes array.
     *
     * @return Return the specified byte array as <c>short</c>.
     */
    public static short byteArrayToShort(byte[] bytes)
    {
        // Uses the last two bytes, most significant first; overflow is ignored
        if (bytes.length >= 2)
        {
            return (short)(getUnsignedByte(bytes[bytes.length - 1]) + (getUnsignedByte(bytes[bytes.length - 2]) << 8));
        }

        return 0;
    }

    /**
     * Return the specified <c>int</c> as bytes array.
     *
     * @param value The specified <c>int</c>.
     *
     * @return Return the specified <c>int</c> as bytes array.
     */
    public static byte[] intToByteArray(int value)
    {
        // MSB first
        return new byte[] { (byte)((value >> 24) & 0xFF), (byte)((value >> 16) & 0xFF), (byte)((value >> 8) & 0xFF), (byte)(value & 0xFF) };
    }

    /**
     * Return the specified <c>short</c> as bytes array.
     *
     * @param value The specified <c>short</c>.
     *
     * @return Return the specified <c>short</c> as bytes array.
     */
    public static byte[] shortToByteArray(short value)
    {
        // MSB first
        return new byte[] { (byte)((value >> 8) & 0xFF), (byte)(value & 0xFF) };
    }

    /**
     * Return the unsigned value of the specified <c>byte</c>.
     *
     * @param value The specified <c>byte</c>.
     *
     * @return Return the unsigned value of the specified <c>byte</c>.
     */
    public static int getUnsignedByte(byte value)
    {
        return value & 0xFF;
    }

    /**
     * Return the unsigned value of the specified value.
     *
     * @param value The specified value.
     *
     * @return Return the unsigned value of the specified value.
     */
    public static int getUnsignedByte(int value)
    {
        return value & 0xFF;
    }

    /**
     * Return the unsigned value of the specified value.
     *
     * @param value The specified value.
     *
     * @return Return the unsigned value of the specified value.
     */
    public static long getUnsignedInt(int value)
    {
        return value & 0xFFFFFFFFL;
    }

    /**
     * Return the unsigned value of the specified value.
     *
     * @param value The specified value.
     *
     * @return Return the unsigned value of the specified value.
     */
    public static long getUnsignedInt(long value)
    {
        return value & 0xFFFFFFFFL;
    }

    /**
     * Return the unsigned value of the specified value.
     *
     * @param value The specified value.
     *
     * @return Return the unsigned value of the specified value.
     */
    public static int getUnsignedShort(int value)
    {
        return value & 0xFFFF;
    }

    /**
     * Return the unsigned value of the specified value.
     *
     * @param value The specified value.
     *
     * @return Return the unsigned value of the specified value.
     */
    public static int getUnsignedShort(short value)
    {
        return value & 0xFFFF;
    }
}
