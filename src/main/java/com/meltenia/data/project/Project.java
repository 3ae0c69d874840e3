/*
 * Persists a project with its locations, analysis configuration, versions and temporal graph. Its
 * programming language lives in the configuration's parser, so the language accessors go through
 * analysisConfiguration, and replacing the configuration has to carry the language over. Versions
 * sit in a set sorted and deduplicated by version index.
 */
package com.meltenia.data.project;

import com.meltenia.data.conf.AnalysisConfiguration;
import com.meltenia.data.conf.AnalysisConfigurationConverter;
import com.meltenia.data.graphs.temporal.TemporalGraph;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Convert;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import org.hibernate.annotations.SortNatural;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Getter
@Setter
@NoArgsConstructor
public class Project {

    @Id
    @GeneratedValue
    @Setter(AccessLevel.NONE)
    private Long id;

    private String name;
    private String ownerId;

    /**
     * Stored as one large column through the converter. It is created together with the project,
     * so the constructor can set the language on it.
     */
    @Lob
    @Convert(converter = AnalysisConfigurationConverter.class)
    @Setter(AccessLevel.NONE)
    private AnalysisConfiguration analysisConfiguration = new AnalysisConfiguration();

    @ElementCollection(fetch = FetchType.EAGER)
    @Setter(AccessLevel.NONE)
    private List<ProjectLocation> projectLocations = new ArrayList<>();

    /**
     * Removing a version from this set deletes its row, and saving the project saves its versions.
     * The link is kept in a project_id column on the version side.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "project_id")
    @SortNatural
    private SortedSet<Version> versions = new TreeSet<>();

    /**
     * Read and written only through the differently named methods below.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private long lastAnalysedVersionIndex;

    /** The temporal graph as GraphML bytes, written by the repository. */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    private byte[] temporalGraphBytes;

    @Transient
    private TemporalGraph temporalGraph;

    public Project(String name, ProgrammingLanguage language, ProjectLocation... locations) {
        this.name = name;
        setProgrammingLanguage(language);
        setProjectLocations(locations);
    }

    public ProgrammingLanguage getProgrammingLanguage() {
        return analysisConfiguration.getParser().getProgrammingLanguage();
    }

    public void setProgrammingLanguage(ProgrammingLanguage language) {
        analysisConfiguration.getParser().setProgrammingLanguage(language);
    }

    /** Keeps the project's current language when the given configuration names none. */
    public void setAnalysisConfiguration(AnalysisConfiguration ac) {
        // The language is read before the swap, because afterwards the getter would read the new
        // configuration. A null language in ac is then filled in on ac's own parser.
        ProgrammingLanguage language = getProgrammingLanguage();
        this.analysisConfiguration = ac;
        if (ac.getParser().getProgrammingLanguage() == null) {
            setProgrammingLanguage(language);
        }
    }

    public void setProjectLocations(ProjectLocation... locations) {
        // Empties and refills the held list in place; calling with no locations leaves it empty.
        projectLocations.clear();
        projectLocations.addAll(Arrays.asList(locations));
    }

    public List<Path> getProjectLocationPaths() {
        // A location without a path gives a null entry.
        return projectLocations.stream().map(ProjectLocation::getLocation).toList();
    }

    public long getLastAnalysedVersionIndex() {
        return lastAnalysedVersionIndex;
    }

    public void setLastVersionAnalysed(long versionIndex) {
        this.lastAnalysedVersionIndex = versionIndex;
    }
}
