/*
 * Unchecked exception that pairs an integer error code with the usual message and cause; every
 * constructor stores the code, which getExceptionCode returns and toString appends after the
 * standard text.
 */
package com.samsung.android.scloud.backup.common;

public class BNRException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private int mExceptionCode;

    public BNRException(int errroCode) {
        mExceptionCode = errroCode;
    }

    public BNRException(int errorCode, String message) {
        super(message);
        this.mExceptionCode = errorCode;
    }

    public BNRException(int errorCode, Throwable cause) {
        super(cause);
        mExceptionCode = errorCode;
    }

    public BNRException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.mExceptionCode = errorCode;
    }

    public int getExceptionCode() {
        return mExceptionCode;
    }

    @Override
    public String toString() {
        // For code 305 and message "x" this yields the class name, ": x", then ", eCode : 305".
        return super.toString() + ", eCode : " + mExceptionCode;
    }
}
