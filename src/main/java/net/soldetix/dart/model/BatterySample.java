package net.soldetix.dart.model;

/**
 * One battery level reading, placed on the boot timeline by its time-event index and elapsed
 * realtime.
 */
public class BatterySample {
    public int level;
    public int bootindex;
    public long elapsedrealtime;

    public BatterySample(int level, int bootindex, long elapsedrealtime) {
        this.level = level;
        this.bootindex = bootindex;
        this.elapsedrealtime = elapsedrealtime;
    }
}
