package com.cyrenia.data.commandline;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the command line arguments and returns an Arguments object.
 * @see Arguments
 */
public class ArgumentParser
{
	private Arguments arguments = null;
	private static final Logger LOG = LoggerFactory.getLogger(ArgumentParser.class);

	/**
	 * Parses the command line arguments.
	 * @param args command line arguments
	 * @throws Exception if an error occurs while parsing the specified command line arguments.
	 */
	public ArgumentParser(String[] args) throws Exception
	{
		// Default to a configuration.json in the current folder, if no arguments are passed.
		String defaultConfigurationFilePath = "./configuration.json";
		// A null array and an empty one both fall back to the default path. Only a path given on
		// the command line is checked for existence here.
		boolean defaultConfigFile = args == null ||(args.length == 0);
				
				
		// Get and validate the configuration file path,
		// only if we were passed in arguments.
		String configurationFile;
		if (defaultConfigFile)
		{
			configurationFile = defaultConfigurationFilePath;
		}
		else 
		{
			// The first argument is always taken as the configuration path, even if it looks like
			// a switch. Switches are read from index 1 on.
			configurationFile = args[0];
			File f = new File(configurationFile);
			if(!f.exists() || f.isDirectory())
			{
				throw new Exception("An invalid configuration file argument was specified");
			}
		}
		LOG.info("Configuration file in use: " + configurationFile);
		

		// Instantiate the arguments operand
		arguments = new Arguments(configurationFile);
		
		// Args were supplied
		if(args != null && args.length > 1)
		{
			// Parse though the rest of the command line arguments, if they exist.
			// Unrecognized switches are ignored.
			for(int i=1; i<args.length; i++)
			{
				// Check if this is to query a specific past number of days.
				if ("-n".equals(args[i]))
				{
					// "-n" consumes the next token as its value, so that token is never examined
					// as a switch itself.
					i++;
					if(i<args.length)
					{   
						// Integer.parseInt throws NumberFormatException for a non-numeric value,
						// such as "-n abc".
						arguments.setDaysBack(Integer.parseInt(args[i]));
					}
					else
					{
						throw new Exception("The days back argument was not specified.");
					}
				}
			}
	    }
	}

	public Arguments getArguments() 
	{
		return arguments;
	}
	
}
