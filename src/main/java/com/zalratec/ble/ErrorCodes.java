/*
 * Integer result codes shared by the library: RESULT_OK is zero, and each error is negative, its
 * value being the negated number in its name.
 */
package com.zalratec.ble;

public class ErrorCodes {
    public static final int RESULT_OK = 0;

    public static final int ERROR_101 = -101;
    public static final int ERROR_201 = -201;
    public static final int ERROR_202 = -202;
    public static final int ERROR_203 = -203;
    public static final int ERROR_204 = -204;
    public static final int ERROR_205 = -205;
    public static final int ERROR_301 = -301;
    public static final int ERROR_302 = -302;
    public static final int ERROR_303 = -303;
}
