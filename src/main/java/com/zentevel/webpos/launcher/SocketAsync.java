package com.zentevel.webpos.launcher;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Opens one TCP connection in the background and hands each LF-terminated block to the callback on
 * the UI thread.
 */
public class SocketAsync extends AsyncTask<Void, byte[], String> {
	protected Socket connection;
	public AsyncResponse asyncResponse;
	private Context context;
	private String host;
	private int port;
    private int timeout;
	private InputStream input;
    private OutputStream output;

    public SocketAsync(Context context, String host, int port, int timeout, AsyncResponse asyncResponse) {
		this.context = context;
		this.host = host;
		this.port = port;
        this.timeout = timeout;
		this.asyncResponse = asyncResponse;
    }
	
	@Override
	protected String doInBackground(Void... voids) {
		try {		    
			if(this.host == null) return this.context.getString(R.string.invalid_host);
			if(this.port <= 0) return this.context.getString(R.string.invalid_port);
			// A negative timeout falls back to 5000 ms. Zero is kept, and Socket.connect treats
			// zero as waiting with no limit.
			if(this.timeout < 0) this.timeout = 5000;
			
			this.connection = new Socket();
			this.connection.connect(new InetSocketAddress(this.host, this.port), this.timeout);

			// verifica erro de conexao
			if(!this.connection.isConnected()) return context.getString(R.string.socket_connection_failed);
		
			// conexao efetuada
			this.input = this.connection.getInputStream();
            this.output = this.connection.getOutputStream();
            // This callback runs on the background thread, not the UI thread.
            this.asyncResponse.connected(this.connection);

            // aguarda dados
            byte[] received = null;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int count = this.input.read(chunk, 0, 4096);
            
            while(count != -1) {
                try {
                    // define o tamanho do array de destino
                    received = new byte[count];

                    // copia dados lidos
                    System.arraycopy(chunk, 0, received, 0, count);

                    // insere no buffer
                    buffer.write(received);

                    // verifica se é o final de uma linha (LF)
                    if (received[count -1] == 0x0A) {
                        publishProgress(buffer.toByteArray());
                        buffer.reset();
                    }

                    // aguarda mais dados
                    count = this.input.read(chunk, 0, 4096);
                } catch (SocketException ex) {
                    // A SocketException, such as close() being called from another thread, ends
                    // reading as if the stream had ended. Buffered bytes are still published.
                    break;
                }
            }

			// dados restantes
			if(buffer.size() > 0) publishProgress(buffer.toByteArray());
			
			buffer.close();
		} catch(Exception ex) {
			// A close() while it waits for the first data ends reading as in the loop above.
			if(ex instanceof SocketException && this.connection.isConnected() && this.connection.isClosed()) return null;
			// Reported once, in onPostExecute, as a new Exception built from this text.
			return ex.toString();
		}
		
		// Null means success, so onPostExecute reports nothing.
		return null;
	}
	
	@Override
	protected void onProgressUpdate(byte[]... data) {
		try {
		    this.asyncResponse.dataReceived(data[0]);
		} catch (Exception ex) {
		    this.asyncResponse.error(ex);
        }
	}
	
	@Override
    protected void onPostExecute(String message) {
		if(message != null) this.asyncResponse.error(new Exception(message));

		this.close();
	}

	public void close() {
		try {
			// Skips cleanup and the closed callback when the socket never connected or is closed.
			if(connection == null || !connection.isConnected() || connection.isClosed()) return;

			this.input.close();
            this.output.close();
			this.connection.close();
			this.asyncResponse.closed();
		} catch (Exception ex) {
		    this.asyncResponse.error(ex);
        }
	}

	public void send(byte[] data) {
		try {
			// Write failures are passed to error rather than thrown to the caller.
			this.output.write(data);
        } catch (Exception ex) {
            this.asyncResponse.error(ex);
        }
	}
	
	public interface AsyncResponse {
        public void connected(Socket connection);
		public void dataReceived(byte[] data);
		public void closed();
		public void error(Exception ex);
	}
}
