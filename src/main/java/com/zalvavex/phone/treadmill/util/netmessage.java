/*
 * Holds one UDP datagram to send: destination host, port and text payload.
 */
package com.zalvavex.phone.treadmill.util;

public class netmessage {
	public String URL;
	public int port;
	public String msg;
}
