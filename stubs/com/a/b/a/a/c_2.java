// Small replacement for the component-call bus that no registry serves, written from its callers
// in component/core: the result of a call, code 0 for success.
package com.a.b.a.a;

public class c_2 {
    private final int code;
    private final String message;

    private c_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** A success; the callers read nothing of the pair it carries. */
    public static c_2 a(String key, Object value) {
        return new c_2(0, "");
    }

    /** A failure with that message. */
    public static c_2 a(String message) {
        return new c_2(1, message);
    }

    public int d() {
        return code;
    }

    public String c() {
        return message;
    }
}
