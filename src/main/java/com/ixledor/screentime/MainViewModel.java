/*
 * Holds the requests that screens send up to MainActivity, one event per kind of request.
 * BaseFragment gets this model through ViewModelProviders.of(requireActivity()), so every fragment
 * of one activity posts to the same instance that the activity observes. The payload type says
 * what a request carries: Boolean for on/off, String for text or a screen name, AppBundle for a
 * screen with its arguments, and Void for a bare signal.
 */
package com.ixledor.screentime;

import androidx.lifecycle.ViewModel;

import com.ixledor.screentime.data.AppBundle;
import com.ixledor.screentime.util.SingleLiveEvent;

/**
 * Events the fragments send to MainActivity. Each is a SingleLiveEvent, so a value reaches the
 * activity once.
 */
public class MainViewModel extends ViewModel {
    /**
     * True shows the element and false hides it; the observer reads the value rather than
     * toggling.
     */
    private final SingleLiveEvent<Boolean> showBackButtonEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<Boolean> showFullScreenEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<String> showFragmentEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<String> showTitleEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<String> showToastEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<String> updateLogEvent = new SingleLiveEvent<>();
    /**
     * Carries the screen tag and its arguments in one value, so the two always arrive together.
     */
    private final SingleLiveEvent<AppBundle> showFragmentWithBundleEvent = new SingleLiveEvent<>();
    /**
     * Void events carry no data; only the fact that they fired matters to the observer.
     */
    private final SingleLiveEvent<Void> donateEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<Void> backEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<Void> reviewEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<Void> upgradeEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<Void> finishAppEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<Void> showInAdsEvent = new SingleLiveEvent<>();

    /**
     * Each getter returns the same final instance, so a sender and an observer that call it at
     * different times still share one event.
     */
    public SingleLiveEvent<Boolean> getShowBackButtonEvent() {
        return showBackButtonEvent;
    }

    public SingleLiveEvent<Boolean> getShowFullScreenEvent() {
        return showFullScreenEvent;
    }

    public SingleLiveEvent<String> getShowFragmentEvent() {
        return showFragmentEvent;
    }

    public SingleLiveEvent<String> getShowTitleEvent() {
        return showTitleEvent;
    }

    public SingleLiveEvent<String> getShowToastEvent() {
        return showToastEvent;
    }

    public SingleLiveEvent<String> getUpdateLogEvent() {
        return updateLogEvent;
    }

    public SingleLiveEvent<AppBundle> getShowFragmentWithBundleEvent() {
        return showFragmentWithBundleEvent;
    }

    public SingleLiveEvent<Void> getDonateEvent() {
        return donateEvent;
    }

    public SingleLiveEvent<Void> getBackEvent() {
        return backEvent;
    }

    public SingleLiveEvent<Void> getReviewEvent() {
        return reviewEvent;
    }

    public SingleLiveEvent<Void> getUpgradeEvent() {
        return upgradeEvent;
    }

    public SingleLiveEvent<Void> getFinishAppEvent() {
        return finishAppEvent;
    }

    public SingleLiveEvent<Void> getShowInAdsEvent() {
        return showInAdsEvent;
    }
}
