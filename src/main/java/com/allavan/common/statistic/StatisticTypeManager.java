/*
 * Keeps one process-wide registry of statistic type models keyed by name and switches them on or
 * off, singly or all at once. Four names, Bizflow, Pageflow, Sql and Service, have shortcut checks
 * and are listed first by getAllTypes, with other registered names following in map order. Queue
 * lengths outside 1..1000 are replaced by 50 before being stored. Types are only ever added:
 * initTypes and setTypes merge into the existing map instead of replacing it.
 */
package com.allavan.common.statistic;

import com.allavan.common.statistic.exception.UnknowStatisticTypeException;
import com.peldelia.ext.common.statistic.ExceptionConstant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * StatisticTypeManager 统计管理类 类功能描述：
 * 
 */
public class StatisticTypeManager  {

	/**
	 * ConcurrentHashMap rejects null keys, so isOpen, open or close with a null name throws
	 * NullPointerException, while hasRegistered checks for null first.
	 */
	private ConcurrentHashMap<String, StatisticTypeModel> types = new ConcurrentHashMap<String, StatisticTypeModel>();

	/**
	 * Created when the class loads; the private constructor keeps getInstance the only way to
	 * reach it.
	 */
	private static StatisticTypeManager typeManager = new StatisticTypeManager();

	private StatisticTypeManager() {

	}

	public boolean isEnabledPageFlow() {
		return isOpen("Pageflow");
	}

	public boolean isEnabledBizflow() {
		return isOpen("Bizflow");
	}

	public boolean isEnabledService() {
		return isOpen("Service");
	}

	public boolean isEnabledSQL() {
		return isOpen("Sql");
	}

	/**
	 * An unregistered name reports closed instead of throwing, unlike open(String) and
	 * close(String).
	 */
	public boolean isOpen(String typeName) {
		boolean result = false;
		if (types.containsKey(typeName)) {
			StatisticTypeModel typeModel = types.get(typeName);
			if (typeModel != null) {
				result = typeModel.isOpen();
			}
		}
		return result;
	}

	/**
	 * For example 0 or 1500 become 50 and 200 is kept; the value is applied to every registered
	 * type.
	 */
	public void setQueueLength(int len) {
		if (len <= 0 || len > 1000) {
			len = 50;
		}
		Iterator<String> it = types.keySet().iterator();
		while (it.hasNext()) {
			String name = it.next();
			StatisticTypeModel typeModel = types.get(name);
			typeModel.setQueueLength(len);

		}
	}

	public void setQueueLength(String typeName, int len) {
		if (len <= 0 || len > 1000) {
			len = 50;
		}
		if (types.containsKey(typeName)) {
			types.get(typeName).setQueueLength(len);
		}
	}

	/**
	 * Unregistered types report 0, which callers then use as the trim length.
	 */
	public int getQueueLength(String typeName) {
		if (types.containsKey(typeName)) {
			return types.get(typeName).getQueueLength();
		}
		return 0;
	}

	public boolean hasRegistered(String typeName) {
		boolean result = false;
		if (typeName == null) {
			return false;
		}
		if (types.containsKey(typeName)) {
			result = true;
		}
		return result;
	}

	/**
	 * Counts over getAllTypes, whose fixed names can yield nulls, hence the null check.
	 */
	public int getOpenTypeCount() {
		int result = 0;
		List<StatisticTypeModel> list = getAllTypes();
		for (StatisticTypeModel typeModel : list) {
			if (typeModel != null && typeModel.isOpen()) {
				result++;
			}
		}
		return result;
	}

	/**
	 * The four fixed names are added even when unregistered, giving null entries; the loop skips
	 * them so a registered fixed name appears only once.
	 */
	public List<StatisticTypeModel> getAllTypes() {
		List<StatisticTypeModel> result = new ArrayList<StatisticTypeModel>();
		result.add(types.get("Bizflow"));
		result.add(types.get("Pageflow"));
		result.add(types.get("Sql"));
		result.add(types.get("Service"));
		Iterator<String> it = types.keySet().iterator();
		while (it.hasNext()) {
			String name = it.next();
			if ("Bizflow".equals(name)
					|| "Pageflow".equals(name)
					|| "Sql".equals(name)
					|| "Service".equals(name)) {
				continue;
			} else {
				result.add(types.get(name));
			}
		}
		return result;
	}

	public void open() {
		Iterator<String> it = types.keySet().iterator();
		while (it.hasNext()) {
			String name = it.next();
			StatisticTypeModel typeModel = types.get(name);
			typeModel.open();
		}
	}

	/**
	 * Throws with the type name passed twice as message arguments.
	 */
	public void open(String typeName) throws UnknowStatisticTypeException {
		if (types.containsKey(typeName)) {
			types.get(typeName).open();
		} else {
			throw new UnknowStatisticTypeException(
					ExceptionConstant.UnknowStatisticType_20000000,
					new Object[] { typeName, typeName });
		}
	}

	public void close() {
		Iterator<String> it = types.keySet().iterator();
		while (it.hasNext()) {
			String name = it.next();
			StatisticTypeModel typeModel = types.get(name);
			typeModel.close();
		}
	}

	public void close(String typeName) throws UnknowStatisticTypeException {
		if (types.containsKey(typeName)) {
			types.get(typeName).close();
		} else {
			throw new UnknowStatisticTypeException(
					ExceptionConstant.UnknowStatisticType_20000001, new Object[] {
							typeName, typeName });
		}
	}

	/**
	 * Entries with an existing name are replaced; a null map is ignored.
	 */
	public void initTypes(Map<String, StatisticTypeModel> types) {
		if (types != null) {
			this.types.putAll(types);
		}
	}

	public static StatisticTypeManager getInstance() {
		if (typeManager == null) {
			typeManager = new StatisticTypeManager();
		}
		return typeManager;
	}

	/**
	 * Returns the live map, so caller changes act directly on the registry.
	 */
	public Map<String, StatisticTypeModel> getTypes() {
		return types;
	}

	public void setTypes(Map<String, StatisticTypeModel> types) {
		if (types != null) {
			this.types.putAll(types);
		}
	}

}
