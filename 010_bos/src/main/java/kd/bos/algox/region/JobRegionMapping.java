/*
 * Resolves the cluster region for a job from a JSON config, first by job name and then by job
 * region. Both matchers are rebuilt together in initMatcher, from the system property at
 * construction and again whenever the observed configuration value changes. Blank or unparsable
 * text leaves both matchers empty, so every lookup returns null. One lazily created shared
 * instance is reached through get.
 */
package kd.bos.algox.region;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

public class JobRegionMapping {
    private static final Log log = LogFactory.getLog(JobRegionMapping.class);
    private RegionMatcher jobNameMatcher;
    private RegionMatcher jobRegionMatcher;
    private JobRegionMapping() {
        String defaultMapping = System.getProperty("algox.region.jobMappingClusterRegion");
        initMatcher(defaultMapping);
        // Registers initMatcher as the listener for later changes of the same key, with an empty
        // string as default.
        ConfigurationUtil.observeString(
                "algox.region.jobMappingClusterRegion",
                "",
                this::initMatcher);
    }

    private synchronized void initMatcher(String text) {
        if (text == null || text.isEmpty()) {
            this.jobNameMatcher = new FullMatcher();
            this.jobRegionMatcher = new FullMatcher();
            return;
        }
        MappingParser parser = new MappingParser();
        try {
            MappingParser.Mapping mapping = parser.parse(text);
            if (mapping != null) {
                this.jobNameMatcher = new FullMatcher(mapping.getNameMapping());
                this.jobRegionMatcher = new FullMatcher(mapping.getRegionMapping());
            } else {
                this.jobNameMatcher = new FullMatcher();
                this.jobRegionMatcher = new FullMatcher();
            }
        } catch (Exception exception) {
            log.warn("init job region mapping fail; ex: " + exception.getMessage(), exception);
            this.jobNameMatcher = new FullMatcher();
            this.jobRegionMatcher = new FullMatcher();
        }

    }

    /**
     * Example: with name mapping jobA to r1 and region mapping east to r2, (jobA, east) gives r1,
     * (jobB, east) gives r2 and (jobB, west) gives null.
     */
    public String mappingClusterRegion(String jobName, String jobRegion) {
        String clusterRegion = jobNameMatcher.match(jobName);
        if (clusterRegion != null) {
            return clusterRegion;
        }
        return jobRegionMatcher.match(jobRegion);
    }

    public static JobRegionMapping get() {
        return JobRegionMapping.Holder.JOB_REGION_MAPPING;
    }

    /**
     * The holder class is initialized on the first call to get, so the instance and its config
     * listener are created once and only on demand.
     */
    private static class Holder {
        private static final JobRegionMapping JOB_REGION_MAPPING = new JobRegionMapping();
    }
}
