// Stand-in for AI Reborn's class com.modperfai.iv.config.LocalAIConfig (another mod, not in this host's mod list;
// the mod's Ollama guards read it): whether the player lets AI Reborn use a local Ollama server. Only the tests set
// `ollamaEnabled`: it is their only window on the guard mixins.
package com.modperfai.iv.config;

public class LocalAIConfig {
    public static boolean ollamaEnabled = true;

    public static boolean isOllamaEnabled() {
        return ollamaEnabled;
    }
}
