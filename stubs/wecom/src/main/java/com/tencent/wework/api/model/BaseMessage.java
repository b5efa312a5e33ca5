// Stand-in for the WeCom SDK (no registry serves it): the base of the messages exchanged with the app.
package com.tencent.wework.api.model;

public abstract class BaseMessage {
}
