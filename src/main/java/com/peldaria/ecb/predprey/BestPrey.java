/*
 * Result of a best-prey search: the winning prey, how many resources were walked, and how many of
 * those were skipped as unmatched.
 */
package com.peldaria.ecb.predprey;

public class BestPrey<Resource> {
  public final Prey<Resource> prey;
  public final int resourceCount;
  public final int ignoredResourceCount;

  public BestPrey( Prey<Resource> thePrey, int theResourceCount, int theIgnoredResourceCount) {
    this.prey = thePrey;
    this.resourceCount = theResourceCount;
    this.ignoredResourceCount = theIgnoredResourceCount;
  }
}
