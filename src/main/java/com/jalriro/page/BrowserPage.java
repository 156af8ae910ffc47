/*
 * Hosts a WebView screen that a script-side caller drives through BrowserPage: each public setter
 * is posted to the UI thread with EventLoop and only stores its value on the fragment.
 * BrowserClient reads those values back through BrowserInterface when each page finishes loading
 * and injects them as JavaScript. Links using the jalriro-price and jalriro-refine schemes are
 * caught before loading and become named triggers on the parent page, as do the title-bar buttons
 * and the back-history dialog. The WebView state is saved to a Bundle when the view is destroyed
 * and restored when it is created again.
 */
package com.jalriro.page;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.R;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnButton;
import com.jalriro.ui.EnHighlightSpan;
import com.jalriro.ui.EnTextView;
import com.jalriro.util.viewholder.HandleHolder;
import com.jalriro.util.viewholder.ViewHolder;

import org.json.JSONObject;

import java.util.Locale;

public class BrowserPage extends BasePage {
    /**
     * One fragment exists per page and outlives its views; the constructor sets the back-reference
     * it uses to call trigger on this page.
     */
    BrowserPageFragment fragment = new BrowserPageFragment();

    public BrowserPage() {
        super();
        fragment.parent = this;
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    /**
     * The WebView and title bar may only be touched on the UI thread, so both updates are posted
     * there. A non-null message puts the title bar in search mode showing that text; a null
     * message returns it to a plain title.
     */
    public void loadUrl(String url, String message) {
        EventLoop.runOnUiThread(() -> {
            fragment.webview_holder.withView((view) -> view.loadUrl(url));
            fragment.titlebar.withHandle((handle) -> {
                handle.setSearch(message);
            });
        });
    }

    /**
     * Only stores the selector; it reaches the page at the next onPageFinished as
     * window.jalriro.intercept_input.
     */
    public void setInterceptInputSelector(String selector) {
        EventLoop.runOnUiThread(() -> {
            fragment.intercept_input_selector = selector;
        });
    }

    /**
     * Stored like the selector and injected at the next page finish as window.jalriro.currency;
     * null skips it.
     */
    public void setScanPagesWithCurrency(String iso4217) {
        EventLoop.runOnUiThread(() -> {
            fragment.currency = iso4217;
        });
    }

    /**
     * This class only ever sets the flag to true. While it stays true, the price extractor is
     * injected after every finished page, not just the next one.
     */
    public void injectExtractorScript() {
        EventLoop.runOnUiThread(() -> {
            fragment.injectExtractor = true;
        });
    }

    /**
     * Lets the two WebView clients report events to, and read settings from, the fragment without
     * holding a reference to its views. The getters are read when each page finishes, so changes
     * apply from the next finished load.
     */
    interface BrowserInterface {
        void onProgressChanged(int progress);
        void onPageStarted(String url);
        void onPageFinished(String url, String title);
        String getCurrency();
        String getSelector();
        boolean shouldInjectExtractor();
        void onRefineSearch();
        void onBookmark(String url, String title, Double price);
    }

    /**
     * Holds two modes: a plain page title, or a search mode where the search text, helper text and
     * change-retailer button replace it.
     */
    static class TitleBar {
        final EnTextView title;
        final EnTextView search;
        final View separator;
        final EnTextView helptext;
        final EnButton change_retailer;
        final View[] search_views;

        TitleBar(EnTextView t, EnTextView s, View sep, EnTextView h, EnButton c, View infotext) {
            title = t;
            search = s;
            separator = sep;
            helptext = h;
            change_retailer = c;
            // Grouped so that setSearch can show or hide the whole search mode in one loop;
            // infotext is only reached through this array.
            search_views = new View[] {search, separator, helptext, change_retailer, infotext};
        }

        /**
         * For example, setSearch("shoes") shows "shoes" and hides the title, while setSearch(null)
         * hides every search view and shows an empty title.
         */
        void setSearch(String message) {
            if (message != null) {
                search.setText(message);
                title.setVisibility(View.GONE);
                for (View v : search_views) {
                    v.setVisibility(View.VISIBLE);
                }
            } else {
                title.setVisibility(View.VISIBLE);
                // Cleared so that an earlier title is not shown until onPageFinished sets the new
                // one.
                title.setText("");
                for (View v : search_views) {
                    v.setVisibility(View.GONE);
                }
            }
        }

        void setPageTitle(String pageTitle) {
            title.setText(pageTitle);
        }
    }

    static class BrowserChrome extends WebChromeClient {
        final BrowserInterface iface;

        BrowserChrome(BrowserInterface i) {
            super();
            iface = i;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            // Passes the WebView's load progress on to the fragment's progress bar.
            iface.onProgressChanged(progress);
        }
    }

    static class BrowserClient extends WebViewClient {
        private static final String TAG = "BrowserClient";
        final BrowserInterface iface;

        BrowserClient(BrowserInterface i) {
            super();
            iface = i;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            iface.onPageStarted(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The fragment is told first, so the page is shown and titled before the scripts below
            // run.
            iface.onPageFinished(url, view.getTitle());
            // Runs on every finished page, so window.jalriro starts empty each time. It must run
            // before the lines below, which assign properties on it.
            injectScript(view, "window.jalriro = {};");
            String currency = iface.getCurrency();
            if (currency != null) {
                // JSONObject.quote emits a quoted, escaped JavaScript string literal; currency
                // "EUR" becomes window.jalriro.currency="EUR";.
                injectScript(view, String.format(Locale.US, "window.jalriro.currency=%1$s;", JSONObject.quote(currency)));
            }
            String selector = iface.getSelector();
            if (selector != null) {
                injectScript(view, String.format(Locale.US, "window.jalriro.intercept_input = %1$s;", JSONObject.quote(selector)));
            }
            if (iface.shouldInjectExtractor()) {
                injectScript(view, EventLoop.PRICE_EXTRACTOR_JS);
            }
        }

        @SuppressLint("ObsoleteSdkInt")
        private void injectScript(@NonNull WebView view, @NonNull String script) {
            // evaluateJavascript exists from KITKAT on. Older releases run the script as a
            // javascript: URL, and the wrapper function keeps its statements inside one function
            // body.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                view.evaluateJavascript(script, null);
            } else {
                view.loadUrl(String.format(Locale.US, "javascript:(function(){ %1$s })()", script));
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("jalriro-price")) {
                String str = Uri.parse(url).getPath().substring(1);
                try {
                    double price = Double.parseDouble(str);

                    iface.onBookmark(view.getUrl(), view.getTitle(), price);
                } catch(NumberFormatException e) {
                    // An unparsable price is only logged; no bookmark is triggered. The method
                    // still returns true, so the WebView never tries to load the custom scheme.
                    Log.e(TAG, "Could not parse price: " + str, e);
                }
                return true;
            } else if (url.startsWith("jalriro-refine")) {
                iface.onRefineSearch();
                return true;
            } else {
                // Any other URL keeps the WebView's default handling.
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    /**
     * The page's setters write the configuration fields on the UI thread, and the clients read
     * them back through BrowserInterface.
     */
    public static class BrowserPageFragment extends BaseFragment implements BrowserInterface {
        BrowserPage parent = null;
        /**
         * Null until the first onDestroyView; afterwards it holds the WebView history and state so
         * that a recreated view can continue where it left off.
         */
        Bundle savestate = null;
        ProgressBar loading = null;
        ViewHolder<WebView> webview_holder = new ViewHolder<>();
        HandleHolder<TitleBar> titlebar = new HandleHolder<>();
        String currency = null;
        String intercept_input_selector = null;
        boolean injectExtractor = false;

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.page_browser, container, false);
            loading = (ProgressBar) view.findViewById(R.id.page_browser_loading);
            WebView webview = (WebView) view.findViewById(R.id.page_browser_webview);
            webview.setWebChromeClient(new BrowserChrome(this));
            webview.setWebViewClient(new BrowserClient(this));
            WebSettings settings = webview.getSettings();
            // JavaScript must be on for the injected scripts and the jalriro link handling to
            // work. The wide viewport and overview mode let pages use their own viewport width and
            // start zoomed out to fit.
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setDomStorageEnabled(true);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);

            /*
             ******************************
             * highlight price text
             */
            TextView helpertext_tv = view.findViewById(R.id.helper_text);
            // The string must contain a "{" before a "}" around the part to highlight. For "Tap
            // {prices} here", "{" is at 4 and "}" at 11, so closingBracket is 10, because deleting
            // "{" shifts "}" left by one. The result is "Tap prices here" with the span over 4 to
            // 10, which is "prices".
            String fullText = getResources().getString(R.string.tap_highlighted_prices_to_add_replacements);
            StringBuilder sb = new StringBuilder(fullText);
            int openingBracket = sb.indexOf("{");
            int closingBracket = sb.indexOf("}") - 1;
            sb.deleteCharAt(openingBracket);
            sb.deleteCharAt(closingBracket);
            SpannableString highlightedText = new SpannableString(sb.toString());
            highlightedText.setSpan(new EnHighlightSpan(getContext()), openingBracket, closingBracket, 0);

            helpertext_tv.setText(highlightedText);

            // Restored before the holder gets the WebView, so the history is back before any
            // loadUrl posted through the holder.
            if (savestate != null) {
                webview.restoreState(savestate);
            }
            webview_holder.setView(webview);

            view.findViewById(R.id.page_browser_back).setOnClickListener((icView) -> {
                onBack();
            });

            EnTextView title = (EnTextView) view.findViewById(R.id.page_browser_title);
            EnTextView search = (EnTextView) view.findViewById(R.id.page_browser_search);
            View separator = view.findViewById(R.id.page_browser_separator);
            EnTextView helptext = (EnTextView) view.findViewById(R.id.page_browser_helptext);
            EnButton change_retailer = (EnButton) view.findViewById(R.id.page_browser_change_retailer);
            View infotext = view.findViewById(R.id.page_browser_infotext);
            change_retailer.setOnClickListener(change_onclick);
            // The search text, separator and helper text all ask the page to refine the search.
            search.setOnClickListener(refine_onclick);
            separator.setOnClickListener(refine_onclick);
            helptext.setOnClickListener(refine_onclick);
            titlebar.setHandle(new TitleBar(title, search, separator, helptext, change_retailer, infotext));

            return view;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            savestate = new Bundle();
            // The state is saved into a fresh Bundle through the holder before destroy() is called
            // on it. The holders and the loading bar are then dropped, and the callbacks below
            // check them for null.
            webview_holder.getView().saveState(savestate);
            webview_holder.destroy();
            loading = null;
            titlebar.destroy();
        }

        View.OnClickListener change_onclick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.trigger("change-retailer");
            }
        };

        View.OnClickListener refine_onclick = (v) -> {
            onRefineSearch();
        };

        /**
         * Hides the WebView until onPageFinished and shows an indeterminate bar until the first
         * progress report.
         */
        @Override
        public void onPageStarted(String url) {
            if (webview_holder.getView() != null) {
                webview_holder.getView().setVisibility(View.GONE);
            }
            if (loading != null) {
                loading.setIndeterminate(true);
                loading.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The first progress report switches the bar from indeterminate to the actual percentage.
         */
        @Override
        public void onProgressChanged(int progress) {
            if (loading != null) {
                loading.setIndeterminate(false);
                loading.setProgress(progress);
            }
        }

        @Override
        public void onPageFinished(String url, String title) {
            if (webview_holder.getView() != null) {
                webview_holder.getView().setVisibility(View.VISIBLE);
            }
            if (loading != null) {
                loading.setVisibility(View.GONE);
            }
            // The title is set even in search mode, where it stays hidden until setSearch(null).
            if (titlebar.getHandle() != null) {
                titlebar.getHandle().setPageTitle(title);
            }
        }

        @Override
        public String getCurrency() {
            return currency;
        }

        @Override
        public String getSelector() {
            return intercept_input_selector;
        }

        @Override
        public boolean shouldInjectExtractor() {
            return injectExtractor;
        }

        @Override
        public void onRefineSearch() {
            parent.trigger("refine-search");
        }

        @Override
        public void onBookmark(String url, String title, Double price) {
            parent.trigger("bookmark", url, title, price);
        }

        /**
         * Back is always consumed. With history, a dialog lists the earlier entries newest first;
         * without history, the browser is exited. For example, with history A, B, C at index 2,
         * the entries are [B, A]. Tapping A (i = 1) calls goBackOrForward(-2).
         */
        @Override
        public boolean onBack() {
            WebView webview = webview_holder.getView();
            if (webview != null && webview.canGoBack()) {
                WebBackForwardList bfl = webview.copyBackForwardList();
                int pos = bfl.getCurrentIndex();
                String[] entries = new String[pos];
                for (int i = 0; i < pos; i++) {
                    entries[pos - i - 1] = bfl.getItemAtIndex(i).getTitle();
                }

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.title_browser_history)
                        .setNegativeButton(R.string.action_cancel, null)
                        .setPositiveButton(R.string.action_exit_browser, (dialogInterface, i) -> {
                            // The positive button leaves the browser from any point in the
                            // history.
                            onExit();
                        })
                        .setItems(entries, (DialogInterface dialogInterface, int i) -> {
                            webview.goBackOrForward(-i - 1);
                        })
                        .show();
            } else {
                onExit();
            }
            return true;
        }

        void onExit() {
            parent.trigger("exit");
        }
    }
}
