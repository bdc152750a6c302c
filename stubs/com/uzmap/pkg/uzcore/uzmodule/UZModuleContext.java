/*
 * Every success or error goes straight to the callback, with delete passed on as last.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

/**
 * Stand-in for the engine's context of one JavaScript call: it holds the call's arguments and
 * hands every answer, as the JSON text that JavaScript would get, on to the caller's callback.
 */
public class UZModuleContext {
	/** The JavaScript callback; last is false while more answers may follow. */
	public interface Callback {
		void answer(String ret, String err, boolean last);
	}

	private final JSONObject args;
	private final Callback callback;

	public UZModuleContext(JSONObject args, Callback callback) {
		this.args = args;
		this.callback = callback;
	}

	public String optString(String name) {
		return args.optString(name);
	}

	public void success(JSONObject ret, boolean delete) {
		callback.answer(String.valueOf(ret), null, delete);
	}

	public void error(JSONObject ret, JSONObject err, boolean delete) {
		callback.answer(ret == null ? null : ret.toString(), String.valueOf(err), delete);
	}
}
