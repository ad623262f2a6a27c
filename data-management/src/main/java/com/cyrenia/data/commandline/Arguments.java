/*
 * Holds the configuration file path, fixed at construction, and a day count that starts at zero
 * and may be set later.
 */
package com.cyrenia.data.commandline;

/**
 * Represents the arguments which will be passed to the program.
 */
public class Arguments 
{
	private String configurationFilePath;
	private int daysBack;

	public Arguments(String configurationFilePath) 
	{
		this.configurationFilePath = configurationFilePath;
		daysBack = 0;
	}
	
	public String getConfigurationFilePath() 
	{
		return configurationFilePath;
	}

	public void setDaysBack(int daysBack)
	{
		this.daysBack = daysBack;
	}
	
	public int getDaysBack() 
	{
		return daysBack;
	}
	
	@Override
	public String toString() 
	{
		String daysBackString = "";
		// A zero or negative count is left out, so unset output shows only the path.
		if(daysBack > 0)
		{
			daysBackString = daysBackString + ", daysBack=" + daysBack;
		}
		return "Arguments [configurationFilePath=" + configurationFilePath + daysBackString + "]";
	}

}
