/*
 * Callable run on the REST executor that drives a TlsTransport until its request is sent, then
 * wraps the HTTPS connection's reply in an HttpResponse. Each IOException path returns an empty
 * HttpResponse instead of throwing. setPlayerMode writes the shared player mode only on change.
 */
package app.engine;

import app.tls.TlsTransport;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

public final class RequestTask implements Callable{
	public static boolean initialized;
	public final TlsTransport request;
	public RequestTask(TlsTransport request){
		this.request=request;
	}
	@Override
	public final Object call(){
		HttpURLConnection connection;
		try{
			// sendRequest is polled until it returns false, with Job.sleep(10) between polls.
			while(request.sendRequest()){
				Job.sleep(10L);
			}
		}
		catch(IOException e){
			e.getMessage();
			return new HttpResponse();
		}
		connection=(HttpsURLConnection)request.transport;
		try{
			// getResponseCode returns -1 when no valid HTTP status can be read; that, or an
			// unencrypted request, yields an empty response.
			if(!request.encrypted||connection.getResponseCode()==-1){
				connection.disconnect();
				return new HttpResponse();
			}
		}
		catch(IOException e){
			connection.disconnect();
			e.getMessage();
			return new HttpResponse();
		}
		try{
			// The connection is closed in the finally block whether or not building the response
			// succeeds.
			HttpResponse response=new HttpResponse(connection);
			return response;
		}
		catch(IOException e){
			e.getMessage();
			return new HttpResponse();
		}
		finally{
			connection.disconnect();
		}
	}
	public static void setPlayerMode(int i){
	    if (i!=GameState.playerMode){
	      GameState.playerMode=i;
	    }
	  }
	public static FileLoader sharedState;
}
