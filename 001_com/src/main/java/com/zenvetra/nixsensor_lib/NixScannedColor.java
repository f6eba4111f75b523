/*
 * Holds one color scan from a device and turns it into XYZ, Lab, sRGB or a packed color int. The
 * scan arrives either as ready XYZ values or as raw three-channel counts with per-axis calibration
 * bytes. Every color output goes through getXyzColorData, which returns xyzCache when it is set.
 * Otherwise it builds XYZ from correctedColorData: the raw counts, temperature compensated when
 * that is enabled, then scaled by per-channel gain on QC devices. setRawChannelGain and
 * setTemperatureCompensationEnabled clear xyzCache so the next read recomputes. Compensation also
 * needs setTemperatureData to have supplied both temperatures and a hardware revision of at least
 * H2.
 */
package com.zenvetra.nixsensor_lib;

import android.graphics.Color;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"unused", "WeakerAccess"})
public class NixScannedColor {
    // Serves two purposes: setTemperatureData warns when the two temperatures differ by more than
    // this, and temperatureCompensatedColorData clamps the difference to plus or minus this before
    // applying the factors.
    public static final int TEMPERATURE_MAXIMUM_DELTA_T = 100;
    // A value of zero in either temperature field counts as unset, and compensation then returns
    // the raw counts unchanged.
    private int scanTemperature = 0;
    private int calibrationTemperature = 0;
    public boolean temperatureWarning;
    private int[] rawColorData;
    private byte[] xcBytes, ycBytes, zcBytes;
    public int referenceId;
    private double[] rawChannelGain;
    private String deviceSerial;
    private String deviceType;
    private HardwareRevision hardwareRevision;
    // When non-null, getXyzColorData returns this without recomputing; it is filled only by the
    // XYZ constructor.
    private double[] xyzCache;
    private boolean temperatureCompensationEnabled;

    public NixScannedColor(int[] rawColorData, double[] xyzColorData, int referenceId) {
        this.rawColorData = rawColorData;
        // This constructor has no calibration bytes, so the clipped XYZ kept here is the only XYZ
        // source; setTemperatureCompensationEnabled will ignore requests, and because deviceType
        // stays null setRawChannelGain keeps the cache.
        xyzCache = ColorUtils.clipXyz(xyzColorData, ReferenceWhite.getReferenceValue(referenceId));
        this.referenceId = referenceId;
        temperatureCompensationEnabled = false;
        rawChannelGain = NixDevice.CHANNEL_GAIN_DEFAULT;
    }

    public NixScannedColor(int[] rawColorData,
                           byte[] xcBytes, byte[] ycBytes, byte[] zcBytes,
                           int referenceId, String deviceSerial, String deviceType,
                           String hardwareRevision) {
        this.rawColorData = rawColorData;
        this.xcBytes = xcBytes;
        this.ycBytes = ycBytes;
        this.zcBytes = zcBytes;
        this.referenceId = referenceId;
        this.deviceSerial = deviceSerial;
        this.deviceType = deviceType;
        // A revision string that does not fully match the H<major>.<minor>.<patch> form leaves
        // this null, which turns temperature compensation into a no-op.
        this.hardwareRevision = parseHardwareRevision(hardwareRevision);
        temperatureCompensationEnabled = false;
        rawChannelGain = NixDevice.CHANNEL_GAIN_DEFAULT;
    }

    // Gets the counts (compensated if the flag is on), and only for QC devices multiplies each
    // channel by its gain and rounds. For example, gain 1.05 on a count of 1000 gives 1050; other
    // devices get the counts back untouched.
    private int[] correctedColorData(){
        double[] gain = getRawChannelGain();
        int[] rawColor = getRawColorData(temperatureCompensationEnabled);
        if(!isQcDevice())
            return rawColor;
        int[] correctedRawColor = new int[3];
        for (int i = 0; i < 3; i++) {
            double applyGain = gain[i]*rawColor[i];
            correctedRawColor[i] = (int) Math.round(applyGain);
        }
        return correctedRawColor;
    }

    // Picks three per-channel factors from device type, hardware revision and, for pro2/qc,
    // referenceId, then divides each raw count by 1 + factor × deltaT. Combinations with no
    // factors keep zeros, giving divisor 1 and the same counts in a new array.
    private int[] temperatureCompensatedColorData(){
        // Compensation needs both temperatures, the device type, the raw data
        // and a hardware revision of at least 2.x
        if (calibrationTemperature == 0 || scanTemperature == 0 || deviceType == null ||
                rawColorData == null || hardwareRevision == null || hardwareRevision.major < 2) {
            return rawColorData;
        }
        double[] temperatureCorrectionFactors = new double[] {0,0,0};
        // Matching is by substring, and pro2/qc is tested before mini2; pro2/qc factors exist only
        // for major revision 2, while mini2 checks only the minor number, the guard above having
        // ensured major is at least 2.
        if(deviceType.contains("pro2") || deviceType.contains("qc")){
            if (hardwareRevision.major == 2) {
                switch (hardwareRevision.minor){
                    case 0:
                    case 1:
                        switch (referenceId) {
                            case 9:
                                temperatureCorrectionFactors = new double[] {
                                        -0.000393515772020019,
                                        -0.000401168915218116,
                                        -0.000688815273750229
                                };
                                break;
                            case 4:
                                temperatureCorrectionFactors = new double[] {
                                        -0.00037103290732372,
                                        -0.000383928068674555,
                                        -0.000704195837372986
                                };
                                break;
                        }
                        break;
                    case 2:
                        switch (referenceId) {
                            case 9:
                                temperatureCorrectionFactors = new double[] {
                                        -0.000291297870817578,
                                        -0.000373466926187596,
                                        -0.000208370376130058
                                };
                                break;
                            case 4:
                                temperatureCorrectionFactors = new double[] {
                                        -0.000280673752015275,
                                        -0.000330639707546565,
                                        -0.000194735155316865
                                };
                                break;
                        }
                        break;
                }
            }
        }
        else if(deviceType.contains("mini2")){
            // Only minor revisions 0, 1 and 2 have known factors; others stay uncompensated
            if(hardwareRevision.minor == 0 || hardwareRevision.minor == 1){
                // Revision 0, 1
                temperatureCorrectionFactors = new double[] {
                        -0.000381158134572364,
                        -0.000386500835259737,
                        -0.000653231265527265
                };
            } else if(hardwareRevision.minor == 2){
                // Revision 2
                temperatureCorrectionFactors = new double[] {
                        -0.00029053418207859,
                        -0.000348271947416198,
                        -0.00017614916908411
                };
            }
        }
        // The difference is clamped, so a difference of 150 is treated as 100.
        int deltaT = (scanTemperature - calibrationTemperature);
        if (deltaT < -1*TEMPERATURE_MAXIMUM_DELTA_T) {
            deltaT = -1*TEMPERATURE_MAXIMUM_DELTA_T;
        } else if (deltaT > TEMPERATURE_MAXIMUM_DELTA_T) {
            deltaT = TEMPERATURE_MAXIMUM_DELTA_T;
        }
        int[] compensatedColorData = new int[3];
        for(int i = 0; i < 3; i++){
            // Worked example: factor -0.0004 and deltaT 10 give divisor 0.996, so a count of 1000
            // becomes 1004.016, rounded to 1004.
            double divisor = 1.0 + (temperatureCorrectionFactors[i] * deltaT);
            double correctedRawColor = rawColorData[i] / divisor;
            compensatedColorData[i] = (int) Math.round(correctedRawColor);
        }
        return compensatedColorData;
    }

    private boolean isQcDevice(){
        // An exact match against the QC short name is required; a null type is not QC.
        return deviceType != null && deviceType.contentEquals(NixDeviceCommon.DeviceType.qc.shortName);
    }

    public int getCalibrationTemperature() {
        return calibrationTemperature;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getHardwareRevision() {
        return hardwareRevision == null ? null : hardwareRevision.toString();
    }

    // Falls back to the default gain lazily if the field was ever left null.
    public double[] getRawChannelGain() {
        if(rawChannelGain == null){
            rawChannelGain = NixDevice.CHANNEL_GAIN_DEFAULT;
        }
        return rawChannelGain;
    }

    // With true, the result is either a new compensated array or the raw array itself when
    // compensation preconditions are missing.
    public int[] getRawColorData(boolean temperatureCompensated) {
        if (temperatureCompensated)
            return temperatureCompensatedColorData();
        else
            return rawColorData;
    }

    public double[] getReferenceWhiteValues(){
        return ReferenceWhite.getReferenceValue(referenceId);
    }

    public int getScanTemperature() {
        return scanTemperature;
    }

    public byte[] getXCBytes() {
        return xcBytes;
    }

    // Passes true, so the result is clipped to the reference white.
    public double[] getXyzColorData(){
        return getXyzColorData(true);
    }

    public byte[] getYCBytes() {
        return ycBytes;
    }

    public byte[] getZCBytes() {
        return zcBytes;
    }

    public boolean isTemperatureCompensationEnabled() {
        return temperatureCompensationEnabled;
    }

    // Non-QC devices always get the default gain and false, with the cache left as is. For QC
    // devices, a null array or one whose length is not 3 resets to the default and returns false.
    // A valid array is stored and returns true. Both QC paths clear the cache because gain changes
    // the XYZ.
    public boolean setRawChannelGain(double[] rawChannelGain){
        if(!isQcDevice()){
            this.rawChannelGain = NixDevice.CHANNEL_GAIN_DEFAULT;
            return false;
        }
        if(rawChannelGain == null || rawChannelGain.length != 3) {
            this.rawChannelGain = NixDevice.CHANNEL_GAIN_DEFAULT;
            xyzCache = null;
            return false;
        }
        this.rawChannelGain = rawChannelGain;
        xyzCache = null;
        return true;
    }

    public void setTemperatureCompensationEnabled(boolean temperatureCompensationEnabled) {
        // Without all raw counts and all three calibration byte arrays the request is silently
        // ignored and the flag keeps its old value.
        if(rawColorData == null || xcBytes == null || ycBytes == null || zcBytes == null){
            // if we don't have a full set of data, temperature compensation is impossible
            return;
        }

        this.temperatureCompensationEnabled = temperatureCompensationEnabled;
        xyzCache = null;
    }

    // Stores both temperatures and returns the warning flag, which it also keeps in the field. For
    // example, 250 and 100 differ by 150, which is more than 100, so the flag is true. It does not
    // clear xyzCache.
    public boolean setTemperatureData(int scanTemperature, int calibrationTemperature) {
        this.scanTemperature = scanTemperature;
        this.calibrationTemperature = calibrationTemperature;
        return temperatureWarning = Math.abs(scanTemperature - calibrationTemperature) > TEMPERATURE_MAXIMUM_DELTA_T;
    }

    public int toColorInt(){
        short[] srgb = tosRgbValue();
        // Color.rgb packs the three sRGB components into an opaque ARGB int.
        return Color.rgb(srgb[0], srgb[1], srgb[2]);
    }

    public double[] toLabValue() {
        double[] xyz = getXyzColorData();
        return ColorUtils.xyzToLab(xyz, getReferenceWhiteValues());
    }

    public short[] tosRgbValue(){
        double[] xyz = getXyzColorData();
        return ColorUtils.xyzTosRGB(xyz, getReferenceWhiteValues());
    }

    // The argument only decides whether the result is clipped to the reference white for
    // referenceId; whether the counts were temperature compensated follows the field, through
    // correctedColorData. A freshly computed result is returned without being stored in xyzCache.
    public double[] getXyzColorData(boolean temperatureCompensationEnabled) {
        if(xyzCache != null)
            return xyzCache;
        int[] correctedRawColor = correctedColorData();
        // Requires the calibration bytes, which only the raw-data constructor provides.
        double[] tmpXyz = ColorUtils.calibrateXYZ(correctedRawColor, xcBytes, ycBytes, zcBytes);
        // the calibrated XYZ values come scaled by 100
        for(int i = 0; i < 3; i++)
            tmpXyz[i] /= 100.0;
        return temperatureCompensationEnabled
                ? ColorUtils.clipXyz(tmpXyz, ReferenceWhite.getReferenceValue(referenceId))
                : tmpXyz;

    }

    private static class HardwareRevision {
        short major;
        short minor;
        short patch;

        @Override
        public String toString() {
            // A fixed locale keeps the digits independent of the device default, producing for
            // example H2.1.0.
            return String.format(Locale.CANADA, "H%d.%d.%d", major, minor, patch);
        }
    }

    // Only a whole-string match counts: "H2.1.0" gives 2, 1, 0, while "2.1.0" or "H2.1" give null.
    private static HardwareRevision parseHardwareRevision(String s) {
        Pattern p = Pattern.compile("H(\\d+)\\.(\\d+)\\.(\\d+)");
        Matcher m = p.matcher(s);
        if (!m.matches()) {
            return null;
        }
        HardwareRevision r = new HardwareRevision();
        r.major = (short) Integer.parseInt(m.group(1));
        r.minor = (short) Integer.parseInt(m.group(2));
        r.patch = (short) Integer.parseInt(m.group(3));
        return r;
    }

}
