/*
 * Holds the output language and the script kind, which GlobalSettings.fromJSON sets from
 * upper-cased enum names.
 */
package com.peldaria.scenario.configuration;

public class ScriptSettings
{
    public enum LanguageType { JS, DS };

    public enum ScriptType { UX, API };

    public ScriptType			scriptType;
    public LanguageType			languageType;
}
