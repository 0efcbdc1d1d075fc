/*
 * Keeps menu options in insertion order; the overlay lays rows out top to bottom in that order and
 * sizes its slide-in from size().
 */
package com.elnotra.fullscreenmenu;

import java.util.ArrayList;

public class MenuOptionList
{

	private ArrayList<MenuOption> options;

	public MenuOptionList()
	{
		options = new ArrayList<MenuOption>();
	}

	public void add(MenuOption option)
	{
		options.add(option);
	}

	public ArrayList<MenuOption> getOptions()
	{
		return options;
	}
	
	public int size()
	{
		return options.size();
	}

}
