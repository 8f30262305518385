// Stand-in for the phone's Java ME runtime: RecordStoreException.
package com.a.a.l;

public class g extends Exception {
    public g(String message) { super(message); }
}
