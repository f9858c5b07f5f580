package com.taobao.fario.service.push.packages;

public class LoginPackage extends MessagePackage {

    public LoginPackage(Integer userId) {
        super.setPackageType(2);
        super.setOpt(3);
        super.setReceiverId(userId);
        super.setSenderId(userId);
        super.setContent("1");
        super.setMsgId(0);
    }

}
