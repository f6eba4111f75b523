/*
 * Checks two image helpers on small hand-built pixel grids. FloodFillColorReplace.fill returns a
 * BitSet of the pixels it reaches from a seed pixel within a colour threshold.
 * Quantize.quantizeImage returns the dominant colours of a 2-D pixel array.
 */
package com.evvotec.android.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvotec.android.customviews.colorreplace.FloodFillColorReplace;
import com.evvotec.android.utils.Quantize;

import org.junit.Test;

import java.util.BitSet;

/** The image rules the photo jobs rest on. */
public class PhotoRulesTest {

    @Test
    public void floodFillKeepsToTheConnectedPixelsWithinTheThreshold() {
        // 6x3: a near-red area split by a blue column, a slightly darker red in its corner
        int r = 0xFFC82828, dark = 0xFFB42828, b = 0xFF2828C8;
        int[] pixels = {
                r, dark, b, r, r, r,
                r, r, b, r, r, r,
                r, r, b, r, r, r};
        // Seeded at column 0, row 2 (index 12, plain r), a tight threshold reaches only the five r
        // pixels left of the blue column. The darker pixel at index 1 stays out.
        BitSet tight = FloodFillColorReplace.fill(pixels, 6, 3, 0, 2, 0.01f);
        assertEquals(5, tight.cardinality());
        assertFalse(tight.get(1));
        // A looser threshold also admits the darker pixel, making six. The blue column still
        // blocks index 3.
        BitSet loose = FloodFillColorReplace.fill(pixels, 6, 3, 0, 2, 0.1f);
        assertEquals(6, loose.cardinality());
        assertFalse(loose.get(3));
        // With threshold 1 and the seed at index 5, all 6 x 3 = 18 pixels join, the blue column
        // included.
        assertEquals(18, FloodFillColorReplace.fill(pixels, 6, 3, 5, 0, 1f).cardinality());
    }

    @Test
    public void quantisationGivesTheDominantColoursMostCoveredFirst() {
        // Indexed [y][x]: 0xFF2040C0 fills columns 0-5 (60 pixels), 0xFFF0F0F0 fills columns 6-9
        // of rows 0-2 (12), and 0xFF208020 fills the rest (28).
        int[][] pixels = new int[10][10];
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                pixels[y][x] = x < 6 ? 0xFF2040C0 : y < 3 ? 0xFFF0F0F0 : 0xFF208020;
            }
        }
        // Asked for up to 4 colours, it returns the three present, ordered by coverage: 60, 28,
        // then 12 pixels.
        assertArrayEquals(new int[]{0xFF2040C0, 0xFF208020, 0xFFF0F0F0}, Quantize.quantizeImage(pixels, 4));
        assertEquals(2, Quantize.quantizeImage(pixels, 2).length);
    }
}
