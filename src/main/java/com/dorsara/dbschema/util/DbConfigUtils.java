/*
 * Reads per-application configuration values from the tb_config table of a separate config
 * database, over its own lazily opened JDBC connection. It serves them through a Cache whose
 * loader is loadValue. getConfig reads a key through that cache, and asMap copies whatever the
 * cache currently holds. initialized reports whether the connection is open, and close releases
 * it.
 */
package com.dorsara.dbschema.util;

import com.dorsara.dbschema.cache.Cache;
import com.dorsara.dbschema.cache.Element;
import com.dorsara.dbschema.config.ConfigInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从数据库读取配置值的类
 */
public class DbConfigUtils {

	private static final Logger LOG = LoggerFactory.getLogger(DBUtils.class);

	private static Connection connection;

	/**
	 * The URL comes from the config-database settings, not the schema-database settings used by
	 * DBUtils. A connection error is logged and leaves the field unchanged.
	 */
	private static void init() {

		String jdbcUrl = String.format("jdbc:mysql://%1$s:%2$s/%3$s", ConfigInfo.getConfigDbHost(),
				ConfigInfo.getConfigDbPort(),
				ConfigInfo.getConfigDbName());

		try {
			if (connection != null && !connection.isClosed()) {
				return;
			}
		} catch (SQLException e) {
			LOG.error(e.getMessage());
		}

		try {
			Class.forName(ConfigInfo.getJdbcDriver());
			connection = DriverManager.getConnection(jdbcUrl, ConfigInfo.getConfigDbUsername(),
					ConfigInfo.getConfigDbPassword());
		} catch (Exception e) {
			LOG.error("init config db connection error," + e.getMessage(), e);
		}

	}

	private static Connection getConn() {
		try {
			if (connection == null || connection.isClosed()) {
				init();
			}
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
		}
		return connection;
	}

	private static void closeConnection() {
		try {
			if (connection != null && !connection.isClosed()) {
				connection.close();
			}
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	private static Cache<String, String> cache = new Cache<>(DbConfigUtils::loadValue);

	/**
	 * Looks up the row for the current app id and the given key. It returns null when no row
	 * matches or when any exception is caught, such as a failed query or a connection that could
	 * not be opened.
	 */
	public static Element<String, String> loadValue(String key) {
		Connection conn = getConn();
		try (PreparedStatement stmt = conn
					.prepareStatement("SELECT c_value,c_expire_seconds FROM tb_config WHERE c_appid=? AND c_key=?")) {

			stmt.setString(1, ConfigInfo.getAppId());
			stmt.setString(2, key);

			// Closing the statement in try-with-resources also closes this ResultSet.
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				String c_value = rs.getString("c_value");
				long expire = rs.getLong("c_expire_seconds");

				// When c_expire_seconds is 0 or negative, the configured default expiry is used
				// instead.
				if (expire < 1) {
					expire = ConfigInfo.getDefaultCacheExpireSeconds();
				}
				// Expiry is kept in seconds, as Cache counts it.
				return new Element<>(key, c_value, expire);
			} else {
				return null;
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * 是否已经初始化
	 */
	public static boolean initialized() {
		try {
			return connection != null && !connection.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}

	public static void close() {
		closeConnection();
	}

	public static String getConfig(String key) {
		return cache.get(key);
	}

	public static Map<String, String> asMap() {
		// The result is a separate HashMap holding each cached element's value under its key.
		ConcurrentHashMap<String, Element<String, String>> map = cache.asMap();
		Map<String, String> res = new HashMap<>();
		map.forEach((key, element) -> {
			res.put(key, element.getValue());
		});
		return res;
	}

	public static void clearUp() {
		cache.cleanUp();
	}
}
