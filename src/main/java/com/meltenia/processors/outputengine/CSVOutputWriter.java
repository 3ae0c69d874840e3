/*
 * Writes a list of maps as CSV rows to the caller's stream, with each row's values in its own
 * map's iteration order. Rows therefore need the same key order, as the LinkedHashMaps built by
 * the generators have.
 */
package com.meltenia.processors.outputengine;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Writes rows as CSV; the header, the keys of the first row, only on a stream's first write.
 */
public class CSVOutputWriter implements OutputWriter<List<? extends Map<String, ?>>> {

    @Override
    public void write(List<? extends Map<String, ?>> rows, OutputStream out, boolean first) throws IOException {
        // The writer is flushed but never closed, so the caller's stream stays open for the next
        // write.
        OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT);
        // The header is written only on the first write and only when there is a row to take keys
        // from.
        if (first && !rows.isEmpty()) {
            printer.printRecord(rows.get(0).keySet());
        }
        for (Map<String, ?> row : rows) {
            printer.printRecord(row.values());
        }
        printer.flush();
    }
}
