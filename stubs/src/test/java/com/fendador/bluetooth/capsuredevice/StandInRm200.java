/*
 * Stand-in for a paired RM200 colour reader, for runs under Robolectric. It is not the device: a
 * plain replacement that lets the library's code run. pair() bonds a BluetoothDevice named as
 * given to the shadow adapter; the nested shadow hands the library an RFCOMM socket whose
 * ShadowBluetoothSocket streams are served by this object on a thread of its own. It reads the
 * library's command frames and answers them from a small state of its own (stored records,
 * fandecks, aperture, clock, calibration, battery, disk space), taking every command and result
 * code from the library's enums, and sends device messages when enabled: on a triggered
 * measurement, a deletion, a calibration, or when the run asks for them.
 */
package com.fendador.bluetooth.capsuredevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StandInRm200 {

  /** What lies under the device: the colour it reads and the fandeck colour it matches. */
  public static class Sample {
    final String fandeck, color, page, row, column;
    final int rgbA10, rgbD65;

    public Sample(String fandeck, String color, String page, String row, String column, int rgbA10, int rgbD65) {
      this.fandeck = fandeck;
      this.color = color;
      this.page = page;
      this.row = row;
      this.column = column;
      this.rgbA10 = rgbA10;
      this.rgbD65 = rgbD65;
    }
  }

  private static class Record {
    final Sample sample;
    final long time;
    final byte mode;

    Record(Sample sample, long time, byte mode) {
      this.sample = sample;
      this.time = time;
      this.mode = mode;
    }
  }

  private static class Fandeck {
    final String name;
    byte status;

    Fandeck(String name, CapsureBluetoothDeviceFandeckStatus status) {
      this.name = name;
      this.status = status.getStatus();
    }
  }

  static final short RECORD_VERSION = 1;
  static final long RECORD_BYTES = 256;
  static final int CALIBRATION_VALID_SECONDS = 7 * 24 * 3600;

  private static final Map<String, StandInRm200> paired = new HashMap<>();

  private final BluetoothDevice device;
  private final List<Record> records = new ArrayList<>();
  private final List<Fandeck> fandecks = new ArrayList<>(Arrays.asList(
      new Fandeck("Classic", CapsureBluetoothDeviceFandeckStatus.ACTIVE),
      new Fandeck("Natural", CapsureBluetoothDeviceFandeckStatus.INACTIVE)));
  private List<Sample> placedOn = List.of(new Sample("", "", "", "", "", 0x808080, 0x808080));
  private List<Sample> lastMeasured;
  private byte lastMode;
  private byte aperture = CapsureBluetoothDeviceAperture.MEDIUM.getAperture();
  private long clockOffset;
  private Long calibratedAt;
  private int batteryPercent = 80;
  private boolean pluggedIn;
  private final long diskSpaceTotal = 1 << 20;
  private boolean interruptsEnabled;
  private boolean refusing;
  private boolean ignoreNext;
  private Short echoNext;
  private PipedOutputStream link;

  private StandInRm200(BluetoothDevice device) {
    this.device = device;
  }

  /** Bonds a device of the given name to the default adapter, served by a new stand-in. */
  public static StandInRm200 pair(String name) {
    BluetoothDevice device = ShadowBluetoothDevice.newInstance(String.format("00:0D:18:00:00:%02X", paired.size() + 1));
    ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
    shadowDevice.setName(name);
    shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    Set<BluetoothDevice> bonded = adapter.getBondedDevices() == null ? new HashSet<BluetoothDevice>() : new HashSet<>(adapter.getBondedDevices());
    bonded.add(device);
    ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(bonded);
    StandInRm200 standIn = new StandInRm200(device);
    paired.put(device.getAddress(), standIn);
    return standIn;
  }

  public BluetoothDevice device() {
    return device;
  }

  /** Stores a measurement of the sample in the history, as the newest record. */
  public synchronized void store(Sample sample, byte mode) {
    records.add(0, new Record(sample, clock(), mode));
  }

  /** Puts the device on these colours: one for a plain measurement, several for a multicolour one. */
  public synchronized void placeOn(Sample... samples) {
    placedOn = List.of(samples);
  }

  public synchronized void setBattery(int percent, boolean pluggedIn) {
    this.batteryPercent = percent;
    this.pluggedIn = pluggedIn;
  }

  public synchronized void refuseConnections(boolean refusing) {
    this.refusing = refusing;
  }

  /** The next command gets no answer at all. */
  public synchronized void ignoreNextCommand() {
    ignoreNext = true;
  }

  /** The next command is answered as if it had been the given one. */
  public synchronized void echoNextAs(CapsureBluetoothDeviceCommandCode command) {
    echoNext = command.getCommandCode();
  }

  /** The user measures with the device's own button. */
  public synchronized void pressMeasureButton() throws IOException {
    measure(aperture);
  }

  /** The user deletes a record on the device. */
  public synchronized void deleteOnDevice(int index) throws IOException {
    records.remove(index);
    message(CapsureBluetoothDeviceMessageCode.MSG_DELETE_RECORD, (short) index);
  }

  public synchronized void expireCalibration() throws IOException {
    calibratedAt = null;
    message(CapsureBluetoothDeviceMessageCode.MSG_CALIBRATION_EXPIRED, null);
  }

  public synchronized void sendTestMessage() throws IOException {
    message(CapsureBluetoothDeviceMessageCode.MSG_TEST, null);
  }

  /** The link breaks (the device is switched off or carried away); it can be opened again. */
  public synchronized void dropLink() throws IOException {
    if (link != null) {
      link.close();
      link = null;
    }
  }

  private synchronized BluetoothSocket accept() throws IOException {
    BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
    ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
    if (refusing) {
      shadowSocket.setConnectException(new IOException("Connection refused"));
      socket.close();
      return socket;
    }
    link = shadowSocket.getInputStreamFeeder();
    PipedOutputStream feeder = link;
    Thread thread = new Thread(() -> serve(socket, shadowSocket.getOutputStreamSink(), feeder), "StandInRm200");
    thread.setDaemon(true);
    thread.start();
    return socket;
  }

  private void serve(BluetoothSocket socket, PipedInputStream fromHost, PipedOutputStream feeder) {
    DataInputStream in = new DataInputStream(fromHost);
    boolean connected = false;
    try {
      while (true) {
        synchronized (this) {
          if (link != feeder) {
            break;
          }
        }
        if (socket.isConnected()) {
          connected = true;
        } else if (connected) {
          break;
        }
        // A pipe wakes a waiting reader only on flush, or after a second, and the library does
        // not flush: so each part of a frame (preamble, length and command, then parameters) is
        // read once it is all there.
        if (fromHost.available() < Short.BYTES + Integer.BYTES + CapsureBluetoothDeviceDefines.SIZE_OF_COMMAND) {
          Thread.sleep(2);
          continue;
        }
        if (in.readShort() != CapsureBluetoothDeviceDefines.PREAMBLE_COMMAND) {
          continue;
        }
        int length = in.readInt();
        short command = in.readShort();
        byte[] parameters = new byte[Math.max(0, length - CapsureBluetoothDeviceDefines.SIZE_OF_COMMAND)];
        while (fromHost.available() < parameters.length && socket.isConnected()) {
          Thread.sleep(2);
        }
        in.readFully(parameters);
        answer(command, ByteBuffer.wrap(parameters));
      }
    } catch (IOException | InterruptedException e) {
      // the host closed its end
    }
    synchronized (this) {
      if (link == feeder) {
        link = null;
      }
    }
    try {
      feeder.close();
    } catch (IOException e) {
      // already closed
    }
  }

  private synchronized void answer(short command, ByteBuffer parameters) throws IOException {
    if (ignoreNext) {
      ignoreNext = false;
      return;
    }
    CapsureBluetoothDeviceCommandCode code = null;
    for (CapsureBluetoothDeviceCommandCode each : CapsureBluetoothDeviceCommandCode.values()) {
      if (each.getCommandCode() == command) {
        code = each;
      }
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    CapsureBluetoothDeviceResultCode result = CapsureBluetoothDeviceResultCode.SUCCESS;
    byte measureWith = -1;
    boolean calibrate = false;
    switch (code == null ? CapsureBluetoothDeviceCommandCode.CMD_INVALID_CMD : code) {
      case CMD_ACTIVATE_INTERRUPT_PIPE:
        interruptsEnabled = parameters.get() != 0;
        break;
      case CMD_GET_FW_INFO:
        out.write("2.3.1".getBytes(StandardCharsets.UTF_8));
        break;
      case CMD_GET_BL_INFO:
        out.write("1.0.7".getBytes(StandardCharsets.UTF_8));
        break;
      case CMD_GET_COM_BUF_SIZE:
        out.writeInt(1024);
        break;
      case CMD_GET_BATTERY_STATE:
        out.writeByte(batteryPercent);
        out.writeFloat(3.3f + 0.009f * batteryPercent);
        out.writeByte(batteryPercent <= 10 ? 0x01 : !pluggedIn ? 0x00 : batteryPercent == 100 ? 0x02 : 0x04);
        break;
      case CMD_GET_CHIP_ID:
        out.write(new byte[] {0x28, 0x00, 0x00, 0x0D, 0x18, 0x00, (byte) device.getAddress().hashCode(), 0x5A});
        break;
      case CMD_GET_DEVICE_MODE:
        out.writeByte(pluggedIn ? 1 : 6);
        break;
      case CMD_TRIGGER_MEASUREMENT:
        if (calibratedAt == null) {
          result = CapsureBluetoothDeviceResultCode.ERROR_NOT_CALIBRATED;
        } else {
          measureWith = parameters.get();
        }
        break;
      case CMD_FULL_INIT:
        calibrate = true;
        break;
      case CMD_GET_TIME_TO_CALIB_EXPIRED:
        if (calibratedAt == null) {
          result = CapsureBluetoothDeviceResultCode.ERROR_NOT_CALIBRATED;
        } else {
          out.writeInt(CALIBRATION_VALID_SECONDS - (int) ((clock() - calibratedAt) / 1000));
        }
        break;
      case CMD_GET_CALIBRATION_STATE:
        out.writeByte(calibratedAt == null ? 0 : 1);
        break;
      case CMD_SET_TIME:
        Calendar set = Calendar.getInstance();
        set.clear();
        set.set(parameters.getShort(), parameters.get() - 1, parameters.get(), parameters.get(), parameters.get(), parameters.get());
        clockOffset = set.getTimeInMillis() - System.currentTimeMillis();
        break;
      case CMD_GET_TIME:
        writeTime(out, clock());
        break;
      case CMD_NBR_OF_ENTRIES:
        out.writeShort(records.size());
        break;
      case CMD_GET_MULTI_COLOR:
        if (lastMeasured == null) {
          result = CapsureBluetoothDeviceResultCode.ERROR_DATA_NOT_AVAILABLE;
          break;
        }
        out.writeShort(RECORD_VERSION);
        out.writeShort(lastMeasured.size());
        writeColor(out, lastMeasured.get(0), lastMode);
        for (Sample sample : lastMeasured) {
          writeColor(out, sample, lastMode);
        }
        break;
      case CMD_SET_FANDECKS:
        byte[] name = new byte[parameters.remaining() - 1];
        parameters.get(name);
        Fandeck fandeck = fandeck(new String(name, CapsureBluetoothDeviceDefines.utf16LE));
        if (fandeck == null) {
          result = CapsureBluetoothDeviceResultCode.ERROR_DATA_NOT_AVAILABLE;
        } else {
          fandeck.status = parameters.get();
        }
        break;
      case CMD_GET_FANDECKS:
        out.writeShort(RECORD_VERSION);
        out.writeShort(fandecks.size());
        for (Fandeck each : fandecks) {
          writeText(out, each.name);
          out.writeByte(each.status);
          for (int i = 0; i < 7; i++) {
            writeText(out, "");
          }
          out.writeInt(0);
        }
        break;
      case CMD_GET_RECORD_DATA:
        int index = parameters.getShort() & 0x7FFF;
        if (index >= records.size()) {
          result = CapsureBluetoothDeviceResultCode.ERROR_DATA_NOT_AVAILABLE;
          break;
        }
        Record record = records.get(index);
        out.writeShort(RECORD_VERSION);
        writeTime(out, record.time);
        writeColor(out, record.sample, null);
        for (int i = 0; i < 6; i++) {
          writeText(out, "");
        }
        out.writeByte(record.mode);
        break;
      case CMD_DELETE_RECORD_DATA:
        short deleted = parameters.getShort();
        int key = parameters.getInt();
        if (key == CapsureBluetoothDeviceDefines.KEY_DEL_ALL_RECORDS) {
          records.clear();
        } else if (key == 0 && deleted >= 0 && deleted < records.size()) {
          records.remove(deleted);
        } else {
          result = CapsureBluetoothDeviceResultCode.ERROR_DATA_NOT_AVAILABLE;
        }
        reply(command, result, bytes);
        if (result == CapsureBluetoothDeviceResultCode.SUCCESS && key == 0) {
          message(CapsureBluetoothDeviceMessageCode.MSG_DELETE_RECORD, deleted);
        } else if (result == CapsureBluetoothDeviceResultCode.SUCCESS) {
          message(CapsureBluetoothDeviceMessageCode.MSG_DELETE_ALL_RECORDS, null);
        }
        return;
      case CMD_SET_APERTURE:
        byte wanted = parameters.get();
        if (wanted < 0 || wanted > 2) {
          result = CapsureBluetoothDeviceResultCode.ERROR_UNDEFINED;
        } else {
          aperture = wanted;
        }
        break;
      case CMD_GET_APERTURE:
        out.writeByte(aperture);
        break;
      case CMD_GET_INFO:
        String[] info = {"SI" + device.getAddress().replace(":", ""), "RM200", "Stand-in",
            Long.toString(diskSpaceTotal), Long.toString(records.size() * RECORD_BYTES),
            Long.toString(diskSpaceTotal - records.size() * RECORD_BYTES)};
        out.writeInt(info.length);
        for (String text : info) {
          out.write(text.getBytes(StandardCharsets.US_ASCII));
          out.writeByte(0);
        }
        break;
      default:
        result = CapsureBluetoothDeviceResultCode.ERROR_UNKNOWN_CMD;
    }
    if (calibrate) {
      // a full initialisation is not answered: the device calibrates and tells of it by messages
      message(CapsureBluetoothDeviceMessageCode.MSG_CALIBRATION_START, null);
      calibratedAt = clock();
      message(CapsureBluetoothDeviceMessageCode.MSG_CALIBRATION_DONE, null);
      return;
    }
    reply(command, result, bytes);
    if (measureWith != -1) {
      measure(measureWith);
    }
  }

  private void measure(byte mode) throws IOException {
    message(CapsureBluetoothDeviceMessageCode.MSG_MEASUREMENT_START, null);
    lastMeasured = placedOn;
    lastMode = mode;
    store(placedOn.get(0), mode);
    if (placedOn.size() > 1) {
      message(CapsureBluetoothDeviceMessageCode.MSG_NEW_MULTI_COLOR_DATA, null);
    }
    message(CapsureBluetoothDeviceMessageCode.MSG_NEW_MEASUREMENT_DATA, null);
    message(CapsureBluetoothDeviceMessageCode.MSG_MEASUREMENT_COMPLETE, null);
  }

  private Fandeck fandeck(String name) {
    for (Fandeck each : fandecks) {
      if (each.name.equals(name)) {
        return each;
      }
    }
    return null;
  }

  private long clock() {
    return System.currentTimeMillis() + clockOffset;
  }

  private void reply(short command, CapsureBluetoothDeviceResultCode result, ByteArrayOutputStream payload) throws IOException {
    ByteArrayOutputStream frame = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(frame);
    out.writeShort(CapsureBluetoothDeviceDefines.PREAMBLE_COMMAND);
    out.writeInt(CapsureBluetoothDeviceDefines.SIZE_OF_COMMAND_ECHO + CapsureBluetoothDeviceDefines.SIZE_OF_RESULT_CODE
        + (result == CapsureBluetoothDeviceResultCode.SUCCESS ? payload.size() : 0));
    out.writeShort(echoNext != null ? echoNext : command);
    out.writeShort(result.getResultCode());
    if (result == CapsureBluetoothDeviceResultCode.SUCCESS) {
      payload.writeTo(out);
    }
    echoNext = null;
    send(frame.toByteArray());
  }

  private void message(CapsureBluetoothDeviceMessageCode code, Short index) throws IOException {
    if (!interruptsEnabled) {
      return;
    }
    ByteBuffer frame = ByteBuffer.allocate(index == null ? 8 : 10);
    frame.putShort(CapsureBluetoothDeviceDefines.PREAMBLE_MESSAGE);
    frame.putInt(index == null ? 2 : 4);
    frame.putShort(code.getCommandCode());
    if (index != null) {
      frame.putShort(index);
    }
    send(frame.array());
  }

  private void send(byte[] frame) throws IOException {
    if (link == null) {
      throw new IOException("No open link");
    }
    link.write(frame);
    link.flush();
  }

  private static void writeTime(DataOutputStream out, long millis) throws IOException {
    Calendar time = Calendar.getInstance();
    time.setTimeInMillis(millis);
    out.writeShort(time.get(Calendar.YEAR));
    out.writeByte(time.get(Calendar.MONTH) + 1);
    out.writeByte(time.get(Calendar.DAY_OF_MONTH));
    out.writeByte(time.get(Calendar.HOUR_OF_DAY));
    out.writeByte(time.get(Calendar.MINUTE));
    out.writeByte(time.get(Calendar.SECOND));
  }

  /** The two RGB triples and the five match texts; with a mode, the mode byte after them. */
  private static void writeColor(DataOutputStream out, Sample sample, Byte mode) throws IOException {
    for (int rgb : new int[] {sample.rgbA10, sample.rgbD65}) {
      out.writeByte(rgb >> 16);
      out.writeByte(rgb >> 8);
      out.writeByte(rgb);
    }
    for (String text : new String[] {sample.fandeck, sample.color, sample.page, sample.row, sample.column}) {
      writeText(out, text);
    }
    if (mode != null) {
      out.writeByte(mode);
    }
  }

  private static void writeText(DataOutputStream out, String text) throws IOException {
    out.write(text.getBytes(CapsureBluetoothDeviceDefines.utf16LE));
    out.writeShort(0);
  }

  /** Hands the library an RFCOMM socket served by the stand-in paired under the device's address. */
  @Implements(BluetoothDevice.class)
  public static class ShadowRm200Device extends ShadowBluetoothDevice {
    @RealObject
    BluetoothDevice realDevice;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
      StandInRm200 standIn = paired.get(realDevice.getAddress());
      if (standIn == null) {
        throw new IOException("No device answers at " + realDevice.getAddress());
      }
      return standIn.accept();
    }
  }
}
