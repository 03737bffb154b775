/*
 * Plain settings bag read once by the PredPrey constructor; reassigning its fields afterwards does
 * not affect an instance already built.
 */
package com.peldaria.ecb.predprey;

import com.peldaria.ecb.similarity.SimilarityScore;

public class PredPreySpecs<Resource> {
  public double minSimilarity;
  public int maxAllowedPreys;
  public PreyGenerator<Resource> defaultPreyGenerator;
  public SimilarityScore<Resource> scorer;
  public PreyEnvironment<Resource> preyEnvironment;
  public boolean debug;
}
