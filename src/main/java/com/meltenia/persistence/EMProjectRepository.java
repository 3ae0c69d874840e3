/*
 * Persists projects through one entity manager. save serializes each version's dependency graph
 * and the project's temporal graph into byte fields, then persists the project in a transaction.
 * The load methods rebuild graph objects from those bytes, and return empty when none were stored.
 * close releases both the manager and the factory it came from, so the repository owns both.
 */
package com.meltenia.persistence;

import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.temporal.TemporalGraph;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.TypedQuery;

/**
 * Stores projects through JPA; graphs are stored as GraphML bytes.
 */
public class EMProjectRepository implements IProjectRepository {

    private final EntityManager em;

    public EMProjectRepository(EntityManager em) {
        this.em = em;
    }

    @Override
    public Optional<Project> findByName(String ownerId, String name) {
        if (name == null) {
            return Optional.empty();
        }
        boolean anyOwner = ownerId == null || ownerId.isBlank();
        // The owner clause and its parameter are added only together, since setting a parameter
        // the query does not declare is rejected by JPA.
        TypedQuery<Project> query = em.createQuery("select p from Project p where p.name = :name"
                + (anyOwner ? "" : " and p.ownerId = :owner"), Project.class).setParameter("name", name);
        if (!anyOwner) {
            query.setParameter("owner", ownerId);
        }
        // When several owners have a project with that name and no owner is given, one of them is
        // returned, with no order imposed.
        return query.getResultStream().findFirst();
    }

    @Override
    public List<Project> findAll() {
        return em.createQuery("select p from Project p", Project.class).getResultList();
    }

    @Override
    public void save(Project project) {
        for (Version version : project.getVersions()) {
            // A dependency graph is re-serialized only when it changed or was never stored, and
            // only when it is not empty. An empty in-memory graph therefore never replaces stored
            // bytes.
            if (version.hasDependencyGraph() && (version.getDependencyGraph().isDirty()
                    || version.getDependencyGraphBytes() == null) && !version.getDependencyGraph().isEmpty()) {
                version.setDependencyGraphBytes(version.getDependencyGraph().toBytes());
            }
        }
        if (project.getTemporalGraph() != null) {
            // The temporal graph, unlike the dependency graphs, is serialized again on every save.
            project.setTemporalGraphBytes(project.getTemporalGraph().toBytes());
        }
        EntityTransaction tx = em.getTransaction();
        tx.begin();
        // A project already managed by this manager needs no persist; its changes are flushed at
        // commit.
        if (!em.contains(project)) {
            em.persist(project);
        }
        tx.commit();
    }

    @Override
    public void delete(Project project) throws TransactionException {
        EntityTransaction tx = em.getTransaction();
        try {
            tx.begin();
            // remove takes only a managed instance, so a detached project is merged first.
            em.remove(em.contains(project) ? project : em.merge(project));
            tx.commit();
        } catch (RuntimeException e) {
            // Rollback only while the transaction is still active, since a failed commit may
            // already have ended it.
            if (tx.isActive()) {
                tx.rollback();
            }
            throw new TransactionException("Cannot delete project " + project.getName(), e);
        }
    }

    @Override
    public Optional<DependencyGraph> loadDependencyGraph(Version version) {
        DependencyGraph graph = new DependencyGraph();
        return Optional.ofNullable(version.getDependencyGraphBytes()).map(bytes -> {
            graph.fromBytes(bytes);
            return graph;
        });
    }

    @Override
    public Optional<TemporalGraph> loadTemporalGraph(Project project) {
        return Optional.ofNullable(project.getTemporalGraphBytes()).map(bytes -> {
            TemporalGraph graph = new TemporalGraph();
            graph.fromBytes(bytes);
            return graph;
        });
    }

    @Override
    public void close() {
        // The factory is fetched before the manager closes, so it can still be reached and closed
        // after.
        var factory = em.getEntityManagerFactory();
        em.close();
        factory.close();
    }
}
