package com.ralrolor.whereiam_app;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ralrolor.whereiam_app.userdatabase.ConfigData;
import com.ralrolor.whereiam_app.userdatabase.DBController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class LoginActivity extends ListActivity  {
	
	public static final String TAG = "LOGINACTIVITY-----";
    int idCounter = -1;
	// Anfang Attribute
	EditText editIdCode;
	Button buttonMap;
	Button buttonAdd;
	ListView list;
	ArrayAdapter<String> adapter;
		AsyncTask<Void, Void, Void> readUserTask;
	int id;
	 String[] listIdCodes = new String[Config.COLOR.length];
	 String[] names = new String[Config.COLOR.length];
	 int[] figureNumbers = new int[Config.COLOR.length];
	boolean filewrite = false;
	// Anfang Datenbank
	DBController controller;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		editIdCode = (EditText) findViewById(R.id.editTextIdcode);
		buttonMap =  (Button) findViewById(R.id.Startbutton);
		buttonAdd =  (Button) findViewById(R.id.Addbutton);
		list = getListView();

		// Überprüfe ob Internetverbindung besteht
		controller = (DBController) getApplicationContext();
		// Only warns here. The server ping below decides whether the activity stays open.
		if (!isConnectingToInternet()){
	        Toast.makeText(getApplicationContext(), R.string.noProvider, Toast.LENGTH_LONG).show();	
		}
		// Überprüfe Serververbindung und warte, bis das Ergebnis vorliegt
		pingURL(ConfigData.SERVER_EXISTUSER,1000);

		// Waits until the ping task writes 0 or 1. The 1000 ms connect and read timeouts bound how
		// long this takes.
		while(serverOK<0) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		} 
		if (serverOK == 0){
	        Toast.makeText(getApplicationContext(), R.string.noServer, Toast.LENGTH_LONG).show();
	        finish();
	        }
 	
		adapter = new ArrayAdapter<String> (this,android.R.layout.simple_list_item_1, listItems);
		list.setAdapter(adapter);

		
		// Click Event Handler für Button
		buttonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Überprüfe ob schon genügend ids gewählt wurden
				idCounter++;
				// idCounter is raised before the check, so it already counts this id among the
				// four slots of COLOR.length. Every rejected path lowers it again.
				if (idCounter < Config.COLOR.length) {
					// Lese die Daten aus der Eingabebox
					final String idCode = editIdCode.getText().toString();
					// Only the minimum length is checked. Longer input is passed on unchanged.
					if (idCode.length() < Config.LENGTHIDCODE) {
				        Toast.makeText(getApplicationContext(), R.string.wrongIdCode, Toast.LENGTH_LONG).show();      
				        idCounter--;
					}
					else
					{
						editIdCode.setText("");
					    controller = (DBController) getApplicationContext();
					    readUserTask = new AsyncTask<Void,Void,Void>(){
					    	String[] dbResult = new String[1]; 
					    	// Each lookup keeps its own answer, so a quick second click changes none of it.
					    	String name;
					    	int figureNumber, status;
							@Override
							protected Void doInBackground(Void... params) {
								status = controller.existUser(getApplicationContext(),idCode,dbResult);
								// Only 202 (HTTP_ACCEPTED) counts as a found user. Any other
								// status leaves id, name and figureNumber unchanged.
								if (status == HttpURLConnection.HTTP_ACCEPTED) {
									String IdNameColor = dbResult[0];
									if(!IdNameColor.isEmpty()){							
										// get rid of square brackets
										IdNameColor = IdNameColor.substring(1,IdNameColor.length()-1).replace("\"","");
										IdNameColor.trim();
										StringTokenizer tok = new StringTokenizer(IdNameColor, ",");
										id = Integer.valueOf(tok.nextToken());
										name = tok.nextToken();
										figureNumber =Integer.valueOf(tok.nextToken());
									}
								} 
								return null;
							}
							@Override
							protected void onPostExecute(final Void result) {
								readUserTask = null;								
								// Runs on the UI thread. A failed lookup frees the slot reserved
								// by the click.
								if(status != HttpURLConnection.HTTP_ACCEPTED){																
									Toast.makeText(getApplicationContext(), getApplication().getString(R.string.noUser), Toast.LENGTH_LONG).show();
									idCounter--;
								} else {
									// addToList fills listIdCodes at the next free slot, the number of
									// listed ids, so all three arrays share one index per chosen id.
									addToList(idCode, name, figureNumber);
									names[listItems.size()-1]=name;	
									figureNumbers[listItems.size()-1]=figureNumber;									
								}
							}  
					    }; 
					    readUserTask.execute((Void) null, (Void) null,(Void) null);
					}
				} else {
 			        Toast.makeText(getApplicationContext(), R.string.noMoreIds, Toast.LENGTH_LONG).show();      
			        idCounter--;
					
				}
			}
		});
		
		// Click Event Handler für den MapButton für die Anzeige der Karte
		buttonMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// idCounter is -1 until an id is accepted. numberIds is the count of filled slots,
				// e.g. idCounter 2 gives 3.
				if (idCounter >= 0){
					Intent mapIntent = new Intent(LoginActivity.this,MapActivity.class);
					mapIntent.putExtra("numberIds", idCounter+1);
					mapIntent.putExtra("idCodes",listIdCodes);
					mapIntent.putExtra("fileWrite",filewrite);
					mapIntent.putExtra("names",names);
					mapIntent.putExtra("figureNumbers",figureNumbers);
		    		// Request Code ist gleich 0
					startActivityForResult(mapIntent,Config.REQUEST_CODE_0);
		

				} else {
					//Toast create and show
					Toast.makeText(getApplicationContext(), R.string.noChoosedId, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	

	// Ende Methoden Button
	
	// Anfang Methoden Listenbox
	void addToList(String idcode, String name, int colorNumber){
			// Eintrag IdCode : Name Farbname in Statuszeile
			String line = idcode +" : " + name + " mit Farbe " +Config.COLORTEXT[colorNumber]; 
			listItems.add(line);
			adapter.notifyDataSetChanged();

			// Eintrage letzte id in Array IdCodes
			listIdCodes[listItems.size()-1] = idcode;
    }
	// Ende Methoden Listenbox

	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) 
	  {
	      // Inflate the menu; this adds items to the action bar if it is present.
	      getMenuInflater().inflate(R.menu.activity_main, menu);
	      return true;
	  }
	  
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item)
	  { 
		  switch(item.getItemId())
	      {
	      	case R.id.write:
		        Toast.makeText(getApplicationContext(), R.string.writeData, Toast.LENGTH_SHORT).show();      
		        // When permission is only requested now, filewrite stays false. The user must pick
		        // this entry again after granting.
		        if (isStoragePermissionGranted()) {
		        	filewrite = true;
		        	}
		        break;
	      	case R.id.nowrite:
		        Toast.makeText(getApplicationContext(), R.string.noWrite, Toast.LENGTH_SHORT).show();      		    		        
		        filewrite = false;
		        break;
	      	default:
	      		return false;
	      	}
		  return true;
	  }
	  @Override
	  protected void onResume() {
	      super.onResume();  
	  }
	  
	  @Override
	  protected void onPause() {
	      super.onPause();
	  }

	  public boolean isConnectingToInternet(){
	        ConnectivityManager connectivity = 
	                             (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	          // Returns true if any network reports CONNECTED. Without a ConnectivityManager it
	          // returns false.
	          if (connectivity != null) 
	          {
	              NetworkInfo[] info = connectivity.getAllNetworkInfo();
	              if (info != null) 
	                  for (int i = 0; i < info.length; i++) 
	                      if (info[i].getState() == NetworkInfo.State.CONNECTED)
	                      {
	                          return true;
	                      }
	 
	          }
	          return false;
		}
	  // -1: noch nicht geprüft, 0: Server nicht erreichbar, 1: Server erreichbar
	  volatile int serverOK = -1;
		/**
		 * Any response from 200 to 499 counts as reachable. Only 5xx codes, I/O errors or timeouts
		 * set serverOK to 0. The POST is sent without a body.
		 */
		public void pingURL(final String url, final int timeout) {
		    AsyncTask<Void, Void, Void>	pingTask = new AsyncTask<Void,Void,Void>(){
		    	int responseCode;
			    @Override
				protected Void doInBackground(Void... arg0) {
				    	HttpURLConnection conn = null;
						try {
							conn = (HttpURLConnection) new URL(url).openConnection();
				            conn.setDoOutput(true);
				            conn.setDoInput(true);
				            conn.setUseCaches(false);
				            conn.setConnectTimeout(timeout);
				            conn.setReadTimeout(timeout);
			                conn.setRequestMethod("POST");
				            conn.setRequestProperty("Content-Type", 
				            		"application/x-www-form-urlencoded;charset=UTF-8");
				            responseCode = conn.getResponseCode();	                  					        
							if (responseCode >= 200 && responseCode < 500){
								serverOK = 1;
							}
							else {
								serverOK = 0;
							} 
						} catch (IOException e) {
							serverOK = 0;
						} finally {
							if (conn != null) {
								conn.disconnect();
			                 }
						}
			    	return null;
				} 
		    };
	    	// Not behind other tasks, which onCreate would otherwise wait out.
	    	pingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null, (Void)null, (Void)null);
	    
		}
	  
	  // Überprüft Schreibrecht für die Speicherkarte bei Android Marshmallow oder höher
		  public  boolean isStoragePermissionGranted() {
		      // Runtime permissions exist from API 23. Below that, the manifest entry alone grants
		      // writing.
		      if (Build.VERSION.SDK_INT >= 23) {
		          if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
		                  == PackageManager.PERMISSION_GRANTED) {
		          	return true;
		          } else {
		              // Request code 1. The answer arrives asynchronously, so this call reports
		              // false.
		              ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		          	return false;
		          }
		      }
		      else {
		          return true;
		      }
		     }

		  	
		  // Anfang Attribute
		   ArrayList<String> listItems = new ArrayList<String>();  

	}
