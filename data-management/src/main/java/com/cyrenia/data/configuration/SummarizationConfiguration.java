package com.cyrenia.data.configuration;

import java.io.Serializable;

/**
 * Configuration for the summarization application
 *
 */
public class SummarizationConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * -1 lies outside the valid range, so a missing offset fails validation rather than taking a
	 * default.
	 */
	private int dailyExecutionOffsetInMinutes = -1;
	/**
	 * Absent keys keep these values: summarization does not run at startup and is enabled.
	 */
	private boolean summarizeOnStartup = false;
	/**
	 * validate does not read this flag, so every field must be valid even when summarization is
	 * turned off.
	 */
	private boolean enabled = ConfigurationConstants.DEFAULT_SUMMARIZATION_ENABLED;
	private String jar;
	private String jarClass;

	private String configuration;
	private SparkConfiguration spark;
	
	/**
	 * @return the daily offset for execution of summarization
	 */
	public int getDailyExecutionOffsetInMinutes() { return dailyExecutionOffsetInMinutes; }
	/**
	 * @param dailyExecutionOffsetInMinutes the offset
	 */
	public void setDailyExecutionOffsetInMinutes( int dailyExecutionOffsetInMinutes ) { this.dailyExecutionOffsetInMinutes = dailyExecutionOffsetInMinutes; }
	
	
	/**
	 * @return if summarization is to be executed
	 */
	public boolean getEnabled() { return enabled; }
	/**
	 * @param enabled sets if summarization is to be executed
	 */
	public void setEnabled(boolean enabled) { this.enabled = enabled; }


	/**
	 * @return if summarization should be executed at launch
	 */
	public boolean getSummarizeOnStartup() { return summarizeOnStartup; }
	/**
	 * @param summarizeOnStartup sets if summarization should be executed at launch
	 */
	public void setSummarizeOnStartup(boolean summarizeOnStartup) { this.summarizeOnStartup = summarizeOnStartup; }
	

	/**
	 * @return the summarization jar file
	 */
	public String getJar() { return jar; }
	/**
	 * @param jar sets the summarization jar file
	 */
	public void setJar(String jar) { this.jar = jar; }

	
	/**
	 * @return the summarization jar class name
	 */
	public String getJarClass() { return jarClass; }
	/**
	 * @param jarClass the summarization jar class name
	 */
	public void setJarClass(String jarClass) { this.jarClass = jarClass; }


	/**
	 * @return filename containing configuration data of the summarization application
	 */
	public String getConfiguration() { return configuration; }
	/**
	 * @param configuration sets the filename containing the configuration data of the summarization application
	 */
	public void setConfiguration(String configuration) { this.configuration = configuration; }
	

	/**
	 * @return the spark configuration
	 */
	public SparkConfiguration getSpark() { return spark; }
	/**
	 * @param spark sets the spark configuration
	 */
	public void setSpark(SparkConfiguration spark) { this.spark = spark; }
	

	/**
	 * Verifies that the data in the configuration items is valid.
	 */
	public void validate()
	{
		// Verify time offset
		if(dailyExecutionOffsetInMinutes < ConfigurationConstants.DEFAULT_SUMMARIZATION_OFFSET_MIN || dailyExecutionOffsetInMinutes > ConfigurationConstants.DEFAULT_SUMMARIZATION_OFFSET_MAX )
		{
			// The valid range is 0 to 1439 inclusive. For example, 60 means one hour after
			// midnight, while -1 or 1440 fails.
			throw new RuntimeException( ConfigurationConstants.SUMMARIZATION_OFFSET_ERROR );
		}
		
		// jar file
		if(jar == null || jar.isEmpty())
		{
			throw new RuntimeException( ConfigurationConstants.SUMMARIZATION_JAR_ERROR );
		}
		// jar class
		if(jarClass == null || jarClass.isEmpty())
		{
			throw new RuntimeException( ConfigurationConstants.SUMMARIZATION_JARCLASS_ERROR );
		}
		// summarization configuration file
		if(configuration == null || configuration.isEmpty())
		{
			throw new RuntimeException(ConfigurationConstants.SUMMARIZATION_CONFIGURATION_ERROR);
		}
		
		// spark configuration
		if(spark == null)
		{
			throw new RuntimeException(ConfigurationConstants.SPARK_MISSING_ERROR);
		}
		// Spark settings are validated last, only after all of this section's own fields pass.
		spark.validate();
	}

	
	/**
	 * Generates a text string representing current field values.
	 * @return a text string representing the fields and their values
	 */
	@Override
	public String toString()
	{
		// The spark section prints through its own toString, nested inside this one.
		return "SummarizationConfiguration [dailyExecutionOffsetInMinutes=" + getDailyExecutionOffsetInMinutes() + ", enabled=" + getEnabled() + ", summarizeOnStartup=" + getSummarizeOnStartup() + ", jar=" + getJar() + ", jarClass=" + getJarClass() + ", configuration=" + getConfiguration() + ", spark=" + getSpark() + "]";
	}
	
}
