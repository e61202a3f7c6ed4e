/*
 * Contract for a searcher that takes one SearcherCondition and returns nothing.
 */
package kd.bos.govern;

public interface StorageExtensionSearcher {
    /**
     * @param condition 查询条件
     */
    void queryByScroll(SearcherCondition condition);
}
