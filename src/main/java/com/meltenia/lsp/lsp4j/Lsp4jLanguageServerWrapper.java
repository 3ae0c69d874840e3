/*
 * Runs a language server as a child process, speaks LSP to it through lsp4j, and translates lsp4j
 * results into the program's own model types. The constructor launches the process, starts the
 * listener on the executor and completes the initialize handshake. open sends a file's text with
 * didOpen and returns its symbol tree; the query methods then take symbols from such trees. Every
 * request goes through await, so a failing or slow server yields empty results or null rather than
 * exceptions. close sends shutdown and exit, then destroys the process and the listener threads.
 */
package com.meltenia.lsp.lsp4j;

import com.meltenia.lsp.api.ILanguageServerWrapper;
import com.meltenia.lsp.model.CallHierarchyIncomingCall;
import com.meltenia.lsp.model.CallHierarchyItem;
import com.meltenia.lsp.model.DocumentSymbol;
import com.meltenia.lsp.model.Location;
import com.meltenia.lsp.model.Range;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.CallHierarchyIncomingCallsParams;
import org.eclipse.lsp4j.CallHierarchyPrepareParams;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DocumentSymbolCapabilities;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.ProgressParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.SymbolKind;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.WindowClientCapabilities;
import org.eclipse.lsp4j.WorkDoneProgressCreateParams;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;

/**
 * A language server process spoken to over stdio: started and initialized on the workspace folders
 * by the constructor, shut down by {@link #close()}. Requests wait at most the timeout.
 */
public class Lsp4jLanguageServerWrapper implements ILanguageServerWrapper, AutoCloseable {

    /**
     * Static so that the nested Client can log the server's messages through it.
     */
    private static final Logger logger = LogManager.getLogger(Lsp4jLanguageServerWrapper.class);

    private final Process process;
    /**
     * Daemon threads do not keep the JVM alive if close is never called; the cached pool grows as
     * lsp4j needs threads.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "language-server");
        thread.setDaemon(true);
        return thread;
    });
    private final LanguageServer server;
    private final String languageId;
    private final long timeoutSeconds;

    public Lsp4jLanguageServerWrapper(List<String> command, List<Path> folders, String languageId, long timeoutSeconds)
            throws IOException {
        this.languageId = languageId;
        this.timeoutSeconds = timeoutSeconds;
        // The server runs in the first folder, so folders must not be empty. Its stderr is
        // discarded so that an unread error pipe cannot fill up and block the server.
        process = new ProcessBuilder(command).directory(folders.get(0).toFile())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The process's stdout is read as the server's messages and our requests are written to
        // its stdin; Client answers the server's own requests, and null adds no message wrapper.
        var launcher = LSPLauncher.createClientLauncher(new Client(), process.getInputStream(),
                process.getOutputStream(), executor, null);
        server = launcher.getRemoteProxy();
        // Starts reading the server's output on the executor; it must run before initialize, or no
        // response could be received.
        launcher.startListening();

        TextDocumentClientCapabilities text = new TextDocumentClientCapabilities();
        // Asks for hierarchical symbols, so the server answers with DocumentSymbol trees (the
        // right side of the Either) that open keeps, instead of flat SymbolInformation, which open
        // would drop.
        text.setDocumentSymbol(new DocumentSymbolCapabilities(null, null, true));
        InitializeParams params = new InitializeParams();
        // Under LSP, the server may exit by itself when this process with this id dies.
        params.setProcessId((int) ProcessHandle.current().pid());
        params.setWorkspaceFolders(folders.stream().map(f -> new WorkspaceFolder(uri(f), f.toString())).toList());
        WindowClientCapabilities window = new WindowClientCapabilities();
        // Declares work-done progress support; Client acknowledges createProgress and ignores the
        // reports.
        window.setWorkDoneProgress(true);
        params.setCapabilities(new ClientCapabilities(null, text, window, null));
        // A null answer covers a failure, a timeout or an interrupt; the process is stopped first
        // so it does not outlive the failed constructor.
        if (await(server.initialize(params)) == null) {
            stop();
            throw new IllegalStateException("The language server did not initialize");
        }
        // LSP requires the initialized notification after the initialize response and before other
        // requests.
        server.initialized(new InitializedParams());
    }

    /**
     * Absolute, normalized paths give one uri string per file however the path was written, so
     * uris from open and from normalize compare equal.
     */
    private static String uri(Path file) {
        return file.toAbsolutePath().normalize().toUri().toString();
    }

    /** Opens the file; its root is a module symbol with that name spanning the file, over the file's symbols. */
    public DocumentSymbol open(Path file, String name) throws IOException {
        String uri = uri(file);
        // The file is decoded as UTF-8.
        String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        text().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, languageId, 1, content)));
        // A failed or null answer gives no children; any flat SymbolInformation entries are
        // dropped by isRight.
        List<DocumentSymbol> children = query(text().documentSymbol(new DocumentSymbolParams(new TextDocumentIdentifier(uri))))
                .filter(Either::isRight).map(e -> symbol(uri, e.getRight())).toList();
        // The -1 limit keeps trailing empty strings, so "a\nb\n" gives three lines and the range
        // ends at 2:0; an empty file ends at 0:0.
        String[] lines = content.split("\n", -1);
        Position start = new Position(0, 0);
        Range range = new Range(start, new Position(lines.length - 1, lines[lines.length - 1].length()));
        // The root's selection range is empty at 0:0; the DocumentSymbol constructor sets the
        // children's parent, so only the root has none.
        return new DocumentSymbol(name, SymbolKind.Module, uri, range, new Range(start, start), children);
    }

    private static DocumentSymbol symbol(String uri, org.eclipse.lsp4j.DocumentSymbol s) {
        // A server may omit children; Stream.ofNullable turns that into a leaf. Every converted
        // symbol is stamped with the file's uri.
        return new DocumentSymbol(s.getName(), s.getKind(), uri, range(s.getRange()), range(s.getSelectionRange()),
                Stream.ofNullable(s.getChildren()).flatMap(List::stream).map(c -> symbol(uri, c)).toList());
    }

    /** The uses of a symbol, its declaration excluded; none for a root. */
    @Override
    public List<Location> findReferences(String uri, DocumentSymbol symbol) {
        // The root is skipped because its selection start 0:0 would point at whatever symbol
        // begins the file. References are asked at the start of the symbol's name, and
        // ReferenceContext(false) leaves out its declaration.
        return symbol.getParent() == null ? List.of()
                : query(text().references(new ReferenceParams(new TextDocumentIdentifier(uri), symbol.getSelectionRange().getStart(),
                        new ReferenceContext(false)))).map(l -> new Location(normalize(l.getUri()), range(l.getRange()))).toList();
    }

    @Override
    public List<CallHierarchyIncomingCall> incomingCalls(String uri, DocumentSymbol symbol) {
        // prepareCallHierarchy may return several items; incoming calls are requested for each and
        // flattened. Only the caller item is kept, and the call's fromRanges are not.
        return query(text().prepareCallHierarchy(new CallHierarchyPrepareParams(new TextDocumentIdentifier(uri),
                symbol.getSelectionRange().getStart())))
                .flatMap(item -> query(text().callHierarchyIncomingCalls(new CallHierarchyIncomingCallsParams(item))))
                .map(c -> new CallHierarchyIncomingCall(new CallHierarchyItem(c.getFrom().getKind(), normalize(c.getFrom().getUri()),
                        range(c.getFrom().getRange()), range(c.getFrom().getSelectionRange()))))
                .toList();
    }

    @Override
    public void close() {
        // The isAlive check makes a second close, or a close after the server died, do nothing.
        // Exit is sent only after the shutdown answer, and stop runs even when that wait failed.
        if (process.isAlive()) {
            await(server.shutdown().thenRun(server::exit));
            stop();
        }
    }

    private void stop() {
        process.destroy();
        // shutdownNow interrupts the listener threads, which the destroyed process's closed
        // streams would otherwise leave waiting.
        executor.shutdownNow();
    }

    private TextDocumentService text() {
        return server.getTextDocumentService();
    }

    private static Range range(org.eclipse.lsp4j.Range r) {
        return new Range(r.getStart(), r.getEnd());
    }

    /** Spells a file uri of the server like the uris of the opened files. */
    private static String normalize(String uri) {
        try {
            return uri(Path.of(URI.create(uri)));
        } catch (IllegalArgumentException e) {
            return uri;
        }
    }

    /**
     * A null answer becomes an empty stream, so callers never see null lists.
     */
    private <T> Stream<T> query(CompletableFuture<? extends List<? extends T>> future) {
        return Stream.ofNullable(await(future)).flatMap(List::stream);
    }

    /** The answer of a request; null when there is none or it fails or times out (logged). */
    private <T> T await(CompletableFuture<T> future) {
        try {
            // Each request waits separately, so incomingCalls, which makes one request plus one
            // per item, may wait several timeouts in total.
            return future.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers and, unlike a failure, returns null without
            // a log entry.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException e) {
            // The pending request is cancelled so it is not left waiting; only the exception's
            // text is logged.
            future.cancel(true);
            logger.warn("Language server request failed: {}", e.toString());
        }
        return null;
    }

    /**
     * Answers the server's calls to the client: diagnostics, telemetry and progress reports are
     * ignored, and messages are logged, shown ones at info and log ones at debug.
     */
    private static class Client implements LanguageClient {

        @Override
        public void telemetryEvent(Object object) {
        }

        @Override
        public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
        }

        @Override
        public void showMessage(MessageParams message) {
            logger.info(message.getMessage());
        }

        @Override
        public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams request) {
            // A null item means the user chose no action.
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void logMessage(MessageParams message) {
            logger.debug(message.getMessage());
        }

        @Override
        public CompletableFuture<Void> createProgress(WorkDoneProgressCreateParams params) {
            // Completing at once lets the server's progress-creation request succeed.
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void notifyProgress(ProgressParams params) {
        }
    }
}
