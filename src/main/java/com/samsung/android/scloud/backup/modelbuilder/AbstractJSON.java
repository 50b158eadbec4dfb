/*
 * Declares the contract for objects that convert to and from JSON and can reset their state.
 */
package com.samsung.android.scloud.backup.modelbuilder;

import org.json.JSONException;

public abstract class AbstractJSON {

	public abstract Object toJSON() throws JSONException;

	public abstract void fromJSON(Object json) throws JSONException;

	public abstract void clear();
}
