/*
 * Adds a scene's fixed id, code and name to the count fields of the base; HistorySceneViewHandler
 * builds one entry per scene before the counts are filled.
 */
package kd.bos.eye.api.dtx.entity.reporter;

/**
 * Counts of one scene.
 */
public class SceneViewInfo extends CommonInfo {
    private String id;
    private String code;
    private String name;

    public SceneViewInfo(String id, String code, String name) {
        this.id = id;
        this.code = code;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
