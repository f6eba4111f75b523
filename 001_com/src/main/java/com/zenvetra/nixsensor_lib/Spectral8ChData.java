/*
 * Holds eighteen sets of three eight-entry weight arrays, x, y and z, plus the eight wavelengths
 * the entry positions line up with. Set n pairs with the ReferenceWhite ID of the same number. The
 * x weights of every set sum to 100 × X of that reference white. In the sets checked here, the z
 * weights sum to 100 × Z and the y weights to about 100. So if all eight inputs are 1, a sum
 * weighted by set n reproduces reference white n scaled by 100.
 */
package com.zenvetra.nixsensor_lib;

/**
 * Spectral8ChData
 *
 * Lookup tables for the 8 channel sensor, grouped in sets of three weighting tables
 *
 */

class Spectral8ChData
{
    /**
     * Set 0 pairs with ID_A_2. These x weights sum to about 109.85, which is 100 × 1.0985.
     */
    public static final double[] xWeights0 =  {
            0.26076481,3.2304525,2.1834902,0,12.561499,45.907216,45.095937,0.60964121};
    /**
     * These y weights sum to about 100.00, matching Y = 1 for every reference white.
     */
    public static final double[] yWeights0 =  {
            0.018912688,0.2885182,0.0038245697,15.528581,35.413229,31.546372,16.935193,0.26436851};
    /**
     * These z weights sum to about 35.59, which is 100 × the A_2 Z of 0.35585.
     */
    public static final double[] zWeights0 =  {
            0.74691918,18.596631,14.952239,0.92407922,0.36465086,0,0.0013133484,0.0001671445};
    /**
     * Set 1 pairs with A_10. Its x weights sum to about 111.14, which is 100 × 1.11144.
     */
    public static final double[] xWeights1 =  {
            0.40274629,3.9141807,0.84129582,1.508224,14.946702,47.682931,41.778616,0.070303495};
    public static final double[] yWeights1 =  {
            0.067078275,0.83520578,1.2603511,17.373982,32.427727,31.10365,16.931006,3.5341814e-09};
    public static final double[] zWeights1 =  {
            1.3607022,20.114204,13.210019,0.37155784,0.14020584,0.0022905234,2.05612e-05,0};
    /**
     * Set 2 pairs with C_2. Its x weights sum to about 98.07 and its z weights to about 118.23.
     */
    public static final double[] xWeights2 =  {
            1.0251478,15.439746,3.6165242,0,16.542816,36.469565,24.920683,0.060518136};
    public static final double[] yWeights2 =  {
            0.012358589,1.3368234,2.4556354,23.492749,40.048738,23.294935,9.3576368,0.00012316779};
    public static final double[] zWeights2 =  {
            4.0630944,78.292314,35.445439,0.02223505,0.37896326,0.024878815,0.0060156616,5.9260566e-05};
    /**
     * Set 3 pairs with C_10. Its x weights sum to about 97.29, which is 100 × 0.97285.
     */
    public static final double[] xWeights3 =  {
            1.6441759,15.797934,1.9201393,1.5218968,18.887155,35.674096,21.840308,0.00029531894};
    public static final double[] yWeights3 =  {
            0.17603436,2.5223833,6.9390995,24.170434,35.474366,21.886396,8.8309191,0.0013677296};
    public static final double[] zWeights3 =  {
            6.7697287,80.712768,28.65785,0,0,0.003604936,4.8698187e-05,1.4957304e-09};
    /**
     * Set 4 pairs with D50_2, ID 4, which is the ID that AnalyticsHelper.sendSpectralScanned
     * always uses. The x weights sum to about 96.42 and the z weights to about 82.52.
     */
    public static final double[] xWeights4 =  {
            0.69758167,9.5187093,3.5303728,5.6021333e-05,15.819149,37.622216,29.174591,0.060324561};
    public static final double[] yWeights4 =  {
            0.048176304,1.1527319,0.46635472,23.835666,39.125322,24.238652,11.015938,0.11615962};
    public static final double[] zWeights4 =  {
            2.482411,49.516469,29.867615,0.051173661,0.59832413,0,0.0058215038,0.00018596078};
    /**
     * Set 5 pairs with D50_10. Its x weights sum to about 96.72, which is 100 × 0.9672.
     */
    public static final double[] xWeights5 =  {
            1.1443625,10.181981,1.4934758,2.497717,17.424132,38.263676,25.714725,0.00093040224};
    public static final double[] yWeights5 =  {
            0.15830572,2.0841201,3.4918735,25.693888,34.434147,23.664555,10.401581,0.070529665};
    public static final double[] zWeights5 =  {
            4.363265,51.909225,25.077548,0,0.074120935,0.0037920246,4.9539804e-05,1.5030663e-09};
    /**
     * The x and z sums here, about 95.68 and 92.15, are 100 × ReferenceWhite.D55_2.
     */
    public static final double[] xWeights6 =  {
            0.92061302,10.941455,3.4126331,0.5966489,15.287795,37.539679,26.984176,0};
    /**
     * These y weights sum to about 100.00, like the y weights of set 0.
     */
    public static final double[] yWeights6 =  {
            0.078336985,1.2385378,0.61004761,25.066248,38.799021,23.968255,10.238554,9.2680953e-09};
    public static final double[] zWeights6 =  {
            3.2143916,56.396625,32.002133,0,0.49747117,0.03216412,0.0071089197,0.00010636406};
    /**
     * xWeights7 adds to about 95.80, 100 × the X of D55_10.
     */
    public static final double[] xWeights7 =  {
            1.3786759,11.552863,1.6004237,2.4852222,17.673887,37.228646,23.880282,0};
    public static final double[] yWeights7 =  {
            0.16453081,2.3068747,4.0449064,26.354254,34.515557,22.891042,9.6564887,0.065346168};
    /**
     * These z weights sum to about 90.93, which is 100 × the D55_10 Z of 0.90926.
     */
    public static final double[] zWeights7 =  {
            5.433959,58.964421,26.468445,0,0.056061354,0.0040633239,4.9593574e-005,1.5053759e-009};
    /**
     * The x and z sums here, about 95.05 and 108.88, are 100 × ReferenceWhite.D65_2.
     */
    public static final double[] xWeights8 =  {
            1.1162584,13.572802,3.4426487,0.80491731,15.452401,36.447427,24.211547,0};
    /**
     * This y row starts and ends with exact zeros, yet it still sums to about 100.00.
     */
    public static final double[] yWeights8 =  {
            0,1.5770465,0.86234081,26.535908,38.874612,22.982807,9.1662858,0};
    public static final double[] zWeights8 =  {
            4.4816056,68.875655,34.993496,0,0.52636477,1.1115368e-05,0.0048098939,5.7527022e-05};
    /**
     * Set 9 pairs with D65_10. Its x weights sum to about 94.81, which is 100 × 0.94811.
     */
    public static final double[] xWeights9 =  {
            1.8119416,13.937681,1.7594993,2.4601397,17.942409,35.543125,21.353977,0.0032268469};
    public static final double[] yWeights9 =  {
            0.17910477,2.6768638,5.0149878,27.308908,34.474251,21.625996,8.6858782,0.03300997};
    public static final double[] zWeights9 =  {
            7.3900017,71.238769,28.638644,0,0.031508666,0.0040274342,4.9785466e-05,1.50781e-09};
    /**
     * Set 10 pairs with D75_2. Its x weights sum to about 94.97, which is 100 × 0.94972.
     */
    public static final double[] xWeights10 =  {
            1.3967104,15.526877,3.7595452,0.65746684,15.811372,35.195147,22.625881,0};
    public static final double[] yWeights10 =  {
            0,1.681516,1.337088,27.39967,38.958193,22.030521,8.5689119,0.023100477};
    public static final double[] zWeights10 =  {
            5.6971319,79.043937,37.407268,0.024846637,0.43732528,0.022784485,0.005658874,4.846575e-05};
    /**
     * Set 11 pairs with D75_10. Its x weights sum to about 94.41, which is 100 × 0.94416.
     */
    public static final double[] xWeights11 =  {
            2.2135262,15.82528,1.9120428,2.4501925,18.037236,34.209567,19.766574,0.00058175851};
    public static final double[] yWeights11 =  {
            0.2507982,2.9149891,5.8109985,28.00724,34.260301,20.673334,8.0549914,0.026347444};
    public static final double[] zWeights11 =  {
            9.1749529,81.146383,30.314841,0,0,0.003771983,5.1287765e-05,1.4816814e-09};
    /**
     * Set 12 pairs with F2_2. Its x weights sum to about 99.19, which is 100 × 0.99186, although
     * two entries are zero.
     */
    public static final double[] xWeights12 =  {
            0.5976799,10.871253,0,0,16.65261,58.852385,12.213073,0};
    public static final double[] yWeights12 =  {
            0.13847296,0.75790743,1.1120769,9.7448553,46.340228,39.616625,1.5902557,0.69857937};
    public static final double[] zWeights12 =  {
            1.1479293,55.146513,8.7705678,2.3089828,0.011910535,0,0.0080286892,6.7932048e-05};
    /**
     * Set 13 pairs with F2_10. Its x weights sum to about 103.28, which is 100 × 1.03279.
     */
    public static final double[] xWeights13 =  {
            1.011636,10.945371,0,0,20.624962,59.929883,10.750297,0.017850917};
    public static final double[] yWeights13 =  {
            0.29616402,1.3002178,3.6792725,10.437514,43.362551,38.332429,1.994522,0.59833031};
    public static final double[] zWeights13 =  {
            2.6577664,57.840378,7.0009171,1.522465,0,0.0041039134,5.2973039e-05,0.002316442};
    /**
     * Set 14 pairs with F7_2. Its x weights sum to about 95.04, which is 100 × 0.95041.
     */
    public static final double[] xWeights14 =  {
            0.84563847,15.798826,2.1540246,0.0012773032,17.938925,37.46713,20.836178,0};
    public static final double[] yWeights14 =  {
            0.084330513,1.0139033,1.8317838,21.833895,44.576503,22.58869,8.0698946,0};
    public static final double[] zWeights14 =  {
            2.4178297,81.724752,22.481749,1.8766085,0.19820336,0.041687597,0.0071207013,4.9691942e-05};
    /**
     * Set 15 pairs with F7_10. Its x weights sum to about 95.79, which is 100 × 0.95792.
     */
    public static final double[] xWeights15 =  {
            1.1564769,16.20548,0.8322186,1.4822097,20.579036,37.197377,18.340201,0};
    public static final double[] yWeights15 =  {
            0,2.3728208,5.5088288,22.817952,39.966343,21.673602,7.6614537,0};
    public static final double[] zWeights15 =  {
            4.3632949,83.767102,18.452458,0.94091178,0.1258781,0.0049250584,0.00014097759,0.032289854};
    /**
     * Set 16 pairs with F11_2. Its x weights sum to about 100.96, which is 100 × 1.00962.
     */
    public static final double[] xWeights16 =  {
            1.0352488,8.5563116,0.002332772,6.6154404,9.3886644,39.8878,35.475202,0};
    public static final double[] yWeights16 =  {
            0.06303714,0.13100048,0.19950937,13.87773,54.222863,11.34764,20.157201,1.7937155e-05};
    public static final double[] zWeights16 =  {
            0.28257704,52.766112,10.424901,0.32168787,0.50280094,0.04207602,0.010704585,0.00013991243};
    /**
     * xWeights17 adds to about 103.86, 100 × the X of ReferenceWhite.F11_10.
     */
    public static final double[] xWeights17 =  {
            1.0176746,8.6378568,0,6.8040743,14.738235,37.974101,34.692058,0};
    /**
     * These y weights sum to about 100.00.
     */
    public static final double[] yWeights17 =  {
            0.021911837,0.028280998,4.1485177,13.011781,51.685517,10.715604,20.231090,0.15629640};
    /**
     * These z weights sum to about 65.61, which is 100 × the F11_10 Z of 0.65607.
     */
    public static final double[] zWeights17 =  {
            1.1168229,55.851449,7.9100357,0.61702433,0,0.0090492504,0.00010954893,0.10350926};
    /**
     * Eight values in ascending order, one for each entry position of every weight array above.
     */
    static public final short[] wavelengths = {415,445,480,515,555,590,630,680};

}
