/*
 * Per-source hooks the backup core calls into: preparation before backup and restore, completion
 * after each with a success flag, reading a bounded batch of items, writing item lists with their
 * keys, listing all item keys, and reacting to a cleared backup. Each call receives the context, a
 * status listener for reporting and the model being processed.
 */
package com.samsung.android.scloud.backup.core;

import android.content.Context;

import com.samsung.android.scloud.backup.data.BNRItem;
import com.samsung.android.scloud.backup.model.IModel;

import java.util.List;

public interface IOEMControl {

	public void preOperationOnBackup(Context context, IStatusListener listener, IModel modelContext);

	public void preOperationOnRestore(Context context, IStatusListener listener, IModel modelContext);

	public boolean putDataToOEM(final Context context, IStatusListener listener, IModel modelContext, final List<BNRItem> supportedDataList, final List<String> itemKeys);

	public boolean getDataFromOEM(Context context, IStatusListener listener, IModel modelContext, List<String> jsonList, int continueFrom, int number, long maximumSize, List<BNRItem> bnrItemList, String errMsg);

	public void backupCleared(Context applicationContext, IStatusListener mEventHandler, IModel mModel);

	public void postOperationOnBackup(Context context, IStatusListener listener, IModel modelContext, boolean success);

	public void postOperationOnRestore(Context context, IStatusListener listener, IModel modelContext,
			List<String> updatedKeys, boolean success);

	public List<BNRItem> getTotalKeys(Context context, IStatusListener eventHandler, IModel mModel);

}
