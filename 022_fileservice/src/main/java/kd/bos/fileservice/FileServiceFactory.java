/*
 * Builds the FileService used for images, attachments or electronic receipts, and a lightweight
 * one. Each getter checks a storage class-name property, looked up first for the current tenant
 * and then globally. When that property is empty it uses the built-in service; otherwise it uses
 * FileServiceImpl with that class and the matching config. Every result then goes through
 * newFileServiceProxy, which may wrap it with an interceptor loaded by reflection. The tenant id
 * comes from RequestContext through Method handles that the static block resolves once.
 */
package kd.bos.fileservice;

import java.lang.reflect.Method;

import kd.bos.fileservice.impl.AttachmentFileService;
import kd.bos.fileservice.impl.EreceiptService;
import kd.bos.fileservice.impl.ImageFileService;
import kd.bos.fileservice.spiimpl.AttachmentFileServiceConfig;
import kd.bos.fileservice.spiimpl.EreceiptFileServiceConfig;
import kd.bos.fileservice.spiimpl.FileServiceImpl;
import kd.bos.fileservice.spiimpl.ImageFileServiceConfig;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class FileServiceFactory {
    private static final String ATTACHMENT_FILESTORAGE_CLASSNAME = "attachmentServer.fileStorage.className";
    private static final String IMAGE_FILESTORAGE_CLASSNAME = "imageServer.fileStorage.className";
    private static final String ERECEIPT_FILESTORAGE_CLASSNAME = "ereceipt.fileStorage.className";   
    private static final String LIGHT_FILE_STORAGE_CLASSNAME = "kd.bos.fileservice.lightfilestorage.LightFileStorage";
	private static final String ENABLE_ATTACHMENT_CENTER = "enable_attachment_center";
	private static final Log log = LogFactory.getLog(FileServiceFactory.class);
	/**
	 * The first two handles are set by the static block. If RequestContext cannot be loaded they
	 * stay null, the invoke in getTenantId throws, and it returns "".
	 */
	private static Method getOrCreateRequestContext;
	private static Method getTenantId;
	/**
	 * Cached by newFileServiceProxy on its first successful lookup and reused after that.
	 */
	private static Method fileServiceCreateMethod;
    static {
        try {
            Class<?> cls  = Class.forName("kd.bos.context.RequestContext");
            getOrCreateRequestContext = cls.getMethod("getOrCreate");
            getTenantId = cls.getMethod("getTenantId");
        } catch (Exception e) {
            log.warn("FileServiceFactory static error.",e);
        }
    }
		
    /**
     * 该FileService主要用于图片
     * @return 相应的FileService
     */
	public static FileService getImageFileService() {
		// In lightweight mode image requests get the light service, which is tagged "0" like other
		// files rather than "1".
		if(Instance.isLightWeightDeploy()) {
			return getLightFileService();
		}
		FileService fileService;
        // Example: with neither the tenant-scoped nor the global imageServer.fileStorage.className
        // set, the built-in ImageFileService is used.
        if (isDefaultImageFileStorageClass()) {
        	fileService = new ImageFileService();
        } else {
    		FileStorageConfig fileStorageConfig = new ImageFileServiceConfig().getConfig();
    		// The property is read again here, so a value set between the two reads is the one
    		// that is used.
    		fileService = new FileServiceImpl(fileStorageConfig,getPropertyByTenant(IMAGE_FILESTORAGE_CLASSNAME));
        }
        return newImageService(fileService);

	}
    
    /**
     * 该FileService主要用于附件
     * @return 相应的FileService
     */
	public static FileService getAttachmentFileService() {
		if(Instance.isLightWeightDeploy()) {
			return getLightFileService();
		}
		FileService fileService;
        if (isDefaultAttachmentFileStorageClass()) {
        	fileService = new AttachmentFileService();
        } else {
    		FileStorageConfig fileStorageConfig = new AttachmentFileServiceConfig().getConfig();
    		fileService = new FileServiceImpl(fileStorageConfig,getPropertyByTenant(ATTACHMENT_FILESTORAGE_CLASSNAME));
        }
        return newFileService(fileService);
	}

    /**
     * 该FileService主要用于电子回单
     * @return 相应的FileService
     */
    @SdkInternal
    public static FileService getEreceiptService() {
        if (Instance.isLightWeightDeploy()) {
            return getLightFileService();
        }
        FileService fileService;
        if (isDefaultEreceiptFileStorageClass()) {
            fileService = new EreceiptService();
        } else {
            FileStorageConfig fileStorageConfig = new EreceiptFileServiceConfig().getConfig();
            fileService = new FileServiceImpl(fileStorageConfig,getPropertyByTenant(ERECEIPT_FILESTORAGE_CLASSNAME));
        }
        return newFileService(fileService);
    }
    
    /**
     * 获得一个轻量级的FileService
     * @return 相应的FileService
     */
    @SdkInternal
	public static FileService getLightFileService() {
		// The light storage gets an empty FileStorageConfig and a fixed class name, with no
		// property lookup.
		FileStorageConfig fileStorageConfig = new FileStorageConfig();		
		FileService fileService = new FileServiceImpl(fileStorageConfig,LIGHT_FILE_STORAGE_CLASSNAME);
		return newFileService(fileService);
	}

    /**
     * 是否使用默认产品文件服务器(附件)
     */
    @SdkInternal
    public static boolean isDefaultAttachmentFileStorageClass() {
        String className = getPropertyByTenant(ATTACHMENT_FILESTORAGE_CLASSNAME);
        return StringUtils.isEmpty(className);
    }

    /**
     * 是否使用默认产品文件服务器(Image)
     */
    @SdkInternal
    public static boolean isDefaultImageFileStorageClass() {
        String className = getPropertyByTenant(IMAGE_FILESTORAGE_CLASSNAME);
        return StringUtils.isEmpty(className);
    }

    /**
     * 是否使用默认产品文件服务器(电子回单)
     */
    @SdkInternal
    public static boolean isDefaultEreceiptFileStorageClass() {
        String className = getPropertyByTenant(ERECEIPT_FILESTORAGE_CLASSNAME);
        return StringUtils.isEmpty(className);
    }

    private static FileService newFileService(FileService fileService) {
    	// The type tag "0" marks non-image services for the interceptor; newImageService passes
    	// "1".
    	return newFileServiceProxy(fileService, "0");
    }
    
    private static FileService newImageService(FileService fileService) {
    	return newFileServiceProxy(fileService, "1");
    }
    
    private static FileService newFileServiceProxy(FileService fileService, String type) {
    	// Only the exact string "false" turns the interceptor off; an unset property or any other
    	// value keeps it on.
    	String isEnableAttachCenter = System.getProperty(ENABLE_ATTACHMENT_CENTER);
    	if("false".equals(isEnableAttachCenter)) {
    		return fileService;
    	}
    	String className = "kd.bos.service.attachment.FileServiceInterceptor";
    	try {
    		// The lookup runs only while the cached handle is null, so a failed lookup is tried
    		// again on the next call.
    		if(fileServiceCreateMethod == null) {
    			Class cls = Class.forName(className);
    			fileServiceCreateMethod = cls.getMethod("createFileService", FileService.class,String.class);
    		}
    		// createFileService is static, so it is invoked with a null target and is given the
    		// service and its tag.
    		return (FileService) fileServiceCreateMethod.invoke(null, fileService, type);
    	}catch(Exception e) {
    		log.error("init class " +className+ " error:",e);
    	}
    	// Any failure to load or invoke the interceptor is logged, and the service is returned
    	// unwrapped.
    	return fileService;
    }

    /**
     * Example: for tenant t1 and property p, the value of t1_p is returned if it is non-empty,
     * otherwise the value of p. An empty tenant id reads p directly.
     */
    public static String getPropertyByTenant(String property) {
        String tenantId = getTenantId();
        if (StringUtils.isEmpty(tenantId)) {
            return System.getProperty(property);
        }
        String pValue = System.getProperty(tenantId + "_" + property);
        if (StringUtils.isEmpty(pValue)) {
            pValue = System.getProperty(property);
        }
        return pValue;
    }

    private static String getTenantId() {
        try {
            // Calls the static RequestContext.getOrCreate() and then getTenantId() on the context
            // it returns.
            return (String) getTenantId.invoke(getOrCreateRequestContext.invoke(null));
        } catch (Exception e) {
        }
        // Any exception yields "", which getPropertyByTenant treats as having no tenant.
        return "";
    }
}
