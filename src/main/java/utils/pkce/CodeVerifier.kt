package utils.pkce

import java.security.SecureRandom
import java.util.Base64

class CodeVerifier {
    companion object {
        /**
         * Generate a code verifier using the cryptographically-secure
         * pseudo-random number generator provided by the platform.
         */
        fun generateVerifier(): String {
            val secureRandom = SecureRandom()
            // 32 random bytes encode to 43 unpadded URL-safe characters.
            val bytes = ByteArray(32)
            secureRandom.nextBytes(bytes)
            return Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(bytes)
        }
    }
}
