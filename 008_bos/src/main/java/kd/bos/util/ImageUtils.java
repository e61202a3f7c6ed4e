package kd.bos.util;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.bundle.Resources;

import net.coobird.thumbnailator.Thumbnails;

public class ImageUtils {
   
    private ImageUtils() {
        
    }

    /**
     * 按比例进行缩放
     * 
     * @param src 文件源 image as inputstream
     * @param dist 输出流
     * @param scaleRatio 缩放比例，1:跟原图大小一样，0.5:当前图片得一半
     * @throws IOException
     */
    public static void scale(InputStream src, OutputStream dist, double scaleRatio) throws IOException {
        Thumbnails.of(src).scale(scaleRatio).toOutputStream(dist);
    }

    /**
     * 指定旋转角度，按比例进行缩放
     * 
     * @param src 文件源
     * @param dist 输出流
     * @param rotate 旋转角度（指定角度进行图片旋转，正值：顺时针 负值：逆时针）
     * @param scaleRatio 缩放比例，1:跟原图大小一样，0.5:当前图片得一半
     * @throws IOException
     */
    public static void rotateAndscale(InputStream src, OutputStream dist, double rotate, double scaleRatio)
            throws IOException {
        Thumbnails.of(src).rotate(rotate).scale(scaleRatio).toOutputStream(dist);
    }

    /**
     * 按比例进行缩放
     * 
     * @param src 文件源
     * @param dist 输出流
     * @param scaleRatio 缩放比例，1:跟原图大小一样，0.5:当前图片得一半
     * @throws IOException
     */
    public static void scale(BufferedImage src, OutputStream dist, double scaleRatio) throws IOException {
        Thumbnails.of(src).scale(scaleRatio).toOutputStream(dist);
    }

    /**
     * 按比例进行缩放，指定输出格式
     * 
     * @param src 文件源
     * @param dist 输出流
     * @param scaleRatio 缩放比例，1:跟原图大小一样，0.5:当前图片得一半
     * @param format 输出图片格式
     * @throws IOException
     */
    public static void scale(BufferedImage src, OutputStream dist, double scaleRatio, String format)
            throws IOException {
        Thumbnails.of(src).scale(scaleRatio).outputFormat(format).toOutputStream(dist);
    }

    /**
     * 按宽高比例分别进行缩放
     * 
     * @param src 文件源
     * @param dist 输出流
     * @param widthRatio 宽度比例，0.5:当前图片得一半
     * @param heighRatio 高度比例，1:跟原图大小一样
     * @throws IOException
     */
    public static void scale(InputStream src, OutputStream dist, double widthRatio, double heighRatio)
            throws IOException {
        Thumbnails.of(src).scale(widthRatio, heighRatio).toOutputStream(dist);
    }

    /**
     * 按指定宽高进行缩放，不会忽略比例
     */
    public static void scale(InputStream src, OutputStream dist, int width, int height) throws IOException {
        Thumbnails.of(src).size(width, height).toOutputStream(dist);
    }

    /**
     * 不会改变原始图片的尺寸，仅在原始尺寸上压缩图片质量
     * 
     * @param src 文件源
     * @param dist 输出流
     * @param compressionRatio 压缩率 0-1: 1代表取原图的大小，取值越低压缩的越厉害
     * @throws IOException
     */
    public static void compression(InputStream src, OutputStream dist, double compressionRatio) throws IOException {
        if (compressionRatio < 0 || compressionRatio > 1) {
            throw new IllegalArgumentException(Resources.getString("bos-util", "ImageUtils_0"));
        }
        Thumbnails.of(src).scale(1).outputQuality(compressionRatio).toOutputStream(dist);

    }

    /**
     * 格式转换
     * 
     * @param src 文件源
     * @param dist 输出流
     * @param toFormat 需要转换的格式
     * @throws IOException
     */
    public static void convertFormat(InputStream src, OutputStream dist, String toFormat) throws IOException {

        Thumbnails.of(src).scale(1).outputFormat(toFormat).toOutputStream(dist);

    }

    /**
     * 获取旋转角度
     *
     * @param orientation
     *            拍摄内容方向(1,3,6,8)
     * @return 旋转角度，其它方向返回0
     */
    public static double getRotateByOrientation(int orientation) {
        double rotate = 0;
        switch (orientation) {
            case 6:
                // 顺时针旋转90
                rotate = 90d;
                break;
            case 3:
                // 顺时针旋转180
                rotate = 180d;
                break;
            case 8:
                // 顺时针旋转270
                rotate = 270d;
                break;

        }
        return rotate;
    }

    /**
     * 读取图片EXIF中的方向信息
     *
     * @param is 图片输入流
     * @return 拍摄内容的方向，未找到时返回1
     */
    public static int getImageExifOrientation(InputStream is) throws Exception {
        Metadata metadata;
        int orientation = 1;
        metadata = ImageMetadataReader.readMetadata(is);
        for (Directory directory : metadata.getDirectories()) {
            for (Tag tag : directory.getTags()) {
                if (tag.getTagType() == ExifIFD0Directory.TAG_ORIENTATION) {
                    orientation = directory.getInt(tag.getTagType());
                }
            }
        }
        
        return orientation;
    }
}
