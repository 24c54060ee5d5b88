/*
 * Shows a help page in a full-screen WebView, with an indeterminate progress dialog from creation
 * until a page finishes loading. The page comes from the launching intent's HELP_ID extra, falling
 * back to the main help page. Links ending in ".frk" are not loaded; they are handed as a data URI
 * to an import activity whose class name is read from a string resource.
 */
package com.dorretia.firekeys.help;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dorretia.R;

public class HelpActivity extends Activity {

  private WebView mWebview;
  private ProgressDialog mProgressDialog;
  public static final String LOG_TAG="HelpActivity";
  public static final String MAIN_HELP_PAGE = "http://www.keyboard-app.example/help";
  public static final String DOWNLOAD_HELP_PAGE  = "http://www.keyboard-app.example/downloads";
  /**
   * Intent extra key whose string value, when present, is the URL opened instead of
   * MAIN_HELP_PAGE.
   */
  public static final String HELP_ID = "helpName";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mWebview  = new WebView(this);
    mProgressDialog = ProgressDialog.show(
        HelpActivity.this, "Loading", "Please wait...", true);
    mWebview.setWebViewClient(new WebViewClient()
    {
        @Override
        public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) 
        {
            // Load errors are reported only as a short toast of the WebView's description text.
            Toast.makeText(HelpActivity.this, description, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            mProgressDialog.dismiss();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning true tells the WebView the app handled the URL, so a ".frk" link is not
            // loaded in the page; every other URL loads normally.
            boolean result = false;
            if(url.endsWith(".frk"))
            {
                startImportActivity(url);
                result = true;

            }
            return result;

        }
    });
    String pageUrl = getIntent().getStringExtra(HELP_ID);
    if(pageUrl == null)
    {
        pageUrl = MAIN_HELP_PAGE;
    }
    mWebview .loadUrl(pageUrl);
    setContentView(mWebview );
  }

  @Override
  protected void onDestroy() {
    // A page still loading never reaches onPageFinished, so the dialog goes here.
    mProgressDialog.dismiss();
    super.onDestroy();
  }

  /**
   * Start Import Activity to process the file referenced by the URI
   */
  protected void startImportActivity(String uri)
  {
      try
      {
          // The target class is resolved by name at run time, so if the resource names no existing
          // class the exception is logged and the link click does nothing visible.
          Intent i = new Intent(this, Class.forName(getString(R.string.class_import_activity)));
          i.setData(Uri.parse(uri));
          startActivity(i);
      }
      catch(ClassNotFoundException e)
      {
          Log.i(LOG_TAG, "unable start import", e);
      }
  }
}
