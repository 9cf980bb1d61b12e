/*
 * Binds the views of the activity_main layout to typed fields. The inflate overloads build the
 * view tree from that layout and pass it to bind, which looks up each child by id in turn and
 * stops at the first one that is absent. The top view of the layout is stored twice: once as
 * rootView, returned by getRoot, and once as the public root field.
 */
package com.sytefen.mymonitor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sytefen.mymonitor.R;

public final class ActivityMainBinding implements ViewBinding {
    public final ImageView imageView;
    public final TextView lastCallText;
    public final TextView lastSystemCallText;
    private final ConstraintLayout rootView;
    public final ConstraintLayout root;

    private ActivityMainBinding(ConstraintLayout rootView, ImageView imageView, TextView lastCallText, TextView lastSystemCallText, ConstraintLayout root) {
        this.rootView = rootView;
        this.imageView = imageView;
        this.lastCallText = lastCallText;
        this.lastSystemCallText = lastSystemCallText;
        this.root = root;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The view is always inflated with attachToParent false and added afterwards only if
        // requested, so parent must be non-null whenever attachToParent is true, or addView
        // throws.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // id holds the view id currently being looked up, so a missing view is reported by name
        int id = R.id.imageView;
        ImageView imageView = ViewBindings.findChildViewById(rootView, id);
        if (imageView != null) {
            id = R.id.last_call_text;
            TextView lastCallText = ViewBindings.findChildViewById(rootView, id);
            if (lastCallText != null) {
                id = R.id.last_system_call_text;
                TextView lastSystemCallText = ViewBindings.findChildViewById(rootView, id);
                if (lastSystemCallText != null) {
                    // The cast requires the passed root view itself to be a ConstraintLayout, and
                    // any other type throws ClassCastException.
                    ConstraintLayout constraintLayout = (ConstraintLayout) rootView;
                    return new ActivityMainBinding(constraintLayout, imageView, lastCallText, lastSystemCallText, constraintLayout);
                }
            }
        }
        // Reached when any lookup returns null, and id still names the one that failed; for
        // example, if imageView was found but last_call_text was not, the message names
        // last_call_text.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
