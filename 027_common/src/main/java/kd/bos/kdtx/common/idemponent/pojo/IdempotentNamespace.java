/*
 * Identifies an idempotency isolation scope by tenant and account, and carries a mutable set of
 * database route names for that scope. Equality and hashing use only tenant and account, so two
 * instances that differ only in their routes are equal and collapse into one hash-set or map
 * entry.
 */
package kd.bos.kdtx.common.idemponent.pojo;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * <p>
 * 幂等隔离域
 * </p>
 *
 */
public class IdempotentNamespace {

    private String              tenantId;
    private String              accountId;
    private Set<String>         dbRoutes;

    public IdempotentNamespace(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.dbRoutes  = new HashSet<>();
    }

    public String getTenantId() {
        return tenantId;
    }

    /**
     * Returns the field itself, so callers add routes to this instance's set directly.
     */
    public Set<String> getDbRoutes() {
        return dbRoutes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IdempotentNamespace that = (IdempotentNamespace) o;
        return Objects.equals(tenantId, that.tenantId) && Objects.equals(accountId, that.accountId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenantId, accountId);
    }
}
