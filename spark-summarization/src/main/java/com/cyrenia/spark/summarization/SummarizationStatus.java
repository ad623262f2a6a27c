/*
 * Job states that setSummarizationStatus stores as text via their enum names.
 */
package com.cyrenia.spark.summarization;

public enum SummarizationStatus {
	PENDING,STARTED,RUNNING,COMPLETED,SCHEDULED, UNKNOWN	
}
