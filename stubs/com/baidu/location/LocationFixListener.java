/* Stand-in for the location SDK: receives each fix that LocationClient hands on. */
package com.baidu.location;

/**
 * Callback with one method, called once for each location fix passed on.
 */
public interface LocationFixListener {
	void onReceiveLocation(LocationFix location);
}
