/*
 * Reads configuration with the database as the first source and the environment table as the
 * fallback. Each getter asks DbConfigUtils for the key and uses EnvConfigUtils only when the
 * database value is blank. Database text is parsed literally, while the fallback path goes through
 * the EnvConfigUtils expression evaluation, so 60*60 works only from the environment.
 */
package com.dorsara.dbschema.util;

import com.dorsara.dbschema.config.ConfigInfo;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyUtils {

	private static final Logger log = LoggerFactory.getLogger(ConfigInfo.class);

	private PropertyUtils() {

	}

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
	 * A non-blank database value that is not a decimal long throws NumberFormatException to the
	 * caller. getInt instead logs and falls back.
	 */
	public static Long getLong(String key, long defaultVal) {
		String config = DbConfigUtils.getConfig(key);
		if (StringUtils.isNotBlank(config)) {
			return Long.parseLong(config);
		} else {
			return EnvConfigUtils.getLong(key, defaultVal);
		}
	}

	public static int getInt(Enum key) {
		return getInt(key.toString());
	}

	public static int getInt(String key, int defaultVal) {
		// For example, a database value of abc is logged, and the environment value or defaultVal
		// is returned instead.
		String config = DbConfigUtils.getConfig(key);
		if (StringUtils.isNotBlank(config)) {
            try{
                return Integer.parseInt(config);
            }catch (NumberFormatException e){
                log.warn(e.getMessage(),e);
            }
		}
		return EnvConfigUtils.getInt(key, defaultVal);
	}

	public static String getString(String key) {
		// A key that is absent from both sources yields null, and a blank database value falls
		// through even when the environment has no value either.
		String res = DbConfigUtils.getConfig(key);
		if (StringUtils.isBlank(res)) {
			res = EnvConfigUtils.getString(key);
		}
		return res;
	}

	public static String getString(String key, String defaultVal) {
		String res = DbConfigUtils.getConfig(key);
		if (StringUtils.isBlank(res)) {
			res = EnvConfigUtils.getString(key);
		}
		// A blank environment value also gives defaultVal.
		return StringUtils.isBlank(res) ? defaultVal : res;
	}

	public static int getInt(String key) {
		return getInt(key, 0);
	}

	/**
	 * Database entries replace environment entries with the same key, unless blank. Only keys
	 * already cached from the database take part.
	 */
	public static Map<String, String> getStringByRegex(String regex) {
		Map<String, String> res = EnvConfigUtils.getStringByRegex(regex);
		DbConfigUtils.asMap().entrySet().stream().filter(e -> e.getKey().matches(regex) && StringUtils.isNotBlank(e.getValue())).forEach(e -> {
			res.put(e.getKey(), e.getValue());
		});
		return res;
	}

	public static Map<String, Integer> getIntByRegex(String regex) {
		Map<String, Integer> res = EnvConfigUtils.getIntByRegex(regex);
		// A blank database value is skipped, as in getInt. Any other unparseable one is stored as 0,
		// replacing any environment value for that key.
		DbConfigUtils.asMap().entrySet().stream().filter(e -> e.getKey().matches(regex) && StringUtils.isNotBlank(e.getValue())).forEach(e -> {
            int value = 0;
		    try{
                value=Integer.parseInt(e.getValue());
            }catch (NumberFormatException e1){
		        log.warn(e1.getMessage(),e1);
            }
			res.put(e.getKey(), value);
		});
		return res;
	}

	/**
	 * Only the text true, in any letter case, gives true. Null and any other text give false.
	 */
	public static boolean getBoolean(String key) {
		return Boolean.parseBoolean(getString(key));
	}
}
