package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.commands;

import android.content.Context;

import com.drarorex.sensemobils.collection.cam.bluetooth.OutputChannel;
import com.drarorex.sensemobils.collection.cam.bluetooth.Transport;
import com.drarorex.sensemobils.collection.cam.stream.codec.Codec;

/**
 * Answers the manager's request for the list of photos and videos, through the transport
 * connection given as payload.
 */
public class TransferCommand implements Command {
    private Context context;
    private Transport<Byte, byte[], Codec<Byte, byte[], OutputChannel>> transport;
    private Object payload;

    public TransferCommand(Context context) {
        this.context = context;
    }

    public void setTransport(Transport<Byte, byte[], Codec<Byte, byte[], OutputChannel>> transport) {
        this.transport = transport;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    @Override
    public void execute() {
        // The list entries are not written yet.
    }
}
