/*
 * Tests date-range and file-listed version enumeration against a fake version control system with
 * six dated versions and a project that already holds one analysed version.
 */
package com.meltenia.data.ves;

import static org.junit.jupiter.api.Assertions.*;

import com.meltenia.data.conf.VersionEnumConfiguration;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.data.vcs.NoVersionControlSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionEnumerationStrategiesTest {

    /**
     * Every fake version has index 0, its letter as id and the rest of the string as date.
     */
    private final NoVersionControlSystem vcs = new NoVersionControlSystem(null) {
        @Override
        public List<Version> getVersions() {
            return Stream.of("a2019-12-31", "b2020-01-01", "c2020-01-20", "d2020-02-01", "f2020-03-05",
                    "g2021-01-01").map(s -> new Version(s.substring(0, 1), 0, s.substring(1))).toList();
        }
    };
    private final Project project = new Project();
    private final VersionEnumConfiguration conf = new VersionEnumConfiguration();

    {
        // d is already known at index 3 and analysed; the tests expect it to keep that index while
        // new versions get later numbers.
        Version held = new Version("d", 3, "2020-02-01");
        held.setSuccessfullyAnalysed(true);
        project.getVersions().add(held);
    }

    private String enumerate(IVersionEnumerationStrategy strategy) {
        // Joins index, id and date, so 3d2020-02-01 reads as index 3, id d, dated 2020-02-01.
        return strategy.enumerate(project, vcs, conf).stream()
                .map(v -> v.getVersionIndex() + v.getVersionId() + v.getVersionDate()).toList().toString();
    }

    @Test
    void dateRangeAndInterval() {
        conf.setStartingDate("2020-01-01");
        conf.setFinishDate("2020-12-31");
        conf.setIntervalDays(31);
        // a and g lie outside the range, c falls within 31 days of b, d is exactly 31 days after
        // b, and f 33 after d; b and f are new, so they take 4 and 5.
        assertEquals("[4b2020-01-01, 3d2020-02-01, 5f2020-03-05]", enumerate(new StartEndDateEnumerationStrategy()));
    }

    @Test
    void listedVersions(@TempDir Path dir) throws Exception {
        // Lines: a padded known id, an id with index and date, a blank line, an id found in the
        // system, and an id with an index but no date.
        Path file = Files.writeString(dir.resolve("v.csv"), "  d  \nx, 5, 2000-01-01\n\nc\nzz,10\n");
        conf.setEnumVersionsFile(file.toString());
        // d keeps 3, x takes its own 5 and date, c is numbered 6 with the system's date, and zz
        // takes 10 and today's date.
        assertEquals("[3d2020-02-01, 5x2000-01-01, 6c2020-01-20, 10zz" + LocalDate.now() + "]",
                enumerate(new FileDescriptorEnumerationStrategy()));
        // Only the first version not yet analysed is kept, and d is already analysed.
        conf.setFirstNonAnalysedOnly(true);
        assertEquals("[5x2000-01-01]", enumerate(new FileDescriptorEnumerationStrategy()));
    }
}
