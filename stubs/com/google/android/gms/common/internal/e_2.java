// Stand-in for a Play services internal callback interface (build name e_2): no member of it is called here.
package com.google.android.gms.common.internal;

/** Marker interface; the adapter is handed on as one, nothing is called on it. */
public interface e_2 {
}
