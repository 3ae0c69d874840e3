/*
 * An embeddable project location. The local path is stored as a string and turned back into a Path
 * on read, next to an optional remote URL and branch.
 */
package com.meltenia.data.project;

import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.persistence.Embeddable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Embeddable
@Getter
@Setter
@NoArgsConstructor
public class ProjectLocation {

    private String locationPath;
    private URL remoteLocation;
    private String branch;

    public ProjectLocation(Path location) {
        this.locationPath = location.toString();
    }

    public ProjectLocation(String location, String branch) {
        this.locationPath = location;
        this.branch = branch;
    }

    public Path getLocation() {
        // Null when no path was set.
        return locationPath == null ? null : Paths.get(locationPath);
    }
}
