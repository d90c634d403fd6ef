/*
 * Holds the result of one server reply. ResponseBuilder gathers the parts and passes them all to
 * the constructor in a single call. Most fields are final and set only there. requestDuration and
 * requestActions start empty and are filled later through their setters. equals and hashCode both
 * cover every field and compare arrays by their contents, so two responses built from the same
 * data and given the same request values compare equal and hash alike.
 */
package com.peltabex.mediation.api;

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
import com.peltabex.mediation.data.VerifiedPurchase;
import com.peltabex.mediation.login.Account;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Fields are public and read directly, with no getters; a field that is not final can be
 * reassigned by any caller.
 */
public class Response {
	// Session ID
	@Nullable
	public final String sessionID;
	// Welcome message
	@Nullable
	public final String welcomeMessage;
	// Latest API version reported by the server
	@Nullable
	public final APIVersion latestVersion;
	// The Server time
	public final long serverTime;
	// Messages
	@NonNull
	public final Message[] messages;
	// Settings for Configuration
	@Nullable
	public final HashMap<String, String> gameConfig;
	// User account information
	public final Account userAccount;
	// Ad Zone information
	@NonNull
	public final AdZone[] adZones;
	// Ad Adapter Information
	@NonNull
	public final AdAdapterConfig[] adAdapterConfigs;
	// Ad Adapter Parameters
	@NonNull
	public final AdAdapterParameters[] adAdapterParameters;
	// Global provider timeout
	public final Integer globalProviderTimeout;
	// DNS Entries
	@Nullable
	public final HashMap<String, String> dnsEntries;
	// List of actions
	@Nullable
	public final HashMap<Integer, Boolean> actions;
	// List of RTA actions
	@Nullable
	public final ActionType[] rtaActions;
	// List of Errors occurred
	@Nullable
	public HashMap<ActionType, FuseError> errors;
	// Server response time
	@Nullable
	public final Float serverResponseTime;
	// Delay before automatically fetching ads
	@Nullable
	public final Integer autoFetchAdsDelay;
	// List of Requested actions
	public List<Action> requestActions;
	// Duration of the request
	public long requestDuration;
	// is autoload on by default
	@Nullable
	public final Boolean autoloadOnStart;
	// is autoload on after ad close events
	@Nullable
	public final Boolean autoloadOnAdClose;
	// days until vast expires
	@Nullable
	public final Integer vastExpiryDays;
	// verified purchase.
	@Nullable
	public final VerifiedPurchase.VerificationResponse purchaseVerification;
	// vast caching config
	@Nullable
	public final VastCacheConfig vastCacheConfig;
	// vast waterfall priority list
	@Nullable
	public final AdAdapterIdentifier[] vastPriorityList;
	// number of concurrent loads permitted on cell
	@Nullable
	public Integer numConcurrentLoadsCell;
	// number of concurrent loads permitted on wifi
	@Nullable
	public Integer numConcurrentLoadsWifi;
	// GDPR state from the server
	@Nullable
	public Integer setGdprState;


	public Response(@Nullable final String sessionID, @Nullable final String welcomeMessage,
			@Nullable final APIVersion latestVersion, final long serverTime, @NonNull final Message[] messages,
			@Nullable final HashMap<String, String> gameConfig, final Account userAccount, @NonNull final AdZone[] adZones,
			@NonNull final AdAdapterConfig[] adAdapterConfigs, @NonNull final AdAdapterParameters[] adAdapterParameters,
			@Nullable final HashMap<String, String> dnsEntries, @Nullable final HashMap<Integer, Boolean> actions,
			@Nullable Integer globalProviderTimeout, @Nullable final ActionType[] rtaActions,
			@Nullable final HashMap<ActionType, FuseError> errors, @Nullable final Float serverResponseTime,
			@Nullable final Integer autoFetchAdsDelay, @Nullable final Boolean autoloadOnStart,
			@Nullable final Boolean autoloadOnAdClose, @Nullable final Integer vastExpiryDays, @Nullable final VerifiedPurchase.VerificationResponse purchaseVerification,
			@Nullable final VastCacheConfig vastCacheConfig, @Nullable final AdAdapterIdentifier[] vastPriorityList,
			@Nullable final Integer numConcurrentLoadsWifi, @Nullable final Integer numConcurrentLoadsCell, @Nullable final Integer setGdprState) {
		this.sessionID = sessionID;
		this.welcomeMessage = welcomeMessage;
		this.latestVersion = latestVersion;
		this.serverTime = serverTime;
		this.messages = messages;
		this.gameConfig = gameConfig;
		this.userAccount = userAccount;
		this.adZones = adZones;
		this.adAdapterConfigs = adAdapterConfigs;
		this.adAdapterParameters = adAdapterParameters;
		this.dnsEntries = dnsEntries;
		this.actions = actions;
		this.globalProviderTimeout = globalProviderTimeout;
		this.rtaActions = rtaActions;
		this.errors = errors;
		this.serverResponseTime = serverResponseTime;
		this.autoFetchAdsDelay = autoFetchAdsDelay;
		this.autoloadOnStart = autoloadOnStart;
		this.autoloadOnAdClose = autoloadOnAdClose;
		this.vastExpiryDays = vastExpiryDays;
		this.purchaseVerification = purchaseVerification;
		this.vastCacheConfig = vastCacheConfig;
		this.vastPriorityList = vastPriorityList;
		this.numConcurrentLoadsWifi = numConcurrentLoadsWifi;
		this.numConcurrentLoadsCell = numConcurrentLoadsCell;
		this.setGdprState = setGdprState;
	}

	/**
	 * Nullable objects match when both are null or when equals agrees. Arrays go through
	 * Arrays.equals, so a null array differs from an empty one, and a null map differs from an
	 * empty map.
	 */
	@Override
	public boolean equals(final Object o) {
		// The same instance is always equal, so the field checks are skipped.
		if (this == o) { return true; }
		// Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
		// Response.
		if (o == null || getClass() != o.getClass()) { return false; }

		final Response response = (Response)o;

		// The cheap primitive checks run first; the order only decides how soon a mismatch
		// returns, not the result.
		if (serverTime != response.serverTime) { return false; }
		// requestDuration and requestActions are set after construction, so two responses built
		// from identical server data stay unequal until both have the same values here.
		if (requestDuration != response.requestDuration) { return false; }
		if (sessionID != null ? !sessionID.equals(response.sessionID) : response.sessionID != null) { return false; }
		if (welcomeMessage != null ? !welcomeMessage.equals(response.welcomeMessage) : response.welcomeMessage != null) {
			return false;
		}
		if (latestVersion != null ? !latestVersion.equals(response.latestVersion) : response.latestVersion != null) { return false; }
		// Arrays.equals compares the arrays pair by pair using each element's equals; the same two
		// messages in swapped order make the arrays unequal.
		if (!Arrays.equals(messages, response.messages)) { return false; }
		if (gameConfig != null ? !gameConfig.equals(response.gameConfig) : response.gameConfig != null) { return false; }
		if (userAccount != null ? !userAccount.equals(response.userAccount) : response.userAccount != null) { return false; }
		if (purchaseVerification != null ? !purchaseVerification.equals(response.purchaseVerification) : response.purchaseVerification != null) {
			return false;
		}
		if (!Arrays.equals(adZones, response.adZones)) { return false; }
		if (!Arrays.equals(adAdapterConfigs, response.adAdapterConfigs)) { return false; }
		if (!Arrays.equals(adAdapterParameters, response.adAdapterParameters)) { return false; }
		if (globalProviderTimeout != null ? !globalProviderTimeout.equals(response.globalProviderTimeout) : response.globalProviderTimeout != null) { return false; }
		if (dnsEntries != null ? !dnsEntries.equals(response.dnsEntries) : response.dnsEntries != null) { return false; }
		if (actions != null ? !actions.equals(response.actions) : response.actions != null) { return false; }
		if (!Arrays.equals(rtaActions, response.rtaActions)) { return false; }
		if (serverResponseTime != null ? !serverResponseTime.equals(response.serverResponseTime) : response.serverResponseTime != null) { return false; }
		if (vastExpiryDays != null ? !vastExpiryDays.equals(response.vastExpiryDays) : response.vastExpiryDays != null) { return false; }
		if (!Arrays.equals(vastPriorityList, response.vastPriorityList)) { return false; }
		// HashMap equality compares the key and value pairs without regard to insertion order.
		if (errors != null ? !errors.equals(response.errors) : response.errors != null) { return false; }
		if (autoFetchAdsDelay != null ? !autoFetchAdsDelay.equals(response.autoFetchAdsDelay) : response.autoFetchAdsDelay != null) { return false; }
		if (requestActions != null ? !requestActions.equals(response.requestActions) : response.requestActions != null) { return false; }
		if (autoloadOnStart != null ? !autoloadOnStart.equals(response.autoloadOnStart) : response.autoloadOnStart != null) { return false; }
		if (autoloadOnAdClose != null ? !autoloadOnAdClose.equals(response.autoloadOnAdClose) : response.autoloadOnAdClose != null) { return false; }
		if (vastCacheConfig != null ? !vastCacheConfig.equals(response.vastCacheConfig) : response.vastCacheConfig != null) { return false; }
		if (numConcurrentLoadsWifi != null ? !numConcurrentLoadsWifi.equals(response.numConcurrentLoadsWifi) : response.numConcurrentLoadsWifi != null) { return false; }
		if (numConcurrentLoadsCell != null ? !numConcurrentLoadsCell.equals(response.numConcurrentLoadsCell) : response.numConcurrentLoadsCell != null) { return false; }
		// The last field decides the result directly, since every earlier mismatch has already
		// returned false.
		return setGdprState != null ? setGdprState.equals(response.setGdprState) : response.setGdprState == null;

	}

	/**
	 * Folds each field in with result = 31 * result + h, using 0 for null, over the same fields as
	 * equals, so equal responses hash alike. requestDuration and requestActions take part and can
	 * change through their setters, so a response must not be changed while it is a key in a
	 * hashed collection.
	 */
	@Override
	public int hashCode() {
		int result = sessionID != null ? sessionID.hashCode() : 0;
		result = 31 * result + (welcomeMessage != null ? welcomeMessage.hashCode() : 0);
		result = 31 * result + (latestVersion != null ? latestVersion.hashCode() : 0);
		// XORs the high word of the long into the low word before the cast. For example,
		// serverTime 4294967301 (2^32 + 5) gives (2^32 + 5) ^ 1 = 2^32 + 4, and the int cast keeps
		// 4.
		result = 31 * result + (int)(serverTime ^ (serverTime >>> 32));
		// Arrays.hashCode is based on the contents and returns 0 for a null array, so no null
		// check is needed.
		result = 31 * result + Arrays.hashCode(messages);
		result = 31 * result + (gameConfig != null ? gameConfig.hashCode() : 0);
		result = 31 * result + (userAccount != null ? userAccount.hashCode() : 0);
		result = 31 * result + (purchaseVerification != null ? purchaseVerification.hashCode() : 0);
		result = 31 * result + Arrays.hashCode(adZones);
		result = 31 * result + Arrays.hashCode(adAdapterConfigs);
		result = 31 * result + Arrays.hashCode(adAdapterParameters);
		result = 31 * result + (globalProviderTimeout != null ? globalProviderTimeout.hashCode() : 0);
		result = 31 * result + (dnsEntries != null ? dnsEntries.hashCode() : 0);
		result = 31 * result + (actions != null ? actions.hashCode() : 0);
		result = 31 * result + Arrays.hashCode(rtaActions);
		result = 31 * result + (serverResponseTime != null ? serverResponseTime.hashCode() : 0);
		result = 31 * result + (vastExpiryDays != null ? vastExpiryDays.hashCode() : 0);
		result = 31 * result + Arrays.hashCode(vastPriorityList);
		result = 31 * result + (errors != null ? errors.hashCode() : 0);
		result = 31 * result + (autoFetchAdsDelay != null ? autoFetchAdsDelay.hashCode() : 0);
		result = 31 * result + (int)(requestDuration ^ (requestDuration >>> 32));
		result = 31 * result + (requestActions != null ? requestActions.hashCode() : 0);
		result = 31 * result + (autoloadOnStart != null ? autoloadOnStart.hashCode() : 0);
		result = 31 * result + (autoloadOnAdClose != null ? autoloadOnAdClose.hashCode() : 0);
		result = 31 * result + (vastCacheConfig != null ? vastCacheConfig.hashCode() : 0);
		result = 31 * result + (numConcurrentLoadsWifi != null ? numConcurrentLoadsWifi.hashCode() : 0);
		result = 31 * result + (numConcurrentLoadsCell != null ? numConcurrentLoadsCell.hashCode() : 0);
		result = 31 * result + (setGdprState != null ? setGdprState.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// Arrays are printed with Arrays.toString so their elements show instead of an identity
		// hash; maps and other objects use their own toString.
		return "Response{"
			   + "sessionID='" + sessionID + '\''
			   + ", welcomeMessage='" + welcomeMessage + '\''
			   + ", latestVersion='" + latestVersion + '\''
			   + ", serverTime=" + serverTime
			   + ", messages=" + Arrays.toString(messages)
			   + ", gameConfig=" + gameConfig
			   + ", userAccount=" + userAccount
			   + ", adZones=" + Arrays.toString(adZones)
			   + ", adAdapterConfigs=" + Arrays.toString(adAdapterConfigs)
			   + ", adAdapterParameters=" + Arrays.toString(adAdapterParameters)
			   + ", globalProviderTimeout=" + globalProviderTimeout
			   + ", dnsEntries=" + dnsEntries
			   + ", actions=" + actions
			   + ", rtaActions=" + Arrays.toString(rtaActions)
			   + ", purchaseVerification=" + purchaseVerification
			   + ", vastCacheConfig=" + vastCacheConfig
			   + ", vastPriorityList=" + Arrays.toString(vastPriorityList)
			   + ", setGdprState=" + setGdprState
			   + '}';
	}

	/**
	 * Not set by the constructor, so the value reads 0 until this method is called.
	 */
	public void setRequestDuration(final long duration) {
		requestDuration = duration;
	}

	/**
	 * Keeps the list itself, not a copy; later changes to the list show in equals and hashCode.
	 */
	public void setRequestActions(@NonNull final List<Action> requestActions) {
		this.requestActions = requestActions;
	}
}
