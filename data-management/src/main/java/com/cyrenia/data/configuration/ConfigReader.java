package com.cyrenia.data.configuration;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads data from the configuration file into a Configuration object
 *
 */
public class ConfigReader
{
	private Configuration config;


	/**
	 * Constructor that reads data from the configuration file and saves it to a new Configuration object.
	 * @param filename Path to the configuration.json file.
	 * @throws Exception Thrown if an error occurs parsing the configuration.json file.
	 */
	public ConfigReader(String filename) throws Exception
	{
		Gson gson = new Gson();
		// FileInputStream throws FileNotFoundException if the path cannot be opened.
		try (InputStream inputStream = new FileInputStream(filename);
				Reader inputStreamReader = new InputStreamReader(inputStream)) {
			// Gson builds each object through its no-argument constructor, so keys absent from the
			// JSON keep their field initializer values. An empty file yields null.
			config = gson.fromJson(inputStreamReader, Configuration.class);
		}
	}
	
	/**
	 * Returns a Configuration object following a successful call to the constructor.
	 * @return A configuration object.
	 */
	public Configuration getConfiguration()
	{
		return config;
	}

}
