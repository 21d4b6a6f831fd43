package com.peldelia.ext.common.statistic;

import com.allavan.common.statistic.StatisticMessage;

/**
 * 
 * ServiceStatisticMessage 服务统计消息 类功能描述：
 * 
 */
public class ServiceStatisticMessage extends StatisticMessage {

	private static final long serialVersionUID = 1L;

	/**
	 * Run counts group by name plus method: "orderService" with "save" is listed as
	 * "orderServicesave".
	 */
	private String methodName; // 服务的方法名

	public ServiceStatisticMessage(String name, String type, String methodName) {
		super(name, type);
		this.methodName = methodName;
	}

	/**
	 * @return the methodName
	 */
	public String getMethodName() {
		return methodName;
	}

	/**
	 * @param methodName
	 *            the methodName to set
	 */
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

}
