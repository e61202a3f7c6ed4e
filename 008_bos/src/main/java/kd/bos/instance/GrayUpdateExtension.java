/*
 * Lets a pluggable extension rewrite gray-update strategy keys and the current application group
 * before they are used; the default returns both values unchanged.
 */
package kd.bos.instance;

import kd.bos.extension.ExtensionFactory;

public interface GrayUpdateExtension {
    static ExtensionFactory<GrayUpdateExtension> extensionFactory = ExtensionFactory.getExtensionFacotry(GrayUpdateExtension.class);
    static GrayUpdateExtension defaultExtendsion = new GrayUpdateExtension() {

        @Override
        public String preHandleGrayStrategy(String key) {
            return key;
        }

        @Override
        public String preHandleCurAppGroup(String curAppGroup) {
            return curAppGroup;
        }
    };

    /**
     * The type comes from the grayupdate.extension.type property, default "std"; if the factory
     * has no extension of that type, the pass-through default is used.
     */
    static GrayUpdateExtension getExtension() {
        String type = System.getProperty("grayupdate.extension.type", "std");
        if (extensionFactory.existsExtension(type))
            return extensionFactory.getExtension(type);
        else
            return defaultExtendsion;
    }

    String preHandleGrayStrategy(String key);

    String preHandleCurAppGroup(String curAppGroup);

}
