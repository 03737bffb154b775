/*
 * Class with an empty body: it declares no fields and no methods.
 */
package com.peldaria.ecb.logs;

public class ToBlueprintLog {

}
