package com.syvitra.oa.ai;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * Holds every value AppViewModel.readHistoryPage needs, so the call can run later; invoke passes them
 * through unchanged and in constructor order.
 */
public final class HistoryPageRead implements Function0 {
    public final AppViewModel model;
    public final int instanceId;
    public final String sessionId;
    public final Ref.ObjectRef cursor;
    public final boolean recent;
    public final Settings.AuthSnapshot identity;

    public HistoryPageRead(AppViewModel model, int instanceId, String sessionId, Ref.ObjectRef cursor, boolean recent, Settings.AuthSnapshot identity) {
        this.model = model;
        this.instanceId = instanceId;
        this.sessionId = sessionId;
        this.cursor = cursor;
        this.recent = recent;
        this.identity = identity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return AppViewModel.readHistoryPage(this.model, this.instanceId, this.sessionId, this.cursor, this.recent, this.identity);
    }
}
