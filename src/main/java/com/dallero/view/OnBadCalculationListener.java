/*
 * A callback interface with one method that receives an int.
 */
package com.dallero.view;

public interface OnBadCalculationListener {
	void badCalculation(int i);
}
