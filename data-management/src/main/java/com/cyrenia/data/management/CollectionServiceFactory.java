/*
 * Maps a database configuration's type to a CollectionService: only "cassandradb" is supported,
 * and any other type throws a RuntimeException.
 */
package com.cyrenia.data.management;

import com.cyrenia.data.configuration.DatabaseConfiguration;
import com.cyrenia.data.management.cassandra.CassandraCollectionService;

public class CollectionServiceFactory {

	public static CollectionService getCollectionService(DatabaseConfiguration configuration) {
		if (configuration.getType().equals("cassandradb")) return new CassandraCollectionService(configuration);
		throw new RuntimeException ("This database type '" + configuration.getType() + "' is not supported");
	}

}
