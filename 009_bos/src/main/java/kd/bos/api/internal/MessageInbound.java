/*
 * Reads a servlet request body once, either as UTF-8 text or parsed from JSON into a type with
 * Jackson, and closes the input stream after reading. getBody() caches the text, so later calls to
 * either getter reuse it. If getBody(Class) comes first, it parses straight from the stream
 * without caching, and every later read then fails. close releases the stream when no read has
 * taken place.
 */
package kd.bos.api.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.DisCardUtil;

/**
 * 消息读取
 */
public class MessageInbound implements AutoCloseable {

	private InputStream in;
	private HttpServletRequest request;
	// body 若不为空，则当前数据已经读
	private String body;

	public MessageInbound(HttpServletRequest request) {
		this.request = request;
		try {
			in = request.getInputStream();
		} catch (IOException e) {
			// On failure the stream stays null, so getBody(Class) reports "inputStream closed.".
			DisCardUtil.discard();
		}
	}

	public String getBody() {

		if (body != null) {
			return body;
		}

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (;;) {
				// Copies 8192-byte chunks until read returns -1 at the end of the body.
				int read = in.read(buffer, 0, buffer.length);
				if (read < 0) {
					break;
				}
				out.write(buffer, 0, read);
			}
			// Always decoded as UTF-8, whatever encoding the request declares.
			body = new String(out.toByteArray(), "UTF-8");
			in.close();
			in = null;
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.apiIO, e.getMessage());
		}

		return body;
	}

	/*
	 * 现在仅支持json
	 */
	public <T> T getBody(Class<T> clazz) {
		ObjectMapper mapper = new ObjectMapper();
		if (body != null) {
			try {
				// Reuses the cached text, so parsing can repeat after getBody() has run.
				return mapper.readValue(body, clazz);
			} catch (IOException e) {
				throw new KDException(e, BosErrorCode.apiCommon, "parse json error:" + e.getMessage());
			}
		}

		if (in != null) {
			try {
				return mapper.readValue(in, clazz);
			} catch (IOException e) {
				throw new KDException(e, BosErrorCode.apiCommon, "parse json error:" + e.getMessage());
			} finally {
				try {
					// The stream is closed even when parsing fails, so a second call ends at the
					// exception below.
					in.close();
				} catch (IOException t) {
					DisCardUtil.discard();
				}
				in = null;
			}
		}

		throw new KDException(BosErrorCode.apiIO, "inputStream closed.");
	}

	@Override
	public void close() {
		if (in != null) {
			try {
				in.close();
			} catch (IOException t) {
				DisCardUtil.discard();
			}
			in = null;
		}
	}
}
