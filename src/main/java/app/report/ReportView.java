/*
 * Shows the notes, the HTML report and an optional log as side-by-side pages in one horizontal
 * scroller, each page one screen wide. showReport() rebuilds the notes page, loads whichever HTML
 * is non-empty and counts the visible pages in pageCount; panels left GONE take no width, so the
 * visible pages stay contiguous. Paging works by scrolling to currentPage * pageWidth, both on the
 * menu key and on every layout pass, and the back key hides the whole view.
 */
package app.report;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.FeatureUtils;
import com.lanmelia.androidapp.R;

/**
 * MANAGES THE VIEWS RELATED TO DISPLAYING THE NOTES AND THE HTML REPORT
 */

public class ReportView extends RelativeLayout {

  private ReportPanel           primaryPanel = null;
  private ReportPanel           secondaryPanel = null;
  private NoteView              notesView = null;

  // HorizontalScroller wraps horizontal view group content

  private HorizontalScroller    scroller = null;

  // PAGE dimensions, default to full screen size

  private int                   pageWidth = AppUtils.getScreenSize().x;
  private int                   pageHeight = AppUtils.getScreenSize().y;

  /**
   * Zero-based page index. It starts at 1, the second visible page, which is the report page when
   * report HTML was given.
   */
  private int                   currentPage = 1;
  private int                   pageCount = 0;


  public ReportView(Context context) {
    super(context);

    setAlpha(0.9F);

    scroller = new HorizontalScroller(context);
    scroller.setScrollbarFadingEnabled(false);
    addView(scroller);


    notesView = new NoteView(context);
    primaryPanel = new ReportPanel(context);
    primaryPanel.setBackgroundResource(R.drawable.report_bg);
    secondaryPanel = new ReportPanel(context);

    secondaryPanel.setBackgroundColor(Color.WHITE);

    LinearLayout contentArea = new LinearLayout(context);
    contentArea.setOrientation(LinearLayout.HORIZONTAL);
    contentArea.addView(notesView);
    contentArea.addView(primaryPanel);
    contentArea.addView(secondaryPanel);


    scroller.addView(contentArea);

    setVisibility(View.GONE);
  }

  private void hideView() {
    setVisibility(View.GONE);
    clearFocus();
  }

  private void resetScroll() {
    scroller.scrollTo(0, 0);
  }

  public void close() {
    hideView();
  }

  /**
   * Advances one page and wraps to the notes page after the last one; with three pages the index
   * goes 1, 2, 0, 1, and with only the notes page it goes from 1 to 0.
   */
  public void nextPage() {

    currentPage++;

    // cycle back to first if reached over end

    if (currentPage > pageCount-1) {
      currentPage = 0;
    }

    scroller.scrollTo(currentPage * pageWidth, 0);
  }

  public void showReport(String reportHtml, String logHtml) {

    this.notesView.setVisibility(GONE);
    this.primaryPanel.setVisibility(GONE);
    // The primary panel, including its WebView, draws in a software layer.
    this.primaryPanel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    this.secondaryPanel.setVisibility(GONE);

    pageCount = 0;
    currentPage = 1;

    // The notes view received LinearLayout params when it was added to the content row, so those
    // params can be resized in place to one page.
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)this.notesView.getLayoutParams();
    lp.width = pageWidth;
    lp.height = pageHeight;

    this.notesView.setLayoutParams(lp);
    this.notesView.refresh();
    this.notesView.setVisibility(VISIBLE);

    pageCount++;

    if (!reportHtml.isEmpty()) {
      this.primaryPanel.loadHtml(reportHtml);
      this.primaryPanel.show();
      pageCount++;

    }

    // The log page is added only when the log stack feature is off and there is log HTML.
    if (!FeatureUtils.isLogStackEnabled() && !logHtml.isEmpty()) {
      this.secondaryPanel.loadHtml(logHtml);
      this.secondaryPanel.show();
      pageCount++;
    }

    setVisibility(VISIBLE);

    // Focus is needed for onKeyDown to receive the back and menu keys.
    setFocusable(true);
    setFocusableInTouchMode(true);
    requestFocus();
  }

  public void setSecondaryHtml(String compactHtml) {
    this.secondaryPanel.loadHtml(compactHtml);
  }

  public void refreshNotes(String from) {
      if (notesView != null) {
          notesView.refresh();

          // The scroll reset is posted to the current thread's looper, so it runs after refresh
          // has returned rather than inside it.
          new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                  resetScroll();
              }
          }, 0);
      }
  }

  public void reportChanged(String html) {
    // An empty report is replaced by "---", so the panel still loads some content.
    if (html.isEmpty()) {
      html = "---";
    }

    DebugLog.log("", "calling reportChanged -> refreshReport()");
    primaryPanel.loadHtml(html);
  }


  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      close();
      return true;
    }
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      nextPage();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    DebugLog.log("", "reportView onLayout" + l + "," + t + "," + r + "," + b);

    // Reapplies the current page offset after each layout, so the page stays in place when sizes
    // change.
    scroller.scrollTo(currentPage * pageWidth, 0);
  }

  private class HorizontalScroller extends HorizontalScrollView {

    public HorizontalScroller(Context context) {
      super(context);
    }

    /**
     * The body is empty, so scroll changes run no superclass handling here.
     */
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    }
  }

  private class ReportPanel extends RelativeLayout {

    private ScrollView      scrollView = null;
    private LinearLayout    contentLayout = null;
    private WebView         webView = null;

    public ReportPanel(Context context) {
      super(context);

      scrollView = new ScrollView(context);
      // Each panel's scroll area is exactly one page in size, which matches the offset arithmetic
      // used for paging.
      LayoutParams scrlViewLayout = new LayoutParams(pageWidth, pageHeight);
      scrlViewLayout.addRule(ALIGN_PARENT_TOP);
      scrollView.setLayoutParams(scrlViewLayout);

      contentLayout = new LinearLayout(context);
      contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      contentLayout.setOrientation(LinearLayout.VERTICAL);

      webView = new WebView(context);
      webView.getSettings().setLoadWithOverviewMode(true);
      webView.getSettings().setUseWideViewPort(true);
      webView.setHorizontalScrollbarOverlay(false);
      webView.setHorizontalFadingEdgeEnabled(false);
      webView.setHorizontalScrollBarEnabled(false);

      // move events are consumed here so the WebView does not handle them itself
      webView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // Down, up and other non-move events return false and still reach the WebView.
          return (event.getAction() == MotionEvent.ACTION_MOVE);
        }
      });

      contentLayout.addView(webView);

      scrollView.addView(contentLayout);
      addView(scrollView);
    }

    public void loadHtml(String htmlContent) {
      // The HTML is loaded as UTF-8 with no base URL and no history URL.
      this.webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
    }

    public void show() {
      setVisibility(View.VISIBLE);
    }
  }
}
