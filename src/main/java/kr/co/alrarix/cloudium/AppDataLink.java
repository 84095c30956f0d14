/*
 * Takes a deep-link intent, stores its full URI as the "alrarixURI" extra on an intent for
 * Cloudium, starts Cloudium and finishes itself at once. When Cloudium is already running, its
 * current intent is reused and changed in place. Otherwise a new explicit intent is built.
 */
package kr.co.alrarix.cloudium;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import org.apache.cordova.CordovaActivity;

/**
 *
 * @description 딥 링크 실행을 위한 중계 인텐트. 인텐트가 실하되면 받을 때 까지 main을 실행함(System)
 * url 쿼리들을 Cloudium으로 넘겨주고 바로 종료함
 */
public class AppDataLink extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Uri data = this.getIntent().getData();
        final Intent packageData;
        if (Cloudium.mainActivity != null)
            packageData = Cloudium.mainActivity.getIntent();
        else
        {
            packageData = new Intent(this, Cloudium.class);
        }
        // The incoming intent must carry a data URI. Without one, data is null and toString throws
        // before Cloudium is started.
        packageData.putExtra("alrarixURI", data.toString());
        startActivity(packageData);
        final String text = packageData.getAction() + " : "+ packageData.getPackage() + " : " + packageData.getDataString() + " : " + packageData.getType() + " : " + packageData.getComponent() + " : " + packageData.getCategories();
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        try{ finish(); } catch (Throwable t){ t.printStackTrace();}
    }
}
