/*
 * Registers four statistic types, opens them all and caps the Sql lists at three entries, then
 * switches statistics on and times nested page flow, service and SQL calls from two threads. Each
 * call is wrapped in push and pop. One service call is left pushed so it shows as running. After a
 * short wait it prints, for each type, the slowest calls, the call counts and the calls still
 * running. It then shows the error for an unknown type and switches statistics off.
 */
import com.allavan.common.statistic.StatisticMessage;
import com.allavan.common.statistic.StatisticTypeManager;
import com.allavan.common.statistic.StatisticTypeModel;
import com.allavan.common.statistic.exception.UnknowStatisticTypeException;
import com.peldelia.ext.common.statistic.PageflowStatisticMessage;
import com.peldelia.ext.common.statistic.ServiceStatisticMessage;
import com.peldelia.ext.common.statistic.StatisticControl2;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * StatisticExample 性能统计示例 类功能描述：像平台一样注册类型、开启统计，并用push/pop包住每次调用。
 * 
 */
public class StatisticExample {

	public static void main(String[] args) throws Exception {
		Map<String, StatisticTypeModel> types = new HashMap<String, StatisticTypeModel>();
		// Each model starts closed, with a queue length of 50, until the open call below.
		for (String name : new String[] { "Bizflow", "Pageflow", "Sql", "Service" }) {
			types.put(name, new StatisticTypeModel());
		}
		StatisticTypeManager manager = StatisticTypeManager.getInstance();
		manager.initTypes(types);
		manager.open();
		// Three calls run six SQL statements, of 10, 30, 20, 5, 5 and 60 ms, so only three fit in
		// the Sql run-time list: the 60, 30 and 20 ms ones.
		manager.setQueueLength("Sql", 3);

		// Calls pushed before this point are not recorded.
		StatisticControl2.openStatistic();

		// This thread pushes and pops on its own, so its pops never close the main thread's
		// messages.
		Thread other = new Thread() {
			public void run() {
				call(new PageflowStatisticMessage("order", "Pageflow", "list"), 10, 30);
			}
		};
		other.start();
		// Two submits and one list should give the Pageflow counts "ordersubmit" 2 and "orderlist"
		// 1.
		call(new PageflowStatisticMessage("order", "Pageflow", "submit"), 20, 5);
		call(new PageflowStatisticMessage("order", "Pageflow", "submit"), 5, 60);
		// The join makes sure the other thread's calls have finished before the results are read.
		other.join();

		// There is no matching pop, so this call stays among the running Service objects.
		StatisticControl2.push(new ServiceStatisticMessage("orderService", "Service", "save"));
		Thread.sleep(200); // 给统计线程一点时间

		for (String type : new String[] { "Pageflow", "Service", "Sql" }) {
			System.out.println("== " + type);
			for (StatisticMessage message : StatisticControl2.getRunTime(type)) {
				System.out.println("run time   " + message.getName() + " " + message.getExecuteTime() + " ms");
			}
			for (StatisticMessage message : StatisticControl2.getRunCount(type)) {
				System.out.println("run count  " + message.getName() + " " + message.getCount());
			}
			for (StatisticMessage message : StatisticControl2.getRunningObjects(type)) {
				System.out.println("running    " + message.getName() + " " + message.getElapsedTime() + " ms");
			}
		}

		// The exception's message ends with the unknown type's name.
		try {
			manager.open("NoSuchType");
		} catch (UnknowStatisticTypeException e) {
			System.out.println("== " + e.getMessage());
		}

		StatisticControl2.closeStatistic();
	}

	/**
	 * A page flow that calls a service, which runs two SQL statements of the given durations.
	 */
	private static void call(PageflowStatisticMessage pageflow, long sql1, long sql2) {
		// Pops take no argument and close the latest message pushed on this thread, so they must
		// come in the reverse order of the pushes.
		StatisticControl2.push(pageflow);
		StatisticControl2.push(new ServiceStatisticMessage("orderService", "Service", "find"));
		sql("select order " + sql1, sql1);
		sql("select item " + sql2, sql2);
		StatisticControl2.pop();
		StatisticControl2.pop();
	}

	private static void sql(String statement, long millis) {
		StatisticControl2.push(new StatisticMessage(statement, "Sql"));
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Setting the interrupt flag again still lets the pop below run, so the push and pop
			// stay paired.
			Thread.currentThread().interrupt();
		}
		StatisticControl2.pop();
	}
}
