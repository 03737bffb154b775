/*
 * Anything with a numeric score that BestScoreHolder can filter and rank.
 */
package com.peldaria.ecb.predprey;

public interface ScoredResource {
  public double getScore();
}
