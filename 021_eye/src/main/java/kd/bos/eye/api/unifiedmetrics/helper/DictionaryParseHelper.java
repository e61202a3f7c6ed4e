/*
 * Loads JSON resources through the context class loader and keeps the parsed graph dictionary in a
 * static field after the first read. getUnitEntity searches its units array by name and binds the
 * match. PromJsonParseHelper reuses readJson for its own file.
 */
package kd.bos.eye.api.unifiedmetrics.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.eye.api.unifiedmetrics.entity.UnitEntity;
import kd.bos.exception.KDException;
import kd.bos.exception.BosErrorCode;

import org.apache.commons.io.IOUtils;

/**
 * Reads the graph dictionary (classpath unifiedmetrics/graphDictionary.json): the units and their
 * conversions, the value types and the chart types that the console offers.
 */
public class DictionaryParseHelper {

    public static final String DICTIONARY_PATH = "unifiedmetrics/graphDictionary.json";

    private static volatile JSONObject dictionary;

    public static JSONObject getDictionary() {
        // The resource is read only on first use and never again, so a changed file takes effect
        // only after a restart.
        if (dictionary == null) {
            dictionary = readJson(DICTIONARY_PATH);
        }
        return dictionary;
    }

    /**
     * The unit of the given name.
     */
    public static UnitEntity getUnitEntity(String name) {
        JSONArray units = getDictionary().getJSONArray("units");
        for (int i = 0; units != null && i < units.size(); i++) {
            JSONObject unit = units.getJSONObject(i);
            if (unit.getString("name").equals(name)) {
                return unit.toJavaObject(UnitEntity.class);
            }
        }
        // An unknown name, or an absent units array, ends here with a KDException rather than a
        // null.
        throw new KDException(BosErrorCode.bOS, "Unknown unit: " + name);
    }

    public static JSONObject readJson(String path) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            // A missing resource and an I/O failure both surface as KDException, and the I/O case
            // keeps its cause. The stream is closed either way.
            if (in == null) {
                throw new KDException(BosErrorCode.bOS, "Missing resource: " + path);
            }
            return JSONObject.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.bOS, "Read " + path + " error: " + e.getMessage());
        }
    }
}
