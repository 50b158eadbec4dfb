package com.samsung.android.scloud.backup;

import android.content.Context;

import com.samsung.android.scloud.backup.common.MetaManager;

final class MetaManagerAccess {
    private MetaManagerAccess() {}

    static int uiStatus(Context context, String source) {
        return MetaManager.getInstance(context).getUIStatus(source);
    }
}
