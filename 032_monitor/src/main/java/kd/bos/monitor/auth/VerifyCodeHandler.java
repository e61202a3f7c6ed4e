/*
 * Makes a random four-digit code, stores it in Auther under the browser's login id and answers
 * with the code drawn into a PNG. LoginHandler later consumes the code, so each sign-in attempt
 * needs a fresh image.
 */
package kd.bos.monitor.auth;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.UUID;

import javax.imageio.ImageIO;

import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * A PNG with a new four-digit code for the sign-in; the code is kept for the browser's
 * monitor_loginid cookie, which this sets when it is missing.
 */
public class VerifyCodeHandler extends AbstractHttpHandler {

	private static final SecureRandom random = new SecureRandom();

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		// An existing id is reused, so fetching the image again replaces the code stored under the
		// same id.
		String loginId = Auther.getCookie(exchange, Auther.LOGIN_ID);
		if (loginId == null) {
			loginId = UUID.randomUUID().toString();
			exchange.getResponseHeaders().add("Set-Cookie", Auther.LOGIN_ID + "=" + loginId + "; Path=/; HttpOnly");
		}
		// A number from 0 to 9999 padded to four digits, e.g. 7 becomes "0007".
		String code = String.format("%04d", random.nextInt(10000));
		Auther.putVerifyCode(loginId, code);
		// An 80 by 30 white image; the text baseline at y 23 keeps a 22-point font inside it.
		BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 80, 30);
		g.setColor(Color.DARK_GRAY);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 22));
		g.drawString(code, 10, 23);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		// Sent with 200, unlike the pages; the length comes from the finished buffer.
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, out.size());
		exchange.getResponseBody().write(out.toByteArray());
	}
}
