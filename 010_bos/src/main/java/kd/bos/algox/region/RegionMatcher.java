package kd.bos.algox.region;

/**
 * A null return means no match, and JobRegionMapping then falls back to its second matcher.
 */
interface RegionMatcher {
    /**
     * 对输入的参数进行匹配得到指定值
     * @param name 匹配参数
     * @return 匹配值
     */
    String match(String name);
}
