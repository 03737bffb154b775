/*
 * Records the mobile-specific outcome of an execution: failed and inconsistent actions, each
 * paired with the id of the MobileConfiguration it ran on. The retry methods push the stored
 * action paths back into the inherited unprocessedActions queue and empty the lists. The create*JS
 * methods turn stored paths into numbered JavaScript files, each made of a variables block
 * followed by a header and the action code, with the failure message written as a comment after
 * the failing step. specificToJSON and fromJSON save and restore both lists under the same keys,
 * and the DS script forms are unsupported.
 */
package com.peldaria.aitestgen.execution;

import com.peldaria.aitestgen.BaseBlueprint;
import com.peldaria.aitestgen.FailedAction;
import com.peldaria.aitestgen.InconsistentAction;
import com.peldaria.aitestgen.MobileBlueprint;
import com.peldaria.aitestgen.NavigationAction;
import com.peldaria.blueprint.model.DataSet;
import com.peldaria.blueprint.model.MobileConfiguration;
import com.peldaria.blueprint.model.ScriptHeader;
import com.peldaria.blueprint.model.ValidationStatistics;
import com.peldaria.ds.client.smarttags.SmartTagsLibrary;
import com.peldaria.enterprise.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileExecution extends Execution<MobileBlueprint> {
	//pairs of failed action and MobileConfiguration Id
	private final ArrayList<Pair<FailedAction, Integer>> failedActions= new ArrayList<>();
	//pairs of inconsistent action and MobileConfiguration Id
	private final ArrayList<Pair<InconsistentAction, Integer>> inconsistentActions= new ArrayList<>();
	

	public MobileExecution(MobileBlueprint mb, int theId, String theName,
			boolean shouldUsePreviousBindings, int theBindingId, ArrayList<String> theDataSetNames,
			boolean shouldUseOneDataSet) {
		super(mb,theId,theName,shouldUsePreviousBindings, theBindingId, theDataSetNames,shouldUseOneDataSet);
	}
		
	/**
	 * The action ids are copied into a new list, so later changes to the caller's list do not
	 * alter the stored path. Only the id of the message stored in base is kept.
	 */
	public void addFailedAction(String dataSetName, int index, ArrayList<Integer> actionIds, String message, int mcId) throws Exception{
		ArrayList<Integer> clones= new ArrayList<>();
		int size = actionIds.size();
		for(int i=0; i<size; i++) {
			clones.add(actionIds.get(i));
		}
		int messageId= base.addMessage(message);
		FailedAction failure= new FailedAction(dataSetName, index, clones, messageId);
		failedActions.add(new Pair<>(failure, mcId));
	}
	
	/**
	 * Works the same way as addFailedAction, and also records the id of the state that was
	 * actually found.
	 */
	public void addInconsistentAction(int foundStateId, String dataSetName, int index, ArrayList<Integer> actionIds, String message, int mcId) throws Exception{
		ArrayList<Integer> clones= new ArrayList<>();
		int size = actionIds.size();
		for(int i=0; i<size; i++) {
			clones.add(actionIds.get(i));
		}
		int messageId= base.addMessage(message);
		InconsistentAction inconsistency= new InconsistentAction(foundStateId, dataSetName, index, clones, messageId);
		inconsistentActions.add(new Pair<>(inconsistency, mcId));
	}
	
	//just adds the failed actions back, one per mobile config
	//it ignores the index saved in each failed action, i.e. it will run 
	//the entire path for each failure
	@Override
	public void retryFailedActions() {
		// Each stored path is queued once and the list is then cleared, so getFailedActionsCount
		// returns 0 afterwards and the configuration ids are dropped.
		if(!failedActions.isEmpty()) {
			for(Pair<FailedAction,Integer> failure: failedActions) {
				unprocessedActions.add(failure.first.actionIds);
			}
			failedActions.clear();
		}
	}
	
	@Override
	public void retryInconsistentActions() {
		// Requeues every inconsistent path and clears the list, just as retryFailedActions does.
		if(!inconsistentActions.isEmpty()) {
			for(Pair<InconsistentAction,Integer> inconsistency: inconsistentActions) {
				unprocessedActions.add(inconsistency.first.actionIds);
			}
			inconsistentActions.clear();
		}
	}

	@Override
	public int getFailedActionsCount() {
		return failedActions.size();
	}
	
	@Override
	public int getInconsistentActionsCount() {
		return inconsistentActions.size();
	}

	
	/**
	 * For options {deviceName: X} it writes var $serverURL = "…", var $platformName = "…", var
	 * $capabilities = {} and then $capabilities.deviceName = "X", with each value placed between
	 * double quotes as it stands.
	 */
	private void addMobileConfigurationVariablesJS(MobileConfiguration mc, StringBuilder sb) {
		sb.append("var $").append("serverURL").append(" = \"").append(mc.serverURL.toString()).append("\";\n");
		sb.append("var $").append("platformName").append(" = \"").append(base.platformName).append("\";\n");
		String capabilities= "$capabilities";
		sb.append("var ").append(capabilities).append(" = {};\n");
		for(String key: mc.options.keySet()) {
			sb.append(capabilities).append(".").append(key).append(" = \"").append(mc.options.get(key)).append("\";\n");
		}
	}
	
	@Override
	public ArrayList<Pair<String, byte[]>> createFailedActionsJS() {
		// Builds one file per failed action, named number-dataSetName.js from 1 upwards. The list
		// used holds the per-page variables already emitted, so each is declared only once per
		// script.
		ArrayList<Pair<String, byte[]>> result= new ArrayList<>();
		ArrayList<String> used= new ArrayList<>();
		StringBuilder sbVariables= new StringBuilder();
		StringBuilder sb= new StringBuilder();
		ScriptHeader sh= new ScriptHeader();
		if(hasValidationsWorkbench) {
			sh.validations= getValidations();
		}
		int number= 1;
		for(Pair<FailedAction,Integer> failureMobileConfiguration: failedActions) {
			boolean hasRemainingSteps= false;
			FailedAction failure= failureMobileConfiguration.first;

			// The stored configuration id is used as the key into the blueprint's
			// mobileConfigurations.
			MobileConfiguration mc= base.mobileConfigurations.get(failureMobileConfiguration.second);
			addMobileConfigurationVariablesJS(mc,sbVariables);
			

			base.headerJS(sh, sb);
			DataSet ds= base.getDataSet(failure.dataSetName);
			addAllVariablesJS(sbVariables,ds);
			ArrayList<Integer> path= failure.actionIds;
			int size= path.size();
			for(int i=0; i<size; i++) {
				Integer actionId= path.get(i);
				NavigationAction na= base.getAction(actionId);
				sb.append(na.actionJS);
				// For a path of four actions with index 1, actions 0 and 1 are emitted, then the
				// message comment, then an opening block comment, so actions 2 and 3 end up
				// commented out. With index 3 no block is opened, and if index matches no
				// position, no message is written.
				if(i==failure.index) {
					sb.append("/*").append(base.getMessage(failure.messageId)).append("*/\n");
					if(i<size-1) {
						sb.append("//Remaining steps\n");
						sb.append("/*\n");
						hasRemainingSteps= true;
					}
					
				}
				addOnePerPageVariablesJS(sbVariables, na, used);

			}
			sbVariables.append("\n");
			if(hasRemainingSteps) {
				sb.append("*/\n");
			}
			// The variables block is placed before the header and actions, and getBytes uses the
			// platform default charset.
			result.add(new Pair<String,byte[]>(number+"-"+failure.dataSetName+".js", (sbVariables.toString()+sb.toString()).getBytes()));
			// The three buffers are reset so that the next script starts empty.
			used.clear();
			sbVariables.setLength(0);
			sb.setLength(0);
			number++;
		}
		if(!result.isEmpty()) {
			// Shared resources are added only when at least one script was produced.
			addResources(result, null, null, null,sh);
		}
		return result;
	}

	@Override
	public ArrayList<Pair<String, byte[]>> createInconsistentActionsJS() {
		ArrayList<Pair<String, byte[]>> result= new ArrayList<>();
		ArrayList<String> used= new ArrayList<>();
		StringBuilder sbVariables= new StringBuilder();
		StringBuilder sb= new StringBuilder();
		ScriptHeader sh= new ScriptHeader();
		if(hasValidationsWorkbench) {
			sh.validations= getValidations();
		}
		int number= 1;
		for(Pair<InconsistentAction,Integer> inconsistencyMobileConfiguration: inconsistentActions) {
			boolean hasRemainingSteps= false;
			InconsistentAction inconsistency= inconsistencyMobileConfiguration.first;
			MobileConfiguration mc= base.mobileConfigurations.get(inconsistencyMobileConfiguration.second);
			addMobileConfigurationVariablesJS(mc,sbVariables);
			
			base.headerJS(sh, sb);
			DataSet ds= base.getDataSet(inconsistency.dataSetName);
			addAllVariablesJS(sbVariables,ds);
			ArrayList<Integer> path= inconsistency.actionIds;
			int size= path.size();
			for(int i=0; i<size; i++) {
				Integer actionId= path.get(i);
				NavigationAction na= base.getAction(actionId);
				sb.append(na.actionJS);
				if(i==inconsistency.index) {
					sb.append("/*").append(base.getMessage(inconsistency.messageId)).append("*/\n");
					if(i<size-1) {
						sb.append("//Remaining steps\n");
						sb.append("/*\n");
						hasRemainingSteps= true;
					}
				}
				addOnePerPageVariablesJS(sbVariables, na, used);
			}
			sbVariables.append("\n");
			if(hasRemainingSteps) {
				sb.append("*/\n");
			}
			result.add(new Pair<>(number+"-"+inconsistency.dataSetName+".js", (sbVariables.toString()+sb.toString()).getBytes()));
			used.clear();
			sbVariables.setLength(0);
			sb.setLength(0);
			number++;
		}
		if(!result.isEmpty()) {
			addResources(result, null, null,null,sh);
		}
		return result;
	}
	
	@Override
	public ArrayList<Pair<String, byte[]>> createCustomActionsJS(HashMap<Integer,HashMap<String,Integer>> caoActions) {
		
		ArrayList<Pair<String, byte[]>> result= new ArrayList<>();
		StringBuilder sb= new StringBuilder();
		ScriptHeader sh= new ScriptHeader();
		if(hasValidationsWorkbench) {
			sh.validations= getValidations();
		}
		ArrayList<NavigationAction> actions= new ArrayList<>(); //list just for the interface
		StringBuilder variables= new StringBuilder();
		StringBuilder values= new StringBuilder();
		
		// Only the first selected data set supplies the variables.
		String dataSetName= dataSetNames.get(0); //should be only one
		DataSet ds= base.getDataSet(dataSetName);
		
		// Produces one script per custom action across every entry, skipping null maps. The same
		// sb, variables and values builders are passed to every call of the per-action overload
		// and then handed to addResources.
		for(Integer caoId: caoActions.keySet()) {
			HashMap<String,Integer> customActions= caoActions.get(caoId);
			if(customActions!=null) {
				for(String actionName: customActions.keySet()) {
					int actionId= customActions.get(actionName);
					NavigationAction na= base.getAction(actionId);
					String scriptName= createActionsJS(sb,sh,na,actions,dataSetName,variables,values); //create script for just this one action
					result.add(new Pair<String, byte[]>(scriptName, sb.toString().getBytes()));
				}
			}
		}  
		
		if(!result.isEmpty()) {
			addResources(result, variables, values, ds,sh);
		}
		return result;
	}
	
	@Override
	public ArrayList<Pair<String, byte[]>> createActionsJS(ArrayList<Integer> actionIds, boolean report){
		ArrayList<Pair<String, byte[]>> result= new ArrayList<>();
		StringBuilder sb= new StringBuilder();
		ScriptHeader sh= new ScriptHeader();
		if(hasValidationsWorkbench) {
			sh.validations= getValidations();
		}
		ArrayList<NavigationAction> actions= new ArrayList<>(); //list just for the interface
		StringBuilder variables= new StringBuilder();
		StringBuilder values= new StringBuilder();
		
		String dataSetName= dataSetNames.get(0); //should be only one
		DataSet ds= base.getDataSet(dataSetName);
		
		int length= actionIds.size();
		for(int j=0; j<length; j++) {
			NavigationAction na= base.getAction(actionIds.get(j));
			String scriptName= createActionsJS(sb,sh,na,actions,dataSetName,variables,values); //create script for just this one action
			// Inserts "<br>" before each newline. The search resumes at enter+5 because the four
			// inserted characters move that newline to enter+4, so "a\nb\n" becomes
			// "a<br>\nb<br>\n".
			if(report) { //mark line breaks with <br> for the report
				int enter= sb.indexOf("\n");
				while(enter!=-1) {
					sb.insert(enter, "<br>");
					enter= sb.indexOf("\n", enter+5);
				}
			}
			result.add(new Pair<String, byte[]>(scriptName, sb.toString().getBytes()));
		}

		// Report output is returned without resources.
		if(!report && !result.isEmpty()) {
			addResources(result, variables, values, ds, sh);			
		}
		return result;
	}
	
	@Override
	public ArrayList<Pair<String, byte[]>> createActionsJS(ValidationStatistics s, boolean report) {
		ArrayList<Pair<String, byte[]>> result= new ArrayList<>();
		ArrayList<String> used= new ArrayList<>();
		StringBuilder sbVariables= new StringBuilder();
		StringBuilder sb= new StringBuilder();
		ScriptHeader sh= new ScriptHeader();
        
		if(base.type.contains("Smarttags")) {  
			sh.stLibrary= getSTLibrary(); 
		}
	
		if(hasNWLibrary) {
			sh.nwLibrary= getNWLibrary(); 
		} 
		
		if(hasValidationsWorkbench) {
			sh.validations= getValidations();
		}
		int number= 1;
		for(Pair<FailedAction,Integer> action: s.failures) {
			boolean hasRemainingSteps= false;
			FailedAction failure= action.first;
			MobileConfiguration mc= base.mobileConfigurations.get(action.second);
			addMobileConfigurationVariablesJS(mc,sbVariables);
			
			base.headerJS(sh, sb);
			DataSet ds= base.getDataSet(failure.dataSetName);
			addAllVariablesJS(sbVariables,ds);
			ArrayList<Integer> path= failure.actionIds;
			int size= path.size();	 
			for(int i=0; i<size; i++) {
				Integer actionId= path.get(i);
				NavigationAction na= base.getAction(actionId);
				sb.append(na.actionJS);  
				if(i==failure.index){
					sb.append("/*").append(base.getMessage(failure.messageId)).append("*/\n");
					if(i<size-1) {
						sb.append("//Remaining steps\n");
						sb.append("/*\n");
						hasRemainingSteps= true;
					}
				}
				addOnePerPageVariablesJS(sbVariables, na, used);
			}
			sbVariables.append("\n");
			if(hasRemainingSteps) {
				sb.append("*/\n");
			}
			// Both the variables block and the body are converted, since they are concatenated
			// into the same file.
			if(report) { //mark line breaks with <br> for the report
				int enter= sbVariables.indexOf("\n");
				while(enter!=-1) {
					sbVariables.insert(enter, "<br>");
					enter= sbVariables.indexOf("\n", enter+5);
				}
				enter= sb.indexOf("\n");
				while(enter!=-1) {
					sb.insert(enter, "<br>");
					enter= sb.indexOf("\n", enter+5);
				}
			}
			result.add(new Pair<>(number+"-"+failure.dataSetName+".js", (sbVariables.toString()+sb.toString()).getBytes()));
			used.clear();
			sbVariables.setLength(0);
			sb.setLength(0);
			number++;
		}
		// number>1 means that at least one script was produced.
		if(!report && (number>1)) {
			addResources(result, null, null,null,sh);
		}
		return result;
	}

	@Override
	public ArrayList<Pair<String, byte[]>> createCustomActionsDS(HashMap<Integer, HashMap<String, Integer>> customActions) throws Exception {
		// Every DS-script form throws, so callers must use the JS variants for mobile executions.
		throw new UnsupportedOperationException("Not supported yet.");
	}
		
	@Override
	public ArrayList<Pair<String, byte[]>> createActionsDS(ArrayList<Integer> actionIds) throws Exception {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public ArrayList<Pair<String, byte[]>> createActionsDS(ValidationStatistics s) throws Exception {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	@Override
	protected void specificToJSON(JSONObject json) throws Exception {
		JSONArray jsonFailedActions= new JSONArray();
		for(Pair<FailedAction,Integer> failure: failedActions) {
			// Each pair is saved as the action's JSON plus an mcId key, which fromJSON reads back.
			JSONObject jsonAction= BaseBlueprint.JSON_MANAGER.toJSON(failure.first);
			jsonAction.put("mcId", failure.second);
			jsonFailedActions.put(jsonAction);
		}
		json.put("failedActions", jsonFailedActions);
		
		JSONArray jsonInconsistentActions= new JSONArray();
		for(Pair<InconsistentAction,Integer> inconsistency: inconsistentActions) {
			JSONObject jsonAction= BaseBlueprint.JSON_MANAGER.toJSON(inconsistency.first);
			jsonAction.put("mcId", inconsistency.second);
			jsonInconsistentActions.put(jsonAction);
		}
		json.put("inconsistentActions", jsonInconsistentActions);
		
	}
	
	public static MobileExecution fromJSON(JSONObject json, MobileBlueprint mb) throws Exception {
		int id= json.getInt("id");
		String name= json.getString("name");
		boolean usePreviousBindings= json.getBoolean("usePreviousBindings");
		int bindingExecution= 0;
		// Without previous bindings, bindingExecution stays 0.
		if(usePreviousBindings) { //avoid throwing exceptions if not properly set
			bindingExecution= json.getInt("bindingExecution");
		}
		ArrayList<String> dataSetNames= new ArrayList<>();
		JSONArray jsonDataSetNames= json.getJSONArray("dataSetNames");
		int namesLength= jsonDataSetNames.length();
		for(int i=0; i<namesLength; i++) {
			dataSetNames.add(jsonDataSetNames.getString(i));
		}
		boolean useOneDataSet= json.getBoolean("useOneDataSet");
		
		MobileExecution me= new MobileExecution(mb, id, name, usePreviousBindings, bindingExecution, dataSetNames, useOneDataSet);
		// The common Execution state is restored before the mobile-specific lists.
		Execution.fromJSON(json, me);
		
		JSONArray jsonFailedActions= json.getJSONArray("failedActions");
		int failedLength= jsonFailedActions.length();
		for(int i=0; i<failedLength; i++) {
			JSONObject jsonAction= jsonFailedActions.getJSONObject(i);
			FailedAction failure= BaseBlueprint.JSON_MANAGER.FailedAction(jsonAction);
			int mcId= jsonAction.getInt("mcId");
			me.failedActions.add(new Pair<>(failure, mcId));
		}
		
		JSONArray jsonInconsistentActions= json.getJSONArray("inconsistentActions");
		int inconsistentLength= jsonInconsistentActions.length();
		for(int i=0; i<inconsistentLength; i++) {
			JSONObject jsonAction= jsonInconsistentActions.getJSONObject(i);
			InconsistentAction inconsistency= BaseBlueprint.JSON_MANAGER.InconsistentAction(jsonAction);
			int mcId= jsonAction.getInt("mcId");
			me.inconsistentActions.add(new Pair<>(inconsistency, mcId));
		}
		
		// stLibraryId is optional. selfHealedSTL is read only when it is present and the blueprint
		// is self-healing, and in that case getJSONObject throws if the key is missing.
		if(json.has("stLibraryId")){
			me.stLibraryId = json.getInt("stLibraryId");
			
			if(mb.selfHealing){
				JSONObject selfHealedSTLJson= json.getJSONObject("selfHealedSTL");
				me.selfHealedSTL= SmartTagsLibrary.fromJSON(selfHealedSTLJson);
			}
		} 
		return me;
	}

}
