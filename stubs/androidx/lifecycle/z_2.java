// Stand-in for androidx.lifecycle's observer interface (build name z_2): A receives each changed value.
package androidx.lifecycle;

/** Observes a value; A is called with each new value. */
public interface z_2 {
    void A(Object obj);
}
