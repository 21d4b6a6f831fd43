package com.allavan.common.statistic.exception;

/**
 * 
 * UnknowStatisticTypeException 未注册的统计类型 类功能描述：
 * 
 */
public class UnknowStatisticTypeException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param code
	 *            the error code, one of ExceptionConstant
	 * @param params
	 *            the unknown type's name first
	 */
	public UnknowStatisticTypeException(String code, Object[] params) {
		// params needs at least one element; code 20000000 and "Nope" give "20000000: unknown
		// statistic type Nope".
		super(code + ": unknown statistic type " + params[0]);
	}

}
