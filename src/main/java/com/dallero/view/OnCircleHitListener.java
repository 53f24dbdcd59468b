/*
 * Three no-argument callbacks: hit, hitCenter and release.
 */
package com.dallero.view;

public interface OnCircleHitListener {

	void hit();

	void hitCenter();
	
	void release();
}
