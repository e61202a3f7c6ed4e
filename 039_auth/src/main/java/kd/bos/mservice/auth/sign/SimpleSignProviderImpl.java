/*
 * Supplies the signing key straight from the mservice.auth.sign.simple.key system property,
 * unchanged. An unset property yields null.
 */
package kd.bos.mservice.auth.sign;

import kd.bos.mservice.auth.api.SignProvider;
import kd.bos.mservice.auth.constant.Constants;

/**
 * 简单签名获取实现类，从系统属性读取密钥
 *
 */
public class SimpleSignProviderImpl implements SignProvider {

    @Override
    public String getSignString() {
        String encodedSignKey = getConfigSignKey();
        String decodeSignKey = getDecodeSignKey(encodedSignKey);
        return decodeSignKey;
    }

    // 从系统属性读取签名密钥
    private  String getConfigSignKey() {
        return System.getProperty(Constants.SIGN_KEY);
    }


    /**
     * This step returns its input as is, so the configured value must already be the raw key.
     */
    private String getDecodeSignKey(String encodedSignKey) {
        // 不做解码，原样返回
        return encodedSignKey;
    }
}
