/*
 * Builds Android intents for sharing a post described by a Common.PostInfo. There are three kinds:
 * a view intent for a URL, a send intent aimed at the post's target package with per-package
 * adjustments, and a view intent built from the id returned by a direct HTTP post to a feed
 * endpoint. The send path first joins content and share link through getPostContent, then builds a
 * generic ACTION_SEND intent and patches it by package name. The Context kept from construction is
 * used only to query the package manager for a matching send activity.
 */
package com.htc.duoexporter.publisher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class ShareIntentFactory {
	private Context mContext = null;
	public ShareIntentFactory(Context context) 
	{
		mContext = context;
	}
	
	public Intent createIntentByUrl(String url) 
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	/**
	 * postInfo._packageName must be non-null, since it is used for setPackage and every contains
	 * check below.
	 */
	public Intent createIntentByPostInfo(Common.PostInfo postInfo)
	{
		String msg = getPostContent(postInfo);
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setPackage(postInfo._packageName);
		intent.addFlags(
			Intent.FLAG_ACTIVITY_NEW_TASK |
			Intent.FLAG_ACTIVITY_CLEAR_TOP
		);
		intent.putExtra(Intent.EXTRA_SUBJECT, postInfo._title);
		intent.putExtra(Intent.EXTRA_TEXT, msg);

		// For a package containing "com.twitter" the generic intent is replaced wholesale, so the
		// subject, the package and CLEAR_TOP set above are dropped and only the text and the
		// resolved component remain.
		if(postInfo._packageName.contains("com.twitter"))
		{
			ComponentName name = getTwitterComponentName();
			intent = new Intent(Intent.ACTION_SEND);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setComponent(name);
			intent.putExtra(Intent.EXTRA_TEXT, msg);
		}
		else if(postInfo._packageName.contains("com.htc.sense.mms"))
		{
			intent.removeExtra(Intent.EXTRA_SUBJECT);
		}
		// The type is set after the branches so every variant gets one; for mail the same text is
		// also sent as HTML, e.g. "Hi\nL" becomes "Hi<br>L".
		if(postInfo._packageName.contains("com.htc.android.mail"))
		{
			intent.setType("text/html");
			intent.putExtra(Intent.EXTRA_HTML_TEXT, msg.replace("\n", "<br>"));
		}
		else
		{
			intent.setType("text/plain");
		}
		return intent;
	}

	public Intent createFacebookIntentByPostInfo(Common.PostInfo postInfo) throws Exception 
	{
		JSONObject jsonObject = new JSONObject(postInfo._accountInfo);
		String postData = "access_token=" + jsonObject.getString("token") + "&link=" + postInfo._shareLink + "&name=" + URLEncoder.encode(postInfo._title, "UTF-8") + "&caption=" + URLEncoder.encode(postInfo._caption, "UTF-8") + "&message=" + URLEncoder.encode(postInfo._content, "UTF-8") + (postInfo._thumbLink != null ? "&picture=" + postInfo._thumbLink : "");
		HttpPost httpPost = new HttpPost("https://graph.facebook.com/{user_id}/feed".replace("{user_id}", jsonObject.getString("userId")));
		httpPost.setEntity(new StringEntity(postData, "UTF-8"));
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setTcpNoDelay(httpClient.getParams(), true);
		HttpResponse response = httpClient.execute(httpPost);
		int statusCode = response.getStatusLine().getStatusCode();

		// The whole body is read before the status check so that both the failure and success logs
		// can include it.
		InputStream is = response.getEntity().getContent();

		char[] buffer = new char[1024];
		BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringWriter writer = new StringWriter();
		
		int read;
		while((read = in.read(buffer)) != -1)
		{
		  writer.write(buffer, 0, read);
		}
		in.close();
		is.close();
		String respData = writer.toString();

		if(statusCode != 200)
		{
			Log.e("ShareIntentFactory", "Facebook post fail: " + respData);
			throw new Exception();
		}
		else
		{
			Log.i("ShareIntentFactory", "Facebook post successful: " + respData);
		}


		// Reached only on status 200; a body without an "id" field makes getString throw
		// JSONException.
		JSONObject jsonRespObject = new JSONObject(respData);
		
		postInfo._postResultKey = "facebook";
		postInfo._postResultValue = jsonRespObject.getString("id");
		return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://post/" + jsonRespObject.getString("id")));
	}

	/**
	 * Returns the first activity accepting a text/plain send whose class name contains
	 * "com.twitter". If none matches or the query throws, it returns a fixed composer component
	 * whether or not that package is installed.
	 */
	private ComponentName getTwitterComponentName()
	{
		try 
		{
		    final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		    sendIntent.putExtra(Intent.EXTRA_TEXT, "It's a Tweet!#MyApp");
		    sendIntent.setType("text/plain");
		    final List<ResolveInfo> resInfoList = mContext.getPackageManager().queryIntentActivities(sendIntent, 0);
		
		    String twitterResName = "com.twitter";
		
		    for (int i = 0; i < resInfoList.size(); ++i) {
		        ResolveInfo resInfo = resInfoList.get(i);
		        if(resInfo.activityInfo.name.contains(twitterResName))
		        {
		            ActivityInfo app = resInfo.activityInfo;
		            return new ComponentName(app.applicationInfo.packageName, app.name);
		        }
		    }		    
		}
		catch(Exception ex)
		{
		    Log.i("Twitter intent", "no twitter native" , ex);
		}
		return new ComponentName("com.twitter.android", "com.twitter.android.composer.TextFirstComposerActivity");
	}

	/**
	 * With content "Hi" and link L the result is "Hi\nL"; null or blank content gives "\nL", so
	 * the link always follows a newline.
	 */
	private String getPostContent(Common.PostInfo postInfo)
	{
		String msg = "";
		if(postInfo._content != null && !postInfo._content.trim().isEmpty())
		{
			msg = postInfo._content;
		}
		msg = msg + "\n" + postInfo._shareLink;
		return msg;
	}
}
