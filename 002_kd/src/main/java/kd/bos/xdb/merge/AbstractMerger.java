/*
 * Base for merge steps, holding the input merge set and the select features that subclass merge
 * logic reads.
 */
package kd.bos.xdb.merge;

import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.MergeSet;

public abstract class AbstractMerger<T extends MergeSet> implements Merger{

    protected T ms;

    protected SelectFeature sf;

    public AbstractMerger(T ms,SelectFeature sf){
        this.ms = ms;
        this.sf = sf;
    }

}
