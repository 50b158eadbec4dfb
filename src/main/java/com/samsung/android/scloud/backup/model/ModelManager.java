/*
 * Lazily created singleton that maps source keys to IModel instances and caches one BNRManager per
 * key. The constructor fills the model map once. getBNRManager builds a manager the first time a
 * key is requested. initBNRManager builds the eight source managers up front, then clears
 * pre-restored data on every cached manager.
 */
package com.samsung.android.scloud.backup.model;

import android.content.Context;

import com.samsung.android.scloud.backup.core.BNRManager;
import com.samsung.android.scloud.backup.util.LOG;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ModelManager {
	private static ModelManager INSTANCE = null;
	private Map<String, IModel> mModelMap = new HashMap<String, IModel>();
	/**
	 * Filled lazily. The Context passed by the call that first creates a key's manager is the one
	 * that manager receives; later contexts for that key are ignored.
	 */
	private Map<String, BNRManager> mBNRManagerMap;

	public synchronized static ModelManager getInstance() {
		if(INSTANCE == null)
			INSTANCE = new ModelManager();
		if(INSTANCE == null)
			LOG.f("ModelManager", "INSTANCE is NULL!!!");
		return INSTANCE;
	}
	
	private ModelManager() {
		mModelMap.put("CALLLOGS", new Logs());
		mModelMap.put("SMS", new Sms());
		mModelMap.put("MMS", new Mms());
		mModelMap.put("HOMESCREEN", new WallPaper());
		mModelMap.put("VIPLIST", new VIPList());
		mModelMap.put("BLACKLIST", new BlackList());
		mModelMap.put("SPAM", new Spam());
		mModelMap.put("CALLREJECT", new CallReject());
		// A second, separate Logs instance, so requests under this key use the CALLLOGS source
		// definition.
		mModelMap.put("REQUEST_GETDETAIL", new Logs());
		mBNRManagerMap = new HashMap<String, BNRManager>();
		if(mModelMap == null)
			LOG.f("ModelManager", "mModelMap is NULL!!!");
		if(mBNRManagerMap == null)
			LOG.f("ModelManager", "mBNRManagerMap is NULL!!!");
	}
	
	public IModel getModel(String key) {
		return mModelMap.get(key);
	}
	
	public BNRManager getBNRManager(Context context, String key) {
		if(!mBNRManagerMap.containsKey(key)) {
			// An unregistered key gets a BNRManager built with a null model, and that manager is
			// cached like any other.
			mBNRManagerMap.put(key, new BNRManager(context, mModelMap.get(key)));
		}
		if(mBNRManagerMap.get(key) == null)
			LOG.f("ModelManager", "mBNRManagerMap.get(" + key + ") is NULL!!!");
		return mBNRManagerMap.get(key);
	}

	public void initBNRManager(Context context) {
		if(!mBNRManagerMap.containsKey("CALLLOGS")) {
			mBNRManagerMap.put("CALLLOGS", new BNRManager(context, mModelMap.get("CALLLOGS")));
		}
		if(!mBNRManagerMap.containsKey("SMS")) {
			mBNRManagerMap.put("SMS", new BNRManager(context, mModelMap.get("SMS")));
		}
		if(!mBNRManagerMap.containsKey("MMS")) {
			mBNRManagerMap.put("MMS", new BNRManager(context, mModelMap.get("MMS")));
		}
		if(!mBNRManagerMap.containsKey("HOMESCREEN")) {
			mBNRManagerMap.put("HOMESCREEN", new BNRManager(context, mModelMap.get("HOMESCREEN")));
		}
		if(!mBNRManagerMap.containsKey("VIPLIST")) {
			mBNRManagerMap.put("VIPLIST", new BNRManager(context, mModelMap.get("VIPLIST")));
		}
		if(!mBNRManagerMap.containsKey("BLACKLIST")) {
			mBNRManagerMap.put("BLACKLIST", new BNRManager(context, mModelMap.get("BLACKLIST")));
		}
		if(!mBNRManagerMap.containsKey("SPAM")) {
			mBNRManagerMap.put("SPAM", new BNRManager(context, mModelMap.get("SPAM")));
		}
		if(!mBNRManagerMap.containsKey("CALLREJECT")) {
			mBNRManagerMap.put("CALLREJECT", new BNRManager(context, mModelMap.get("CALLREJECT")));
		}
		
		// Runs over all cached managers, including ones made earlier by getBNRManager such as
		// REQUEST_GETDETAIL, which the block above does not create.
		for (Iterator<BNRManager> it = mBNRManagerMap.values().iterator(); it.hasNext();) {
			BNRManager manager = it.next();
			
			manager.clearPreRestoredData();
		}
	}
}
