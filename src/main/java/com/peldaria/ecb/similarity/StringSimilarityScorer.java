package com.peldaria.ecb.similarity;

/**
 * Scores two strings in [0,1] as one minus their edit distance over the longer length, so equal
 * strings (two empty ones included) score exactly 1.0 and any difference scores less.
 */
public class StringSimilarityScorer {

  public double scoreSimilarity(String first, String second) {
    if (first == null) first = "";
    if (second == null) second = "";
    if (first.equals(second)) {
      return 1.0;
    }
    int[] previous = new int[second.length() + 1];
    int[] current = new int[second.length() + 1];
    for (int j = 0; j <= second.length(); j++) {
      previous[j] = j;
    }
    for (int i = 1; i <= first.length(); i++) {
      current[0] = i;
      for (int j = 1; j <= second.length(); j++) {
        int cost = first.charAt(i - 1) == second.charAt(j - 1) ? 0 : 1;
        current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
      }
      int[] swap = previous;
      previous = current;
      current = swap;
    }
    return 1.0 - (double) previous[second.length()] / Math.max(first.length(), second.length());
  }
}
