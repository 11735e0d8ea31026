/*
 * A Runnable under another type name, adding no methods.
 */
package com.drarorex.sensemobils.management.cams.bluetooth;

interface Job extends Runnable {
}
