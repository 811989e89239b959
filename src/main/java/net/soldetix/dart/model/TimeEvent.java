/*
 * Plain record of one parsed time-event line; each constructor argument is stored unchanged in the
 * field of the same name.
 */
package net.soldetix.dart.model;

/**
 * One line of TrueTime's time-event file:
 * index,type,reCal,istruetime,localtime,truetime,offset,elapsedtime.
 */
public class TimeEvent {
    /**
     * This is the number that BatterySample and SignalStrength hold as bootindex.
     */
    public int index;
    public int type;
    public int reCal;
    public int istruetime;
    public long localtime;
    public long truetime;
    public long offset;
    public long elapsedtime;

    public TimeEvent(int index, int type, int reCal, int istruetime, long localtime, long truetime, long offset, long elapsedtime) {
        this.index = index;
        this.type = type;
        this.reCal = reCal;
        this.istruetime = istruetime;
        this.localtime = localtime;
        this.truetime = truetime;
        this.offset = offset;
        this.elapsedtime = elapsedtime;
    }
}
