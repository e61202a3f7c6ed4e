/*
 * Builds the HMAC-SHA256 algorithm used to sign tokens. The key comes from a SignProvider
 * extension, chosen by a system property.
 */
package kd.bos.mservice.auth.factory;

import com.auth0.jwt.algorithms.Algorithm;

import kd.bos.mservice.auth.api.SignProvider;
import kd.bos.mservice.auth.constant.Constants;
import kd.bos.mservice.auth.constant.SignType;
import kd.bos.mservice.sdk.extension.SdkExtensionFactory;

/**
 * 验签工厂
 *
 */
public class JWTAlgorithmFactory {


    /**
     * 获取Algorithm（HMACSHA256）
     * @return Algorithm
     */
    public static Algorithm getAlgorithm() {
        // A new Algorithm is built on every call, from the key the provider returns at that
        // moment.
        String signKey = getSignString();
        Algorithm algorithm = Algorithm.HMAC256(signKey);
        return algorithm;
    }

    // 按签名类型获取签名字符串
    private  static String getSignString() {
        // When the property is unset, the SIMPLE sign type code is used as the extension name.
        String signType = System.getProperty(Constants.JWT_SIGN_TYPE_KEY, SignType.SIMPLE.getCode());
        SignProvider signProvider = SdkExtensionFactory.getExtensionFacotry(SignProvider.class).getExtension(signType);
        return signProvider.getSignString();
    }

}
