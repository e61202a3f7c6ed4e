/*
 * Registers one instance of each built-in aggregator, the plain ones, the conditional ones and the
 * distinct count, into Aggregator's name registry. It runs when either this class or Aggregator is
 * initialized, and each run replaces the entries with new instances under the same lower-cased
 * names.
 */
package kd.bos.algo.util;

public class Aggregators {
    static {
        Aggregators.register();
    }

    public static void register(){
        /*凡是 new 返回的对象都是无状态的可以多个rowset公用一个Aggregator对象*/
        Aggregator.registerAggregator(new  Aggregator_Sum());
        Aggregator.registerAggregator(new  Aggregator_Max());
        Aggregator.registerAggregator(new Aggregator_Min());
        Aggregator.registerAggregator(new Aggregator_Avg());
        Aggregator.registerAggregator(new Aggregator_Count());
        Aggregator.registerAggregator(new Aggregator_First());
        Aggregator.registerAggregator(new Aggregator_Last());
        Aggregator.registerAggregator(new Aggregator_MaxP());
        Aggregator.registerAggregator(new Aggregator_MinP());

        // Conditional variants of the plain aggregators, registered under their own names.
        Aggregator.registerAggregator(new Aggregator_SumIf());
        Aggregator.registerAggregator(new Aggregator_MaxIf());
        Aggregator.registerAggregator(new Aggregator_MinIf());
        Aggregator.registerAggregator(new Aggregator_AvgIf());
        Aggregator.registerAggregator(new Aggregator_CountIf());

        // Distinct count adds up Long partial counts.
        Aggregator.registerAggregator(new Aggregator_CountDistinct());
    }
}
