package com.drarorex.sensemobils.management.cams.io;

/**
 * Converts I/O stream to Data
 */
public interface Converter<Type, Data, ReadSource> {

    /**
     * Returns a Converter, so transform calls can be chained.
     */
    public <WriteException extends Exception> Converter<Type,Data, ReadSource> transform(ReadSource source);
}
