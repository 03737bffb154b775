/*
 * Subclasses read the named file into a list of BlueprintLog objects.
 */
package com.peldaria.ecb.logs;

import java.util.ArrayList;

public abstract class LogFileParser {

    public abstract ArrayList<BlueprintLog> parseFile(String fileName);

}
