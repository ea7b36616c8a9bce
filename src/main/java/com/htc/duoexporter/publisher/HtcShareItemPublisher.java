/*
 * Publishes items to a sharing service in three stages. preprocess registers the files with the
 * share API and gets back a link, a share id and per-file upload data. publish queues each item
 * and uploads it to an Amazon S3 bucket with a form-style POST built from that data, and
 * postprocess acknowledges the share, so publish must come after preprocess, whose HtcShareItem
 * wrappers publishFile reads. Uploads run as AsyncTasks on a four-thread pool, fed from a priority
 * queue guarded by _lock, which also guards the abort flag, free-slot count, shared back-off
 * counter and timing totals. Every network stage retries with jittered exponential back-off and
 * stops early after three failures seen while offline, and static helpers pick hosts per
 * environment and obtain the account token sent as AuthKey.
 */
package com.htc.duoexporter.publisher;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.htc.lib1.cs.account.HtcAccountManager;
import com.htc.lib1.cs.account.HtcAccountManagerCreator;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class HtcShareItemPublisher implements IItemPublisher {
	/**
	 * Formats the upload policy expiration as an ISO-8601 UTC timestamp; SimpleDateFormat is not
	 * thread-safe, so publishFile synchronizes on this shared instance before formatting.
	 */
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat DateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	static {
		// Without this the literal 'Z' suffix would be appended to a time in the device's default
		// zone.
		DateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	static private final String TAG = "HtcShareItemPublisher";
	
	/**
	 * Maps the environment to the viewer host; Test and Development share one host, and the
	 * initial value is returned for any Env constant the switch does not list.
	 */
	public static String HostDomain(Env env)
	{
		String host = "viewer.example";
		switch (env)
		{
		case Production:
			host = "viewer.example";
			break;
		case Staging:
			host = "viewer-staging.example";
			break;
		case Test:
			host = "viewer-dev.example";
			break;
		case Development:
			host = "viewer-dev.example";
			break;
		}
		
		return host;
	}
	
	public static String ManageLink(Env env)
	{
        String link = "https://auth.example/$WS$/Services/OAuth/Authorize?response_type=token&client_id=YOUR_CLIENT_ID&redirection_url=https%3A%2F%2F" + HostDomain(env) +"%2Foauth%2Fcb";
        switch (env)
        {
        case Production:
        	link = "https://auth.example/$WS$/Services/OAuth/Authorize?response_type=token&client_id=YOUR_CLIENT_ID&redirection_url=https%3A%2F%2F"+ HostDomain(env) +"%2Foauth%2Fcb";
        	break;
        case Staging:
        	link = "https://auth-test.example/$WS$/Services/OAuth/Authorize?response_type=token&client_id=YOUR_CLIENT_ID&redirection_url=https%3A%2F%2F"+ HostDomain(env) +"%2Foauth%2Fcb";
        	break;
        case Test:
        	link = "https://auth-test.example/$WS$/Services/OAuth/Authorize?response_type=token&client_id=YOUR_CLIENT_ID&redirection_url=https%3A%2F%2F"+ HostDomain(env) +"%2Foauth%2Fcb";
        	break;
        case Development:
        	link = "https://auth-test.example/$WS$/Services/OAuth/Authorize?response_type=token&client_id=YOUR_CLIENT_ID&redirection_url=https%3A%2F%2F"+ HostDomain(env) +"%2Foauth%2Fcb";
        	break;
        }
        return link;
	}
	/**
	 * Result of a permission check: the account name, the token once granted, or the Intent
	 * returned when the user must still grant access; mState and mException come from the base
	 * class.
	 */
	static public class PermissionState extends IItemPublisher.PermissionState {
		public String mName = null;
		public String mToken = null;
		public Intent mIntent = null;
	}
	public static interface ICheckPermissionCallback {
		void checkPermissionResult(PermissionState ps);
	}
	/**
	 * Requests a token for the first account of type com.htc.cs and reports OK with the token,
	 * NeedRequestPermission with the Intent to launch, or Fail. Fail with a null mException
	 * happens only when no such account exists; every other Fail carries the cause.
	 */
	public static void checkPermission(final android.content.Context ctx, String accountName, final ICheckPermissionCallback callback) {
		final PermissionState state = new PermissionState();
		try {
			final HtcAccountManager accountMgr = HtcAccountManagerCreator.get().create(ctx);
			Account[] accounts = accountMgr.getAccountsByType("com.htc.cs");
			if (accounts.length > 0) {
				state.mName = accounts[0].name;

				// The token is delivered to run rather than returned, so the outcome reaches the
				// caller only through the callback.
				accountMgr.getAuthToken(accounts[0], "default", null, true, new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						try {
							Bundle result = future.getResult();
							// A KEY_INTENT entry means user interaction is needed before a token
							// is issued; KEY_AUTHTOKEN is read only when it is absent.
							state.mIntent = (Intent)result.get(AccountManager.KEY_INTENT);
							if (state.mIntent == null) {
								state.mToken = result.getString(AccountManager.KEY_AUTHTOKEN);
								state.mState = PermissionState.State.OK;
							} else {
								state.mState = PermissionState.State.NeedRequestPermission;
							}
							callback.checkPermissionResult(state);
						}
						catch (OperationCanceledException e) {
							e.printStackTrace();
							state.mState = PermissionState.State.Fail;
							state.mException = e;
							callback.checkPermissionResult(state);
						} catch (Exception e) {
							e.printStackTrace();
							state.mState = PermissionState.State.Fail;
							state.mException = e;
							callback.checkPermissionResult(state);
						}
					}
				}, null);
			}
			else {
				state.mState = PermissionState.State.Fail;
				state.mException = null;
				callback.checkPermissionResult(state);
			}
		}
		catch (Exception e) {
			// Failures from creating the manager or listing accounts are reported as Fail with
			// their cause.
			e.printStackTrace();
			state.mState = PermissionState.State.Fail;
			state.mException = e;
			callback.checkPermissionResult(state);
		}
	}

	/**
	 * Guards the queue, abort flag, free-slot count, back-off counter and timing totals; callbacks
	 * run on worker threads, and every access to these fields goes through this lock.
	 */
	private final Object _lock = new Object();
	private boolean _abort = false;
	/**
	 * Free upload slots: starts equal to the pool size of 4, taken when a task is submitted and
	 * given back when it finishes or fails.
	 */
	private int _penddingThread = 4;
	/**
	 * Waiting uploads ordered by Item.compareTo, so the head is the least item.
	 */
	private final PriorityQueue<Pair> _queue = new PriorityQueue<Pair>();
	private final String _accountName;
	private String _authToken;
	public ExecutorService _executor;
	private String _endPoint = "https://api.example";
	/**
	 * Shared by preprocess, postprocess and all upload tasks: each failed attempt raises it up to
	 * 10 and any success resets it to 0, so one failing request lengthens the waits of others.
	 */
	private int _backOffCount = 0;
	/**
	 * Milliseconds of back-off sleep and upload time summed over successful items, logged by stop.
	 */
	private long _waitingTime = 0;
	private long _uploadTime = 0;

	private final ConnectivityManager mConnectivityManager;
	
	/**
	 * The token becomes the AuthKey header of the share requests; resignPermission may replace it
	 * later.
	 */
	public HtcShareItemPublisher(android.content.Context ctx, String accountName, String token) {
		_accountName = accountName;
		_authToken = token;
		_executor = Executors.newFixedThreadPool(4);
		mConnectivityManager = (ConnectivityManager)ctx.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Chooses the share API base URL; Test and Development use the same host and any other value
	 * falls back to production.
	 */
	@Override
	public void setEnvironment(Env env) {
		switch (env) {
		case Production:
			_endPoint = "https://api.example";
			break;
		case Staging:
			_endPoint = "https://staging-api.example";
			break;
		case Test:
			_endPoint = "https://dev-api.example";
			break;
		case Development:
			_endPoint = "https://dev-api.example";
			break;
		default:
			_endPoint = "https://api.example";
			break;
		}
	}
	
	@Override
	public boolean supportParallel() {
		return false;
	}
	
	/**
	 * Invalidates the current token, then checks again; the new token, null unless the check
	 * returned OK, replaces _authToken before the caller sees the result.
	 */
	@Override
	public void resignPermission(final android.content.Context ctx, final OnResignPermission callback) {
		HtcAccountManager am = HtcAccountManagerCreator.get().create(ctx);
		am.invalidateAuthToken("com.htc.cs", _authToken);
		checkPermission(ctx, _accountName, new ICheckPermissionCallback() {
			@Override
			public void checkPermissionResult(HtcShareItemPublisher.PermissionState ps) {
				_authToken = ps.mToken;
				callback.onResignPermission(ps);
			}
		});
		
	}
	
	/**
	 * Copy of an Item that also carries the share response from preprocess; publishFile casts to
	 * this type to read the bucket, path and signing data.
	 */
	class HtcShareItem extends Item {
		JSONObject _other = null;

		public HtcShareItem(Item item) {
			super(item._sourcePath, item._title, item._mime, item._folderId);
			_priority = item._priority;
			_bindObject = item._bindObject;
		}
	}
	
	/**
	 * Registers all items in one request, sending the MIME type, title and byte size of each
	 * source file. On 200 it stores the link and sid in the context and refills the list with
	 * wrappers that all share the response; 403 becomes QuotaExceededException, 400 with body code
	 * 200 becomes TokenExpireException and any other 400 becomes InvalidException, none retried.
	 */
	@Override
	public Context preprocess(Context context, List<Item> items) throws Exception {
		boolean success = false;
		int error = 0;
		int errorTimeLimit = 3;
		int retry = 0;
		int retryTimeLimit = 10;
		
		// Errors are counted only when no network is active, so the loop ends after 3 offline
		// failures or 10 retries. If every attempt fails, an exception is thrown.
		while (!success && error < errorTimeLimit && retry < retryTimeLimit) {
			try {
				// Checked on every attempt so that stop ends the loop between retries.
				checkAbort();

				HttpPost post = new HttpPost(_endPoint + "/HtcShare/Share/" + context.rootId + "/");
				post.addHeader("AuthKey", _authToken);

				// The org.json parser accepts the single quotes and the unquoted key here; items
				// starts empty and gets one object per file.
				JSONObject payload = new JSONObject(
						"{'sname': 'dimensionplus', 'permission': 2, items: []}");

				// temp keeps the original items so the list can be rebuilt after it is cleared.
				List<Item> temp = new ArrayList<Item>();
				for (Item item : items) {
					java.io.File file = new java.io.File(item._sourcePath);
					JSONObject fileObject = new JSONObject();
					fileObject.put("mtype", "html");
					fileObject.put("ctype", item._mime);
					fileObject.put("fname", item._title);
					// File.length returns 0 for a missing file instead of failing, so such a file
					// is registered with size 0.
					fileObject.put("size", file.length());
					payload.getJSONArray("items").put(fileObject);
					temp.add(item);
				}

				post.setEntity(new StringEntity(payload.toString()));

				DefaultHttpClient client = new DefaultHttpClient();

				HttpParams httpPrams = client.getParams();
				HttpConnectionParams.setTcpNoDelay(httpPrams, true);

				HttpResponse resp = client.execute(post);

				int code = resp.getStatusLine().getStatusCode();
				if (code != 200) {
					InputStream ins = resp.getEntity().getContent();
					char[] buffer = new char[1024];
					Reader in = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
					StringWriter sw = new StringWriter();
					int len;
					while ((len = in.read(buffer)) != -1)
						sw.write(buffer, 0, len);
					String errorString = sw.toString();
					if (code == 403) {
						throw new QuotaExceededException();
					}
					else if (code == 400) {
						JSONObject respPayload = new JSONObject(sw.toString());
						int errorcode = respPayload.optInt("code");
						if (errorcode == 200) { // errorcode 200: token expired
							throw new TokenExpireException();
						}
						else {
							throw new InvalidException();
						}
					}
					else {
						// Other statuses land in the generic catch below and are retried.
						throw new Exception(String.format(
								"HtcShareItemPublisher Error: %d Message: %s",
								code, errorString));
					}
				}
				else {
					InputStream ins = resp.getEntity().getContent();
					char[] buffer = new char[1024];
					Reader in = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
					StringWriter sw = new StringWriter();
					int len;
					while ((len = in.read(buffer)) != -1)
						sw.write(buffer, 0, len);
					JSONObject respPayload = new JSONObject(sw.toString());
					
					context.link = respPayload.getString("slink");
					// Rewrites the viewer host in the returned link to the showcase host before it
					// is handed back in the context.
					context.link = context.link.replace("viewer.example", "showcase.example");
					// The sid is kept in context.other for the ShareAck request in postprocess.
					context.other = respPayload.getString("sid");
					// The caller's list is cleared and refilled in place, so it ends up holding
					// the wrappers publishFile needs.
					items.clear();
	
					for (Item item : temp) {
						HtcShareItem other = new HtcShareItem(item);
						other._other = respPayload;
						items.add(other);
					}
					success = true;
					
					//Request succeeded, reset backOff count
					synchronized (_lock) {
						_backOffCount = 0;
					}
				}
			}
			catch (AbortException e) {
				// These outcomes are rethrown at once, bypassing the back-off and retry count.
				throw e;
			}
			catch (QuotaExceededException e) {
				throw e;
			}
			catch (TokenExpireException e) {
				throw e;
			}
			catch (InvalidException e) {
				throw e;
			}
			catch (Exception e) {
				// request failed, retry
				
				Log.w(TAG, "Share request get exception !!");
				e.printStackTrace();

				// Only failures while no network is active count toward the three-error limit;
				// failures while online only use up retries.
				if (isConnectionNotAvailable()) {
					error++;
				}
				
				// When the third offline error has just been counted, the sleep and retry
				// increment are skipped and the loop condition ends the attempts.
				if (error != errorTimeLimit && retry < retryTimeLimit) {
					// back off before retrying
					try {
						long waitingTime = 0;
						synchronized (_lock) {
							if (_backOffCount < 10) {
								_backOffCount++;
							}
							// The wait is (2^(count/2) + a random value in [0,1)) seconds: count 1
							// gives about 1414 to 2414 ms, count 4 gives 4000 to 5000 ms, and the
							// cap of 10 gives 32000 to 33000 ms.
							waitingTime = (long) ((Math.pow(2, _backOffCount / (double) 2) + Math.random()) * 1000);
						}
						
						Log.w(TAG, "Back-off 'Share request' waiting time " + waitingTime + "ms");
						Thread.sleep(waitingTime);
					}
					catch (InterruptedException e2) {
						e2.printStackTrace();
					}
					retry++;
				}
			}
		}
		// Reached when ten retries ran out or three offline errors were counted.
		if (!success) {
			throw new Exception("HtcShareItemPublisher Share failed");
		}
				
		return context;
	}
	
	/**
	 * Confirms the share by posting the sid that preprocess stored in context.other, so it must
	 * follow preprocess; same retry rules, but 403 here becomes InvalidException instead of a
	 * quota error.
	 */
	@Override
	public void postprocess(Context context) throws Exception {
		boolean success = false;
		int error = 0;
		int errorTimeLimit = 3;
		int retry = 0;
		int retryTimeLimit = 10;
		
		while (!success && error < errorTimeLimit && retry < retryTimeLimit) {
			try {
				checkAbort();
				
				HttpPost post = new HttpPost(_endPoint + "/HtcShare/ShareAck/" + context.rootId + "/");
				post.addHeader("AuthKey", _authToken);
				post.setEntity(new StringEntity(
						"{\"sid\":\""
								+ context.other
								+ "\",\"sname\":\"dimensionplus\"}"));

				DefaultHttpClient client = new DefaultHttpClient();

				HttpParams httpPrams = client.getParams();
				HttpConnectionParams.setTcpNoDelay(httpPrams, true);

				HttpResponse resp = client.execute(post);

				int code = resp.getStatusLine().getStatusCode();
				if (code != 200) {
					InputStream ins = resp.getEntity().getContent();
					char[] buffer = new char[1024];
					Reader in = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
					StringWriter sw = new StringWriter();
					int len;
					while ((len = in.read(buffer)) != -1)
						sw.write(buffer, 0, len);
					String errorString = sw.toString();
					if (code == 403) {
						throw new InvalidException();
					}
					else if (code == 400) {
						JSONObject respPayload = new JSONObject(sw.toString());
						int errorcode = respPayload.optInt("code");
						if (errorcode == 200) { // errorcode 200: token expired
							throw new TokenExpireException();
						}
						else {
							throw new InvalidException();
						}
					}
					else {
						throw new Exception(String.format(
								"HtcShareItemPublisher Error: %d Message: %s",
								code, errorString));
					}
				}
				else {
					// The body is drained so the response content is fully consumed.
					HttpEntity resv = resp.getEntity();
					if (resv != null) {
						resv.consumeContent();
					}
					success = true;
					
					//Request succeeded, reset backOff count
					synchronized (_lock) {
						_backOffCount = 0;
					}
				}
			}
			catch (AbortException e) {
				throw e;
			}
			catch (TokenExpireException e) {
				throw e;
			}
			catch (InvalidException e) {
				throw e;
			}
			catch (Exception e) {
				// request failed, retry
				
				Log.w(TAG, "ShareAck get exception !!");
				e.printStackTrace();

				if (isConnectionNotAvailable()) {
					error++;
				}
				
				if (error != errorTimeLimit && retry < retryTimeLimit) {
					// back off before retrying
					try {
						long waitingTime = 0;
						synchronized (_lock) {
							if (_backOffCount < 10) {
								_backOffCount++;
							}
							waitingTime = (long) ((Math.pow(2, _backOffCount / (double) 2) + Math.random()) * 1000);
						}
						
						Log.w(TAG, "Back-off 'ShareAck' waiting time " + waitingTime + "ms");
						Thread.sleep(waitingTime);
					}
					catch (InterruptedException e2) {
						e2.printStackTrace();
					}
					retry++;
				}
			}
		}
		if (!success) {
			throw new Exception("HtcShareItemPublisher ShareAck failed");
		}
	}

	/**
	 * Uploads one item on an executor thread with retries and back-off, reporting start, finish or
	 * error; the callback supplied by tryExecuteTask gives back the task's slot on finish or
	 * error.
	 */
	private class PublishTask extends AsyncTask<Item, Integer, Boolean> {
		/**
		 * Holds the id reported to onFinish: the object key for files, a timestamp for folders.
		 */
		class File {
			private final String mId;

			File(String id) {
				mId = id;
			}

			String getId() {
				return mId;
			}
		}

		private final OnProgressCallback _callback;
		private Exception _e = null;
		/**
		 * Back-off sleep spent on this item, passed to onFinish and added to the publisher total
		 * on success.
		 */
		private long _itemWaitingTime = 0;
		
		public PublishTask(OnProgressCallback callback) {
			_callback = callback;
		}

		/**
		 * Folders need no upload; the id is the current time in milliseconds as a decimal string.
		 */
		private File publishFolder(Item folder, int retryIndex) throws Exception {
			checkAbort();
			return new File(String.format("%d", System.currentTimeMillis()));
		}

		/**
		 * Posts the file as a form upload to the bucket named in the share response, signed by a
		 * policy and the per-file signature from uinfo.sessions; the key is the response path plus
		 * "/" plus the title. Throws if the item is not an HtcShareItem, no session matches the
		 * title, or the status is not 204.
		 */
		private File publishFile(Item item, int retryIndex) throws Exception {
			checkAbort();

			final java.io.File fileContent = new java.io.File(item._sourcePath);
			final JSONObject other = ((HtcShareItem)item)._other;
			final JSONObject uinfo = other.getJSONObject("uinfo");
			final String bucket = other.getString("bucket");		
			final HttpPost post = new HttpPost("https://" + bucket + ".s3.amazonaws.com/");
			
			MultipartEntity entity = new MultipartEntity();
			String key = other.getString("path") + "/" + item._title;

			entity.addPart("key", new StringBody(key));
			entity.addPart("acl", new StringBody("public-read"));
			entity.addPart("AWSAccessKeyId", new StringBody(uinfo.getString("keyid")));
			entity.addPart("Content-Type", new StringBody(item._mime));

			// build upload policy
			String base = "{\"bucket\":\"" + bucket + "\"}";
			// Backslashes must be doubled before quotes are escaped: a"b becomes a\"b, while the
			// reverse order would produce a\\"b and end the JSON string early.
			String keycon = "[\"eq\",\"$key\",\"" + key.replace("\\", "\\\\").replace("\"", "\\\"") + "\"]";
			// Allows an upload size from 0 up to the file's current length in bytes.
			String size = "[\"content-length-range\",0,"
					+ fileContent.length() + "]";
			String acl = "{\"acl\":\"public-read\"}";
			String contentType = "[\"eq\",\"$Content-Type\",\""
					+ item._mime + "\"]";
			String conditions = "[" + base + "," + keycon + "," + size + ","
					+ acl + "," + contentType + "]";
			String expiration;
			synchronized (DateFormatter) {
				// expire is a long, which format treats as milliseconds since the epoch; 0 would
				// give 1970-01-01T00:00:00.000Z.
				expiration = DateFormatter.format(uinfo.getLong("expire"));
			}
			String policy = "{\"expiration\":\""
					+ expiration + "\",\"conditions\":"
					+ conditions + "}";
			// Sent Base64-encoded without line breaks; S3 checks the Signature field against this
			// encoded policy.
			String pString = Base64.encodeToString(
					policy.getBytes("UTF-8"), Base64.NO_WRAP);
			entity.addPart("Policy", new StringBody(pString));

			// finding signature...
			String signature = null;
			JSONArray sessions = uinfo.getJSONArray("sessions");
			// The signature comes from the first session whose fname equals the item title.
			for (int i = 0; i < sessions.length(); i++) {
				JSONObject session = sessions.getJSONObject(i);
				if (session.getString("fname").equals(item._title)) {
					signature = session.getString("signature");
					break;
				}
			}
			if (signature == null) {
				throw new Exception("HtcShareItemPublisher file signature not found");
			}
			else {
				entity.addPart("Signature", new StringBody(signature));
			}

			final FileInputStream fins = new FileInputStream(fileContent);
			// Overriding getContentLength lets the multipart entity report a total length instead
			// of the stream body's unknown length.
			InputStreamBody streamBody = new InputStreamBody(fins, item._mime, item._title) {
				@Override
				public long getContentLength() {
					return fileContent.length();
				}
			};
			entity.addPart("file", streamBody);
			entity.addPart("submit", new StringBody("Upload to Amazon S3"));

			post.setEntity(entity);

			final DefaultHttpClient client = new DefaultHttpClient();
			
			HttpParams httpPrams = client.getParams();
			HttpConnectionParams.setTcpNoDelay(httpPrams, true);
			// Socket buffer of 256*1024*2 = 524288 bytes for the upload.
			HttpConnectionParams.setSocketBufferSize(httpPrams, 256 * 1024 * 2);
			
			HttpResponse resp;
			try {
				resp = client.execute(post);
			} finally {
				// The stream is closed whether execute returns or throws.
				fins.close();
			}
			
			int code = resp.getStatusLine().getStatusCode();
			// S3 form uploads answer 204 No Content on success by default; any other status is
			// read and thrown, so the caller retries it.
			if (code != 204) {
				InputStream ins = resp.getEntity().getContent();
				char[] buffer = new char[1024];
				Reader in = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
				StringWriter sw = new StringWriter();
				int len;
				while ((len = in.read(buffer)) != -1)
					sw.write(buffer, 0, len);
				String errorString = sw.toString();
				throw new Exception(String.format(
						"HtcShareItemPublisher Error: %d Message: %s",
						code, errorString));
			}
			else {
				HttpEntity resv = resp.getEntity();
				if (resv != null) {
					resv.consumeContent();
				}
				
				final File result =  new File(key);

				//Upload successfully, reset backOff count
				synchronized (_lock) {
					_backOffCount = 0;
				}
				
				return result;
			}
		}

		/**
		 * Uploads only items[0], the single item tryExecuteTask passes. onStart fires before the
		 * abort check, so an aborted task still reports start and then error.
		 */
		@Override
		protected Boolean doInBackground(Item... items) {
			boolean success = false;
			int error = 0;
			int errorTimeLimit = 3;
			int retry = 0;
			int retryTimeLimit = 10;
			Item item = items[0];
			
			Log.i(TAG, "Upload file '" + item._title + "'");
			long start = System.currentTimeMillis();
			if (_callback != null) {
				_callback.onStart(item);
			}
			try {
				checkAbort();
				
				while (!success && error < errorTimeLimit && retry < retryTimeLimit) {
					try {
						File file;
						// Items with MIME application/folder get a generated id instead of an
						// upload.
						if (item._mime.equals("application/folder")) {
							file = publishFolder(item, retry);
						} else {
							file = publishFile(item, retry);
						}
						// Elapsed time since start, so it includes failed attempts and back-off
						// sleeps.
						long totalUploadTime = System.currentTimeMillis() - start;
						
						synchronized (_lock) {
							_waitingTime += _itemWaitingTime;
							_uploadTime += totalUploadTime;
						}
						success = true;
						
						Log.i(TAG, "Upload file '" + item._title + "' done");
						if (_callback != null) {
							_callback.onFinish(item, file.getId(), totalUploadTime, _itemWaitingTime);
						}
						
						// Success returns from inside the loop, so the code after the loop runs
						// only on failure.
						return success;
					}
					catch (AbortException e) {
						// Sent to the outer catch, which records the abort as the error for
						// onError with no further retries.
						throw e;
					}
					catch (Exception e) {
						// upload failed, retry
						
						Log.w(TAG, "Upload file " + item._title + "' get exception !!");
						e.printStackTrace();
						_e = e;
						
						if (isConnectionNotAvailable()) {
							error++;
						}
						
						if (error != errorTimeLimit && retry < retryTimeLimit) {
							// back off before retrying
							try {
								long waitingTime = 0;
								synchronized (_lock) {
									if (_backOffCount < 10) {
										_backOffCount++;
									}
									waitingTime = (long) ((Math.pow(2, _backOffCount / (double)2) + Math.random()) * 1000);
								}
								_itemWaitingTime += waitingTime;
								Log.w(TAG, "Back-off '" + item._title + "' waiting time " + waitingTime + "ms");
								// shutdownNow from stop interrupts worker threads and ends this
								// sleep early; the next attempt's checkAbort then throws.
								Thread.sleep(waitingTime);
							}
							catch (InterruptedException e2) {
								e2.printStackTrace();
							}
							retry++;
						}
					}
				}
			} catch (Exception e) {
				// Stores whatever ended the attempts, such as an AbortException, as the error
				// passed to onError.
				_e = e;
			}
			
			if (!success) {
				if (_callback != null) {
					_callback.onError(item, _e);
				}
			}
			
			// Reached only when no attempt succeeded.
			Log.w(TAG, "Upload file fail !! '" + item._title + "'");
			return success;
		}
	};

	/**
	 * Queue entry pairing an item with its caller's callback; ordering defers entirely to
	 * Item.compareTo.
	 */
	static class Pair implements Comparable<Pair> {
		public Item _item;
		public OnProgressCallback _callback;

		public Pair(Item item, OnProgressCallback callback) {
			_item = item;
			_callback = callback;
		}

		@Override
		public int compareTo(Pair another) {
			return _item.compareTo(another._item);
		}
	}

	/**
	 * Enqueues the item and starts it at once if a slot is free; otherwise it waits until a
	 * running task finishes or fails.
	 */
	@Override
	public void publish(Item item, OnProgressCallback callback) throws Exception {
		synchronized (_lock) {
			_queue.add(new Pair(item, callback));
			tryExecuteTask();
		}
	}
	
	/**
	 * Starts at most one item per call, the queue head, when not aborted and a slot is free. The
	 * wrapper gives the slot back and calls this again before forwarding onError or onFinish, so
	 * each ending task launches the next; synchronized is reentrant, so the call from publish,
	 * already holding _lock, does not block.
	 */
	private void tryExecuteTask() {
		synchronized (_lock) {
			if (!_abort && _penddingThread > 0 && _queue.size() > 0) {
				final Pair pair = _queue.remove();
				Log.i(TAG, String.format(Locale.US, "Execute task %s priority %d", pair._item._sourcePath, pair._item._priority));
				PublishTask task = new PublishTask(new OnProgressCallback() {
					@Override
					public void onStart(Item item) {
						pair._callback.onStart(item);
					}

					@Override
					public void onError(Item item, Exception e) {
						synchronized (_lock) {
							++_penddingThread;
						}
						tryExecuteTask();
						pair._callback.onError(item, e);
					}

					@Override
					public void onFinish(Item item, String id, long totalUploadTime, long waitingTime) {
						synchronized (_lock) {
							++_penddingThread;
						}
						tryExecuteTask();
						pair._callback.onFinish(item, id, totalUploadTime, waitingTime);
					}
				});
				task.executeOnExecutor(_executor, pair._item);
				// The slot is taken inside the lock, so the task's finish or error increment,
				// which needs the same lock, cannot run before this decrement.
				_penddingThread--;
			}
		}
	}
	
	/**
	 * Sets the abort flag so no further task starts, drops queued items and interrupts running
	 * uploads; tasks that then hit checkAbort report AbortException through onError. The logged
	 * totals cover only items that succeeded.
	 */
	@Override
	public void stop() throws Exception {
		synchronized (_lock) {
			_abort = true;
			_queue.clear();
			_executor.shutdownNow();
			
			Log.i(TAG, String.format(Locale.US, "Publish finish, upload time %d ms, waiting time %d ms !!", _uploadTime, _waitingTime));
		}
	}
	
	/**
	 * Throws AbortException once stop has run; called before each request attempt and at the start
	 * of each upload task.
	 */
	private void checkAbort() throws AbortException {
		synchronized (_lock) {
			if (_abort) {
				throw new AbortException();
			}
		}
	}
	
	/**
	 * True when no network is active or it is not connected; decides whether a failure counts
	 * toward the three-error limit.
	 */
	private boolean isConnectionNotAvailable() {
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		return (info == null) || !info.isConnected();
		
	}
}
