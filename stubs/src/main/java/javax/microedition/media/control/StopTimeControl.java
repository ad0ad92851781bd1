package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stand-in for the JSR-135 control that MicroEmulator's jars lack, with the one member the
 * program calls. MicroEmulator's players hand out no such control, so getControl gives null.
 */
public interface StopTimeControl extends Control {

    void setStopTime(long stopTime);
}
