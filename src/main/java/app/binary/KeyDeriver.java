/*
 * Derives a 256-bit key with PBKDF2-HMAC-SHA256 from a fixed password and the salt held in
 * GameDataLoader, using 200000 iterations, and returns the 32 raw key bytes from invoke.
 */
package app.binary;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import kotlin.jvm.functions.Function0;

public final class KeyDeriver implements Function0 {

    @Override
    public final Object invoke() {
        try {
            PBEKeySpec spec = new PBEKeySpec("REPLACE_WITH_KEY_PASSWORD".toCharArray(), GameDataLoader.encodedSalt, 200000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            SecretKey key = factory.generateSecret(spec);
            return key.getEncoded();
        } catch (GeneralSecurityException e) {
            // A missing PBKDF2 provider or a rejected spec reaches callers of invoke as that
            // checked exception, even though invoke declares none.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
