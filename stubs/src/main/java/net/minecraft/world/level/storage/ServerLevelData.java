// Stand-in for Minecraft's interface net.minecraft.world.level.storage.ServerLevelData: a server level's saved state:
// its clock and its weather timers.
package net.minecraft.world.level.storage;

public interface ServerLevelData {
    long getDayTime();

    void setDayTime(long dayTime);

    /** Ticks of clear weather left (0 when the weather cycle picks). */
    int getClearWeatherTime();

    void setClearWeatherTime(int time);

    int getRainTime();

    void setRainTime(int time);

    int getThunderTime();

    void setThunderTime(int time);

    boolean isRaining();

    void setRaining(boolean raining);

    boolean isThundering();

    void setThundering(boolean thundering);
}
