/*
 * Stores properties as "name,value" strings in a vector and turns the whole object into JSON with
 * Gson and back. setProperty drops every entry with the same name before appending, so a name set
 * this way appears once.
 */
package com.dalrebex.revent.core;

import com.google.gson.Gson;

import java.util.Iterator;
import java.util.Vector;

public class ContentValues {

	Vector<String> propertiesCsvMap = new Vector<String>();
	static Gson gson = new Gson();
	public void clearProperties() {
		propertiesCsvMap.removeAllElements();
		
	}
	
	public String toString() {
		return gson.toJson(this);
	}
	
	public void fromString(String values) throws Exception {
		// Only the list is taken from the parsed object; the static Gson instance is shared by
		// every ContentValues.
		this.propertiesCsvMap = gson.fromJson(values, ContentValues.class).propertiesCsvMap;
	}

	public void removeProperty(String name) throws Exception {
		checkValidPropName(name);
		
		for(int x=0; x<propertiesCsvMap.size(); x++)
		{
			String prop = propertiesCsvMap.get(x);
			// The regex is a character class matching either '*' or ',', so parts[0] is the text
			// before the first of those characters.
			String[] parts = prop.split("[*,*]");
			if (parts[0].equals(name)) {
				propertiesCsvMap.remove(x);
				// Stepping back revisits the element that shifted into the removed slot.
				x--;
			}
			
		}
		
	}

	private void checkValidPropValue(String value) throws Exception {
		
		
	}

	private void checkValidPropName(String name) throws Exception {
		
		
	}

	public void setProperty(String name, String value) throws Exception {
		checkValidPropName(name);
		checkValidPropValue(value);
		for(int x=0; x<propertiesCsvMap.size(); x++)
		{
			String prop = propertiesCsvMap.get(x);
			String[] parts = prop.split("[*,*]");
			if (parts[0].equals(name)) {
				propertiesCsvMap.remove(x);
				x--;
			}
			
		}
		String newprop = name+","+value;
		propertiesCsvMap.add(newprop);
		
	}

	public String getProperty(String name) throws Exception {
		checkValidPropName(name);
		Iterator<String> iterator = propertiesCsvMap.iterator();
		while (iterator.hasNext())
		{
			String prop = iterator.next();
			// At most two parts: the value keeps its own separators, and an empty value is "".
			String[] parts = prop.split("[*,*]", 2);
			if (parts[0].equals(name)) {
				return parts[1];
			}
			
		}
		
		// Returns null when no entry has this name.
		return null;
	}

}
