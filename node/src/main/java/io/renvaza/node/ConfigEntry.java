/*
 * Holds one named configuration value as a mutable name/value pair; fastjson builds it from server
 * results through the no-argument constructor and setters.
 */
package io.renvaza.node;

public class ConfigEntry {
	private String mName;
	public final String getName() {
		return mName;
	}
	public final void setName(String name) {
		mName = name;
	}
	
	private String mValue;
	public final String getValue() {
		return mValue;
	}
	public final void setValue(String value) {
		mValue = value;
	}
	
	public ConfigEntry() {
	}
	
	public ConfigEntry(String name, String value) {
		mName = name;
		mValue = value;
	}
}
