// Stand-in for the phone's Java ME runtime: RecordStoreException.
package javax.microedition.rms;

public class RecordStoreException extends Exception {
    public RecordStoreException(String message) { super(message); }
}
