// Stand-in for the phone's Java ME runtime: MIDP CommandListener.
package com.a.a.e;

public interface g {
    void a(f command, k source);
}
