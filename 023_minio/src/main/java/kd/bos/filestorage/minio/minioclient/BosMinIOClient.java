/*
 * Wraps the MinIO Java SDK client for the storage service. The constructor checks the server URL
 * and user name, then builds one MinioClient that every later call reuses. Uploads first confirm
 * through checkBucket that the bucket exists, and stream uploads are spooled to a temporary file
 * so the object size is known before putObject. Reads, deletes, stat and presigned-URL calls go
 * straight to the SDK with the given bucket and object name. The JVM system properties
 * minio.log.enable and minio.temp.retain are read on each use to turn on info logging and to keep
 * temporary files.
 */
package kd.bos.filestorage.minio.minioclient;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.GetPresignedObjectUrlArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;
import io.minio.UploadObjectArgs;
import io.minio.errors.ErrorResponseException;
import io.minio.errors.InsufficientDataException;
import io.minio.errors.InternalException;
import io.minio.errors.InvalidResponseException;
import io.minio.errors.ServerException;
import io.minio.errors.XmlParserException;
import io.minio.http.Method;
import io.minio.messages.Bucket;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;

public class BosMinIOClient {
    /**
     * System property that, when true, keeps the spooled temporary file after a stream upload
     * instead of deleting it.
     */
    private final static String MINIO_TEMP_RETAIN = "minio.temp.retain";
    /**
     * System property that, when true, turns on info logging of the server URL, bucket and object
     * names; error logging does not depend on it.
     */
    private final static String MINIO_LOG_ENABLE = "minio.log.enable";

    private static Log logger = LogFactory.getLog(BosMinIOClient.class);
    private MinioClient minioClient;
    /**
     * Used only in log messages, and set before validation, so it can hold a null or empty URL
     * even when no client was built.
     */
    private String minioServerUrl;
    private static ScheduledExecutorService ses = Executors.newScheduledThreadPool(1);

    /**
     * Validation and build failures are logged and swallowed, so the object is still created but
     * minioClient stays null, and every later call that uses it throws NullPointerException.
     */
    public BosMinIOClient(FileStorageConfig fileStorageConfig) {
        this.minioServerUrl = fileStorageConfig.getFileServerHttpUrl();
        try {
            validFileStorageConfig(fileStorageConfig);
            this.minioClient = createMinioClient(fileStorageConfig);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Error occurred while creating minioClient", e);
        }
    }

    /**
     * Only the server URL and user name are checked here, not the password. Each empty value adds
     * one message and all messages are joined with spaces, e.g. both empty give "fileServerHttpUrl
     * is empty! authUserName is empty!" in HashMap iteration order, before a single KDException
     * with the minioInitError code is thrown.
     */
    private void validFileStorageConfig(FileStorageConfig config) throws KDException {
        Map<String, String> properties = new HashMap<>();
        properties.put("fileServerHttpUrl", config.getFileServerHttpUrl());
        properties.put("authUserName", config.getAuthUserName());
        List<String> errorMsgs = new ArrayList<>();
        properties.forEach((property, value) -> {
            if (StringUtils.isEmpty(value)) {
                errorMsgs.add(property + " is empty!");
            }
        });
        if(!errorMsgs.isEmpty()) {
            String errorMsg = String.join(" ", errorMsgs);
            logger.error(errorMsg);
            throw new KDException(new Exception(), BosErrorCode.minioInitError, new Object[]{errorMsg});
        }
    }

    private MinioClient createMinioClient(FileStorageConfig fileStorageConfig) {
        String serverUrl = fileStorageConfig.getFileServerHttpUrl();
        String userName = fileStorageConfig.getAuthUserName();
        // The password is never logged, and the URL and user name are logged only when
        // minio.log.enable is true.
        if (needLog()) {
            logger.info("serverUrl:" + serverUrl + ", userName:" + userName);
        }
        MinioClient minioClient = MinioClient.builder()
                .endpoint(fileStorageConfig.getFileServerHttpUrl())
                .credentials(fileStorageConfig.getAuthUserName(), fileStorageConfig.getAuthPassword())
                .build();
        return minioClient;
    }

    /**
     * 获取全部bucket
     */
    public List<Bucket> getAllBuckets() throws InvalidKeyException, ErrorResponseException, IllegalArgumentException, InsufficientDataException, InternalException, InvalidResponseException, NoSuchAlgorithmException, ServerException, XmlParserException, IOException {
        if (needLog()) {
            logger.info("list all buckets, minioServerUrl:{}", this.minioServerUrl);
        }
        return minioClient.listBuckets();
    }


    /**
     * 上传
     *
     * @throws ServerException
     * @throws InsufficientDataException
     * @throws ErrorResponseException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidResponseException
     * @throws XmlParserException
     * @throws InternalException
     */
    public void upload(String bucketName, String fileName, String filePath) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        if (needLog()) {
            logger.info("upload file by filePath: {}, bucketName: {}, fileName: {}, minioServerUrl:{}", filePath, bucketName, fileName, this.minioServerUrl);
        }
        try {
            // The bucket is checked before the upload, so a missing bucket surfaces as a
            // KDException with the minioBucketNotExist code rather than as an SDK error.
            checkBucket(bucketName);
            minioClient.uploadObject(
                    UploadObjectArgs.builder()
                            .bucket(bucketName)
                            .object(fileName)
                            .filename(filePath)
                            .build());
        } catch (Exception e) {
            logger.error("Error occurred while uploading file", e);
            // Each failure is logged here and rethrown unchanged, so callers still see the
            // original exception type.
            throw e;
        }
    }


    /**
     * 上传
     *
     * @throws ServerException
     * @throws InsufficientDataException
     * @throws ErrorResponseException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidResponseException
     * @throws XmlParserException
     * @throws InternalException
     */
    public void upload(String bucketName, String fileName, InputStream inputStream, Map<String, String> headers) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        if (needLog()) {
            logger.info("upload file by inputStream, bucketName: {}, fileName: {}, minioServerUrl:{}", bucketName, fileName, this.minioServerUrl);
        }
        // Stays null until the spool succeeds, so the cleanup in finally deletes only a file that
        // this call created.
        Path tempFilePath = null;
        try {
            // The check runs before the stream is read, so a missing bucket leaves the caller's
            // stream unread; finally still closes it.
            checkBucket(bucketName);
            // getTempBin consumes and closes the caller's stream, and reassigning inputStream to a
            // reader over the temp file makes finally close that reader instead.
            tempFilePath = getTempBin(inputStream, fileName);
            inputStream = new FileInputStream(tempFilePath.toFile());

            // The exact byte count comes from the temp file, and a part size of -1 lets the SDK
            // choose its own part size; the headers go with the put request as given.
            final PutObjectArgs build = PutObjectArgs.builder()
                    .bucket(bucketName)
                    .object(fileName)
                    .stream(inputStream, Files.size(tempFilePath), -1)
                    .extraHeaders(headers)
                    .build();
            minioClient.putObject(build);
        } catch (Exception e) {
            logger.error("Error occurred while uploading file", e);
            throw e;
        } finally {
            IOUtils.closeQuietly(inputStream);
            // The temp file is removed after both success and failure unless minio.temp.retain is
            // set to true.
            if(tempFilePath != null && tempFilePath.toFile().exists() && !Boolean.getBoolean(MINIO_TEMP_RETAIN)) {
                tempFilePath.toFile().delete();
            }
        }
    }

    /**
     * Spools the stream into a new file in the default temp directory and returns its path; the
     * caller owns the file and must delete it.
     */
    public Path getTempBin(InputStream inputStream, String originFileName) throws IOException {
        int dotIndex = originFileName.lastIndexOf(".");
        // The extension runs from the last dot, so report.tar.gz gives .gz, and a name with no dot
        // gives an empty extension.
        String fileExtension = dotIndex >= 0 ? originFileName.substring(dotIndex) : "";
        String tempFileName = "tempfile-" + System.currentTimeMillis() + fileExtension;
        // The extension appears in both the prefix and the suffix, so report.pdf yields a name
        // like tempfile-<millis>.pdf<random>.pdf; the random part from createTempFile keeps
        // concurrent uploads apart.
        Path path = Files.createTempFile(tempFileName, fileExtension);
        // REPLACE_EXISTING is needed because createTempFile has already made an empty file at this
        // path; without it the copy fails with FileAlreadyExistsException.
        Files.copy(inputStream, path, StandardCopyOption.REPLACE_EXISTING);
        // Closes the source stream even though the caller passed it in, so the caller cannot read
        // it again afterwards.
        IOUtils.closeQuietly(inputStream);
        if(needLog()) {
            logger.info("Original file: {} ,temp file: {}", originFileName, path.toString());
        }
        return path;
    }

    /**
     * 下载
     *
     * @param bucketName
     * @param fileName
     * @throws ServerException
     * @throws InsufficientDataException
     * @throws ErrorResponseException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidResponseException
     * @throws XmlParserException
     * @throws InternalException
     */
    public void download(String bucketName, String fileName, OutputStream out) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        if (needLog()) {
            logger.info("download form minio:{}, bucketName:{}, fileName: {}", this.minioServerUrl, bucketName, fileName);
        }
        InputStream input = null;
        try {
            input = minioClient.getObject(
                    GetObjectArgs.builder()
                            .bucket(bucketName)
                            .object(fileName)
                            .build());
            // Copies the whole object into out without closing it, so its owner must close it; the
            // object stream is closed in finally on both success and failure.
            IOUtils.copy(input, out);
        } catch (Exception e) {
            logger.error("Error occurred while downloading file - bucket: {}, fileName: {}", bucketName, fileName, e);
            throw e;
        } finally{
            IOUtils.closeQuietly(input);
        }

    }


    /**
     * 下载
     *
     * @param bucketName
     * @param fileName
     * @return
     * @throws ServerException
     * @throws InsufficientDataException
     * @throws ErrorResponseException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidResponseException
     * @throws XmlParserException
     * @throws InternalException
     */
    public java.io.InputStream getInputStream(String bucketName, String fileName) throws InvalidKeyException, ErrorResponseException, IllegalArgumentException, InsufficientDataException, InternalException, InvalidResponseException, NoSuchAlgorithmException, ServerException, XmlParserException, IOException {
        if (needLog()) {
            logger.info("getInputStream form minio:{}, bucketName:{}, fileName: {}", this.minioServerUrl, bucketName, fileName);
        }
        // No bucket check and no error logging happen here; the open object stream goes to the
        // caller, who must close it.
        return minioClient.getObject(
                GetObjectArgs.builder()
                        .bucket(bucketName)
                        .object(fileName)
                        .build());

    }


    /**
     * 删除
     *
     * @param bucketName
     * @param fileName
     * @throws InvalidKeyException
     * @throws ErrorResponseException
     * @throws IllegalArgumentException
     * @throws InsufficientDataException
     * @throws InternalException
     * @throws InvalidResponseException
     * @throws NoSuchAlgorithmException
     * @throws ServerException
     * @throws XmlParserException
     * @throws IOException
     */
    public void deleteFile(String bucketName, String fileName) throws InvalidKeyException, ErrorResponseException, IllegalArgumentException, InsufficientDataException, InternalException, InvalidResponseException, NoSuchAlgorithmException, ServerException, XmlParserException, IOException {
        if (needLog()) {
            logger.info("deleteFile from minio:{}, bucketName:{}, fileName: {}", this.minioServerUrl, bucketName, fileName);
        }
        // removeObject is sent without first checking the bucket or the object, and the success
        // line is logged only if the call returns without throwing.
        minioClient.removeObject(
                RemoveObjectArgs.builder()
                        .bucket(bucketName)
                        .object(fileName)
                        .build());
        if (needLog()) {
            logger.info("deleteFile success, bucketName:{}, fileName: {}", bucketName, fileName);
        }
    }

    /**
     * 是否存在文件
     *
     * @param bucketName
     * @param objectName
     * @return
     * @throws ServerException
     * @throws InsufficientDataException
     * @throws ErrorResponseException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidResponseException
     * @throws XmlParserException
     * @throws InternalException
     */
    public boolean isFileExists(String bucketName, String objectName) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        if (needLog()) {
            logger.info("isFileExists minio:{}, bucketName:{}, objectName: {}", this.minioServerUrl, bucketName, objectName);
        }
        StatObjectResponse sObjectStat = null;
        try {
            // A missing object makes statObject throw rather than return null, so the not-found
            // case is handled in the catch below.
            sObjectStat = minioClient.statObject(
                    StatObjectArgs.builder()
                    .bucket(bucketName)
                            .object(objectName)
                            .build());
            return sObjectStat != null;
        } catch (ErrorResponseException e) {
            //文件不存在时抛的异常是ErrorResponseException，提示Object does not exist
            if (StringUtils.isNotEmpty(e.getMessage()) && e.getMessage().contains("Object does not exist")) {
                logger.info("BucketName: {}, objectName: {}, doesn't exist", bucketName, objectName);
                return false;
            } else {
                throw e;
            }
        }
    }

    /**
     * Called before each upload. A false answer becomes a KDException with the minioBucketNotExist
     * code and a message naming the bucket, while SDK errors from the lookup propagate as they
     * are.
     */
    private void checkBucket(String bucketName) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        boolean isExist = minioClient.bucketExists(
                BucketExistsArgs.builder().bucket(bucketName).build());
        if (!isExist) {
            String errorMsg = "Bucket: " + bucketName + " not exist";
            logger.error(errorMsg);
            throw new KDException(BosErrorCode.minioBucketNotExist, new Object[]{errorMsg});
        }
    }

    /**
     * Returns the object's size in bytes from its metadata without downloading the object; no
     * not-found mapping is done here, so a missing object makes statObject throw.
     */
    public long getFileSize(String bucketName, String fileName) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        StatObjectResponse sObjectStat = null;
        sObjectStat = minioClient.statObject(
                StatObjectArgs.builder()
                        .bucket(bucketName)
                        .object(fileName)
                        .build());
        return sObjectStat.size();
    }

    /**
     * 	获取文件在线临时访问地址URL
     * @param bucketName
     * @param fileName
     * @return
     * @throws InvalidKeyException
     * @throws ErrorResponseException
     * @throws IllegalArgumentException
     * @throws InsufficientDataException
     * @throws InternalException
     * @throws InvalidResponseException
     * @throws NoSuchAlgorithmException
     * @throws XmlParserException
     * @throws ServerException
     * @throws IOException
     */
    public String getFileUrl(String bucketName, String fileName) throws InvalidKeyException, ErrorResponseException, IllegalArgumentException, InsufficientDataException, InternalException, InvalidResponseException, NoSuchAlgorithmException, XmlParserException, ServerException, IOException {
        if (needLog()) {
            logger.info("getFileUrl minio:{}, bucketName:{}, fileName:{}", this.minioServerUrl, bucketName, fileName);
        }
        // Builds a presigned GET URL signed with this client's credentials, so anyone holding it
        // can read the object until it expires; no expiry is set, so the SDK default applies.
        return minioClient.getPresignedObjectUrl(
                GetPresignedObjectUrlArgs.builder()
                        .method(Method.GET)
                        .bucket(bucketName)
                        .object(fileName)
                        .build());
    }


    /**
     * Boolean.getBoolean is true only when the system property equals true, ignoring case; the
     * property is read on every call, so logging can be switched on at run time.
     */
    private static boolean needLog() {
        return Boolean.getBoolean(MINIO_LOG_ENABLE);
    }
}
