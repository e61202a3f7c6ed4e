/*
 * Hands out one Elector per name, created on first request; computeIfAbsent keeps that true when
 * threads race, and electors are never removed.
 */
package kd.bos.elect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One leader elector per name on this node.
 */
public class ElectFactory {

    private static final Map<String, Elector> electors = new ConcurrentHashMap<>();

    public static Elector getElector(String name) {
        return electors.computeIfAbsent(name, Elector::new);
    }
}
