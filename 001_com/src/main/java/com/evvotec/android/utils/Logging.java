/*
 * Declares an empty class with no fields, methods or constructors.
 */
package com.evvotec.android.utils;

public class Logging {
}
