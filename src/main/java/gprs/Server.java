package gprs;

import java.net.ServerSocket;

import util.PropertiesUtils;

/**
 * Starts the back end: each terminal that connects on the port of config.properties gets its own
 * receiveThread.
 */
public class Server {
	public static void main(String[] args) throws Exception {
		// A missing port key gives null here, which parseInt rejects with NumberFormatException.
		ServerSocket server=new ServerSocket(Integer.parseInt(PropertiesUtils.getValue("port", "config.properties")));
		System.out.println("listening on "+server.getLocalPort());
		// Never returns; each socket is handed off at once, so the next terminal is not kept
		// waiting.
		while(true){
			new receiveThread(server.accept()).start();
		}
	}
}
