/*
 * Scores how alike two URLs are by path and query string, ignoring scheme and host. Both URLs are
 * reduced to path plus query and reparsed under a fixed localhost base, and paths with different
 * segment counts score 0. Otherwise each segment pair earns four times its string similarity, and
 * each query parameter of the smaller map is matched greedily to its best unused partner in the
 * larger map. The sum is divided by the maximum possible score: four per segment plus two per
 * parameter of the larger map.
 */
package com.peldaria.ecb.similarity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class UrlSimilarityScorer implements SimilarityScore<String> {
  StringSimilarityScorer stringScorer;

  private boolean debug = false;

  public UrlSimilarityScorer() {
    stringScorer = new StringSimilarityScorer();
  }

  private String getDomainLessURL(String url) throws Exception {
    String domainlessURL;
    if (url.startsWith("http")) {
      URL processedURL = new URL(url);
      domainlessURL = processedURL.getFile();
    } else {
      domainlessURL = url;
    }
    return domainlessURL;
  }

  private HashMap<String, String> getParamsOnURL(URL url) throws MalformedURLException {
    try {
      String query = url.getQuery();
      HashMap<String, String> params = new HashMap<String, String>();
      if (query == null) {
        query = "";
      }
      // A parameter without '=' maps to an empty value; empty pieces from "&&" or from an empty
      // query are skipped.
      String[] queryParams = query.split("&");
      for (String param : queryParams) {
        if (!param.isEmpty()) {
          int equalIndex = param.indexOf("=");
          if (equalIndex == -1) {
            params.put(param, "");
          } else {
            params.put(param.substring(0, equalIndex), param.substring(equalIndex + 1));
          }
        }
      }
      return params;
    }catch (Exception e)
    {
      System.out.println("ERROR on URL " + url);
      throw e;
    }
  }

  private String[] getPathOnURL(URL url) throws MalformedURLException {
    String path = url.getPath();
    // Without this, the leading slash would add an empty first segment; split drops trailing empty
    // segments, so "/a/b/" and "/a/b" both give two segments.
    if (path.startsWith("/")) {
      path = path.substring(1);
    }
    return path.split("/");
  }

  public double scoreSimilarity(String firstURL, String secondURL) throws Exception {
    if (debug) {
      System.out.println("Get score: " + firstURL + " and: " + secondURL);
    }
    URL first = new URL("http://localhost" + getDomainLessURL(firstURL));
    URL second = new URL("http://localhost" + getDomainLessURL(secondURL));
    if (debug) {
      System.out.println("First: " + first + " Second: " + second);
    }

    String[] firstURLPath = getPathOnURL(first);
    String[] secondURLPath = getPathOnURL(second);
    if (debug) {
      System.out.println("FirstURLPath: " + firstURLPath.length + " SecondURLPath: " + secondURLPath.length);
    }
    if (firstURLPath.length != secondURLPath.length) {
      if (debug) {
        System.out.println("RETURN SCORE 0");
      }
      return 0; // pattern structure on the URL changes, no chance it's the same
    }
    double maxScore = 0;
    double score = 0;

    // Every path has at least one segment (even "/" gives [""]), so maxScore is at least 4 and the
    // final division never divides by zero.
    int size = firstURLPath.length;
    for (int i = 0; i < size; i++) {
      if (debug) {
        System.out.println("First URL Path: " + firstURLPath[i] + " Second URL Path: " + secondURLPath[i]);
      }
      score += stringScorer.scoreSimilarity(firstURLPath[i], secondURLPath[i]) * 4;
      maxScore += 4;
    }
    HashMap<String, String> smallerMap, biggerMap;
    smallerMap = getParamsOnURL(first);
    biggerMap = getParamsOnURL(second);
    if (debug) {
      System.out.println("SmallerMap: " + smallerMap.size() + " BiggerMap: " + biggerMap.size());
    }
    // Iterating the smaller map limits the number of matches to its size; unmatched extras in the
    // bigger map still raise maxScore and so lower the result.
    if (smallerMap.size() > biggerMap.size()) {
      HashMap<String, String> temp = smallerMap;
      smallerMap = biggerMap;
      biggerMap = temp;
    }
    maxScore += (biggerMap.size() * 2);
    for (Map.Entry<String, String> entry : smallerMap.entrySet()) {
      String possibleKey = "";
      double possibleScore = 0.0;
      for (Map.Entry<String, String> possible : biggerMap.entrySet()) {
        // Keys weigh three times as much as values, 1.5 against 0.5.
        double prospect = stringScorer.scoreSimilarity(entry.getKey(), possible.getKey()) * 1.5 +
            stringScorer.scoreSimilarity(entry.getValue(), possible.getValue()) * 0.5;
        if ( prospect > possibleScore ) {
          possibleScore = prospect;
          possibleKey = possible.getKey();
        }
      }
      score += possibleScore;
      // Removing the chosen partner stops two parameters from matching the same one.
      biggerMap.remove(possibleKey);
    }
    if (debug) {
      System.out.println("Score: " + score + " over MaxScore: " + maxScore + " equals " + score / maxScore);
    }
    return score / maxScore;
  }
}
