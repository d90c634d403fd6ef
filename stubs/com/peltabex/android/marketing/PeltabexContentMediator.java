// Stand-in for the host SDK (not the real one): only what the partner and HostExample call.
package com.peltabex.android.marketing;

import android.app.FragmentManager;
import android.content.Context;
import android.view.View;

import com.google.gson.JsonObject;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.marketing.internal.billboard.BillboardFragment;
import com.peltabex.android.marketing.internal.content.MarketingContent;
import com.peltabex.android.marketing.internal.content.MarketingContentActions;

import java.util.HashMap;
import java.util.Map;

public abstract class PeltabexContentMediator<T> {
    private static final Map<String, PeltabexContentMediator<?>> sMediators = new HashMap<>();

    public static void register(PeltabexContext context, PeltabexContentMediator<?> mediator) {
        synchronized (sMediators) {
            sMediators.put(mediator.getContentProvider(), mediator);
        }
    }

    /** Returns null if none is registered. */
    public static PeltabexContentMediator<?> getRegistered(String contentProvider) {
        synchronized (sMediators) {
            return sMediators.get(contentProvider);
        }
    }

    public abstract T buildContentModel(MarketingContent<T> content,
                                        MarketingContentActions.MarketingContentActionContext context,
                                        JsonObject rawContentModel);

    public abstract View buildContentView(MarketingContent<T> content,
                                          MarketingContentActions.MarketingContentActionContext context);

    public abstract boolean hasContentReady(MarketingContent<T> content);

    public abstract void startManagement(PeltabexBillboard.AttachParameters options,
                                         MarketingContent<T> content, Context context);

    public abstract void displayContent(MarketingContent<T> content, FragmentManager fragmentManager,
                                        BillboardFragment billboardFragment);

    public abstract void hideContent(MarketingContent<T> content, FragmentManager fragmentManager,
                                     BillboardFragment billboardFragment);

    public abstract String getContentProvider();
}
