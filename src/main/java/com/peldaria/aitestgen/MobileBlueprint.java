/*
 * Specialises BaseBlueprint for mobile app scanning. It keeps app identifiers and a pool of
 * MobileConfiguration device entries, creates MobileExtractorThread workers, and writes the mobile
 * part of generated scripts and JSON. getNextMobileConfiguration checks a device out and
 * reAddMobileConfiguration returns it, while areThereUnprocessedActions reports work only while
 * some device is free. Device capabilities are merged in mobileConfigurationFromJSON, which
 * fromJSON calls once per stored entry. The stored JSON round-trips: specificToJSON writes the
 * entries under mobileConfigurations, the key fromJSON reads back.
 */
package com.peldaria.aitestgen;

import com.peldaria.aitestgen.execution.MobileExecution;
import com.peldaria.aitestgen.thread.BaseExtractorThread;
import com.peldaria.aitestgen.thread.MobileExtractorThread;
import com.peldaria.blueprint.model.MobileConfiguration;
import com.peldaria.blueprint.model.ScriptHeader;
import com.peldaria.ds.client.net.NetworkLibrary;
import com.peldaria.ds.client.smarttags.SmartTagsLibrary;
import com.peldaria.ds.client.validations.ValidationsWorkbench;
import com.peldaria.mobile.client.MobileOS;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileBlueprint extends BaseBlueprint {
  public final static String PLATFORMNAME = "platformName";
  public final static String APP = "app";
  public final static String APPPACKAGE = "appPackage";
  public final static String APPACTIVITY = "appActivity";
  public final static String BUNDLEID = "bundleId";
  public final static String SERVERURL = "serverURL";
  public final static String PROXYURL = "proxyURL";
  public final static String PLATFORMVERSION = "platformVersion";
  public final static String UDID = "udid";
  public final static String SYSTEMPORT = "systemPort";
  public final static String WDALOCALPORT = "wdaLocalPort";
  public final static String PORT = "port";
  public final static String DEVICENAME = "deviceName";
  public final static String CAPABILITIES = "capabilities";
  public final static String APPIUMVERSION = "appiumVersion";
  public final static String BROWSERNAME = "browserName";

  public String platformName;
  public String app;
  public String appPackage;
  public String appActivity;
  public String bundleId;
  /**
   * Device pool in which each entry's available flag marks whether it is free. Its size also sets
   * the thread count.
   */
  public final ArrayList<MobileConfiguration> mobileConfigurations;

  /**
   * Used only by fromJSON, which fills the fields afterwards; mobileConfigurations starts empty
   * here.
   */
  private MobileBlueprint() throws Exception {
    super(MOBILE);
    mobileConfigurations = new ArrayList<>();
  }

  public MobileBlueprint(BlueprintProperties properties) throws Exception {
    super(MOBILE);
    visualHints = properties.visualHints;
    interactive = properties.interactive;
    // One thread per device configuration, so an empty list gives zero threads.
    threads = properties.mobileConfigurations.size();
    setupJS = properties.setupJS;
    dplType = properties.dplType;

    platformName = properties.platformName;
    app = properties.app;
    appPackage = properties.appPackage;
    appActivity = properties.appActivity;
    bundleId = properties.bundleId;
    // The caller's list is kept, not copied, so availability changes show through properties as
    // well.
    mobileConfigurations = properties.mobileConfigurations;

    // validBaseURLs and type must be non-null because both are iterated. Each URL is reduced by
    // getBaseURL first.
    for (String s : properties.validBaseURLs) {
      validBaseURLs.add(getBaseURL(s));
    }

    type.addAll(properties.type);

    initialize();
  }

  @Override
  public NavigationAction createRootAction(int actionId) {
    return NavigationAction.createBaseAction(actionId, "", "start", null);
  }

  @Override
  public BaseExtractorThread createThread(ActionHolder ac) {
    return new MobileExtractorThread(this, extractor, ac);
  }

  @Override
  public BaseExtractorThread createThread() {
    return new MobileExtractorThread(this, extractor);
  }

  @Override
  public MobileExecution addExecution(String name, boolean usePreviousBindings, int bindingExecution,
          ArrayList<String> dataSetNames, boolean useOneDataSet, SmartTagsLibrary stL, NetworkLibrary nwL,
          ValidationsWorkbench validationsWorkbench) throws Exception {
    // The new id is the current count, so ids follow list positions and getExecution can index by
    // id.
    MobileExecution me = new MobileExecution(this, executions.size(), name,
            usePreviousBindings, bindingExecution,
            dataSetNames, useOneDataSet);

    addExecution(me, stL, nwL, validationsWorkbench);

    return me;
  }

  @Override
  public MobileExecution getExecution(int id) {
    // The cast expects a MobileExecution, which is what addExecution and executionFromJSON here
    // create.
    return (MobileExecution) executions.get(id);
  }

  /**
   * Returns a device to the pool. It does not check that the entry belongs to this blueprint or
   * was taken.
   */
  public synchronized void reAddMobileConfiguration(MobileConfiguration mc) {
    mc.available = true;
  }

  /**
   * Takes the first free entry in list order and marks it busy under the same lock as
   * reAddMobileConfiguration, so two calls cannot take the same free entry. Returns null when all
   * entries are busy or the list is empty.
   */
  public synchronized MobileConfiguration getNextMobileConfiguration() {
    MobileConfiguration ret = null;
    for (MobileConfiguration mc : mobileConfigurations) {
      if (mc.available) {
        ret = mc;
        mc.available = false;
        break;
      }
    }
    return ret;
  }

  @Override
  public boolean areThereUnprocessedActions() {
    boolean isAvailable = false;
    for (MobileConfiguration mc : mobileConfigurations) {
      if (mc.available) {
        isAvailable = true;
        break;
      }
    }
    // With every device busy, or none configured, this is false even when the base class still has
    // work.
    return super.areThereUnprocessedActions() && isAvailable;
  }

  @Override
  public void specificScanParameters(JSONObject json) throws Exception {
    json.put(PLATFORMNAME, platformName);
    json.put(APP, app);
    json.put(APPPACKAGE, appPackage);
    json.put(APPACTIVITY, appActivity);
    json.put(BUNDLEID, bundleId);
    // Entries go under servers here, which the template JSON keeps. specificToJSON renames that
    // key.
    JSONArray jsonServers = new JSONArray();
    for (MobileConfiguration mc : mobileConfigurations) {
      JSONObject jsonConfiguration = JSON_MANAGER.toJSON(mc);
      jsonServers.put(jsonConfiguration);
    }
    json.put("servers", jsonServers);
  }

  @Override
  public void headerJS(ScriptHeader sh, StringBuilder script) {
    // Library and workbench names are referenced as {ds}/ paths, the form BlueprintFilemanager
    // resolves.
    if (sh.stLibrary != null && !sh.stLibrary.first.isEmpty()) {
      script.append("addSmartTagsLibrary(\"").append("{ds}/").append(sh.stLibrary.first).append("\");\n");
    }
    if (sh.validations != null && !sh.validations.first.isEmpty()) {
      script.append("addValidationsWorkbench(\"").append("{ds}/").append(sh.validations.first).append("\");\n");
    }
    script.append("setFailOnValidations(").append(sh.failOnValidations).append(");\n");

    // $serverURL, $platformName and $capabilities are script variables. addMobileVariables puts
    // their names at the front of the variable list, so each device row from addMobileValues
    // supplies their values.
    script.append("setServerURL($").append(SERVERURL).append(");\n");

    script.append("setClientType($").append(PLATFORMNAME).append(");\n");

    // Mirrors the capability merge in mobileConfigurationFromJSON: app first, then the Android
    // package and activity, then the iOS bundle id.
    if (app != null && !app.isEmpty()) {
      script.append("setCapability(\"").append(APP).append("\", \"").append(app).append("\");\n");
      if (MobileOS.Android.toString().equals(platformName)) {
        if (appPackage != null && !appPackage.isEmpty()) {
          script.append("setCapability(\"").append(APPPACKAGE).append("\", \"").append(appPackage).append("\");\n");
        }
      }
    }

    if (MobileOS.Android.toString().equals(platformName)) {
      if (appPackage != null && !appPackage.isEmpty()) {
        if (appActivity != null && !appActivity.isEmpty()) {
          script.append("setCapability(\"").append(APPPACKAGE).append("\", \"").append(appPackage).append("\");\n");
          script.append("setCapability(\"").append(APPACTIVITY).append("\", \"").append(appActivity).append("\");\n");
        }
      }
    }

    if (MobileOS.iOS.toString().equals(platformName)) {
      if (bundleId != null && !bundleId.isEmpty()) {
        script.append("setCapability(\"").append(BUNDLEID).append("\", \"").append(bundleId).append("\");\n");
      }
    }
    // The per-device map from the capabilities variable is set after the app-level capabilities
    // above.
    script.append("setCapabilities($").append(CAPABILITIES).append(");\n");
  }

  @Override
  public void headerDS(ScriptHeader sh, ArrayList steps) {
    // Always throws UnsupportedOperationException, so this blueprint builds its header through
    // headerJS.
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public void addMobileVariables(StringBuilder values) {
    // Saves the existing text, clears the builder and writes the three device variable names in
    // front: a,b becomes serverURL,platformName,capabilities,a,b.
    String actionsVariables = values.toString();
    values.setLength(0);
    values.append(SERVERURL).append(",").
            append(PLATFORMNAME).append(",").
            append(CAPABILITIES).append(",");
    values.append(actionsVariables);
  }

  public void addMobileValues(StringBuilder values) {
    // Replaces the builder with one row per device, each followed by the original action values,
    // so N devices repeat those values N times.
    String actionsValues = values.toString();
    values.setLength(0);
    StringBuilder sb = new StringBuilder();
    for (MobileConfiguration mc : mobileConfigurations) {
      // For server text S, platform Android and options {a=1}, the row becomes
      // S,Android,"{'a':'1'}", and the quoted map fills the capabilities column.
      sb.append(mc.serverURL.toString()).append(",").
              append(platformName).append(",").
              append("\"{");
      for (String key : mc.options.keySet()) {
        sb.append("'").append(key).append("':").append("'").append(mc.options.get(key)).append("',");
      }

      // Turns the comma after the last option into the closing brace.
      sb.setCharAt(sb.lastIndexOf(","), '}');
      sb.append("\",");

      values.append(sb.toString()).append(actionsValues);
      // Cleared so the next device starts a fresh row.
      sb.setLength(0);
    }
  }

  @Override
  protected void specificGetTemplateJSON(JSONObject json) throws Exception {
    specificScanParameters(json);
  }

  @Override
  protected void specificToJSON(JSONObject json) throws Exception {
    specificScanParameters(json);
    // Moves the device list from servers to mobileConfigurations, the key fromJSON requires.
    JSONArray serversJSON = json.getJSONArray("servers");
    json.remove("servers");
    json.put("mobileConfigurations", serversJSON);
  }

  @Override
  protected MobileExecution executionFromJSON(JSONObject jsonExecution) throws Exception {
    return MobileExecution.fromJSON(jsonExecution, this);
  }

  /**
   * Builds one device entry from its JSON and merges the app-level settings into its options map.
   * platformName is always overwritten. appPackage, appActivity and bundleId overwrite when the
   * platform matches and the value is set. app, platformVersion, udid, ports and deviceName are
   * added only when the options lack them.
   */
  public static MobileConfiguration mobileConfigurationFromJSON(JSONObject jsonServer, int id, String platformName,
          String app, String appPackage, String appActivity, String bundleId) throws Exception {
    // The id is written into the passed JSON object itself, which changes the caller's object.
    // fromJSON passes the array index.
    jsonServer.put("id", id);
    MobileConfiguration mc = JSON_MANAGER.MobileConfiguration(jsonServer);

    mc.options.put(PLATFORMNAME, platformName);
    if (!mc.options.containsKey(APP) && app != null && !app.isEmpty()) {
      mc.options.put(APP, app);
      if (MobileOS.Android.toString().equals(platformName)) {
        if (appPackage != null && !appPackage.isEmpty()) {
          mc.options.put(APPPACKAGE, appPackage);
        }
      }
    }
    if (MobileOS.Android.toString().equals(platformName)) {
      if (appPackage != null && !appPackage.isEmpty()) {
        if (appActivity != null && !appActivity.isEmpty()) {
          mc.options.put(APPPACKAGE, appPackage);
          mc.options.put(APPACTIVITY, appActivity);
        }
      }
    }
    if (MobileOS.iOS.toString().equals(platformName)) {
      if (bundleId != null && !bundleId.isEmpty()) {
        mc.options.put(BUNDLEID, bundleId);
      }
    }

    // Top-level server fields act only as fallbacks when the options map lacks the key.
    if (!mc.options.containsKey(PLATFORMVERSION) && jsonServer.has(PLATFORMVERSION)) {
      String platformVersion = jsonServer.getString(PLATFORMVERSION);
      mc.addCapability(PLATFORMVERSION, platformVersion);
    }

    if (!mc.options.containsKey(UDID) && jsonServer.has(UDID)) {
      String udid = jsonServer.getString(UDID);
      mc.addCapability(UDID, udid);
    }

    // A port already in the options counts as added, so the generic port does not replace it.
    boolean systemPortAdded = mc.options.containsKey(SYSTEMPORT);
    boolean wdaLocalPortAdded = mc.options.containsKey(WDALOCALPORT);
    // Platform-specific ports come first: systemPort on Android, wdaLocalPort on iOS.
    if (!mc.options.containsKey(SYSTEMPORT) && MobileOS.Android.toString().equals(platformName) && jsonServer.has(SYSTEMPORT)) {
      mc.addCapability(SYSTEMPORT, jsonServer.getString(SYSTEMPORT));
      systemPortAdded = true;
    }
    if (!mc.options.containsKey(WDALOCALPORT) && MobileOS.iOS.toString().equals(platformName) && jsonServer.has(WDALOCALPORT)) {
      mc.addCapability(WDALOCALPORT, jsonServer.getString(WDALOCALPORT));
      wdaLocalPortAdded = true;
    }

    // The generic port is the last resort and is mapped by platform. For example, Android with
    // port 8201 and no systemPort gets systemPort 8201. A port already in the options, even one
    // for the other platform, blocks it.
    if (!systemPortAdded && !wdaLocalPortAdded && jsonServer.has(PORT)) {
      String port = jsonServer.getString(PORT);
      if (MobileOS.Android.toString().equals(platformName)) {
        mc.addCapability(SYSTEMPORT, port);
      }
      if (MobileOS.iOS.toString().equals(platformName)) {
        mc.addCapability(WDALOCALPORT, port);
      }
    }

    if (!mc.options.containsKey(DEVICENAME) && jsonServer.has(DEVICENAME)) {
      String deviceName = jsonServer.getString(DEVICENAME);
      mc.addCapability(DEVICENAME, deviceName);
    }
    return mc;
  }

  protected static MobileBlueprint fromJSON(JSONObject json) throws Exception {
    MobileBlueprint mb = new MobileBlueprint();
    fromJSON(json, mb);

    // platformName and mobileConfigurations are required, because getString and getJSONArray throw
    // when the key is absent. The app fields are optional.
    mb.platformName = json.getString(PLATFORMNAME);
    if (json.has(APP)) {
      mb.app = json.getString(APP);
    }
    if (json.has(APPPACKAGE)) {
      mb.appPackage = json.getString(APPPACKAGE);
    }
    if (json.has(APPACTIVITY)) {
      mb.appActivity = json.getString(APPACTIVITY);
    }
    if (json.has(BUNDLEID)) {
      mb.bundleId = json.getString(BUNDLEID);
    }
    JSONArray jsonMobileConfigurations = json.getJSONArray("mobileConfigurations");

    // Entries get ids 0, 1, 2 and so on, in array order.
    for (int i = 0; i < jsonMobileConfigurations.length(); i++) {
      JSONObject jsonServer = jsonMobileConfigurations.getJSONObject(i);

      MobileConfiguration mc = mobileConfigurationFromJSON(jsonServer, i, mb.platformName, mb.app, mb.appPackage,
              mb.appActivity, mb.bundleId);

      // A top-level platformVersion is put after the merge, so it overrides any per-device value
      // for every entry.
      if (json.has(PLATFORMVERSION)) {
        String platformVersion = json.getString(PLATFORMVERSION);
        mc.options.put(PLATFORMVERSION, platformVersion);
      }
      mb.mobileConfigurations.add(mc);
    }
    return mb;
  }

}
