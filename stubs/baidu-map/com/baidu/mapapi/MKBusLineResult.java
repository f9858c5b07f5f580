// Stand-in for the map SDK's MKBusLineResult (only a listener parameter type; never produced).
package com.baidu.mapapi;

public class MKBusLineResult {
}
