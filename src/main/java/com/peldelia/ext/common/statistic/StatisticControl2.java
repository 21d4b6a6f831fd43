/*
 * Collects runtime statistics from instrumented code. Callers on any thread queue push and pop
 * markers, and one daemon worker thread drains the queue, matching each pop to a push of the same
 * thread through a per-thread stack. For types switched on in StatisticTypeManager, the worker
 * records the messages still running, per-name call counts and the slowest finished executions in
 * static maps keyed by type, which are written and read through synchronized static methods. The
 * public getters return copied lists. push and pop do nothing until openStatistic runs, and
 * closeStatistic stops the worker and empties every map.
 */
package com.peldelia.ext.common.statistic;

import com.allavan.common.statistic.StatisticMessage;
import com.allavan.common.statistic.StatisticTypeManager;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.common.statistic.impl.StatisticMessageStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class StatisticControl2 {

	/**
	 * Per type, the slowest finished messages, kept in descending execute-time order and capped at
	 * the type's queue length.
	 */
	private static Map<String, List<StatisticMessage>> executionTimeMap = new ConcurrentHashMap<String, List<StatisticMessage>>();
	/**
	 * Per type, a map from message name to the first message stored under that name, whose count
	 * grows on each later push of that name.
	 */
	private static Map<String, Map<String, StatisticMessage>> executionFrequencyMap = new ConcurrentHashMap<String, Map<String, StatisticMessage>>();
	/**
	 * Per type, messages pushed while their type was open and not yet popped.
	 */
	private static Map<String, List<StatisticMessage>> runningsMap = new ConcurrentHashMap<String, List<StatisticMessage>>();

	/**
	 * openStatistic swaps in a new queue, so each worker drains only the queue it captured when it
	 * was built.
	 */
	private static volatile ConcurrentLinkedQueue<StatisticMessage> statisticMessages = new ConcurrentLinkedQueue<StatisticMessage>();

	private static boolean isStatisticOpen = false;

	private static StatisticThread statisticThread;

	/**
	 * Only stamps and queues the message, leaving all bookkeeping to the worker thread. Each push
	 * should be followed by a pop on the same thread.
	 */
	public static void push(StatisticMessage message) {
		if (isStatisticOpen) {
			message.setThreadId(Thread.currentThread().getId());
			message.setPush(true);
			message.setPop(false);
			message.setBeginTime(System.currentTimeMillis());
			statisticMessages.add(message);
		}
	}

	public static void pop() {

		if (isStatisticOpen) {
			long threadId = Thread.currentThread().getId();
			// The pop marker carries no type or name; the worker finds the pushed message from the
			// thread id alone.
			StatisticMessage popMessage = new StatisticMessage();
			popMessage.setThreadId(threadId);
			popMessage.setPop(true);
			popMessage.setPush(false);
			popMessage.setEndTime(System.currentTimeMillis());
			statisticMessages.add(popMessage);
		}
	}

	static class StatisticThread extends Thread {
		
		private static final Logger logger = TraceLoggerFactory.getLogger(StatisticThread.class);
		
		/**
		 * Only run reads or writes this map, so it is never touched outside the worker thread.
		 */
		private Map<Long, StatisticMessageStack> threadMessageStackes = new HashMap<Long, StatisticMessageStack>();
		// Each worker keeps the queue it was started with, so an old worker still ending neither
		// takes nor clears the messages of the next one.
		private final ConcurrentLinkedQueue<StatisticMessage> messages = statisticMessages;
		volatile boolean exit = false;

		public void exit() {
			exit = true;
		}

		public void run() {

			int missedCount = 0;

			while (exit == false) {
				try {
					StatisticMessage message = messages.poll();
					if (message == null) {

						missedCount++;
						// After 100 empty polls in a row the worker sleeps 5 ms, so an idle queue
						// costs a short spin rather than a blocking wait.
						if (missedCount == 100) {

							missedCount = 0;
							Thread.sleep(5);
						}
						continue;
					}

					if (message.isPop()) {
						StatisticMessageStack stack = threadMessageStackes.get(message.getThreadId());
						if (stack == null) {
							// A pop from a thread that never pushed is dropped.
							continue;
						}

						StatisticMessage pushedMsg = stack.pop();
						if (pushedMsg != null) {
							// The type is checked again when the message is popped, so a type
							// switched off while the message was running still has its stack
							// popped and leaves the running list, but no timing is recorded for it.
							pushedMsg.setEndTime(message.getEndTime());
							statisticEndRunning(pushedMsg);
							boolean isOpen = StatisticTypeManager.getInstance().isOpen(pushedMsg.getType());
							if (isOpen) {
								statisticExecutionTime(pushedMsg);
							}
						}


						continue;
					}

					if (message.isPush()) {
						String type = message.getType();
						StatisticMessageStack stack = threadMessageStackes.get(message.getThreadId());
						if (stack == null) {
							stack = new StatisticMessageStack();
							threadMessageStackes.put(message.getThreadId(), stack);
						}
						// The push goes on the stack even when its type is switched off, so the
						// thread's next pop still pairs with the right message.
						stack.push(message);

						boolean isOpen = StatisticTypeManager.getInstance().isOpen(type);
						if (isOpen) {
							statisticBeginRunning(type, message);
							statisticExecutionFrequency(message);
						}
					}
				} catch (Throwable e) {
					// A failure on one message is logged and the loop goes on, so the worker keeps
					// running.
					logger.error(Thread.currentThread().getName(), e);
				}
			}

			// Pushes still on the stacks when the worker exits are never recorded.
			threadMessageStackes.clear();
			messages.clear();
		}
	}

	private static synchronized void statisticExecutionTime(StatisticMessage message) {

		String type = message.getType();
		int limitedLength = StatisticTypeManager.getInstance().getQueueLength(type);

		List<StatisticMessage> list = executionTimeMap.get(type);
		if (list == null) {
			list = new ArrayList<StatisticMessage>(limitedLength);
			executionTimeMap.put(type, list);
		}

		// the list is kept sorted by descending execute time
		long executeTime = message.getExecuteTime();
		// Scans from the tail past every entry that is not slower, so a new message lands ahead of
		// entries with an equal time.
		int i = list.size() - 1;
		while (i >= 0 && executeTime >= list.get(i).getExecuteTime()) {
			i--;
		}

		// The scan ended at the tail, so the new message is the fastest; with the list full it
		// would only be trimmed off again. E.g. limit 3, list 50,30,10, new 5: i stays 2 and the
		// method returns.
		if (i == list.size() - 1 && list.size() == limitedLength) {
			return;
		}

		// E.g. limit 3, list 50,30,10, new 20: the scan stops at i=1, the insert gives
		// 50,30,20,10, and the trim below removes 10.
		list.add(i + 1, message);
		while (list.size() > limitedLength) {
			list.remove(list.size() - 1);
		}
	}

	private static synchronized void statisticExecutionFrequency(StatisticMessage message) {

		String type = message.getType();
		

		String name = message.getName();
		

		if (message instanceof PageflowStatisticMessage) {
			// The combined name is written back into the message, so every later reader of this
			// message sees it.
			name = message.getName() + ((PageflowStatisticMessage) message).getAction();
		} else if (message instanceof ServiceStatisticMessage) {
			name = message.getName() + ((ServiceStatisticMessage) message).getMethodName();
		}

		message.setName(name);

		int limitedLength = StatisticTypeManager.getInstance().getQueueLength(type);
		// Room for twenty times the queue length, capped at 20000: queue length 5 gives 100, 2000
		// gives 20000.
		limitedLength = limitedLength * 20;
		limitedLength = limitedLength > 20000 ? 20000 : limitedLength;

		Map<String, StatisticMessage> subMap = executionFrequencyMap.get(type);
		if (subMap == null) {
			subMap = new HashMap<String, StatisticMessage>(limitedLength);
			executionFrequencyMap.put(type, subMap);
		}

		StatisticMessage existedMessage = subMap.get(name);
		if (existedMessage == null) {
			// Once the map is full, new names are not counted at all, so names seen first keep
			// their places.
			if (subMap.size() < limitedLength) {
				subMap.put(name, message);
				message.setCount(1L);
			}
		} else {
			long count = existedMessage.getCount();

			// The count stops at Long.MAX_VALUE instead of wrapping to a negative value.
			if (count != Long.MAX_VALUE) {
				existedMessage.setCount(count + 1);
			}

		}

		// Entries are only added below the current limit, so this holds only when the queue length
		// was lowered after the map filled; the map is rebuilt with the highest counts.
		if (subMap.size() > limitedLength) {
			StatisticMessage[] messages = subMap.values().toArray(new StatisticMessage[subMap.size()]);
			Arrays.sort(messages, new ExecutionFrequencyComparator());
			subMap = new HashMap<String, StatisticMessage>(limitedLength);
			for (int i = 0; i < limitedLength; i++) {
				subMap.put(messages[i].getName(), messages[i]);
			}
			executionFrequencyMap.put(type, subMap);
		}
	}

	private static synchronized void statisticBeginRunning(String type, StatisticMessage message) {
		List<StatisticMessage> runnings = runningsMap.get(type);

		if (runnings == null) {
			runnings = new ArrayList<StatisticMessage>();
			runningsMap.put(type, runnings);
		}

		runnings.add(message);
	}

	private static synchronized void statisticEndRunning(StatisticMessage message) {

		if (message != null) {
			message.setEndTime(message.getEndTime());

			String type = message.getType();
			List<StatisticMessage> runnings = runningsMap.get(type);
			if (runnings != null) {
				// Removes the message from its type's list; nothing changes if the type was closed
				// at push time and the message was never added.
				runnings.remove(message);
			}
		}
	}

	private static synchronized List<StatisticMessage> getExecutionTime(String typeName) {

		// The copy is made under the class lock, so callers can iterate it while the worker keeps
		// writing; the messages themselves are shared.
		List<StatisticMessage> result = new ArrayList<StatisticMessage>();

		List<StatisticMessage> tmp = executionTimeMap.get(typeName);
		if (tmp != null) {

			result.addAll(tmp);
		}

		return result;
	}

	private static synchronized List<StatisticMessage> getExecutionFrequency(String typeName) {

		List<StatisticMessage> result = new ArrayList<StatisticMessage>();

		Map<String, StatisticMessage> subMap = executionFrequencyMap.get(typeName);
		if (subMap == null) {
			return result;
		}


		Collection<StatisticMessage> tmp = subMap.values();
		if (tmp != null) {
			result.addAll(tmp);
		}
		return result;
	}

	private static synchronized List<StatisticMessage> getRunnings(String typeName) {

		List<StatisticMessage> result = new ArrayList<StatisticMessage>();

		List<StatisticMessage> tmp = runningsMap.get(typeName);
		if (tmp != null) {

			result.addAll(tmp);
		}

		return result;
	}

	static class ExecutionFrequencyComparator implements Comparator<StatisticMessage> {
		@Override
		public int compare(StatisticMessage o1, StatisticMessage o2) {
			// Arguments are reversed to give descending counts; Long.compare avoids the overflow a
			// subtraction could hit.
			return Long.compare(o2.getCount(), o1.getCount());
		}
	}



	public static boolean isStatisticOpen() {
		return isStatisticOpen;
	}

	public static List<StatisticMessage> getRunningObjects(String typeName) {
		List<StatisticMessage> result = getRunnings(typeName);

		long currentTime = System.currentTimeMillis();
		for (StatisticMessage message : result) {
			// Written into the shared message objects, e.g. begin 1000 and now 1250 give 250.
			message.setElapsedTime(currentTime - message.getBeginTime());


		}

		return result;
	}

	public static List<StatisticMessage> getRunCount(String typeName) {
		List<StatisticMessage> result = getExecutionFrequency(typeName);

		Collections.sort(result, new ExecutionFrequencyComparator());

		int limitedLength = StatisticTypeManager.getInstance().getQueueLength(typeName);
		int size = result.size();
		// The frequency map can hold twenty times the queue length, so only the queue length of
		// highest counts is returned.
		if (size > limitedLength) {
			List<StatisticMessage> limitedResult = new ArrayList<StatisticMessage>();
			for (int i = 0; i < limitedLength; i++) {
				limitedResult.add(result.get(i));
			}

			result = limitedResult;
		}
		return result;
	}

	public static List<StatisticMessage> getRunTime(String typeName) {
		List<StatisticMessage> result = getExecutionTime(typeName);

		int limitedLength = StatisticTypeManager.getInstance().getQueueLength(typeName);
		int size = result.size();
		// Inserts already cap the list, so this only cuts it when the queue length was lowered
		// since.
		if (size > limitedLength) {
			List<StatisticMessage> limitedResult = new ArrayList<StatisticMessage>();
			for (int i = 0; i < limitedLength; i++) {
				limitedResult.add(result.get(i));
			}

			result = limitedResult;
		}
		return result;
	}

	public static synchronized void openStatistic() {
		if (!isStatisticOpen) {
			// The queue is replaced before the worker is built, because the worker's field
			// initializer captures whichever queue is current.
			statisticMessages = new ConcurrentLinkedQueue<StatisticMessage>();
			isStatisticOpen = true;

			clear();

			statisticThread = new StatisticThread();
			statisticThread.setName("StatisticThread");
			statisticThread.setDaemon(true);
			statisticThread.start();
		}
	}

	public static synchronized void closeStatistic() {
		// Clearing the flag first stops push and pop from queueing; the worker leaves its loop at
		// the next check of its exit flag.
		isStatisticOpen = false;

		if (statisticThread != null) {
			statisticThread.exit();
			statisticThread = null;
		}


		clear();
	}

	public static synchronized void clear() {
		executionTimeMap.clear();
		executionFrequencyMap.clear();
		runningsMap.clear();
	}

	public static synchronized void clear(String typeName) {
		// Removes all three kinds of record for one type only.
		executionTimeMap.remove(typeName);
		executionFrequencyMap.remove(typeName);
		runningsMap.remove(typeName);
	}
}
