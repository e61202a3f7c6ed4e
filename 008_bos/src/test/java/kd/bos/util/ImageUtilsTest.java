/*
 * Exercises ImageUtils on images built in memory: scaling, reading the EXIF orientation and
 * turning it into a rotation angle, rotating with scaling, JPEG quality compression, and format
 * conversion. The helpers make deterministic test images, splice an EXIF segment into a JPEG, and
 * decode results so the tests can check pixel dimensions and sizes.
 */
package kd.bos.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ImageUtilsTest {

	/** A 40x20 image of random pixels, so that JPEG quality shows in the size. */
	private static byte[] image(String format) throws IOException {
		// Uses RGB with no alpha, so the same image can be written as both PNG and JPEG.
		BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		// A fixed seed gives the same pixels on every run, so the size comparison between
		// compression qualities is repeatable.
		Random random = new Random(7);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 20; y++) {
				img.setRGB(x, y, random.nextInt(0xffffff));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	/** The JPEG with an EXIF segment whose only tag is Orientation = 6, little-endian TIFF. */
	private static byte[] withExifOrientation6(byte[] jpeg) {
		byte[] app1 = { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'I', 'I', 42, 0, 8, 0, 0, 0, 1, 0,
				0x12, 0x01, 3, 0, 1, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0 };
		byte[] out = new byte[jpeg.length + app1.length];
		// The EXIF segment is placed after the JPEG's first two bytes and ahead of everything
		// else, so the rest of the stream follows unchanged.
		System.arraycopy(jpeg, 0, out, 0, 2);
		System.arraycopy(app1, 0, out, 2, app1.length);
		System.arraycopy(jpeg, 2, out, 2 + app1.length, jpeg.length - 2);
		return out;
	}

	private static BufferedImage read(ByteArrayOutputStream out) throws IOException {
		return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	void scaleRotateByExifAndCompress() throws Exception {
		ByteArrayOutputStream half = new ByteArrayOutputStream();
		// A ratio of 0.5 halves both sides of the 40x20 image, giving 20x10.
		ImageUtils.scale(new ByteArrayInputStream(image("png")), half, 0.5);
		assertEquals(20, read(half).getWidth());
		assertEquals(10, read(half).getHeight());

		int orientation = ImageUtils.getImageExifOrientation(new ByteArrayInputStream(withExifOrientation6(image("jpg"))));
		assertEquals(6, orientation);
		assertEquals(90d, ImageUtils.getRotateByOrientation(orientation));
		assertEquals(270d, ImageUtils.getRotateByOrientation(8));
		ByteArrayOutputStream turned = new ByteArrayOutputStream();
		// A 90 degree turn swaps the sides to 20x40, and then halving gives the 10x20 checked
		// below.
		ImageUtils.rotateAndscale(new ByteArrayInputStream(image("png")), turned,
				ImageUtils.getRotateByOrientation(orientation), 0.5);
		assertEquals(10, read(turned).getWidth());
		assertEquals(20, read(turned).getHeight());

		byte[] jpeg = image("jpg");
		ByteArrayOutputStream full = new ByteArrayOutputStream();
		ByteArrayOutputStream low = new ByteArrayOutputStream();
		// Both calls compress the same source bytes, so only the quality (1 against 0.1) differs
		// between the two outputs.
		ImageUtils.compression(new ByteArrayInputStream(jpeg), full, 1);
		ImageUtils.compression(new ByteArrayInputStream(jpeg), low, 0.1);
		assertEquals(40, read(low).getWidth());
		assertTrue(low.size() < full.size());

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageUtils.convertFormat(new ByteArrayInputStream(jpeg), png, "png");
		assertEquals(40, read(png).getWidth());
		// Checks the output format through the second byte of the PNG signature, not through the
		// file name.
		assertEquals('P', png.toByteArray()[1]);
	}

	@Test
	void orientationWithoutExifAndBadRatio() throws Exception {
		// A PNG has no EXIF data, so the default orientation 1 is expected, and it maps to no
		// rotation.
		assertEquals(1, ImageUtils.getImageExifOrientation(new ByteArrayInputStream(image("png"))));
		assertEquals(0d, ImageUtils.getRotateByOrientation(1));
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> ImageUtils.compression(new ByteArrayInputStream(image("png")), new ByteArrayOutputStream(), 1.5));
		assertEquals("compressionRatio must be between 0 and 1", e.getMessage());
	}
}
