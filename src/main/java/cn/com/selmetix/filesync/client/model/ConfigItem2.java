/*
 * Holds one configuration key, its string value and a map of named attributes, each stored as a
 * ConfigItem under its own name. Reading an absent attribute gives an empty string, never null,
 * and the one-argument constructor leaves the value as an empty string.
 */
package cn.com.selmetix.filesync.client.model;

import java.util.HashMap;

public class ConfigItem2 {
	public ConfigItem2(String key) {
		this.key = key;
	}
	public ConfigItem2(String key, String value) {
		this.key = key;
		this.value = value;
	}
	private String key = "";
	private String value = "";
	private HashMap<String, ConfigItem> atributeMap = new HashMap<String, ConfigItem>();
	public String getKey() {
		return key;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getAtributeValue(String key){
		if (this.atributeMap.containsKey(key)){
			return this.atributeMap.get(key).getValue();
		}
		return "";
	}
	
	public void setAtributeValue(String key,String value){
		this.atributeMap.put(key,new ConfigItem(key,value));
	}
	public HashMap<String, ConfigItem> getAtributeMap() {
		return atributeMap;
	}
}
