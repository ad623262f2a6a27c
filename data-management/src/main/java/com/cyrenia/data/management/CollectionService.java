/*
 * Abstract base for managing day-stamped metric collections: subclasses supply the database
 * operations, and this class decides which names to create and which to drop. createCollections
 * indexes the fixed metadata tables, alters them, then creates one collection per base name for
 * the given day. dropCollections builds the names that have just fallen outside each retention
 * window, drops them, sweeps older collections with the same base names, then stores the
 * retentions and trims the high-resolution calendar. Names take the form base_year_day, the form
 * CollectionInformation parses.
 */
package com.cyrenia.data.management;

import com.cyrenia.data.configuration.DatabaseConfiguration;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CollectionService {
	private static final Logger LOG = LoggerFactory.getLogger(CollectionService.class);		
	private DatabaseConfiguration configuration;
	/**
	 * Default timestamps are taken in UTC, so the day in a collection name does not depend on the
	 * host's time zone.
	 */
	private final ZoneId UTC_ZONE_ID = ZoneId.of("UTC");
	
	public abstract List <String> getCollections();
	public abstract void deleteContainerMetaData();

	protected abstract boolean isDatabaseConnected();
	protected abstract void createIndex(String collectionName);
	protected abstract void alterMetadataTables();
	protected abstract void dropCollection(String collectionName);
	protected abstract void setSummarizationStatus(SummarizationStatus status);
	protected abstract SummarizationStatus getSummarizationStatus();
	protected abstract void setRetentions(Retention retentions);
	protected abstract void deleteHighResolutionCalendarData(ZonedDateTime now);

	/**
	 * The configuration is validated before it is stored, and getName on it is used in every log
	 * line below.
	 */
	public CollectionService(DatabaseConfiguration configuration) {
		configuration.validate();
		this.configuration = configuration;
	}
	
	public void createCollections() {
		// Uses tomorrow's UTC date, so the next day's collections are in place before that day
		// begins.
		createCollections(ZonedDateTime.now(UTC_ZONE_ID).plusDays(1L));
	}
	
	public void createCollections(ZonedDateTime timestamp) {
		// Returns without doing anything when the database is not connected; the metadata indexes
		// are created before alterMetadataTables runs on those tables.
		if (!isDatabaseConnected()) return;
		LOG.info("Creating " + getDatabaseObjectName() + "s for the " + configuration.getName() + " database using this time: " + timestamp);

		createIndex(CollectionServiceConstants.META_DATA_COLLECTION);
		createIndex(CollectionServiceConstants.META_DATA_METRICS_COLLECTION);
		createIndex(CollectionServiceConstants.META_DATA_COLL_RATES_TABLE);
		createIndex(CollectionServiceConstants.META_DATA_HIGH_RES_CALENDAR_TABLE);
		createIndex(CollectionServiceConstants.META_DATA_PROPERTIES);

		alterMetadataTables();
		
		// With three kinds per supported interval plus process_data, and properties_data when
		// addPropertiesTable is true, each run creates that many day-stamped collections.
		for (String collectionName : getCollectionNames(timestamp)) {
			createIndex(collectionName);
		}
	}
	
	public void dropCollections(Retention retentions) {
		dropCollections(retentions, ZonedDateTime.now(UTC_ZONE_ID));
	}

	public void dropCollections(Retention retentions, ZonedDateTime timestamp) {
		// A null policy or a disconnected database makes the whole call a no-op.
		if (null != retentions && isDatabaseConnected() ) {
			LOG.info("Dropping " + getDatabaseObjectName() + "s for the " + configuration.getName() + " database using this time: " + timestamp);
			LOG.info("Using the following retention policy: " + retentions.toString());

			List <String> collectionsToDrop = new ArrayList <String> ();	
			// Going back retention plus one days keeps the retention days and today: at day 100
			// with a one-second retention of 3, dropDay is day 96, so days 97 to 100 stay.
			// ZonedDateTime handles the year boundary, so the name then carries the previous year
			// and its day number.
			ZonedDateTime dropDay = timestamp.minusDays(retentions.getOneSecondRetention()+1);
			collectionsToDrop.add(getDayOfYearCollectionName(getMetricsCollectionName(CollectionServiceConstants.ONE_SECOND), dropDay));
			collectionsToDrop.add(getDayOfYearCollectionName(getResourceMetricsCollectionName(CollectionServiceConstants.ONE_SECOND), dropDay));
			collectionsToDrop.add(getDayOfYearCollectionName(getContainerMetricsCollectionName(CollectionServiceConstants.ONE_SECOND), dropDay));
			
			dropDay = timestamp.minusDays(retentions.getOneMinuteRetention()+1);
			collectionsToDrop.add(getDayOfYearCollectionName(getMetricsCollectionName(CollectionServiceConstants.ONE_MINUTE), dropDay));
			collectionsToDrop.add(getDayOfYearCollectionName(getResourceMetricsCollectionName(CollectionServiceConstants.ONE_MINUTE), dropDay));
			collectionsToDrop.add(getDayOfYearCollectionName(getContainerMetricsCollectionName(CollectionServiceConstants.ONE_MINUTE), dropDay));
			
			dropDay = timestamp.minusDays(retentions.getFiveMinuteRetention()+1);
			collectionsToDrop.add(getDayOfYearCollectionName(getMetricsCollectionName(CollectionServiceConstants.FIVE_MINUTE), dropDay));
			collectionsToDrop.add(getDayOfYearCollectionName(getResourceMetricsCollectionName(CollectionServiceConstants.FIVE_MINUTE), dropDay));
			collectionsToDrop.add(getDayOfYearCollectionName(getContainerMetricsCollectionName(CollectionServiceConstants.FIVE_MINUTE), dropDay));
			
			dropDay = timestamp.minusDays(retentions.getFifteenMinuteRetention()+1);
			collectionsToDrop.add(getDayOfYearCollectionName(getMetricsCollectionName(CollectionServiceConstants.FIFTEEN_MINUTE), dropDay));
			collectionsToDrop.add(getDayOfYearCollectionName(getResourceMetricsCollectionName(CollectionServiceConstants.FIFTEEN_MINUTE), dropDay));
			collectionsToDrop.add(getDayOfYearCollectionName(getContainerMetricsCollectionName(CollectionServiceConstants.FIFTEEN_MINUTE), dropDay));
		
			dropDay = timestamp.minusDays(retentions.getOneHourRetention()+1);
			collectionsToDrop.add(getDayOfYearCollectionName(getMetricsCollectionName(CollectionServiceConstants.ONE_HOUR), dropDay));
			collectionsToDrop.add(getDayOfYearCollectionName(getResourceMetricsCollectionName(CollectionServiceConstants.ONE_HOUR), dropDay));
			collectionsToDrop.add(getDayOfYearCollectionName(getContainerMetricsCollectionName(CollectionServiceConstants.ONE_HOUR), dropDay));
			
			// dropDay still holds the one-hour cutoff here, so properties_data follows the
			// one-hour retention.
			if (addPropertiesTable()) {
				collectionsToDrop.add(getDayOfYearCollectionName(CollectionServiceConstants.PROPERTIES_DATA_COLLECTION, dropDay));
			}
			
			dropDay = timestamp.minusDays(retentions.getProcessDataRetention()+1);
			collectionsToDrop.add(getDayOfYearCollectionName(CollectionServiceConstants.PROCESS_DATA_COLLECTION, dropDay));
			
			for (String collectionName : collectionsToDrop) {
				dropCollection(collectionName);
			}
			
			// The exact names above reach only the cutoff day; this sweep also drops older
			// collections with the same base names, such as ones left from days on which no run
			// happened.
			dropOldCollections(collectionsToDrop);
			setRetentions(retentions);
			// The calendar cutoff is one-second retention days back, truncated to midnight, which
			// is one day later than the one-second dropDay.
			deleteHighResolutionCalendarData(timestamp.minusDays(retentions.getOneSecondRetention()).truncatedTo(ChronoUnit.DAYS));
		}
	}
	
	/**
	 * Blocks the calling thread for waitTime milliseconds; an interrupt ends the wait early with
	 * InterruptedException.
	 */
	public void reschedule(int waitTime) throws InterruptedException {
		Thread.sleep(waitTime);
	}

	public DatabaseConfiguration getDatabaseConfiguration() {
		return configuration;
	}

	/**
	 * Used only in log messages; subclasses may override it to name their own kind of object.
	 */
	protected String getDatabaseObjectName() {
		return "table";
	}

	/**
	 * When overridden to return true, properties_data collections are both created and dropped.
	 */
	protected boolean addPropertiesTable(){
		return false;
	}

	/**
	 * Scans the full list from getCollections on every call.
	 */
	protected boolean collectionExists(String collectionName) {
		for (String name : getCollections()) {
			if (name.equals(collectionName)) return true;
		}
		return false;
	}
	
	/**
	 * For each drop name, every current collection with the same base name and an earlier day is
	 * dropped. Current names that do not parse are skipped silently; a drop name that does not
	 * parse is logged. The current list is read once, before any drop.
	 */
	private void dropOldCollections(List <String> olderThanThisList) {
		List <String> currentCollections = getCollections();
		for (String collection : olderThanThisList) {
			try {
				CollectionInformation c1 = new CollectionInformation(collection);
				
				for (String currentCollection : currentCollections) {
					try {
						CollectionInformation c2 = new CollectionInformation(currentCollection);
						if (c2.isOlderThan(c1)) {
							dropCollection(currentCollection);
						}
					}
					catch (IllegalArgumentException e) {
						//Unexpected table
					}
				}
			}
			catch (IllegalArgumentException e) {
				LOG.error("dropOldCollections found an unexpected " + getDatabaseObjectName() + " name: " + collection);
			}
		}
	}
	
	/**
	 * The day is not zero-padded, so day 5 gives "Y_5" and day 45 gives "Y_45"; the timestamp's
	 * own zone sets the day.
	 */
	private String dayOfYear(ZonedDateTime timestamp) {
		int doy = timestamp.getDayOfYear();
		int y = timestamp.getYear();
		return y + "_" + doy;	
	}

	private String getDayOfYearCollectionName(String baseName, ZonedDateTime timestamp) {
		return baseName + "_" + dayOfYear(timestamp);
	}
	
	private List <String> getCollectionNames(ZonedDateTime timestamp) {
		List <String> collectionNames = new ArrayList<String>();
		for (String baseName : getCollectionBaseNames()) {
			collectionNames.add(getDayOfYearCollectionName(baseName,timestamp));
		}
		return collectionNames;
	}
	
	/**
	 * Each supported interval contributes its metrics, resource_metrics and container_metrics base
	 * names, e.g. metrics_60000 for one minute.
	 */
	private List <String> getCollectionBaseNames() {
		List <String> collectionBaseNames = new ArrayList<String>();
		for (int interval : SupportedIntervals.getSupportedIntervals()) {
			collectionBaseNames.add(getMetricsCollectionName(interval));
			collectionBaseNames.add(getResourceMetricsCollectionName(interval));
			collectionBaseNames.add(getContainerMetricsCollectionName(interval));
		}

		collectionBaseNames.add(CollectionServiceConstants.PROCESS_DATA_COLLECTION);
		
		if (addPropertiesTable()) {
			collectionBaseNames.add(CollectionServiceConstants.PROPERTIES_DATA_COLLECTION);
		}
		
		return collectionBaseNames;
	}

	private String getMetricsCollectionName(int interval){
		String collectionName = CollectionServiceConstants.METRICS_COLLECTION;
		collectionName += "_" + interval;		
		return collectionName;
	}
	
	private String getResourceMetricsCollectionName(int interval) {
		String collectionName = CollectionServiceConstants.RESOURCE_METRICS_COLLECTION;
		collectionName += "_" + interval;		
		return collectionName;
	}

	private String getContainerMetricsCollectionName(int interval) {
		String collectionName = CollectionServiceConstants.CONTAINER_METRICS_COLLECTION;
		collectionName += "_" + interval;		
		return collectionName;
	}
}
