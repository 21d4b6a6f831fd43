/*
 * Holds one timed statistic record: a named, typed entry with begin and end times, a count used
 * for frequency ranking, extra call parameters and a list of child records capped at 30. Push and
 * pop flags plus a thread id let a queue consumer match an end-of-call marker to the record opened
 * earlier on the same thread. Execute time is derived from end minus begin, while elapsed time is
 * written from outside for records still running. As a Comparator, it ranks records by count.
 */
package com.allavan.common.statistic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 
 * StatisticMessage 统计消息基类 类功能描述：
 * 
 */
public class StatisticMessage implements Serializable, Comparator<Object> {

	private static final long serialVersionUID = 2505382429467036135L;

	private String requestID;
	private String name; // 统计对象（action/interface）的名字
	private String type; // 统计对象类型
	private long beginTime;
	private long endTime;

	private long count; // 用于频率统计的数量

	/**
	 * Set by callers, for example now minus beginTime for an entry still running; unlike
	 * getExecuteTime it does not need endTime.
	 */
	private long elapsedTime; // 当前已经执行时间

	private boolean isNotSub; // 是否非子节点

	/**
	 * addSubStatisticMessage does not set this link, so callers wire parent and child separately.
	 */
	private StatisticMessage parent;

	// 作为children相当于一个方法调用的链,它代表页面动作或接口调用过程中所引用到的调用列表。
	private List<StatisticMessage> subStatisticMessage = new ArrayList<StatisticMessage>();

	/**
	 * Upper bound on children kept by addSubStatisticMessage; later children are dropped without
	 * error.
	 */
	private static final int maxSubMessageSize = 30;

	/**
	 * Extra parameters from the params constructors, kept as the same array reference that was
	 * passed in.
	 */
	private Object[] others;

	private String requestIP;
	
	private String userId;

	public String getRequestIP() {
		return requestIP;
	}

	public void setRequestIP(String requestIP) {
		this.requestIP = requestIP;
	}

	public StatisticMessage() {

	}

	public StatisticMessage(String name) {
		this.name = name;
	}

	public StatisticMessage(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public StatisticMessage(String name, String type, String requestID) {
		this.name = name;
		this.type = type;
		this.requestID = requestID;
	}

	public StatisticMessage(String name, String type, String requestID,
			String requestIP) {
		this.name = name;
		this.type = type;
		this.requestID = requestID;
		this.requestIP = requestIP;
	}

	public StatisticMessage(String name, Object[] params) {
		this.name = name;
		this.others = params;
	}

	public StatisticMessage(String name, String type, Object[] params) {
		this.name = name;
		this.type = type;
		this.others = params;
	}

	public StatisticMessage(String name, String type, String requestID,
			Object[] params) {
		this.name = name;
		this.type = type;
		this.requestID = requestID;
		this.others = params;
	}

	/**
	 * @return the requestID
	 */
	public String getRequestID() {
		return requestID;
	}

	/**
	 * @param requestID
	 *            the requestID to set
	 */
	public void setRequestID(String requestID) {
		this.requestID = requestID;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the beginTime
	 */
	public long getBeginTime() {
		return beginTime;
	}

	/**
	 * @param beginTime
	 *            the beginTime to set
	 */
	public void setBeginTime(long beginTime) {
		this.beginTime = beginTime;
	}

	/**
	 * @return the endTime
	 */
	public long getEndTime() {
		return endTime;
	}

	/**
	 * @param endTime
	 *            the endTime to set
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * @return the count
	 */
	public long getCount() {
		return count;
	}

	/**
	 * @param count
	 *            the count to set
	 */
	public void setCount(long count) {
		this.count = count;
	}

	/**
	 * @return the parent
	 */
	public StatisticMessage getParent() {
		return parent;
	}

	/**
	 * @param parent
	 *            the parent to set
	 */
	public void setParent(StatisticMessage parent) {
		this.parent = parent;
	}

	/**
	 * Returns the live list, so additions made directly through it bypass the 30-child cap.
	 */
	public List<StatisticMessage> getSubStatisticMessage() {
		return subStatisticMessage;
	}

	public void setSubStatisticMessage(
			List<StatisticMessage> subStatisticMessage) {
		this.subStatisticMessage = subStatisticMessage;
	}

	/**
	 * Derived on each call, not stored: begin 1000 and end 1250 give 250; before endTime is set
	 * the result is minus beginTime.
	 */
	public long getExecuteTime() {
		return endTime - beginTime;
	}

	/**
	 * @return the others
	 */
	public Object[] getOthers() {
		return others;
	}

	/**
	 * @param others
	 *            the others to set
	 */
	public void setOthers(Object[] others) {
		this.others = others;
	}

	/**
	 * Appends only while fewer than 30 children are held, so the 31st and later are ignored; after
	 * setSubStatisticMessage the cap counts the new list's size.
	 */
	public void addSubStatisticMessage(StatisticMessage message) {
		if (subStatisticMessage.size() < maxSubMessageSize) {
			subStatisticMessage.add(message);
		}
	}

	public boolean isNotSub() {
		return isNotSub;
	}

	public void setNotSub(boolean isNotSub) {
		this.isNotSub = isNotSub;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	/**
	 * Orders by count ascending; equal counts and non-StatisticMessage arguments compare as equal.
	 */
	public int compare(Object arg1, Object arg2) {
		if (arg1 instanceof StatisticMessage
				&& arg2 instanceof StatisticMessage) {
			if (((StatisticMessage) arg1).getCount() > ((StatisticMessage) arg2)
					.getCount()) {
				return 1;
			} else if (((StatisticMessage) arg1).getCount() < ((StatisticMessage) arg2)
					.getCount()) {
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Thread id and the push/pop flags are set by the producer so a queued record can be read as
	 * the start or the end of a call on that thread.
	 */
	private long threadId;

	private boolean push;
	private boolean pop;

	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	public boolean isPush() {
		return push;
	}

	public void setPush(boolean push) {
		this.push = push;
	}

	public boolean isPop() {
		return pop;
	}

	public void setPop(boolean pop) {
		this.pop = pop;
	}

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
