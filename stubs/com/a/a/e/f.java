// Stand-in for the phone's Java ME runtime: MIDP Command.
package com.a.a.e;

public class f {
    final String label;

    public f(String label, int type, int priority) { this.label = label; }
}
