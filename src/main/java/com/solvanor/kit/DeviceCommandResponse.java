/*
 * Accepts a communication packet in its constructor but keeps no state.
 */
package com.solvanor.kit;

class DeviceCommandResponse {

	DeviceCommandResponse(byte[] commPacket) {
    }

}
