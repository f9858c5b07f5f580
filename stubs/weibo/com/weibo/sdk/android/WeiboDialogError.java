// Stand-in for the Weibo SDK's WeiboDialogError (an authorisation dialog failure).
package com.weibo.sdk.android;

public class WeiboDialogError {
}
