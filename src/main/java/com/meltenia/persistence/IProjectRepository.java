package com.meltenia.persistence;

import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.temporal.TemporalGraph;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import java.util.List;
import java.util.Optional;

/**
 * Stores projects and their serialized graphs.
 */
public interface IProjectRepository {

    /** The project with that name; a null or blank owner matches any owner, a null name none. */
    Optional<Project> findByName(String ownerId, String name);

    List<Project> findAll();

    void save(Project project);

    /**
     * Thrown when the delete cannot be committed; the transaction is then rolled back.
     */
    void delete(Project project) throws TransactionException;

    /**
     * Empty when nothing is stored for the version.
     */
    Optional<DependencyGraph> loadDependencyGraph(Version version);

    Optional<TemporalGraph> loadTemporalGraph(Project project);

    void close();
}
