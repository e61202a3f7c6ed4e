package kd.bos.mservice.auth.util;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.io.IOException;
import java.security.Key;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.util.JSONUtils;

/**
 * jwt 工具类
 * 
 *    JWT (JSON WEB TOKEN) 由三部分组成 head.payload.Signature
 *    header: {"alg":"HS256","type":"JWT"}   base64UrlEncode后
 *    payload: { "iss":"joe", "exp":1300819380, "http://example.com/is_root":true }  base64UrlEncode后
 *   signature == keyHash(tobeSignedStr)
 *   
 * payload里额外添加expireTime字段，便于直接读取过期时间
 *
 */
public class JWTUtils {
	
	private static final String JWT_SUBJECT ="kdjwt";
	
	private static final String JWT_ID ="kd";

	private static final String EXPIRE_TIME = "expireTime";
	
	

	/**
	 * 生成jwt字符串
	 * 
	 * @return jwt字符串
	 */
	public static String generateJWT(Algorithm algorithm,Map<String,String> parameters,int expireSeconds) {
		// Null or empty parameters give "" with nothing signed.
		String jwtString ="";
		//处理传参
		if(parameters != null && parameters.size() > 0 ) {
			long expireTime = JWTUtils.getCurMillisTime(expireSeconds);
			// Writes into the caller's map and overwrites any caller value under "expireTime". It
			// holds the same millisecond instant as exp.
			parameters.put(EXPIRE_TIME, String.valueOf(expireTime));
			JWTCreator.Builder builder = JWT.create()
				.withSubject(JWT_SUBJECT)
				.withIssuer(JWT_ID)
				.withIssuedAt(new Date())
				.withExpiresAt(new Date(expireTime));
			//处理自定义参数
			parameters.forEach((k,v)-> builder.withClaim(k, v));
			jwtString = builder.sign(algorithm);
		}
		return jwtString;
	}
	
	/**
	 * 使用HMACSHA256生成jwt字符串
	 * 
	 * @param key
	 * @return jwt字符串
	 */
	public static String  generateJWT(Map<String,String> parameters,String key,int expireSeconds) {
		// Throws IllegalArgumentException on a null key.
		Algorithm algorithm = Algorithm.HMAC256(key);
		return generateJWT(algorithm, parameters,expireSeconds);
	}

	/**
	 * 使用RSA512私钥生成jwt字符串
	 * 
	 * @param prvKey
	 * @return jwt字符串
	 */
	public static String  generateRSAJWT(Map<String,String> parameters,Key prvKey,int expireSeconds) {
		
		//获取密钥
		Algorithm algorithm = Algorithm.RSA512(null, (RSAPrivateKey)prvKey);
		// Only the private key is set, so this algorithm can sign but not verify.
		return generateJWT(algorithm, parameters,expireSeconds);
	}



	/**
	 * 验证签名
	 * 
	 * @param algorithm 验签算法
	 * @param jwtString
	 * @return
	 */
	public static Map<String,String> verifyJWT(Algorithm algorithm,String jwtString) {
		Map<String,String> returnMap = new HashMap<String,String>();
		// A null algorithm or empty string returns an empty map. A bad signature, wrong issuer or
		// expired token throws from verify instead.
		if(algorithm != null) {
			if(jwtString != null && !"".equals(jwtString)) {
				JWTVerifier verifier = JWT.require(algorithm)
						.withIssuer(JWT_ID)
						.build(); 
				DecodedJWT jwt = verifier.verify(jwtString);
				for(String key : jwt.getClaims().keySet() ) { 
					// asString gives null for non-string claims such as exp and iat.
					returnMap.put(key, jwt.getClaim(key).asString());
				}
				
			}
		}
		return returnMap;
	}

	/**
	 * 验证签名- 验证签名是否符合预期
	 * 
	 * @param key       秘钥
	 * @param jwtString
	 * @return
	 */
	public static Map<String,String> verifyJWT(String key,String jwtString) {
		Algorithm algorithm = Algorithm.HMAC256(key);
		return verifyJWT(algorithm, jwtString);
	}
	
	/**
	 * 
	 * @param pubKey
	 * @param jwtString
	 * @return
	 */
	public static Map<String,String> verifyJWTByPublicKey(Key pubKey ,String jwtString) {
		
		//获取密钥
		Algorithm algorithm = Algorithm.RSA512((RSAPublicKey)pubKey, null);;
		// Only the public key is set, so this algorithm can verify but not sign.
		return verifyJWT(algorithm, jwtString);
	}
	

	/**
	 * 获取当前时间+ 偏离秒数的毫秒时间
	 * @param seconds 偏移量
	 * @return 时间 ,单位ms
	 */
	public static long getCurMillisTime(int seconds) {
		LocalDateTime now = LocalDateTime.now();
		now = now.plusSeconds(seconds);
		// With seconds=7200 the result is two hours later; negative seconds go back.
		long time2 = now.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		return time2;
		
	}
	
	
	/**
	 * 获取expireTime字段（毫秒数）<br>
	 * 解析出现IO异常时返回0
	 * @param jwt
	 * @return
	 */
	public static long getExpireTime(String jwt) {
		// 0 marks an unreadable token; isRenew then treats it as expired.
		long expireTime = 0;
		try {
			// Needs exactly three dot-separated parts, otherwise returns 0. A null jwt throws
			// NullPointerException.
			String [] js = jwt.split("\\.");
			if(js.length == 3) {
				// JWT的payload为base64url编码
				String payload = new String(Base64.getUrlDecoder().decode(js[1]));
				Map claims= JSONUtils.cast(payload, Map.class);
				// A missing or non-numeric claim throws NumberFormatException, and bad base64
				// throws IllegalArgumentException. Only IOException from parsing maps to 0.
				expireTime = Long.parseLong((String)claims.get(EXPIRE_TIME));
			}	
		}catch(IOException e ) {
			expireTime = 0;
		}
		return expireTime;
	}
}
