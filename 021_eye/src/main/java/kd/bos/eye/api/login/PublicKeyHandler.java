/*
 * Issues a fresh RSA key pair for each request. handle keeps the Base64 PKCS#8 private key in the
 * distributed session cache under the caller's key and returns only the Base64 public key. decrypt
 * later reads that private key back by the same key to recover the password. handle must therefore
 * run before decrypt for a given key, and each later handle call for that key puts a new private
 * key under it.
 */
package kd.bos.eye.api.login;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import kd.bos.cache.DistributeSessionableCache;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 登录前取 RSA 公钥: GET getPublicKey?key=&lt;用户名或用途&gt;。每次生成新的密钥对, 私钥按 key 存入分布式会话缓存
 * (10 分钟), 浏览器用公钥加密密码(RSA/PKCS#1 v1.5, Base64), 服务端用 {@link #decrypt} 解密。
 */
public class PublicKeyHandler implements HttpHandler {

    /**
     * Shared instance; the class has no instance fields, so one object serves every request.
     */
    public static final PublicKeyHandler instance = new PublicKeyHandler();

    /**
     * Cache type under which every private key is stored; handle and decrypt must use the same
     * value to meet.
     */
    private static final String CACHE_TYPE = "monitor-rsa-private-key";
    private static final int EXPIRE_SECONDS = 10 * 60;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            String key = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery()).get("key");
            // A missing or empty key gets code 1 and no key pair is made, since its private key
            // could never be looked up again.
            if (StringUtils.isEmpty(key)) {
                response.setCode(1);
                response.setMsg("key is empty");
            } else {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                // A 2048-bit modulus with PKCS#1 v1.5 padding carries at most 245 bytes of plain
                // text per block (256 minus 11), which bounds the encrypted password's length in
                // UTF-8 bytes.
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                DistributeSessionableCache cache = SessionStore.get().getCache();
                cache.put(CACHE_TYPE, key, Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
                // The expiry is applied by cache type right after the put; once it lapses, decrypt
                // finds nothing and throws.
                cache.expireAfter(CACHE_TYPE, EXPIRE_SECONDS);
                Map<String, String> data = new HashMap<>(1);
                data.put("publicKey", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
                response.setCode(0);
                response.setMsg("success");
                response.setData(data);
            }
        } catch (Exception e) {
            // Any failure, such as a cache or key-generation error, becomes code -1 with its
            // message; all three outcomes are written with the same HTTP status.
            response.setCode(-1);
            response.setMsg("publicKey exception, message: " + e.getMessage());
        }
        AbstractHttpHandler.write(JSONUtils.toString(response), "application/json; charset=UTF-8", HttpURLConnection.HTTP_ACCEPTED, exchange);
    }

    /**
     * 用 key 的私钥解密 Base64 密文; 没有私钥(未取公钥或已过期)或密文不对时抛出异常
     */
    public static String decrypt(String key, String encrypted) throws Exception {
        String privateKey = (String) SessionStore.get().getCache().get(CACHE_TYPE, key);
        // An absent or empty entry means handle was never called for this key or its entry has
        // expired.
        if (StringUtils.isEmpty(privateKey)) {
            throw new IllegalStateException("no private key for " + key);
        }
        // Reverses the encoding done in handle: Base64 text back to PKCS#8 bytes, then to an RSA
        // private key.
        PrivateKey pk = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
        // The padding must match what the client used; a mismatch, a wrong key or damaged
        // ciphertext makes doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pk);
        // The decrypted bytes are read as UTF-8, so the client must encode the password as UTF-8
        // before encrypting it.
        return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }
}
