// Stand-in for AI Reborn's class com.modperfai.iv.citizen.CitizenChatManager (another mod, not in this host's mod
// list; the mod's CitizenChatOllamaConfigGuardMixin targets it): it probes whether the local Ollama server answers;
// here it counts those probes. Only the tests read `localProbes`: it is their only window on the guard mixin.
package com.modperfai.iv.citizen;

public class CitizenChatManager {
    /** How many times it probed the local Ollama server. */
    public int localProbes;

    public void checkOllamaAvailability() {
        localProbes++;
    }
}
