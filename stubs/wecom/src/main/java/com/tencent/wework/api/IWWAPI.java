// Stand-in for the WeCom SDK (no registry serves it): the calls WeComLogin makes.
package com.tencent.wework.api;

import com.tencent.wework.api.model.BaseMessage;

public interface IWWAPI {
    boolean registerApp(String schema);

    boolean isWWAppInstalled();

    boolean isWWAppSupportAPI();

    boolean sendMessage(BaseMessage message, IWWAPIEventHandler handler);
}
