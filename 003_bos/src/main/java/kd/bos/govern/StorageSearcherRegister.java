/*
 * Holds one searcher; a null registration is ignored, and queryByScroll does nothing until a
 * searcher is set.
 */
package kd.bos.govern;

public class StorageSearcherRegister {

    private static StorageExtensionSearcher searcher;

    public static void setEsImpl(StorageExtensionSearcher searcher) {
        if (searcher == null) {
            return;
        }
        StorageSearcherRegister.searcher = searcher;
    }

    public static void queryByScroll(SearcherCondition condition) {
        if (searcher == null) {
            return;
        }
        searcher.queryByScroll(condition);
    }
}
