package com.cyrenia.spark.configuration;

import static com.cyrenia.spark.configuration.ConfigurationConstants.SPARK_CONNECTION_ERROR;
import static com.cyrenia.spark.configuration.ConfigurationConstants.SPARK_SYNTAX_ERROR;

import java.io.Serializable;

public class SparkConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;
	private String controllerURL;

	public String getControllerURL() {
		return controllerURL;
	}

	public void setControllerURL(String controllerURL) {
		this.controllerURL = controllerURL;
	}

	public void validate() {
		if (controllerURL == null || controllerURL.isEmpty()) {
			throw new RuntimeException(SPARK_CONNECTION_ERROR);
		}
		if (!controllerURL.startsWith("spark://")) {
			throw new RuntimeException(SPARK_SYNTAX_ERROR);
		}
	}

	@Override
	public String toString() {
		return "SparkConfiguration [controllerURL=" + getControllerURL() + "]";
	}

}
