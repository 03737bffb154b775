/*
 * Loads a blueprint once, in the constructor, and then either hands its parts to callers or writes
 * some of them as files. Each create method builds its target path as outputPath plus the file
 * name by plain concatenation, so outputPath must end with a path separator. Each returns the name
 * of the file it wrote, except createNetworkFile, which returns an empty string when it writes
 * nothing. Content is written with String.getBytes, which uses the platform default charset, and
 * the library files always come from execution 0.
 */
package com.peldaria.scenario.creator;

import com.peldaria.aitestgen.BaseBlueprint;
import com.peldaria.aitestgen.NavigationAction;
import com.peldaria.blueprint.model.DataSet;
import com.peldaria.ds.client.DS3Request;
import com.peldaria.enterprise.util.Pair;
import com.peldaria.scenario.scripts.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

public class BlueprintReader
{
  public static final String	DPL_NAME	    = "dpl.csv";

  public static final String	SETUPJS_NAME            = "setup.js";

  private final BaseBlueprint	blueprint;


  public BlueprintReader (String abpFile) throws Exception
  {
    blueprint   = BaseBlueprint.loadBlueprintFile (abpFile);
  }


  public BaseBlueprint getBlueprint () { return blueprint; }


  public NavigationAction getAction (int actionId)
  {
    return this.blueprint.getAction(actionId);
  }


  public DS3Request getRequest (int req)
  {
    return blueprint.getRequest(req);
  }

  public Pair<String, String> getSTLibrary(int executionId){
  	return blueprint.getExecution(executionId).getSTLibrary();
  }

  public String createSmartTagFile(String outputPath) throws Exception{
  	Pair<String, String> widgetDetail =  blueprint.getExecution(0).getSTLibrary();
  	// The pair's first part is the file name and its second the file content; an existing file of
  	// that name is overwritten.
  	try (FileOutputStream widgetFile = new FileOutputStream (outputPath + widgetDetail.first)) {
  		widgetFile.write(widgetDetail.second.getBytes());
  	}
  	return widgetDetail.first;
  }

  public Pair<String, String> getNWLibrary(int executionId){
  	return blueprint.getExecution(executionId).getNWLibrary();
  }

  public String createNetworkFile(String outputPath) throws Exception{
  String name = "";
  // Without a network library no file is created, and the empty name tells the caller so.
  if(blueprint.getExecution(0).hasNWLibrary()){
  	Pair<String, String> nwLibrary  =  blueprint.getExecution(0).getNWLibrary();
  	try (FileOutputStream networkFile = new FileOutputStream (outputPath + nwLibrary.first)) {
  		networkFile.write(nwLibrary.second.getBytes());
  	}
  	name=nwLibrary.first;
  }
  	
  	return name;
  }

  public String createDPL (String outputPath) throws Exception{
      String name = "";
    try (FileOutputStream dplFile = new FileOutputStream (outputPath + DPL_NAME))
    {
      String response = blueprint.generateDPLContent();
      dplFile.write(response.getBytes());
      name = BlueprintReader.DPL_NAME;
    }

return name;
  }
  public String getDplType(){
    return blueprint.dplType;
  }

  public Set<String> getDataSets(){
    return blueprint.getDataSets();
  }

  public DataSet getDataSet(String name){
    return blueprint.getDataSet(name);
  }


/**
 * setup.js is created or truncated before any source is chosen, so it exists after every
 * successful call and its name is always returned. If the setup path names an existing regular
 * file, that file's bytes are copied. If the path names anything else, setup.js stays empty. With
 * no path, the blueprint's own setupJS is written when it is not null.
 */
public String createSetupFile(String setupPath, String outputPath) throws Exception{
    String name = SETUPJS_NAME;
    boolean configExists = false;
    String sourceSetup = outputPath+ SETUPJS_NAME;
    try (FileOutputStream setupFile = new FileOutputStream (sourceSetup))
    {
        if(!Utils.isEmptyOrNull(setupPath)){
            File configFile = new File(setupPath);
            if (configFile.exists() && configFile.isFile()){
                configExists = true;
            }
            else {
                configExists = false;
            }
        }
        else{
                if(blueprint.setupJS != null){
                    byte[] data = blueprint.setupJS.getBytes();
                    setupFile.write(data);
                }
            }
            if (configExists) {

                Path source = Paths.get(setupPath);
                byte[] data = Files.readAllBytes(source);
                setupFile.write(data);

            }
        }
    

    return name;


}

}
