package cn.com.selmetix.filesync.client.model;

/**
 * A key/value pair of a configuration file, and an attribute of a ConfigItem2; key, value and the
 * accessors live in ConfigItem2.
 */
public class ConfigItem extends ConfigItem2 {
	/**
	 * Only passes key and value on; this class adds no state.
	 */
	public ConfigItem(String key, String value) {
		super(key, value);
	}
}
