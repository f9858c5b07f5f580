// Stand-in for the Tencent open SDK's NetworkUnavailableException.
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
}
