/*
 * Reports which file storage implementation this deployment uses, as one CollectInfo under the
 * "FileService" scene. That CollectInfo holds two entries: whether the standard class is in use,
 * and the class name.
 */
package kd.bos.fileservice.operationcollect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.instance.Instance;
import kd.bos.operationcollect.CbsOperationCollectService;
import kd.bos.operationcollect.CollectInfo;
import kd.bos.util.StringUtils;

/**
 * 文件服务实现类信息采集
 *
 */
public class FileServiceOperationCollect implements CbsOperationCollectService {

    public final static String FILE_SERVICE_BS = "FileService";
    /**
     * 是否标准的文件服务实现
     */
    public final static String IS_STANDARD_FILE_SERVER_KEY = "isStandardFileServer";
    /**
     * 实现类名
     */
    public final static String IMPL_CLASS_KEY = "implClassName";

    private static final String ATTACHMENT_FILESTORAGE_CLASSNAME_KEY = "attachmentServer.fileStorage.className";

    private static final String LIGHT_FILE_STORAGE_CLASSNAME = "kd.bos.fileservice.lightfilestorage.LightFileStorage";
    private static final String STAND_FILE_STORAGE_CLASSNAME = "kd.bos.fileservice.impl.AttachmentFileService";

    @Override
    public List<CollectInfo> collect() {
        List<CollectInfo> collectInfoList = new ArrayList<>(2);

        CollectInfo collectInfo = new CollectInfo();
        collectInfo.setBusinessScene(FILE_SERVICE_BS);

        Map<String, String> collectDataMap = new HashMap<>(2);
        String extClassName = System.getProperty(ATTACHMENT_FILESTORAGE_CLASSNAME_KEY);
        String implClassName = STAND_FILE_STORAGE_CLASSNAME;
        boolean isStandardFileServer = true;
        // Lightweight deployment takes priority: if it applies, the light storage class is
        // reported even when the class-name property is set. Otherwise a non-empty property
        // overrides the standard class, and either override marks the server as non-standard.
        if (Instance.isLightWeightDeploy()) {
	    		implClassName = LIGHT_FILE_STORAGE_CLASSNAME;
	    		isStandardFileServer = false;
	    } else if (!StringUtils.isEmpty(extClassName)) {
            implClassName = extClassName;
            isStandardFileServer = false;
        }
        // The flag is stored as the text "true" or "false" because the data map holds only
        // strings.
        collectDataMap.put(IS_STANDARD_FILE_SERVER_KEY, String.valueOf(isStandardFileServer));
        collectDataMap.put(IMPL_CLASS_KEY, implClassName);
        collectInfo.setData(collectDataMap);
        collectInfoList.add(collectInfo);
        return collectInfoList;
    }

}
