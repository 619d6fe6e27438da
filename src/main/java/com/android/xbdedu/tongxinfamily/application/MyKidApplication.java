/*
 * Application entry point that keeps a static application Context, relaxes the StrictMode VM
 * policy and, at startup, broadcasts ACTION_SERVICE_MESSAGE so that MyKidReceiver starts
 * MyKidService. It also gives the notification layer its large icon as a Bitmap decoded from a raw
 * resource. It holds three mutable URL strings that start out empty, and it picks the web server
 * base URL from the app mode that the parent class reports.
 */
package com.android.xbdedu.tongxinfamily.application;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;

import com.android.xbdedu.tongxinfamily.MyKidConfig;
import com.android.xbdedu.tongxinfamily.R;
import com.lanratra.android.common.application.MainerApplication;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyKidApplication extends MainerApplication  {

    private static final Logger logger = LoggerFactory.getLogger(MyKidApplication.class);


    /**
     * Stays null until onCreate runs, so static callers reading it earlier get null.
     */
    public static Context context = null;

    public static Context getContext() {
        return context;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();


        // Set before initial() and startup(), so that code reached from those calls can already
        // use getContext().
        context = getApplicationContext();
        initial(getApplicationContext());
        startup();
    }

    private void initial(Context ctxt) {
        init_share_sdk();
    }

    public void init_share_sdk() {
    }
    private void startup() {
        logger.info("startup");
        // The broadcast only gets the service started if a receiver such as MyKidReceiver handles
        // this action.
        sendBroadcast(new Intent(MyKidConfig.ACTION_SERVICE_MESSAGE));
    }




    @Override
    public Bitmap getNotifierLargeIcon() {

        Resources res = getResources();
        // A new Bitmap is decoded on every call; the stream is closed after it.
        try (InputStream in = res.openRawResource(R.raw.ic_launcher)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // A failure to close or read the stream gives null rather than an icon.
            return null;
        }
    }

    @Override
    public ComponentName getNotifierComponent(byte topic) {
        return null;
    }



    /**
     * Empty by default rather than null, so callers get "" until a setter is used.
     */
    private String url_masterGift = "";
    private String url_userGift = "";
    private String url_message = "";


    public String getUrl_masterGift() {
        return url_masterGift;
    }

    public void setUrl_masterGift(String url_masterGift) {
        this.url_masterGift = url_masterGift;
    }

    public String getUrl_userGift() {
        return url_userGift;
    }

    public void setUrl_userGift(String url_userGift) {
        this.url_userGift = url_userGift;
    }

    public String getUrl_message() {
        return url_message;
    }

    public void setUrl_message(String url_message) {
        this.url_message = url_message;
    }

    private String webServer_release = "https://www.webportal.example/";
    private String webServer_debug = "https://web-dev.eduapp.example";

    /**
     * Only a mode that matches APP_MODE_RELEASE ignoring case selects the release server; any
     * other mode, including null (equalsIgnoreCase returns false for null), falls through to the
     * debug server.
     */
    public String getWebServerUrl() {
        String url = "";
        String appmode = getAppMode();
        if (APP_MODE_RELEASE.equalsIgnoreCase(appmode)) {
            url = webServer_release;
        }else{
            url = webServer_debug;
        }
        return url;
    }


}
