/*
 * Parses a page's JSON call request into a JInterfaceInvoke and builds the JSON replies sent back.
 * A request must be an object whose "app" is "PHPWIND" and that has "object", "func" and "args"; a
 * missing field or a non-object input yields null instead of throwing. The buildResult variants
 * wrap a value as {"success":true,"result":...}, and buildResultError sets success false with an
 * empty result plus the error text. Each builder returns null if building fails.
 */
package com.vallatia.js_interface;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

//
//The invoke format of java interface is:
//{ "app":"PHPWIND",
//	"object":"followee",
//	"func":"follow",
//	"args":["123", "456"]
//	}
//

public class JavaInterfaceParser {	
	public static JInterfaceInvoke parser(String callMessage) {
		try {
			JSONTokener tokener = new JSONTokener(callMessage);
			// A top-level value that is not an object throws ClassCastException, which the outer
			// catch turns into null.
			JSONObject root = (JSONObject) tokener.nextValue();
			String app;
			try {
				app = root.getString("app");
			} catch(JSONException e) {
				return null;
			}
			if (!app.equals("PHPWIND")) {
				return null;
			}
			JInterfaceInvoke invoke = new JInterfaceInvoke();
			try {
				invoke.className = root.getString("object");
				invoke.functionName = root.getString("func");
				JSONArray args = root.getJSONArray("args");
				for (int i = 0; i < args.length(); i++) {
					// Uses exact class checks: a nested array becomes a String[] and a string
					// stays a String. Numbers, booleans or objects leave isArray false and param
					// null but are still added, so argument positions are kept.
					Object arg = args.get(i);
					JInterfaceInvoke.InvokeParams ip = new JInterfaceInvoke.InvokeParams();
					if (arg.getClass().equals(JSONArray.class)) {
						ip.isArray = true;
						JSONArray paramArray = (JSONArray)arg;
						ip.params = new String[paramArray.length()];
						for (int j = 0; j < paramArray.length(); j++) {
							ip.params[j] = paramArray.getString(j);
						}
					} else if (arg.getClass().equals(String.class)) {
						ip.isArray = false;
						ip.param = (String)arg;
					}
					invoke.args.add(ip);
				}
				return invoke;
			}catch(JSONException e) {
				return null;
			}
		} catch (JSONException | ClassCastException e) {
			return null;
		}
	}
	

	
	public static String buildResult(boolean result) {
		String json = null;
		try {
			JSONObject root = new JSONObject();
			root.put("success", true);
			root.put("result", result);
			json = root.toString();
		} catch (JSONException e) {}
		return json;
	}
	
	public static String buildResult(String result) {
		String json = null;
		try {
			JSONObject root = new JSONObject();
			root.put("success", true);
			root.put("result", result);
			json = root.toString();
		} catch (JSONException e) {}
		return json;
	}
	
	public static String buildResult(ArrayList<String> result) {
		String json = null;
		try {
			JSONObject root = new JSONObject();
			root.put("success", true);
			JSONArray array = new JSONArray();
			for (int i = 0; i < result.size(); i++) {
				array.put(result.get(i));
			}
			root.put("result", array);
			json = root.toString();
		} catch (JSONException e) {}
		return json;
	}

	public static String buildResultError(String error) {
		String json = null;
		try {
			JSONObject root = new JSONObject();
			root.put("success", false);
			root.put("result", "");
			root.put("error", error);
			json = root.toString();
		} catch (JSONException e) {}
		return json;
	}
	
	public static class JInterfaceInvoke {
		public String className;
		public String functionName;
		public ArrayList<InvokeParams>args = new ArrayList<InvokeParams>();
					
		public static class InvokeParams {
			/**
			 * Selects which field carries the value: params when true, param when false.
			 */
			boolean isArray;
			String param;
			String[]params;
		}
	}
}
