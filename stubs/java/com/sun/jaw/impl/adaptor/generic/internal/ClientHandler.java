// Stand-in: replaces the management framework's adaptor connection handler.
// One thread per connection; every request of the connection runs on it.
package com.sun.jaw.impl.adaptor.generic.internal;

import com.sun.jaw.impl.adaptor.http.AdaptorServerImpl;

import java.io.IOException;
import java.net.Socket;

public class ClientHandler extends Thread {
    private final AdaptorServerImpl adaptor;
    private final Socket socket;

    public ClientHandler (AdaptorServerImpl adaptor, Socket socket) {
	super ("ClientHandler " + socket.getRemoteSocketAddress ());
	this.adaptor = adaptor;
	this.socket = socket;
    }

    public Socket getSocket () {
	return socket;
    }

    public void run () {
	adaptor.notifyClientHandlerCreated (this);
	try {
	    adaptor.handleConnection (this);
	}
	catch (IOException x) {
	    // The client went away.
	}
	finally {
	    try {
		socket.close ();
	    }
	    catch (IOException x) {
	    }
	    adaptor.notifyClientHandlerDeleted (this);
	}
    }
}
