/*
 * Turns the raw command-line array into an Arguments value, built once in the constructor and
 * returned by getArguments. With no arguments (or a null array) it runs in local mode against a
 * default configuration path in the working directory. Otherwise the first argument must name an
 * existing regular file.
 */
package com.cyrenia.spark.commandline;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArgumentParser {

	private Arguments arguments = null;

	private static final Logger LOG = LoggerFactory.getLogger(ArgumentParser.class);

	public ArgumentParser(String[] args) throws Exception {
		String defaultConfigurationFilePath = "./application.conf.json";

		boolean localmode = args == null || args.length == 0;
		String configurationFile;
		if (localmode) {
			configurationFile = defaultConfigurationFilePath;
		} else {
			configurationFile = args[0];
			File f = new File(configurationFile);
			// A path that does not exist, or that names a directory, aborts construction. Any
			// arguments after the first are ignored.
			if (!f.exists() || f.isDirectory()) {
				throw new Exception("An invalid configuration file argument was specified");
			}
		}
		LOG.info("Configuration file in use: " + configurationFile);
		arguments = new Arguments(localmode, configurationFile);
	}

	public Arguments getArguments() {
		return arguments;
	}
}
