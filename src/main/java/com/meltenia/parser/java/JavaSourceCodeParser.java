/*
 * Builds a unit-level dependency graph from Java sources in two passes over shared maps. parseFile
 * registers every top-level and nested type declaration with its unit, package and file paths.
 * addDependencies then resolves each type reference, annotation and qualified name in a file, and
 * adds an edge from the unit of the innermost enclosing type to the unit the name resolves to. The
 * second pass starts only after all files are parsed, so a reference can resolve to a type
 * declared in a file read later. imports and packages are per-file state that addDependencies
 * resets for each unit it visits.
 */
package com.meltenia.parser.java;

import com.meltenia.data.conf.ParserConfiguration;
import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.parser.ISourceCodeParser;
import com.github.javaparser.JavaParser;
import com.github.javaparser.ParserConfiguration.LanguageLevel;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.type.ClassOrInterfaceType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A type name (or a name qualifying a call or a field) resolves to a type of an enclosing type, an explicit
 * import, the same package, an on-demand import, else to the name taken as fully qualified.
 */
public class JavaSourceCodeParser implements ISourceCodeParser {

    private static final Logger logger = LogManager.getLogger(JavaSourceCodeParser.class);

    private final ParserConfiguration configuration;
    /**
     * At the Java 21 language level, a file that does not parse at this level is skipped with a
     * warning by parseFile.
     */
    private final JavaParser javaParser = new JavaParser(
            new com.github.javaparser.ParserConfiguration().setLanguageLevel(LanguageLevel.JAVA_21));
    /** Every project type, nested ones too, to the name of its unit. */
    private final Map<String, String> typeToUnit = new HashMap<>();
    /**
     * Keyed by node identity rather than node equality, so each declaration node maps to its own
     * fully qualified name. depend looks up a reference's ancestors here to find its enclosing
     * types.
     */
    private final Map<Node, String> declaredTypes = new IdentityHashMap<>();
    /**
     * Unit name to package name. For external units, unit() derives the package from the text
     * before the name's last dot.
     */
    private final Map<String, String> unitPackages = new HashMap<>();
    /**
     * Cache of unit components by unit name, so unit() creates each vertex and its belongs-to edge
     * once per parse.
     */
    private final Map<String, Component> components = new HashMap<>();
    private DependencyGraph graph;
    /**
     * Null when no scope file is configured, which lets resolve accept any imported name as an
     * out-of-scope unit.
     */
    private Set<String> outOfScope;
    /** The single-type imports of the file being read; its package and on-demand imports, each with a dot. */
    private final Map<String, String> imports = new HashMap<>();
    /**
     * The first entry is the file's own package followed by a dot, or "" for the default package,
     * so "" plus "Foo" tests the top-level name "Foo". On-demand imports follow it.
     */
    private final List<String> packages = new ArrayList<>();

    public JavaSourceCodeParser(ParserConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Each call starts a new graph and clears the type tables, so results of an earlier parse
     * never leak into this one.
     */
    @Override
    public DependencyGraph parse(List<Path> locations, List<Path> files) {
        graph = new DependencyGraph();
        List.of(typeToUnit, declaredTypes, unitPackages, components).forEach(Map::clear);
        String scopeFile = configuration.getComponentsOutOfScopeFileDescriptor();
        try {
            // Each line of the scope file is trimmed and becomes one allowed import name. A read
            // failure aborts the whole parse as an unchecked exception.
            outOfScope = scopeFile == null ? null : Files.readAllLines(Path.of(scopeFile)).stream()
                    .map(String::trim).collect(Collectors.toSet());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Paths are normalized so startsWith against the normalized locations in parseFile
        // matches. Files that fail to parse come back null and are dropped. toList forces every
        // file through parseFile before any dependency is added.
        files.stream().filter(f -> f.toString().endsWith(".java"))
                .map(f -> parseFile(locations, f.toAbsolutePath().normalize())).filter(Objects::nonNull).toList()
                .forEach(this::addDependencies);
        return graph;
    }

    private CompilationUnit parseFile(List<Path> locations, Path file) {
        CompilationUnit cu;
        try {
            var result = javaParser.parse(file);
            // A parse with problems is handled like an I/O error: it is logged with the first
            // problem's message and the file is skipped.
            cu = result.getResult().filter(c -> result.isSuccessful())
                    .orElseThrow(() -> new IOException(result.getProblems().get(0).getMessage()));
        } catch (IOException e) {
            logger.warn("Skipping {}: {}", file, e.getMessage());
            return null;
        }
        // The path is made relative to the first location that contains the file, otherwise left
        // absolute. For example, location /src and file /src/a/B.java give a/B.java.
        String relative = locations.stream().map(l -> l.toAbsolutePath().normalize()).filter(file::startsWith)
                .findFirst().map(l -> l.relativize(file).toString()).orElse(file.toString());
        for (TypeDeclaration<?> top : cu.getTypes()) {
            // findAll includes top itself. The predicate drops local classes, whose parent is a
            // statement rather than a type declaration.
            for (TypeDeclaration<?> type : top.findAll(TypeDeclaration.class,
                    t -> t.isTopLevelType() || t.isNestedType())) {
                String name = type.getFullyQualifiedName().orElseThrow();
                // For a nested type a.B.C, the unit is a.B.C when nested units are configured,
                // otherwise the top-level a.B.
                String unit = configuration.isParseNestedUnits() ? name : top.getFullyQualifiedName().orElseThrow();
                declaredTypes.put(type, name);
                typeToUnit.put(name, unit);
                unitPackages.put(unit, cu.getPackageDeclaration().map(p -> p.getNameAsString()).orElse(""));
                // unit() creates the component with its package container. The container's
                // relative path is the file's directory, or "" for a file directly under its
                // location.
                unit(unit).setRelativeFilePath(relative);
                unit(unit).setRealFilePath(file.toString());
                unit(unit).getContainers().iterator().next().setRelativeFilePath(
                        Objects.toString(Path.of(relative).getParent(), ""));
            }
        }
        return cu;
    }

    /** The unit, created with its package container when missing; external when not a project type. */
    private Component unit(String name) {
        // The factory runs only for a name not yet cached, so the vertices, the container link and
        // the external flags are set once per unit.
        return components.computeIfAbsent(name, n -> {
            Component unit = graph.getOrCreateComponent(DependencyGraph.UNIT, n);
            // A name without a recorded package takes the text before its last dot, for example
            // "java.util.List" gives "java.util". A name with no dot gets "".
            Component container = graph.getOrCreateComponent(DependencyGraph.CONTAINER, unitPackages.computeIfAbsent(
                    n, u -> u.substring(0, Math.max(0, u.lastIndexOf('.')))));
            if (!typeToUnit.containsKey(n)) {
                unit.setExternal(true);
                unit.setRelativeFilePath("");
                // A container that already has members stays non-external, so an external type in
                // a project package does not mark that package external.
                container.setExternal(container.isExternal() || container.getMembers().isEmpty());
                // An existing container path is kept; an unset one becomes "".
                container.setRelativeFilePath(Objects.toString(container.getRelativeFilePath(), ""));
            }
            graph.addBelongsTo(unit, container);
            return unit;
        });
    }

    private void addDependencies(CompilationUnit cu) {
        imports.clear();
        packages.clear();
        // The own package goes first, so it is tried before any on-demand import in resolve.
        packages.add(cu.getPackageDeclaration().map(p -> p.getNameAsString() + ".").orElse(""));
        // Static imports are ignored. A single-type import is keyed by its simple name, for
        // example "java.util.List" under "List".
        cu.getImports().stream().filter(i -> !i.isStatic()).forEach(i -> {
            String name = i.getNameAsString();
            if (i.isAsterisk()) {
                packages.add(name + ".");
            } else {
                imports.put(name.substring(name.lastIndexOf('.') + 1), name);
            }
        });
        // Skips a type that is only the scope of an outer type, so a.B.C is resolved once as
        // "a.B.C" rather than also as "a.B" and "a".
        cu.findAll(ClassOrInterfaceType.class, t -> !(t.getParentNode().orElse(null) instanceof ClassOrInterfaceType p
                && p.getScope().orElse(null) == t)).forEach(t -> depend(t, t.getNameWithScope()));
        cu.findAll(AnnotationExpr.class).forEach(a -> depend(a, a.getNameAsString()));
        // Only the outermost expression of a name chain is taken: for x.y.z only "x.y.z" reaches
        // depend, not "x.y" or "x". Names such as local variables usually fail to resolve and add
        // nothing.
        cu.findAll(Expression.class, e -> isName(e) && !(e.getParentNode().orElse(null) instanceof FieldAccessExpr))
                .forEach(e -> depend(e, e.toString()));
    }

    private static boolean isName(Expression e) {
        // For example, a.b.c is a name, while this.x or foo().x is not, because the chain must end
        // in a NameExpr.
        return e instanceof NameExpr || e instanceof FieldAccessExpr f && isName(f.getScope());
    }

    private void depend(Node at, String name) {
        // The qualified names of the registered type declarations around the node, innermost
        // first.
        List<String> enclosing = at.stream(Node.TreeTraversal.PARENTS).map(declaredTypes::get)
                .filter(Objects::nonNull).toList();
        // Nodes outside every registered type, such as annotations on the package declaration,
        // have no source unit and are skipped.
        String from = enclosing.isEmpty() ? null : typeToUnit.get(enclosing.get(0));
        String to = resolve(enclosing, name);
        // Unresolved names and references inside the same unit add no edge.
        if (from == null || to == null || from.equals(to)) {
            return;
        }
        graph.addUnitDependency(unit(from), unit(to));
    }

    /** The unit the name resolves to inside the enclosing types (innermost first), or null. */
    private String resolve(List<String> enclosing, String name) {
        // Only the first segment is looked up, for example "Map" of "Map.Entry". The candidates
        // are tried in order: a member type of each enclosing type, innermost first; the explicit
        // import; then each package in packages. The first project type found gets the rest of the
        // name appended, and unitOf maps that back to a unit.
        String first = name.split("\\.")[0];
        String imported = imports.get(first);
        // With no project match, an explicit import becomes its own external unit when
        // out-of-scope components are allowed and the scope list is absent or lists it. Otherwise
        // the name is tried as fully qualified.
        return Stream.of(enclosing.stream().map(t -> t + "." + first), Stream.of(imported),
                        packages.stream().map(p -> p + first)).flatMap(s -> s).filter(typeToUnit::containsKey)
                .findFirst().map(type -> unitOf(type + name.substring(first.length())))
                .orElseGet(() -> imported != null && configuration.isAllowComponentsOutOfScope()
                        && (outOfScope == null || outOfScope.contains(imported)) ? imported : unitOf(name));
    }

    /** The unit of the longest prefix of the qualified name that is a project type, or null. */
    private String unitOf(String qualified) {
        int dot = qualified.lastIndexOf('.');
        // Drops one trailing segment per call: for "a.B.c", "a.B.c" is tested first, then "a.B". A
        // name without a dot that is not a project type gives null.
        return typeToUnit.containsKey(qualified) || dot < 0 ? typeToUnit.get(qualified)
                : unitOf(qualified.substring(0, dot));
    }
}
