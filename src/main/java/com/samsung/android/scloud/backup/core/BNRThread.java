/*
 * Thread that carries out one backup or restore for a single model, chosen by serviceType, by
 * delegating to the static BNRTask methods. A BNRException is logged and passed to
 * listener.throwException together with the model's source key and the service type. Other
 * exceptions are not caught here.
 */
package com.samsung.android.scloud.backup.core;

import android.content.Context;

import com.samsung.android.scloud.backup.auth.AuthManager;
import com.samsung.android.scloud.backup.common.BNRException;
import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.model.IModel;
import com.samsung.android.scloud.backup.util.LOG;

import java.util.List;

@Deprecated
public class BNRThread extends Thread {
	private final static String TAG = "BNRThread-";
	private IStatusListener mListener = null;
	private int serviceType = 0;
	private Context mContext = null;
    private IModel mModel = null;
	private AuthManager mAuth;
	private String mCtid;
	private String mSrcDevice;
	private List<String> mProcessedKeyList;

	/**
	 * @param context
	 * @param serviceType
	 * @param model
	 * @param listener
	 */
	public BNRThread(Context context, int serviceType, IModel model, AuthManager auth, String ctid, IStatusListener listener) {
		super();

		mContext = context;
		this.serviceType = serviceType;
		mModel = model;
		mListener = listener;
		mAuth = auth;
		mCtid = ctid;
	}

	/**
	 * @param context
	 * @param serviceType
	 * @param model
	 * @param listener
	 */
	public BNRThread(Context context, int serviceType, IModel model, AuthManager auth, String ctid, String srcDevice, List<String> processedKeyList, IStatusListener listener) {
		// The shorter constructor leaves srcDevice and processedKeyList null. Only the RESTORE
		// branch reads them, so backup threads can use either constructor.
		this(context, serviceType, model, auth, ctid, listener);

		mSrcDevice = srcDevice;
		mProcessedKeyList = processedKeyList;
	}

	@Override
	public void run() {
		// The log tag is TAG plus the source key, for example "BNRThread-" followed by that key.
		LOG.d(TAG + mModel.getSourceKey(), "BNRThread Started !!  - " + mModel.getSourceKey());
		try {
			// A serviceType other than BACKUP or RESTORE matches no case, so the thread ends
			// without calling the listener.
			switch (serviceType) {
			case BackupConstants.ServiceType.BACKUP:
				BNRTask.backup(mContext, mModel, mAuth, mCtid, mListener);
				break;
			case BackupConstants.ServiceType.RESTORE:
				BNRTask.restore(mContext, mModel, mAuth, mCtid, mSrcDevice, mProcessedKeyList, mListener);
				break;
			}
		} catch (BNRException e) {
			LOG.e(TAG + mModel.getSourceKey(), e.getMessage(), e);
			mListener.throwException(mModel.getSourceKey(), serviceType, e);
		}
	}

}
