/*
 * Adds, removes or clears the searchable property metadata of entities in a region's full-text
 * index.
 */
package kd.bos.fulltext;

/**
 * Keeps the full-text index of a region in step with the entities' searchable properties.
 */
public interface FullTextUpdater {

	void addProperty(String entityNumber, MatchProperty[] properties);

	void deleteProperty(String entityNumber, MatchProperty[] properties);

	void deleteAll(String entityNumber);
}
