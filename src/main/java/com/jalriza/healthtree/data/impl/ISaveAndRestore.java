package com.jalriza.healthtree.data.impl;

/**
 * Hooks for saving and restoring an object's own state, modelled on Activity's instance-state
 * callbacks.
 */
public interface ISaveAndRestore {
	
	/**
	 * 形如Activity的onSaveInstanceState
	 */
	public void onSaveState();
	
	/**
	 * 形如Activity的onRestoreInstanceState
	 */
	public void onRestoreState();
}
