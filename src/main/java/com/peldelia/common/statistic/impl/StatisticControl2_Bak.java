/*
 * Gathers per-type performance statistics from push and pop calls on instrumented threads.
 * Producers only stamp a message with thread id and time and append it to a shared pending list
 * under a write lock. One daemon worker swaps that list out in batches and replays it, keeping a
 * stack per thread so each pop is paired with the latest push from the same thread. On push of an
 * open type the message joins the running list and the frequency ranking; on pop it leaves the
 * running list and, if its type is open, is inserted into a slowest-first execute-time list.
 * Readers copy the results under the class lock and trim them to the type's queue length, and
 * closeStatistic stops the worker and wipes all state.
 */
package com.peldelia.common.statistic.impl;

import com.allavan.common.statistic.StatisticMessage;
import com.allavan.common.statistic.StatisticTypeManager;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.common.statistic.PageflowStatisticMessage;
import com.peldelia.ext.common.statistic.ServiceStatisticMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 性能统计控制类。
 *
 */
public class StatisticControl2_Bak {
	/**
	 * Per type, messages ordered slowest first, holding at most the type's queue length.
	 */
	private static Map<String, List<StatisticMessage>> executeTimeMap = new ConcurrentHashMap<String, List<StatisticMessage>>();
	/**
	 * Per type, maps a frequency key to the first message seen with it; that message's count is
	 * incremented on repeats.
	 */
	private static Map<String, Map<String, StatisticMessage>> frequencyMap = new ConcurrentHashMap<String, Map<String, StatisticMessage>>();
	/**
	 * Per type, messages pushed and not yet popped.
	 */
	private static Map<String, List<StatisticMessage>> runningsMap = new ConcurrentHashMap<String, List<StatisticMessage>>();
	/**
	 * Pending events; the worker swaps in a new list instead of clearing this one, so producers
	 * never append to a batch being processed.
	 */
	private static List<StatisticMessage> willBeStatedMessages = new ArrayList<StatisticMessage>();

	/**
	 * Per type, the keys of frequencyMap ordered by count, highest first.
	 */
	private static Map<String, List<String>> frequencySortedKeys = new HashMap<String, List<String>>();
	/**
	 * Per-thread stacks used by the worker; closeStatistic clears them only after the worker has
	 * been joined.
	 */
	private static final Map<Long, StatisticMessageStack> threadStackes = new HashMap<Long, StatisticMessageStack>();

	/**
	 * Fair lock of which only the write side is used, as a mutex for appending to and swapping the
	 * pending list.
	 */
	private static final ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock(true);

	private static boolean isStatisticOpen = false;
	private static StatisticThread statisticThread;

	static final class StatisticThread extends Thread {
		private static final Logger logger = TraceLoggerFactory.getLogger(StatisticThread.class);

		volatile boolean exit = false;

		public void exit() {
			exit = true;
		}

		public void run() {
			while (!exit) {
				try {
					// The size check runs outside the lock, so a batch can still turn out empty,
					// which just loops again.
					if (willBeStatedMessages.size() == 0) {
						Thread.sleep(100);
					}
					LOCK.writeLock().lock();
					List<StatisticMessage> messages;
					try {
						// After the unlock the old list belongs only to the worker, so processing
						// does not block producers.
						messages = willBeStatedMessages;
						willBeStatedMessages = new ArrayList<StatisticMessage>();
					} finally {
						LOCK.writeLock().unlock();
					}

					for (StatisticMessage message : messages) {
						// A failure on one message is logged and the rest of the batch carries on.
						try {
							// The pop copies its end time onto the pushed message: a push at 1000
							// and a pop at 1250 give an execute time of 250.
							if (message.isPop()) {
								StatisticMessageStack stack = threadStackes.get(message.getThreadId());
								// A pop with no matching push, for example one whose push came
								// before statistics were last opened, is discarded here.
								if (stack == null || stack.peek() == null) {
									continue;
								} else {
									StatisticMessage popMsg = stack.pop();
									if (popMsg != null) {
										popMsg.setEndTime(message.getEndTime());
									}
									removeRunning(popMsg);
									// The entry is always popped and leaves the running list, but
									// its time is recorded only while its type is open.
									boolean isOpen = StatisticTypeManager.getInstance().isOpen(popMsg.getType());
									// 类型无效
									if (!isOpen) {
										continue;
									}
									statisticExecuteTimeCount(popMsg);
								}
							} else if (message.isPush()) {
								// The push is stacked even for a closed type, so a later pop on
								// this thread still pairs with the right push.
								String type = message.getType();
								StatisticMessageStack stack = threadStackes.get(message.getThreadId());
								if (stack == null) {
									stack = new StatisticMessageStack();
									threadStackes.put(message.getThreadId(), stack);
								}
								stack.push(message);
								boolean isOpen = StatisticTypeManager.getInstance().isOpen(type);
								// 类型无效
								if (!isOpen) {
									continue;
								}
								addRunning(type, message);
								statisticFrequencyCount(message);
							} else {
								throw new IllegalArgumentException("why do this switch. not pop,not push.");
							}
						} catch (Throwable e) {
							logger.error(e);
						}

					}
				} catch (Throwable e) {
					// Keeps the worker looping after any failure, including an interrupted sleep.
					logger.error(e);
				}
			}
		}

	}

	/**
	 * Clears data left from an earlier session before the new worker starts.
	 */
	public synchronized static void openStatistic() {
		if (!isStatisticOpen) {
			isStatisticOpen = true;

			clear();
			statisticThread = new StatisticThread();
			statisticThread.setName("StatisticThread");
			statisticThread.setDaemon(true);
			statisticThread.start();
		}
	}

	/**
	 * Waits until the worker stops after its current sleep or batch, so that it no longer shares
	 * the stacks with the next worker.
	 */
	public static void closeStatistic() {
		isStatisticOpen = false;

		if (statisticThread != null) {
			statisticThread.exit();
			try {
				statisticThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			statisticThread = null;
		}
		// Clearing after the join means the stopped worker cannot add data back.
		clear();

		// Leftover pushes are dropped so they cannot pair with pops from the next session.
		threadStackes.clear();
	}

	public synchronized static void clear() {
		clearByExecuteTime();
		clearByFrequency();
		clearRunningObjects();
	}

	public synchronized static void clear(String typeName) {
		clearRunningObjects(typeName);
		clearByFrequency(typeName);
		clearByExecuteTime(typeName);
	}

	/**
	 * The copy holds the same message objects, so their elapsed time is written in place: begun at
	 * 1000 and read at 1400 gives 400.
	 */
	public synchronized static List<StatisticMessage> getRunningObjects(String typeName) {
		List<StatisticMessage> result = new ArrayList<StatisticMessage>();
		long currentTime = System.currentTimeMillis();
		List<StatisticMessage> tmp = runningsMap.get(typeName);
		if (tmp != null) {
			result.addAll(tmp);
		}

		for (StatisticMessage message : result) {
			message.setElapsedTime(currentTime - message.getBeginTime());
		}
		return result;
	}

	/**
	 * Keys come highest count first; an unregistered type has queue length 0, which trims any
	 * result to an empty list.
	 */
	public synchronized static List<StatisticMessage> getRunCount(String typeName) {
		List<StatisticMessage> result = new ArrayList<StatisticMessage>();
		int queueLength = StatisticTypeManager.getInstance().getQueueLength(typeName);
		List<String> sortedKeys = frequencySortedKeys.get(typeName);
		if (sortedKeys == null) {
			return result;
		}

		Map<String, StatisticMessage> messages = frequencyMap.get(typeName);

		if (messages != null) {
			for (String key : sortedKeys) {
				result.add(messages.get(key));
			}
		}

		int size = result.size();

		if (size > queueLength) {
			result = result.subList(0, queueLength);
		}
		return result;
	}

	/**
	 * The stored list is already slowest first, so trimming keeps the longest runs.
	 */
	public synchronized static List<StatisticMessage> getRunTime(String typeName) {
		List<StatisticMessage> result = new ArrayList<StatisticMessage>();
		List<StatisticMessage> tmp = executeTimeMap.get(typeName);
		if (tmp != null) {
			result.addAll(tmp);
		}

		int queueLength = StatisticTypeManager.getInstance().getQueueLength(typeName);
		int size = result.size();
		if (size > queueLength) {
			result = result.subList(0, queueLength);
		}
		return result;
	}

	/**
	 * 当pageflow/service/pageflow划分的sql调用过程中对其进行push调用。
	 * 
	 * @param message
	 */
	public static void push(StatisticMessage message) {
		// When statistics are closed nothing is recorded; otherwise the caller's own message
		// object gets the thread id, flags and begin time.
		if (isStatisticOpen) {
			message.setThreadId(Thread.currentThread().getId());
			message.setPush(true);
			message.setPop(false);
			message.setBeginTime(System.currentTimeMillis());
			LOCK.writeLock().lock();
			try {
				willBeStatedMessages.add(message);
			} finally {
				LOCK.writeLock().unlock();
			}
		}
	}

	/**
	 * 当pageflow/service/pageflow划分的sql调用结束后对其进行pop调用.
	 */
	public static void pop() {
		if (isStatisticOpen) {
			long threadId = Thread.currentThread().getId();
			// A pop carries only the thread id and end time; the worker finds the pushed message
			// on that thread's stack.
			StatisticMessage popMessage = new StatisticMessage();
			popMessage.setThreadId(threadId);
			popMessage.setPop(true);
			popMessage.setPush(false);
			popMessage.setEndTime(System.currentTimeMillis());
			LOCK.writeLock().lock();
			try {
				willBeStatedMessages.add(popMessage);
			} finally {
				LOCK.writeLock().unlock();
			}
		}

	}

	public synchronized static void clearRunningObjects() {
		runningsMap.clear();
	}

	public synchronized static void clearByFrequency() {
		frequencyMap.clear();
		frequencySortedKeys.clear();
	}

	public synchronized static void clearByExecuteTime() {
		executeTimeMap.clear();
	}

	public synchronized static void clearRunningObjects(String typeName) {
		runningsMap.remove(typeName);
	}

	public synchronized static void clearByFrequency(String typeName) {
		frequencyMap.remove(typeName);
		frequencySortedKeys.remove(typeName);
	}

	public synchronized static void clearByExecuteTime(String typeName) {
		executeTimeMap.remove(typeName);
	}

	public static boolean isStatisticOpen() {
		return isStatisticOpen;
	}

	/**
	 * Changes only the flag; unlike openStatistic and closeStatistic it neither starts nor stops
	 * the worker.
	 */
	public static void setStatisticOpen(boolean isOpen) {
		isStatisticOpen = isOpen;
	}

	/**
	 * 按执行时间从长到短记录消息,超出队列长度的部分被丢弃。
	 * 
	 * @param message
	 */
	private static synchronized void statisticExecuteTimeCount(StatisticMessage message) {
		String type = message.getType();
		int maxLength = StatisticTypeManager.getInstance().getQueueLength(type);

		List<StatisticMessage> list = executeTimeMap.get(type);
		if (list == null) {
			list = new ArrayList<StatisticMessage>(maxLength);
			executeTimeMap.put(type, list);
		}
		long executeTime = message.getExecuteTime();
		int i;
		// Inserts before the first entry with a strictly shorter time, so equal times keep the
		// older first: [300,200] plus 200 gives [300,200,200] before trimming.
		for (i = 0; i < list.size(); i++) {
			if (executeTime > list.get(i).getExecuteTime()) {
				break;
			}
		}
		list.add(i, message);
		while (list.size() > maxLength) {
			list.remove(list.size() - 1);
		}
	}

	private static synchronized void statisticFrequencyCount(StatisticMessage message) {
		String type = message.getType();
		String name = message.getName();
		int maxLength = StatisticTypeManager.getInstance().getQueueLength(type);
		// The name is combined with the action or method name, so different actions or methods
		// under one name are counted apart.
		if (message instanceof PageflowStatisticMessage) {
			name = message.getName() + ((PageflowStatisticMessage) message).getAction();
		} else if (message instanceof ServiceStatisticMessage) {
			name = message.getName() + ((ServiceStatisticMessage) message).getMethodName();
		}

		Map<String, StatisticMessage> typeFrequencies = frequencyMap.get(type);
		if (typeFrequencies == null) {
			typeFrequencies = new HashMap<String, StatisticMessage>(maxLength);
			frequencyMap.put(type, typeFrequencies);
		}

		StatisticMessage savedMessage = typeFrequencies.get(name);
		if (savedMessage == null) {
			// New keys stop being accepted once the map holds 20 times the queue length, 1000 for
			// length 50; existing keys keep counting.
			if (typeFrequencies.size() >= maxLength * 20) {
				return;
			}
			typeFrequencies.put(name, message);
			message.setCount(1);
			savedMessage = message;
		} else {
			long savedCount = savedMessage.getCount();
			// The count stops at Long.MAX_VALUE instead of wrapping to negative.
			if (savedCount != Long.MAX_VALUE) {
				savedMessage.setCount(savedCount + 1);
			}
		}

		if (savedMessage == null) {
			return;
		}

		List<String> sortedKeys = frequencySortedKeys.get(type);
		if (sortedKeys == null) {
			sortedKeys = new LinkedList<String>();
			frequencySortedKeys.put(type, sortedKeys);
		}
		int i;
		// 相等时,新的消息比老的消息排在前面
		for (i = 0; i < sortedKeys.size(); i++) {
			StatisticMessage msg = typeFrequencies.get(sortedKeys.get(i));
			if (savedMessage.getCount() > msg.getCount()) {
				break;
			}
		}

		sortedKeys.add(i, name);
		// A first-seen key has no older copy in the list, so nothing is removed.
		if (savedMessage.getCount() <= 1) {
			return;
		}
		// The older copy had a lower count and so sits at or after i; scanning from the end
		// removes it, turning [a,c,b,c] into [a,c,b].
		for (int j = sortedKeys.size() - 1; j >= i; j--) {
			if (name.equals(sortedKeys.get(j))) {
				sortedKeys.remove(j);
				break;
			}
		}
	}

	/**
	 * Each type's list is created on first use.
	 */
	private static synchronized void addRunning(String type, StatisticMessage message) {
		List<StatisticMessage> runnings = runningsMap.get(type);
		if (runnings == null) {
			runnings = new ArrayList<StatisticMessage>();
			runningsMap.put(type, runnings);
		}
		runnings.add(message);
	}

	/**
	 * List.remove matches with equals, which StatisticMessage itself does not override, so the
	 * popped instance is the one removed.
	 */
	private static synchronized void removeRunning(StatisticMessage message) {
		if (message != null) {
			message.setEndTime(message.getEndTime());
			String type = message.getType();
			List<StatisticMessage> runnings = runningsMap.get(type);
			if (runnings != null) {
				runnings.remove(message);
			}
		}
	}

}
