package com.peldelia.ext.common.statistic;

/**
 * 
 * ExceptionConstant 统计异常码 类功能描述：
 * 
 */
public class ExceptionConstant {

	// 开启未注册的统计类型
	public static final String UnknowStatisticType_20000000 = "20000000";

	// 关闭未注册的统计类型
	public static final String UnknowStatisticType_20000001 = "20000001";

}
