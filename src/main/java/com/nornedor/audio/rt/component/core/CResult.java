/*
 * Wraps a c_2 reply: code from d(), zero meaning success and -1 without a reply; error text from
 * c(), empty without one.
 */
package com.nornedor.audio.rt.component.core;

import com.a.b.a.a.c_2;

public class CResult {
    private c_2 result;

    public CResult(c_2 rst) {
        result = rst;
    }

    public int getCode() {
        if (result != null) {
            return result.d();
        }
        return -1;
    }

    public boolean isSuccess() {
        return result.d() == 0;
    }

    public String getErrorMessage() {
        if (result != null) {
            return result.c();
        }
        return "";
    }
}
