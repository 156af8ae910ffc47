/*
 * Shows an end-of-life notice made of a title, a boxed message and three tappable text links. The
 * fragment inflates the layout and binds five text views into view holders. The page's setters
 * then fill those views through EventLoop.runOnUiThread and each holder's withView. Every link
 * reports a caller-chosen event name through trigger, and the download link first opens its URL
 * with an ACTION_VIEW intent.
 */
package com.jalriro.page;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.jalriro.R;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.ui.EnTextView;
import com.jalriro.util.viewholder.ViewHolder;

public class EndOfLifePage extends BasePage {

    /**
     * Created once in the constructor and returned by getFragment, so every setter acts on this
     * one instance.
     */
    EndOfLifeViewFragment fragment;

    public EndOfLifePage() {
        fragment = new EndOfLifeViewFragment();
        fragment.parent = this;
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    public static class EndOfLifeViewFragment extends BaseFragment {

        EndOfLifePage parent;
        /**
         * The holders exist from construction, before onCreateView runs, so the page's setters
         * never meet a null holder.
         */
        ViewHolder<EnTextView> titleView = new ViewHolder<>();
        ViewHolder<EnTextView> messageView = new ViewHolder<>();
        ViewHolder<EnTextView> moreInfoView = new ViewHolder<>();
        ViewHolder<EnTextView> downloadView = new ViewHolder<>();
        ViewHolder<EnTextView> cancelButton = new ViewHolder<>();

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the fragment's container adds the returned root
            // itself.
            View root = inflater.inflate(R.layout.end_of_life_page, container, false);
            titleView.setView(root.findViewById(R.id.page_end_of_life_title));
            messageView.setView(root.findViewById(R.id.page_end_of_life_message));
            moreInfoView.setView(root.findViewById(R.id.page_end_of_life_more_info));
            downloadView.setView(root.findViewById(R.id.page_end_of_life_download_link));
            cancelButton.setView(root.findViewById(R.id.page_end_of_life_cancel));
            return root;
        }

    }

    public void setTitle(String title) {
        EventLoop.runOnUiThread(() -> fragment.titleView.withView(view -> view.setText(title)));
    }

    public void setMessage(String message) {
        EventLoop.runOnUiThread(() -> fragment.messageView.withView(view -> {
            // Each call builds a fresh rounded rectangle filled with enGray1, with its corner
            // radius taken from skipSmallLarge, and it replaces the text view's background.
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            background.setColor(view.getResources().getColor(R.color.enGray1));
            background.setCornerRadius(view.getResources().getDimension(R.dimen.skipSmallLarge));
            view.setBackgroundDrawable(background);

            view.setText(message);
        }));
    }

    public void setMoreInfoLink(String caption, String event) {
        EventLoop.runOnUiThread(() -> fragment.moreInfoView.withView(view -> {
            view.setText(caption);
            // The listener captures the event name, so calling this again replaces it with a
            // listener for the new name.
            view.setOnClickListener(v -> trigger(event));
        }));
    }

    public void setDownloadLink(String caption, String url, String event) {
        EventLoop.runOnUiThread(() -> fragment.downloadView.withView(view -> {
            view.setText(caption);
            view.setOnClickListener(v -> {
                // The URL opens through an ACTION_VIEW intent started from the fragment, and the
                // event is reported only after startActivity returns.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                fragment.startActivity(intent);
                trigger(event);
            });
        }));
    }

    public void setCancelLink(String caption, String event) {
        EventLoop.runOnUiThread(() -> fragment.cancelButton.withView(view -> {
            view.setText(caption);
            view.setOnClickListener(v -> trigger(event));
        }));
    }

}
