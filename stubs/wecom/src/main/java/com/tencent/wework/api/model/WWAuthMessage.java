// Stand-in for the WeCom SDK (no registry serves it): the login authorisation request and its answer.
package com.tencent.wework.api.model;

public final class WWAuthMessage {
    private WWAuthMessage() {
    }

    public static class Req extends BaseMessage {
        public String sch;
        public String appId;
        public String agentId;
        public String state;
    }

    public static class Resp extends BaseMessage {
        public int errCode;
        public String errMsg;
        public String code;
        public String state;
    }
}
