package com.allavan.common.statistic;

/**
 * 
 * StatisticTypeModel 统计类型 类功能描述：一种统计类型的开关与队列长度。
 * 
 */
public class StatisticTypeModel {

	/**
	 * False at first, so a new type records nothing until it is opened.
	 */
	private boolean open; // 是否开启统计

	/**
	 * No range check here; any int is stored.
	 */
	private int queueLength = 50; // 结果队列长度

	public boolean isOpen() {
		return open;
	}

	public void open() {
		open = true;
	}

	public void close() {
		open = false;
	}

	/**
	 * @return the queueLength
	 */
	public int getQueueLength() {
		return queueLength;
	}

	/**
	 * @param queueLength
	 *            the queueLength to set
	 */
	public void setQueueLength(int queueLength) {
		this.queueLength = queueLength;
	}

}
