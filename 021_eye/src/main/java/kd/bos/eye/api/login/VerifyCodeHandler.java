/*
 * Issues and checks four-digit login verify codes. handle draws random digits, stores them in the
 * distributed session cache keyed by loginId, and sends them as a PNG. checkVerifyCode compares a
 * submitted code and removes the stored one. A code must be fetched before it can be checked, and
 * each fetch for a loginId stores a new code under the same entry.
 */
package kd.bos.eye.api.login;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.SecureRandom;

import javax.imageio.ImageIO;

import kd.bos.cache.DistributeSessionableCache;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.util.StringUtils;

/**
 * 登录验证码: GET verifyCode?loginId=xxx 返回 PNG 图片, 验证码按 loginId 存入分布式会话缓存 5 分钟;
 * 登录时 {@link #checkVerifyCode} 校验一次即作废。数字以七段笔画画出, 不依赖系统字体。
 */
public class VerifyCodeHandler implements HttpHandler {

    /**
     * Prefix of the cache type. Appending the loginId gives every login its own type, so
     * expireAfter and remove act on that login alone.
     */
    private static final String CACHE_KEY_PRE = "monitor-verifycode-";
    private static final int EXPIRE_SECONDS = 5 * 60;
    /**
     * Number of digits. draw places digits 22 pixels apart, so the last one starts at x 76 to 79
     * and, being 12 wide, ends inside the 100-pixel WIDTH.
     */
    private static final int LENGTH = 4;
    private static final int WIDTH = 100;
    /**
     * Each digit is 24 pixels tall (two 12-pixel halves) and starts at y 5 to 8, so its bottom
     * edge reaches at most 32, inside this height.
     */
    private static final int HEIGHT = 36;
    /** 七段笔画 a b c d e f g 的数字编码 */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    /**
     * One static SecureRandom supplies both the digits and the noise and is shared by all request
     * threads.
     */
    private static final SecureRandom random = new SecureRandom();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String loginId = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery()).get("loginId");
        // Without a loginId there is nothing to store the code under, so the request gets 400 with
        // no body.
        if (StringUtils.isEmpty(loginId)) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_REQUEST, -1);
            exchange.close();
            return;
        }
        StringBuilder code = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            // Each nextInt(10) gives one digit from 0 to 9, so the code has exactly LENGTH
            // characters and draw can index SEGMENTS by charAt minus '0'.
            code.append(random.nextInt(10));
        }
        DistributeSessionableCache cache = SessionStore.get().getCache();
        // The code is stored before the image is sent, so it can be checked as soon as the picture
        // arrives.
        cache.put(CACHE_KEY_PRE + loginId, loginId, code.toString());
        cache.expireAfter(CACHE_KEY_PRE + loginId, EXPIRE_SECONDS);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(draw(code.toString()), "png", out);
        byte[] bytes = out.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        // no-store keeps the browser from reusing an old image whose code no longer matches the
        // cache.
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
        // The content length was sent as bytes.length, so exactly that many bytes are written;
        // closing the body ends the exchange.
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * 验证码与 loginId 存下的一致(不分大小写)时返回 true; 无论结果如何, 存下的验证码都作废
     */
    public static boolean checkVerifyCode(String code, String loginId) {
        if (StringUtils.isEmpty(code) || StringUtils.isEmpty(loginId)) {
            return false;
        }
        DistributeSessionableCache cache = SessionStore.get().getCache();
        String stored = (String) cache.get(CACHE_KEY_PRE + loginId, loginId);
        // The entry is removed before the comparison, so every check, right or wrong, uses up the
        // code and a wrong guess cannot be retried against it.
        cache.remove(CACHE_KEY_PRE + loginId);
        // trim tolerates spaces around the submitted code; an expired or never-issued code reads
        // as null and never matches.
        return stored != null && stored.equalsIgnoreCase(code.trim());
    }

    private static BufferedImage draw(String code) {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        // Eight random lines with colour channels up to 199 form the noise; the digits use
        // channels below 120, so they are darker and stand out.
        for (int i = 0; i < 8; i++) {
            g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            g.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT));
        }
        for (int i = 0; i < code.length(); i++) {
            g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
            // Example: the third digit (i = 2) starts at x 54 to 57 and y 5 to 8, and the small
            // random shifts vary each image.
            int x = 10 + i * 22 + random.nextInt(4);
            int y = 5 + random.nextInt(4);
            // Bit mask of the bars to fill for this digit; each bit tested below paints one
            // 12-by-3 or 3-by-12 bar.
            int s = SEGMENTS[code.charAt(i) - '0'];
            int w = 12;
            int h = 12;
            int t = 3;
            // Bits in order: 0x01 top, 0x02 upper right, 0x04 lower right, 0x08 bottom, 0x10 lower
            // left, 0x20 upper left, 0x40 the middle bar at half height.
            if ((s & 0x01) != 0) g.fillRect(x, y, w, t);
            if ((s & 0x02) != 0) g.fillRect(x + w - t, y, t, h);
            if ((s & 0x04) != 0) g.fillRect(x + w - t, y + h, t, h);
            if ((s & 0x08) != 0) g.fillRect(x, y + 2 * h - t, w, t);
            if ((s & 0x10) != 0) g.fillRect(x, y + h, t, h);
            if ((s & 0x20) != 0) g.fillRect(x, y, t, h);
            if ((s & 0x40) != 0) g.fillRect(x, y + h - t / 2, w, t);
        }
        // dispose releases the Graphics2D; the image itself stays usable for ImageIO.write.
        g.dispose();
        return image;
    }
}
