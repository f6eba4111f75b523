/*
 * Holds one spectral scan: reflectance per wavelength, temperatures, scan mode and a status byte.
 * parseReflectance and parseTemperature fill it from little-endian device bytes. interpolate
 * evaluates a natural cubic spline whose coefficients are computed lazily on first use and
 * discarded whenever new reflectance is parsed. The color methods convert reflectance to XYZ
 * through ColorUtils using the 8-channel or the full-spectrum routine, and derive Lab, sRGB and a
 * packed color int from that. The status flag methods each test one bit of the status byte.
 */
package com.zenvetra.nixsensor_lib;

import android.graphics.Color;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings({"unused", "WeakerAccess", "SameParameterValue"})
public class NixScannedSpectralData {
    public boolean temperatureCompensationEnabled;
    public boolean whiteTileEnabled;
    public float[] reflectance;
    public short[] lambda;
    public float[] temperature;
    public byte scanMode;
    public byte status;

    // The three spline coefficient arrays stay null until interpolate first needs them and are
    // reset by parseReflectance.
    private float[] secondDerivatives;
    private float[] thirdDerivatives; // roughly the derivative of the second derivative
    private float[] slopes;

    public NixScannedSpectralData() { }

    NixScannedSpectralData(NixSpectroDevice.ScanModeCompat scanMode) {
        this.scanMode = scanMode.value;
    }

    // Only two lengths are accepted: 124 bytes give 31 floats on a 400 to 700 step 10 grid, and 32
    // bytes give 8 floats paired with Spectral8ChData.wavelengths. Anything else returns false and
    // leaves the previous data.
    boolean parseReflectance(byte[] bytes) {
        if (bytes.length != 124 && bytes.length != 32) {
            return false;
        }
        int channelsCount = bytes.length / 4;
        reflectance = new float[channelsCount];
        ByteBuffer buff = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        for (int i=0; i < channelsCount; i++) {
            reflectance[i] = buff.getFloat();
        }
        if (channelsCount == 31) {
            lambda = new short[channelsCount];
            for (int i = 0; i < 31; i++) {
                lambda[i] = (short)(400 + i*10);
            }
        } else {
            lambda = Spectral8ChData.wavelengths;
        }
        // The new samples make any previously computed spline stale.
        secondDerivatives = null;
        thirdDerivatives = null;
        slopes = null;
        return true;
    }

    // The first little-endian short is divided by 4 and every later one by 16. For example, 6
    // bytes give three values. Null input or input shorter than 2 bytes returns false and keeps
    // the old array, and an odd trailing byte is ignored.
    boolean parseTemperature(byte[] bytes) {
        if (bytes != null && bytes.length >= 2) {
            ByteBuffer buff = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            int tempCount = bytes.length / 2;
            temperature = new float[tempCount];
            temperature[0] = buff.getShort() / 4f;
            for (int i = 1; i < tempCount; i++) {
                temperature[i] = buff.getShort() / 16f;
            }
            return true;
        }
        return false;
    }


    // Natural cubic spline through the reflectance samples, solved with a tridiagonal system
    private void computeSplineCoefficients() {
        if (lambda == null || reflectance == null) {
            return;
        }
        int n = reflectance.length - 1;
        float[] base = new float[n];
        float[] lowerDiag = new float[n - 1];
        float[] diagonal = new float[lowerDiag.length];
        float[] upperDiag = new float[diagonal.length];
        float[] target = new float[diagonal.length];
        float[] f = new float[diagonal.length];
        secondDerivatives = new float[n+1];
        thirdDerivatives = new float[n];
        slopes = new float[n];
        for (int i=0; i < n; i++) {
            base[i] = lambda[i+1] - lambda[i];
        }

        for (int i=0; i < diagonal.length; i++) {
            diagonal[i] = 2 * base[i] + 2 * base[i+1];
            if(i < diagonal.length)
                upperDiag[i] = base[i+1];
            else
                upperDiag[i] = 0;

            if(i > 0)
                lowerDiag[i] = base[i];
            else
                lowerDiag[i] = 0;
            // The right-hand side is six times the change in divided difference across knot i+1.
            target[i] = 6 * ((reflectance[i+2] - reflectance[i+1]) / base[i+1] - (reflectance[i+1] - reflectance[i])  / base[i]);
        }
        // Forward elimination: f is each row's multiplier, folded into the diagonal and the
        // target.
        for (int i = 1; i < diagonal.length; i++) {
            f[i] = lowerDiag[i] / diagonal[i-1];
            diagonal[i] = diagonal[i] - f[i] * upperDiag[i-1];
            target[i] = target[i] - f[i] * target[i-1];
        }
        // Natural spline ends, then back substitution from the last interior knot down to knot 1.
        secondDerivatives[0] = secondDerivatives[n] = 0;
        secondDerivatives[n - 1] = target[n - 2]/diagonal[n - 2];
        for (int i = n - 2; i > 0; i--) {
            secondDerivatives[i] = (target[i-1] - upperDiag[i-1] * secondDerivatives[i+1]) / diagonal[i-1];
        }
        for (int i = 0; i < n; i++) {
            // Slope at the left end of interval i follows from the chord and the two second
            // derivatives, so the piecewise cubic passes through both sample points.
            slopes[i] = (reflectance[i+1] - reflectance[i]) / base[i] - base[i] * (secondDerivatives[i+1] + 2 * secondDerivatives[i]) / 6;
            thirdDerivatives[i] = (secondDerivatives[i+1] - secondDerivatives[i]) / base[i];
        }
    }

    // Returns NaN without data. Otherwise it chooses the last interval whose start is at or below
    // w, and evaluates its Taylor-form cubic. For example, on the 31-sample grid, w = 455 uses
    // interval 5 (start 450) with an offset of 5. Points outside the grid extrapolate from the
    // first or last interval.
    public float interpolate(float w) {
        if (lambda == null || reflectance == null) {
            return Float.NaN;
        }
        if (slopes == null || secondDerivatives == null || thirdDerivatives == null) {
            computeSplineCoefficients();
        }
        int interval = 0;
        for(int i = 0; i < lambda.length - 1; i++) {
            if (lambda[i] <= w) {
                interval = i;
            }
        }
        float val = w - lambda[interval];
        return reflectance[interval] + slopes[interval] * val + secondDerivatives[interval] / 2 * (float)Math.pow(val, 2) + thirdDerivatives[interval] * (float)Math.pow(val, 3) / 6f;
    }

    public boolean isAmbientLightDetected() {
        return isAmbientLightDetected(status);
    }

    public boolean isLedMeasurementSaturatedAnalog() {
        return isLedMeasurementSaturatedAnalog(status);
    }

    public boolean isLedMeasurementSaturatedDigital() {
        return isLedMeasurementSaturatedDigital(status);
    }

    public boolean isPixelMeasurementSaturated() {
        return isPixelMeasurementSaturated(status);
    }

    public boolean isPowerStateLow() {
        return isPowerStateLow(status);
    }

    public boolean wasScanCompleted() {
        return wasScanCompleted(status);
    }

    // Each static test takes a status byte and checks one bit: 0x01 completed, 0x02 analog LED
    // saturation, 0x04 digital LED saturation, 0x08 pixel saturation, 0x10 ambient light, 0x20 low
    // power.
    public static boolean isAmbientLightDetected(byte status) {
        return (status & 0x10) != 0;
    }

    public static boolean isLedMeasurementSaturatedAnalog(byte status) {
        return (status & 0x02) != 0;
    }

    public static boolean isLedMeasurementSaturatedDigital(byte status) {
        return (status & 0x04) != 0;
    }

    public static boolean isPixelMeasurementSaturated(byte status) {
        return (status & 0x08) != 0;
    }

    public static boolean isPowerStateLow(byte status) {
        return (status & 0x20) != 0;
    }

    public static boolean wasScanCompleted(byte status) {
        return (status & 0x01) != 0;
    }



    // The channel argument is also used as the reference white id for the conversion; without
    // reflectance, zeros are returned.
    public double[] labValue(int channel) {
        if (reflectance == null) {
            return new double[] { 0,0,0 };
        }
        double[] xyz = xyzValue(channel);
        return ColorUtils.xyzToLab(xyz, ReferenceWhite.getReferenceValue(channel));
    }

    public short[] sRgbValue(int channel) {
        if (reflectance == null) {
            return new short[] { 0,0,0 };
        }
        double[] xyz = xyzValue(channel);
        return ColorUtils.xyzTosRGB(xyz, ReferenceWhite.getReferenceValue(channel));
    }

    public int toColorInt(int channel){
        short[] srgb = sRgbValue(channel);
        return Color.rgb(srgb[0], srgb[1], srgb[2]);
    }

    public double[] xyzValue(int channel) {
        if (reflectance == null) {
            return new double[] { 0,0,0 };
        }
        // The 8-channel routine is chosen by length; the 31-sample data is passed with its
        // wavelengths.
        if (reflectance.length == 8) {
            return ColorUtils.spectral8ChToXyz(reflectance, channel);
        } else {
            return ColorUtils.spectral10ToXyz(lambda, reflectance, channel);
        }
    }

    // Both no-argument forms use channel 8.
    public int toColorInt() {
        return toColorInt(8);
    }

    public short[] sRgbValue() {
        return sRgbValue(8);
    }
}
