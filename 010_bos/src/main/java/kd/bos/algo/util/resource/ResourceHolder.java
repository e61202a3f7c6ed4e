/*
 * Tracks resources in two lists, the holder's own and those of child operators, and closes each
 * list by a separate call at teardown. Each resource still unclosed is closed with a warning, and
 * realClose is called directly, with an error logged, if references remain.
 */
package kd.bos.algo.util.resource;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * abstract resource holder. it holds resources, and release them when destroyed.
 *
 */
public abstract class ResourceHolder {

    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * List of resources held by this operator
     */
    private ArrayList<Resource> list = new ArrayList<>(2);
    /**
     * Child-operator resources; closeAllResources never touches this list.
     */
    private ArrayList<Resource> subList = new ArrayList<>(2);

    public abstract String getName();

    public void holdResource(Resource resource) {
        this.list.add(resource);
    }

    /**
     * 子算子的资源由子算子释放
     *
     * @param resource
     */
    public void holdSubResource(Resource resource) {
        this.subList.add(resource);
    }

    public void removeResource(Resource resource) {
        this.list.remove(resource);
    }

    public void closeAllSubResources() {
        _closeAllResources(this.subList);
    }


    public void closeAllResources() {
        _closeAllResources(this.list);
    }

    private void _closeAllResources(List<Resource> list) {
        String name;
        for (Resource resource : list) { //close all resources which are not closed manually
            if (!resource.closed()) {
                // close only drops the resource's self-reference, so it really shuts down only
                // when its referrer set ends up empty.
                resource.close();
                name = "Resource " + resource.getClass() + " in " + this.getName() + " not closed normally.";
                logger.warn(name);
                // Other referrers kept it open, so realClose is called directly.
                if (resource.getReferCount() > 0) {
                    resource.realClose();
                    name = "Resource " + resource.getClass() + " in " + this.getName() + " not closed normally, close it automatically!";
                    logger.error(name);
                }
            }
        }
        // Cleared afterwards so a repeated call does nothing.
        list.clear();
    }

}
