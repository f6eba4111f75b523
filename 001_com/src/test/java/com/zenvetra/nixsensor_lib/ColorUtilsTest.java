/*
 * Tests ColorUtils conversions: sRGB to XYZ, Lab, LCh and Luv and back. It also checks the ΔE76,
 * ΔE94, CMC and CIEDE2000 difference formulas, and that the ReferenceWhite spectral tables add up
 * to their own white points.
 */
package com.zenvetra.nixsensor_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class ColorUtilsTest {

    private static final double[] D65 = ReferenceWhite.D65_2;

    @Test
    public void convertsBetweenTheColourSpacesAndScoresDifferences() {
        // sRGB red under D65: published Lab (53.24, 80.09, 67.20)
        double[] red = ColorUtils.sRGBtoXYZ(new short[] {255, 0, 0}, D65);
        // XYZ comes back on a 0 to 1 scale, so red's Y is 0.2126.
        assertArrayEquals(new double[] {0.4124, 0.2126, 0.0193}, red, 1e-3);
        double[] lab = ColorUtils.xyzToLab(red, D65);
        assertArrayEquals(new double[] {53.24, 80.09, 67.20}, lab, 0.01);
        // The XYZ result converts back to the exact byte triple.
        assertArrayEquals(new short[] {255, 0, 0}, ColorUtils.xyzTosRGB(red, D65));

        double[] lch = ColorUtils.labToLch(lab);
        // Chroma is hypot(a, b), about 104.55. Hue is atan2(b, a) in degrees, about 40.0°.
        assertEquals(Math.hypot(80.09, 67.20), lch[1], 0.01);
        assertEquals(Math.toDegrees(Math.atan2(67.20, 80.09)), lch[2], 0.01);
        assertArrayEquals(lab, ColorUtils.lchToLab(lch), 1e-9);

        // u' v' of D65 (0.1978, 0.4683) and of sRGB red (0.4507, 0.5229)
        double[] luv = ColorUtils.xyzToLuv(red, D65);
        // u* is 13·L·(u' − u'n). The 0.2 tolerance covers the four-place rounding of the
        // chromaticities.
        assertEquals(13 * luv[0] * (0.4507 - 0.1978), luv[1], 0.2);
        assertEquals(13 * luv[0] * (0.5229 - 0.4683), luv[2], 0.2);
        assertArrayEquals(red, ColorUtils.luvToXyz(luv, D65), 1e-5);

        double[] grey = {50, 0, 0};
        // The differences (3, 4, 0) give a distance of √(9 + 16) = 5.
        assertEquals(5, ColorUtils.deltaE76(grey, new double[] {53, 4, 0}), 1e-12);
        // graphic-arts ΔE94: a chroma difference of 5 from a chroma of 5 is divided by 1 + 0.045·5
        assertEquals(5 / 1.225, ColorUtils.deltaE94G(new double[] {50, 3, 4}, grey), 1e-12);
        // CMC 2:1 of a neutral pair is the lightness difference over 2·SL
        double sl = 0.040975 * 50 / (1 + 0.01765 * 50);
        // SL = 2.04875 / 1.8825 ≈ 1.088, so a lightness gap of 2 scores about 0.919.
        assertEquals(2 / (2 * sl), ColorUtils.deltaECmc(grey, new double[] {52, 0, 0}, 2, 1), 1e-9);
        // Identical colours score zero.
        assertEquals(0, ColorUtils.deltaE00(lab, lab), 1e-12);
    }

    /** Published CIEDE2000 test pairs (L1 a1 b1 L2 a2 b2 ΔE00), including hue means across 0°. */
    @Test
    public void deltaE2000MatchesPublishedPairs() {
        double[][] pairs = {
                {50, 2.6772, -79.7751, 50, 0, -82.7485, 2.0425},
                {50, 3.1571, -77.2803, 50, 0, -82.7485, 2.8615},
                {50, 0, 0, 50, -1, 2, 2.3669},
                {50, 2.49, -0.001, 50, -2.49, 0.0009, 7.1792},
                {50, 2.49, -0.001, 50, -2.49, 0.0011, 7.2195},
                {50, -0.001, 2.49, 50, 0.0009, -2.49, 4.8045},
                {50, -0.001, 2.49, 50, 0.0011, -2.49, 4.7461},
                {50, 2.5, 0, 50, 0, -2.5, 4.3065},
                {50, 2.5, 0, 73, 25, -18, 27.1492},
                {60.2574, -34.0099, 36.2677, 60.4626, -34.1751, 39.4387, 1.2644},
                {63.0109, -31.0961, -5.8663, 62.8187, -29.7946, -4.0864, 1.2630},
                {35.0831, -44.1164, 3.7933, 35.0232, -40.0716, 1.5901, 1.8645},
                {22.7233, 20.0904, -46.694, 23.0331, 14.973, -42.5619, 2.0373},
                {90.8027, -2.0831, 1.441, 91.1528, -1.6435, 0.0447, 1.4441},
                {2.0776, 0.0795, -1.135, 0.9033, -0.0636, -0.5514, 0.9082},
        };
        for (double[] p : pairs) {
            double[] lab1 = Arrays.copyOfRange(p, 0, 3);
            double[] lab2 = Arrays.copyOfRange(p, 3, 6);
            // Each pair is checked in both orders because the formula must be symmetric. On
            // failure, the row is printed as the message.
            assertEquals(Arrays.toString(p), p[6], ColorUtils.deltaE00(lab1, lab2), 1e-4);
            assertEquals(Arrays.toString(p), p[6], ColorUtils.deltaE00(lab2, lab1), 1e-4);
        }
    }

    @Test
    public void xyzToLabToXyzRoundTrips() {
        // One colour is very dark and one has almost no Z. With the 1e-12 tolerance, the inverse
        // must undo the forward step almost exactly at these ends of the range.
        double[][] colours = {{0.4820, 0.5000, 0.4130}, {0.0500, 0.0040, 0.1000}, {0.9000, 0.9500, 0.0010}};
        // Uses whites other than D65, so the white point is really applied in both directions.
        for (double[] white : new double[][] {ReferenceWhite.D50_2, ReferenceWhite.F11_10}) {
            for (double[] xyz : colours) {
                assertArrayEquals(xyz, ColorUtils.labToXyz(ColorUtils.xyzToLab(xyz, white), white), 1e-12);
            }
        }
    }

    /** A perfect white reflector weighted by a reference white's own table gives that white. */
    @Test
    public void eightChannelConversionPicksEachReferenceWhitesOwnTable() {
        // All eight channels at 1 model a perfect white reflector.
        float[] flat = new float[8];
        Arrays.fill(flat, 1f);
        // The loop relies on the ids from ID_A_2 to ID_F11_10 being consecutive.
        for (int id = ReferenceWhite.ID_A_2; id <= ReferenceWhite.ID_F11_10; id++) {
            assertArrayEquals("id " + id, ReferenceWhite.getReferenceValue(id), ColorUtils.spectral8ChToXyz(flat, id), 1e-3);
        }
    }

    @Test
    public void tenNanometreTablesAddUpToEachReferenceWhite() {
        // There are 43 samples from 360 to 780 nm in 10 nm steps (360 + 10·42 = 780).
        short[] wavelengths = new short[43];
        float[] flat = new float[43];
        for (int i = 0; i < 43; i++) {
            wavelengths[i] = (short) (360 + 10 * i);
            flat[i] = 1f;
        }
        for (int id = ReferenceWhite.ID_A_2; id <= ReferenceWhite.ID_F11_10; id++) {
            // The tolerance here is tighter than the eight-channel check's 1e-3.
            assertArrayEquals("id " + id, ReferenceWhite.getReferenceValue(id), ColorUtils.spectral10ToXyz(wavelengths, flat, id), 1e-5);
        }
    }
}
