/*
 * Package of type 0; SenderRunner ends its loop when it takes one.
 */
package com.taobao.fario.service.push.packages;

public class PoisonPackage extends MessagePackage {

    public PoisonPackage() {
        super.setPackageType(0);
    }
}
