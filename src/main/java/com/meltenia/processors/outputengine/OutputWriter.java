package com.meltenia.processors.outputengine;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementations must flush what they buffer, because the written bytes are read as soon as write
 * returns.
 */
public interface OutputWriter<T> {

    /**
     * Writes the output to the stream; first is true on the stream's first write.
     */
    void write(T output, OutputStream out, boolean first) throws IOException;
}
