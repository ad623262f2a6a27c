/*
 * Wraps one shared JedisCluster client built from the Redis settings, and offers string, set and
 * hash commands plus a pattern key scan on top of it. getConnector creates the single instance
 * lazily under a class lock. The constructor resolves one randomly chosen seed server, builds a
 * pool config, and opens the cluster over TLS from a keystore or over plain sockets. Each data
 * method runs one command on the shared client and, on any exception, logs it and returns null,
 * false, a partial list or nothing instead of throwing.
 */
package com.solnetro.srk.connector.redis;

import com.solnetro.srk.connector.config.Redis;
import com.solnetro.websocket.ssl.SSLConfiguration;
import com.solnetro.websocket.ssl.SSLContextFactory;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Connection;
import redis.clients.jedis.ConnectionPool;
import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisClientConfig;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.params.SetParams;
import redis.clients.jedis.resps.ScanResult;

public class RedisConnector {
    private static final Logger logger = LoggerFactory.getLogger(RedisConnector.class);
    private static final int MINIMUM_POOL_SIZE = 1000;
    private static final int MAXIMUM_POOL_SIZE = 4000;
    /**
     * Volatile so the unlocked first read in getConnector sees an instance fully built by another
     * thread.
     */
    private static volatile RedisConnector connector = null;

    private SSLConfiguration sslConfiguration;
    /**
     * Package-private; the data methods each copy it into a local of the same name.
     */
    JedisCluster jedisCluster = null;

    /**
     * Only the first successful call uses its config; later calls return the existing instance and
     * ignore their argument. If construction throws, connector stays null and the next call tries
     * again.
     */
    public static RedisConnector getConnector(Redis config) throws Exception {
        if (connector == null) {
            synchronized (RedisConnector.class) {
                if (connector == null) connector = new RedisConnector(config);
            }
        }

        return connector;
    }

    /**
     * JedisCluster gets a single seed address and learns the other nodes from it, so an
     * unreachable seed picked here fails the whole construction.
     */
    private RedisConnector(Redis config) throws Exception {
        String server  = config.getOneServer();
        String redisPassword = config.getPassword();
        if (config.getKeyStoreFilePath() != null) {
            sslConfiguration = new SSLConfiguration(config.getKeyStoreFilePath(),
                    config.getKeyStorePassword() == null ? null : config.getKeyStorePassword().toCharArray());
        }

        Set<HostAndPort> jedisClusterAddresses = new HashSet<>();
        try {
            // The host part is resolved to a numeric address and paired with the parsed port; an
            // unresolvable host or a missing port throws, is logged and ends construction.
            String hostAddress = InetAddress.getByName(config.getServerIP(server)).getHostAddress();
            HostAndPort hostAndPort = new HostAndPort(hostAddress, config.getServerPort(server));
            jedisClusterAddresses.add(hostAndPort);
        } catch (Exception e) {
            logger.error("Exception", e);
            throw e;
        }

        try {
            GenericObjectPoolConfig<Connection> poolConfig = new GenericObjectPoolConfig<Connection>();
            // Idle bounds come from the config and are 0 when the file leaves them out;
            // setMaxTotal(-1) means commons-pool2 puts no cap on connections per node.
            poolConfig.setMinIdle(config.getMinConnectionSize());
            poolConfig.setMaxIdle(config.getMaxConnectionSize());
            poolConfig.setMaxTotal(-1);
            poolConfig.setTestWhileIdle(true);
            // A borrower waits at most 4 seconds for a free pooled connection before failing.
            poolConfig.setMaxWait(Duration.ofSeconds(4));

            // count stays 1; it only labels the debug log lines.
            int count = 1;
            JedisCluster jedisCluster;

            // TLS is used only when an SSLConfiguration was built above and carries a keystore
            // path; otherwise the plain branch runs.
            if (sslConfiguration != null && sslConfiguration.getKeyStoreFilePath() != null) {
                sslConfiguration.setTrustAllCerts(false);
                sslConfiguration.setUseKeystoreFile(true);
                JedisClientConfig jedisClientConfig = DefaultJedisClientConfig.builder().
                        password(redisPassword).
                        ssl(true).
                        sslSocketFactory(SSLContextFactory.createSSLContext(sslConfiguration).getSocketFactory()).
                        connectionTimeoutMillis(5000).
                        socketTimeoutMillis(5000).
                        build();

                long startTime = System.currentTimeMillis();
                logger.debug("Creating new connection [" + (count) + "] to redis cluster: " + jedisClusterAddresses);
                // Connect and socket timeouts are 5 seconds each, and the 1 is the attempt limit,
                // so a failed command is not retried.
                jedisCluster = new JedisCluster(jedisClusterAddresses, jedisClientConfig, 1, poolConfig);
                long endTime = System.currentTimeMillis();
                logger.debug("Created new cluster connection [" + (count) + "] to: " + jedisClusterAddresses + " timeTaken: " + (endTime - startTime));
            } else {
                long startTime = System.currentTimeMillis();
                logger.debug("Creating new connection [" + (count) + "] to redis cluster: " + jedisClusterAddresses);
                // Plain sockets with a 5 second connect timeout, a 10 second socket timeout and a
                // single attempt per command.
                jedisCluster = new JedisCluster(jedisClusterAddresses, 5000, 10000, 1, redisPassword, poolConfig);
                long endTime = System.currentTimeMillis();
                logger.debug("Created new cluster connection [" + (count) + "] to: " + jedisClusterAddresses + " timeTaken: " + (endTime - startTime));
            }
            this.jedisCluster = jedisCluster;
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
            throw err;
        }
    }

    public JedisCluster getJedisCluster() {
        return jedisCluster;
    }

    /**
     * Closes the shared client but keeps the singleton, so later callers of getConnector get the
     * closed client and their commands fail and are logged.
     */
    public void close() {
        jedisCluster.close();
    }

    /**
     * Returns null when the command fails, while a missing key gives an empty set, so callers must
     * handle both.
     */
    public Set<String> smembers(String key) {
        JedisCluster jedisCluster = null;
        Set<String> redisSet = null;
        try {
            jedisCluster = getJedisCluster();
            redisSet = jedisCluster.smembers(key);
        } catch (Exception e) {
            logger.error("", e);
        }

        return redisSet;
    }

    /**
     * Null means either that the key is absent or that the command failed; the two cannot be told
     * apart here.
     */
    public String get(String key) {
        JedisCluster jedisCluster = null;
        String value = null;
        try {
            jedisCluster = getJedisCluster();
            value = jedisCluster.get(key);
        } catch (Exception e) {
            logger.error("", e);
        }

        return value;
    }

    public void set(String key, String value) {
        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            jedisCluster.set(key, value);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * A positive time sets the key with PX in milliseconds, e.g. 1500 expires it after 1.5
     * seconds; zero or a negative time stores it with no expiry.
     */
    public void setWithExpirationTime(String key, String value, long millisTime) {
        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            if (millisTime > 0) {
                jedisCluster.set(key, value, new SetParams().px(millisTime));
            } else {
                jedisCluster.set(key, value);
            }
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * PEXPIRE takes milliseconds; with zero or a negative time Redis removes the key at once.
     */
    public void addExpirationTimeToKey(String key, long millisTime) {
        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            jedisCluster.pexpire(key, millisTime);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    public void sadd(String key, String value) {
        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            jedisCluster.sadd(key, value);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * The set is copied into an array for the varargs SADD; an empty set leaves the command
     * without members, and the resulting error is only logged.
     */
    public void sadd(String key, Set<String> valueSet) {
        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            jedisCluster.sadd(key, valueSet.toArray(new String[valueSet.size()]));
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    public void srem(String key, String value) {
        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            jedisCluster.srem(key, value);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    public void srem(String key, String[] valueArray) {
        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            jedisCluster.srem(key, valueArray);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    public void del(String key) {
        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            jedisCluster.del(key);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * A one-argument call binds to del(String) above; with several keys, Redis Cluster needs all
     * of them in one hash slot, or the command fails and is only logged.
     */
    public void del(String... key) {
        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            jedisCluster.del(key);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * Writes every map entry as a field of one hash in a single HSET, overwriting fields that
     * already exist.
     */
    public void hset(String key, Map<String, String> map) {
        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            jedisCluster.hset(key, map);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    public void hset(String key, String field, String value) {
        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            jedisCluster.hset(key, field, value);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    public void hdel(String key, String field) {
        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            jedisCluster.hdel(key, field);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    public void hdel(String key, String... field) {
        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            jedisCluster.hdel(key, field);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * False covers both a missing field and a failed command.
     */
    public boolean hexists(String key, String field) {
        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            return jedisCluster.hexists(key, field);
        } catch (Exception e) {
            logger.error("", e);
            return false;
        }
    }

    public String hget(String key, String field) {
        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            return jedisCluster.hget(key, field);
        } catch (Exception e) {
            logger.error("", e);
            return null;
        }
    }

    /**
     * A missing key yields an empty map from Redis; null comes back only on failure.
     */
    public Map<String, String> hgetAll(String key) {
        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            return jedisCluster.hgetAll(key);
        } catch (Exception e) {
            logger.error("", e);
            return null;
        }
    }

    /**
     * SCAN walks the keyspace of each primary node in batches of about 100 until the cursor comes
     * back to "0". A key may appear twice, and after an error the keys gathered so far are
     * returned.
     */
    public List<String> getKeyListByPattern(String matchPattern){
        List<String> keys = new ArrayList<String>();
        try {
            JedisCluster jedisCluster = getJedisCluster();
            // The same pattern and count go to every node's SCAN; count is only a size hint, so a
            // batch can hold more or fewer keys.
            ScanParams scanParams = new ScanParams();
            scanParams.match(matchPattern);
            scanParams.count(100);
            // Each primary holds its own slots, so every one is scanned; replicas would repeat them.
            for (ConnectionPool pool : jedisCluster.getClusterNodes().values()) {
                // Each node's connection is borrowed from that node's pool and closed with the
                // Jedis wrapper after its scan.
                try (Jedis node = new Jedis(pool.getResource())) {
                    // The first element of the ROLE reply is the role name; nodes reporting
                    // anything but master are skipped.
                    if (!"master".equals(node.role().get(0))) continue;
                    String cursor = "0";

                    do {
                        ScanResult<String> scanResult = node.scan(cursor, scanParams);
                        keys.addAll(scanResult.getResult());
                        cursor = scanResult.getCursor();
                    } while(!cursor.equals("0"));
                }
            }
        } catch (Exception ex){
            // The catch sits outside the node loop, so one failing node also stops the scan of all
            // nodes after it.
            logger.error("Error fetching data from Redis: ", ex);
        }
        return keys;
    }
}
