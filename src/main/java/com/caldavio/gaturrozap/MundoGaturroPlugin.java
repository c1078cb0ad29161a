/*
 * Bridges a Unity game to two account web services on Android, sending every result back to Unity
 * as a message to the MundoGaturroAndroidManager object. The constructor looks up UnityPlayer by
 * reflection, and each dialog is shown on that player's current activity on the UI thread.
 * Pressing OK copies the entered credentials into static fields and starts an AsyncTask. The
 * task's blocking HTTP call reads those fields and reports the outcome through the singleton
 * returned by instance(). The static fields are shared between the dialog callbacks and the
 * background requests, so one request's inputs must be stored before its task starts.
 */
package com.caldavio.gaturrozap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Application, but the shown code only ever creates its object through the instance()
 * singleton.
 */
@SuppressLint("DefaultLocale")
public class MundoGaturroPlugin extends Application
{
		/**
		 * Assigned only by instance(); the background tasks send their results through it.
		 */
		private static MundoGaturroPlugin _instance;
		public Activity _activity;
		/**
		 * These three reflection handles stay null when the constructor's lookup fails, and every
		 * caller checks for null before using them.
		 */
		private Class<?> _unityPlayerClass;
    private Field _unityPlayerActivityField;
    private Method _unitySendMessageMethod;
		/**
		 * Request inputs written by the dialog callbacks and read by the background requests; the
		 * item-code request sets the credentials back to null when it finishes.
		 */
		private static String mUserName;
		private static String mPassword;
		private static String mItem;
		private static String mItemCode;
		private static int mCoins;
		private static int mRegion;
    
		/**
		 * Values of mRegion that makeRequest maps to an endpoint.
		 */
		final static int REGION_LATAM = 0;
		final static int REGION_BRAZIL = 1;
		
    @Override
  	public void onCreate() {
      super.onCreate();
  	}
    
    /**
     * Creates the object lazily on the first call and returns that same object afterwards.
     */
    public static MundoGaturroPlugin instance()
    {
				if (_instance == null)
        {
				    _instance = new MundoGaturroPlugin();
				}
        return _instance;
    }

    /**
     * The lookups run in order, so if the class or the field cannot be found, the later handles
     * stay null and UnitySendMessage only logs.
     */
    public MundoGaturroPlugin()
    {
        try
        {
            _unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
            _unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
            // Resolves the static UnityPlayer.UnitySendMessage(String, String, String) so that
            // calls can be forwarded without a compile-time Unity dependency.
            _unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", String.class, String.class, String.class );
        }
        catch( ClassNotFoundException clsNotFoundExcept )
        {
            Log.i( "MundoGaturroAndroidManager", "could not find UnityPlayer class: " + clsNotFoundExcept.getMessage() );
        }
        catch( NoSuchFieldException nsfExcept )
        {
            Log.i( "MundoGaturroAndroidManager", "could not find currentActivity field: " + nsfExcept.getMessage() );
        }
        catch( Exception except )
        {
            Log.i( "MundoGaturroAndroidManager", "unkown exception occurred locating UnityPlayer.currentActivity: " + except.getMessage() );
        }        
    }

    /**
     * Prefers Unity's current activity and falls back to the public _activity field only when the
     * field lookup failed or reading it threw.
     */
    private Activity getActivity()
    {
        if( _unityPlayerActivityField != null )
        {
            try
            {
                // currentActivity is static, so the object passed to get() is ignored.
                return (Activity)_unityPlayerActivityField.get( _unityPlayerClass );
            }
            catch( Exception e )
            {
                Log.i( "MundoGaturro", "error getting currentActivity: " + e.getMessage() );
            }    
        }
        
        return _activity;
    }
    
    // passes a message back into Unity
    public void UnitySendMessage( String go, String m, String p )
    {
        // Without the resolved method the message is only written to the log and nothing reaches
        // Unity.
        if( _unitySendMessageMethod != null )
        {
            try
            {
                // The receiver is null because the target method is static.
                _unitySendMessageMethod.invoke( null, go, m, p );
            }
            catch( IllegalArgumentException argExcept )
            {
                Log.i( "MundoGaturroAndroidManager", "could not find UnitySendMessage method: " + argExcept.getMessage() );
            }
            catch( IllegalAccessException accessExcept )
            {
                Log.i( "MundoGaturroAndroidManager", "could not find UnitySendMessage method: " + accessExcept.getMessage() );
            }
            catch( InvocationTargetException targetExcept )
            {
                Log.i( "MundoGaturroAndroidManager", "could not find UnitySendMessage method: " + targetExcept.getMessage() );
            }    
        }
        else
        {
            // if we couldn't find the UnitySendMessageMethod use Log.i
            Log.i( "MundoGaturroAndroidManager", "UnitySendMessage: " + go + ", " + m + ", " + p );
        }
    }
    
    /**
     * Must be called with Unity's activity available, since the dialog is built on it and shown on
     * its UI thread.
     */
    public void redeemCoinsInMundoGaturro(final String title, final String buttonOk, final String buttonCancel, final int coinAmount, final int region)
    {
        getActivity().runOnUiThread( new Runnable()
        {
            public void run()
            {
                // Coin amount and region are stored when the dialog opens, not when OK is pressed.
                mCoins = coinAmount;
                mRegion = region;
                final LinearLayout layout = new LinearLayout(getActivity());
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(new LinearLayout.LayoutParams(
                      LinearLayout.LayoutParams.MATCH_PARENT,
                      LinearLayout.LayoutParams.WRAP_CONTENT));

                final EditText login = new EditText(getActivity());
                final EditText password = new EditText(getActivity());

                login.setHint("User");
                login.setText("");
                password.setHint("Pass");
                password.setText("");
                // Masks only the password field; both fields start empty.
                password.setTransformationMethod(new PasswordTransformationMethod());

                layout.addView(login);
                layout.addView(password);
            
                // The OK button starts the request, while the Cancel button and dismissing the
                // dialog (back key or touching outside) both report loginCancelled to Unity.
                AlertDialog.Builder alert = new AlertDialog.Builder( getActivity() )
                    .setTitle( title )
                    .setView(layout)
                    .setPositiveButton( buttonOk, new DialogInterface.OnClickListener()
                        {
                            public void onClick( DialogInterface dialog, int whichButton )
                            {
                                // trigger the Unity callback
                                mUserName = login.getText().toString().toUpperCase();
                                // The uppercased credentials go to the server request.
                                mPassword = password.getText().toString().toUpperCase();
                                // Unity receives the text exactly as typed, not uppercased, joined
                                // by "|||". For example, "ana" and "x1" are sent as "ana|||x1".
                                UnitySendMessage( "MundoGaturroAndroidManager", "loginFinished", login.getText().toString() + "|||" + password.getText().toString() );
                                // Starts the blocking HTTP call off the UI thread; the result
                                // arrives later as a separate Unity message.
                                new MakeRequestTask().execute();
                            }
                        })
                    .setNegativeButton( buttonCancel, new DialogInterface.OnClickListener()
                        {
                            public void onClick( DialogInterface dialog, int whichButton )
                            {
								                // trigger the Unity callback
								                UnitySendMessage( "MundoGaturroAndroidManager", "loginCancelled", "" );
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Android raises this for back-key or outside-touch cancellation, not for
                        // the negative button, so each path sends loginCancelled only once.
                        public void onCancel( DialogInterface dialog )
                        {
                            // trigger the Unity callback
                            UnitySendMessage( "MundoGaturroAndroidManager", "loginCancelled", "" );
                        }
								    });
						    alert.show();
            }
        });
    }
    
    /**
     * A static nested class, so it holds no reference to the dialog; it reports through the
     * _instance singleton instead.
     */
    private static class MakeRequestTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                makeRequest();
            } catch (IOException e) {
		       e.printStackTrace();
		       // Network and I/O errors become the same redeemCoinsFailed message that an
		       // unrecognised server reply produces.
		       _instance.UnitySendMessage("MundoGaturroAndroidManager", "redeemCoinsFailed", "");
		    }
            return null;
        }
    }

	/**
	 * Posts the credentials and coin count as JSON and maps the "response" field of the reply to
	 * one of three Unity messages.
	 */
	static void makeRequest() throws IOException {
			URL url = null;
        	// Region 0 and region 1 each select their own endpoint.
        	switch(mRegion) {
        	  case REGION_LATAM:
        		url = new URL("http://ws.mundogaturro.com:8186/gaturro-award-api/services/awardCoins");
        		break;
        	  case REGION_BRAZIL:
        		url = new URL("http://ws.mundogaturrorecreio.com.br:8186/gaturro-award-api/services/awardCoins");
        		break;
        	  default:
        	}	
      
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Reading may wait up to 10 seconds and connecting up to 15 seconds; a timeout is
            // thrown as an IOException and handled by the task.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestProperty("Content-Type","application/json");
            conn.setRequestProperty("Accept","application/json");
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
      
            conn.connect();
      
            // quote() escapes the credentials so they cannot break the JSON body
            String jsonText = "{ \"username\": " + JSONObject.quote(mUserName) + ", \"password\": " + JSONObject.quote(mPassword) + ", \"coins\": " + mCoins + " }";  
            
            // For example, with 50 coins the body ends in "coins": 50 }; it is encoded as UTF-8 to
            // match the declared JSON content type.
            byte[] outputBytes = jsonText.getBytes("UTF-8");  
            OutputStream os = conn.getOutputStream();  
            os.write(outputBytes);  
            os.close();
      
            // HttpURLConnection throws an IOException here for an error status, which sends the
            // task down its failure path.
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
               // Joins the lines back together so the full body can be parsed as one JSON object.
               sb.append(line + '\n');
            }
			String response = null;
            try {
				// If the body is not JSON or has no "response" string, response stays null and the
				// final else branch reports failure.
				response = new JSONObject(sb.toString()).getString("response");
			} catch (JSONException e) {
				e.printStackTrace();
			}
            
            // Calling equals on the constant keeps a null response from throwing.
            if ("COINS_ADDED".equals(response)) {
              _instance.UnitySendMessage("MundoGaturroAndroidManager", "redeemCoinsSuccessful", "");
            } else if ("LOGIN_FAILED".equals(response)) {
              _instance.UnitySendMessage("MundoGaturroAndroidManager", "redeemCoinsLoginFailed", "");
            } else {
              _instance.UnitySendMessage("MundoGaturroAndroidManager", "redeemCoinsFailed", "");
            }
	}
		
    /**
     * Same dialog flow as the coin redemption, but OK also stores the requested item and starts
     * the item-code request.
     */
    public void getItemCodeInMundoGaturro(final String title, final String item, final String buttonOk, final String buttonCancel)
    {
        getActivity().runOnUiThread( new Runnable()
        {
            public void run()
            {
                final LinearLayout layout = new LinearLayout(getActivity());
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(new LinearLayout.LayoutParams(
                      LinearLayout.LayoutParams.MATCH_PARENT,
                      LinearLayout.LayoutParams.WRAP_CONTENT));

                final EditText login = new EditText(getActivity());
                final EditText password = new EditText(getActivity());

                login.setHint("User");
                login.setText("");
                password.setHint("Pass");
                password.setText("");
                password.setTransformationMethod(new PasswordTransformationMethod());

                layout.addView(login);
                layout.addView(password);
            
                AlertDialog.Builder alert = new AlertDialog.Builder( getActivity() )
                    .setTitle( title )
                    .setView(layout)
                    .setPositiveButton( buttonOk, new DialogInterface.OnClickListener()
                        {
                            public void onClick( DialogInterface dialog, int whichButton )
                            {
                                // trigger the Unity callback
                                mItem = item;
                                // mItem is set in the line above and read later by the background
                                // request.
                                mUserName = login.getText().toString().toUpperCase();
                                mPassword = password.getText().toString().toUpperCase();
                                UnitySendMessage( "MundoGaturroAndroidManager", "loginFinished", login.getText().toString() + "|||" + password.getText().toString() );
                                new MakeItemCodeRequestTask().execute();
                            }
                        })
                    .setNegativeButton( buttonCancel, new DialogInterface.OnClickListener()
                        {
                            public void onClick( DialogInterface dialog, int whichButton )
                            {
								                // trigger the Unity callback
								                UnitySendMessage( "MundoGaturroAndroidManager", "loginCancelled", "" );
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel( DialogInterface dialog )
                        {
                            // trigger the Unity callback
                            UnitySendMessage( "MundoGaturroAndroidManager", "loginCancelled", "" );
                        }
								    });
						    alert.show();
            }
        });
    }
    
    /**
     * On an I/O error it reports itemCodeGetFailed and clears the stored credentials, just as a
     * completed request does.
     */
    private static class MakeItemCodeRequestTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                makeItemCodeRequest();
            } catch (IOException e) {
		       e.printStackTrace();
		       _instance.UnitySendMessage("MundoGaturroAndroidManager", "itemCodeGetFailed", "No se pudo obtener el codigo");
		       // Clears the credentials so they do not stay in the static fields after the
		       // attempt.
		       mUserName = null;
		       mPassword = null;
		    }
            return null;
        }
    }

	/**
	 * Sends a GET whose query holds the encoded username, a SHA-1 hash of "USER|PASS" and the
	 * item, then pulls an item code from the JSON reply.
	 */
	static void makeItemCodeRequest() throws IOException {
			
		String gaturroURL = "http://www.mundogaturro.com/inicio/_WSMG/mgauthsvc.php?";
		String pwHash = "";
		try {
			// The hash covers the uppercased username and password. For example, "ANA" and "X1"
			// are hashed as "ANA|X1". If SHA-1 is unavailable the hash stays an empty string.
			pwHash = SHA1(mUserName + "|" + mPassword);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		// Only the username is URL-encoded; the hash is plain hex and the item is appended
		// unchanged.
		String strURL = gaturroURL + URLEncoder.encode(mUserName, "UTF-8") + "|" + pwHash + "|" + mItem;
		  
        URL url = new URL(strURL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setDoInput(true);
        conn.setDoOutput(true);
      
        conn.connect();
      
        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) {
           sb.append(line + '\n');
        }
		  
		// The body is URL-decoded first, and then the first "OK>" is removed so that the rest can
		// be parsed as JSON.
		String json = URLDecoder.decode(sb.toString(), "UTF-8");
		json = json.replaceFirst("OK>", "");
		  
		String code = "";
		try {
			JSONObject jsonObject = new JSONObject(json);
			// getBoolean throws when "authenticated" is missing, so a reply without it leaves
			// mItemCode at its earlier value, which each completed run resets to null.
			boolean authenticated = jsonObject.getBoolean("authenticated");
			if (authenticated) {
				code = jsonObject.getString("code");
			}
			mItemCode = code;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		  
		// An unauthenticated reply leaves an empty code, which is reported as failure just like a
		// null code.
		if (mItemCode != null && !mItemCode.equals("")) {
			_instance.UnitySendMessage("MundoGaturroAndroidManager", "itemCodeGetSuccessful", mItemCode);
		} else {
			_instance.UnitySendMessage("MundoGaturroAndroidManager", "itemCodeGetFailed", "No se pudo obtener el codigo");
		}
				
		// Resets the result and the credentials so the next request starts from a clean state.
		mItemCode = null;
		mUserName = null;
		mPassword = null;
	}

	/**
	 * Hashes the text's ISO-8859-1 bytes, so characters outside Latin-1 are replaced before
	 * hashing. Returns 40 lowercase hex characters.
	 */
	public static String SHA1(String text)
				throws NoSuchAlgorithmException, UnsupportedEncodingException  {
		MessageDigest md;
		md = MessageDigest.getInstance("SHA-1");
		md.update(text.getBytes("iso-8859-1"));
		byte[] sha1hash = md.digest();
		return convToHex(sha1hash);
	}
    
	/**
	 * Turns each byte into two lowercase hex digits, high nibble first, so a 20-byte digest gives
	 * 40 characters.
	 */
	private static String convToHex(byte[] data) { 
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < data.length; i++) { 
            // The byte is sign-extended to an int before the shift, so the mask is needed to keep
            // just four bits. For example, byte 0xA3 gives 0xA, which becomes 'a'.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // Runs exactly twice, since two_halfs goes from 0 to 1: first for the high nibble,
            // then for the low nibble.
            do { 
                if ((0 <= halfbyte) && (halfbyte <= 9)) 
                    buf.append((char) ('0' + halfbyte));
                else 
                    buf.append((char) ('a' + (halfbyte - 10)));
                // Loads the low nibble for the second pass; for 0xA3 that is 3, written as '3'.
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        } 
        return buf.toString();
    } 
}
