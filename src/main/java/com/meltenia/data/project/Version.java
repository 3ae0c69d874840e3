/*
 * A persisted project version with its VCS id, index, date, tag and analysis outcome. Its
 * dependency graph is stored as bytes and held in memory as a transient object.
 */
package com.meltenia.data.project;

import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.vcs.IVersionControlSystem;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Transient;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Getter
@Setter
@NoArgsConstructor
public class Version implements Comparable<Version> {

    @Id
    @GeneratedValue
    @Setter(AccessLevel.NONE)
    private Long id;

    private String versionId;
    private long versionIndex;
    private String versionDate;
    private String versionTag;
    @Lob
    private String rawSourceCodePaths;
    private boolean successfullyAnalysed;

    /** The dependency graph as GraphML bytes, written by the repository. */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    private byte[] dependencyGraphBytes;

    /**
     * Not stored, and hidden from the generated getter, so the lazy getter below is the only way
     * to read it.
     */
    @Transient
    @Getter(AccessLevel.NONE)
    private DependencyGraph dependencyGraph;

    @Transient
    private IVersionControlSystem versionControlSystem;

    public Version(String versionId, long versionIndex) {
        this.versionId = versionId;
        this.versionIndex = versionIndex;
    }

    public Version(String versionId, long versionIndex, String versionDate) {
        this(versionId, versionIndex);
        this.versionDate = versionDate;
    }

    /**
     * Creates an empty graph on first call, so this never returns null, and a bare read makes
     * hasDependencyGraph true.
     */
    public DependencyGraph getDependencyGraph() {
        if (dependencyGraph == null) {
            dependencyGraph = new DependencyGraph();
        }
        return dependencyGraph;
    }

    /** Whether a graph is held in memory, without creating one. */
    public boolean hasDependencyGraph() {
        return dependencyGraph != null;
    }

    /**
     * Example: index 3, id a1 and no date give 3 a1 (null).
     */
    public String toVersionString() {
        return versionIndex + " " + versionId + " (" + versionDate + ")";
    }

    @Override
    public int compareTo(Version o) {
        // Versions with equal index compare as 0, so a sorted set keeps just one of them; the id
        // is not consulted.
        return Long.compare(versionIndex, o.versionIndex);
    }
}
