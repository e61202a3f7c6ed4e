/*
 * Keeps degrade rules in a concurrent in-memory map keyed by the rule id parsed as a long; update
 * is the same put as save, so a rule with an existing id replaces the old one.
 */
package kd.bos.eye.api.armor.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.eye.api.armor.vo.DegradeRuleVo;

public class DegradeRuleRepository implements RuleRepository<DegradeRuleVo> {

    private Map<Long, DegradeRuleVo> rules = new ConcurrentHashMap<>(32);

    @Override
    public void save(DegradeRuleVo rule) {
        // A non-numeric id makes Long.parseLong throw NumberFormatException and nothing is stored.
        rules.put(Long.parseLong(rule.getId()), rule);
    }

    @Override
    public void delete(long fid) {
        rules.remove(fid);
    }

    @Override
    public void update(DegradeRuleVo rule) {
        save(rule);
    }

    @Override
    public List<DegradeRuleVo> getRules() {
        return new ArrayList<>(rules.values());
    }

    @Override
    public List<DegradeRuleVo> saveAll(List<DegradeRuleVo> rules) {
        for (DegradeRuleVo rule : rules) {
            save(rule);
        }
        return new ArrayList<>(this.rules.values());
    }
}
