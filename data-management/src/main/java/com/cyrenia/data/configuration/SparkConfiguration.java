package com.cyrenia.data.configuration;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Stores the information for connecting to the spark framework.
 */
public class SparkConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String controllerURL;
	private String home;
	/**
	 * Memory values are only checked for being non-empty. Their format is not parsed here.
	 */
	private String driverMemory; // 1gb, 2gb, 8gb, etc
	private int executorCores;
	private String executorMemory; // 1gb, 2gb, 8gb, etc
	private String deployMode;
	
	/**
	 * @return the spark controller url
	 */
	public String getControllerURL() { return controllerURL; }
	/**
	 * @param url sets the spark url
	 */
	public void setControllerURL( String url ) { this.controllerURL = url; }

	
	/**
	 * @return the spark directory on all the spark nodes
	 */
	public String getHome() { return home; }
	/**
	 * @param dir sets the spark directory
	 */
	public void setHome(String dir) { this.home = dir; }
	
	
	/**
	 * @return the amount of driver memory
	 */
	public String getDriverMemory() { return driverMemory; }
	/**
	 * @param mem sets the amount of driver memory
	 */
	public void setDriverMemory(String mem) { this.driverMemory = mem; }

	
	/**
	 * @return the number of cores per executor
	 */
	public int getExecutorCores() { return executorCores; }
	/**
	 * @param executorCores sets the number of cores per executor
	 */
	public void setExecutorCores(int executorCores) { this.executorCores = executorCores; }


	/**
	 * @return the executor memory configuration (1gb, 2gb, etc)
	 */
	public String getExecutorMemory() { return executorMemory; }
	/**
	 * @param mem the executor memory configuration
	 */
	public void setExecutorMemory(String mem) { executorMemory = mem; }

	
	/**
	 * @return the spark deploy mode (client or cluster)
	 */
	public String getDeployMode() { return deployMode; }

	/**
	 * @param mode sets the spark deploy mode
	 */
	public void setDeployMode(String mode) { deployMode = mode; }
	
	
	/**
	 * Validates the values of the spark configuration
	 */
	public void validate()
	{
		// Checks run in order and stop at the first failure. The null check must stay before
		// startsWith.
		if(controllerURL == null || controllerURL.isEmpty())
		{
			throw new RuntimeException(ConfigurationConstants.SPARK_CONNECTION_ERROR);
		}
		
		// Spark URL protocol must be spark
		if(!controllerURL.startsWith("spark://"))
		{
			throw new RuntimeException(ConfigurationConstants.SPARK_SYNTAX_ERROR);
		}
			
		// Spark home directory must exist.
		if(home == null || home.isEmpty())
		{
			throw new RuntimeException(ConfigurationConstants.SPARK_HOME_ERROR);
		}
		
		// Driver memory must exist.
		if(driverMemory == null || driverMemory.isEmpty())
		{
			throw new RuntimeException(ConfigurationConstants.SPARK_DRIVER_MEMORY_ERROR);
		}
		
		// Executor cores must be a positive integer
		if(executorCores < ConfigurationConstants.SPARK_MINIMUM_CORES)
		{
			// An absent key leaves executorCores at 0, which fails this check.
			throw new RuntimeException(ConfigurationConstants.SPARK_EXECUTOR_CORES_ERROR);
		}
		
		// Executor memory must exist.
		if(executorMemory == null || executorMemory.isEmpty())
		{
			throw new RuntimeException(ConfigurationConstants.SPARK_EXECUTOR_MEMORY_ERROR);
		}
		
		// Deploy mode must exist.
		if(deployMode == null || deployMode.isEmpty())
		{
			// Null is checked first so that toLowerCase below is never called on null.
			throw new RuntimeException(ConfigurationConstants.SPARK_DEPLOY_MODE_MISSING);
		}
		
		// Deploy mode must be client or cluster.
		deployMode = deployMode.toLowerCase();
		// deployMode was lower-cased and written back above, so "Cluster" passes and is kept as
		// "cluster" afterwards.
		List<String> validDeployModes = Arrays.asList( ConfigurationConstants.SPARK_DEPLOY_MODE_CLIENT, ConfigurationConstants.SPARK_DEPLOY_MODE_CLUSTER );
		if(!validDeployModes.contains(deployMode))
		{
			throw new RuntimeException(ConfigurationConstants.SPARK_DEPLOY_MODE_INVALID);
		}
	}

	
	/**
	 * Generates a text string representing current field values.
	 * @return a text string representing the field values
	 */
	@Override
	public String toString()
	{
		return "SparkConfiguration [controllerURL=" + getControllerURL() + ", home=" + getHome() + ", driverMemory=" + getDriverMemory() + ", executorCores=" + getExecutorCores() + ", executorMemory=" + getExecutorMemory() + ", deployMode=" + getDeployMode() + "]";
	}
	
}
