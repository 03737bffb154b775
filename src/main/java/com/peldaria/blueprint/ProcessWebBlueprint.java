/*
 * Command-line entry point for a web blueprint: copies the blueprint file into the work directory,
 * runs it, polls every ten seconds until the extractor stops, then writes reports to the reports
 * folder in the work directory.
 */
package com.peldaria.blueprint;

import com.peldaria.aitestgen.BaseBlueprint;
import com.peldaria.aitestgen.WebBlueprint;

import java.io.FileOutputStream;

public class ProcessWebBlueprint {
	 public static void main(String args[]) throws Exception {
     	// one argument with blueprint file path
     	// one argument the work directory
	 	String outputFile = ProcessBlueprint.setup(args);
        WebBlueprint base=(WebBlueprint)BaseBlueprint.loadBlueprintFile(outputFile);
        base.startExecutions();
        while(!base.isExtractorStopped())
        {
      	  Thread.sleep(10000);
      	  System.out.println(base.getStatus());
      	 // Each poll saves the current JSON over the copied .mbp file, so the file keeps up with
      	 // the run.
      	 String data = base.toJSON().toString(1);
      	 try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            fos.write(data.getBytes());
         }
        }
        ProcessBlueprint bpProcessor = new ProcessBlueprint();
		bpProcessor.createReports(base, outputFile, args[1] + "/reports");
	 }
}
