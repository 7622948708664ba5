package com.raltalor.purple.android.kiosk.purple.showcase;

import android.app.Activity;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;

import android.view.MotionEvent;

/**
 * The channel screen's coach mark: a ShowcaseView over the activity with the config's title and
 * text, telling that the channels are swiped through. The dismiss action runs once the user has
 * closed it.
 */
public class ChannelShowcase {

    private final Activity activity;
    private final ShowcaseConfig config;
    private final Runnable onDismiss;
    private ShowcaseView showcaseView;

    public ChannelShowcase(Activity activity, ShowcaseConfig config, Runnable onDismiss) {
        this.activity = activity;
        this.config = config;
        this.onDismiss = onDismiss;
    }

    /**
     * Each call builds a new showcase, and only the latest one is kept for dismiss.
     */
    public ShowcaseView show() {
        // No target: the mark covers the screen without pointing at a view.
        showcaseView = new ShowcaseView.Builder(activity)
                .setTarget(Target.NONE)
                .setContentTitle(config.title)
                .setContentText(config.text)
                .setShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewHide(ShowcaseView view) {
                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView view) {
                        // Runs once the hide has finished, not as it starts.
                        onDismiss.run();
                    }

                    @Override
                    public void onShowcaseViewShow(ShowcaseView view) {
                    }

                    @Override
                    public void onShowcaseViewTouchBlocked(MotionEvent event) {
                    }
                })
                .build();
        return showcaseView;
    }

    /** Takes the showcase away without counting it as seen (the screen is going). */
    public void dismiss() {
        if (showcaseView != null) {
            // The listener goes first, so this hide does not run onDismiss and the mark is not
            // counted as seen.
            showcaseView.setOnShowcaseEventListener(OnShowcaseEventListener.NONE);
            showcaseView.hide();
            // A second dismiss does nothing.
            showcaseView = null;
        }
    }
}
