/*
 * Shows a list of parties fetched from a JSON API and opens a party's detail screen when a row is
 * tapped. onCreate builds the list, the adapter and the button handlers. A refresh or a party-code
 * search clears the list, shows a progress dialog and starts a background thread that calls
 * getParties. getParties fetches through getPartyList, then posts returnRes to the UI thread to
 * fill the adapter and show or hide the "no party" image. The connectError flag, set by the fetch
 * code, decides whether an empty result shows that image, and a "refresh" flag in shared
 * preferences makes onResume trigger one refresh and then clear the flag.
 */
package com.talrerio.happypics;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.nullwire.trace.ExceptionHandler;

import helper.ImageDownloader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import models.Party;
import models.PartyListContainer;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class PartyListActivty extends ListActivity {
	public static String TAG = "PARTY LIST";
	
	private PartyAdapter m_adapter; 
	/**
	 * Runs getParties() on a worker thread; built once in onCreate and reused by the refresh
	 * listener.
	 */
	private Runnable getParties;
	/**
	 * Shared between the UI thread and the worker: each load replaces it with a new dialog, and
	 * the worker dismisses it when the fetch ends.
	 */
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * Starts as the adapter's backing list; each successful fetch replaces it with a new list, so
	 * afterwards it is a different object from the one the adapter holds.
	 */
	private ArrayList<Party> m_parties = null;
	ListView myList;
	public static String APP_ID;
	private static Facebook mFacebook;
	/**
	 * Static so the static getPartyList(String) can build its URL; set in onCreate before any load
	 * starts.
	 */
	static String baseUrl;
	SharedPreferences settings;
	/**
	 * True after a failed request; returnRes reads it to keep the "no party" image hidden when an
	 * empty list comes from an error rather than from the server.
	 */
	Boolean connectError = false;
	/**
	 * Static for the same reason as baseUrl; read from the "fb_token" preference and sent in the
	 * authorization header of every request.
	 */
	public static String token;
	
	private final ImageDownloader imageDownloader = new ImageDownloader();
	TableLayout partyTable;
	ImageView refresh;
	ImageView search;
	ImageView no_party;
	View.OnClickListener refreshListener;
	View.OnClickListener searchListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.partylist);
		
		ExceptionHandler.register(this, "http://203.0.113.45:8000/crashlog/");
		
		mFacebook = new Facebook(getString(R.string.APP_ID));
		
		// base URL for all API calls
		baseUrl = getResources().getString(R.string.baseUrl);
		
		// setup auto crash reporting (sends us info on any uncaught exceptions etc ...)
		ExceptionHandler.register(this, baseUrl + "/crashlog/");

		
		// These private preferences hold the saved token and the "refresh" flag that onResume
		// consumes.
		settings = getSharedPreferences("happypics", MODE_PRIVATE);
		token = settings.getString("fb_token", "");
		
		refresh = (ImageView) findViewById(R.id.refresh);
		search = (ImageView) findViewById(R.id.serach);
		
		no_party = (ImageView) findViewById(R.id.no_party);
		
		
		// Passing true makes the child animations share one interpolator.
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(110);
		set.addAnimation(animation);

		// Y runs from -2.0 to 0 of the row's own height, so each row slides down from two row
		// heights above its slot while fading in.
		animation = new TranslateAnimation(
		    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
		    Animation.RELATIVE_TO_SELF, -2.0f, Animation.RELATIVE_TO_SELF, 0.0f
		);
		animation.setDuration(100);
		set.addAnimation(animation);

		// A delay of 0.5 staggers the rows: each row starts half an animation duration after the
		// previous one.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		ListView listView = getListView();
		listView.setLayoutAnimation(controller);
		
		
		m_parties = new ArrayList<Party>();
		m_adapter = new PartyAdapter(this, R.layout.partylistrow, m_parties);
		
		setListAdapter(m_adapter);
		
		
		getParties = new Runnable() {
			public void run() {
				getParties();
			}
		};
		
		// when no refresh is pending (onResume handles that case), load the list now
		if(!settings.getBoolean("refresh", false)) {
		    m_ProgressDialog = ProgressDialog.show(PartyListActivty.this,"Please wait...", "Getting Party List ...", true);
			Thread thread =  new Thread(null, getParties, "PartyListBackground");
		    thread.start();
		}
		
		// when we hit the refresh button
		refreshListener = new View.OnClickListener() {
			public void onClick(View v) {                        
				// Clears the list the current adapter holds, and a fresh adapter then wraps that
				// same empty list, so old rows vanish before the worker's result arrives.
				m_parties.clear();
				m_adapter = new PartyAdapter(PartyListActivty.this, R.layout.partylistrow, m_parties);
				setListAdapter(m_adapter);
				
			    m_ProgressDialog = ProgressDialog.show(PartyListActivty.this,"Please wait...", "Getting Party List ...", true);
				Thread thread =  new Thread(null, getParties, "PartyListBackground");
			    thread.start();
			}
		};
		refresh.setOnClickListener(refreshListener);
		
		// asks for a party code and looks up matching parties
		searchListener = new View.OnClickListener() {
			public void onClick(View v) {               
				AlertDialog.Builder alert = new AlertDialog.Builder(PartyListActivty.this);

				alert.setTitle("Look up a party");
				alert.setMessage("Enter in the party code.");

				// Set an EditText view to get user input 
				final EditText input = new EditText(PartyListActivty.this);
				
				alert.setView(input);

				alert.setPositiveButton("Ok", new
				DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The Editable is captured here and only turned into the code string on
						// the worker thread.
						final Editable value = input.getText();
						
						Runnable getPartiesCode = new Runnable() {
							public void run() {
								getParties(value.toString());
							}
						};
						
						// Same steps as a refresh, except that the worker runs getParties(String)
						// with the typed code.
						m_parties.clear();
						m_adapter = new PartyAdapter(PartyListActivty.this, R.layout.partylistrow, m_parties);
						setListAdapter(m_adapter);
						m_ProgressDialog = ProgressDialog.show(PartyListActivty.this,"Please wait...", "Looking up parties ...", true);
						Thread thread =  new Thread(null, getPartiesCode, "PartyListCodeBackground");
					    thread.start();
					}
				});

				alert.setNegativeButton("Cancel", new
				DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

				alert.show();
			}
		};
		search.setOnClickListener(searchListener);
		
		
		// The "no party" image doubles as a button that opens CreatePartyActivity; returnRes shows
		// it only when a load returned nothing without an error.
		no_party.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(v.getContext(), CreatePartyActivity.class);
	        	startActivity(myIntent);
			}
		});
	}
	
	protected void onResume() {
		
		// onCreate skips its own load when this flag is set, because onResume runs after onCreate
		// and loads here instead. performClick runs refreshListener at once, and the flag is then
		// cleared so the next resume does not reload.
		if(settings.getBoolean("refresh", false) ) {
			refresh.performClick();
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("refresh", false);
			editor.commit();
		}
	
		super.onResume();
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes m_parties; returnRes copies m_parties into the adapter in the same
		// order, so rows and indices line up.
		Party party = m_parties.get(position);
		Log.d(TAG, "clicked on party: " + party.name);
		
		Bundle bundle = new Bundle();
		
		// The whole Party goes to PartyActivity as a Parcelable under the key "party".
		bundle.putParcelable("party", party);
		
		Intent intent = new Intent(v.getContext(),
				PartyActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * Caches a row's views; one instance is stored as the tag of each inflated row.
	 */
	class ViewHolder {
		TextView tt;
		TextView bt;
		TextView pt;
		ImageView pic;
	}
	
	private class PartyAdapter  extends ArrayAdapter<Party> {
		 
        private ArrayList<Party> items;
        /**
         * Holder of the row currently being bound; getView reassigns it on every call.
         */
        ViewHolder holder;
 
        public PartyAdapter(Context context, int textViewResourceId, ArrayList<Party> items) {
                // ArrayAdapter keeps the passed list, so add() in returnRes appends to this same
                // items list that getCount and getItem read.
                super(context, textViewResourceId, items);
                this.items = items;
        }
        @Override
        public int getCount() { return items.size(); }

        @Override
        public Party getItem(int position) { return items.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                
                // New rows are inflated and tagged with a fresh holder, and recycled rows reuse
                // theirs; the text views are still looked up by id below for every row.
                if(v == null) {
                    holder = new ViewHolder();
                	    
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.partylistrow, null);
                    
                    v.setTag(holder);
                } else holder = (ViewHolder) v.getTag();

                Party p = items.get(position);
                Log.d(TAG, "in getview this is p: " + p.toString());

                // -------------
                // PARTY
                // -------------
                if (p != null) {
	                	holder.tt = (TextView) v.findViewById(R.id.toptext);
	                    holder.bt = (TextView) v.findViewById(R.id.bottomtext);
	                    holder.pt = (TextView) v.findViewById(R.id.pictext);
	                    
	                    // The null checks let the row layout omit any of these views.
	                    if(holder.tt != null)
	                            holder.tt.setText(p.name);
	                    
	                    if(holder.bt != null)
	                            holder.bt.setText("Started " + p.human_time + " ago, by " + p.host.first_name);
	                    
	                    if(holder.pt != null) {
	                    	// Example: two pictures give "2 pictures, last updated " plus the
	                    	// first picture's human_time plus " ago", while zero pictures give
	                    	// just "0 pictures".
	                    	String temp = p.pictures.length + " pictures";
	                    	
	                    	if(p.pictures.length > 0) {
	                    		temp += ", last updated " + p.pictures[0].human_time + " ago";
	                    	}
	                    	holder.pt.setText(temp);
	                    }
                }

                return v;
        }
	}
	
	private Runnable returnRes = new Runnable() {
		public void run() {
			// Touches the adapter and views, so it is always posted through runOnUiThread.
			Log.w(TAG, "Doing return resources:  " + m_parties.size());
			
			if(m_parties != null && m_parties.size() > 0) {	
				no_party.setVisibility(View.GONE);
				
				// The adapter still holds the list it was built with, not the new m_parties from
				// the worker, so each fetched party is copied into it with add().
				m_adapter.notifyDataSetChanged();
			    for(int i=0;i<m_parties.size();i++)
			    	m_adapter.add(m_parties.get(i));
			    
			}
			else if(!connectError){
				no_party.setVisibility(View.VISIBLE);
			}
		
			// This final notify also covers the empty case, so the list redraws either way.
			m_adapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Loads the party list in the background and hands the result to the UI thread.
	 */
	private void getParties() {
		try {
			// Runs on the worker thread and replaces m_parties; on an exception the previous list
			// stays and the message is only logged.
			m_parties = getPartyList();
			
			Log.i(TAG, "GOT ARRAY:  " + m_parties.size());
			
		}  catch (Exception e) {
			Log.e(TAG,"BACKGROUND_PROC:* " + e.getMessage()); 
		}
	 		try {
	 			
			// Any exception from dismiss is swallowed so returnRes is still posted.
			m_ProgressDialog.dismiss();
		} catch(Exception e) { }
		// Posted even after a failure, so the empty-state check still runs.
		runOnUiThread(returnRes);
	}
	
	/**
	 * Loads the parties matching a party code in the background and hands the result to the UI thread.
	 */
	private void getParties(String code) {
		try {
			m_parties = getPartyList(code);
			// getPartyList(String) is static and cannot reach connectError, so this caller sets
			// and clears the flag.
			connectError = false;
			
			Log.i(TAG, "GOT ARRAY:  " + m_parties.size());
			
		}  catch (Exception e) {
			Log.e(TAG,"BACKGROUND_PROC:* " + e.getMessage()); 
			// the lookup failed: no "no party" hint, and the error toast
			connectError = true;
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(PartyListActivty.this, "There was an error. Please try refreshing the list",
							Toast.LENGTH_LONG).show();
				}
			});
		}
	 		try {
			m_ProgressDialog.dismiss();
		} catch(Exception e) { }
		runOnUiThread(returnRes);
	}
	
	/**
	 * Fetches the party list from the API.
	 * 
	 * @return the parties returned by the server
	 */
	public ArrayList<Party> getPartyList() {
		Party[] a = null;
		
		// setRequestFactory below swaps in a SimpleClientHttpRequestFactory, so requests go
		// through that one, with the same 1000 ms read timeout.
		ClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory();
		  // Set read timeout to 1 sec.
		  ((HttpComponentsClientHttpRequestFactory) factory).setReadTimeout(1000);
		RestTemplate restTemplate = new RestTemplate(factory);
		
		SimpleClientHttpRequestFactory simpleFactory = new SimpleClientHttpRequestFactory();
		simpleFactory.setReadTimeout(1000);
		restTemplate.setRequestFactory(simpleFactory);
		
		// Set the Accept header for "application/json"
	    HttpHeaders requestHeaders = new HttpHeaders();
	    requestHeaders.setAccept(Collections.singletonList(new MediaType("application", "json")));
	    
	    // "Basic " followed by the token loaded from preferences in onCreate.
	    String authStr = "Basic " + PartyListActivty.token;
	    requestHeaders.add("AUTHORIZATION", authStr);
	    
	    HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
		
	    try {
	    	
		    // Asks for at most the first 60 parties, starting at offset 0.
		    String uri = baseUrl + "/api/v1/party/?offset=0&limit=60&format=json";
		    
		    // The JSON body is mapped into a PartyListContainer, whose objects array holds the
		    // parties.
		    ResponseEntity<PartyListContainer> responseEntity = restTemplate.exchange(uri, HttpMethod.GET, requestEntity, PartyListContainer.class);
		    PartyListContainer p = responseEntity.getBody();
		    
		    a = p.objects;
		    
		    // Cleared on success so that an earlier failure no longer hides the empty-state image.
		    connectError = false;
	    } catch(Exception e) {
	    	Log.e(TAG,"error" + e);
	    	
	    	// flag the failure so the "no party" hint is not shown, and tell the user to refresh
	    	connectError = true;
	    	
	    	// The toast and the dialog must be handled on the UI thread, so both happen in this
	    	// posted Runnable.
	    	PartyListActivty.this.runOnUiThread(new Runnable() {
	            public void run() {
	            	try {
	            		m_ProgressDialog.dismiss();
	            	} catch(Exception ex) { 
	            		
	            	}
	                Toast.makeText(PartyListActivty.this, "There was an error. Please try refreshing the list",
	                  Toast.LENGTH_LONG).show();
	            }
	        });
	    }
		return new ArrayList<Party>(Arrays.asList(a));
	}
	
	
	/**
	 * Fetches the parties whose passcode contains the given code.
	 * 
	 * @return the parties returned by the server
	 */
	public static ArrayList<Party> getPartyList(String code) {
		// Static, so it reads only the static baseUrl and token, and a failure here is only
		// logged; the caller sets connectError.
		Party[] a = null;
		
		ClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory();
		  // Set read timeout to 1 sec.
		  ((HttpComponentsClientHttpRequestFactory) factory).setReadTimeout(1000);
		RestTemplate restTemplate = new RestTemplate(factory);
		
		SimpleClientHttpRequestFactory simpleFactory = new SimpleClientHttpRequestFactory();
		simpleFactory.setReadTimeout(1000);
		restTemplate.setRequestFactory(simpleFactory);
		
		// Set the Accept header for "application/json"
	    HttpHeaders requestHeaders = new HttpHeaders();
	    requestHeaders.setAccept(Collections.singletonList(new MediaType("application", "json")));
	    
	    String authStr = "Basic " + PartyListActivty.token;
	    requestHeaders.add("AUTHORIZATION", authStr);
	    
	    HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
		
	    // the code is passed as a URI variable so it gets encoded
	    try {
	    	
		    // Returns at most 80 parties whose passcode contains the code.
		    String uri = baseUrl + "/api/v1/party/?passcode__icontains={code}&offset=0&limit=80&format=json";
		    
		    ResponseEntity<PartyListContainer> responseEntity = restTemplate.exchange(uri, HttpMethod.GET, requestEntity, PartyListContainer.class, code);
		    PartyListContainer p = responseEntity.getBody();
		    
		    a = p.objects;
		    
		    // Logs the URI template with {code} unexpanded, next to the raw code.
		    Log.w(TAG, "Got parties with code: " + code + " " + uri);
		    
	    } catch(Exception e) {
	    	Log.e(TAG,"error" + e);
	    }
		return new ArrayList<Party>(Arrays.asList(a));
	}

}
