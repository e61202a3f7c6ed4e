/*
 * Receives one file path with the tenant and account it was checked against.
 */
package kd.bos.fileservice.permission;

/**
 * Records a file path found outside the current tenant/account prefix.
 */
public interface IllegalPathStorage {
    void write(String path, String tenantId, String accountId);
}
