package com.sytebex.plugins.galtatia.alerts;

import android.view.View;

/**
 * Focus listener of the TV note overlay's three buttons, holding the service and each button with
 * its arrow. On each focus change, it passes all of them, then the focused view and flag, to
 * AlertOverlayService.showFocusedNoteButtonArrow.
 */
public final class TvNoteButtonFocusListener implements View.OnFocusChangeListener {
    private final AlertOverlayService service;
    private final View btnOk;
    private final View arrowOk;
    private final View btnLater;
    private final View arrowLater;
    private final View btnDecline;
    private final View arrowDecline;

    public TvNoteButtonFocusListener(AlertOverlayService service, View btnOk, View arrowOk, View btnLater, View arrowLater, View btnDecline, View arrowDecline) {
        this.service = service;
        this.btnOk = btnOk;
        this.arrowOk = arrowOk;
        this.btnLater = btnLater;
        this.arrowLater = arrowLater;
        this.btnDecline = btnDecline;
        this.arrowDecline = arrowDecline;
    }

    @Override // android.view.View.OnFocusChangeListener
    public void onFocusChange(View view, boolean hasFocus) {
        // The argument order must match the target's parameters: held values first, then the
        // callback arguments.
        AlertOverlayService.showFocusedNoteButtonArrow(this.service, this.btnOk, this.arrowOk, this.btnLater, this.arrowLater, this.btnDecline, this.arrowDecline, view, hasFocus);
    }
}
