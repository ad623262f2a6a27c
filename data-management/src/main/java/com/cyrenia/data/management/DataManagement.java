/*
 * Entry point for data management. It parses arguments and loads and validates the configuration,
 * exiting with status 1 on any failure. It then either backfills collections for earlier days and
 * exits, or creates today's collections, starts summarization on its own thread when enabled, and
 * loops forever: create collections, drop expired ones, delete container metadata, sleep an hour.
 */
package com.cyrenia.data.management;

import com.cyrenia.data.commandline.ArgumentParser;
import com.cyrenia.data.commandline.Arguments;
import com.cyrenia.data.configuration.ConfigReader;
import com.cyrenia.data.configuration.Configuration;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataManagement {
	private static final Logger LOG = LoggerFactory.getLogger(DataManagement.class);
	
	public DataManagement() {
	}

	public static Arguments getArguments(String [] args) {
		Arguments arguments = null;
		try {
			ArgumentParser argparser = new ArgumentParser(args);
			arguments = argparser.getArguments();
		} catch (Exception e) {
			// Exits the process on any parse failure, so the assert below only matters with
			// assertions enabled.
			LOG.error ("Argument parse error", e);
			System.exit(1);
		}
		assert(arguments != null);
		LOG.debug(arguments.toString());
		return arguments;
	}

	public static Configuration getConfiguration(String configurationPath) {
		ConfigReader configreader = null;
		try {
			configreader = new ConfigReader(configurationPath);
		} catch (Exception e) {
			LOG.error("Configuration file read failure", e);
			System.exit(1);
		}

		// Reached only when the reader was built, since a read failure already exited.
		Configuration configuration = configreader.getConfiguration();
		LOG.debug(configuration.toString());
		try {
			configuration.validate();
		} catch (Exception e) {
			LOG.error("Failed to start due to a configuration error. " + e);
			System.exit(1);
		}
		
		return configuration;

	}

	public static void main(String[] args) {
		Arguments arguments = getArguments(args);
		Configuration configuration = getConfiguration(arguments.getConfigurationFilePath());		
		RetentionConfiguration retentionConfiguration = new RetentionConfiguration(configuration.getVma());		
		CollectionService collectionService = CollectionServiceFactory.getCollectionService(configuration.getDatabase());


		LOG.info("The vityl-data-management process has started.");
		
		// With daysBack 3, collections are created for three, two and one days ago, then the
		// process exits with status 0; today's collections and the main loop are not reached.
		int daysBack = arguments.getDaysBack();
		if (daysBack > 0) {
			do {
				collectionService.createCollections(ZonedDateTime.now(ZoneId.of("UTC")).minusDays(daysBack));
			} while (--daysBack > 0);
			LOG.info("The vityl-data-management process has completed creating tables for the previous days.");
			System.exit(0);
		}
		else {
			// Creates today's collections; the loop's first pass then creates tomorrow's.
			collectionService.createCollections(ZonedDateTime.now(ZoneId.of("UTC")));
		}		
		
		if (configuration.getSummarization().getEnabled()) {
			Thread summarizationThread = new Thread(new SummarizationService(configuration.getSummarization(), collectionService));
			summarizationThread.start();
		}
		else {
			LOG.info("Summarization is not enabled");
		}

		while (true) {
			collectionService.createCollections();
			// Each pass fetches the policy again over HTTP; if none has ever been obtained it is
			// null and dropCollections does nothing.
			collectionService.dropCollections(retentionConfiguration.getRetentionPolicy());
			collectionService.deleteContainerMetaData();
			try {
				// wait one hour before the next run
				collectionService.reschedule(CollectionServiceConstants.ONE_HOUR);
			} catch (InterruptedException e) {
				// An interrupt only ends that wait early; the loop goes on with the next pass at
				// once.
				LOG.info("Reschedule was interrupted: " + e.getMessage());
			}
		}
	}

}
