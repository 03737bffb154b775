/*
 * Scores two log requests. Different HTTP methods, compared ignoring case, give 0. Otherwise the
 * result is the URL score, averaged with the hint similarity when both hints are non-empty; for
 * example, a URL score of 0.8 and a hint score of 0.4 give 0.6.
 */
package com.peldaria.ecb.similarity;

import com.peldaria.ecb.logs.LogRequest;

public class LogRequestSimilarityScorer implements SimilarityScore<LogRequest> {
  StringSimilarityScorer stringScorer;
  UrlSimilarityScorer urlScorer;

  public LogRequestSimilarityScorer() {
    stringScorer = new StringSimilarityScorer();
    urlScorer = new UrlSimilarityScorer();
  }

  @Override
  public double scoreSimilarity(LogRequest first, LogRequest second) throws Exception {
    if (!first.method.equalsIgnoreCase(second.method)) {
      return 0;
    }
    double score = urlScorer.scoreSimilarity(first.url, second.url);
    if (!first.hint.isEmpty() && !second.hint.isEmpty()) {
      return (score + stringScorer.scoreSimilarity(first.hint, second.hint)) / 2;
    }
    return score;
  }
}
