package com.sytebex.plugins.galtatia.alerts;

/**
 * Runnable holding the service, six strings and a long. On run(), it passes them unchanged, in
 * constructor order, to a static method of AlertOverlayService.
 */
public final /* synthetic */ class AlertOverlayService$$ExternalSyntheticLambda46 implements Runnable {
    public final /* synthetic */ AlertOverlayService f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ long f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ String f$7;

    /**
     * The parameter order fixes the field order. The long sits between the fourth and fifth
     * strings, as the target expects.
     */
    public /* synthetic */ AlertOverlayService$$ExternalSyntheticLambda46(AlertOverlayService alertOverlayService, String str, String str2, String str3, String str4, long j, String str5, String str6) {
        this.f$0 = alertOverlayService;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = str3;
        this.f$4 = str4;
        this.f$5 = j;
        this.f$6 = str5;
        this.f$7 = str6;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AlertOverlayService.$r8$lambda$bn6U6OBW_ecF2XIi6A3dxZ_477U(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
