package com.vallalix.android.pgcommon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A dialog that shows a full-screen
 * web view with an optional close button in the upper-right
 * corner.  The close button can be shown after a delay.
 */
public class FullScreenWebDialog extends Dialog {
  /**
   * Initialize the contents with scroll bars. This flag must be set before
   * <code>initializeContents</code> runs.
   */
  public boolean initializeWithScrollBars = false;
  /**
   * The close button image
   */
  private ImageView imageView;
  private WebView webView;
  /**
   * Runnable to show the close button after a timer
   */
  private Runnable showDelayedRunnable;
  /**
   * Do something on stop;
   */
  private Runnable onStopRunnable;
  /**
   * Activity used for the display metrics
   */
  protected final Activity activity;
  /**
   * URL where contents are coming from if not null
   */
  protected final String messageUrl;
  /**
   * HTML code of the contents, used when messageUrl is null
   */
  protected final String messageHtml;
  /**
   * Asset used for close image
   */
  protected final String closeImageAsset;
  /**
   * Image resource to use for close button (preferred over the asset); zero if none
   */
  protected final int closeImageResource;
  /**
   * How long, in seconds, before showing the 'close' button.  Values up to 0.1
   * mean no delay.
   */
  protected final double closeButtonDelay;
  /**
   * Create a full screen dialog to show the contents.
   *
   * @param activity Activity used for the display metrics
   * @param theme Which theme (zero for the default full screen theme)
   * @param messageUrl URL of the contents (null if messageHtml available)
   * @param messageHtml HTML code that should be shown content of the message
   * @param closeImageAsset Path of the asset that should be used for the close icon
   * @param closeImageResource Preferred way of showing an image
   * @param closeButtonDelay How long before showing the 'close' button.
   */
  public FullScreenWebDialog(
      Activity activity,
      int theme,
      String messageUrl,
      String messageHtml,
      String closeImageAsset,
      int closeImageResource,
      double closeButtonDelay) {
    // A theme of zero selects the platform's light, title-less full-screen theme; any other value
    // is passed through unchanged.
    super(
        activity,
        theme == 0 ?
            android.R.style.Theme_Light_NoTitleBar_Fullscreen :
            theme);
    this.activity = activity;
    this.messageUrl = messageUrl;
    this.messageHtml = messageHtml;
    this.closeImageAsset = closeImageAsset;
    this.closeImageResource = closeImageResource;
    this.closeButtonDelay = closeButtonDelay;
  }

  /**
   * Create a full screen dialog with a default theme for the content
   *
   * @param activity Activity used for the display metrics
   * @param messageUrl URL of the contents (null if messageHtml)
   * @param messageHtml HTML code that should be shown content of the message
   * @param closeImageAsset Path of the asset that should be used for the close icon
   * @param closeButtonDelay How long before showing the 'close' button.
   */
  public FullScreenWebDialog(
      Activity activity,
      String messageUrl,
      String messageHtml,
      String closeImageAsset,
      double closeButtonDelay) {
    this(activity, 0, messageUrl, messageHtml, closeImageAsset, 0, closeButtonDelay);
  }

  /**
   * Set a runnable to run when the dialog stops.  Not synchronized.
   */
  public void setOnStopRunnable(Runnable onStopRunnable) {
    this.onStopRunnable = onStopRunnable;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Contents are built before super.onCreate so the content view and the close button exist
    // before the dialog is shown.
    initializeContents();
    if (showDelayedRunnable != null) {
      // The Handler binds to the calling thread's looper, which is the UI thread here, so the
      // delayed runnable may touch the view.
      final Handler handler = new Handler();
      handler.postDelayed(
          showDelayedRunnable,
          (long)(closeButtonDelay * 1000));
      // Clearing the runnable means a second onCreate will not post it again.
      showDelayedRunnable = null;
    }
    super.onCreate(savedInstanceState);
  }

  /**
   * Free the web view contents as soon as the dialog stops.
   */
  @Override
  protected void onStop() {
    // Loading a blank page releases the web content and stops any running script; onStopRunnable
    // runs only after that.
    webView.loadUrl("about:blank");
    if (onStopRunnable != null) {
      onStopRunnable.run();
    }
  }


  /**
   * Builds the views at most once; the getters call this too, so whichever runs first does the
   * setup and later calls return at once.
   */
  public void initializeContents() {
    if (webView == null) {
      // Double-checked creation: the inner test keeps two threads from both creating a web view.
      synchronized (this) {
        if (webView == null) {
          // Set up the contents natively
          final Context context = getContext();
          webView = new WebView(context);
          // The scroll bar flag is read only here, so changing it after the first call has no
          // effect.
          webView.setHorizontalScrollBarEnabled(initializeWithScrollBars);
          webView.setHorizontalScrollbarOverlay(initializeWithScrollBars);
          webView.setVerticalScrollBarEnabled(initializeWithScrollBars);
          webView.setVerticalScrollbarOverlay(initializeWithScrollBars);
          webView.getSettings().setJavaScriptEnabled(true);
          webView.setWebChromeClient(new WebChromeClient());
          // Load the URL, or else the HTML
          if (messageUrl != null) {
            webView.loadUrl(messageUrl);
          } else {
            String messageHtmlUtilized;
            if (messageHtml != null) {
              messageHtmlUtilized = messageHtml;
            } else {
              PGLog.log("NO DATA", "showing that error");
              messageHtmlUtilized = "<html>\n" +
                  "<!-- Error: messageUrl and messageHtml are both null -->\n" +
                  "<body>No Data</body>\n" +
                  "</html>";
            }
            // Load data with a base URL (even if meaningless)
            webView.loadDataWithBaseURL(
                "http://",
                messageHtmlUtilized,
                null /* mimeType */,
                "utf-8",
                null);
          }
          // Layout params for the webview
          final RelativeLayout.LayoutParams layoutParams =
              new RelativeLayout.LayoutParams(
                  RelativeLayout.LayoutParams.FILL_PARENT,
                  RelativeLayout.LayoutParams.FILL_PARENT);
          final RelativeLayout relativeLayout = new RelativeLayout(context);
          relativeLayout.addView(webView, layoutParams);

          // Create the close box if required
          if (closeImageResource != 0) {
            imageView = new ImageView(context);
            imageView.setImageResource(closeImageResource);
          } else {
            if (closeImageAsset != null) {
              imageView = new ImageView(context);
              imageView.setImageDrawable(AssetUtils.loadDrawableAsset(context, closeImageAsset));
            }
          }

          if (imageView != null) {
            // The button is a square whose side is one fifteenth of the longer screen edge.
            final int closeButtonSize = getCloseButtonSize();
            RelativeLayout.LayoutParams closeImageParams =
                new RelativeLayout.LayoutParams(closeButtonSize, closeButtonSize);
            closeImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeImageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imageView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                dismiss();
              }
            });
            relativeLayout.addView(imageView, closeImageParams);
            // If there's a delay, then make the image invisible
            if (closeButtonDelay > 0.1) {
              final ImageView finalImageView = imageView;
              // GONE rather than INVISIBLE, so the hidden button takes no clicks and no layout
              // space.
              finalImageView.setVisibility(View.GONE);
              // Runnable to run after a delay
              showDelayedRunnable = new Runnable() {
                @Override
                public void run() {
                  finalImageView.setVisibility(View.VISIBLE);
                }
              };
            }
          }
          // Show the layout
          setContentView(relativeLayout);
        }
      }
    }
  }

  /**
   * How big should the close button be?
   */
  public int getCloseButtonSize() {
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // For example, a 1920 by 1080 display gives 1920 / 15 = 128 pixels, using integer division.
    return Math.max(metrics.heightPixels, metrics.widthPixels) / 15;
  }

  /**
   * Building the contents on demand means this never returns null after the first call.
   */
  public WebView getWebView() {
    initializeContents();
    return webView;
  }

  /**
   * Returns null when neither a close resource nor an asset was given.
   */
  public ImageView getImageView() {
    initializeContents();
    return imageView;
  }
}
