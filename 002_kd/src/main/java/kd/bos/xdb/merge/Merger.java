/*
 * Contract for one merge step that turns its input into a new MergeSet and reports into the span.
 */
package kd.bos.xdb.merge;

import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.xpm.metrics.action.merge.MergeFeatureSpan;

public interface Merger {

    MergeSet merge(MergeFeatureSpan mspan);

}
