// Small replacement for the component-call bus that no registry serves, written from its callers
// in component/core: a component the bus calls by name.
package com.a.b.a.a;

public interface n {
    String getName();

    boolean onCall(a_2 call);
}
