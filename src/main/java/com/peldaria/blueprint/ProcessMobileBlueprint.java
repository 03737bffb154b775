/*
 * Command-line entry point for a mobile blueprint: copies the blueprint file into the work
 * directory, runs it, prints its status every ten seconds until the extractor stops, then writes
 * reports to the reports folder in the work directory.
 */
package com.peldaria.blueprint;

import com.peldaria.aitestgen.BaseBlueprint;
import com.peldaria.aitestgen.MobileBlueprint;

public class ProcessMobileBlueprint {
	 public static void main(String args[]) throws Exception {
     	// one argument with blueprint file path
     	// one argument the work directory
	 	String outputFile = ProcessBlueprint.setup(args);
        MobileBlueprint base=(MobileBlueprint)BaseBlueprint.loadBlueprintFile(outputFile);
        base.startExecutions();
        
        while(!base.isExtractorStopped())
        {
      	  Thread.sleep(10000);
      	  System.out.println(base.getStatus());
        }
        ProcessBlueprint bpProcessor = new ProcessBlueprint();
		bpProcessor.createReports(base, outputFile, args[1] + "/reports");
	 }
}
