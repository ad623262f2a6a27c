package com.cyrenia.data.management;

import com.cyrenia.data.configuration.SummarizationConfiguration;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.apache.spark.launcher.SparkAppHandle;
import org.apache.spark.launcher.SparkLauncher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable that launches the Spark summarization job once a day at a fixed minute offset after UTC
 * midnight, optionally once at startup, and records its progress as a stored status.
 */
public class SummarizationService implements Runnable {
    
    private static final Logger LOG = LoggerFactory.getLogger(SummarizationService.class);

    private final int _executionOffset;
    private boolean _initialSummarization;
    private final String _jarFile;
    private final String _configFile;
    private final String _class;
    private final String _controllerURI;
    private final String _sparkHome;
    private final String _sparkDriverMemory;
    private final int _sparkExecutorCores;
    private final String _sparkExecutorMemory;
    private final String _sparkDeployMode;
    private CollectionService _collectionService;
    
    public SummarizationService(SummarizationConfiguration config, CollectionService collectionService) {
        _executionOffset = config.getDailyExecutionOffsetInMinutes();
        _initialSummarization = config.getSummarizeOnStartup();
        _jarFile = config.getJar();
        _class = config.getJarClass();
        _configFile = config.getConfiguration();
        _controllerURI = config.getSpark().getControllerURL();
        _sparkHome = config.getSpark().getHome();
        _sparkDriverMemory = config.getSpark().getDriverMemory();
        _sparkExecutorCores = config.getSpark().getExecutorCores();
        _sparkExecutorMemory = config.getSpark().getExecutorMemory();
        _sparkDeployMode = config.getSpark().getDeployMode();
        _collectionService = collectionService;
    }

    /**
     * Blocks until the launched job is done. In client mode it waits on the launcher handle. In
     * any other deploy mode it polls the status stored through the collection service, until the
     * next daily run is due at the latest.
     */
    private boolean waitForSparkCompletion(SparkAppHandle sparkApp) {
        if (!_sparkDeployMode.equals("client")) {
            LOG.info("Summarization process submitted");
            SummarizationStatus status = _collectionService.getSummarizationStatus();
            long statusChecks = 0;
            long sleepTimeInMilliseconds = 30 * 1000;
            long deployTimeoutInMilliseconds = 15 * 60 * 1000;
            // With 30 s sleeps and a 15 min timeout this allows 30 status checks. That limit
            // applies only while the status stays PENDING. Any other state that is not COMPLETED,
            // such as RUNNING from a job that failed or UNKNOWN from a failed read, is polled
            // until the next daily run is due.
            long maxPendingStatusChecks = deployTimeoutInMilliseconds / sleepTimeInMilliseconds;
            long nextExecutionTime = getNextExecutionTime().getTimeInMillis();
            while (status != SummarizationStatus.COMPLETED) {
                try {
                    LOG.info("Waiting for remote summarization job to complete");
                    Thread.sleep(sleepTimeInMilliseconds);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restored so that the run loop stops too.
                    Thread.currentThread().interrupt();
                    break;
                }
                ++statusChecks;
                status = _collectionService.getSummarizationStatus();
                if ((status == SummarizationStatus.PENDING) && (statusChecks >= maxPendingStatusChecks)) {
                    LOG.error("The summarization job failed to start after " + (deployTimeoutInMilliseconds / 1000) + " seconds");
                    break;
                }
                if (System.currentTimeMillis() >= nextExecutionTime) {
                    LOG.error("The summarization job did not complete before the next summarization time");
                    break;
                }
            }
            if (status == SummarizationStatus.COMPLETED) {
                LOG.info("Summarization process completed successfully.");
            }
            else {
                LOG.info("Summarization process completed in state: " + status.toString());
            }
            // Returns true for any ending: completion, either timeout or an interrupted sleep. Only
            // client mode reports an interrupted wait as false.
            return true;
        }
        else {
            // Client mode waits for the summarization job to reach a final state.
            CountDownLatch countDownLatch = new CountDownLatch(1);
            sparkApp.addListener(new SparkAppHandle.Listener() {
                @Override
                public void stateChanged(SparkAppHandle handle) {
                    LOG.info("Summarization job state change: " + handle.getState());
                    // A final state covers FINISHED, FAILED, KILLED and LOST alike, so the latch
                    // does not tell success from failure.
                    if (handle.getState().isFinal()) {
                        countDownLatch.countDown();
                    }
                }

                @Override
                public void infoChanged(SparkAppHandle handle) {}
            });
            try {
                LOG.info("Waiting for summarization job to complete...");
                countDownLatch.await();
                LOG.info("Spark job " + sparkApp.getAppId() + " completed in state " + sparkApp.getState());
                return true;
            } catch (InterruptedException e) {
                LOG.error("Wait for client deployment of spark job " + sparkApp.getAppId() + " failed");
                e.printStackTrace();
                // Restored so that the run loop stops too.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    // Launches the summarization job through the SparkLauncher with the configured jar file.  This is a
    // synchronous call that waits until the summarization job finishes or the wait is given up.
    //
    // Returns false if the job could not be launched or the wait was interrupted, otherwise true
    private boolean sparkStart() {
        // The configuration file path is the only argument given to the job's main class.
        String [] appArgs = new String[] { _configFile };
            
        SparkLauncher spark = new SparkLauncher()
            .setVerbose(true)
            .setSparkHome(_sparkHome)
            .setAppResource(_jarFile)
            .setMainClass(_class)
            .setMaster(_controllerURI)
            .setDeployMode(_sparkDeployMode)
            .setConf("spark.driver.memory", _sparkDriverMemory)
            .setConf("spark.executor.cores", Integer.toString(_sparkExecutorCores))
            .setConf("spark.executor.memory", _sparkExecutorMemory)
            .setConf("spark.launcher.childProcLoggerName", "vityl-summarization")
            .addAppArgs(appArgs)
            .redirectToLog(LOG.getName());

        try {
            // PENDING is written before launch so that polling starts from a known state, and the
            // start timeout applies from the first check.
            _collectionService.setSummarizationStatus(SummarizationStatus.PENDING);
            return waitForSparkCompletion(spark.startApplication());
        } catch (IOException e) {
            LOG.error("Failed to execute the spark summarization process");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Checks existence, then type, then readability, and logs only the first reason that fails.
     */
    private boolean isReadableFile(String filename) {
        boolean isValid = true;
        File test = new File(filename);
        if (!test.exists()) {
            isValid = false;
            LOG.error("The file " + filename + " does not exist.");
        }
        else if (!test.isFile()) {
            isValid = false;
            LOG.error(filename + " is not a file.");
        }
        else if (!test.canRead()) {
            isValid = false;
            LOG.error("The file " + filename + " is not readable.");
        }
        return isValid;
    }

    private boolean isReadableDirectory(String path) {
        boolean isValid = true;
        File test = new File(path);
        if (!test.exists()) {
            isValid = false;
            LOG.error("The path " + path + " does not exist.");
        }
        else if (!test.isDirectory()) {
            isValid = false;
            LOG.error(path + " is not a directory.");
        }
        else if (!test.canRead()) {
            isValid = false;
            LOG.error("The path " + path + " is not readable.");
        }
        return isValid;
    }

    /**
     * Runs before every launch, not just at startup, so files fixed or broken while the service
     * runs are picked up on the next cycle.
     */
    private boolean isValid() {
        if (!isReadableFile(_jarFile)) {
            LOG.error("The summarization jar file does not exist or is not readable");
            return false;
        }
        if (!isReadableFile(_configFile)) {
            LOG.error("The summarization configuration file does not exist or is not readable");
            return false;
        }
        if (!isReadableDirectory(_sparkHome)) {
            LOG.error("The SPARK_HOME location " + _sparkHome + " does not exist or is not readable");
            return false;
        }
        return true;        
    }

    // Returns the absolute time of the next time the summarization job should run based on the daily offset.
    private Calendar getNextExecutionTime() {
        // Define the UTC time when the summarization should run
        Calendar executionTime = new GregorianCalendar();
        executionTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        executionTime.setTimeInMillis(System.currentTimeMillis());
        executionTime.set(Calendar.HOUR_OF_DAY, 0);
        executionTime.set(Calendar.MINUTE, 0);
        executionTime.set(Calendar.SECOND, 0);
        executionTime.set(Calendar.MILLISECOND, 0);
        // Example: offset 90 gives 01:30 UTC today. At 02:00 UTC that time has passed, so the run
        // moves to 01:30 UTC tomorrow. Calendar.add normalises offsets outside 0..1439 into other
        // days.
        executionTime.add(Calendar.MINUTE, _executionOffset);  // Offset minutes after midnight
        if (executionTime.getTimeInMillis() < System.currentTimeMillis()) {
            executionTime.add(Calendar.DATE, 1);  // Today's execution time has passed, run tomorrow.
        }    
        // Log the execution time that will be executed
        SimpleDateFormat timeDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm z", Locale.getDefault());
        timeDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String UTCtime = timeDateFormat.format(executionTime.getTime());
        timeDateFormat.setTimeZone(TimeZone.getDefault());
        String localtime = timeDateFormat.format(executionTime.getTime());
        LOG.info("Next summarization time: " + UTCtime + " (" + localtime + ")");
        return executionTime;
    }

    // Returns the number of milliseconds until the execution time given.  This could be negative
    // if the execution time has already passed.
    private long getSleepTime(Calendar executionTime) {
        return executionTime.getTimeInMillis() - System.currentTimeMillis();        
    }

    @Override
    public void run() {
        LOG.info("Running summarization service");
        long sleepIntervalInMilliseconds;
        while (true) {
            // The startup flag skips the sleep only once. It is cleared here, so every later cycle
            // waits for the daily time.
            if (!_initialSummarization) {
                // Calculate the time to sleep until the next execution time
                Calendar nextExecutionTime = getNextExecutionTime();
                sleepIntervalInMilliseconds = getSleepTime(nextExecutionTime);
                try {
                    LOG.info("Sleeping for " + sleepIntervalInMilliseconds / 1000 + " seconds before next summarization");
                    // SCHEDULED is stored before sleeping, so readers of the status see it between
                    // runs.
                    _collectionService.setSummarizationStatus(SummarizationStatus.SCHEDULED);
                    Thread.sleep(sleepIntervalInMilliseconds);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt during this sleep, or one kept from the wait for the job, is the
                    // only way out of the loop.
                    break;  // Terminate the service
                }
            } 
            else {
                LOG.info("Performing summarization on startup");
                _initialSummarization = false;
            }
            if (isValid()) {
                LOG.info("Starting summarization...");
                if (!sparkStart()) {
                    LOG.error("Summarization failed");
                }
            } else {
                LOG.info("Summarization configuration is invalid.  Failed to start the summarization process.");
            }
        }
    }
}
