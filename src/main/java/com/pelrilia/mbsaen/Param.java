/*
 * Parses the given JSON text into the wrapped object; text that fails to parse leaves an empty
 * object, so every getter returns its default.
 */
package com.pelrilia.mbsaen;

import org.json.JSONException;
import org.json.JSONObject;

public class Param extends AsObject{
	public Param(String param) {
		try {
			obj = new JSONObject(param);
		} catch (JSONException e) {
			e.printStackTrace();
			obj = new JSONObject();
		}
	}
}
