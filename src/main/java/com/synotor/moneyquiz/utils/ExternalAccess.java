/*
 * Sends form-encoded POST requests to the quiz server and returns decrypted JSON replies or
 * downloaded files. Every request except the session request first gets a fresh session through
 * getNewSession, which posts to the session node with an empty form. The request JSON then gets
 * that session's timestamp and token, is encrypted with the token, and is Base64-encoded into the
 * form. getInputStream hands back a ConnectionObject holding the client, entity, stream and
 * session; makePost or downloadFile read it and then release it with safeClose.
 */
package com.synotor.moneyquiz.utils;

import android.os.AsyncTask;
import android.util.Base64;

import com.synotor.security.WMSecurityManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ExternalAccess
{
	private final static int SOCKET_OPERATION_TIMEOUT = 120000;

	/**
	 * Request URLs are server + API_VERSION + API_CONTROLLER + node + KEY, so each node must start
	 * with "/" and KEY carries the query string. The server is the system property
	 * "moneyquiz.server", read on every request, or LINK_SERVER when it is not set.
	 */
	private final static String LINK_SERVER = "https://www.quiz-server.example/wm/api/web";
	private final static String API_VERSION = "/v2";
	private final static String API_CONTROLLER = "/money-quizzes";
	private final static String KEY = "?key=YOUR_API_KEY";
	
	public final static String NODE_RANKING = "/ranking";
	public final static String NODE_VERSION = "/version";
	public final static String NODE_USER = "/user";
	public final static String NODE_UPDATE_GENERAL = "/update-general";
	public final static String NODE_UPDATE_DATABASE = "/update-database";
	public final static String NODE_LOGIN = "/login";
	public final static String NODE_PODIUM = "/podium";
	public final static String NODE_SESSION = "/session";
		
	private ExternalAccess()
	{
	}

	/**
	 * Opens a POST to node and returns the live response, or null when offline, when no session
	 * could be made, or on any exception. When data is given it holds two parallel arrays, data[0]
	 * keys and data[1] values, so it needs at least two entries and keys needs at least as many
	 * entries as values. The caller must pass the result to safeClose.
	 */
	private static ConnectionObject getInputStream(String node, String[]... data)
	{
		ConnectionObject connectionObject = new ConnectionObject();
		
		if (TestConnection.test())
		{
			Session session = null;
			// For any node but NODE_SESSION, getNewSession re-enters this method with
			// NODE_SESSION, which skips this branch, so the recursion stops after one level.
			if (!node.equals(NODE_SESSION)) {
				session = getNewSession();
			}
			
			if (!node.equals(NODE_SESSION) && session == null)
			{
				return null;
			}
			
			try
			{
				DefaultHttpClient httpClient = newHttpClientInstance();
				connectionObject.setHttpClient(httpClient);
				
				HttpPost httpPost = new HttpPost(System.getProperty("moneyquiz.server", LINK_SERVER) + API_VERSION + API_CONTROLLER + node + KEY);
				
				JSONStringer jsonString = new JSONStringer();
				jsonString.object();
				JSONObject innerObject = null;
			
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				if (data != null && data.length > 0)
				{
					String[] keys = data[0];
					String[] values = data[1];
									
					for (int i = 0; i < values.length; i++)
					{
						jsonString.key(keys[i]);
						// A value starting with "{" is parsed and written as a nested object, one
						// key at a time, so {"id":5} is sent as an object rather than a quoted
						// string; every other value is written as a string.
						if (values[i].startsWith("{"))
						{
							innerObject = new JSONObject(values[i]);
							jsonString.object();
							Iterator<String> iterator = innerObject.keys();
							while (iterator.hasNext())
							{
								String key = iterator.next();
								jsonString.key(key);
								jsonString.value(innerObject.get(key));
							}
							jsonString.endObject();
						}
						else
						{
							jsonString.value(values[i]);
						}
					}
				}
				
				// The timestamp and token go inside the JSON that is encrypted below, while the id
				// travels as its own Base64 form field.
				if (session != null)
				{
					byte[] idTokenEncode = Base64.encode((session.getId() + "").getBytes(), Base64.DEFAULT);
					
					jsonString
							.key("post_key_timestamp")
							.value(session.getTimestamp()+"")
							.key("post_key_token")
							.value(session.getToken());
					
					nameValuePairs.add(new BasicNameValuePair("post_key_id_token", new String(idTokenEncode)));
				}
				
				jsonString.endObject();
				
				// Without a session, as for NODE_SESSION, the form has no fields at all and the
				// built JSON is not sent.
				if (session != null)
				{
					byte[] dataEncode = Base64.encode(WMSecurityManager.encryptStringWithAuth(jsonString.toString(), session.getToken()).getBytes(), Base64.DEFAULT);
					
					nameValuePairs.add(new BasicNameValuePair("post_key_data", new String(dataEncode)));
				}
				
				UrlEncodedFormEntity form = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
				
				httpPost.setEntity(form);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity entity = httpResponse.getEntity();
				connectionObject.setHttpEntity(entity);
				
				// The stream is left open for the caller to read; closing the client here would
				// cut it off.
				InputStream response = entity.getContent();
				connectionObject.setInputStream(response);
				connectionObject.setSession(session);
				return connectionObject;		
			}
			catch (Exception e)
			{
				e.printStackTrace();
				safeClose(connectionObject);
				return null;
			}
		}
		else
		{
			return null;
		}	
	}
	
	/**
	 * Reads the whole reply as UTF-8, parses it as JSON, Base64-decodes its "Data" string and
	 * decrypts that with token. Returns null if any of these steps throws.
	 */
	private static String getStringFromInputStream(InputStream is, String token)
	{
		try
		{
			String line;  
			StringBuilder builder = new StringBuilder();  
			BufferedReader reader = new BufferedReader(new InputStreamReader(is,"utf-8"),8);  
		    
			while ((line = reader.readLine())!=null)  
			{
			    builder.append(line).append("\n");  
			}
			is.close();
			
			JSONObject json = new JSONObject(builder.toString());
			return WMSecurityManager.decryptStringWithAuth(new String(Base64.decode(json.getString("Data").getBytes(),Base64.DEFAULT)), token);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns null instead of throwing for a null or malformed string.
	 */
	private static JSONObject jsonFromString(String jsonString)
	{
		try
		{
			return new JSONObject(jsonString);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Tries up to 3 times and stops early on ErrorCode equal to Constants.ERROR_CODE_SUCCESS; a
	 * failed connection or unreadable reply just uses up an attempt. json keeps the result of the
	 * last attempt that connected, and a null result there gives null. Without "Session" id,
	 * Timestamp and Token in that reply, the method also returns null.
	 */
	private static Session getNewSession()
	{
		int sessionAttempts = 3;
		
		JSONObject json = null;
		ConnectionObject connectionObject = null;
		
		while (sessionAttempts > 0) 
		{
			connectionObject = getInputStream(NODE_SESSION);

			sessionAttempts--;
			
			if (connectionObject == null)
			{
				continue;
			}
			
			json = jsonFromString(getStringFromInputStream(connectionObject.getInputStream(), null));
			
			if (json == null)
			{
				continue;
			}
			
			try {
				if (json.has("ErrorCode") && json.getInt("ErrorCode") == Constants.ERROR_CODE_SUCCESS)
				{
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		try
		{
			safeClose(connectionObject);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}	

		if (json == null)
		{
			return null;
		}
		
		long id;
		long timestamp;
		String token;
		
		try
		{
			id = json.getJSONObject("Session").getLong("id");
			timestamp = json.getJSONObject("Session").getLong("Timestamp");
			token = json.getJSONObject("Session").getString("Token");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		return new Session(id, timestamp, token);	
	}

	/**
	 * Returns an empty JSONObject when offline or when no connection was opened, but null when the
	 * reply can't be read, decrypted or parsed, so callers must handle both cases.
	 */
	public static JSONObject makePost(String node, String[]... data)
	{
		if(TestConnection.test())
		{
			ConnectionObject connectionObject = null;
			
			connectionObject = getInputStream(node, data);
			
			if (connectionObject == null)
			{
				return new JSONObject();
			}
			
			// The reply is decrypted with the token of the session made for this same request.
			JSONObject result = jsonFromString(getStringFromInputStream(connectionObject.getInputStream(), connectionObject.getSession().getToken()));
			
			try
			{
				safeClose(connectionObject);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}			
			
			return result;
		}
		else
		{
			return new JSONObject();
		}
	}
	
	/**
	 * Copies the raw, undecrypted reply body into file and returns true only when the whole body
	 * was copied. Bytes go first to file + "_temp", and file is replaced only after the stream
	 * ends, so a failed or cancelled download leaves any earlier file in place.
	 */
	public static boolean downloadFile(String node, File file, AsyncTask<String, Void, Boolean> asyncTask, String[]... data)
	{
		boolean success = false;
		ConnectionObject connectionObject = null;
		
		if (TestConnection.test())
		{
			connectionObject = getInputStream(node, data);
			
			if (connectionObject == null)
			{
				return false;
			}
			
			InputStream inputStream = connectionObject.getInputStream();
			
			if (inputStream == null)
			{
				return false;
			}
			
			OutputStream outputStream = null;
			
			try
			{
				File tempFile = new File(file.getAbsolutePath() + "_temp");
				
				outputStream = new FileOutputStream(tempFile);
				int bytesRead = -1;
	            byte[] buffer = new byte[4096];
	            
	            while ((bytesRead = inputStream.read(buffer)) != -1) 
	            {
	            	// Cancellation is checked after each 4096-byte read, and a cancelled copy
	            	// returns false.
	            	if (asyncTask.isCancelled())
	            	{
	            		inputStream.close();
	            		outputStream.close();
	            		return false;
	            	}
	            	
	                outputStream.write(buffer, 0, bytesRead);
	            }
	            inputStream.close();
				
				file.delete();
				
				tempFile.renameTo(file);
				
				success = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (outputStream != null)
				{
					try
					{
						outputStream.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		try
		{
			safeClose(connectionObject);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
		
		return success;
	}	
	
	/**
	 * Builds a standalone HTTP/1.1 client with 120000 ms (two minute) connect and read timeouts,
	 * an 8192-byte socket buffer, and its own thread-safe connection manager for http on port 80
	 * and https on port 443. Each request gets a new client, which safeClose later shuts down.
	 */
	public static DefaultHttpClient newHttpClientInstance()
	{
		HttpParams params = new BasicHttpParams();
		
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
		HttpProtocolParams.setUseExpectContinue(params, true);
	
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		
		// Register standard protocols.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory(), 443));
		final ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
		
		return new DefaultHttpClient(manager, params);
	}
	
	/**
	 * Accepts null. Shuts down the connection manager and then consumes the entity; errors from
	 * consuming are only logged.
	 */
	public static void safeClose(ConnectionObject connectionObject)
	{
		if (connectionObject == null)
		{
			return;
		}
		
		if (connectionObject.getHttpClient() != null)
		{
			if (connectionObject.getHttpClient().getConnectionManager() != null)
			{
				connectionObject.getHttpClient().getConnectionManager().shutdown();
			}
		}
		
		if (connectionObject.getHttpEntity() != null)
		{
			try
			{
				connectionObject.getHttpEntity().consumeContent();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Carries what getInputStream opened so the caller can read the stream and then free the
	 * client and entity. The session is kept so makePost can decrypt with the matching token.
	 */
	private static class ConnectionObject
	{
		private HttpClient _httpClient;
		private HttpEntity _httpEntity;
		private InputStream _inputStream;
		private Session _session;
		
		public void setHttpClient(HttpClient httpClient)
		{
			_httpClient = httpClient;
		}
		
		public void setHttpEntity(HttpEntity entity)
		{
			_httpEntity = entity;
		}
		
		public void setInputStream(InputStream inputStream)
		{
			_inputStream = inputStream;
		}
		
		public void setSession(Session session)
		{
			_session = session;
		}
		
		public HttpClient getHttpClient()
		{
			return _httpClient;
		}
		
		public HttpEntity getHttpEntity()
		{
			return _httpEntity;
		}
		
		public InputStream getInputStream()
		{
			return _inputStream;
		}
		
		public Session getSession()
		{
			return _session;
		}
	}
	
	/**
	 * Values from the "Session" object of the session reply. The id is sent Base64-encoded in the
	 * form, the timestamp goes into the encrypted JSON, and the token goes into that JSON and is
	 * also the encryption key.
	 */
	private static class Session
	{
		final long _id;
		final long _timestamp;
		final String _token;
		
		public Session(long id, long timestamp, String token)
		{
			_id = id;
			_timestamp = timestamp;
			_token = token;
		}
		
		public long getId()
		{
			return _id;
		}
		
		public long getTimestamp()
		{
			return _timestamp;
		}
		
		public String getToken()
		{
			return _token;
		}
	}
}
