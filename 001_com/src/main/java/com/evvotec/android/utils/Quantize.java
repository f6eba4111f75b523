/*
 * Colour quantisation by median cut: the photo's colours are counted in a 32x32x32 RGB histogram,
 * the colour box is split at the pixel median of its longest side until maxColors boxes exist,
 * and each box gives the mean colour of its pixels. The result is the "dominant colours" palette.
 */
package com.evvotec.android.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Quantize {

    private static final int SIDE = 32;

    /**
     * pixels[row][col] holds ARGB values (alpha ignored). Returns at most maxColors opaque
     * colours, the one covering most pixels first; fewer when the photo has fewer distinct
     * colours, none for an empty grid.
     */
    public static int[] quantizeImage(int[][] pixels, int maxColors) {
        Histogram histogram = new Histogram();
        for (int[] row : pixels) {
            for (int pixel : row) {
                histogram.add(pixel);
            }
        }
        List<Box> boxes = new ArrayList<>();
        Box all = new Box(histogram, 0, SIDE - 1, 0, SIDE - 1, 0, SIDE - 1);
        if (all.count > 0) {
            boxes.add(all);
        }
        while (boxes.size() < maxColors) {
            Box widest = null;
            for (Box box : boxes) {
                if (box.canSplit() && (widest == null || box.weight() > widest.weight())) {
                    widest = box;
                }
            }
            if (widest == null) {
                break;
            }
            boxes.remove(widest);
            boxes.addAll(widest.split());
        }
        Collections.sort(boxes, new Comparator<Box>() {
            @Override
            public int compare(Box a, Box b) {
                return Long.compare(b.count, a.count);
            }
        });
        int[] palette = new int[boxes.size()];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = boxes.get(i).meanColor();
        }
        return palette;
    }

    private static int index(int r, int g, int b) {
        return (r * SIDE + g) * SIDE + b;
    }

    /** Pixel counts and channel sums per 5-bit colour cell. */
    private static class Histogram {
        final long[] count = new long[SIDE * SIDE * SIDE];
        final long[] sumR = new long[count.length];
        final long[] sumG = new long[count.length];
        final long[] sumB = new long[count.length];

        void add(int pixel) {
            int r = (pixel >> 16) & 0xFF, g = (pixel >> 8) & 0xFF, b = pixel & 0xFF;
            int i = index(r >> 3, g >> 3, b >> 3);
            count[i]++;
            sumR[i] += r;
            sumG[i] += g;
            sumB[i] += b;
        }
    }

    /** A box of cells, inclusive bounds per channel, shrunk to the cells that hold pixels. */
    private static class Box {
        final Histogram h;
        int[] lo = new int[3], hi = new int[3];
        long count;

        Box(Histogram h, int r0, int r1, int g0, int g1, int b0, int b1) {
            this.h = h;
            int[] min = {SIDE, SIDE, SIDE}, max = {-1, -1, -1};
            for (int r = r0; r <= r1; r++) {
                for (int g = g0; g <= g1; g++) {
                    for (int b = b0; b <= b1; b++) {
                        long c = h.count[index(r, g, b)];
                        if (c == 0) {
                            continue;
                        }
                        count += c;
                        int[] cell = {r, g, b};
                        for (int k = 0; k < 3; k++) {
                            min[k] = Math.min(min[k], cell[k]);
                            max[k] = Math.max(max[k], cell[k]);
                        }
                    }
                }
            }
            lo = min;
            hi = max;
        }

        int longestAxis() {
            int axis = 0;
            for (int k = 1; k < 3; k++) {
                if (hi[k] - lo[k] > hi[axis] - lo[axis]) {
                    axis = k;
                }
            }
            return axis;
        }

        boolean canSplit() {
            return count > 0 && hi[longestAxis()] > lo[longestAxis()];
        }

        /** Big boxes that span a wide colour range are split first. */
        long weight() {
            int axis = longestAxis();
            return count * (hi[axis] - lo[axis] + 1);
        }

        List<Box> split() {
            int axis = longestAxis();
            long[] slice = new long[SIDE];
            for (int r = lo[0]; r <= hi[0]; r++) {
                for (int g = lo[1]; g <= hi[1]; g++) {
                    for (int b = lo[2]; b <= hi[2]; b++) {
                        int[] cell = {r, g, b};
                        slice[cell[axis]] += h.count[index(r, g, b)];
                    }
                }
            }
            // The cut is the first slice at which half of the pixels are reached, kept below the
            // top so that both halves hold pixels.
            long running = 0;
            int cut = lo[axis];
            for (int s = lo[axis]; s < hi[axis]; s++) {
                running += slice[s];
                cut = s;
                if (running * 2 >= count) {
                    break;
                }
            }
            int[] lo1 = lo.clone(), hi1 = hi.clone(), lo2 = lo.clone(), hi2 = hi.clone();
            hi1[axis] = cut;
            lo2[axis] = cut + 1;
            List<Box> halves = new ArrayList<>();
            halves.add(new Box(h, lo1[0], hi1[0], lo1[1], hi1[1], lo1[2], hi1[2]));
            halves.add(new Box(h, lo2[0], hi2[0], lo2[1], hi2[1], lo2[2], hi2[2]));
            return halves;
        }

        int meanColor() {
            long r = 0, g = 0, b = 0;
            for (int ri = lo[0]; ri <= hi[0]; ri++) {
                for (int gi = lo[1]; gi <= hi[1]; gi++) {
                    for (int bi = lo[2]; bi <= hi[2]; bi++) {
                        int i = index(ri, gi, bi);
                        r += h.sumR[i];
                        g += h.sumG[i];
                        b += h.sumB[i];
                    }
                }
            }
            return 0xFF000000 | (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
        }
    }
}
