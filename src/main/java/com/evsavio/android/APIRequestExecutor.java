package com.evsavio.android;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handles queueing and processing a series of API requests in a background thread.
 */
public class APIRequestExecutor {
	
	/**
	 * Both timeouts are in milliseconds: 30 s to open the connection and 60 s of socket inactivity
	 * while reading the response.
	 */
	private static final int API_CONNECTION_TIMEOUT = 30000;
    private static final int API_RESPONSE_TIMEOUT = 60000;
	
	private static final String API_REQUEST_LOG_TAG = "PCAPIRequest";
	private static final String HTTP_REQUEST_LOG_TAG = "PCHTTPRequest";
	
	private final PCSettings settings;
	private final String appId;
	
	/**
	 * A single worker thread means queued tasks run one at a time, in the order they were
	 * submitted.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(1);
	
	APIRequestExecutor(PCSettings settings, String appId) {
		this.settings = settings;
		this.appId = appId;
	}
	
	protected PCSettings getSettings() {
		return settings;
	}

    /**
     * Submits a EvsaVio API request to be processed in a background thread.
     * @param url the the URL the request should be posted to
     * @param params the params to be posted to the URL
     * @param connectionErrorHandler handles errors during the connection phase; may be null
     * @param jsonResponseHandler handles the response data; may be null
     * @param completionCallback code to be called when request is complete (or fails); may be null
     */
    public void submitAPIRequest(final String url,
    							 final List<NameValuePair> params,
    							 final ErrorHandler connectionErrorHandler,
    							 final JSONResponseHandler jsonResponseHandler,
    							 final Runnable completionCallback) {
        // This task only builds the request. The HTTP call is queued as a second task, so it runs
        // after any tasks that were already waiting.
        submitTask(new Runnable() {
            @Override
            public void run() {
                try {		               	
                    // A new client with these timeouts is made for each request. It is shut down
                    // in submitHTTPRequest's finally block.
                    HttpParams httpParams = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParams, API_CONNECTION_TIMEOUT);
                    HttpConnectionParams.setSoTimeout(httpParams, API_RESPONSE_TIMEOUT);

                    if (getSettings().isDebugEnabled()) {
                        Log.d(API_REQUEST_LOG_TAG, "Constructing request for URL [" + url + "]");
                        Log.d(API_REQUEST_LOG_TAG, "URL Params: " + (params == null ? "" : TextUtils.join(", ", params)));
                    }

                    HttpClient client = new DefaultHttpClient(httpParams);
                    HttpPost apiRequest = new HttpPost(url);

                    apiRequest.setHeader("Accept", "application/json");
                    // The Authorization header carries only the Base64Coder encoding of appId.
                    apiRequest.setHeader("Authorization", "Basic " + Base64Coder.encodeString(appId));
                    if (params != null) {
                    	apiRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    }
                    
                    APIHTTPResponseHandler httpResponseHandler =
                    		new APIHTTPResponseHandler(url, jsonResponseHandler, getSettings().isDebugEnabled());

                    submitHTTPRequest(client, apiRequest, connectionErrorHandler, httpResponseHandler, completionCallback);
                } catch (Throwable e) {
                	// The callback runs here only when setup fails. Once submitHTTPRequest is
                	// reached, that task's finally block runs it instead, so it runs once either
                	// way.
                	Log.e(API_REQUEST_LOG_TAG, "Error requesting URL [" + url + "]", e);
                    if (completionCallback != null) {
	                	completionCallback.run();
	                }
                }
            }
        });
    }
    
    /**
     * Submits an arbitrary HTTP request to be executed in a background thread.
     * @param client the HttpClient that should be used to make the request
     * @param request the http request to be made
     * @param connectionErrorHandler called if an error is encountered during connection
     * @param responseHandler called to handle the response from the server
     * @param completionCallback called with the request is complete (or fails); may be null
     */
    protected void submitHTTPRequest(final HttpClient client, 
    		                         final HttpUriRequest request,
    		                         final ErrorHandler connectionErrorHandler, 
    		                         final HTTPResponseHandler responseHandler, 
    		                         final Runnable completionCallback) {
    	
    	submitTask(new Runnable() {
   		    public void run() {
   		    	try {
   		    		// The URL is read before the inner try so that the catch below can log it.
   		    		String url = request.getURI().toString();
					try {
						if (getSettings().isDebugEnabled()) {
							Log.d(HTTP_REQUEST_LOG_TAG, "Making a request to: " + request.getURI().toString());
						}
						
						HttpResponse response;
						try {
							// Connection failures are routed to connectionErrorHandler. The return
							// still passes through the finally block, so the client is shut down
							// and the callback runs.
							response = client.execute(request);
						} catch (Exception ex) {
		                	String errorMessage = "Failed to connect to URL [" + url + "]";
		                    Log.i(HTTP_REQUEST_LOG_TAG, errorMessage, ex);
		                    if (connectionErrorHandler != null) {
		                    	connectionErrorHandler.handleError(ex);
		                    }
		                    return;
		                }
		                
		                if (responseHandler != null) {
		    				responseHandler.handleResponse(response);
		                }			    	
		            } catch (Throwable e) {
		                // Errors raised while handling the response are only logged. They never
		                // reach connectionErrorHandler.
		                Log.e(HTTP_REQUEST_LOG_TAG, "Error requesting URL [" + url + "]", e);   
		            }
	            } finally {
	            	// This runs on every path (success, connection failure or handler error), so
	            	// each client is shut down exactly once.
	            	client.getConnectionManager().shutdown();
	            	if (completionCallback != null) {
	                	completionCallback.run();
	                }
	            }
		    }
    	});
    }

    /**
     * Submits a task to be proccessed by the request queue.
     * @param task the task to be executed
     * @return a future tracking the progress of the request
     */
    protected Future<?> submitTask(Runnable task) {
        // Every task runs on the single executor thread.
        return executor.submit(task);
    }
    
    /**
     * A HTTPResponseHandler that reads API response and attempts to package data into a JSON response
     * that may be handled by a JSONResponseHandler.
     */
    protected static class APIHTTPResponseHandler implements HTTPResponseHandler {
    	private final String url;
    	private final JSONResponseHandler jsonResponseHandler;
    	private final boolean debug;

    	protected APIHTTPResponseHandler(String url, JSONResponseHandler jsonResponseHandler, boolean debug) {
    		this.url = url;
    		this.jsonResponseHandler = jsonResponseHandler;
    		this.debug = debug;
    	}

    	public void handleResponse(HttpResponse response) throws IOException {
        	try {
        		JSONObject jsonData = null;
	            // The body is parsed before the status is checked, so that a server "message" can
	            // be added to the failure log.
	            HttpEntity entity = response.getEntity();
	            if (entity == null) {
	                Log.i(API_REQUEST_LOG_TAG, "Server returned empty response for URL [" + url + "]");
	            } else {
	            	try {
	                    InputStream content = entity.getContent();
	                    String responseString = Util.inputStreamToString(content);
	                    JSONTokener jsonParser = new JSONTokener(responseString);
	                    jsonData = new JSONObject(jsonParser);
	                    if (debug) {
	                        Log.d(API_REQUEST_LOG_TAG, "JSON response for URL [" + url + "]: " + jsonData);
	                    }
	            	} catch (JSONException e) {
	                    // When the body is not a JSON object, jsonData stays null and the handler
	                    // is not called, even for a 200. IOExceptions propagate to the caller.
	                    Log.e(API_REQUEST_LOG_TAG, "Server returned invalid JSON for URL [" + url + "]", e);
	            	}
	            }
	            
	            int statusCode = response.getStatusLine().getStatusCode();
	            if (statusCode != HttpStatus.SC_OK) {
	            	String logMsg = "REQUEST FOR URL [" + url + "] FAILED WITH STATUS: " + statusCode;
	            	switch(statusCode) {
	            		case HttpStatus.SC_BAD_REQUEST:
	            			logMsg = logMsg + " (MISSING REQUIRED PARAM)";
	            			break;
	            		case HttpStatus.SC_UNAUTHORIZED:
	            			logMsg = logMsg + " (MISSING APP ID)";
	            			break;
	            	}
	            	
	            	// getString can throw JSONException. The outer catch handles it.
	            	if (jsonData != null && jsonData.has("message")) {
	            		logMsg = logMsg + ". SERVER MESSAGE: " + jsonData.getString("message");
	            	}
	            			
	            	Log.i(API_REQUEST_LOG_TAG, logMsg);
	            } else if (jsonData != null && jsonResponseHandler != null) {
                    jsonResponseHandler.handleResponse(jsonData);
	            }
        	} catch (JSONException e) {
                Log.e(API_REQUEST_LOG_TAG, "Unexpected error processing JSON for URL [" + url + "]", e);
        	}
    	}

    	protected String getURL() {
    		return url;
    	}

    	protected JSONResponseHandler getJSONResponseHandler() {
    		return jsonResponseHandler;
    	}

    	protected boolean getDebug() {
    		return debug;
    	}
    }
}
