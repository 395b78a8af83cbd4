/*
 * Holds typed references to every view of the activity_main layout, so callers reach them as
 * fields instead of repeating id lookups. The inflate overloads build the view tree from
 * R.layout.activity_main and hand its root to bind. bind finds each required child by id, checks
 * that it is present and passes them all to the private constructor. Instances therefore only come
 * from bind, and every field is then final and non-null. A layout lacking any of these ids makes
 * bind throw rather than return a partial binding.
 */
package com.bridelio.videosaver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.bridelio.videosaver.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Root of the inflated tree; bind casts the view it is given to LinearLayout, so the layout's
     * top element must be one.
     */
    private final LinearLayout rootView;

    public final MaterialButton btnCancel;

    public final MaterialButton btnDownload;

    public final MaterialButton btnPaste;

    /**
     * Typed as a plain TextView, so any TextView subclass carrying this id in the layout satisfies
     * the lookup in bind.
     */
    public final TextView btnUpdateEngine;

    public final MaterialCardView cardProgress;

    public final TextView emptyState;

    public final TextView engineStatus;

    public final TextView headerTitle;

    public final TextInputEditText inputUrl;

    public final TextInputLayout layoutUrl;

    /**
     * The binding only finds this list; it sets no adapter or layout manager on it.
     */
    public final RecyclerView list;

    public final TextView platformBadge;

    public final LinearProgressIndicator progressIndicator;

    public final TextView progressNumbers;

    public final TextView progressStatus;

    public final TextView progressTitle;

    public final TextView sectionLabel;

    public final TextView supportedSites;

    /**
     * Private, so bind is the only place instances come from, and only after all of its null
     * checks pass; each argument is stored as given.
     */
    private ActivityMainBinding(
            LinearLayout rootView,
            MaterialButton btnCancel,
            MaterialButton btnDownload,
            MaterialButton btnPaste,
            TextView btnUpdateEngine,
            MaterialCardView cardProgress,
            TextView emptyState,
            TextView engineStatus,
            TextView headerTitle,
            TextInputEditText inputUrl,
            TextInputLayout layoutUrl,
            RecyclerView list,
            TextView platformBadge,
            LinearProgressIndicator progressIndicator,
            TextView progressNumbers,
            TextView progressStatus,
            TextView progressTitle,
            TextView sectionLabel,
            TextView supportedSites) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btnDownload = btnDownload;
        this.btnPaste = btnPaste;
        this.btnUpdateEngine = btnUpdateEngine;
        this.cardProgress = cardProgress;
        this.emptyState = emptyState;
        this.engineStatus = engineStatus;
        this.headerTitle = headerTitle;
        this.inputUrl = inputUrl;
        this.layoutUrl = layoutUrl;
        this.list = list;
        this.platformBadge = platformBadge;
        this.progressIndicator = progressIndicator;
        this.progressNumbers = progressNumbers;
        this.progressStatus = progressStatus;
        this.progressTitle = progressTitle;
        this.sectionLabel = sectionLabel;
        this.supportedSites = supportedSites;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root's layout_ attributes have no container to be resolved
     * against.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passes parent to the inflater so layout params resolve, but always with attach false, then
     * adds the root itself when asked. parent must be non-null whenever attachToParent is true, or
     * addView throws a NullPointerException.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each child in a fixed order inside the labeled block. The first null lookup breaks
     * out past the constructor call, and id still names the absent view for the error below. For
     * example, if the layout has every view but progressStatus, fourteen lookups pass, the
     * fifteenth breaks out, and the exception names progressStatus.
     */
    public static ActivityMainBinding bind(View rootView) {
        int id;
        missingId: {
            // id is set before each lookup rather than after, so a break always leaves it equal to
            // the view that was not found.
            id = R.id.btnCancel;
            // The generic result is checked against the declared type on assignment. A view with
            // this id but of an incompatible class therefore fails with a ClassCastException
            // rather than being skipped.
            MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.btnDownload;
            MaterialButton btnDownload = ViewBindings.findChildViewById(rootView, id);
            if (btnDownload == null) {
                break missingId;
            }

            id = R.id.btnPaste;
            MaterialButton btnPaste = ViewBindings.findChildViewById(rootView, id);
            if (btnPaste == null) {
                break missingId;
            }

            id = R.id.btnUpdateEngine;
            TextView btnUpdateEngine = ViewBindings.findChildViewById(rootView, id);
            if (btnUpdateEngine == null) {
                break missingId;
            }

            id = R.id.cardProgress;
            MaterialCardView cardProgress = ViewBindings.findChildViewById(rootView, id);
            if (cardProgress == null) {
                break missingId;
            }

            id = R.id.emptyState;
            TextView emptyState = ViewBindings.findChildViewById(rootView, id);
            if (emptyState == null) {
                break missingId;
            }

            id = R.id.engineStatus;
            TextView engineStatus = ViewBindings.findChildViewById(rootView, id);
            if (engineStatus == null) {
                break missingId;
            }

            id = R.id.headerTitle;
            TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
            if (headerTitle == null) {
                break missingId;
            }

            id = R.id.inputUrl;
            TextInputEditText inputUrl = ViewBindings.findChildViewById(rootView, id);
            if (inputUrl == null) {
                break missingId;
            }

            id = R.id.layoutUrl;
            TextInputLayout layoutUrl = ViewBindings.findChildViewById(rootView, id);
            if (layoutUrl == null) {
                break missingId;
            }

            id = R.id.list;
            RecyclerView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.platformBadge;
            TextView platformBadge = ViewBindings.findChildViewById(rootView, id);
            if (platformBadge == null) {
                break missingId;
            }

            id = R.id.progressIndicator;
            LinearProgressIndicator progressIndicator = ViewBindings.findChildViewById(rootView, id);
            if (progressIndicator == null) {
                break missingId;
            }

            id = R.id.progressNumbers;
            TextView progressNumbers = ViewBindings.findChildViewById(rootView, id);
            if (progressNumbers == null) {
                break missingId;
            }

            id = R.id.progressStatus;
            TextView progressStatus = ViewBindings.findChildViewById(rootView, id);
            if (progressStatus == null) {
                break missingId;
            }

            id = R.id.progressTitle;
            TextView progressTitle = ViewBindings.findChildViewById(rootView, id);
            if (progressTitle == null) {
                break missingId;
            }

            id = R.id.sectionLabel;
            TextView sectionLabel = ViewBindings.findChildViewById(rootView, id);
            if (sectionLabel == null) {
                break missingId;
            }

            id = R.id.supportedSites;
            TextView supportedSites = ViewBindings.findChildViewById(rootView, id);
            if (supportedSites == null) {
                break missingId;
            }

            // Reached only when all eighteen lookups succeeded; the cast requires the root passed
            // in to be a LinearLayout.
            return new ActivityMainBinding((LinearLayout) rootView, btnCancel, btnDownload, btnPaste,
                    btnUpdateEngine, cardProgress, emptyState, engineStatus, headerTitle, inputUrl,
                    layoutUrl, list, platformBadge, progressIndicator, progressNumbers,
                    progressStatus, progressTitle, sectionLabel, supportedSites);
        }
        // Turns the numeric id left by the failed check into its resource name, so the message
        // says which view the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
