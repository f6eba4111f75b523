package com.fendador.bluetooth.capsuredevice;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the open Capsure devices with the name they were opened under (null when a requested
 * device was opened).
 */
class DeviceManager {

  private static final Map<CapsureDevice, String> openDevices =
      Collections.synchronizedMap(new HashMap<CapsureDevice, String>());

  static void registerDevice(CapsureDevice device, String name) {
    openDevices.put(device, name);
  }

  static void unregisterDevice(CapsureDevice device) {
    openDevices.remove(device);
  }

}
