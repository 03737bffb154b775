/*
 * Plain settings bag used to build a blueprint, grouped into general, web and mobile fields, plus
 * a static, class-wide set of HTTP header names to ignore.
 */
package com.peldaria.aitestgen;

import com.peldaria.blueprint.model.MobileConfiguration;

import java.util.ArrayList;
import java.util.HashSet;

public class BlueprintProperties {
  //general
  public HashSet<String> type;

  public boolean visualHints;
  public boolean selfHealing;

  public boolean interactive;

  public int threads;

  public int delaySeconds = 10;

  public String setupJS;

  public String dplType = "HashDPL";

  public String rootURL;

  //web specific
  public String browser;
  public ArrayList<String> validBaseURLs;
  public ArrayList<String> ignoreURLs;

  //mobile specific
  public String platformName;
  public String app;
  public String appPackage;
  public String appActivity;
  public String bundleId;
  public ArrayList<MobileConfiguration> mobileConfigurations;

  /**
   * Shared by every instance and only ever grown. Lookups are case-sensitive HashSet matches,
   * which is why both Cookie and cookie are listed below.
   */
  private final static HashSet<String> excludeHeaders = new HashSet<>();

  /**
   * Adds to the built-in names; nothing removes entries, and the set is not synchronized.
   */
  public static void addExcludeHeaders(HashSet<String> headers) {
    excludeHeaders.addAll(headers);
  }

  public static boolean shouldIgnoreHeader(String header) {
    return excludeHeaders.contains(header);
  }

  static {
    excludeHeaders.add("User-Agent");
    excludeHeaders.add("Cookie");
    excludeHeaders.add("cookie");
    excludeHeaders.add("Set-Cookie");
    excludeHeaders.add("Host");
    excludeHeaders.add("File");
    excludeHeaders.add("Connection");
    excludeHeaders.add("Proxy-Connection");
    excludeHeaders.add("Connection");
  }
}
