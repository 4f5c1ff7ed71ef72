package com.sytebex.plugins.galtatia.alerts;

import android.view.View;

/**
 * Focus listener holding the service and six views captured at creation. On each focus change, it
 * passes all of them, then the focused view and flag, to a static method of AlertOverlayService.
 */
public final /* synthetic */ class AlertOverlayService$$ExternalSyntheticLambda29 implements View.OnFocusChangeListener {
    public final /* synthetic */ AlertOverlayService f$0;
    public final /* synthetic */ View f$1;
    public final /* synthetic */ View f$2;
    public final /* synthetic */ View f$3;
    public final /* synthetic */ View f$4;
    public final /* synthetic */ View f$5;
    public final /* synthetic */ View f$6;

    public /* synthetic */ AlertOverlayService$$ExternalSyntheticLambda29(AlertOverlayService alertOverlayService, View view, View view2, View view3, View view4, View view5, View view6) {
        this.f$0 = alertOverlayService;
        this.f$1 = view;
        this.f$2 = view2;
        this.f$3 = view3;
        this.f$4 = view4;
        this.f$5 = view5;
        this.f$6 = view6;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean z) {
        // The argument order must match the target's parameters: captured values first, then the
        // callback arguments.
        AlertOverlayService.$r8$lambda$PHxo6aV4QcBuak_I0E_5rZMTo8M(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, view, z);
    }
}
