// Stand-in for the Tencent open SDK's UiError (a login failure).
package com.tencent.tauth;

public class UiError {
}
