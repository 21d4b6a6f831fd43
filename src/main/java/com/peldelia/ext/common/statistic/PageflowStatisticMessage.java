package com.peldelia.ext.common.statistic;

import com.allavan.common.statistic.StatisticMessage;

/**
 * 
 * PageflowStatisticMessage 页面流统计消息 类功能描述：
 * 
 */
public class PageflowStatisticMessage extends StatisticMessage {

	private static final long serialVersionUID = 1L;

	/**
	 * Run counts group by name plus action: "order" with "submit" is listed as "ordersubmit".
	 */
	private String action; // 页面流的动作

	public PageflowStatisticMessage(String name, String type, String action) {
		super(name, type);
		this.action = action;
	}

	/**
	 * @return the action
	 */
	public String getAction() {
		return action;
	}

	/**
	 * @param action
	 *            the action to set
	 */
	public void setAction(String action) {
		this.action = action;
	}

}
