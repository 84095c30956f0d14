/*
 * Hosts the Cordova web view and passes Android-side state to other code through static fields:
 * the web view, the activity, the Firebase token, push extras, the app version, the download
 * directory and the deep-link query. onCreate runs in a fixed order. It loads the root-check lists
 * from a raw JSON resource and kills the process if a root sign is found. It then requests
 * permissions, registers a lifecycle counter, prepares storage and the version, and loads the
 * start page. Finally it copies intent extras, asks for the token asynchronously and forwards any
 * link query to the page as JavaScript. onNewIntent repeats the extras and link steps for intents
 * delivered later.
 */
package kr.co.alrarix.cloudium;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kr.co.alrarix.cloudium.services.DestinyFirebaseMessagingService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cloudium extends CordovaActivity {
    /**
     * Assigned in onCreate right after the start page is loaded.
     */
    public static CordovaWebView alrarixWebView;
    /**
     * onActivityResult answers this callback for request 1234 and clears it after a success.
     */
    public static CallbackContext currentContext = null;
    public static CordovaActivity mainActivity = null;
    /**
     * Filled later by setRegisterId, and only when the Firebase task succeeds with a non-empty
     * token.
     */
    public static String regid = null;
    /**
     * Replaced by each handleIntentExtraData call whose intent has extras; an intent without
     * extras leaves the old value.
     */
    public static JSONObject pushNotificationDatas = null;
    /**
     * Static and shared by every instance. The lifecycle callbacks write it, and it stays null
     * until the first activity start is counted.
     */
    private static AppStatus mAppStatus  = null;

    public static String appVersion;
    public static String alrarixPath;
    /**
     * Query part of the last deep link; setLinkUrl resets it to null on every call.
     */
    public static String alrarixLinkParams = null;
    private final String FILE_EXTENSION_APK = ".apk";
    /**
     * Filled by initRootingSetting and left null if reading the resource fails.
     */
    private String[] RootingApplication;
    private String[] RootingPath;
    private boolean rootingSettingInitialized = false;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mainActivity = this;

        // This is an instance field, so it starts false for every new activity and the lists are
        // reread on each onCreate.
        if(!rootingSettingInitialized)
            initRootingSetting();

        if(isJailBreak()){
            moveTaskToBack(true);
            finish();
            // Killing the process after finish means none of the setup below runs when a root sign
            // is found.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        /**    권한체크    **/
        String[] permission = new String[2];
        permission[0] = Manifest.permission.READ_EXTERNAL_STORAGE;
        permission[1] = Manifest.permission.CAMERA;

        // requestPermissions returns at once, and onCreate carries on without waiting for the
        // user's answer.
        ActivityCompat.requestPermissions(mainActivity, permission, 1897);

        // A new counter is registered on every onCreate, so a recreated activity adds another
        // callbacks object that writes the same mAppStatus.
        getApplication().registerActivityLifecycleCallbacks(new DestinyActivityLifecycleCallbacks());

        initAlrarix();

        // launchUrl comes from the Cordova configuration loaded by CordovaActivity.
        loadUrl(launchUrl);
        alrarixWebView = appView;
        try{
            handleIntentExtraData(getIntent());
        }catch (JSONException e){
            e.printStackTrace();
        }
        // The token arrives later through a task listener, so regid can still be null while the
        // page first runs.
        setRegisterId();
        setLinkUrl(getIntent());
    }
    /**
     * Counts activities that are started but not yet stopped across the whole application. The
     * first start from zero gives RETURNED_TO_FOREGROUND, an overlapping start gives FOREGROUND,
     * and falling back to zero gives BACKGROUND. For example, opening a second activity over the
     * first moves running from 1 to 2 (FOREGROUND). Stopping the first then leaves 1, and the
     * status is unchanged.
     */
    public static class DestinyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks{
        private int running = 0;

        public void onActivityCreated(Activity activity, Bundle savedInstanceState){}
        public void onActivityDestroyed(Activity activity){}
        public void onActivityPaused(Activity activity){}
        public void onActivityResumed(Activity activity){}
        public void onActivitySaveInstanceState(Activity activity, Bundle outState){}

        public void onActivityStarted(Activity activity){
            running++;
            if(running == 1)
                mAppStatus = AppStatus.RETURNED_TO_FOREGROUND;
            else if(running > 1)
                mAppStatus = AppStatus.FOREGROUND;
        }

        /**
         * A stop that leaves other activities started keeps the current status.
         */
        public void onActivityStopped(Activity activity){
            running--;
            if(running == 0)
                mAppStatus = AppStatus.BACKGROUND;
        }
    }
    /**
     * A failed request is only logged and leaves regid as it was.
     */
    private void setRegisterId(){
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
                {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task)
                    {
                        if (!task.isSuccessful())
                        {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }
                        String token = task.getResult().getToken();
                        if (token != null && token.length() > 0)
                            regid = token;
                    }
                });
    }
    /**
     * Reads the raw JSON resource whole into a string and builds the package-name and path arrays
     * from its "application" and "path" entries. The flag is set only after both arrays are
     * filled. A missing key throws JSONException, which is logged and leaves the flag false.
     */
    protected void initRootingSetting(){
        InputStream is = null;
        try
        {
            is = getResources().openRawResource(R.raw.jailbreak_list);

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder out = new StringBuilder();
            char[] chtmp = new char[4096];
            int read = 0;
            while((read = reader.read(chtmp)) != -1)
            {
                // A full buffer is appended whole. A short read copies only the characters just
                // read, so leftovers from an earlier read are not added. For example, a
                // 5000-character file arrives as 4096 and then 904.
                if (read == 4096)
                {
                    out.append(chtmp);
                }
                else
                {
                    for (int index = 0; index < read; index++)
                    {
                        out.append(chtmp[index]);
                    }
                }
            }
            String output = out.toString();

            JSONObject tmpObj = new JSONObject(output);
            JSONArray appInfo = new JSONArray(tmpObj.getString("application"));
            JSONArray pathInfo = new JSONArray(tmpObj.getString("path"));
            this.RootingApplication = new String[appInfo.length()];
            for(int i = 0; i < appInfo.length(); i++)
                this.RootingApplication[i] = appInfo.getString(i);
            this.RootingPath= new String[pathInfo.length()];
            for(int i = 0; i < pathInfo.length(); i++)
                this.RootingPath[i] = pathInfo.getString(i);
            rootingSettingInitialized = true;
        }
        catch(JSONException je)
        {
            Log.e("jsonErr", "Json Error", je);
        }
        catch(Exception e)
        {
            Log.e("execption", "File Not Found", e);
        }
        finally
        {
            if(is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    Log.e("execption", "InputStream is not closed", e);
                }
            }
        }
    }
    protected void initAlrarix()
    {
        /**    외부 저장공간 사용가능 여부 확인    **/
        try{
            // When storage is not mounted, alrarixPath keeps its previous value.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                // getExternalFilesDir may return null. The resulting exception is caught below,
                // which clears alrarixPath.
                File alrarixDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // The result of mkdirs is only logged, and the path is stored whether or not the
                // directory was created.
                if (!alrarixDir.exists())
                {
                    alrarixDir.setReadable(true);
                    String debugAlert = String.valueOf(alrarixDir.mkdirs());
                    Log.d("alrarix", debugAlert);
                }
                alrarixPath = alrarixDir.getAbsolutePath();
                Log.d("alrarix", alrarixPath);
            }

            /**
             *  설치된 app의 버전명 체크 후 cyberdigm에 넘겨줌
             */
            appVersion = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
        }
        catch (Exception e){
            alrarixPath = null;
            Toast.makeText(this, R.string.msg003, Toast.LENGTH_SHORT).show();
            Log.d("alrarix", "alrarix 디렉토리 초기화 실패");
        }
    }


    /**
     * Called when the activity receives a result.
     *
     * @param requestCode
     *            The request code originally supplied to startActivityForResult(),
     *            allowing you to identify who this result came from.
     * @param resultCode
     *            The integer result code returned by the child activity
     *            through its setResult().
     * @param intent
     *            An Intent, which can return result data to the caller
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 1234 expects three string arrays named "file", "imageURL" and "size" in the
        // extras. It sends them back as one object such as
        // {"file":[...],"imageURL":[...],"size":[...]}. A missing array makes Arrays.asList throw,
        // which is reported as error -2 when a callback is waiting.
        if (requestCode == 1234) {
            try {
                Bundle bundle = intent.getExtras();
                JSONObject jsonObject = new JSONObject();
                List<String> fileList = Arrays.asList(bundle.getStringArray("file"));
                JSONArray fileArray = new JSONArray(fileList);
                List<String> pathList = Arrays.asList(bundle.getStringArray("imageURL"));
                JSONArray pathArray = new JSONArray(pathList);
                List<String> sizeList = Arrays.asList(bundle.getStringArray("size"));
                JSONArray sizeArray = new JSONArray(sizeList);

                jsonObject.put("file", fileArray);
                jsonObject.put("imageURL", pathArray);
                jsonObject.put("size", sizeArray);

                if (currentContext != null) {
                    currentContext.success(jsonObject);
                    currentContext = null;
                } else {
                    currentContext.error(-1);
                }
            } catch (Exception e) {
                if (currentContext != null)
                    currentContext.error(-2);
            }
        } else if(requestCode == 9878) {
            // Re-reads the deep link from the intent returned by getIntent.
            setLinkUrl(this.getIntent());
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onDestroy() {
        // Session cookies are removed before Cordova tears the view down, so the next launch
        // starts without them.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
        super.onDestroy();
    }
    @Override
    protected void onNewIntent(Intent intent){
        // Each delivered intent can replace pushNotificationDatas (when it has extras) and always
        // resets alrarixLinkParams.
        try{
            handleIntentExtraData(intent);
        }catch (JSONException e){
            e.printStackTrace();
        }
        super.onNewIntent(intent);
        setLinkUrl(intent);
    }
    protected void setLinkUrl(Intent intent){
        Uri uri = intent.getData();
        alrarixLinkParams = null;
        if(uri != null){
            String urlDecoded = uri.toString();
            try {
                urlDecoded = URLDecoder.decode(urlDecoded, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // A link that does not decode, such as one with a lone '%', is read as it came.
                e.printStackTrace();
            }
            // only links carrying a query before any ';' are handed to the web app
            if (urlDecoded != null && urlDecoded.matches("[^;]*\\?.*"))
            {
                String linkData = urlDecoded.split("\\;")[0];
                // With limit -1 a trailing '?' yields an empty query instead of an index error.
                // Only the text up to a second '?' is kept, so "a?b?c" gives "b".
                linkData = linkData.split("\\?", -1)[1];
                alrarixLinkParams = linkData;
                // The query is escaped so that no character in it can end the single-quoted
                // JavaScript string.
                String javascript = "javascript:$.dm.linkURL.execute('" + toJavaScriptStringContent(alrarixLinkParams) + "')";
                appView.loadUrl(javascript);
            }
        }
    }

    private static String toJavaScriptStringContent(String value) {
        StringBuilder sb = new StringBuilder(value.length() * 6);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
                sb.append(c);
            else
                sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
        }
        return sb.toString();
    }

    /**
     * Reports root if an "su" process can be started. Only when that fails does it check the
     * listed packages and then, if none is found, the listed paths.
     */
    private boolean isJailBreak() {
        try {
            Runtime.getRuntime().exec("su");
            return true;
        } catch (Exception e) {

            boolean checkResult = false;
            checkResult = checkInstalledRootingApp();

            if (!checkResult) {
                checkResult = checkRootingFiles();
            }
            return checkResult;
        }
    }

    /**
     * getPackageInfo throws for a package that is not installed, so each such name is skipped. The
     * first name that resolves marks the device.
     */
    private boolean checkInstalledRootingApp() {

        boolean installedRootingApp = false;

        int listSize = this.RootingApplication.length;

        PackageManager pm = getPackageManager();

        for (int i = 0; i < listSize; i++){
            try{
                    pm.getPackageInfo(this.RootingApplication[i], PackageManager.GET_ACTIVITIES);

                    installedRootingApp = true;
                    break;

            } catch(Exception ex){
                continue;
            }
        }

        return installedRootingApp;
    }

    /**
     * Plain listed paths match when the file exists. A path whose file name contains ".apk"
     * instead matches any file in its directory whose name starts with the text before ".apk". For
     * example, "/dir/Name.apk" matches "/dir/Name-2.apk".
     */
    private boolean checkRootingFiles()  {

        boolean findRootFile = false;
        int listSize = this.RootingPath.length;

        for(int i = 0 ; i< listSize ; i++){

            String rootingPath = this.RootingPath[i];
            String fileName = rootingPath.substring(rootingPath.lastIndexOf("/")+1, rootingPath.length());

            if(fileName.contains(this.FILE_EXTENSION_APK))
            {

                int pos = fileName.indexOf(this.FILE_EXTENSION_APK);
                String _onlyFileApk = fileName.substring(0, pos);
                String realPath = rootingPath.substring(0, rootingPath.lastIndexOf("/")+1);

                File searchPathFile = new File(realPath);

                if(searchPathFile.exists()){

                    if(searchPathFile.isDirectory()){
                        File[] rootingPathFileList = searchPathFile.listFiles();

                        // listFiles returns null when the directory cannot be read, and that entry
                        // is then skipped.
                        if(rootingPathFileList == null){
                            continue;
                        }

                        int rootingPathFileSize = rootingPathFileList.length;

                        if(rootingPathFileSize > 0){
                            for(int j = 0 ; j < rootingPathFileSize ; j++)
                            {
                                File _rootF = rootingPathFileList[j];
                                String _rootFileName = _rootF.getName().toString();
                                if(_rootFileName.startsWith(_onlyFileApk)){
                                    findRootFile = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                if(findRootFile)
                    break;

            } else{

                File rootF = new File(rootingPath);
                findRootFile = rootF.exists();

                if(findRootFile)
                     break;

            }
        }
        return findRootFile;
    }

    /**
     * Copies every extra into a JSON object as a string. An extra that is not a string gives null
     * from getStringExtra, and putting null leaves the key out. An intent with no extras does not
     * touch pushNotificationDatas.
     */
    private void handleIntentExtraData(Intent intent) throws JSONException {
        JSONObject intentData = new JSONObject();
        if(intent != null && intent.getExtras() != null){
            Set<String> bundleKeys = intent.getExtras().keySet();
            try
            {
                for (String key : bundleKeys)
                {
                    String value = intent.getStringExtra(key);
                    intentData.put(key, value);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            setPushNotificationData(intentData);
        }
    }

    /**
     * True in either foreground state. False in BACKGROUND and before any activity start has been
     * counted.
     */
    public static boolean isRunningActivity(){
        boolean isReturnedForeground = isReturnedForeground();
        boolean isForeground = isForeground();

        return isReturnedForeground | isForeground;
    }

    public enum AppStatus {
        BACKGROUND,
        RETURNED_TO_FOREGROUND,
        FOREGROUND
    }

    public AppStatus getAppStatus(){ return mAppStatus; }

    /**
     * A null mAppStatus throws NullPointerException here, and that is returned as false.
     */
    public static boolean isReturnedForeground(){
        try
        { return (mAppStatus.ordinal() == AppStatus.RETURNED_TO_FOREGROUND.ordinal()); }
        catch (NullPointerException e)
        { return false; }
    }
    public static boolean isForeground(){
        try
        { return (mAppStatus.ordinal() == AppStatus.FOREGROUND.ordinal()); }
        catch (NullPointerException e)
        { return false; }
    }

    /**
     * When the extras hold a notificationID, it is passed to the messaging service. The value
     * arrives as a string and getInt parses it, so "12" becomes 12. A missing or non-numeric id is
     * ignored.
     */
    private void setPushNotificationData(JSONObject result){
        pushNotificationDatas = result;
        if(pushNotificationDatas != null){
            try {
                DestinyFirebaseMessagingService.removeNotificationID(pushNotificationDatas.getInt("notificationID"));
            } catch (JSONException e) {}
        }
    }
}
