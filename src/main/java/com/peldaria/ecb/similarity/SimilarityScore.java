/*
 * Compares two objects of the same type and returns a numeric similarity.
 */
package com.peldaria.ecb.similarity;

public interface SimilarityScore<Obj> {
  public double scoreSimilarity(Obj first, Obj second) throws Exception;
}
