/*
 * Answers handshake probes at POST /health/handShake with an empty 200 response. A HandShakeStatus
 * header gives REFUSE, BUSY or NORMAL based on the node health level and the monitor pause flag,
 * and the caller's code header is echoed back unchanged.
 */
package kd.bos.mservice.rpc.feign.controller;

import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.MserviceStatus;
import kd.bos.mservice.monitor.MserviceStatusManger;
import kd.bos.mservice.rpc.handshake.entity.HandShakeStatus;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class HealthExaminationController {

    @RequestMapping(value="/health/handShake", method= RequestMethod.POST)
    public ResponseEntity<Void> handShake(@RequestHeader("code") String checkCode){
        MserviceStatus mst = MserviceStatusManger.getMserviceStatus();
        int level = mst.getNodeHealthLevel().getLevel();
        HttpHeaders headers = new HttpHeaders();
        // OVERLOAD is checked first, so a level that reaches both thresholds, or a node paused by
        // the monitor, reports REFUSE.
        if (HealthLevel.OVERLOAD.getLevel() <= level || Instance.isPausedServiceByMonitor()) {
             headers.add(HandShakeStatus.class.getSimpleName(), HandShakeStatus.REFUSE.name());
        }else if(HealthLevel.BUSY.getLevel() <= level) {
            //busy 状态，仍然提供服务。
            headers.add(HandShakeStatus.class.getSimpleName(), HandShakeStatus.BUSY.name());
        }else {
            headers.add(HandShakeStatus.class.getSimpleName(), HandShakeStatus.NORMAL.name());
        }
        headers.add("code", checkCode);
        // The HTTP status is always 200, and refusal is signalled only through the header.
        return ResponseEntity.ok().headers(headers).build();
    }

}
