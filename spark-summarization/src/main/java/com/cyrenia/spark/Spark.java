/*
 * Runs a one-shot summarization job. main parses the command line, then reads and validates the
 * configuration file, exiting with status 1 at the first failure. It then builds a SparkConf
 * carrying the Cassandra hosts, port, timeout and credentials. run opens a SparkSession, marks the
 * job STARTED, and measures the whole days between the stored last-summarization time and the UTC
 * midnight two days before today. It summarizes each such day across consecutive interval pairs,
 * storing the next midnight after every day, then marks the job COMPLETED and stops the session.
 * setupLogger must run before anything logs, since it assigns LOG.
 */
package com.cyrenia.spark;

import com.cyrenia.spark.commandline.ArgumentParser;
import com.cyrenia.spark.commandline.Arguments;
import com.cyrenia.spark.configuration.ConfigReader;
import com.cyrenia.spark.configuration.Configuration;
import com.cyrenia.spark.configuration.DatabaseConfiguration;
import com.cyrenia.spark.configuration.HostPortPair;
import com.cyrenia.spark.summarization.SummarizationStatus;
import com.cyrenia.spark.summarization.SummaryService;

import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.spark.SparkConf;
import org.apache.spark.sql.SparkSession;

public class Spark {

    /**
     * Assigned only in setupLogger and null until then, so main calls that first.
     */
    private static Logger LOG;
    public static void main( final String[] args  ) {
        setupLogger();

        Arguments arguments = null;
        try {
            ArgumentParser argparser = new ArgumentParser(args);
            arguments = argparser.getArguments();
        } catch (final Exception e) {
            LOG.error("Argument parse error: "+e);
            System.exit(1);
        }
        // Both failure paths above call System.exit, so reaching this line means parsing
        // succeeded.
        assert arguments != null;
        LOG.info(arguments.toString());
        ConfigReader configreader = null;
        try {
            configreader = new ConfigReader(arguments.getConfigurationFilePath());
        } catch (final Exception e) {
            LOG.error("Configuration file read failure: "+e);
            System.exit(1);
        }

        // configreader is non-null here for the same reason, since a read failure exits above.
        final Configuration configuration = configreader.getConfiguration();
        LOG.info(configuration.toString());

        try {
            configuration.validate();
        }catch (final Exception e){
            LOG.error("Failed to deploy the application due to configuration error. " + e);
            System.exit(1);
        }

        // Cassandra gets a comma-joined list of every host but a single port, taken from the first
        // connection entry only.
        SparkConf conf = new SparkConf()
                .setAppName("Vityl Summarization")
                .setMaster(configuration.getSpark().getControllerURL())
                .set("spark.cassandra.connection.host", getCassandraHosts(configuration.getDatabase()))
                .set("spark.cassandra.connection.port", getCassandraPort(configuration.getDatabase()))
                .set("spark.cassandra.connection.timeoutMS", "" + configuration.getDatabase().getConnectionTimeout())
                .set("spark.cassandra.auth.username", configuration.getDatabase().getUser())
                .set("spark.cassandra.auth.password", configuration.getDatabase().getPassword());
        final Spark app = new Spark();
        app.run(conf, configuration.getDatabase());
    }

    /**
     * Joins host names with commas, skipping the separator before the first; e.g. hosts a and b
     * give "a,b", and an empty list gives an empty string.
     */
    private static String getCassandraHosts(final DatabaseConfiguration config){
        String cassandraHosts = "";
        for (HostPortPair host : config.getConnection()) {
            if (!cassandraHosts.isEmpty()) {
                cassandraHosts += ",";
            }
            cassandraHosts += host.getHost();
        }
        return cassandraHosts;
    }
    /**
     * Requires at least one connection entry, because get(0) throws on an empty list.
     */
    private static String getCassandraPort(final DatabaseConfiguration config){
        return ""+config.getConnection().get(0).getPort();
    }


    private void run(final SparkConf conf, DatabaseConfiguration databaseConfiguration) {

        final SummaryService service = new SummaryService(databaseConfiguration);

        // Obtain a SparkSession using the SparkConf
        SparkSession sc = SparkSession.builder().config(conf).getOrCreate();

        // Update spark status STARTED in database
        LOG.info("Changing summarization state to STARTED.");
        service.setSummarizationStatus(sc, SummarizationStatus.STARTED);

        // ZonedDateTime for midnights truncated to days
        final ZonedDateTime midnight = ZonedDateTime.now(ZoneId.of("UTC")).truncatedTo(ChronoUnit.DAYS);

        // ZonedDateTime for midnight two days ago
        final ZonedDateTime previous2DaysAgoMidnight = midnight.minusDays(2);

        // ZonedDateTime for midnight three days ago - This is make sure to run 1 day if no summary was done.
        final ZonedDateTime previous3DaysAgoMidnight = midnight.minusDays(3);

        Timestamp lastSummarization = service.getLastSummarizationValue(sc);

        // check summarization value
        if (lastSummarization == null) {
            lastSummarization = new Timestamp(previous3DaysAgoMidnight.toInstant().toEpochMilli());
        }

        // Read back in UTC so the day difference is measured against the UTC midnights computed
        // above.
        ZonedDateTime zonedLastSummarization = ZonedDateTime.ofInstant(lastSummarization.toInstant(), ZoneId.of("UTC"));
        long dayDiff = service.getDayDifference(zonedLastSummarization, previous2DaysAgoMidnight);

        // RUNNING is written only when at least one day is due; otherwise the status goes straight
        // from STARTED to COMPLETED.
        if (dayDiff > 0) { // positive means do summarization
            // Update spark status running in database
            LOG.info("Changing summarization state to RUNNING.");
            service.setSummarizationStatus(sc, SummarizationStatus.RUNNING);
        }
        
        while (dayDiff > 0) {
            // date for this run
            service.setDateToSummarize(previous2DaysAgoMidnight.minusDays(dayDiff));
            int[] intervals = SummaryService.getSupportedIntervals();
            // Pairs neighbouring intervals: intervals {a, b, c} give (a, b) then (b, c). Fewer
            // than two entries means no summary runs. The three summaries run in this order for
            // each pair.
            for (int i = 0; i < intervals.length - 1; i++) {
                service.doSummary(sc, intervals[i], intervals[i + 1]);
                service.doResourceMetricsSummary(sc, intervals[i], intervals[i + 1]);
                service.doContainerSummary(sc, intervals[i], intervals[i + 1]);
            }

            // update summarization value
            service.setLastSummarizationValue(sc, previous2DaysAgoMidnight.minusDays(dayDiff - 1));
            dayDiff--;
        }

        // Update spark status COMPLETED in database
        LOG.info("Changing summarization state to COMPLETED.");
        service.setSummarizationStatus(sc, SummarizationStatus.COMPLETED);

        // Log the storage times.
        LOG.info(service.getStorageTime());

        // Releases the Spark session once every due day and the final status have been written.
        sc.stop();
    }

    private static void setupLogger() {
        final PatternLayout layout = new PatternLayout();
        layout.setConversionPattern("%d{yyyy-MM-dd HH:mm:ss} %-5p %m%n");

        final ConsoleAppender consoleAppender = new ConsoleAppender();
        consoleAppender.setTarget("System.out");
        consoleAppender.setLayout( layout );
        consoleAppender.activateOptions();
        final org.apache.log4j.Logger rootLogger = org.apache.log4j.Logger.getRootLogger();
        // Root at WARN keeps library output quiet while com.cyrenia classes log at INFO.
        rootLogger.setLevel(Level.WARN);
        org.apache.log4j.Logger.getLogger( "com.cyrenia" ).setLevel( Level.INFO );
        rootLogger.addAppender( consoleAppender );
        // Fetched after the levels and appender are set; as a com.cyrenia logger it logs at INFO
        // through the root's console appender.
        LOG = org.apache.log4j.Logger.getLogger( Spark.class );
    }
}
