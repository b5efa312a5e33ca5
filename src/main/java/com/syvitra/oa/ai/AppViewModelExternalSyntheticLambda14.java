package com.syvitra.oa.ai;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * Holds every value AppViewModel.lambda14 needs, so the call can run later; invoke passes them
 * through unchanged and in constructor order.
 */
public final class AppViewModelExternalSyntheticLambda14 implements Function0 {
    public final AppViewModel model;
    public final int id;
    public final String key;
    public final Ref.ObjectRef ref;
    public final boolean flag;
    public final Settings.AuthSnapshot identity;

    public AppViewModelExternalSyntheticLambda14(AppViewModel model, int id, String key, Ref.ObjectRef ref, boolean flag, Settings.AuthSnapshot identity) {
        this.model = model;
        this.id = id;
        this.key = key;
        this.ref = ref;
        this.flag = flag;
        this.identity = identity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return AppViewModel.lambda14(this.model, this.id, this.key, this.ref, this.flag, this.identity);
    }
}
