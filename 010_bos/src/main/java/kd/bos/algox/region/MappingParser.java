/*
 * Turns the region mapping config text into a Mapping by binding JSON with Jackson: an object with
 * nameMapping and regionMapping arrays whose items carry name and clusterRegion. Blank text gives
 * null rather than an empty Mapping, and malformed JSON surfaces as a KDException with the JSON
 * parsing code.
 */
package kd.bos.algox.region;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

class MappingParser {
    /**
     * One ObjectMapper is reused across all parse calls instead of being built per call.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    public Mapping parse(String text) throws KDException {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        try {
            // Example input {"nameMapping":[{"name":"jobA","clusterRegion":"r1"}]} yields a
            // Mapping whose regionMapping stays null; a property Jackson cannot bind fails the
            // read under its default settings.
            return mapper.readValue(text, new TypeReference<Mapping>() {
            });
        } catch (JsonProcessingException e) {
            throw new KDException(
                    BosErrorCode.jSONParsing,
                    "Parse AlgoX region mapping config error. " + e.getMessage(),
                    e
            );
        }
    }

    /**
     * No-arg constructors and setters let Jackson create and fill these classes during parse.
     */
    public static class Mapping {
        private List<MappingItem> nameMapping;
        private List<MappingItem> regionMapping;

        public Mapping() {

        }

        public Mapping(List<MappingItem> nameMapping, List<MappingItem> regionMapping) {
            this.nameMapping = nameMapping;
            this.regionMapping = regionMapping;
        }

        public List<MappingItem> getNameMapping() {
            return nameMapping;
        }

        public void setNameMapping(List<MappingItem> nameMapping) {
            this.nameMapping = nameMapping;
        }

        public List<MappingItem> getRegionMapping() {
            return regionMapping;
        }

        public void setRegionMapping(List<MappingItem> regionMapping) {
            this.regionMapping = regionMapping;
        }
    }

    /**
     * One config entry pairing a job name, or a job region when listed under regionMapping, with
     * its cluster region.
     */
    public static class MappingItem {
        private String name;
        private String clusterRegion;

        public MappingItem() {

        }

        public MappingItem(String name, String clusterRegion) {
            this.name = name;
            this.clusterRegion = clusterRegion;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getClusterRegion() {
            return clusterRegion;
        }

        public void setClusterRegion(String clusterRegion) {
            this.clusterRegion = clusterRegion;
        }
    }
}
