/*
 * Summarization job states; the Cassandra service stores and parses them by name.
 */
package com.cyrenia.data.management;

public enum SummarizationStatus {
    PENDING,
    STARTED,
    RUNNING,
    COMPLETED,
    SCHEDULED,
    UNKNOWN
}
