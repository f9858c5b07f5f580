/*
 * Callback that receives the location LocationRequester settles on.
 */
package com.taobao.fario.connection.action;

import com.taobao.fario.location.LocationInfo;

public interface LocationRunnable {

	public void setLocationInfo(LocationInfo locationInfo);

}
