/*
 * Declares the file service's tunable settings as typed keys with defaults: PDF and Excel
 * watermark switches, preview size limits and Excel preview options. Each ConfigItem reads its key
 * through ConfigurationUtil and falls back to its default.
 */
package kd.bos.fileservice.config;

import kd.bos.util.ConfigurationUtil;

public class FileServiceConfig {
    /**
     * The byte limits below default to 100*1024*1024 = 104857600 bytes. PREVIEW_SIZE_LIMIT
     * defaults to 0.
     */
    public final static ConfigItem<Boolean> WATERMARK_OPT_PDF_ENABLE = new ConfigItem<Boolean>("fileservice.watermark.opt.pdf.enable",true,"PDF加水印优化");
    public final static ConfigItem<Boolean> WATERMARK_OPT_PDF_PLAIN = new ConfigItem<Boolean>("fileservice.watermark.opt.pdf.plain",false,"true : plain random access file, false: mapped");
    public final static ConfigItem<Boolean> PREVIEW_SIZE_LIMIT_ENABLE = new ConfigItem<Boolean>("fileservice.preview.limit.enable",false,"Enable preview size limit");
    public final static ConfigItem<Long> PREVIEW_SIZE_LIMIT = new ConfigItem<Long>("preview.size.limit",0L,"Preview size limit");
    public final static ConfigItem<Long> PREVIEW_SIZE_LIMIT_MAX = new ConfigItem<Long>("preview.size.limit.max",100*1024*1024L,"Preview size limit max");
    public final static ConfigItem<Long> PREVIEW_SIZE_LIMIT_4_EXCEL = new ConfigItem<Long>("fileservice.preview.excel.limit.size",100*1024*1024L,"Preview size limit to excel file");
    public final static ConfigItem<Boolean> PREVIEW_TRANS_EXCEL_ENABLE = new ConfigItem<Boolean>("fileservice.preview.trans.excel.enable",true,"Enable preview of excel trans content");
    public final static ConfigItem<Boolean> PREVIEW_WATERMARK_EXCEL_ENABLE = new ConfigItem<Boolean>("fileservice.preview.watermark.excel.enable",true,"Enable preview of excel watermarking");

    /**
     * T must match the getter that is called. The getters cast defaultValue, so for example getInt
     * on a ConfigItem<Long> throws ClassCastException.
     */
    public static class ConfigItem<T> {
        private final String key;
        private final T defaultValue;
        private final String description;
        public ConfigItem(String key, T defaultValue, String description) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.description = description;
        }
        public int getInt() {
            return ConfigurationUtil.getInteger(key, (Integer) defaultValue);
        }
        public long getLong() {
            return ConfigurationUtil.getLong(key, (Long) defaultValue);
        }
        /**
         * Returns the default held in code without consulting configuration.
         */
        public T getDefault() {
            return defaultValue;
        }

        public String getString() {
            return ConfigurationUtil.getString(key, (String)defaultValue);
        }
        public boolean getBoolean(){
            return ConfigurationUtil.getBoolean(key, (Boolean)defaultValue);
        }
        @Override
        public String toString() {
            // Shows the default, not the value currently configured. Example:
            // [preview.size.limit=0,Preview size limit].
            return String.format("[%s=%s,%s]",key,defaultValue,description);
        }
        public String getKey() {
            return key;
        }
    }
}
