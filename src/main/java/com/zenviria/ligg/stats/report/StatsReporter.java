package com.zenviria.ligg.stats.report;

/**
 * Stands in for a statistics service, which is not part of this project. SettingsActivity gets one
 * through its injector; nothing reports to it, so it holds no members.
 */
public class StatsReporter {
}
