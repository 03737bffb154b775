/*
 * Supplies the base object handed to each default prey's setEnvironment.
 */
package com.peldaria.ecb.predprey;

public interface PreyEnvironment<Resource> {
  public Object getBase();
}
