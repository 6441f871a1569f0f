/*
 * Lets a signed-in user create a party. The start button validates the name and optional passcode,
 * shows a progress dialog, and runs getPostParty on a background thread. That thread posts the
 * party as JSON with the stored Facebook token. It then fetches the created record from the
 * returned Location URI as a Party, opens PartyActivity with it and finishes. The token and user
 * URI are read in onCreate from the "happypics" preferences that HappypicsActivity fills after
 * login. Any failure dismisses the dialog, re-enables the button and shows a toast on the UI
 * thread.
 */
package com.talrerio.happypics;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.nullwire.trace.ExceptionHandler;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import models.Party;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class CreatePartyActivity extends Activity {
	
	private static String TAG = "Create Party";
	Button start_btn ; 
	EditText party_text;
	/**
	 * Copied from the text fields on each click, before the worker thread starts, so getPostParty
	 * reads this snapshot rather than the views.
	 */
	String name ; 
	EditText code_text ; 
	String code ; 
	
    String baseUrl ;
    private ProgressDialog m_ProgressDialog = null;
    SharedPreferences settings ; 
    SharedPreferences prefs ; 
    /**
     * Static and read from preferences in onCreate; if no token was ever stored it is an empty
     * string, and the header becomes just "Basic ".
     */
    public static String token ; 
    String userUri; 
    public static String APP_ID;
    /**
     * Result of the last validation; being static, it is shared by every instance of this
     * activity.
     */
    public static Boolean post ; 
    
	 public void onCreate(Bundle savedInstanceState) {
		 
		 super.onCreate(savedInstanceState);
		  setContentView(R.layout.createparty);
		 
		  start_btn = (Button)findViewById(R.id.start_btn);
		  party_text = (EditText)findViewById(R.id.pName);
		  code_text = (EditText)findViewById(R.id.pCode); 
		  prefs = PreferenceManager.getDefaultSharedPreferences(this);
		    baseUrl = getResources().getString(R.string.baseUrl);	    
			 // Uncaught exceptions are reported to the crashlog endpoint under baseUrl.
			 ExceptionHandler.register(this, baseUrl+"/crashlog/");
			 
		    post = true; 
			settings = getSharedPreferences("happypics", MODE_PRIVATE);
			// fb_token is stored on login and user_uri once the social_info lookup succeeds; a
			// missing key defaults to an empty string.
			token = settings.getString("fb_token", "");
			userUri = settings.getString("user_uri", "");
		    
		
		 
		 start_btn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	               	 
	           	// Read on the UI thread so the background thread never touches the EditText views.
	           	name = party_text.getText().toString();
	        	code = code_text.getText().toString(); 
	        
	        	 Runnable postNewPartyR = new Runnable(){
	      		   public void run() {
	      			
	      			 getPostParty();
	      		   }
	      		};

	      		
	      		// Validation stays on the UI thread because it shows toasts and starts animations
	      		// on the fields.
	      		post = valText();
	      		
	      		if (post == true){
	              m_ProgressDialog = ProgressDialog.show(CreatePartyActivity.this,    
	              "Please wait...", "Posting Party ...", true);
	      		
	              // Network calls are kept off the main thread. The button is disabled so a second
	              // tap cannot start a duplicate post; only the failure paths enable it again.
	              Thread thread =  new Thread(null, postNewPartyR, "PartyPictureBackground");
				  thread.start();
				   start_btn.setEnabled(false);
	      		}
	      		
	      		
	            }
	        });
		
    }
	 
	// validate text 
	 private Boolean valText(){
		 Log.d(TAG, "code text has lost focus"); 
	       
	        // An empty passcode is accepted; otherwise only uppercase letters, digits and spaces
	        // up to 10 characters pass. For example "PARTY 7" passes, "party" fails the pattern,
	        // and "ABCDEFGHIJK" (11 chars) fails the length. The name must be non-empty. Each
	        // failing field gets a toast and a shake, and the combined result is stored in post
	        // and returned.
	        Pattern p = Pattern.compile("[A-Z 0-9]*");
	        Matcher m = p.matcher(code_text.getText().toString());
	      
	        
	        // Reset before checking so an earlier failure does not stick once the user corrects
	        // the input.
	        post = true ; 
	        
	        if (code_text.length() <= 0){
	        	// an empty code is allowed
	        } else if  (!m.matches() || code_text.length() > 10 ) {
	          post = false; 
        	  Toast.makeText(this, "No longer then 10 char long \n No spaces please." , Toast.LENGTH_LONG).show();
        
        	  Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        	  code_text.startAnimation(shake);
	        }
	        
	        // Checked independently of the passcode, so both fields can shake and toast in one
	        // click.
	        if (party_text.length() < 1){
	        	 post = false; 
        	  Toast.makeText(this, "Please enter a party name" , Toast.LENGTH_LONG).show();
        	  Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        	  party_text.startAnimation(shake);
	        }
	        
	      

	        return post ; 
	 }
	 
	/**
	 * Runs on the worker thread and changes the UI only through runOnUiThread. It posts the party,
	 * then reads it back from its Location URI. Success hands the Party to PartyActivity; an
	 * exception at either stage gets the same recovery.
	 */
	private void getPostParty(){
	    	
		 
		 Log.i(TAG, name + " " + code);


		    // The stored Facebook token is sent as the Basic authorization value.
		    String authStr = "Basic " + token;

		    final HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
		    requestFactory.setReadTimeout(1000); 
		    
		    
		    final RestTemplate restTemplate = new RestTemplate(requestFactory);
		    SimpleClientHttpRequestFactory simpleFactory = new SimpleClientHttpRequestFactory();
		    simpleFactory.setReadTimeout(1000);
		    // This simple factory replaces the one given to the constructor, so its one-second
		    // read timeout is what the requests use.
		    restTemplate.setRequestFactory(simpleFactory);
		    
		    HttpHeaders requestHeaders = new HttpHeaders();
		    requestHeaders.setContentType(MediaType.APPLICATION_JSON);
		    requestHeaders.add("AUTHORIZATION",authStr);
  		    HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
	    
	    
	    // make a request
	    try {
		    
		    
		  String postUrl;
		  postUrl = baseUrl + "/api/v1/party/";
		  Log.i(TAG, "making call to " + postUrl);

		  // lat and lon are sent as "0" and slug as "tester"; passcode is an empty string when the
		  // user left it blank.
		  Map<String, String> sendData = new HashMap<String, String>();
		  sendData.put("name", name);
		  sendData.put("lat", "0");
		  sendData.put("lon", "0");
		  sendData.put("slug", "tester");
		  sendData.put("passcode", code);
		  sendData.put("host", userUri);
		  

		  
	      JSONObject json = new JSONObject(sendData);
		 
	        // crashers holds only the creator's user URI and is added after wrapping, because the
	        // map holds only string values.
	        JSONArray crashers = new JSONArray();
	        crashers.put(userUri);
	        
		    
		  
		  json.put("crashers", crashers);
		  
		  
		  Log.i(TAG, "sending data: " + json.toString()); 

		  // Reuses the headers that carry the JSON content type and the authorization value.
		  HttpEntity<String> entity = new HttpEntity<String>(json.toString(), requestHeaders);
					    

		  // Send the request as JSON data to the server so we can create new party
		  final URI URIresponse = restTemplate.postForLocation(postUrl, entity);
		  // postForLocation returns the response's Location header. If the server sends none, the
		  // null URI throws here and the outer catch handles it.
		  Log.d(TAG, "URI got back:" + URIresponse.toString());
		  
		  // Accept is added only for the follow-up GET; the POST entity was already built.
		  requestHeaders.setAccept(Collections.singletonList(new MediaType("application", "json")));
		  requestEntity = new HttpEntity<Object>(requestHeaders);
		

		 
		  
		try {
			// Make another request to the external resource using the URI provided
		  // in the response
			
		String someUrl = URIresponse + "?format=json";
	
		// A returned URI U is requested as U?format=json.
		Log.w(TAG, "TRYING TO MAKE THIS WORK  *************************" + someUrl);
		
		  // The GET sends the authorization header plus the JSON Accept header, and its body is
		  // deserialized into a Party.
		  ResponseEntity<Party> responseEntity = restTemplate.exchange(someUrl, HttpMethod.GET, requestEntity, Party.class);
		 
		  Party response = responseEntity.getBody();
		 
		  // If pictures is null this throws, which sends control to the inner catch.
		  Log.i(TAG, "response  tesing getting party info " + response.pictures.length);
		  Log.i(TAG, "response  tesing getting party info " + response.name);

		  
      	// The dialog was shown from the UI thread, so it is dismissed there.
      	runOnUiThread(new Runnable() {
            public void run() {
                 m_ProgressDialog.dismiss();
          }
        }); 
        
        Bundle bundle = new Bundle();
        // Party travels as a Parcelable under the key "party".
        bundle.putParcelable("party", response); 
        
		  Intent myIntent = new Intent(getBaseContext(), PartyActivity.class);
		  myIntent.putExtras(bundle);
		  
		  startActivity(myIntent);
		  // Finishing removes this form, so Back from the party screen does not return to it.
		  finish();
		  

		
		} catch (Exception e) {
			// Covers the read-back and launch step: the party may already exist on the server, but
			// the UI recovers exactly as for a failed post.
			Log.e(TAG, "error" + e);
			runOnUiThread(new Runnable() {
	            public void run() {
	            	start_btn.setEnabled(true);
	            	m_ProgressDialog.dismiss();
	            	Toast.makeText(CreatePartyActivity.this, 
							"There was an error. Please make sure you are connected and try again", Toast.LENGTH_LONG).show();
	            }
	          });

		}
	      
	    
	    } catch (Exception e) {
		
		  // Covers failures before or during the POST, including building the JSON and a missing
		  // Location header.
		  Log.e(TAG, "error" + e);
		
		  runOnUiThread(new Runnable() {
	            public void run() {
	            	
	            	start_btn.setEnabled(true);
	            	m_ProgressDialog.dismiss();
	            	Toast.makeText(CreatePartyActivity.this, 
							"There was an error. Please make sure you are connected and try again", Toast.LENGTH_LONG).show();
	            }
	          });
	   
	}

    }
		
}
