/*
 * Holds an option's label, shown in the menu, and the value sent back when it is picked.
 */
package com.elnotra.fullscreenmenu;

public class MenuOption
{
	private String label;
	private String value;

	public MenuOption(String label, String value)
	{
		this.label = label;
		this.value = value;
	}

	public String getLabel()
	{
		return label;
	}

	public String getValue()
	{
		return value;
	}
	
}
