/*
 * Receives PhotoData packets one at a time; CaptureCommand implements it to collect remote file
 * entries.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands;

import com.drarorex.sensemobils.management.cams.io.PhotoData;

public interface PacketCommand {

    void handlePacket(PhotoData data);

}
