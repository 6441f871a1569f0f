/*
 * Home screen that starts an analytics session, shows a co-registration offer from a background
 * task, and drives Facebook login through LoginButton. The party buttons are visible only while
 * the Facebook session is valid, and the auth and logout listeners toggle them. On login the
 * access token is stored in the "happypics" preferences. The Graph "me" request then yields the
 * Facebook id, and getUserURI looks up the matching server user and stores its resource URI and
 * id. CreatePartyActivity later reads fb_token and user_uri from those same preferences.
 */
package com.talrerio.happypics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nullwire.trace.ExceptionHandler;
import com.talrerio.apps.android.coreg.CoRegManager;
import com.talrerio.apps.android.util.SendMeAppMode;
import com.talrerio.apps.android.util.SendMeUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class HappypicsActivity extends Activity implements Constants {
	private static String TAG = "HappyPics";
	/**
	 * Replaced in onCreate by the R.string.APP_ID resource before the Facebook object is built.
	 */
	public static String APP_ID = "YOUR_FACEBOOK_APP_ID";

	private LoginButton mLoginButton;
	private TextView mText;
	private ImageButton mStartPartyButton;
	private ImageButton mJoinPartyButton;
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;

	String baseUrl ;
	/**
	 * Set from a restored valid session or on auth success; getUserURI sends it as the Basic
	 * credential.
	 */
	String token; 
	GoogleAnalyticsTracker tracker; 

	
	
	/**
	 * Builds the CoRegManager off the main thread, then decides in onPostExecute, on the UI
	 * thread, whether to display its offer.
	 */
	private class CoRegTask extends AsyncTask<Context, Void, Void> {
		private CoRegManager coRegManager;
		
		protected Void doInBackground(Context... context) {
			try {
				// A construction error leaves coRegManager null, which onPostExecute records as an
				// analytics event instead of showing an offer.
				coRegManager = new CoRegManager(context[0],
					Constants.PROD_CID, Constants.PROD_TOKEN, 
					Constants.DEV_CID, Constants.DEV_TOKEN, 
					Constants.PROD_ANALYTICS_ID , Constants.DEV_ANALYTICS_ID, Constants.APP_MODE, tracker);
			} catch (Exception ex){
				Log.d(TAG, "Found an error in initializing CoRegManager: " + ex.toString());
			}
			return null;
		}
		
		protected void onPostExecute(Void result) {
			
			if (coRegManager == null) {
				SendMeUtil.trackEvent(tracker, "CoReg", "CoRegNotDisplayed", "CoRegNotDisplayed");
			} else 
				coRegManager.displayOffer();
		}
	  }
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        // Google analytics stuff 
        tracker = GoogleAnalyticsTracker.getInstance();
		// The analytics id is chosen by APP_MODE. The tracker must exist before CoRegTask starts,
		// because the task hands it to CoRegManager.
		tracker.startNewSession(Constants.APP_MODE == SendMeAppMode.PROD ?
			Constants.PROD_ANALYTICS_ID : Constants.DEV_ANALYTICS_ID, 
			Constants.GOOGLE_DISPATCH_INTERVAL, this);
        tracker.trackPageView(TAG);
		
        SendMeUtil.trackLaunch(this, tracker, TAG);
		
        new CoRegTask().execute(this);
        
      
        
        APP_ID = getString(R.string.APP_ID);
        if (APP_ID == null) {
            Util.showAlert(this, "Warning", "Facebook Applicaton ID must be " +
                    "specified before running this example: see Example.java");
        }
         
        baseUrl = getResources().getString(R.string.baseUrl);	    
		 ExceptionHandler.register(this, baseUrl+"/crashlog/");
		
        setContentView(R.layout.main);
        mLoginButton = (LoginButton) findViewById(R.id.login);
        mText = (TextView) findViewById(R.id.txt);
        mStartPartyButton = (ImageButton)findViewById(R.id.startTheParty);
        mJoinPartyButton = (ImageButton)findViewById(R.id.joinTheParty);
        // The Facebook object is built with the resource APP_ID, and its saved session is restored
        // before isSessionValid is checked below.
        mFacebook = new Facebook(APP_ID);
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        SessionStore.restore(mFacebook, this);
        // These listeners carry login and logout events back to this activity's views.
        SessionEvents.addAuthListener(new SampleAuthListener());
        SessionEvents.addLogoutListener(new SampleLogoutListener());
        // The login button asks for the email, read_stream and publish_stream permissions.
        mLoginButton.init(this, mFacebook, new String[] {"email", "read_stream", "publish_stream"},this);

        	   
	     // A restored valid session skips login: the token is taken at once and the party buttons
	     // are shown. Otherwise only the prompt text appears until auth succeeds.
	     if (mFacebook.isSessionValid()) {
	    	 token = mFacebook.getAccessToken(); 
	    	 
	    	 mJoinPartyButton.setVisibility(View.VISIBLE); 
	    	 mStartPartyButton.setVisibility(View.VISIBLE);
	    	 mText.setVisibility(View.INVISIBLE);
	     }else{
	    	 mJoinPartyButton.setVisibility(View.INVISIBLE);
	    	 mStartPartyButton.setVisibility(View.INVISIBLE);
	    	 mText.setVisibility(View.VISIBLE);
	     }; 
        
        
     mStartPartyButton.setOnClickListener(new View.OnClickListener() {

	     public void onClick(View view) {
	     // Each button click is recorded as an analytics event before its screen opens.
	     tracker.trackEvent("Clicks", "Button", "start party", 1);
    	 Intent myIntent = new Intent(view.getContext(),CreatePartyActivity.class);
 		  startActivity(myIntent);
	     }
	});
     
     
     mJoinPartyButton.setOnClickListener(new View.OnClickListener() {

  	     public void onClick(View view) {
  	    	tracker.trackEvent("Clicks", "Button", "join party", 1);

  	    	Intent myIntent = new Intent(view.getContext(), PartyListActivty.class);
   		    startActivity(myIntent);
 	     }
	});

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the analytics session started in onCreate.
        tracker.stopSession();
    }

	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	     // Passes the login result to the Facebook object so it can complete authorization.
	     mFacebook.authorizeCallback(requestCode, resultCode, data);
	 }
	
	 public class SampleAuthListener implements SessionEvents.AuthListener {

	        /**
	         * Stores the token under fb_token for CreatePartyActivity, asks the Graph API for "me"
	         * so the Facebook id can be saved, then shows the party buttons.
	         */
	        public void onAuthSucceed() {
	        	token = mFacebook.getAccessToken();
			   	SharedPreferences settings = getSharedPreferences("happypics", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				 editor.putString("fb_token", token );
				editor.commit();
	        	// The request is asynchronous; its result arrives in GetNameRequestListener on a
	        	// background thread.
	        	mAsyncRunner.request("me", new GetNameRequestListener());
	        	mJoinPartyButton.setVisibility(View.VISIBLE); 
	       	 	mStartPartyButton.setVisibility(View.VISIBLE);
	       	 	mText.setVisibility(View.INVISIBLE);
	        }

	        public void onAuthFail(String error) {
	        }
	    }
	   
	 
	  public class GetNameRequestListener extends BaseRequestListener {

		
		/**
		 * Runs on the request's background thread, so the blocking HTTP call in getUserURI stays
		 * off the main thread. JSON or Facebook errors are only logged.
		 */
		public void onComplete(final String response, final Object state) {
	            try {
	                // process the response here: (executed in background thread)
	                Log.d("Facebook-Example", "Response: " + response.toString());
	                JSONObject json = Util.parseJson(response);
	                
	                // The id is saved under fb_id before the server lookup, so it is kept even if
	                // that lookup fails.
	                String fb_id = json.getString("id");
                	
                	// save the id in preferences 
                    SharedPreferences settings = getSharedPreferences("happypics", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("fb_id", fb_id);
					editor.commit();
					
					// get user uri 
					getUserURI(fb_id);
					
			        runOnUiThread(new Runnable() {
					      public void run() {
					      }
					    });

	            } catch (JSONException e) {
	                Log.w("Facebook-Example", "JSON Error in response");
	            } catch (FacebookError e) {
	                Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
	            }
	        }
	 }
	  
		/**
		 * Looks up the server's social_info record for fb_id and stores its user's resource_uri
		 * and id as user_uri and user_id. The call blocks, so it must run off the main thread. Any
		 * failure is only logged and leaves user_uri unset, and CreatePartyActivity then reads an
		 * empty string.
		 */
		public void getUserURI(String fb_id){
			
		    // Same request setup as CreatePartyActivity: Basic token header, JSON content type,
		    // and the simple factory's one-second read timeout.
		    String authStr = "Basic " + token;
		 
		    final HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
		    requestFactory.setReadTimeout(1000); 
		    
		    final RestTemplate restTemplate = new RestTemplate(requestFactory);
		    SimpleClientHttpRequestFactory simpleFactory = new SimpleClientHttpRequestFactory();
		    simpleFactory.setReadTimeout(1000);
		    restTemplate.setRequestFactory(simpleFactory);
		    
		    HttpHeaders requestHeaders = new HttpHeaders();
		    requestHeaders.setContentType(MediaType.APPLICATION_JSON);
		    requestHeaders.add("AUTHORIZATION",authStr);
  		    HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
		
	    try {
	    	     

				/* look up the user that belongs to the facebook id */
			    String getCode;
			    // For example, fb_id 12345 gives baseUrl +
			    // "/api/v1/socal_info/?uid=12345&format=json".
			    getCode = baseUrl + "/api/v1/socal_info/?uid="+ fb_id+"&format=json";
		        Log.i(TAG, "making call to " + getCode);
		       
					  // The body is read as a generic HashMap, so nested JSON arrives as lists and
					  // maps that are cast below.
					  ResponseEntity<?> responseEntity = restTemplate.exchange( getCode, HttpMethod.GET, requestEntity, HashMap.class);		
		           
				   HashMap body =  (HashMap)responseEntity.getBody();
				   
				   ArrayList<HashMap> objects = (ArrayList)body.get("objects");
				   // Only the first match is used; an empty list throws IndexOutOfBoundsException,
				   // which the catch below logs.
				   HashMap socialInfo = (HashMap)objects.get(0);
				  HashMap user = (HashMap)socialInfo.get("user");
				  
				  Log.w(TAG, "USER INFO **** " + user.get("resource_uri"));
				  
					// save users uri and id in preferences so we can get them 
				    SharedPreferences settings = getSharedPreferences("happypics", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					 editor.putString("user_uri",(String)  user.get("resource_uri"));
					 // If id is not a String, the cast throws before commit, so neither value is
					 // saved.
					 editor.putString("user_id", (String) user.get("id"));
	                editor.commit();
	                
					Log.w(TAG, "put info in prefs" +  user.get("resource_uri") + " and " + user.get("id"));
		    
				} catch (Exception e) {
					Log.e(TAG, "error" + e);

				}

	 }
	  
	    public class SampleLogoutListener implements SessionEvents.LogoutListener {
	        public void onLogoutBegin() {
	        	 // Hides the party buttons as soon as logout begins, undoing what onAuthSucceed
	        	 // shows.
	        	 mJoinPartyButton.setVisibility(View.INVISIBLE);
		       	 mStartPartyButton.setVisibility(View.INVISIBLE);
		       	 mText.setVisibility(View.VISIBLE);
	        }
	        
	        public void onLogoutFinish() {
	        }
	    }

}
