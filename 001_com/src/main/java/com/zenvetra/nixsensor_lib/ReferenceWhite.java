/*
 * Maps an illuminant and an observer to an integer ID from 0 to 17, and maps that ID to a
 * reference white XYZ triple or a name. Lookups go from enum to ID to array, so every path ends in
 * the same switch on ID. An unmatched string gives the none constant. The none illuminant gives
 * ID_EMPTY. An unknown ID gives an all-zero triple or an empty name.
 */
package com.zenvetra.nixsensor_lib;

/**
 * ReferenceWhite
 * Provides reference white information for use by color conversion functions
 */
public class ReferenceWhite
{
    /**
     * Each constant keeps a display string, "2°" or "10°". The none constant is the fallback for
     * failed lookups.
     */
    public enum Observer
    {
        CIE1931((byte)1, "2\u00B0"), // 1931 2 degree observer
        CIE1964((byte)4,"10\u00B0"), // 1964 10 degree observer
        none((byte) 0, "");

        /**
         * Only the string is stored on the constant.
         */
        private Observer(byte value, String stringValue)
        {
            this.stringValue = stringValue;
        }

        public final String stringValue;

        /**
         * Matching is exact and case-sensitive through contentEquals, so "10°" gives CIE1964 and
         * "10" gives none. A null argument throws a NullPointerException from contentEquals.
         */
        public static Observer findByString(String string)
        {
            for (Observer observer: Observer.values())
            {
                if (observer.stringValue.contentEquals(string))
                {
                    return observer;
                }
            }
            return none;
        }
    }

    /**
     * Same pattern as Observer, with the illuminant name as the display string.
     */
    public enum Illuminant
    {
        A((byte)1, "A"),
        C((byte)2, "C"),
        D50((byte)3, "D50"),
        D55((byte)4, "D55"),
        D65((byte)5, "D65"),
        D75((byte)6, "D75"),
        F2((byte)7, "F2"),
        F7((byte)8, "F7"),
        F11((byte)9, "F11"),
        none((byte)0, "");

        private Illuminant(byte value, String stringValue)
        {
            this.stringValue = stringValue;
        }
        public final String stringValue;

        /**
         * "D65" matches, but "d65" falls through to none.
         */
        public static Illuminant findByString(String string)
        {
            for (Illuminant illuminant: Illuminant.values())
            {
                if (illuminant.stringValue.contentEquals(string))
                {
                    return illuminant;
                }
            }
            return none;
        }
    }



    /**
     * The IDs follow the rule 2 × position + 0 for the 2° observer or + 1 for the 10° observer,
     * with positions counted A=0, C=1, D50=2 and so on up to F11=8. For example, D65 is at
     * position 4, so its IDs are 8 and 9.
     */
    static public final int ID_A_2 = 0;
    static public final int ID_A_10 = 1;
    static public final int ID_C_2 = 2;
    static public final int ID_C_10 = 3;
    static public final int ID_D50_2 = 4;
    static public final int ID_D50_10 = 5;
    static public final int ID_D55_2 = 6;
    static public final int ID_D55_10 = 7;
    static public final int ID_D65_2 = 8;
    static public final int ID_D65_10 = 9;
    static public final int ID_D75_2 = 10;
    static public final int ID_D75_10 = 11;
    static public final int ID_F2_2 = 12;
    static public final int ID_F2_10 = 13;
    static public final int ID_F7_2 = 14;
    static public final int ID_F7_10 = 15;
    static public final int ID_F11_2 = 16;
    static public final int ID_F11_10 = 17;
    /**
     * 0xFFFF is 65535, well outside 0–17, so it cannot collide with a real ID.
     */
    static public final int ID_EMPTY = 0xFFFF;

    /**
     * Each array is X, Y, Z with Y normalised to 1. The _2 and _10 suffixes pair with the CIE1931
     * and CIE1964 observers.
     */
    static public final double[] A_2 = {1.098500000000,1.000000000000,0.355850000000};
    static public final double[] A_10 = {1.111440000000,1.000000000000,0.352000000000};
    static public final double[] C_2 = {0.980740000000,1.000000000000,1.182320000000};
    static public final double[] C_10 = {0.972850000000,1.000000000000,1.161450000000};
    static public final double[] D50_2 = {0.964220000000,1.000000000000,0.825210000000};
    static public final double[] D50_10 = {0.967200000000,1.000000000000,0.814270000000};
    static public final double[] D55_2 = {0.956820000000,1.000000000000,0.921490000000};
    static public final double[] D55_10 = {0.957990000000,1.000000000000,0.909260000000};
    static public final double[] D65_2 = {0.950470000000,1.000000000000,1.088830000000};
    static public final double[] D65_10 = {0.948110000000,1.000000000000,1.073040000000};
    static public final double[] D75_2 = {0.949720000000,1.000000000000,1.226380000000};
    static public final double[] D75_10 = {0.944160000000,1.000000000000,1.206410000000};
    static public final double[] F2_2 = {0.991860000000,1.000000000000,0.673930000000};
    static public final double[] F2_10 = {1.032790000000,1.000000000000,0.690270000000};
    static public final double[] F7_2 = {0.950410000000,1.000000000000,1.087470000000};
    static public final double[] F7_10 = {0.957920000000,1.000000000000,1.076860000000};
    static public final double[] F11_2 = {1.009620000000,1.000000000000,0.643500000000};
    static public final double[] F11_10 = {1.038630000000,1.000000000000,0.656070000000};

    /**
     * Returned by getReferenceValue for any ID it does not know, including ID_EMPTY and negative
     * values.
     */
    private static final double[] zeroValue = {0.0, 0.0, 0.0};

    /**
     * The literals returned here equal the ID_ constants. Any observer other than CIE1931,
     * including none, selects the 10° ID, so (D65, none) gives 9. A null illuminant throws a
     * NullPointerException from the switch.
     */
    public static int getReferenceId(Illuminant illuminant, Observer observer)
    {
        switch(illuminant)
        {
            case A:
                return (observer == Observer.CIE1931) ? 0 : 1;
            case C:
                return (observer == Observer.CIE1931) ? 2 : 3;
            case D50:
                return (observer == Observer.CIE1931) ? 4 : 5;
            case D55:
                return (observer == Observer.CIE1931) ? 6 : 7;
            case D65:
                return (observer == Observer.CIE1931) ? 8 : 9;
            case D75:
                return (observer == Observer.CIE1931) ? 10 : 11;
            case F2:
                return (observer == Observer.CIE1931) ? 12 : 13;
            case F7:
                return (observer == Observer.CIE1931) ? 14 : 15;
            case F11:
                return (observer == Observer.CIE1931) ? 16 : 17;
        }
        // Reached only for Illuminant.none, since every other constant has a case above.
        return ID_EMPTY;
    }

    /**
     * (D50, CIE1931) resolves to ID 4 and then to D50_2 {0.96422, 1, 0.82521}. Any pair with
     * Illuminant.none resolves to ID 65535 and then to {0, 0, 0}.
     */
    public static double[] getReferenceValue(Illuminant illuminant, Observer observer)
    {
        return getReferenceValue(getReferenceId(illuminant, observer));
    }

    /**
     * Hands back the shared static array, not a copy, so a caller that writes into the result
     * changes every later lookup for that ID.
     */
    public static double[] getReferenceValue(int id)
    {
        switch (id)
        {
            case ID_A_2:
                return A_2;
            case ID_A_10:
                return A_10;
            case ID_C_2:
                return C_2;
            case ID_C_10:
                return C_10;
            case ID_D50_2:
                return D50_2;
            case ID_D50_10:
                return D50_10;
            case ID_D55_2:
                return D55_2;
            case ID_D55_10:
                return D55_10;
            case ID_D65_2:
                return D65_2;
            case ID_D65_10:
                return D65_10;
            case ID_D75_2:
                return D75_2;
            case ID_D75_10:
                return D75_10;
            case ID_F2_2:
                return F2_2;
            case ID_F2_10:
                return F2_10;
            case ID_F7_2:
                return F7_2;
            case ID_F7_10:
                return F7_10;
            case ID_F11_2:
                return F11_2;
            case ID_F11_10:
                return F11_10;
            default:
                return zeroValue;
        }
    }

    /**
     * Each name repeats the suffix of the matching constant, so 9 gives "D65_10". IDs outside 0–17
     * give an empty string.
     */
    public static String getIlluminantStringForId(int id)
    {
        switch (id)
        {
            case ID_A_2:
                return "A_2";
            case ID_A_10:
                return "A_10";
            case ID_C_2:
                return "C_2";
            case ID_C_10:
                return "C_10";
            case ID_D50_2:
                return "D50_2";
            case ID_D50_10:
                return "D50_10";
            case ID_D55_2:
                return "D55_2";
            case ID_D55_10:
                return "D55_10";
            case ID_D65_2:
                return "D65_2";
            case ID_D65_10:
                return "D65_10";
            case ID_D75_2:
                return "D75_2";
            case ID_D75_10:
                return "D75_10";
            case ID_F2_2:
                return "F2_2";
            case ID_F2_10:
                return "F2_10";
            case ID_F7_2:
                return "F7_2";
            case ID_F7_10:
                return "F7_10";
            case ID_F11_2:
                return "F11_2";
            case ID_F11_10:
                return "F11_10";
            default:
                return "";
        }
    }
}
