/*
 * Callback contract with two forms, one passing text and one without arguments.
 */
package com.garsania.paysdk;

/**
 * @description  回调接口
 */
public interface DialogCallback {
	public void doCallback(String text);
	public void doCallback();
}
