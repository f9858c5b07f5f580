package com.taobao.fario.service.push.packages;

public class P2PMessagePackage extends MessagePackage {

    public P2PMessagePackage(Integer recevierId, String content) {
        super.setPackageType(2);
        super.setOpt(4);
        super.setReceiverId(recevierId);
        super.setContent(content);
    }
}
