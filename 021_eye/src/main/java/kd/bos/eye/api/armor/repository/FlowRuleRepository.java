/*
 * Holds flow rules in memory in a concurrent map keyed by the numeric rule id; reads return new
 * list copies whose order follows the map, not insertion.
 */
package kd.bos.eye.api.armor.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.eye.api.armor.vo.FlowRuleVo;

public class FlowRuleRepository implements RuleRepository<FlowRuleVo> {

    private Map<Long, FlowRuleVo> rules = new ConcurrentHashMap<>(32);

    @Override
    public void save(FlowRuleVo rule) {
        rules.put(Long.parseLong(rule.getId()), rule);
    }

    @Override
    public void delete(long fid) {
        rules.remove(fid);
    }

    @Override
    public void update(FlowRuleVo rule) {
        save(rule);
    }

    @Override
    public List<FlowRuleVo> getRules() {
        return new ArrayList<>(rules.values());
    }

    @Override
    public List<FlowRuleVo> saveAll(List<FlowRuleVo> rules) {
        for (FlowRuleVo rule : rules) {
            save(rule);
        }
        // Returns every rule held, not just those passed in; an id that fails parsing stops the
        // loop with the earlier rules already saved.
        return new ArrayList<>(this.rules.values());
    }
}
