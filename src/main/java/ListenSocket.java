import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

class ListenSocket{
	ServerSocket lsk;
	public int Wport;
	ListenSocket(int port) throws IOException{
		IOException portExc = new IOException("Over portno");
		if(port <= 65535){
			try {
				lsk = new ServerSocket(port);
			} catch (IOException ioe) {
				throw ioe;
			}
		}
		if(port > 65535){
			throw portExc;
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
