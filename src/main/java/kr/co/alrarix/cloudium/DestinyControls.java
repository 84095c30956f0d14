/*
 * Bridges calls from a Cordova web page to native Android features: a modal progress dialog,
 * opening local files in another app, a single-choice dialog, reading and switching the locale,
 * Triple-DES text encryption, device identification, and values kept in static fields of Cloudium.
 * execute maps each action name to one method and returns false for names it does not know. Dialog
 * and toast work is posted to the activity's UI thread. The progress dialog sits in a static field
 * shared by the create, title and hide actions. The cipher key and IV are loaded once from a raw
 * resource and cached for both cipher actions.
 */
package kr.co.alrarix.cloudium;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.co.alrarix.cloudium.gallery.GalleryView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DestinyControls extends CordovaPlugin {
	/**
	 * Shared by createProgressBar, setProgressTitle and hideProgressBar; hideProgressBar resets it
	 * to null, so the other two act on whichever dialog was created last.
	 */
	static ProgressDialog dialog;
	static JSONArray param;

	/**
	 * Becomes true only after the key and IV load without error, so a failed load is tried again
	 * on the next cipher call.
	 */
	protected boolean isSecretKeyInitialized = false;
	protected IvParameterSpec ivParameterSpec;
	protected SecretKeySpec secretKeySpec;

	public static final String TYPE_OS = "A";
	public static final String TYPE_PUSH = "F";

	@Override
	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		param = null;
		if ("createProgressBar".equals(action)) {
			createProgressBar(args);
			return true;
		} else if ("hideProgressBar".equals(action)) {
			hideProgressBar();
			return true;
		} else if ("setProgressTitle".equals(action)) {
			setProgressTitle(args);
			return true;
		} else if ("openFile".equals(action)) {
			openFile(args);
			return true;
		} else if ("createRadioDialog".equals(action)) {
			// The dialog and its toasts need the UI thread; the page's calls arrive on another.
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					createRadioDialog(args, callbackContext);
				}
			});
			return true;
		} else if ("getAlrarixPath".equals(action)) {
			getAlrarixPath(callbackContext);
			return true;
		} else if ("getLibrary".equals(action)) {
			getLibrary(callbackContext);
			return true;
		} else if ("getSystemLocale".equals(action)) {
			getSystemLocale(callbackContext);
			return true;
		} else if ("setSystemLocale".equals(action)) {
			setSystemLocale(args);
			return true;

		} else if ("getLinkURLParams".equals(action)) {
			getLinkURLParams(callbackContext);
			return true;
		} else if ("setLinkURLParams".equals(action)) {
			setLinkURLParams(args);
			return true;
		} else if ("setLinkURLParams".equals(action)) {
			setLinkURLParams(args);
			return true;
		} else if ("encryptText".equals(action)) {
			encryptText(args, callbackContext);
			return true;
		} else if ("decryptText".equals(action)) {
			decryptText(args, callbackContext);
			return true;
		} else if ("getDeviceInfo".equals(action)) {
			getDeviceInfo(args, callbackContext);
			return true;
		} else if ("getDeviceAppKey".equals(action)) {
			getDeviceAppKey(callbackContext);
			return true;
		} else if ("getPushNotificationData".equals(action)) {
			getPushNotificationData(callbackContext);
			return true;
		} else if ("getAppVersionInfo".equals(action)) {
			getAppVersionInfo(callbackContext);
			return true;
		}

		// Returning false makes Cordova treat the action as not handled.
		return false;
	}

	/**
	 * Returns true at once, and the dialog is built later on the UI thread; if args has no string
	 * at index 0, getString throws, the catch swallows it, and the dialog is shown without a
	 * message.
	 */
	protected boolean createProgressBar(final JSONArray args) {
		param = args;
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				dialog = new ProgressDialog(cordova.getActivity());
				try {
					String msg = args.getString(0);
					if (msg != null) {
						dialog.setMessage(msg);
					}
				} catch (Exception e) { // No nothing
				}
				// Back and outside touches cannot close the dialog, so only the Cancel button or
				// hideProgressBar removes it; Cancel also calls window.bindAlertCancel in the
				// page, which the page must define.
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						cordova.getActivity().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.cancel();
								// 취소 버튼 콜백
								webView.loadUrl("javascript:window.bindAlertCancel();");
							}
						});
				dialog.show();
			}
		});
		return true;
	}

	protected void hideProgressBar() {
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Runnables posted to the UI thread run in order, so a hide issued after a create
				// runs after the dialog exists; the null check covers a hide with no dialog, or a
				// second hide.
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			}
		});
	}

	/**
	 * Changes only the message of a dialog that already exists; with no dialog the new title is
	 * dropped, not kept for later.
	 */
	protected void setProgressTitle(final JSONArray args) {
		param = args;
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					String msg = args.getString(0);
					if (msg != null) {
						if (dialog != null) {
							dialog.setMessage(msg);
						}
					}
				} catch (Exception e) { // No nothing
				}
			}
		});
	}

	protected void openFile(JSONArray args) {
		try {
			String url = args.getString(0);

			url = url.replace("file://", "");

			File file = new File(url);

			MimeTypeMap mime = MimeTypeMap.getSingleton();
			// With no dot, lastIndexOf gives -1 and substring(0) makes the whole path the
			// extension.
			String ext = url.substring(url.lastIndexOf(".") + 1);
			String type = mime.getMimeTypeFromExtension(ext);
			if (type == null) {
				type = "*/*";

				// The hwp type is used only when MimeTypeMap knows no type for that extension.
				if ("hwp".equals(ext)) { // Hwp 확장자
					type = "application/x-hwp";
				}
			}

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Uri fileUri = FileProvider.getUriForFile(cordova.getActivity().getApplicationContext(),
						"kr.co.alrarix.cloudium.fileProvider", file);
				intent.setDataAndType(fileUri, type);
			} else {
				intent.setDataAndType(Uri.fromFile(file), type);
			}

			cordova.getActivity().startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(cordova.getActivity(), R.string.msg001, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Expects args[0] as the title and args[1] as an array of labels; -1 starts with nothing
	 * checked, and tapping the third item sends "2" to the page, while closing the dialog without
	 * a choice sends nothing.
	 */
	protected void createRadioDialog(JSONArray args, final CallbackContext callbackContext) {
		try {
			JSONArray buttonArray = args.getJSONArray(1);
			final CharSequence[] buttons = new CharSequence[buttonArray.length()];
			for (int i = 0; i < buttonArray.length(); i++) {
				buttons[i] = buttonArray.getString(i);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
			builder.setTitle(args.getString(0));
			builder.setSingleChoiceItems(buttons, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					Toast.makeText(cordova.getActivity(),
							buttons[item] + " " + cordova.getActivity().getString(R.string.select),
							Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					callbackContext.success(String.valueOf(item));
				}
			});

			final AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			Toast.makeText(cordova.getActivity(), R.string.msg002, Toast.LENGTH_SHORT).show();
		}
	}

	protected void getAlrarixPath(CallbackContext callbackContext) {
		callbackContext.success(Cloudium.alrarixPath);
	}

	 /**
	  * No result is sent here: the callback is parked in Cloudium.currentContext so the code that
	  * receives the activity's result for request code 1234 can answer the page.
	  */
	 protected void getLibrary(CallbackContext callbackContext) {
		 Intent i = new Intent().setClass(cordova.getActivity(), GalleryView.class);
		 Cloudium.currentContext = callbackContext;
		 cordova.getActivity().startActivityForResult(i, 1234);
	 }

	protected void getSystemLocale(CallbackContext callbackContext) {
		// Only the language code is returned, e.g. "ko", without a country.
		String language = cordova.getActivity().getResources().getConfiguration().locale.getLanguage();
		callbackContext.success(language);
	}

	protected void setSystemLocale(JSONArray args) {
		try {
			String language = args.getString(0);

			Configuration config = new Configuration();
			// Any language other than "en" or "zh" falls back to Korean.
			Locale locale = Locale.KOREA;
			if ("en".equals(language)) {
				locale = Locale.US;
			} else if ("zh".equals(language)) {
				locale = Locale.CHINA;
			}

			config.locale = locale;
			cordova.getActivity().getResources().updateConfiguration(config,
					cordova.getActivity().getResources().getDisplayMetrics());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void getLinkURLParams(CallbackContext callbackContext) {
		callbackContext.success(Cloudium.alrarixLinkParams);
	}

	/**
	 * Sets the value that getLinkURLParams returns; if the argument is missing, the old value
	 * stays.
	 */
	protected void setLinkURLParams(JSONArray args) {
		try {
			Cloudium.alrarixLinkParams = args.getString(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The plaintext is turned into bytes with the platform default charset, encrypted with the
	 * cached key and IV, and Base64-encoded with DEFAULT flags, which adds line breaks; the page
	 * gets {"value": result}. If the key failed to load, the fields are null, init throws, and the
	 * error callback gets the message.
	 */
	protected void encryptText(JSONArray args, CallbackContext callbackContext) {
		try {
			String s = args.getString(0);

			initializeSecretKey();

	        initializeSecretKey();

	        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
	        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
	        String result = Base64.encodeToString(cipher.doFinal(s.getBytes()), Base64.DEFAULT);

	        JSONObject jsonParam = new JSONObject();
	        jsonParam.put("value", result);

	        callbackContext.success(jsonParam);

		} catch(Exception e) {
			e.printStackTrace();
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Reverses encryptText; a wrong key or altered input usually fails the padding check in
	 * doFinal and is reported through the error callback.
	 */
	protected void decryptText(JSONArray args, CallbackContext callbackContext) {
		try {
			String encoded = args.getString(0);

			initializeSecretKey();

	        byte[] input = Base64.decode(encoded, Base64.DEFAULT);

	        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
	        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
	        byte[] plain = cipher.doFinal(input);
	        String result = new String(plain);

	        JSONObject jsonParam = new JSONObject();
	        jsonParam.put("value", result);

	        callbackContext.success(jsonParam);

		} catch(Exception e) {
			e.printStackTrace();
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Reads the whole raw resource as JSON and takes desKey and desIV; the bytes of each string
	 * become the key and the IV. The IV must come to 8 bytes, the DESede block size, or
	 * Cipher.init rejects it.
	 */
	protected void initializeSecretKey() {
		if(!isSecretKeyInitialized) {
			InputStream is = null;
			try {
				is = cordova.getActivity().getResources().openRawResource(R.raw.deskey_list);
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder builder = new StringBuilder();
				char[] readBuffer = new char[4096];
				int bytesRead;
				while ((bytesRead = reader.read(readBuffer)) != -1) {
					// A full read appends the whole buffer, while a short read appends only the
					// new characters, so leftovers from the previous read are never added; a
					// 5000-character file reads as 4096 then 904.
					if (bytesRead == 4096) {
						builder.append(readBuffer);
					} else {
						for (int i = 0; i < bytesRead; i++) {
							builder.append(readBuffer[i]);
						}
					}
				}
				String jsonString = builder.toString();
				JSONObject jsonObj = new JSONObject(jsonString);
				String key = jsonObj.getString("desKey");
				String iv = jsonObj.getString("desIV");

				secretKeySpec = new SecretKeySpec(key.getBytes(), "DESede");
				ivParameterSpec = new IvParameterSpec(iv.getBytes());

				isSecretKeyInitialized = true;
			} catch (JSONException jsonErr) {
				Log.e("jsonErr", "Json Error", jsonErr);
            }catch (Exception e) {
                Log.e("execption", "File Not Found", e);
            } finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					Log.e("execption", "InputStream is not closed", e);
				}
			}
		}
	}

	protected void getDeviceInfo(JSONArray args, CallbackContext callbackContext) {
		try {
			Context contextImpl = cordova.getActivity().getApplicationContext();

			UUID uuidDevice = null;
			String osInfo = Build.VERSION.RELEASE;
			String strDeviceName = null;

			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// Prefers the Bluetooth adapter's name over the model string when the device has an
			// adapter.
			strDeviceName = Build.MODEL;
			if(mBluetoothAdapter != null) {
				strDeviceName = mBluetoothAdapter.getName();
			}

			String android_uuid = Settings.Secure.getString(contextImpl.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			try{
				// When ANDROID_ID equals this fixed value, the telephony device ID is hashed
				// instead, and if that is null a random UUID is used, which differs on every call;
				// getDeviceId needs phone-state permission, and a SecurityException goes to the
				// error callback.
				if("9774d56d682e549c".equals(android_uuid)) {
					TelephonyManager tm = (TelephonyManager)contextImpl.getSystemService(Context.TELEPHONY_SERVICE);
					String tmDevice = tm.getDeviceId();

					if(tmDevice != null){
						uuidDevice = UUID.nameUUIDFromBytes(tmDevice.getBytes("utf8"));
					} else {
						uuidDevice = UUID.randomUUID();
					}
				} else {
					// nameUUIDFromBytes gives the same UUID for the same ID, so deviceUID stays
					// stable while ANDROID_ID does; a null ANDROID_ID throws here and reaches the
					// outer catch.
					uuidDevice = UUID.nameUUIDFromBytes(android_uuid.getBytes("utf8"));
				}
			} catch (UnsupportedEncodingException e){
				throw new RuntimeException(e);
			}

			JSONObject jsonParam = new JSONObject();
			jsonParam.put("deviceUID", uuidDevice.toString());
			jsonParam.put("deviceName", strDeviceName);
			jsonParam.put("osInfo", "Android");
			jsonParam.put("version", osInfo);

			callbackContext.success(jsonParam);
		} catch(Exception e) {
			e.printStackTrace();
			callbackContext.error(e.getMessage());
		}
	}

	protected void getDeviceAppKey(CallbackContext callbackContext) {
		String registerId = null;

		// The "AF" prefix is the same letters as TYPE_OS followed by TYPE_PUSH; with no
		// registration ID, null is passed to success.
		if(Cloudium.regid != null && Cloudium.regid.length() > 0) {
			registerId = "AF"+Cloudium.regid;
		}

		callbackContext.success(registerId);
	}

	protected void getPushNotificationData ( CallbackContext callbackContext ) {
		JSONObject result = Cloudium.pushNotificationDatas;
		// With no stored data, no callback fires at all, so the page hears nothing back.
		if ( result != null ) {
			callbackContext.success( result );
		}
		// Cleared after each read, so the same data reaches the page at most once.
		Cloudium.pushNotificationDatas = null;
	}

	protected void getAppVersionInfo ( CallbackContext callbackContext ) {
		String appVersion = "";
		// A null or empty version is sent as an empty string.
		if ( Cloudium.appVersion != null && Cloudium.appVersion.length() > 0 ) {
			appVersion = Cloudium.appVersion;
		}
		callbackContext.success( appVersion );
	}

}
