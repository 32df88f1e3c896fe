/*
 * Holds one result row twice, by column name and by column index. Index 0 and the key "queryrowid"
 * carry the row number, as makeDataView fills them.
 */
package cn.evbevia.sql;

import java.util.LinkedHashMap;

/**
 * 值对象
 * 
 */
public class RecordBean{

	// 数据对象，内容为Map<String,String>
	private LinkedHashMap<String, String> sKeyMap = new LinkedHashMap<String, String>();
	private LinkedHashMap<Integer, String> iKeyMap = new LinkedHashMap<Integer, String>();

	public RecordBean() {
	}

	public void setValue(String key, String value) {
		// Removing before putting moves a re-set key to the end of the insertion order.
		sKeyMap.remove(key);
		sKeyMap.put(key, value);
	}

	public String getValue(String key) {
		String value = sKeyMap.get(key);
		if (value == null) {
			// Falls back to the upper-case name, so getValue("name") finds a column stored as
			// "NAME".
			value = sKeyMap.get(key.toUpperCase());
		}
		return value;
	}

	public void setValue(Integer key, String value) {
		iKeyMap.remove(key);
		iKeyMap.put(key, value);
	}

	public String getValue(Integer key) {
		return iKeyMap.get(key);
	}
	
	/**
	 * Counts index keys, including slot 0, so a 3-column row from makeDataView gives 4.
	 */
	public int size() {
		return iKeyMap.size();
	}
	
	public String[] fieldNames(){
		Object[] oKeys= sKeyMap.keySet().toArray();
		String[] fields = new String[oKeys.length];
		for(int i=0;i<oKeys.length;i++){
			fields[i] = (String)oKeys[i];
		}
		return fields;
	}
}
