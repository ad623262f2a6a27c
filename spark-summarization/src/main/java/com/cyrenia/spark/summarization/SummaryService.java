/*
 * Rolls per-day metric tables in the configured Cassandra keyspace up from a finer time interval
 * to a coarser one using Spark. Each summary method reads a table named
 * prefix_interval_year_dayOfYear and floors every row's time to the start of its destination
 * bucket. It then groups by the key columns plus that bucket, sums count and v, and appends the
 * result to the destination table. All table names use dateToSummarize, which defaults lazily to
 * yesterday's UTC midnight, so any other day must be set before the first call. The anonymous map
 * functions call an instance method, so Spark serializes this object along with them; that
 * requires the class and its DatabaseConfiguration to be Serializable.
 */
package com.cyrenia.spark.summarization;

import com.cyrenia.spark.configuration.DatabaseConfiguration;

import java.io.Serializable;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoder;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SummaryService implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(SummaryService.class);

	/**
	 * Only its name is used here, as the Cassandra keyspace for every read and write.
	 */
	private DatabaseConfiguration databaseConfiguration = null;
	/**
	 * Milliseconds accumulated across the summary calls on this instance that did not fail.
	 */
	private long storageTime = 0;
	/**
	 * Stays null until it is set or first read through getDateToSummarize.
	 */
	private ZonedDateTime dateToSummarize = null;

	/**
	 * Intervals are in milliseconds, ordered from finest to coarsest. The largest, 3,600,000, fits
	 * in an int.
	 */
	public static int[] getSupportedIntervals() {
		final int ONE_MINUTE = 1 * 60 * 1000;
		final int FIVE_MINUTES = 5 * 60 * 1000;
		final int FIFTEEN_MINUTES = 15 * 60 * 1000;
		final int ONE_HOUR = 60 * 60 * 1000;
		return new int[] { ONE_MINUTE, FIVE_MINUTES, FIFTEEN_MINUTES, ONE_HOUR };
	}

	public SummaryService(DatabaseConfiguration databaseConfiguration) {
		this.databaseConfiguration = databaseConfiguration;
	}

	public void doSummary(SparkSession sc, int sourceInterval, int destInterval) {
		// System.nanoTime is divided by 1,000,000 below, so the elapsed time is reported in
		// milliseconds.
		long startStore = System.nanoTime();
		// For example, source interval 60000 on the 32nd day of a year gives
		// metrics_60000_<year>_32. The day of year is not zero-padded.
		String sourceTable = "metrics_" + sourceInterval + "_" + getDayOfYear(getDateToSummarize());
		String destTable = "metrics_" + destInterval + "_" + getDayOfYear(getDateToSummarize());
		String keySpace = this.databaseConfiguration.getName();

		LOG.info("Summarization of " + sourceTable + " to " + destTable + " has started.");
		try {
			// The whole source table is loaded through the Spark Cassandra connector data source.
			Dataset<Row> dataset = sc.read().format("org.apache.spark.sql.cassandra").option("keyspace", keySpace)
					.option("table", sourceTable).load();
			Encoder<Row> encoder = Encoders.row(dataset.schema());

			// The select order puts time at index 4, which matches getTimestamp(4) in the map.
			// Rows that share guid, g, m, r and bucket collapse into one row with summed count and
			// v, written with SaveMode.Append.
			dataset.select("guid", "g", "m", "r", "time", "count", "v")
					.map(new MapFunction<Row, Row>() {
						private static final long serialVersionUID = 1L;

						@Override
						public Row call(Row r) throws Exception {
							// For example, with destInterval 300000, a time of 12:07:30 becomes
							// 12:05:00, while 12:05:00 itself is unchanged.
							Timestamp time = getStartTimeOfTimestamp(r.getTimestamp(4), destInterval);
							return RowFactory.create(r.get(0), r.get(1), r.get(2), r.get(3), time, r.get(5), r.get(6));
						}
					}, encoder)
					.groupBy("guid", "g", "m", "r", "time")
					.agg(functions.sum("count").as("count"), functions.sum("v").as("v"))
					.write()
					.format("org.apache.spark.sql.cassandra")
					.option("keyspace", keySpace)
					.option("table", destTable)
					.mode(SaveMode.Append)
					.save();

		} catch (Exception e) {
			// Failures are logged and rethrown, so the caller stops before it records the day as
			// summarized. Timing and the running total then stay unchanged.
			LOG.error("Caught Exception: " + e.toString());
			throw e;
		}
		// This is reached only on success, so a failed call adds nothing to storageTime.
		long intervalStorageTime = (System.nanoTime() - startStore) / 1000000;
		storageTime += intervalStorageTime;

		LOG.info(
				"Summarization of " + sourceTable + " to " + destTable + " took " + intervalStorageTime + " ms.");
	}

	/**
	 * Same flow as doSummary, but over resource_metrics tables, where time precedes r in the
	 * column order.
	 */
	public void doResourceMetricsSummary(SparkSession sc, int sourceInterval, int destInterval) {
		long startStore = System.nanoTime();
		String sourceTable = "resource_metrics_" + sourceInterval + "_" + getDayOfYear(getDateToSummarize());
		String destTable = "resource_metrics_" + destInterval + "_" + getDayOfYear(getDateToSummarize());
		String keySpace = this.databaseConfiguration.getName();

		LOG.info("Summarization of " + sourceTable + " to " + destTable + " has started.");
		try {
			Dataset<Row> dataset = sc.read().format("org.apache.spark.sql.cassandra").option("keyspace", keySpace)
					.option("table", sourceTable).load();
			Encoder<Row> encoder = Encoders.row(dataset.schema());

			// Here time sits at index 3 and r at index 4. The map and groupBy follow that order.
			dataset.select("guid", "g", "m", "time", "r", "count", "v")
					.map(new MapFunction<Row, Row>() {
						private static final long serialVersionUID = 1L;

						@Override
						public Row call(Row r) throws Exception {
							Timestamp time = getStartTimeOfTimestamp(r.getTimestamp(3), destInterval);
							return RowFactory.create(r.get(0), r.get(1), r.get(2), time, r.get(4), r.get(5), r.get(6));
						}
					}, encoder)
					.groupBy("guid", "g", "m", "time", "r")
					.agg(functions.sum("count").as("count"), functions.sum("v").as("v"))
					.write()
					.format("org.apache.spark.sql.cassandra")
					.option("keyspace", keySpace)
					.option("table", destTable)
					.mode(SaveMode.Append)
					.save();

		} catch (Exception e) {
			LOG.error("Caught Exception: " + e.toString());
			throw e;
		}
		long intervalStorageTime = (System.nanoTime() - startStore) / 1000000;
		storageTime += intervalStorageTime;

		LOG.info(
				"Summarization of " + sourceTable + " to " + destTable + " took " + intervalStorageTime + " ms.");
	}

	/**
	 * Same flow as doSummary over container_metrics tables, with the extra grouping column cid.
	 */
	public void doContainerSummary(SparkSession sc, int sourceInterval, int destInterval) {
		long startStore = System.nanoTime();
		String sourceTable = "container_metrics_" + sourceInterval + "_" + getDayOfYear(getDateToSummarize());
		String destTable = "container_metrics_" + destInterval + "_" + getDayOfYear(getDateToSummarize());
		String keySpace = this.databaseConfiguration.getName();

		LOG.info("Summarization of " + sourceTable + " to " + destTable + " has started.");
		try {
			Dataset<Row> dataset = sc.read().format("org.apache.spark.sql.cassandra").option("keyspace", keySpace)
					.option("table", sourceTable).load();
			Encoder<Row> encoder = Encoders.row(dataset.schema());

			// Eight columns are selected, so time is at index 3 and count and v sit at indexes 6
			// and 7.
			dataset.select("guid", "g", "m", "time", "cid", "r", "count", "v")
					.map(new MapFunction<Row, Row>() {
						private static final long serialVersionUID = 1L;

						@Override
						public Row call(Row r) throws Exception {
							Timestamp time = getStartTimeOfTimestamp(r.getTimestamp(3), destInterval);
							return RowFactory.create(r.get(0), r.get(1), r.get(2), time, r.get(4), r.get(5), r.get(6), r.get(7));
						}
					}, encoder)
					.groupBy("guid", "g", "m", "time", "cid", "r")
					.agg(functions.sum("count").as("count"), functions.sum("v").as("v"))
					.write()
					.format("org.apache.spark.sql.cassandra")
					.option("keyspace", keySpace)
					.option("table", destTable)
					.mode(SaveMode.Append)
					.save();

		} catch (Exception e) {
			LOG.error("Caught Exception: " + e.toString());
			throw e;
		}
		long intervalStorageTime = (System.nanoTime() - startStore) / 1000000;
		storageTime += intervalStorageTime;

		LOG.info(
				"Summarization of " + sourceTable + " to " + destTable + " took " + intervalStorageTime + " ms.");
	}

	/**
	 * Floors an epoch-millisecond time to a multiple of destInterval. For example, 1,000,123,456
	 * with 60000 leaves remainder 43,456 and returns 1,000,080,000. A null input yields a null
	 * bucket, and a destInterval of 0 throws ArithmeticException.
	 */
	public Timestamp getStartTimeOfTimestamp(Timestamp timestamp, int destInterval) {
		if (timestamp == null) {
			return null;
		}
		long ts = timestamp.getTime();
		long modulus = ts % destInterval;
		if (modulus != 0) {
			ts -= modulus;
		}
		return new Timestamp(ts);
	}

	public String getStorageTime() {
		return "Summarization total time: " + storageTime + " ms.";
	}

	public void setDateToSummarize(ZonedDateTime dateToSummarize) {
		this.dateToSummarize = dateToSummarize;
	}

	/**
	 * Once computed, the day is kept for this instance, so calls made after midnight still use the
	 * same day.
	 */
	public ZonedDateTime getDateToSummarize() {
		if (this.dateToSummarize == null ) {
			this.dateToSummarize = ZonedDateTime.now(ZoneId.of("UTC")).truncatedTo(ChronoUnit.DAYS).minusDays(1);
		}
		return dateToSummarize;
	}

	/**
	 * For example, the 36th day of year Y gives "Y_36". This string forms the table-name suffix
	 * and the stored v value.
	 */
	public String getDayOfYear(ZonedDateTime time) {
		final int y = time.getYear();
		final int doy = time.getDayOfYear();
		return "" + y + "_" + doy;
	}

	/**
	 * Returns null when the filter matches zero or several rows; a failed query is rethrown.
	 */
	public Timestamp getLastSummarizationValue(SparkSession sc) {
		// Only the updated column of the row named summarization is read. count and then first
		// each run a Spark job.
		Timestamp time = null;
		try {
			Dataset<Row> dataset = sc.read().format("org.apache.spark.sql.cassandra")
					.option("keyspace", this.databaseConfiguration.getName()).option("table", "meta_properties")
					.load().select("updated").where("name = 'summarization'");
			if (dataset.count()==1) {
				Row r1 = dataset.first();
				time = r1.getTimestamp(0);
			} 
		} catch (Exception e) {
			LOG.error("Caught Exception: " + e.toString());
			throw e;
		}
		return time;
	}

	/**
	 * The column order name, v, updated must match the argument order of the RowFactory.create
	 * calls below. All three columns are non-nullable.
	 */
	private StructType getMetaPropertiesSchema() {
		List<StructField> fields = new ArrayList<StructField>();
		fields.add(DataTypes.createStructField("name", DataTypes.StringType, false));
		fields.add(DataTypes.createStructField("v", DataTypes.StringType, false));
		fields.add(DataTypes.createStructField("updated", DataTypes.TimestampType, false));
		return DataTypes.createStructType(fields);
	}

	/**
	 * Write errors are logged and rethrown to the caller.
	 */
	private void writeMetaProperties(SparkSession sc, StructType schema, List<Row> rows) {
		try {
			// One DataFrame is built from the given rows and appended to meta_properties.
			sc.createDataFrame(rows, schema)
			.write()
			.format("org.apache.spark.sql.cassandra")
			.option("keyspace", this.databaseConfiguration.getName())
			.option("table", "meta_properties")
			.mode(SaveMode.Append)
			.save();
		} catch (Exception e) {
			LOG.error("Caught Exception: " + e.toString());
			throw e;
		}
	}
	
	/**
	 * Stores a row named summarization whose v is the year_day string of time and whose updated is
	 * time's instant. getLastSummarizationValue reads that instant back.
	 */
	public void setLastSummarizationValue(SparkSession sc, ZonedDateTime time) {
		try {
			// toEpochMilli drops anything finer than a millisecond.
			Timestamp now = new Timestamp(time.toInstant().toEpochMilli());
			StructType schema = getMetaPropertiesSchema();
			List<Row> rows = new ArrayList<Row>();
			Row row = RowFactory.create("summarization", getDayOfYear(time), now);
			rows.add(row);
			writeMetaProperties(sc, schema, rows);
		} catch (Exception e) {
			LOG.error("Caught Exception: " + e.toString());
			throw e;
		}
	}
	
	/**
	 * Writes a summarization_status row whose v is the enum name, with updated set to the current
	 * instant.
	 */
	public void setSummarizationStatus(SparkSession sc, SummarizationStatus status) {
		try {
			// now() uses the system default zone, but converting to an instant makes the zone
			// irrelevant.
			Timestamp now = new Timestamp(ZonedDateTime.now().toInstant().toEpochMilli());
			StructType schema = getMetaPropertiesSchema();
			List<Row> rows = new ArrayList<Row>();
			Row row = RowFactory.create("summarization_status", status.toString(), now);
			rows.add(row);
			writeMetaProperties(sc, schema, rows);
		} catch (Exception e) {
			LOG.error("Caught Exception: " + e.toString());
			throw e;
		}
	}

	/**
	 * Counts whole days from t1 to t2 by dividing the seconds difference by 86400 with truncation.
	 * For example, 216000 seconds (2.5 days) gives 2.
	 */
	public long getDayDifference(ZonedDateTime t1, ZonedDateTime t2) {
		long t1Seconds = t1.toEpochSecond();
		long t2Seconds = t2.toEpochSecond();
		long diff = t2Seconds-t1Seconds;
		// This also covers t2 earlier than t1. Without it, a difference of -100000 seconds would
		// give -1, whereas this returns 0.
		if (diff < 86400 ) {
			return 0;
		}
		return diff / 86400;
	}
}
