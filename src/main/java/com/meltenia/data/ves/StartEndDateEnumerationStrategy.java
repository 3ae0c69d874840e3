/*
 * Filters the VCS's versions by a date window and a minimum spacing, walking them in the order the
 * VCS returns, and reconciles the kept ones with the project's versions through
 * ProjectVersions.of.
 */
package com.meltenia.data.ves;

import com.meltenia.data.conf.VersionEnumConfiguration;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.data.vcs.IVersionControlSystem;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Days;
import org.joda.time.LocalDate;

/** The versions dated in [startingDate, finishDate]: the first, then each at least intervalDays after the last kept. */
public class StartEndDateEnumerationStrategy implements IVersionEnumerationStrategy {

    @Override
    public String getName() {
        return "StartEndDate";
    }

    @Override
    public List<Version> enumerate(Project project, IVersionControlSystem vcs, VersionEnumConfiguration configuration) {
        // Both bounds are parsed as ISO dates by Joda; a malformed date throws
        // IllegalArgumentException.
        LocalDate start = LocalDate.parse(configuration.getStartingDate());
        LocalDate finish = LocalDate.parse(configuration.getFinishDate());
        List<Version> kept = new ArrayList<>();
        LocalDate last = null;
        for (Version version : vcs.getVersions()) {
            LocalDate date = new LocalDate(version.getVersionDate());
            // Both bounds are inclusive, and the spacing is measured from the last kept date, not
            // the last one seen. Example with intervalDays 7: Jan 1, Jan 5 and Jan 9 keep Jan 1
            // and Jan 9 (8 days apart). A date earlier than the last kept one gives negative days
            // and is skipped whenever intervalDays is positive.
            if (!date.isBefore(start) && !date.isAfter(finish)
                    && (last == null || Days.daysBetween(last, date).getDays() >= configuration.getIntervalDays())) {
                kept.add(version);
                last = date;
            }
        }
        return ProjectVersions.of(project, kept);
    }
}
