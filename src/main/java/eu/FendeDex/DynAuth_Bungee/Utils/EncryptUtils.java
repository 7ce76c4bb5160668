package eu.FendeDex.DynAuth_Bungee.Utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import lombok.SneakyThrows;

public class EncryptUtils {

    /**
     * @param text Text to hash
     * @return The MD5 digest of the text, in hex
     */
    @SneakyThrows
    public String encryptMd5(String text) {
        final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 reads the digest as unsigned; %032x restores the leading zeros BigInteger
        // drops, so the hex is always 32 digits.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
