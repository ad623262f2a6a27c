/*
 * Value holder for what ArgumentParser derives: whether local mode applies (no arguments were
 * given) and which configuration file path to read. Both values are set only through the
 * constructor.
 */
package com.cyrenia.spark.commandline;

public class Arguments {

	private boolean localmode;
	private String configurationFilePath;

	public Arguments(boolean localmode, String configurationFilePath) {
		this.localmode = localmode;
		this.configurationFilePath = configurationFilePath;
	}

	public boolean isLocalmode() {
		return localmode;
	}

	public String getConfigurationFilePath() {
		return configurationFilePath;
	}

	@Override
	public String toString() {
		return "Arguments [localmode=" + localmode + ", configurationFilePath=" + configurationFilePath + "]";
	}

}
