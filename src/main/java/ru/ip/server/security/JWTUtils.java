/*
 * Builds a signed JWT string from a subject, extra claims and an optional expiry. The header and
 * payload maps are serialized to JSON with Jackson, and each part is Base64url-encoded. An
 * HMAC-SHA256 over "header.payload" is then appended. The signing key is filled once in the static
 * initializer and shared by every call, and the class only generates tokens.
 */
package ru.ip.server.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.exception.ServerException;

/**
 * Формирование JSON Web Token (RFC 7519), подписанного HMAC-SHA256. Токен хранится в сессии
 * пользователя и проверяется по ней; ключ подписи создается при старте сервера.
 */
final class JWTUtils {
    private static final String ALGORITHM = "HmacSHA256";
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * The key bytes are random and kept only in memory, so each JVM that loads this class signs
     * with a different key.
     */
    private static final byte[] SIGNING_KEY = new byte[32];

    static {
        new SecureRandom().nextBytes(SIGNING_KEY);
    }

    private JWTUtils() {
    }

    /**
     * header.payload.signature; the payload holds the claims plus sub, iat and, when given, exp
     * (seconds since the epoch).
     */
    static String generateJWTString(String subject, Map<String, Object> claims, Timestamp expiration) {
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("alg", "HS256");
        header.put("typ", "JWT");
        // The claims are copied, so the caller's map is not changed; sub, iat and exp are put
        // after them and replace any claim of the same name.
        Map<String, Object> payload = new LinkedHashMap<>(claims);
        payload.put("sub", subject);
        // Integer division drops the milliseconds, e.g. 5999 ms gives 5.
        payload.put("iat", System.currentTimeMillis() / 1000);
        if (expiration != null) {
            payload.put("exp", expiration.getTime() / 1000);
        }
        try {
            String content = encode(OBJECT_MAPPER.writeValueAsBytes(header)) + "." + encode(OBJECT_MAPPER.writeValueAsBytes(payload));
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(SIGNING_KEY, ALGORITHM));
            return content + "." + encode(mac.doFinal(content.getBytes(StandardCharsets.US_ASCII)));
        } catch (JsonProcessingException | GeneralSecurityException e) {
            throw new ServerException("Failed to generate JWT", e);
        }
    }

    private static String encode(byte[] bytes) {
        return ENCODER.encodeToString(bytes);
    }
}
