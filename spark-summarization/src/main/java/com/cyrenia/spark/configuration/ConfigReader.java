/*
 * Reads a JSON file with Gson into a Configuration inside the constructor, closing both streams
 * afterwards. getConfiguration returns that object as parsed; no validation happens here, since
 * Configuration.validate is a separate call.
 */
package com.cyrenia.spark.configuration;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class ConfigReader {
	private Configuration config;

	public ConfigReader(String filename) throws Exception {
		Gson gson = new Gson();
		try (InputStream inputStream = new FileInputStream(filename);
				Reader inputStreamReader = new InputStreamReader(inputStream)) {
			config = gson.fromJson(inputStreamReader, Configuration.class);
		}
	}

	public Configuration getConfiguration() {
		return config;
	}
}
