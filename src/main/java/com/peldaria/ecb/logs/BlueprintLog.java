/*
 * One log, held as an ordered list of its requests.
 */
package com.peldaria.ecb.logs;

import java.util.ArrayList;

public class BlueprintLog {

    public ArrayList<LogRequest> entries = new ArrayList<>();

}
