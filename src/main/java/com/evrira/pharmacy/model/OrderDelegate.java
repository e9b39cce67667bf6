package com.evrira.pharmacy.model;

import java.util.ArrayList;

/**
 * Callback for a prescription order; it is called once all stores' orders have been sent.
 */
public interface OrderDelegate {
  void onOrderFinished(ArrayList<?> orders);
}
