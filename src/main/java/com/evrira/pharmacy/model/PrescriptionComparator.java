/*
 * Orders prescriptions by their raw store identifier text, so "10" sorts before "9".
 */
package com.evrira.pharmacy.model;

import java.util.Comparator;

public class PrescriptionComparator implements Comparator<Prescription> {
  @Override public int compare(Prescription e1, Prescription e2) {

    return e1.storeId().compareTo(e2.storeId());
  }
}
