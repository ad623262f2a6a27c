package com.cyrenia.data.configuration;

import java.io.Serializable;

/**
 * Holds all the configuration objects in one location
 */
public class Configuration implements Serializable
{
	private static final long serialVersionUID = 1L;

	private SummarizationConfiguration summarization;
	private DatabaseConfiguration database;
	private VMAConfiguation vma;
		
	/**
	 * @return the summarization configuration
	 */
	public SummarizationConfiguration getSummarization() { return summarization; }
	/**
	 * @param summarization set the summarization configuration
	 */
	public void setSummarization( SummarizationConfiguration summarization) { this.summarization = summarization; }
	

	/**
	 * @return the database configuration
	 */
	public DatabaseConfiguration getDatabase() { return database; }
	/**
	 * @param database sets the database configuration
	 */
	public void setDatabase(DatabaseConfiguration database) { this.database = database; }

	
	/**
	 * @return the vma configuration
	 */
	public VMAConfiguation getVma() { return vma; }
	/**
	 * @param vma sets the vma configuration
	 */
	public void setVma( VMAConfiguation vma) { this.vma = vma; }
	
	
	/**
	 * Validates the summarization, database and vma configurations
	 */
	public void validate()
	{
		// Sections are checked in a fixed order: summarization, then database, then vma. The first
		// failure throws, so only one error is reported per run.
		if(summarization == null)
		{
			throw new RuntimeException(ConfigurationConstants.SUMMARIZATION_MISSING_ERROR);
		}
		// Each section's own validate runs only after its null check, so it is never called on a
		// missing section.
		summarization.validate();
		
		if(database == null)
		{
			throw new RuntimeException(ConfigurationConstants.DBCONFIG_MISSING_ERROR);
		}
		database.validate();
		
		if(vma == null)
		{
			throw new RuntimeException(ConfigurationConstants.VMA_MISSING_ERROR);
		}
		vma.validate();
	}

	/**
	 * Generates a text string representing current field values.
	 * @return a text string representing the field values
	 */
	@Override
	public String toString()
	{
		// Nested sections print through their own toString methods, which mask the database and
		// VMA passwords.
		return "Configuration [summarization=" + getSummarization() + ", database=" + getDatabase() + ", vma=" + getVma() + "]";
	}
	
}
