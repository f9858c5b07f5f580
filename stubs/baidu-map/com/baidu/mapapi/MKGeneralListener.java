// Stand-in for the map SDK's general event listener (only passed as null to BMapManager.init).
package com.baidu.mapapi;

public interface MKGeneralListener {
}
