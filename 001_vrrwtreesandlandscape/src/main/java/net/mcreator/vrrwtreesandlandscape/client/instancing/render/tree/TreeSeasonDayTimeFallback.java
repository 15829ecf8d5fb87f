/*
 * Derives a season snapshot from world day time alone: 24000 ticks per day and a 365-day year
 * split into four equal seasons.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

/**
 * Day-time based season fallback: a 365-day year split into four seasons.
 */
final class TreeSeasonDayTimeFallback {
	static final long TICKS_PER_DAY = 24_000L;
	static final int DAYS_PER_YEAR = 365;

	private TreeSeasonDayTimeFallback() {
	}

	static TreeSeasonSnapshot sample(long dayTime) {
		// floorDiv and floorMod keep negative times in range, e.g. -1 tick gives day -1 and
		// dayOfYear 364.
		long absoluteDay = Math.floorDiv(dayTime, TICKS_PER_DAY);
		int dayOfYear = (int) Math.floorMod(absoluteDay, DAYS_PER_YEAR);
		float yearProgress = dayOfYear / (float) DAYS_PER_YEAR;
		float seasonPosition = yearProgress * 4.0f;
		// Example: dayOfYear 300 gives yearProgress 0.8219 and position 3.2877, so season 3 with
		// progress 0.2877.
		int seasonId = Math.min(3, (int) Math.floor(seasonPosition));
		float seasonProgress = seasonPosition - seasonId;
		return TreeSeasonSnapshot.create(
			seasonId,
			seasonProgress,
			yearProgress,
			absoluteDay,
			TreeSeasonSnapshot.Source.DAY_TIME_FALLBACK);
	}
}
