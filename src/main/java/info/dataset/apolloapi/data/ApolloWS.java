package info.dataset.apolloapi.data;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.commonlib.cl_AsyncTask;
import info.dataset.commonlib.cl_Debug;
import info.dataset.commonlib.cl_Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApolloWS
{
	public static String AppName = null;
	public static int AppVersionCode = 0;

	public static String debugWebServiceUrl = null;
	public static String debugUserName = null;
	public static String debugPassword = null;
	public static boolean useLegacyWebservice = false;
	public static boolean debugUseDatasetLegacyDeviceID = false;
	public static boolean debugExecuteStatementsToLog = false;

	private int mRetryCount = 1;
	private int mConnectionTimeout = 10*1000; // 10 Segundi
	private int mReadTimeout = 60*1000;       // 60 Segundi
	/**
	 * This is volatile so abort() from another thread is seen by the read loops.
	 */
	private volatile boolean mCanceled = false;

	private ApolloWSStatistics mStats = new ApolloWSStatistics();
	/**
	 * Both values are captured once per instance. Changing debugUseDatasetLegacyDeviceID later
	 * does not affect existing objects.
	 */
	private String mDeviceID = getDeviceID();
	private String mDeviceName = getDeviceName();


	/* Get the device ID */
	public static String getDeviceID()
	{
		String Result;

		if (!debugUseDatasetLegacyDeviceID)
		{
			try
			{
				Result = android.os.Build.SERIAL;
				// Android reports "unknown" when the serial is unavailable. That case and an empty
				// serial both fall back to one shared placeholder ID.
				if (cl_Utils.isEmpty(Result) || Objects.equals(Result,"unknown"))
				{
					Result = "*NO-DEVICE-ID*";
				}
			}
			catch (Exception e)
			{
				cl_Debug.logCat(e);
				Result = "*NO-DEVICE-ID*";
			}
			return Result;
		}
		else
			return "DATASET_LEGACY";
	}

	/* Get the device Name */
	public static String getDeviceName()
	{
		String Result = null;
		try
		{
			// This gives for example "SAMSUNG - SM-T500" after upper-casing.
			Result = Build.MANUFACTURER + " - " + Build.MODEL;
			if (Result != null) Result = Result.toUpperCase();
		}
		catch (Exception e)
		{
			cl_Debug.logCat(e) ;
		}
		return Result;
	}




	/* Create the Params ContentValues Object with the standard authentication values */
	private ContentValues createStandardParams()
	{
		ContentValues Result = new ContentValues();

		Result.put("deviceid",mDeviceID);
		Result.put("username",getUserName());
		Result.put("password",getPassword());
		Result.put("connectionname",getConnectionName());
		Result.put("appname",AppName);
		Result.put("appversion",AppVersionCode);

		return Result;
	}



	/*
		Web Service general utility functions...
		----------------------------------------

	 */

	public static String getWebserviceUrl()
	{
		String Result = debugWebServiceUrl;
		if (Result==null)
		{
			// Leggo le preferenze di configurazione salvate...
			Result = ApolloConfiguration.getWSAddress().trim();
		}

		// Adatto url di ws...
		if (!Result.toLowerCase().startsWith("http://") && !Result.toLowerCase().startsWith("https://")) Result = "http://" + Result;
		if (!Result.endsWith("/")) Result+="/";

		return(Result);
	}


	public int getRetryCount()
	{
		return mRetryCount;
	}

	public void setRetryCount(int retryCount)
	{
		this.mRetryCount = retryCount;
	}


	public int getConnectionTimeout()
	{
		return mConnectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.mConnectionTimeout = connectionTimeout;
	}


	public int getReadTimeout()
	{
		return mReadTimeout;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.mReadTimeout = readTimeout;
	}


	/*
		Get Connection information
		functions...
		-----------------------------------

	 */

	public static String getUserName()
	{
		// A non-null debug value overrides the saved setting. Either one is trimmed.
		String Result = debugUserName;

		if (Result==null)
		{
			// Legge le preferences delle Impostazioni...
			Result = ApolloConfiguration.getWSUserName();
		}

		if (Result!=null) Result = Result.trim();
		return Result;
	}

	public static String getPassword()
	{
		String Result = debugPassword;

		if (Result==null)
		{
			// Legge le preferences delle Impostazioni...
			Result = ApolloConfiguration.getWSPassword();
		}

		if (Result!=null) Result = Result.trim();
		return Result;
	}


	public static String getConnectionName()
	{
		String Result = ApolloConfiguration.getWSConnectionName();

		if (Result!=null) Result = Result.trim();
		return Result;
	}


	public void abort()
	{
		mCanceled = true;
	}



	/***************************************************************
	 *
	 * Metodo per la chiamata dei Web-Service...
	 *
	 * @param serviceUrl nome del service url in webserviceurl + serviceurl
	 * @param serviceParams Generic Parameters in Object format
	 * @return result string
	 *
	 ***************************************************************/
	private String callWS(String serviceUrl, ContentValues serviceParams)
	{
		int TryLeft = mRetryCount;

		// A new statistics object per call means RequestAttempts counts every try of this call,
		// while time and size are reset per attempt.
		mStats = new ApolloWSStatistics();
		// abort() only takes effect during a call, because every call clears the flag here. An
		// abort issued before the call starts is lost.
		mCanceled = false;


		String Result = "";
		// A retry count of 0 makes no attempt and returns "" with a fresh statistics object. A
		// negative count takes about four billion failures to reach zero, so in practice it
		// retries until success or abort.
		while (TryLeft != 0 && !mCanceled)
		{
			HttpURLConnection urlConnection = null;
			try
			{
				// The first attempt starts with TryLeft equal to mRetryCount, so only retries
				// wait. An interrupted sleep throws into the catch below and counts as a failed
				// attempt.
				if (TryLeft != mRetryCount)
				{
					Thread.sleep(200);  // Ritardo di 200ms tra chiamate...
				}

				// Informazioni sul nuovo tentativo di connessione
				Result = "";
				mStats.resetTime();
				mStats.ResponseSize = 0;
				mStats.RequestAttempts++;

				// Compose WebService Url
				//
				URL url = new URL(
						getWebserviceUrl() + serviceUrl
				);

				Date startTime, endTime;
				StringBuilder responseData = new StringBuilder();

				// Retry mechanism informations
				startTime = new Date();

				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(mConnectionTimeout);
				urlConnection.setReadTimeout(mReadTimeout);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);


				// Add the Generic Parameters
				//
				boolean firstParam = true;
				OutputStream oStream = urlConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(oStream,"UTF-8"));

				String requestParams = "";
				for (String pName : serviceParams.keySet())
				{
					if (firstParam)
					{
						firstParam = false;
					}
					else
					{
						requestParams+="&";
					}
					// Values are URL-encoded as UTF-8 form data, but parameter names are written
					// as they are.
					requestParams+=pName + "="+ URLEncoder.encode(serviceParams.getAsString(pName),"UTF-8");
				}

				// The body must be fully written and closed before getResponseCode, which is what
				// sends the request.
				writer.write(requestParams);
				writer.flush();
				writer.close();
				oStream.close();

				// Retry mechanism informations
				endTime = new Date();
				// RequestTime covers connect plus sending the body. startTime is moved forward so
				// ResponseTime covers only the wait and the read.
				mStats.RequestTime = endTime.getTime() - startTime.getTime();
				startTime = endTime;

				int responseCode = urlConnection.getResponseCode();
				InputStream in;
				if (responseCode==HttpURLConnection.HTTP_OK)
				{
					in = new BufferedInputStream(urlConnection.getInputStream());
				}
				else
				{
					in = new BufferedInputStream(urlConnection.getErrorStream());
				}

				BufferedReader reader = new BufferedReader(new InputStreamReader(in));

				String responseLine;
				// Checking mCanceled before each readLine lets abort stop a long response. The
				// partial Result is then returned with status Canceled.
				while ((!mCanceled) && (responseLine = reader.readLine()) != null)
				{
					// This counts characters, not bytes, and readLine drops the line breaks. Lines
					// are also joined without separators: "ab\ncd" becomes "abcd" with
					// ResponseSize 4.
					mStats.ResponseSize += responseLine.length();
					responseData.append(responseLine);
				}

				Result = responseData.toString();

				// Retry mechanism informations
				endTime = new Date();
				mStats.ResponseTime = endTime.getTime() - startTime.getTime();

				// Nel caso l'errore sia di tipo 4xx o 5xx (Error), lancia una eccezione...
				if (responseCode != HttpURLConnection.HTTP_OK)
				{
					throw new RuntimeException("HTTP Error " + responseCode);
				}

				// Nel caso sia in risposta dal Web services un errore, lancia una eccezione...
				if ( (!cl_Utils.isEmpty(Result))
					&&
					(Result.startsWith("ApolloWsError ") || Result.startsWith("\"ApolloWsError "))
				   )
				{
					throw new RuntimeException(Result);
				}


				// Chiamata riuscita, nessun altro tentativo...
				//
				TryLeft = 0;
				mStats.setStatus(ServiceStatus.Success);
			}
			catch (Exception e)
			{
				cl_Debug.logCat(e);

				mStats.setStatus(ServiceStatus.Error);

				// Thread.sleep generates Message : sleep interrupted

				// Se nel catch di recupero errori
				// si sono verificati dei problemi
				// pulisci prima Result e poi
				// leggi il messaggio di errore!
				mStats.setStatusText(e.getMessage());
				// The status text starts as the exception message and is replaced by the server
				// body whenever one was read. This is why a non-200 response reads the error
				// stream and throws only after Result is filled.
				if (!cl_Utils.isEmpty(Result))
				{
					// Leggi la risposta dal Server...
					if (Result.startsWith("ApolloWsError "))
					{
						Result = Result.substring("ApolloWsError ".length());
						mStats.setStatus(ServiceStatus.ErrorInWebService);
					}
					if (Result.startsWith("\"ApolloWsError "))
					{
						Result = Result.substring("\"ApolloWsError ".length());
						mStats.setStatus(ServiceStatus.ErrorInWebService);
					}
					// The "\\r\\n" here is a literal backslash-r-backslash-n as it appears in
					// escaped text, not a real line break. For `GENERIC_ERROR\r\nDisk full\r\nat
					// ...` only "Disk full" is kept. This runs after any ApolloWsError prefix has
					// been removed, so a combined prefix is also reduced.
					if (Result.startsWith("GENERIC_ERROR\\r\\n"))
					{
						Result = Result.substring("GENERIC_ERROR\\r\\n".length());
						if (Result.indexOf("\\r\\n")>=0)
						{
							Result = Result.substring(0,Result.indexOf("\\r\\n"));
						}
					}
					mStats.setStatusText(Result);
				}

				// Only failures decrement. Success ends the loop by setting TryLeft to 0.
				TryLeft--;
			}
			finally
			{
				// Ogni tentativo chiude la sua connessione...
				if (urlConnection != null) urlConnection.disconnect();
			}
		}

		// Cancel overrides whatever the last attempt set, including Success. The caller must not
		// trust Result when the status is Canceled.
		if (mCanceled)
		{
			mStats.setStatus(ServiceStatus.Canceled);
		}

		return Result;
	}


	/***************************************************************
	 *
	 * @return true if ping is ok...
	 **************************************************************/
	public boolean ping()
	{
		getDeviceStatus();
		// This relies on getDeviceStatus leaving its call's statistics in mStats.
		return(mStats.getStatus() == ServiceStatus.Success);
	}

	/*
		Infos on Device...
		------------------------------------------------------------------------
	 */


	/***************************************************************
	 *
	 * Get Handheld Device Status
	 *
	 * @return Device Status...
	 *
	 **************************************************************/

	public DeviceStatus getDeviceStatus()
	{
		DeviceStatus Result = DeviceStatus.Unknown;

		// Connection infos
		//
		ContentValues params = new ContentValues();
		params.put("deviceid",mDeviceID);
		params.put("username",getUserName());
		params.put("appname",AppName);
		params.put("appversion",AppVersionCode);
		params.put("devicename",mDeviceName);
		params.put("connectionname",getConnectionName());

		// Invoca il web service!
		String response;
		if (!ApolloWS.useLegacyWebservice)
		{
			// The device check sends the device name but no password, unlike the standard
			// parameters.
			response = callWS("Api/GetDeviceStatus", params);
		}
		else
		{
			response = callWS("JSON/GetDeviceStatus.aspx", params);
		}
		// Any reply other than "1" to "5" leaves Unknown even when the call itself succeeded.
		if (mStats.getStatus() == ServiceStatus.Success)
		{
			// Risposta dal WS
			if (Objects.equals(response,"1")) Result = DeviceStatus.Disabled;
			if (Objects.equals(response,"2")) Result = DeviceStatus.Enabled;
			if (Objects.equals(response,"3")) Result = DeviceStatus.AppNotFound;
			if (Objects.equals(response,"4")) Result = DeviceStatus.AppDisabled;
			if (Objects.equals(response,"5")) Result = DeviceStatus.AppOutOfDate;
		}

		return Result;
	}


	/***************************************************************
	 *
	 * Get Connection names for Handheld Device Status
	 *
	 * @return List of connection names
	 *
	 **************************************************************/

	public ArrayList<String> getApolloConnections()
	{

		ArrayList<String> Result = new ArrayList<>();

		// Connection infos
		//
		ContentValues params = new ContentValues();
		params.put("deviceid",mDeviceID);

		// Invoca il web service!
		String response = callWS("Api/GetConnections", params);

		if (mStats.getStatus() == ServiceStatus.Success)
		{
			try
			{
				JSONArray c = new JSONArray(response);

				for (int i = 0; i < c.length(); i++)
				{
					Result.add( c.getString(i) );
				}

			}
			catch (JSONException e)
			{
				cl_Debug.logCat(e);
			}

		}

		return Result;
	}



	/*
		Infos on User...
		------------------------------------------------------------------------
	 */


	public enum UserStatus
	{
		Unknown,
		Valid,
		Invalid
	}

	/***************************************************************
	 *
	 * Get User Status for current authentication in Web Service
	 *
	 * @return User Status...
	 *
	 **************************************************************/

	public UserStatus getUserStatus()
	{
		UserStatus Result = UserStatus.Unknown;

		// User Authenticazion infos
		//
		ContentValues params = createStandardParams();

		// Invoca il web service!
		String response;
		if (!ApolloWS.useLegacyWebservice)
		{
			response = callWS("Api/GetUserStatus", params);
		}
		else
		{
			response = callWS("JSON/GetUserStatus.aspx", params);
		}
		if (mStats.getStatus() == ServiceStatus.Success)
		{
			// Risposta dal WS
			if (Objects.equals(response,"1")) Result = UserStatus.Invalid;
			if (Objects.equals(response,"2")) Result = UserStatus.Valid;
		}

		return Result;
	}




	/*
		Generazione dei Generatori
		-------------------------------------------------------------------------------------------
	 */



	/***************************************************************
	 *
	 * Generate a generator on Firebird Database
	 *
	 * @return ID generated
	 *
	 **************************************************************/

	public long genID(String generatorName)
	{
		// The result is 0 whenever the call fails or returns no row.
		long Result = 0;

		// On failure executeQuery returns null. try-with-resources skips close for a null
		// resource, so the null check below is enough.
		try (ApolloWSCursor c = executeQuery("SELECT GEN_ID("+generatorName+",1) AS ID FROM RDB$DATABASE"))
		{
			// Recupero ID...
			if (this.getStatistics().getStatus() == ApolloWS.ServiceStatus.Success)
			{
				if ((c != null) && c.moveToNext())
				{
					Result = c.getLong(c.getColumnIndexOrThrow("ID"));
				}
			}
		}

		return Result;
	}


	/*
		Executing Queries &  DML Statements...
		-------------------------------------------------------------------------------------------
	 */


	/***************************************************************
	 *
	 * Metodo per l'esecuzione delle query di selezione
	 * paginando il flusso di dati...
	 *
	 * @param sqlQuery SQL Query to execute
	 * @param startRow first row to get in the query
	 * @param endRow last row to get in the query
	 * @return SQL Query Cursor for fetch data...
	 *
	 **************************************************************/

	public ApolloWSCursor executeQuery(String sqlQuery, int startRow, int endRow)
	{
		ApolloWSCursor Result;

		// Adatta la query in modo da usare la paginazione automatica
		Result = executeQuery(sqlQuery + " ROWS " + startRow + " TO " + endRow);

		if ((Result != null) && (this.getStatistics().getStatus() == ServiceStatus.Success))
		{
			// Set the information for pagination
			Result.startRow = startRow;
			Result.endRow = endRow;
			// Firebird ROWS m TO n is inclusive, so a full page signals more data. For ROWS 1 TO
			// 50, 50 rows gives true. When exactly 50 rows exist, the next page comes back empty.
			Result.hasMoreData = (Result.getCount()>0) && (Result.getCount() == endRow - startRow + 1);
		}

		return Result;
	}



	/***************************************************************
	 *
	 * Metodo per l'esecuzione delle query
	 *
	 * @param sqlQuery The query to execute
	 * @return Cursor with SQL Results...
	 *
	 **************************************************************/

	public ApolloWSCursor executeQuery(String sqlQuery)
	{
		String wsResult;
		ApolloWSCursor Result = null;

		// User Authenticazion infos
		//
		ContentValues params = createStandardParams();
		params.put("SQL",sqlQuery);

		if (!useLegacyWebservice)
		{
			// [ApolloAPI]
			// Invoca il web service ed
			// Esegui direttamente la query!
			wsResult = callWS("Api/ExecuteQuery", params);
		}
		else
		{
			// Invoca il web service ed
			// Esegui direttamente la query!
			wsResult = callWS("JSON/ExecuteQueryEx.aspx", params);
		}
		if (mStats.getStatus() == ServiceStatus.Success)
		{
			try
			{
				// Decodifica l'oggetto JSON e
				// lo carica nell'oggetto cursore...
				Date startTime = new Date();

				Result = new ApolloWSCursor( new JSONObject(wsResult));

				Date endTime = new Date();
				mStats.ParseTime = endTime.getTime() - startTime.getTime();
			}
			catch (JSONException e)
			{
				cl_Debug.logCat(e);
				mStats.setStatus(ServiceStatus.Error);
				mStats.setStatusText(e.getMessage());
			}
		}

		return(Result);
	}


	/***************************************************************
	 *
	 * Asyncronous Query Execution
	 *
	 * @param sqlQuery The query to execute
	 * @param handler Runnable object to call passing the result
	 *
	 **************************************************************/

	public void executeQueryAsync(String sqlQuery, ApolloWSRunnable handler)
	{
		// Task asyncronous execution
		// --------------------------
		// [ApolloAPI]
		// This is the local implementation of the Task for asyncronous execution
		ExecAsyncTaskTask Task = new ExecAsyncTaskTask();

		// [ApolloAPI]
		// Set the Apollo Web Service object
		Task.WS = this;

		// [ApolloAPI]
		// Set sql query
		Task.sqlQuery = sqlQuery;

		// [ApolloAPI]
		// Set the runnable handler object
		Task.resultHandler = handler;

		// [ApolloAPI]
		// Launch the Task! (No params are required)
		Task.executeOnExecutor(cl_AsyncTask.LARGE_THREAD_POOL_EXECUTOR,"");

	}


	/***************************************************************
	 *
	 * Metodo per l'esecuzione delle query
	 *
	 * @param functionName the function name to execute
	 *
	 * @param functionParams Function params
	 *
	 * @return Cursor with SQL Results...
	 *
	 **************************************************************/

	public ApolloWSCursor executeFunction(String functionName, ArrayList<Object> functionParams)
	{
		String wsResult;
		ApolloWSCursor Result = null;

		// User Authenticazion infos
		//
		ContentValues params = createStandardParams();
		params.put("FUNCTIONNAME",functionName);

		String P;
		Object v;
		String dFunction = functionName + "(" ;
		for (int i=0;i<functionParams.size();i++)
		{
			v = functionParams.get(i);
			// A null argument is sent as the literal NULL. Others go through QuotedStrNull on
			// their String.valueOf text. The indexed key names carry the argument order.
			P = "NULL";
			if (v!=null) P = cl_Utils.QuotedStrNull(String.valueOf(v));
			params.put("functionParams[" + i + "]",P);

			if (i > 0) dFunction += ", ";
			// dFunction is only used for the debug log and shows the raw values, not the quoted
			// ones.
			dFunction += functionParams.get(i);
		}
		dFunction += ")";

		if (!debugExecuteStatementsToLog)
		{
			if (!useLegacyWebservice)
			{
				// Invoca il web service ed
				// Esegui direttamente la query!
				wsResult = callWS("Api/ExecuteFunction", params);

			}
			else
			{
				// Invoca il web service ed
				// Esegui direttamente la query!
				wsResult = callWS("JSON/ExecuteFunction.aspx", params);
			}

			if (mStats.getStatus() == ServiceStatus.Success)
			{
				try
				{
					// Decodifica l'oggetto JSON e
					// lo carica nell'oggetto cursore...
					Date startTime = new Date();

					Result = new ApolloWSCursor( new JSONObject(wsResult));

					Date endTime = new Date();
					mStats.ParseTime = endTime.getTime() - startTime.getTime();
				}
				catch (JSONException e)
				{
					cl_Debug.logCat(e);
					mStats.setStatus(ServiceStatus.Error);
					mStats.setStatusText(e.getMessage());
				}
			}
		}
		else
		{
			// In debug mode nothing is sent and the status is forced to Success, so callers
			// receive a null cursor alongside Success.
			mStats = new ApolloWSStatistics();
			mStats.setStatus(ServiceStatus.Success);
			cl_Debug.logCat("(DebugMode)" + dFunction);
		}

		return(Result);
	}


	/***************************************************************
	 *
	 * Metodo per l'esecuzione dello statement
	 *
	 * @param statement statement to execute
	 *
	 **************************************************************/

	public void executeStatement(String statement)
	{
		ArrayList<String> statements = new ArrayList<>();
		statements.add(statement);

		executeStatements(statements);
	}

	/***************************************************************
	 *
	 * Metodo per l'esecuzione dei vari statement
	 *
	 * @param statements statements to execute
	 *
	 **************************************************************/

	public void executeStatements(ArrayList<String> statements)
	{

		String wsResult;

		// User Authenticazion infos
		//
		ContentValues params = createStandardParams();

		String dStatements = "";
		// An empty list still performs the call, with only the authentication parameters.
		for (int i=0;i<statements.size();i++)
		{
			params.put("Statements[" + i + "]",statements.get(i));
			dStatements+="\n[" + (i+1) + "/" + statements.size() + "] " + statements.get(i).replace("\n", " ") + ";" ;
		}

		if (!debugExecuteStatementsToLog)
		{
			if (!useLegacyWebservice)
			{
				// [ApolloAPI]
				// Invoca il web service ed
				// Esegui direttamente la query!
				wsResult = callWS("Api/ExecuteStatements", params);
			}
			else
			{
				// Invoca il web service ed
				// Esegui direttamente la query!
				wsResult = callWS("JSON/ExecuteStatementsEx.aspx", params);
			}
			if (mStats.getStatus() == ServiceStatus.Success)
			{
				try
				{
					// The server must answer exactly "true". Any other body, including an empty
					// one, becomes an Error whose text is that body.
					if (!Objects.equals(wsResult, "true"))
					{
						throw new RuntimeException(wsResult);
					}
				}
				catch (Exception e)
				{
					cl_Debug.logCat(e);
					mStats.setStatus(ServiceStatus.Error);
					mStats.setStatusText(e.getMessage());
				}
			}
		}
		else
		{
			// In debug mode the statements are only logged, each prefixed with its position such
			// as "[2/3]" and flattened to one line.
			mStats = new ApolloWSStatistics();
			mStats.setStatus(ServiceStatus.Success);
			cl_Debug.logCat("(DebugMode)" + dStatements);
		}
	}





	/*
		Info on application
		-------------------------------------------------------------------------------------------
	 */

	public ApolloWSAppInfo getAppInfo()
	{
		ApolloWSAppInfo Result = null;
		String wsResult;

		// Creo i parametri...
		ContentValues params = new ContentValues();
		// Only the application name is sent, with no authentication parameters.
		params.put("ApplicationFileName",AppName);

		// Fetch Application from Web Service!
		wsResult = "";
		// A fresh statistics object is made because the legacy path makes no call. In that case
		// Result stays null unless a new statistics object already reports Success.
		mStats = new ApolloWSStatistics();

		// ----------------------
		// [ApolloAPI]
		// Il web service legacy non viene chiamato
		if (!useLegacyWebservice)
		{
			wsResult = callWS("Api/GetAppInfo", params);
		}
		// ----------------------
		if (mStats.getStatus() == ServiceStatus.Success)
		{
			try
			{
				// Decodifica l'oggetto JSON e
				// lo carica nell'oggetto info applicazione...
				Result = new ApolloWSAppInfo(new JSONObject(wsResult));
			}
			catch (JSONException e)
			{
				cl_Debug.logCat(e);
				mStats.setStatus(ServiceStatus.Error);
				mStats.setStatusText(e.getMessage());
			}
		}

		return(Result);
	}





	/*
		Blob Update
		-------------------------------------------------------------------------------------------
	 */


	public void updateBlob(String tableName, String fieldName, String whereClause, byte[] data)
	{
		// User Authenticazion infos
		//
		ContentValues params = createStandardParams();
		params.put("TableName",tableName);
		params.put("FieldName",fieldName);
		params.put("WhereClause",whereClause);
		// With null data the Base64Data key is omitted entirely rather than sent empty.
		if (data!=null)
		{
			params.put("Base64Data",Base64.encodeToString(data,Base64.DEFAULT));
		}

		if (!debugExecuteStatementsToLog)
		{
			if (!useLegacyWebservice)
			{
				// [ApolloAPI]
				// Invoca il web service ed
				// Esegui direttamente la query!
				callWS("Api/UpdateBlobField", params);
			}
			else
			{
				// Invoca il web service ed
				// Esegui direttamente la query!
				callWS("JSON/UpdateBlobField.aspx", params);
			}
		}
		else
		{
			mStats = new ApolloWSStatistics();
			mStats.setStatus(ServiceStatus.Success);

			cl_Debug.logCat("(DebugMode) Table : " + tableName + " - BlobField : " + fieldName + " - Where : " + whereClause + " - Value : " + (data == null ? "null" : "not null")) ;
		}


	}

	/***************************************************************
	 *
	 * Asyncronous  Update Blob Execution
	 *
	 * @param handler Runnable object to call passing the result
	 *
	 **************************************************************/

	public void updateBlobAsync(String tableName, String fieldName, String whereClause, byte[] data, ApolloWSRunnable handler)
	{
		// #region Update Blob Info Content Value

		// User Authenticazion infos
		//
		ContentValues BlobUpdateInfo = createStandardParams();
		BlobUpdateInfo.put("TableName",tableName);
		BlobUpdateInfo.put("FieldName",fieldName);
		BlobUpdateInfo.put("WhereClause",whereClause);
		// Raw bytes go into the task and are Base64-encoded later by updateBlob on the background
		// thread.
		BlobUpdateInfo.put("Data", data);

		// #endregion


		// #region Task Asyncronous Call

		// [ApolloAPI]
		// This is the local implementation of the Task for asyncronous execution
		ExecAsyncTaskTask Task = new ExecAsyncTaskTask();

		// [ApolloAPI]
		// Set the Apollo Web Service object
		Task.WS = this;

		// [ApolloAPI]
		// Set UpdateBlob info
		Task.updateBlobInfo = BlobUpdateInfo;

		// [ApolloAPI]
		// Set the runnable handler object
		Task.resultHandler = handler;

		// [ApolloAPI]
		// Launch the Task! (No params are required)
		Task.executeOnExecutor(cl_AsyncTask.LARGE_THREAD_POOL_EXECUTOR,"");

		// #endregion

	}




	/***************************************************************
	 *
	 * Metodo per l'impostazione dell'operazione
	 * di download del file datarequest
	 *
	 * @param fileName file da scaricare
	 *
	 **************************************************************/

	public byte[] executeDownload(String fileName)
	{

		byte[] Result = null;

		int TryLeft = mRetryCount;

		mStats = new ApolloWSStatistics();
		mCanceled = false;

		while (TryLeft != 0 && !mCanceled)
		{
			HttpURLConnection urlConnection = null;
			try
			{
				// Informazioni sul nuovo tentativo di connessione
				Result = null;
				mStats.resetTime();
				mStats.ResponseSize = 0;
				mStats.RequestAttempts++;

				// Compose WebService Url
				//
				URL url = new URL(
						getWebserviceUrl() + fileName
				);

				Date startTime, endTime;

				// Retry mechanism informations
				startTime = new Date();

				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(mConnectionTimeout);
				urlConnection.setReadTimeout(mReadTimeout);

				// No request method is set, so this is a plain GET with no authentication
				// parameters. A non-200 response leaves Result null.
				int responseCode = urlConnection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK)
				{
					InputStream input = urlConnection.getInputStream();
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

					int count;
					byte[] data = new byte[4096];

					//Streaming response data...
					while (!mCanceled && (count = input.read(data)) != -1)
					{
						//Write data to local array as downloading...
						byteStream.write(data, 0, count);
					}

					Result = byteStream.toByteArray();
					mStats.ResponseSize = Result.length;
				}

				// Retry mechanism informations
				endTime = new Date();
				mStats.ResponseTime = endTime.getTime() - startTime.getTime();

				// Nel caso l'errore sia di tipo 4xx o 5xx (Error), lancia una eccezione...
				if (responseCode != HttpURLConnection.HTTP_OK)
				{
					throw new RuntimeException("Download Error " + responseCode);
				}

				// Download riuscito, nessun altro tentativo...
				//
				TryLeft = 0;
				mStats.setStatus(ServiceStatus.Success);
			}
			catch (Exception e)
			{
				mStats.setStatus(ServiceStatus.Error);
				// Unlike callWS, each failed attempt appends " - message" to the previous text, so
				// every attempt's error stays visible. There is no delay between retries here.
				mStats.setStatusText(mStats.getStatusText() + " - " + e.getMessage());
				TryLeft--;
			}
			finally
			{
				// Ogni tentativo chiude la sua connessione...
				if (urlConnection != null) urlConnection.disconnect();
			}
		}

		if (mCanceled)
		{
			mStats.setStatus(ServiceStatus.Canceled);
		}

		return Result;
	}






	/* **************************************************************
     GETTERS && SETTERS
    ************************************************************** */

	public ApolloWSStatistics getStatistics()
	{
		return mStats;
	}



	/* *******************************************************
	    Enumerators
	   ******************************************************* */

	public enum ServiceStatus
	{
		Unknown,
		Canceled,
		Error,
		ErrorInWebService,
		Success
	}

	public enum DeviceStatus
	{
		Unknown,
		Enabled,
		Disabled,
		AppNotFound,
		AppDisabled,
		AppOutOfDate
	}




	/* *******************************************************
	    Async Task for queries, statements and blob updates
	   ******************************************************* */
	private class ExecAsyncTaskTask extends AsyncTask<String,Void,String>
	{
		// [ApolloAPI]
		// ApolloWS Object used for execution
		private ApolloWS WS;

		// [ApolloAPI]
		// ExecuteQuery statement to execute
		private String sqlQuery;

		// [ApolloAPI]
		// ExecuteStatements statement to execute
		private ArrayList<String> sqlStatements;

		private ContentValues updateBlobInfo;


		// [ApolloAPI]
		// ExecuteQuery result
		private ApolloWSCursor resultCursor;

		// [ApolloAPI]
		// Result handler
		private ApolloWSRunnable resultHandler;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The cursor is cleared so a reused task object cannot report a previous query's
			// result.
			resultCursor = null;

		}

		@Override
		protected String doInBackground(String... strings)
		{
			// [ApolloAPI]
			// Statements execution in separate thread

			// [ApolloAPI]
			// Non-empty query means ExecuteQuery execution
			if ( !cl_Utils.isEmpty(sqlQuery) )
			{
				// executeQuery runs on a pool thread, while onPostExecute runs on the main thread.
				resultCursor = WS.executeQuery(sqlQuery);
			}

			// [ApolloAPI]
			// List of statements to execute
			else if (sqlStatements != null)
			{
				WS.executeStatements(sqlStatements);
			}
			else if (updateBlobInfo != null)
			{

				WS.updateBlob(
						updateBlobInfo.getAsString("TableName"),
						updateBlobInfo.getAsString("FieldName"),
						updateBlobInfo.getAsString("WhereClause"),
						updateBlobInfo.getAsByteArray("Data")
				);

			}
			return null;
		}

		@Override
		protected void onPostExecute(String s)
		{
			super.onPostExecute(s);

			// Execution result check
			ApolloWSStatistics Stats = WS.getStatistics();

			// [ApolloAPI]
			// Launch callbacks according result
			// of web service execution
			if (Stats.getStatus() == ApolloWS.ServiceStatus.Success)
			{
				// Esegui la callback di successo!
				resultHandler.onSuccess(resultCursor, Stats);
			}
			else
			{
				// Esegui la callback di errore!
				resultHandler.onError(Stats);
			}
		}
	}


}
