package com.sytebex.plugins.galtatia.alerts;

/**
 * Runnable that fills the TV alarm overlay's device footer, holding the service, the previous
 * device's name, priority and type, and the next device's name, alarm time, priority and type. On
 * run(), it passes them unchanged, in constructor order, to
 * AlertOverlayService.applyAlarmDeviceFooterIfShown.
 */
public final class TvAlarmDeviceFooterRunnable implements Runnable {
    private final AlertOverlayService service;
    private final String prevName;
    private final String prevPriority;
    private final String prevType;
    private final String nextName;
    private final long nextMs;
    private final String nextPriority;
    private final String nextType;

    /**
     * The parameter order fixes the field order. The long sits between the fourth and fifth
     * strings, as the target expects.
     */
    public TvAlarmDeviceFooterRunnable(AlertOverlayService service, String prevName, String prevPriority, String prevType, String nextName, long nextMs, String nextPriority, String nextType) {
        this.service = service;
        this.prevName = prevName;
        this.prevPriority = prevPriority;
        this.prevType = prevType;
        this.nextName = nextName;
        this.nextMs = nextMs;
        this.nextPriority = nextPriority;
        this.nextType = nextType;
    }

    @Override // java.lang.Runnable
    public void run() {
        AlertOverlayService.applyAlarmDeviceFooterIfShown(this.service, this.prevName, this.prevPriority, this.prevType, this.nextName, this.nextMs, this.nextPriority, this.nextType);
    }
}
