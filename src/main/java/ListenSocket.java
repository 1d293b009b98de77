/*
 * Binds a ServerSocket to the given port and passes accept, close and address queries straight to
 * it, keeping the requested port in Wport.
 */
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

class ListenSocket{
	ServerSocket lsk;
	public int Wport;
	ListenSocket(int port) throws IOException{
		// Numbers above 65535 skip the bind and fail with the IOException below.
		if(port <= 65535){
			lsk = new ServerSocket(port);
		}
		if(port > 65535){
			throw new IOException("Over portno");
		}
		Wport = port;
	}
	int getListenPort(){
		return(Wport);
	}
	Socket accept() throws IOException {
		return(lsk.accept());
	}
	void close() throws IOException {
		lsk.close();
	}
	ServerSocket getSocket(){
		return(lsk);
	}
	SocketAddress getLocalSocketAddress(){
		return(lsk.getLocalSocketAddress());
	}
}
