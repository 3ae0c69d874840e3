package com.meltenia.persistence;

import java.nio.file.Path;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * Entity manager factories for the databases Meltenia stores projects in; the schema is created
 * or updated on start.
 */
public class EMFactories {

    /**
     * Must match a persistence unit name in META-INF/persistence.xml.
     */
    private static final String UNIT = "meltenia";

    public static EntityManagerFactory createH2InMemoryEMFFactory() {
        // An H2 in-memory database is dropped when its last connection closes.
        return create("org.h2.Driver", "jdbc:h2:mem:meltenia", "sa", "");
    }

    /** A file database in that directory, which other processes may open at the same time. */
    public static EntityManagerFactory createH2ServerFileEMFactory(Path dir) {
        // H2 appends its own extension to the meltenia file name.
        return create("org.h2.Driver", "jdbc:h2:file:" + dir.toAbsolutePath().resolve("meltenia") + ";AUTO_SERVER=TRUE",
                "sa", "");
    }

    /** hostPortDb is, for example, localhost:5432/meltenia. */
    public static EntityManagerFactory createPostgresSQLServerEMFFactory(String hostPortDb, String user, String password) {
        return create("org.postgresql.Driver", "jdbc:postgresql://" + hostPortDb, user, password);
    }

    private static EntityManagerFactory create(String driver, String url, String user, String password) {
        // "update" adds missing tables and columns but never drops any, so existing data survives
        // schema changes.
        return Persistence.createEntityManagerFactory(UNIT, Map.of(
                "javax.persistence.jdbc.driver", driver,
                "javax.persistence.jdbc.url", url,
                "javax.persistence.jdbc.user", user,
                "javax.persistence.jdbc.password", password,
                "hibernate.hbm2ddl.auto", "update"));
    }
}
