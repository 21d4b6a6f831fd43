package com.peldelia.common.statistic.impl;

import com.allavan.common.statistic.StatisticMessage;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 
 * StatisticMessageStack 一个线程已push的统计消息栈 类功能描述：
 * 
 */
public class StatisticMessageStack {

	/**
	 * The head is the latest push. ArrayDeque refuses null, so push(null) throws. There is no
	 * locking, so use one stack per thread.
	 */
	private Deque<StatisticMessage> messages = new ArrayDeque<StatisticMessage>();

	public void push(StatisticMessage message) {
		messages.push(message);
	}

	/**
	 * @return the latest pushed message, or null if the stack is empty
	 */
	public StatisticMessage pop() {
		return messages.pollFirst();
	}

	/**
	 * @return the latest pushed message, or null if the stack is empty
	 */
	public StatisticMessage peek() {
		return messages.peekFirst();
	}

}
