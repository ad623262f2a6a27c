/*
 * Value object for retention lengths in days, one per summary interval plus process data, as
 * CollectionService subtracts them with minusDays. Gson fills the fields through their
 * SerializedName keys and does not run this class's constructor, so a parsed object must be
 * checked with validate(); the constructor and setters check each value directly. Every stored
 * value must be positive.
 */
package com.cyrenia.data.management;

import com.google.gson.annotations.SerializedName;

public class Retention {
	/**
	 * These names are the JSON keys of the retention response; a missing key leaves the field at
	 * 0, which validate then rejects.
	 */
	@SerializedName("one_sec_summary")
	private int m_oneSecondRetention;

	@SerializedName("one_min_summary")
	private int m_oneMinuteRetention;
	
	@SerializedName("five_min_summary")
	private int m_fiveMinuteRetention;
	
	@SerializedName("fifteen_min_summary")
	private int m_fifteenMinuteRetention;

	@SerializedName("one_hr_summary")
	private int m_oneHourRetention;

	@SerializedName("process_data_summary")
	private int m_processDataRetention;

	/**
	 * All six values are checked before any is assigned, so a bad value throws before the object
	 * is filled.
	 */
	public Retention(int oneSecondRetention, int oneMinuteRetention, int fiveMinuteRetention, int fifteenMinuteRetention, int oneHourRetention, int processDataRetention) {
		validateRetention(oneSecondRetention);
		validateRetention(oneMinuteRetention);
		validateRetention(fiveMinuteRetention);
		validateRetention(fifteenMinuteRetention);
		validateRetention(oneHourRetention);
		validateRetention(processDataRetention);
		
		m_oneSecondRetention = oneSecondRetention;
		m_oneMinuteRetention = oneMinuteRetention;
		m_fiveMinuteRetention = fiveMinuteRetention;
		m_fifteenMinuteRetention = fifteenMinuteRetention;
		m_oneHourRetention = oneHourRetention;
		m_processDataRetention = processDataRetention;
	}

	/**
	 * Rechecks the fields as they stand, for objects built by Gson rather than by the constructor.
	 */
	public void validate() {
		validateRetention(m_oneSecondRetention);
		validateRetention(m_oneMinuteRetention);
		validateRetention(m_fiveMinuteRetention);
		validateRetention(m_fifteenMinuteRetention);
		validateRetention(m_oneHourRetention);
		validateRetention(m_processDataRetention);
	}
	
	
	/**
	 * Throws rather than returning a result.
	 */
	private static void validateRetention(int retention) {
		// Zero and negative lengths are rejected, e.g. 0 throws "Retention length of 0 is not
		// supported."
		if (retention <= 0) throw new RuntimeException("Retention length of " + retention + " is not supported.");
	}

	public int getOneSecondRetention() {
		return m_oneSecondRetention;
	}

	public void setOneSecondRetention(int length) {
		// Validation runs first, so a rejected length leaves the current value in place.
		validateRetention(length);
		this.m_oneSecondRetention = length;
	}

	public int getOneMinuteRetention() {
		return m_oneMinuteRetention;
	}

	public void setOneMinuteRetention(int length) {
		validateRetention(length);
		this.m_oneMinuteRetention = length;
	}

	public int getFiveMinuteRetention() {
		return m_fiveMinuteRetention;
	}

	public void setFiveMinuteRetention(int length) {
		validateRetention(length);
		this.m_fiveMinuteRetention = length;
	}

	public int getFifteenMinuteRetention() {
		return m_fifteenMinuteRetention;
	}

	public void setFifteenMinuteRetention(int length) {
		validateRetention(length);
		this.m_fifteenMinuteRetention = length;
	}

	public int getOneHourRetention() {
		return m_oneHourRetention;
	}

	public void setOneHourRetention(int length) {
		validateRetention(length);
		this.m_oneHourRetention = length;
	}
	
	public int getProcessDataRetention() {
		return m_processDataRetention;
	}

	public void setProcessDataRetention(int length) {
		validateRetention(length);
		this.m_processDataRetention = length;
	}

	/**
	 * Written to the log by dropCollections before collections are dropped.
	 */
	@Override
	public String toString() {
		return "Retentions [one_sec_summary = " + getOneSecondRetention() + " one_min_summary = " + getOneMinuteRetention() 
				+ " five_min_summary = " + getFiveMinuteRetention() + " fifteen_min_summary = " + getFifteenMinuteRetention() 
				+ " one_hour_summary = " + getOneHourRetention() + " process_data_summary = " + getProcessDataRetention() +"]";
	}
}
