package com.belvazo.msdk.selfcheck;

/**
 * 
 * 自查任务的接口
 *
 */
public abstract interface SelfCheckTask {

	/**
	 * 执行任务
	 */
	public void perform();
}
