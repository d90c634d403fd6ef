/*
 * Collects the parts of a server reply through chained setter calls, then turns them into a
 * Response in createResponse. Lists grow through the add methods. The DNS, action and error maps
 * are created on the first add and otherwise stay null. Rewards and offers never reach Response
 * directly: createResponse first attaches each one to the ad zone with the matching id, then
 * copies the lists into arrays and passes every collected value to the Response constructor.
 */
package com.peltabex.mediation.api;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.ads.AdAdapterIdentifier;
import com.peltabex.mediation.caching.VastCacheConfig;
import com.peltabex.mediation.data.APIVersion;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.data.Message;
import com.peltabex.mediation.data.Offer;
import com.peltabex.mediation.data.Reward;
import com.peltabex.mediation.data.VerifiedPurchase;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.login.Account;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * createResponse can be called more than once. Each call makes new arrays but reuses the same zone
 * objects, maps and other references, so later changes to the builder can show in responses built
 * earlier.
 */
public class ResponseBuilder {
    /**
     * Log tag for the zone-matching errors reported by createResponse.
     */
    private static final String TAG = "ResponseBuilder";

    private String sessionID = null;
    private String welcomeMessage = null;
    private APIVersion latestVersion = null;
    /**
     * -1 means the server time was never set, and the Response then receives -1.
     */
    private long serverTime = -1;
    private ArrayList<Message> messages = new ArrayList<Message>();
    @Nullable
    private HashMap<String,String> gameConfig = null;
    private Account userAccount = null;
    private ArrayList<AdZone> adZones = new ArrayList<AdZone>();
    private ArrayList<AdAdapterConfig> adAdapterConfigs = new ArrayList<AdAdapterConfig>();
    private ArrayList<AdAdapterParameters> adAdapterParameters = new ArrayList<AdAdapterParameters>();
    /**
     * Offers and rewards have no field of their own in Response; createResponse moves them onto
     * zones.
     */
    private ArrayList<Offer> offers = new ArrayList<Offer>();
    private ArrayList<Reward> rewards = new ArrayList<Reward>();
    @Nullable
    private HashMap<ActionType, FuseError> errors = null;
    @Nullable
    public VerifiedPurchase.VerificationResponse purchaseVerification;
    @Nullable
    private Integer autoFetchAdDelay = null;
    @Nullable
    private Integer globalProviderTimeout = null;
    /**
     * Stays null until addDNSEntry runs, and Response keeps that null rather than an empty map.
     */
    @Nullable
    private HashMap<String,String> dnsEntries;
    /**
     * Suppresses the Android lint hint to use a SparseArray for Integer keys, because Response
     * expects a HashMap<Integer, Boolean>.
     */
    @Nullable
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Boolean> actions;
    @Nullable
    public ActionType[] rtaActions;
    /**
     * Stays null until setServerResponseTime is called.
     */
    private Float serverResponseTime;
    @Nullable
    private Boolean autoloadOnStart;
    @Nullable
    private Boolean autoloadOnAdClose;
    @Nullable
    private Integer vastExpiryDays;
    @Nullable
    VastCacheConfig vastCacheConfig;
    /**
     * setVastPriorityList stores the caller's array itself, not a copy.
     */
    private AdAdapterIdentifier[] vastPriorityList;
    @Nullable
    private Integer numConcurrentLoadsCell;
    @Nullable
    private Integer numConcurrentLoadsWifi;
    @Nullable
    private Integer setGdprState;


    @NonNull
    public ResponseBuilder setSessionID(@NonNull final String sessionID) {
        this.sessionID = sessionID;
        return this;
    }
    public ResponseBuilder setWelcomeMessage(@NonNull final String message) {
        welcomeMessage = message;
        return this;
    }
    public ResponseBuilder setLatestVersion(@NonNull final String version) {
        // Wraps the text in an APIVersion now; only the wrapped object is kept.
        latestVersion = new APIVersion(version);
        return this;
    }
    public ResponseBuilder setServerTime(final long servertime) {
        serverTime = servertime;
        return this;
    }

    public ResponseBuilder setPurchaseVerification(final VerifiedPurchase.VerificationResponse purchaseVerification) {
        this.purchaseVerification = purchaseVerification;
        return this;
    }
    public ResponseBuilder addMessage(@NonNull final Message message) {
        // Messages keep the order in which they were added.
        messages.add(message);
        return this;
    }
    public ResponseBuilder setGameConfig(@NonNull final HashMap<String,String> gameConfig) {
        // The map is kept and passed to Response as the same object.
        this.gameConfig = gameConfig;
        return this;
    }
    public ResponseBuilder addAccount(@NonNull final Account useraccount) {
        // Despite the add name, a second call replaces the first account, so only one is kept.
        userAccount = useraccount;
        return this;
    }
    public ResponseBuilder addAdZones(@NonNull final AdZone adzone) {
        // Duplicate ids are allowed, but createResponse attaches rewards and offers only to the
        // first zone with a given id.
        adZones.add(adzone);
        return this;
    }
    public ResponseBuilder addOffer(@NonNull final Offer offer) {
        offers.add(offer);
        return this;
    }
    public ResponseBuilder addReward(@NonNull final Reward reward) {
        rewards.add(reward);
        return this;
    }
    public ResponseBuilder addAdAdapterConfigs(@NonNull final AdAdapterConfig adaptorconfig) {
        adAdapterConfigs.add(adaptorconfig);
        return this;
    }
    public ResponseBuilder addAdAdapterParameters(@NonNull final AdAdapterParameters adapterparameters) {
        adAdapterParameters.add(adapterparameters);
        return this;
    }
    public ResponseBuilder addDNSEntry(@NonNull final String protocol, @NonNull final String url) {
        // The map is created on the first entry, so a reply with no DNS entries leaves it null.
        if (dnsEntries == null) {
            dnsEntries = new HashMap<String, String>();
        }

        // A repeated protocol key overwrites the earlier URL.
        dnsEntries.put(protocol,url);
        return this;
    }

    public ResponseBuilder setGlobalProviderTimeout(final int globalProviderTimeout) {
        this.globalProviderTimeout = globalProviderTimeout;
        return this;
    }
    @SuppressLint("UseSparseArrays")
    public ResponseBuilder addAction(final int action, final boolean enabled) {
        if (actions == null) {
            actions = new HashMap<Integer, Boolean>();
        }

        // Repeating an action code overwrites its earlier enabled flag.
        actions.put(action,enabled);
        return this;
    }
    public ResponseBuilder setRTAActions(@NonNull final int[] rtaActions) {
        // Builds a result with the same length and order as the input; for example {3, 7} becomes
        // {fromValue(3), fromValue(7)}, and an empty input gives an empty array, not null.
        final ActionType[] types = new ActionType[rtaActions.length];
        for (int i = 0; i < rtaActions.length; i++) {
            types[i] = ActionType.fromValue(rtaActions[i]);
        }
        this.rtaActions = types;
        return this;
    }

    public ResponseBuilder addError(@NonNull final ActionType actionType, @NonNull final FuseError error) {
        if (errors == null) {
            errors = new HashMap<ActionType, FuseError>();
        }
        // Each action type holds one error, and a later error for the same type replaces the
        // earlier one.
        errors.put(actionType, error);

        return this;
    }

    /**
     * Takes a boxed Boolean, so null can be passed to clear the value; setAutoloadOnAdClose takes
     * a primitive and cannot be cleared.
     */
    public ResponseBuilder setAutoloadOnStart(final Boolean autoloadOnStart) {
        this.autoloadOnStart = autoloadOnStart;
        return this;
    }

    public ResponseBuilder setAutoloadOnAdClose(final boolean autoload) {
        autoloadOnAdClose = autoload;
        return this;
    }

    public ResponseBuilder setVastCacheConfig(@NonNull final VastCacheConfig vastCacheConfig) {
        this.vastCacheConfig = vastCacheConfig;
        return this;
    }

    public ResponseBuilder setGdprState(final int state) {
        setGdprState = state;
        return this;
    }

    /**
     * Attaches rewards and offers to zones first, so that the zones in the returned array already
     * carry them.
     */
    public Response createResponse() {

        // Each reward goes to the first zone whose id matches its zoneId, and the inner break
        // stops the search there. A zone matched by two rewards ends up holding the later one. A
        // reward with no match is logged and left unattached.
        for (final Reward reward : rewards) {
            boolean found = false;
            for (final AdZone zone : adZones) {
                if (zone.id == reward.zoneId) {
                    found = true;
                    // Writes into the AdZone held in the list, which is the same object that goes
                    // into the returned array.
                    zone.rewardedObject = reward;
                    break;
                }
            }
            if (!found) {
                FuseLog.e(TAG, "Couldn't find zone to apply reward to: " + reward);
            }
        }

        // Offers are matched the same way as rewards, using adZoneID; a second matching offer of
        // the same kind replaces the first.
        for (final Offer offer : offers) {
            boolean found = false;
            for (final AdZone zone : adZones) {
                if (zone.id == offer.adZoneID) {
                    found = true;
                    // Offers whose type is 51 fill IAPOfferObject, and any other value fills
                    // virtualGoodsOfferObject. Each zone keeps at most one offer of each kind, so
                    // a later offer overwrites an earlier one.
                    if (offer.type == 51) {
                        zone.IAPOfferObject = offer;
                    }
                    else {
                        zone.virtualGoodsOfferObject = offer;
                    }
                    break;
                }
            }
            if (!found) {
                // The message does not include the offer, unlike the reward message above.
                FuseLog.e(TAG, "Couldn't find zone to apply offer to");
            }
        }


        // toArray with an array of the right size fills and returns that array. The arrays are new
        // on each call, but their elements are the builder's own objects.
        final AdZone[] adZones = this.adZones.toArray(new AdZone[this.adZones.size()]);
        final Message[] messages = this.messages.toArray(new Message[this.messages.size()]);
        final AdAdapterConfig[] adAdapterConfigs = this.adAdapterConfigs.toArray(new AdAdapterConfig[this.adAdapterConfigs.size()]);
        final AdAdapterParameters[] adAdapterParameters = this.adAdapterParameters.toArray(new AdAdapterParameters[this.adAdapterParameters.size()]);

        // Arguments must follow the constructor's order, including the wifi count before the cell
        // count.
        return new Response(sessionID,welcomeMessage,latestVersion,serverTime,messages,gameConfig,userAccount,adZones,adAdapterConfigs,adAdapterParameters,dnsEntries,actions,globalProviderTimeout,rtaActions,errors,serverResponseTime,autoFetchAdDelay, autoloadOnStart, autoloadOnAdClose, vastExpiryDays, purchaseVerification, vastCacheConfig,vastPriorityList,numConcurrentLoadsWifi,numConcurrentLoadsCell,setGdprState);
    }

    public ResponseBuilder setServerResponseTime(final float duration) {
        serverResponseTime = duration;
        return this;
    }

    /**
     * null is accepted and leaves the delay unset in the Response.
     */
    public ResponseBuilder setAutoFetchAdDelay(@Nullable final Integer autoFetchAdDelay) {
        this.autoFetchAdDelay = autoFetchAdDelay;
        return this;
    }

    public ResponseBuilder setVastExpiryDays(final int days) {
        vastExpiryDays = days;
        return this;
    }

    /**
     * The array is stored by reference; changing it later also changes any Response already built
     * from this builder.
     */
    public ResponseBuilder setVastPriorityList(final AdAdapterIdentifier[] vastPriorityList) {
        this.vastPriorityList = vastPriorityList;
        return this;
    }

    public ResponseBuilder setNumConcurrentLoadsWifi(@Nullable final Integer numConcurrentLoadsWifi) {
        this.numConcurrentLoadsWifi = numConcurrentLoadsWifi;
        return this;
    }

    public ResponseBuilder setNumConcurrentLoadsCell(@Nullable final Integer numConcurrentLoadsCell) {
        this.numConcurrentLoadsCell = numConcurrentLoadsCell;
        return this;
    }


}
