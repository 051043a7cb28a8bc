/*
 * Builds one process-wide Properties table from the dbschema.properties resource, then environment
 * variables, then JVM system properties. Each later source overrides the same key from an earlier
 * one. Numeric getters evaluate the stored text as a JavaScript expression, so a value like 60*60
 * yields 3600, and they write the resulting number back into the table as decimal text. getProp
 * returns the shared table itself, so changes made through it are seen by every getter.
 */
package com.dorsara.dbschema.util;

import com.dorsara.dbschema.config.ConfigInfo;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 环境变量配置工具类
 */
public class EnvConfigUtils {

	private static final Logger log = LoggerFactory.getLogger(ConfigInfo.class);

	private static Properties prop;

	private static ScriptEngineManager manager;

	private static ScriptEngine jsEngine;

	static {
		prop = new Properties();
		try {
			// A missing resource makes getResourceAsStream return null, so load throws and only an
			// info message is logged. Environment and system values still load.
			try (InputStream in = ConfigInfo.class.getClassLoader().getResourceAsStream("dbschema.properties")) {
				prop.load(in);
			}
		} catch (Exception e) {
			log.info("no properties config file:dbschema.properties");
		}
		prop.putAll(System.getenv());
		// 启动参数的优先级最高
		prop.putAll(System.getProperties());

		manager = new ScriptEngineManager();
		jsEngine = manager.getEngineByName("JavaScript");
	}

	private static Object getEval(Enum key) throws ScriptException {
		return getEval(key.toString());
	}

	private static Object getEval(String key) throws ScriptException {
		return getEval(key, null);
	}

	/**
	 * A missing key yields defaultVal without evaluation. A present value is handed to the script
	 * engine as it is.
	 */
	private static Object getEval(String key, Object defaultVal) throws ScriptException {
		String val = getString(key);
		if (val == null) {
			return defaultVal;
		}
		return jsEngine.eval(val);
	}

	private EnvConfigUtils() {

	}

	/**
	 * Uses name(), while the numeric Enum overloads use toString(). The two differ for an enum
	 * that overrides toString.
	 */
	public static String getString(Enum key) {
		return getString(key.name());
	}

	public static long getLong(Enum key) {
		return getLong(key.toString());
	}

	public static long getLong(String key) {
		return getLong(key, 0);
	}

	/**
	 * Non-numeric results and evaluation errors return the default. A parsed value is written back
	 * as its decimal text, so a later read gives the same value.
	 */
	public static Long getLong(String key, long defaultVal) {
		try {
			// When the key is absent, the boxed default is also a Number, so the default itself is
			// written into the table under that key.
			Object eval = getEval(key, defaultVal);
			if (eval instanceof Number) {
				long value = ((Number) eval).longValue();
				prop.put(key, String.valueOf(value));
				return value;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return defaultVal;
	}

	public static int getInt(Enum key) {
		return getInt(key.toString());
	}

	public static int getInt(String key, int defaultVal) {
		try {
			Object eval = getEval(key, defaultVal);
			if (eval instanceof Number) {
				// intValue truncates a wider or fractional result. For example, 2.9 becomes 2, and
				// 2147483648 wraps to -2147483648.
				int value = ((Number) eval).intValue();
				prop.put(key, String.valueOf(value));
				return value;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return defaultVal;
	}

	public static Properties getProp() {
		return prop;
	}

	public static String getString(String key) {
		return prop.getProperty(key);
	}

	public static String getString(String key, String defaultVal) {
		return prop.getProperty(key, defaultVal);
	}

	public static int getInt(String key) {
		return getInt(key, 0);
	}

	public static Map<String, String> getStringByRegex(String regex) {
		Map<String, String> res = new HashMap<>();
		prop.keySet().stream().filter(key -> key.toString().matches(regex)).forEach(key -> {
			res.put(key.toString(), getString(key.toString()));
		});
		return res;
	}

	public static Map<String, Integer> getIntByRegex(String regex) {
		Map<String, Integer> res = new HashMap<>();
		prop.keySet().stream().filter(key -> key.toString().matches(regex)).forEach(key -> {
			// Each matching key goes through getInt, so a non-numeric value maps to 0 and a
			// numeric one is written back.
			res.put(key.toString(), getInt(key.toString()));
		});
		return res;
	}

	public static boolean getBoolean(String key) {
		return Boolean.parseBoolean(getString(key));
	}
}
