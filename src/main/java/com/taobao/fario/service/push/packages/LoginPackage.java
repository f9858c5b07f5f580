/*
 * Builds the login package queued after each new connection: type 2, the user as both sender and
 * receiver, and message id 0, so SenderRunner broadcasts no result for it.
 */
package com.taobao.fario.service.push.packages;

import com.taobao.fario.utils.PushServiceUtils;

public class LoginPackage extends MessagePackage {

    public LoginPackage(Integer userId) {
        super.setPackageType(2);
        super.setOpt(PushServiceUtils.Constants.LOGIN);
        super.setReceiverId(userId);
        super.setSenderId(userId);
        super.setContent("1");
        super.setMsgId(0);
    }

}
