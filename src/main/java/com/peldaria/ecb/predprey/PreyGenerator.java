/*
 * Creates the starting prey that PredPrey seeds each getBestPrey call with.
 */
package com.peldaria.ecb.predprey;

public interface PreyGenerator<Resource> {
  public Prey<Resource> getDefaultPrey();
}
