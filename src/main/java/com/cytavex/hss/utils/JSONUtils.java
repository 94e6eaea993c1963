package com.cytavex.hss.utils;

import org.json.JSONObject;

import java.util.Map;

/**
 * JSON helpers.
 */
public class JSONUtils {
	public static JSONObject mapToJson(Map<String, ?> map) {
		return new JSONObject(map);
	}
}
