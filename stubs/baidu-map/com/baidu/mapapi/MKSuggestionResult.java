// Stand-in for the map SDK's MKSuggestionResult (only a listener parameter type; never produced).
package com.baidu.mapapi;

public class MKSuggestionResult {
}
