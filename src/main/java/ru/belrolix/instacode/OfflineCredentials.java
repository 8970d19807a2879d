/*
 * Creates and checks offline password proofs stored as JSON. create stores the algorithm,
 * iteration count, a random 16-byte salt and a 256-bit PBKDF2 hash, all Base64-encoded. matches
 * rereads those fields, bounds them, derives again with the stored parameters and compares.
 */
package ru.belrolix.instacode;

import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

final class OfflineCredentials {
    /**
     * The minimum work factor: create always uses it, and matches rejects proofs with fewer
     * iterations.
     */
    private static final int ITERATIONS = 210_000;

    static JSONObject create(String password) throws Exception {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // SHA256 is chosen only on API 26 and later; the stored name makes matches derive the same
        // way.
        String algorithm = Build.VERSION.SDK_INT >= 26
                ? "PBKDF2WithHmacSHA256" : "PBKDF2WithHmacSHA1";
        return new JSONObject()
                .put("algorithm", algorithm)
                .put("iterations", ITERATIONS)
                .put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .put("hash", Base64.encodeToString(derive(password, salt,
                        algorithm, ITERATIONS), Base64.NO_WRAP));
    }

    static boolean matches(String password, JSONObject proof) {
        if (proof == null) return false;
        try {
            String algorithm = proof.getString("algorithm");
            int iterations = proof.getInt("iterations");
            // Only the names create can write are accepted, and iterations are capped at 1,000,000
            // to limit the cost a stored proof can demand.
            if ((!algorithm.equals("PBKDF2WithHmacSHA256")
                    && !algorithm.equals("PBKDF2WithHmacSHA1"))
                    || iterations < ITERATIONS || iterations > 1_000_000) return false;
            byte[] salt = Base64.decode(proof.getString("salt"), Base64.NO_WRAP);
            byte[] expected = Base64.decode(proof.getString("hash"), Base64.NO_WRAP);
            // Sizes must equal what create writes; MessageDigest.isEqual compares without stopping
            // at the first differing byte.
            return salt.length == 16 && expected.length == 32
                    && MessageDigest.isEqual(expected, derive(password, salt,
                    algorithm, iterations));
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] derive(String password, byte[] salt,
                                 String algorithm, int iterations) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt,
                iterations, 256);
        try {
            return SecretKeyFactory.getInstance(algorithm).generateSecret(spec)
                    .getEncoded();
        } finally {
            // Clears the spec's password copy even if key generation throws.
            spec.clearPassword();
        }
    }
}
