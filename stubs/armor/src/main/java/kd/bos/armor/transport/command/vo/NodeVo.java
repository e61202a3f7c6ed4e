/* Stand-in for the armor build's node statistics vo (the library is not in this tree): sentinel's vo, but a govern GovernPoJo. */
package kd.bos.armor.transport.command.vo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.GovernPoJo;

/**
 * Node statistics of a resource; the govern reporters store it (025_government's ESReporter indexes it as armor link data).
 */
public class NodeVo extends GovernPoJo {

    private String id;
    private String parentId;
    private String resource;
    private Integer threadNum;
    private Long passQps;
    private Long blockQps;
    private Long totalQps;
    private Long averageRt;
    private Long successQps;
    private Long exceptionQps;
    private Long oneMinutePass;
    private Long oneMinuteBlock;
    private Long oneMinuteException;
    private Long oneMinuteTotal;
    private Long timestamp;

    public void setId(String id) {
        this.id = id;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public void setThreadNum(Integer threadNum) {
        this.threadNum = threadNum;
    }

    public void setPassQps(Long passQps) {
        this.passQps = passQps;
    }

    public void setBlockQps(Long blockQps) {
        this.blockQps = blockQps;
    }

    public void setTotalQps(Long totalQps) {
        this.totalQps = totalQps;
    }

    public void setAverageRt(Long averageRt) {
        this.averageRt = averageRt;
    }

    public void setSuccessQps(Long successQps) {
        this.successQps = successQps;
    }

    public void setExceptionQps(Long exceptionQps) {
        this.exceptionQps = exceptionQps;
    }

    public void setOneMinutePass(Long oneMinutePass) {
        this.oneMinutePass = oneMinutePass;
    }

    public void setOneMinuteBlock(Long oneMinuteBlock) {
        this.oneMinuteBlock = oneMinuteBlock;
    }

    public void setOneMinuteException(Long oneMinuteException) {
        this.oneMinuteException = oneMinuteException;
    }

    public void setOneMinuteTotal(Long oneMinuteTotal) {
        this.oneMinuteTotal = oneMinuteTotal;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Sentinel's NodeVo has getters and builds itself from a node, while this stub has only
     * setters, so data2map is the one place its values are read, with null for any field never
     * set.
     */
    @Override
    public Map<String, Object> data2map() {
        Map<String, Object> map = new HashMap<>(16);
        map.put("id", id);
        map.put("parentId", parentId);
        map.put("resource", resource);
        map.put("threadNum", threadNum);
        map.put("passQps", passQps);
        map.put("blockQps", blockQps);
        map.put("totalQps", totalQps);
        map.put("averageRt", averageRt);
        map.put("successQps", successQps);
        map.put("exceptionQps", exceptionQps);
        map.put("oneMinutePass", oneMinutePass);
        map.put("oneMinuteBlock", oneMinuteBlock);
        map.put("oneMinuteException", oneMinuteException);
        map.put("oneMinuteTotal", oneMinuteTotal);
        map.put("timestamp", timestamp);
        return map;
    }
}
