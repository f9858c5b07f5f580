/*
 * Package of type 1, which SenderRunner answers with an urgent-data heartbeat instead of a write.
 */
package com.taobao.fario.service.push.packages;

public class HeartBeatPackage extends MessagePackage {

    public HeartBeatPackage() {
        super.setPackageType(1);
    }
}
