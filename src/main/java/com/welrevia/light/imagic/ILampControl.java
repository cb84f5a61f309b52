/*
 * Callback that applies one control action to a lamp device.
 */
package com.welrevia.light.imagic;

import com.welrevia.light.ble.RFLampDevice;
import com.welrevia.light.entity.MyDevice;

public interface ILampControl {
    void doLampControl(RFLampDevice rfLampDevice, MyDevice deviceInfo);
}
