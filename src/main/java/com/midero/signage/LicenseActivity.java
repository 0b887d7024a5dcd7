/*
 * Gates the app behind a license key and remembers which server URL the key unlocked. On launch it
 * checks a private preferences file for a saved endpoint and, if there is one, opens WebActivity
 * with it at once. Otherwise it joins eight text fields with hyphens into a key, fills three URL
 * templates from string resources with it, and sends a Volley GET to each in turn, moving on only
 * when a request fails. The first success saves the URL and key and opens WebActivity; if all
 * three fail, a toast reports the key as invalid.
 */
package com.midero.signage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class LicenseActivity extends AppCompatActivity {
    public static final String TAG = "LicenseActivity";
    /**
     * Name of the private preferences file and its two keys; a non-empty value under the endpoint
     * key is what lets later launches skip the form.
     */
    public static final String SHAREDPREFERENCES_LICENSE = "SharedPreferenceLicense";
    public static final String PREFERENCES_ENDPOINT      = "PreferenceEndpoint";
    public static final String PREFERENCES_LICENSE       = "PreferenceLicense";

    private SharedPreferences sharedPreferences;
    private Context context;
    private EditText edLicense1;
    private EditText edLicense2;
    private EditText edLicense3;
    private EditText edLicense4;
    private EditText edLicense5;
    private EditText edLicense6;
    private EditText edLicense7;
    private EditText edLicense8;

    private RequestQueue mRequestQueue;
    private StringRequest stringRequest;
    /**
     * State shared by validateLicense and its callbacks: urls holds the candidate URLs, urlNum
     * indexes the one in flight, and license is the hyphen-joined key.
     */
    private String[] urls;
    private int urlNum;
    private String license;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_license);
        context = this;

        // get shared preferences.
        sharedPreferences = getSharedPreferences(SHAREDPREFERENCES_LICENSE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // read endpoint stored in preferences
            String endpoint = sharedPreferences.getString(PREFERENCES_ENDPOINT, "");
            // The empty-string default means a missing key is treated the same as an empty one, so
            // both fall through to the form.
            if(!endpoint.isEmpty()){
                // endpoint is present in preferences => start web activity.
                startWebActivity(endpoint);
                // Returning here skips the view and button setup below, so the form is never wired
                // on this path.
                return;
            }
        }

        // get edit text views.
        edLicense1 = (EditText)findViewById(R.id.edLicense1);
        edLicense2 = (EditText)findViewById(R.id.edLicense2);
        edLicense3 = (EditText)findViewById(R.id.edLicense3);
        edLicense4 = (EditText)findViewById(R.id.edLicense4);
        edLicense5 = (EditText)findViewById(R.id.edLicense5);
        edLicense6 = (EditText)findViewById(R.id.edLicense6);
        edLicense7 = (EditText)findViewById(R.id.edLicense7);
        edLicense8 = (EditText)findViewById(R.id.edLicense8);

        // get buttons
        ImageButton btClear   = (ImageButton) findViewById(R.id.button_clear);
        Button      btConfirm = (Button)      findViewById(R.id.button_confirm);

        // clear button callback.
        btClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clear();
            }
        });

        // confirm button callback.
        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getLicense();
            }
        });
    }

    // clear edittexts.
    private void clear(){
        edLicense1.setText("");
        edLicense2.setText("");
        edLicense3.setText("");
        edLicense4.setText("");
        edLicense5.setText("");
        edLicense6.setText("");
        edLicense7.setText("");
        edLicense8.setText("");
    }

    // read edit text view's content
    private void getLicense(){
        String license1 = edLicense1.getText().toString();
        String license2 = edLicense2.getText().toString();
        String license3 = edLicense3.getText().toString();
        String license4 = edLicense4.getText().toString();
        String license5 = edLicense5.getText().toString();
        String license6 = edLicense6.getText().toString();
        String license7 = edLicense7.getText().toString();
        String license8 = edLicense8.getText().toString();
        Resources resources = getResources();

        // generate license based on content of edittexts.
        this.license = license1 + "-" + license2 + "-" + license3 + "-" + license4 + "-"
                     + license5 + "-" + license6 + "-" + license7 + "-" + license8;

        // generate URLs
        String URL_LICENSE_TO_ENDPOINT_1 = String.format(resources.getString(R.string.url_license_1), this.license);
        String URL_LICENSE_TO_ENDPOINT_2 = String.format(resources.getString(R.string.url_license_2), this.license);
        String URL_LICENSE_TO_ENDPOINT_3 = String.format(resources.getString(R.string.url_license_3), this.license);
        this.urls = new String[3];
        this.urls[0] = URL_LICENSE_TO_ENDPOINT_1;
        this.urls[1] = URL_LICENSE_TO_ENDPOINT_2;
        this.urls[2] = URL_LICENSE_TO_ENDPOINT_3;
        // Resetting the index makes each Confirm press start again from the first URL, and a new
        // request queue is created for each press.
        urlNum = 0;
        mRequestQueue = Volley.newRequestQueue(this);
        validateLicense();
    }

    // check URL is accessible with license.
    private void validateLicense(){
        // Ends the chain of attempts: with three URLs, the error on urls[2] raises urlNum to 3 and
        // lands here.
        if(urlNum >= urls.length){
            // no endpoint accessible with license => license not valid.
            Toast.makeText(context, getString(R.string.this_license_key_is_not_valid), Toast.LENGTH_LONG).show();
            return;
        }
        // Only whether the request succeeds matters; the response body is never read.
        stringRequest = new StringRequest(Request.Method.GET, urls[urlNum],
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // endpoint accessible with license => save endpoint and license in shared preferences.
                        saveLicense(urls[urlNum], license);
                        // open webview with endpoint
                        startWebActivity(urls[urlNum]);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error on trying to resolve URL => check another URL.
                        urlNum++;
                        validateLicense();
                    }
                });
        // The tag lets onStop cancel this request by name.
        stringRequest.setTag(TAG);
        mRequestQueue.add(stringRequest);
    }

    // save endpoint and license in shared preferences.
    private void saveLicense(String endpoint, String license) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            preferencesEditor.putString(PREFERENCES_ENDPOINT, endpoint);
            preferencesEditor.putString(PREFERENCES_LICENSE, license);
            // commit writes synchronously, so the endpoint is stored before WebActivity opens and
            // is read by onCreate on the next launch.
            preferencesEditor.commit();
        }
    }

    // start webview for url.
    private void startWebActivity(String url){
        // open webview with endpoint
        Intent intent = new Intent(this, WebActivity.class);
        // The URL is handed over under the extra key "EXTRA_URL".
        intent.putExtra("EXTRA_URL", url);
        startActivity(intent);
    }

    // stop all request if activity is not visible.
    @Override
    protected void onStop() {
        super.onStop();
        // The queue stays null until Confirm has been pressed at least once.
        if (mRequestQueue != null) {
            // Volley delivers no callbacks for cancelled requests, so a chain cut short here ends
            // quietly, with no toast and no retry.
            mRequestQueue.cancelAll(TAG);
        }
    }
}
