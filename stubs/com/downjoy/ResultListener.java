/*
 * Stand-in for the Downjoy channel SDK's role-data callback (see Downjoy).
 */
package com.downjoy;

public interface ResultListener {
	void onResult(Object result);
}
