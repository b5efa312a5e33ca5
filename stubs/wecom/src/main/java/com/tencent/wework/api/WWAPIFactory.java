// Stand-in for the WeCom SDK (no registry serves it). It answers as the SDK does on a phone without
// the WeCom app: registration is kept, the app is not installed, and nothing can be sent to it.
package com.tencent.wework.api;

import android.content.Context;
import com.tencent.wework.api.model.BaseMessage;

public final class WWAPIFactory {
    private WWAPIFactory() {
    }

    public static IWWAPI createWWAPI(Context context) {
        return new IWWAPI() {
            @Override
            public boolean registerApp(String value) {
                return value != null && !value.isEmpty();
            }

            @Override
            public boolean isWWAppInstalled() {
                return false;
            }

            @Override
            public boolean isWWAppSupportAPI() {
                return false;
            }

            @Override
            public boolean sendMessage(BaseMessage message, IWWAPIEventHandler handler) {
                return false;
            }
        };
    }
}
