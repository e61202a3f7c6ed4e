/*
 * Hands out one shared rule repository per type, created lazily on first request: "flow" gives a
 * FlowRuleRepository and "degrade" a DegradeRuleRepository.
 */
package kd.bos.eye.api.armor.repository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RepositoryFactory {

    private static final RepositoryFactory INSTANCE = new RepositoryFactory();
    private static Map<String, RuleRepository> repositoryPool;

    static {
        repositoryPool = new ConcurrentHashMap<>(4);
    }

    private RepositoryFactory() {
    }

    public RuleRepository getOrCreateRepository(String type) {

        RuleRepository ruleRepository = repositoryPool.get(type);
        if (ruleRepository == null) {
            synchronized (repositoryPool) {
                // The second lookup under the lock keeps two racing callers from each creating and
                // publishing a different repository for the same type.
                ruleRepository = repositoryPool.get(type);
                if (ruleRepository == null) {
                    if (type.equals("flow")) {
                        ruleRepository = new FlowRuleRepository();
                    } else if (type.equals("degrade")) {
                        ruleRepository = new DegradeRuleRepository();
                    } else {
                        // Any other type throws and nothing is cached, so a later call with that
                        // type throws again.
                        throw new RuntimeException("Type not supported");
                    }
                    repositoryPool.put(type, ruleRepository);
                }
            }
        }
        return ruleRepository;

    }

    public static RepositoryFactory getInstance() {
        return INSTANCE;
    }
}
