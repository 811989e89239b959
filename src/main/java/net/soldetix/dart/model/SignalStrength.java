package net.soldetix.dart.model;

/**
 * One signal reading, placed on the boot timeline by its time-event index and elapsed realtime.
 */
public class SignalStrength {
    public String type;
    public String strength;
    public String value;
    public int bootindex;
    public long elapsedrealtime;

    public SignalStrength(String type, String strength, String value, int bootindex, long elapsedrealtime) {
        this.type = type;
        this.strength = strength;
        this.value = value;
        this.bootindex = bootindex;
        this.elapsedrealtime = elapsedrealtime;
    }
}
