/*
 * Declares start and stop tracking callbacks for an implementing class.
 */
package com.caltelor.assets.util;

public interface MyInterface {
	
	public void startTracking();
	
	public void stopTracking();

}
