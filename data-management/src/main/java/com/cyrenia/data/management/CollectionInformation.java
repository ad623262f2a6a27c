/*
 * Parses a day-stamped collection name into its base name, year and day of year, and compares two
 * such names by age. Names are split on underscores and accepted in three shapes only; any other
 * name throws IllegalArgumentException, which callers catch to pass over collections they do not
 * manage.
 */
package com.cyrenia.data.management;

public class CollectionInformation {
	private int collectionYear;
	private int collectionDayOfYear;
	private String collectionName;
	
	/**
	 * Accepts four parts with "data" second (process_data_Y_D), four parts starting with "metrics"
	 * (metrics_1000_Y_D) or five parts starting with "container" or "resource"
	 * (resource_metrics_1000_Y_D gives base name resource_metrics_1000); in each shape the last
	 * two parts are year Y and day of year D.
	 */
	public CollectionInformation(String name) {
		String [] components = name.split("_");
		String Year = null;
		String DayOfYear = null;
		
		if (components.length == 4 && "data".equals(components[1])) {
			Year = components[2];
			DayOfYear = components[3];
			collectionName = components[0] + "_" + components[1];
		}
		else if (components.length == 4 && "metrics".equals(components[0])) {
			Year = components[2];
			DayOfYear = components[3];
			collectionName = components[0] + "_" + components[1];
		}
		else if (components.length == 5 && ("container".equals(components[0]) || "resource".equals(components[0]))) {		
			Year = components[3];
			DayOfYear = components[4];
			collectionName = components[0] + "_" + components[1] + "_" + components[2];
		}
		else {
			throw new IllegalArgumentException ("This format: " + name + " is not supported.");
		}
		
		// NumberFormatException extends IllegalArgumentException, so a non-numeric year or day is
		// rethrown with the same message as an unknown shape.
		try {
			collectionYear = Integer.parseInt(Year);
			collectionDayOfYear = Integer.parseInt(DayOfYear);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException ("This format: " + name + " is not supported.");
		}
	}
	public int getCollectionYear() {
		return collectionYear;
	}
	public int getCollectionDayOfYear() {
		return collectionDayOfYear;
	}
	public String getCollectionName() {
		return collectionName;
	}
	/**
	 * Only names with equal base names are compared, so any other pair gives false; the year
	 * decides first, then the day, and the same day is not older.
	 */
	public boolean isOlderThan(CollectionInformation anotherCollection) {
		if (collectionName.equals(anotherCollection.getCollectionName())) {
			if (collectionYear < anotherCollection.getCollectionYear()) {
				return true;
			}
			else if (collectionYear == anotherCollection.getCollectionYear()) {
				return collectionDayOfYear < anotherCollection.getCollectionDayOfYear();
			}
		}
		return false;
	}
}
