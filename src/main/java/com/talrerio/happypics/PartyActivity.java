/*
 * Shows one party's pictures in a list and lets the user enlarge one with a 3D flip, share a link,
 * take and upload a photo, and poll the server for newer pictures. The party arrives as a
 * Parcelable intent extra, and its bundled pictures fill the adapter first, through getPictures on
 * a background thread and then returnRes on the UI thread. Refreshing and uploading run on worker
 * threads that replace m_pictures, then hand off to returnNewRes on the UI thread, which inserts
 * only the entries beyond picturListSize. refresh_flag stops a second refresh from starting while
 * one runs, and applyRotation, DisplayNextView and SwapViews chain the two halves of the flip.
 */
package com.talrerio.happypics;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nullwire.trace.ExceptionHandler;

import helper.ImageDownloader;
import helper.Rotate3dAnimation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import models.Party;
import models.Picture;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class PartyActivity extends ListActivity {
	private static String TAG = "PARTY LIST";
	private static final int CAMERA_REQUEST = 1888; 
	private PictureAdapter m_adapter;
	
	/**
	 * Background jobs built in onCreate and onActivityResult; each runs on its own Thread and ends
	 * by posting a UI-thread Runnable.
	 */
	private Runnable getPictures;
	private Runnable postPicture;
	private Runnable getNewPictures;
	ImageButton cameraBtn, cameraBtnNo,shareBtn,shareBtn_flipped;
	ImageView refresh;
	/**
	 * Static so the share listener and the adapter's click handlers can reach the enlarged view;
	 * only SwapViews shows or hides it.
	 */
	static ImageView bigImage;
	TextView code, title;
	Party party;
	TableLayout partyTable;
	/**
	 * True while a refresh thread is pending: set before getNewPictures starts and cleared by it
	 * just before returnNewRes is queued, so taps on refresh are ignored in between.
	 */
	boolean refresh_flag =false;
	/**
	 * Camera output file on external storage, named after the party; the capture intent writes
	 * here and postNewPicture reads it back, so each new photo overwrites the previous one.
	 */
	File dest;
	DisplayMetrics dm;
	String baseUrl;
	SharedPreferences settings;
	private final ImageDownloader imageDownloader = new ImageDownloader();
	/**
	 * Hash of the picture last enlarged, appended to the share link while the big image is
	 * visible.
	 */
	private static String curPicHash;
	/**
	 * Number of pictures the adapter held after the last load; returnNewRes compares the fresh
	 * list's size against it to find how many entries are new.
	 */
	private int picturListSize = 0;
	
	private ViewGroup mContainer;
    ImageView frame;
    String userID;
    private ProgressDialog m_ProgressDialog = null; 
    /**
     * Each background load assigns a whole new list here instead of changing the old one, and the
     * UI thread reads it afterwards.
     */
    private ArrayList<Picture> m_pictures = null;
    public static String token;
    private ListView partyList;
    /**
     * Set by getNewPictures on any request or parsing failure; it chooses the error toast over the
     * no-new-pictures toast and keeps cameraBtnNo hidden in returnRes.
     */
    boolean connectError=false;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.party);
        dm = new DisplayMetrics();
        curPicHash = "";
        cameraBtn = (ImageButton) findViewById(R.id.camera_btn);
        cameraBtnNo = (ImageButton) findViewById(R.id.camera_btn_no);
        shareBtn = (ImageButton) findViewById(R.id.share_btn);
        refresh = (ImageView) findViewById(R.id.refresh);
        baseUrl = getResources().getString(R.string.baseUrl);
        // Crash reports go to the crashlog path under the same base URL that API calls and image
        // downloads use.
        ExceptionHandler.register(this, baseUrl + "/crashlog/");
        Intent i = getIntent();
        // The launching intent must carry a Party under the "party" key; without extras this line
        // throws before any view is wired.
        party = i.getExtras().getParcelable("party");
        title = (TextView) findViewById(R.id.title);
        title.setText(party.name);
        partyList = (ListView) findViewById(android.R.id.list);
        
        bigImage = (ImageView) findViewById(R.id.bigpicture);
        mContainer = (ViewGroup) findViewById(R.id.relativeLayout1);
		mContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
        bigImage.setClickable(true);
        bigImage.setFocusable(true);
        dest = new File(Environment.getExternalStorageDirectory(),
        		party.name+".jpg");
        
        settings = getSharedPreferences("happypics", MODE_PRIVATE);
		// user_id falls back to "1" when it was never stored; the token read next is sent as the
		// Basic credential in getNewPictures.
		userID = settings.getString("user_id","1");	
		token = settings.getString("fb_token","");
		
		Log.d(TAG, "Party Name: " + party.resource_uri);
		// Parties without a passcode get no header row, so code stays null for them.
		if (party.passcode.length() > 0){
			ListView lv = getListView();
			ViewGroup header = (ViewGroup)getLayoutInflater().inflate(R.layout.party_header, lv,false);
			lv.addHeaderView(header, null, false);
			code = (TextView) findViewById(R.id.code);
			code.setText("Party code: " + party.passcode);
		}
		
		//FOR GETTING LIST VIEWS
		m_pictures = new ArrayList<Picture>();
		
		// The adapter keeps this first list instance; later loads assign new lists to m_pictures
		// and copy their items into the adapter through add or insert.
		this.m_adapter = new PictureAdapter(this, R.layout.partypicturerow, m_pictures);
		setListAdapter(m_adapter);
		getPictures = new Runnable(){
            public void run() {
            	getPictures();
            }
         };
        getNewPictures = new Runnable(){
            public void run() {
            	getNewPictures();
            }
         };
		// The initial load makes no network call, but it still goes through a thread and
		// runOnUiThread, just like the refresh path.
		Thread thread =  new Thread(null, getPictures, "PartyPictureBackground");
        thread.start();
        
        
		cameraListener = new OnClickListener() { 
			    public void onClick(View v) { 
			    	Log.i(TAG, "Camera button pressed");
			        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
			        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(dest)); 
			        // Request code 100 must match the check in onActivityResult; EXTRA_OUTPUT
			        // makes the camera write the full image to dest.
			        startActivityForResult(cameraIntent, 100);
			        
			    }  
			 
			};
		cameraBtn.setOnClickListener(cameraListener);
		cameraBtnNo.setOnClickListener(cameraListener);
		
		shareListener = new OnClickListener() { 
		    public void onClick(View v) { 
		    	Log.i(TAG, "Share button pressed");
		    	Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,  "Happy Pics");
				// With a picture enlarged, the link points to that picture through curPicHash;
				// otherwise it points to the party and includes the passcode.
				if (bigImage.getVisibility() == View.VISIBLE){
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Check out this picture from " + party.name + "  http://partyshots.example/party/"+party.hash+"/"+curPicHash+" ");
				} else {
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Check out my pictures from " + party.name + "  http://partyshots.example/party/"+party.hash+" Party code is: "+party.passcode);
				}
				startActivity(Intent.createChooser(sharingIntent, "Share using"));
		    } 
		};
		shareBtn.setOnClickListener(shareListener);
		
		refreshListener = new OnClickListener() { 
		    public void onClick(View v) { 
		    	if (refresh_flag==false){
			    	Toast toast = Toast.makeText(PartyActivity.this, "checking for new pictures", 10000);
					toast.show();
					refresh_flag=true;
					Thread thread =  new Thread(null, getNewPictures, "PartyPictureBackground");
			        thread.start();
		    	}
		    } 
		};
		refresh.setOnClickListener(refreshListener);
        
        bigImage.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	// Position -1 tells SwapViews to return to the list; this closing half turns 180
		    	// degrees, while opening turns 90.
		    	applyRotation(-1, 0, 180);
		    }
        });
    }
    /**
     * Detaches drawable callbacks across the whole layout so the destroyed activity is not held by
     * its images, then requests a collection.
     */
    protected void onDestroy() {
        super.onDestroy();
    	unbindDrawables(findViewById(R.id.relativeLayout1));
        System.gc();
    }
    
    
    /**
     * Walks the view tree depth first, clearing background callbacks and then emptying each group.
     * AdapterView subclasses such as ListView throw on removeAllViews, and the empty catch absorbs
     * that so the walk carries on.
     */
    private void unbindDrawables(View view)
    {
        if (view.getBackground() != null)
        {
        	view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
            	unbindDrawables(((ViewGroup) view).getChildAt(i));
            	
            }
            try{
            	((ViewGroup) view).removeAllViews();
            }catch(Exception e){}
        	
        }
    }
    
    public void onBackPressed() {
	    // performClick runs the bigImage listener, so Back flips to the list instead of leaving
	    // the activity.
	    if (bigImage.isShown()){
	    	bigImage.performClick();
	    }else{
	    	finish();
	    }
	}
    
	OnClickListener shareListener;
	
	OnClickListener refreshListener;
	
	OnClickListener cameraListener;
	
    /**
     * Runs on the UI thread after getPictures. It copies every loaded picture into the adapter and
     * records the count; an empty party shows cameraBtnNo unless a connection error is flagged.
     * The dismiss is wrapped because m_ProgressDialog can still be null.
     */
    private Runnable returnRes = new Runnable() {
        public void run() {
        	Log.w(TAG, "Doing return resources:  " + m_pictures.size());
            if(m_pictures != null && m_pictures.size() > 0){
            	m_adapter.notifyDataSetChanged();
    			for(int i=0;i<m_pictures.size();i++)
    				m_adapter.add(m_pictures.get(i));
    			picturListSize = m_pictures.size();
    		}else{
    			if (connectError==false){
    				cameraBtnNo.setVisibility(View.VISIBLE);
    			}
    		}
    		try{
    			m_ProgressDialog.dismiss();
    		}catch(Exception e){}
    		
    		m_adapter.notifyDataSetChanged();
        }
	};
	
	private Runnable returnNewRes = new Runnable() {
        public void run() {
        	Log.w("TAG","in returnNewRES **************");
        	// Example: five pictures shown and seven returned give diff 2.
        	int diff = m_pictures.size() - picturListSize;
        	Log.w(TAG, "Doing return resources:  " + m_pictures.size());
            if(m_pictures != null && diff > 0){
            	cameraBtnNo.setVisibility(View.GONE);
            	m_adapter.notifyDataSetChanged();
            	// Stores a refresh marker in the shared preferences whenever new pictures arrive.
            	SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("refresh", true);
				editor.commit();
    			// The first diff entries of the fresh list count as new. Inserting them at the top
    			// from index diff-1 down to 0 keeps their order: with diff 2, entry 1 goes in
    			// first, then entry 0 lands above it, giving entry 0, entry 1, then the old rows.
    			for(int i=(diff-1);i>=0;i--){
    				m_adapter.insert(m_pictures.get(i),0);
    			}
    			picturListSize = m_pictures.size();
    			m_adapter.notifyDataSetChanged();
    		}else{
    			// This already runs on the UI thread, so the nested runOnUiThread shows the toast
    			// at once.
    			PartyActivity.this.runOnUiThread(new Runnable() {
    	            public void run() {
    	            	Toast toast = Toast.makeText(PartyActivity.this, connectError ? "There was an error. Please try again" : "Sorry,  No new pictures", 10000);
    	    			toast.show();
    	            }
    	         });
    			
    		}
    		try{
    			
    			m_ProgressDialog.dismiss();
    		}catch(Exception e){}
        }
	};
	
    
    /**
     * Backs the list with the adapter's own picture list; count and items come straight from it,
     * and each item's id is its position.
     */
    private class PictureAdapter extends ArrayAdapter<Picture> {

        private ArrayList<Picture> items;
        private LayoutInflater mInflater;

        public PictureAdapter(Context context, int textViewResourceId, ArrayList<Picture> items) {
                super(context, textViewResourceId, items);
                mInflater = LayoutInflater.from(context);
                this.items = items;
        }
        
        @Override
        public boolean isEnabled (int position) { 
            return false;
        }
       
        @Override
        public int getCount(){
				return items.size();
        }
        @Override
        public Picture getItem(int position){
                return items.get(position);
        }
        @Override
        public long getItemId(int position){
                return position;
        }
        @Override
		public View getView(final int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.partypicturerow, null);
					convertView.setTag(holder);
					
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				final Picture p = items.get(position);
				Log.d(TAG, "in getview this is p: " + p.taker.username);
				if (p != null) {
						holder.tt = (TextView) convertView.findViewById(R.id.toptext);
						holder.bt = (TextView) convertView.findViewById(R.id.bottomtext);
						holder.pic = (ImageView) convertView.findViewById(R.id.picture);
						if (holder.pic != null){
							imageDownloader.download(baseUrl + p.phone_sm, holder.pic);
					            		         
							holder.pic.setAdjustViewBounds(true);
							FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)holder.pic.getLayoutParams();
						    params.height=FrameLayout.LayoutParams.WRAP_CONTENT;
						    params.width=FrameLayout.LayoutParams.FILL_PARENT;
						    params.gravity=Gravity.CENTER;
						    holder.pic.setLayoutParams(params);
						    holder.pic.setOnClickListener(new OnClickListener() {
								    public void onClick(View v) {
								    	Log.i(TAG, "Clicked on a image");
								    	imageDownloader.download(baseUrl + p.phone_large, bigImage);
								    	curPicHash = p.hash;
								    	// Any position of 0 or above selects the opening branch of
								    	// SwapViews; the value is not used for anything else.
								    	applyRotation(position, 0, 90);
								    }
								});
						}
						if (holder.tt != null) {
								holder.tt.setText(p.taker.first_name + " " + p.taker.last_name);
						}
						
						if (holder.bt != null) {
								holder.bt.setText(p.human_time + " ago");
						}
				}
					return convertView;
		}
    }
    
    /**
     * Builds the list from the pictures bundled in the Party extra. A failure is only logged and
     * leaves the empty list, so returnRes shows the no-pictures state.
     */
    private void getPictures() 
	{ 
    	try{
    		m_pictures = new ArrayList<Picture>(Arrays.asList(party.pictures));
    		
			Log.i(TAG, "GOT ARRAY:  " + m_pictures.size() );
        }catch(Exception e){
          Log.e(TAG, "BACKGROUND_PROC:* "+ e.getMessage());
        }
        runOnUiThread(returnRes);
    }
    
	/**
	 * Fetches the party again as JSON with the stored token as a Basic credential, replaces
	 * m_pictures with its pictures, then clears refresh_flag and posts returnNewRes. The request
	 * blocks, so this runs only on a worker thread.
	 */
	private void getNewPictures() 
	{ 
	    	try{
				Party response = new Party();
								      
					HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
					
					// set the read timeout to one second
					requestFactory.setReadTimeout(1000);
					
					RestTemplate restTemplate = new RestTemplate(requestFactory);
					SimpleClientHttpRequestFactory simpleFactory = new SimpleClientHttpRequestFactory();
					simpleFactory.setReadTimeout(1000);
					// This replaces the HttpComponents factory set above, so the simple factory's
					// one-second read timeout is the one in effect.
					restTemplate.setRequestFactory(simpleFactory);
					
					HttpHeaders requestHeaders = new HttpHeaders();
					// Set the Accept header for "application/json"
					requestHeaders.setAccept(Collections.singletonList(new MediaType("application", "json")));
					
					String authStr = "Basic " + token;
				    requestHeaders.add("AUTHORIZATION", authStr);
						
				    // Populate the headers in an HttpEntity object to use for the request
				    HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
					
					
				    try {
				    	String url = baseUrl +party.resource_uri + "?format=json";
				    	Log.w(TAG, "GETTING NEW PICTURES  *************************" +url);
						// Perform the HTTP GET request
						ResponseEntity<Party> responseEntity = restTemplate.exchange(url, HttpMethod.GET, requestEntity, Party.class);
						response = responseEntity.getBody();
						connectError=false;
					} catch (Exception e) {
						Log.e(TAG, "error" + e);
						// The failure is recorded, but execution continues with the Party built at
						// the top of the method.
						connectError=true;
						
					}
				    m_pictures = new ArrayList<Picture>(Arrays.asList(response.pictures));
					
					
					
					Log.i(TAG, "GOT ARRAY:  " + m_pictures.size() );
					
		        }catch(Exception e){
		        	connectError=true;
		          Log.e(TAG, "BACKGROUND_PROC:* "+ e.getMessage());
		        }
		        // Cleared before the UI update is queued, so a tap that arrives while returnNewRes
		        // is pending can start another refresh.
		        refresh_flag=false;
		        runOnUiThread(returnNewRes);
	    }
	
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, final Intent data) { 
	    super.onActivityResult(requestCode, resultCode, data);
	    Log.i(TAG, "In activityResult: " +party.name);
	    
	        
	        // Only a successful result for request 100 starts an upload; cancelled results and
	        // other requests are ignored.
	        if (resultCode != RESULT_CANCELED) { 
	        	if (requestCode==100){
	        		if (resultCode == RESULT_OK) { 
	        			
	        			postPicture = new Runnable(){
					            public void run() {
					            	postNewPicture(requestCode, resultCode, data);
					            }
					         };
					     Toast toast = Toast.makeText(PartyActivity.this, "Your picture is being posted", 10000);
	        			 toast.show();
	        			 
	        			 Thread thread =  new Thread(null, postPicture, "PartyPictureBackground");
	        		     thread.start();
	        		     
	        		
	        		} 
	        	}
	            
	        }  
	     
	} 
	
	/**
	 * Decodes the captured file at a quarter of its width and height, saves that bitmap to the
	 * gallery, and posts it as base64 in a multipart form with the party id and user id. On
	 * success it starts a refresh so the new picture appears; any failure shows a retry toast.
	 */
	private void postNewPicture(int requestCode, int resultCode, final Intent data){
		try{
			
            FileInputStream in = new FileInputStream(dest);
            BitmapFactory.Options options=new BitmapFactory.Options();
            // inSampleSize 4 keeps every fourth pixel on each axis: a 2048x1536 photo decodes to
            // 512x384.
            options.inSampleSize = 4;
            Bitmap b = BitmapFactory.decodeStream(in, null, options);
            in.close();
            int base64Flags=Base64.CRLF;
            // The padding choice follows the larger side. The 512x384 example gives 512, so CRLF
            // is used; a larger side under 500 switches to NO_PADDING.
            int compare=b.getWidth();
            if (b.getHeight() > b.getWidth()){
            	compare=b.getHeight();
            }
            if (compare < 500){
            	base64Flags=Base64.NO_PADDING;
            }else{
            	base64Flags=Base64.CRLF;
            }
            
            String timestamp = Long.toString(System.currentTimeMillis());
            // Saved to the gallery with the current millisecond time as both title and
            // description.
            MediaStore.Images.Media.insertImage(getContentResolver(), b, timestamp, timestamp);
			
			HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
			
			// set the read timeout to one second
			requestFactory.setReadTimeout(1000);
			
			RestTemplate restTemplate = new RestTemplate(requestFactory);
			SimpleClientHttpRequestFactory simpleFactory = new SimpleClientHttpRequestFactory();
			simpleFactory.setReadTimeout(1000);
			restTemplate.setRequestFactory(simpleFactory);
			
			
			
			HttpHeaders requestHeaders = new HttpHeaders();
		    requestHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);
			
		    HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
			
			
		    try {
		    	String url = baseUrl +"/upload_a/";
		    	MultiValueMap<String, Object> data_ = new LinkedMultiValueMap<String, Object>();
		    	data_.add("id", Integer.toString(party.id));
		    	data_.add("user", userID);
		    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    	// The upload is a quality-70 JPEG of the downscaled bitmap, not the file the
		    	// camera wrote.
		    	b.compress(Bitmap.CompressFormat.JPEG, 70, bos);
		    	byte[] image_bytes = bos.toByteArray();
		    	String b64 = Base64.encodeToString(image_bytes, base64Flags);
		    	data_.add("picture", b64);
		    	restTemplate.postForLocation(url, new HttpEntity<Object>(data_, requestHeaders));
		    	
		    	SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("refresh", true);
				editor.commit();
				Log.d(TAG, "posted and now getting new pictures");
				// Set before the thread starts so a refresh tap cannot overlap this automatic
				// refresh.
				refresh_flag=true;
				(new Thread(null, getNewPictures, "PartyPictureBackground")).start();
			} catch (Exception e) {
				Log.e(TAG, "error" + e);
				// The bitmap is recycled only on the upload-failure path.
				b.recycle();
				System.gc();
				runOnUiThread(new Runnable() {
					
	                  public void run() {
	                	  Toast toast = Toast.makeText(PartyActivity.this, "There was an error. Please try again", 10000);
	      	    		  toast.show();
	                  }
	            });
	    		
			}
		}catch(Exception e){
			runOnUiThread(new Runnable() {
					
	                  public void run() {
	                	  Toast toast = Toast.makeText(PartyActivity.this, "There was an error. Please try again", 10000);
	      	    		  toast.show();
	                  }
	            });
		}
	}
	
	/**
	 * Row view cache stored as each row's tag; getView refills its fields on every bind.
	 */
	static class ViewHolder {
		TextView tt;
		TextView bt;
		ImageView pic;
	}
	

	/**
	 * Starts the first half of the flip about the container's center with depth 310, and
	 * DisplayNextView swaps the content when it ends. Position -1 means closing; any other value
	 * means opening.
	 */
	private void applyRotation(int position, float start, float end) {
    	// Find the center of the container
    	final float centerX = mContainer.getWidth() / 2.0f;
    	final float centerY = mContainer.getHeight() / 2.0f;

    	// Create a new 3D rotation with the supplied parameter
    	// The animation listener is used to trigger the next animation
    	final Rotate3dAnimation rotation =
    			new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
    	rotation.setDuration(200);
    	rotation.setFillAfter(true);
    	rotation.setInterpolator(new AccelerateInterpolator());
    	rotation.setAnimationListener(new DisplayNextView(position));
    	mContainer.startAnimation(rotation);
    }
	
    private final class DisplayNextView implements Animation.AnimationListener {
    	private final int mPosition;
    	private DisplayNextView(int position) {
    		mPosition = position;
    	}
    	public void onAnimationStart(Animation animation) {
    		
    		}
    	public void onAnimationEnd(Animation animation) {
    		// Posted to the container's queue, so the swap runs after the finished animation's
    		// callback returns.
    		mContainer.post(new SwapViews(mPosition));
    	}
    	public void onAnimationRepeat(Animation animation) {
    		
    	}
    }
    
    private final class SwapViews implements Runnable {
    	private final int mPosition;
    	public SwapViews(int position) {
    		mPosition = position;
    	}
    	public void run() {
    		final float centerX = mContainer.getWidth() / 2.0f;
    		final float centerY = mContainer.getHeight() / 2.0f;
    		Rotate3dAnimation rotation;
    		// Opening hides the list and camera button, shows bigImage and turns it from 90 back
    		// to 0 degrees; a new corner share button is added along the bottom on every opening.
    		if (mPosition > -1) {
    			partyList.setVisibility(View.GONE);
    			cameraBtn.setVisibility(View.GONE);
    			bigImage.setVisibility(View.VISIBLE);
    			bigImage.requestFocus();

    			rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
    			
    			shareBtn_flipped = new ImageButton(PartyActivity.this);
    			shareBtn_flipped.setImageResource(R.drawable.share_button_corner_flip);
    			shareBtn_flipped.setBackgroundResource(0);
    			RelativeLayout.LayoutParams lp =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    			shareBtn_flipped.setOnClickListener(shareListener);
    			mContainer.addView(shareBtn_flipped, lp);
    			shareBtn_flipped.requestFocus();
    		} else {
    			
    			// Closing clears the big image's bitmap before showing the list again and removes
    			// the corner share button. The 0-to-0 rotation replaces the transform that the
    			// fill-after 180-degree turn left in place.
    			bigImage.setVisibility(View.GONE);
    			Log.d(TAG, "Clearing out big image");
    			unbindDrawables(bigImage);
    			bigImage.setImageBitmap(null);
    			System.gc();
    			partyList.setVisibility(View.VISIBLE);
    			shareBtn.setVisibility(View.VISIBLE);
    			cameraBtn.setVisibility(View.VISIBLE);
    			mContainer.removeView(shareBtn_flipped);
    			partyList.requestFocus();
    			rotation = new Rotate3dAnimation(0, 0, centerX, centerY, 310.0f, false);
    		}
    		rotation.setDuration(200);
    		rotation.setFillAfter(true);
    		rotation.setInterpolator(new DecelerateInterpolator());
    		mContainer.startAnimation(rotation);
    	}
    }
    
}
