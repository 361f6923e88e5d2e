package utils.pkce

import java.security.MessageDigest
import java.util.Base64

class CodeChallenge {
    companion object {
        /**
         * Compute the S256 code challenge from a code verifier.
         * @param codeVerifier The code verifier to hash.
         * @return The S256 code challenge as a Base64-URL-encoded string.
         */
        fun computeS256Challenge(codeVerifier: String): String {
            // Characters outside US-ASCII become '?' before hashing, so the verifier should
            // contain only ASCII characters.
            val bytes = codeVerifier.toByteArray(Charsets.US_ASCII)
            val messageDigest = MessageDigest.getInstance("SHA-256")
            messageDigest.update(bytes, 0, bytes.size)
            val digest = messageDigest.digest()
            // The 32-byte SHA-256 digest encodes to 43 URL-safe characters once padding is
            // dropped.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
        }
    }
}
