/*
 * Stage sink that can also write its output to a destination of type WriteDest.
 */
package com.drarorex.sensemobils.collection.cam.stream.codec;

import com.drarorex.sensemobils.collection.cam.bluetooth.Stage;

public interface Codec<Type, Data, WriteDest> extends Stage.Sink<Type, Data> {
  <WriteException extends Exception> void write(WriteDest to);
}
