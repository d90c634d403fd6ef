// Stand-in for the host SDK (not the real one): only what the partner and HostExample call.
package com.peltabex.android.marketing.internal.content;

import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

public class MarketingContent<T> {
    private final Bus mBus;
    private final List<String> mExecutedTriggers = new ArrayList<>();
    private T mContentModel;
    private boolean mLoaded;
    private boolean mRewardGranted;

    public MarketingContent(Bus bus) {
        mBus = bus;
    }

    public T getContentModel() {
        return mContentModel;
    }

    public void setContentModel(T contentModel) {
        mContentModel = contentModel;
    }

    public void markLoaded(Bus bus) {
        mLoaded = true;
        bus.post(new ContentLoadedEvent(this));
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void executeActions(String trigger) {
        mExecutedTriggers.add(trigger);
        mBus.post(new ActionsExecutedEvent(this, trigger));
    }

    public List<String> getExecutedTriggers() {
        return mExecutedTriggers;
    }

    public void markRewardGranted() {
        mRewardGranted = true;
    }

    public boolean isRewardGranted() {
        return mRewardGranted;
    }

    public static class ContentLoadedEvent {
        public final MarketingContent<?> content;

        public ContentLoadedEvent(MarketingContent<?> content) {
            this.content = content;
        }
    }

    public static class ActionsExecutedEvent {
        public final MarketingContent<?> content;
        public final String trigger;

        public ActionsExecutedEvent(MarketingContent<?> content, String trigger) {
            this.content = content;
            this.trigger = trigger;
        }
    }
}
