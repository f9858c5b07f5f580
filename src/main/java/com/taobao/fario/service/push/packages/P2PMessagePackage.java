/*
 * Builds a type-2 message to one receiver; SenderRunner writes it only when the receiver id is
 * positive and the content is non-empty.
 */
package com.taobao.fario.service.push.packages;

import com.taobao.fario.utils.PushServiceUtils;

public class P2PMessagePackage extends MessagePackage {

    public P2PMessagePackage(Integer recevierId, String content) {
        super.setPackageType(2);
        super.setOpt(PushServiceUtils.Constants.SENDMESSAGE);
        super.setReceiverId(recevierId);
        super.setContent(content);
    }
}
