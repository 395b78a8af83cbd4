/*
 * Gives a row built from the item_download layout typed access to its three image buttons and two
 * text views. inflate creates the row from R.layout.item_download and hands it to bind. bind
 * requires all five children, then calls the private constructor, and the root must be a
 * LinearLayout.
 */
package com.bridelio.videosaver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bridelio.videosaver.R;

public final class ItemDownloadBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final ImageButton btnDelete;

    public final ImageButton btnOpen;

    public final ImageButton btnShare;

    public final TextView fileMeta;

    public final TextView fileName;

    private ItemDownloadBinding(
            LinearLayout rootView,
            ImageButton btnDelete,
            ImageButton btnOpen,
            ImageButton btnShare,
            TextView fileMeta,
            TextView fileName) {
        this.rootView = rootView;
        this.btnDelete = btnDelete;
        this.btnOpen = btnOpen;
        this.btnShare = btnShare;
        this.fileMeta = fileMeta;
        this.fileName = fileName;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemDownloadBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Always inflates with attach false and adds the row itself only on request, so parent must be
     * non-null when attachToParent is true.
     */
    public static ItemDownloadBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_download, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks btnDelete, btnOpen, btnShare, fileMeta and fileName in that order, and the first one
     * absent is the one reported. For example, a row lacking both btnShare and fileName reports
     * btnShare, because the chain stops there.
     */
    public static ItemDownloadBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.btnDelete;
            ImageButton btnDelete = ViewBindings.findChildViewById(rootView, id);
            if (btnDelete == null) {
                break missingId;
            }

            id = R.id.btnOpen;
            ImageButton btnOpen = ViewBindings.findChildViewById(rootView, id);
            if (btnOpen == null) {
                break missingId;
            }

            id = R.id.btnShare;
            ImageButton btnShare = ViewBindings.findChildViewById(rootView, id);
            if (btnShare == null) {
                break missingId;
            }

            id = R.id.fileMeta;
            TextView fileMeta = ViewBindings.findChildViewById(rootView, id);
            if (fileMeta == null) {
                break missingId;
            }

            id = R.id.fileName;
            TextView fileName = ViewBindings.findChildViewById(rootView, id);
            if (fileName == null) {
                break missingId;
            }

            // Only reached after all five lookups returned a view; a root that is not a
            // LinearLayout fails this cast.
            return new ItemDownloadBinding((LinearLayout) rootView, btnDelete, btnOpen, btnShare,
                    fileMeta, fileName);
        }
        // id still holds the lookup that failed; its resource name becomes the exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
