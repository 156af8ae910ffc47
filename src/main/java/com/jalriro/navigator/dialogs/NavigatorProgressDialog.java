package com.jalriro.navigator.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.R;
import com.jalriro.en8.Thunk;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.ui.EnTextView;

/**
 * Dialog showing a title and message. Touching outside never closes it, and back closes it only
 * when canCancel was set; that cancel runs the cancel callback.
 */
public class NavigatorProgressDialog extends AbstractNavigatorDialog {

    private Thunk callback;
    private String title;
    private String message;
    private boolean cancellable;

    public void setTitle(String dialogTitle) {
        title = dialogTitle;
    }

    public void setMessage(String dialogMessage) {
        message = dialogMessage;
    }

    public void setData(String dialogTitle, String dialogMessage, Thunk cancelCallback, boolean canCancel) {
        title = dialogTitle;
        message = dialogMessage;
        callback = cancelCallback;
        cancellable = canCancel;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the dialog attaches the returned view itself.
        final View view = inflater.inflate(R.layout.navigator_progress_dialog, container,false);

        EnTextView titleView = view.findViewById(R.id.navigator_progress_title);
        titleView.setText(title);

        EnTextView messageView = view.findViewById(R.id.navigator_progress_message);
        messageView.setText(message);

        // The fragment's own flag: DialogFragment copies it onto the dialog after this view is made.
        setCancelable(cancellable);
        // Outside touches are ignored even when the dialog is cancellable, so only back can cancel
        // it.
        getDialog().setCanceledOnTouchOutside(false);

        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        EventLoop.runThunk(EventLoop.ThunkMode.INCLUSIVE, callback);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The cancel thunk is released on every dismissal; a cancel has already queued its run.
        EventLoop.disposeThunk(callback);
    }
}
