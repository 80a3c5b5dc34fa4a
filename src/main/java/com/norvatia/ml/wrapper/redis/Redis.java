package com.norvatia.ml.wrapper.redis;

import java.util.HashSet;
import java.util.Set;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

/**
 * The shared Redis cluster client, on the comma separated host:port list of the system property
 * ml.redis.nodes.
 */
public final class Redis {

  private static JedisCluster cluster;

  private Redis() {
  }

  public static synchronized JedisCluster getCluster() {
    if (cluster == null) {
      Set<HostAndPort> nodes = new HashSet<>();
      for (String node : System.getProperty("ml.redis.nodes", "localhost:7000").split(",")) {
        nodes.add(HostAndPort.from(node.trim()));
      }
      cluster = new JedisCluster(nodes);
    }
    return cluster;
  }

}
