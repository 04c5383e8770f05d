package com.selbevik.easydriod.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;

import com.selbevik.easydriod.components.Response;
import com.selbevik.easydriod.easydialog.dialogs.BaseDialog;
import com.selbevik.easydriod.easydialog.dialogs.MessageDialog;
import com.selbevik.easydriod.interfaces.AdaptableTitle;
import com.selbevik.easydriod.interfaces.OnResponseReady;
import com.selbevik.easydriod.model.WebService;
import com.selbevik.easydriod.server.HttpEasyDroid;
import com.selbevik.easydriod.utils.HashUtils;
import com.selbevik.easydriod.view.FontUtils;
import com.selbevik.easydriod.view.TypefaceSpan;

import java.util.LinkedHashMap;
import java.util.Map;

import org.selbevik.easydroid.R;

/**
 * Base activity that keeps every request it starts, keyed by a hash of its full URL, so they can
 * be cancelled by URL or all at once in onDestroy.
 */
public abstract class EasydroidActivity extends AppCompatActivity implements OnResponseReady, AdaptableTitle, BaseDialog.OnClickListener {

    /**
     * Static and shared by every subclass; onCreate overwrites it, so it holds the name of the
     * most recently created activity.
     */
    protected static String TAG = EasydroidActivity.class.getSimpleName();

    protected Context mContext = this;
    private Map<String, HttpEasyDroid> runningWebservices;

    /**
     * MessageDialog for this Activity
     */
    protected MessageDialog messageDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before init(), so any dialog or request set up afterwards already sees this
        // subclass's name.
        TAG = this.getClass().getSimpleName();
        init();
    }

    private void init() {
        runningWebservices = new LinkedHashMap<>();
        initMessageDialog();
    }

    //<editor-fold desc="Message Dialog">
    private void initMessageDialog() {
        // Button ids are matched against the ids used in the dialog layouts; a click on any other
        // view reaches neither callback.
        messageDialog = new MessageDialog(mContext, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_positive) {
                    onDialogPositive();
                } else if (v.getId() == R.id.btn_negative) {
                    onDialogNegative();
                }
            }
        });
    }
    //</editor-fold>

    //<editor-fold desc="HTTP Request Sending">

    /**
     * Send the web service and handle its response in {@link #onSuccess(Response)} or {@link #onFailure(Response)} method
     *
     * @param ws   The web service should be called
     * @param uris Parameters should be used to call the web service
     */
    protected void sendRequest(WebService ws, String... uris) {
        sendRequest(ws, this, uris);
    }

    /**
     * Send the web service and handle its response in {@link #onSuccess(Response)} or {@link #onFailure(Response)} method
     *
     * @param ws       The web service should be called
     * @param listener Specify the listener which should be handle the web service call response
     * @param uris     Parameters should be used to call the web service
     */
    protected void sendRequest(WebService ws, OnResponseReady listener, String... uris) {
        // Stored under the URL hash, so cancelRequest(ws, uris) finds the latest call.
        HttpEasyDroid http = new HttpEasyDroid(ws, listener);
        String hash = HashUtils.calcHash1(ws.getFullUrl(uris));
        keepRequest(hash, http);
        http.call(uris);
    }

    /**
     * Send the web service and handle its response in {@link #onSuccess(Response)} or {@link #onFailure(Response)} method
     *
     * @param ws       The web service should be called
     * @param headers  The required authentication headers
     * @param listener Specify the listener which should be handle the web service call response
     * @param uris     Parameters should be used to call the web service
     */
    protected void sendRequest(WebService ws, Map<String, String> headers, OnResponseReady listener, String... uris) {
        // Headers are set before call(), so the first request already carries them.
        HttpEasyDroid http = new HttpEasyDroid(ws, listener);
        http.setHeaders(headers);
        String hash = HashUtils.calcHash1(ws.getFullUrl(uris));
        keepRequest(hash, http);
        http.call(uris);
    }

    /**
     * Send the web service and handle its response in {@link #onSuccess(Response)} or {@link #onFailure(Response)} method
     *
     * @param httpEasyDroid The web service should be called and its listener
     * @param uris          Parameters should be used to call the web service
     */
    protected void sendRequest(HttpEasyDroid httpEasyDroid, String... uris) {
        // The hash is built from the object's own web service, so a later cancelRequest(ws, uris)
        // with the same URL finds this call.
        String hash = HashUtils.calcHash1(httpEasyDroid.getWebService().getFullUrl(uris));
        keepRequest(hash, httpEasyDroid);
        httpEasyDroid.call(uris);
    }

    /**
     * Stores the call under the URL hash. An earlier call with the same URL that is still running
     * stays in the map under a key of its own, so cancelAllRequests still reaches it.
     */
    private void keepRequest(String hash, HttpEasyDroid http) {
        HttpEasyDroid older = runningWebservices.put(hash, http);
        if (older != null && !older.isFinished())
            runningWebservices.put(hash + older.hashCode(), older);
    }

    /**
     * Cancel the specified web service call
     *
     * @param ws   The reference to the web service that should be cancelled
     * @param uris Parameters used to call the web service
     */
    protected void cancelRequest(WebService ws, String... uris) {
        String hash = HashUtils.calcHash1(ws.getFullUrl(uris));
        cancelRequest(hash);
    }

    /**
     * Cancel the http easy droid that equals the specified hash value
     *
     * @param hash The hash value for the web service that should be cancelled
     */
    protected void cancelRequest(String hash) {
        // Does nothing if the hash was never stored or cancelAllRequests has already cleared the
        // map. The entry stays in the map after cancelling.
        if (runningWebservices.get(hash) != null)
            runningWebservices.get(hash).cancel();
    }

    /**
     * Cancel All Web Service Call
     */
    protected void cancelAllRequests() {
        // Only calls that are neither cancelled nor finished get cancel(); the map is emptied
        // afterwards, so a second call finds nothing to do.
        for (String hash : runningWebservices.keySet()) {
            if (!runningWebservices.get(hash).isCancelled() && !runningWebservices.get(hash).isFinished())
                runningWebservices.get(hash).cancel();
        }
        runningWebservices.clear();
    }
    //</editor-fold>

    //<editor-fold desc="ActionBarTitle setup">

    @Override
    public void setActionbarTitle(int textId) {
        setActionbarTitle(getString(textId));
    }

    @Override
    public void setActionbarTitle(String customTxt) {
        // Without a support action bar (no toolbar or theme bar) the title is silently ignored.
        if (getSupportActionBar() != null) {
            SpannableString s = new SpannableString(customTxt);
            // The span covers the whole title, from 0 to its length; EXCLUSIVE_EXCLUSIVE keeps
            // text inserted at either edge outside it.
            s.setSpan(new TypefaceSpan(this, FontUtils.CustomFont.OPEN_SANS_REGULAR.getFontName()), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            getSupportActionBar().setTitle(s);
        }
    }
    //</editor-fold>

    //<editor-fold desc="MessageDialog CallBacks">
    @Override
    public void onDialogPositive() {
        // Default handling only closes the dialog; subclasses override to act on the choice.
        messageDialog.dismiss();
    }

    @Override
    public void onDialogNegative() {
        messageDialog.dismiss();
    }
    //</editor-fold>

    @Override
    protected void onDestroy() {
        // Cancels before super.onDestroy so no pending callback reaches this activity after it is
        // gone.
        cancelAllRequests();
        super.onDestroy();
    }


    //<editor-fold desc="OnResponseReady">
    @Override
    public void onSuccess(Response response) {

    }

    /**
     * Empty defaults; the activity itself is the listener for sendRequest calls that give no
     * listener.
     */
    @Override
    public void onFailure(Response response) {

    }
    //</editor-fold>
}
