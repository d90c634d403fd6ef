/*
 * Exposes one analytics data key, "partners", whose value is rebuilt from the partner manager on
 * every request. For that key, get reads each registered partner in turn. It copies the partner's
 * name, version, initialized flag and reflected property keys into a PartnerBlockItemModel, whose
 * Gson field names set the JSON shape. Any other key falls through to the base provider. The list
 * is built under the provider's lock, so it reflects partner state at the moment of the call.
 */
package com.peltabex.android.marketplace.internal.partner.data.provider;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.peltabex.android.analytics.provider.PeltabexDataProvider;
import com.peltabex.android.marketplace.internal.partner.PeltabexPartner;
import com.peltabex.android.marketplace.internal.partner.manager.PartnerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Peltabex data provider for partner block information.
 */
public final class PartnerBlockProvider extends PeltabexDataProvider {
    private PartnerManager mPartnerManager;
    private Gson mGson;

    // provides access to partner block data
    public static final String PARTNERS_KEY = "partners";

    static class PartnerBlockItemModel {

        // partner block data keys
        private static final String PARTNER_NAME_KEY = "partner_name"; // partner name, example: fuse
        private static final String PARTNER_VERSION_KEY = "version";  // partner version (eg 1.2.3)
        private static final String PARTNER_INITIALIZED_KEY = "initialized";  // partner initialized
        private static final String PARTNER_REFLECTED_PROPERTIES_KEY = "reflected_properties";  // partner reflected properties

        @SerializedName(PARTNER_NAME_KEY)
        @Expose
        private String mPartnerName;

        @SerializedName(PARTNER_VERSION_KEY)
        @Expose
        private String mPartnerVersion;

        @SerializedName(PARTNER_INITIALIZED_KEY)
        @Expose
        private boolean mPartnerInitialized;

        /**
         * Holds the partner's property key names as JSON strings, for example ["sdk.plugin"]; get
         * always passes a non-null array here.
         */
        @SerializedName(PARTNER_REFLECTED_PROPERTIES_KEY)
        @Expose
        private JsonArray mReflectedProperties;

        public PartnerBlockItemModel(String partnerName, String partnerVersion, boolean partnerInitialized, JsonArray reflectedProperties) {
            mPartnerName = partnerName;
            mPartnerVersion = partnerVersion;
            mPartnerInitialized = partnerInitialized;
            mReflectedProperties = reflectedProperties;
        }

        /**
         * @return the partner name
         * Example: fuse
         */
        public String getPartnerName() {
            return mPartnerName;
        }

        /**
         * @return the version of the partner (eg 1.2.3)
         */
        public String getPartnerVersion() {
            return mPartnerVersion;
        }

        /**
         * @return true if partner is initialized; false otherwise
         */
        public boolean isPartnerInitialized() {
            return mPartnerInitialized;
        }

        /**
         * @return Array of global properties reflected by this partner
         */
        public JsonArray getReflectedProperties() {
            return mReflectedProperties;
        }
    }

    public PartnerBlockProvider(PartnerManager partnerManager, Gson gson) {
        mPartnerManager = partnerManager;
        mGson = gson;
    }

    @Override
    public synchronized Object get(String key) {
        if (PARTNERS_KEY.equals(key)) {
            List<PartnerBlockItemModel> results = new ArrayList<PartnerBlockItemModel>();
            // The set is read afresh on each call; an empty set yields an empty list, never null.
            Set<PeltabexPartner> partners = mPartnerManager.getAllPartners();

            for (PeltabexPartner partner : partners) {
                // write out reflected properties as JsonArray
                JsonArray reflectedPropertyKeys = new JsonArray();
                List<String> keys = partner.getReflectedPropertyKeys();
                // A partner with no key list still gets an empty array, so its JSON field is []
                // rather than absent.
                if (keys != null) {
                    for (String property : keys) {
                        reflectedPropertyKeys.add(property);
                    }
                }

                PartnerBlockItemModel partnerInfo =
                        new PartnerBlockItemModel(partner.getName(),
                                partner.getVersion(),
                                partner.isInitialized(),
                                reflectedPropertyKeys);

                results.add(partnerInfo);
            }

            return results;

        } else {
            // Keys other than PARTNERS_KEY are left to the base provider's handling.
            return super.get(key);
        }
    }

    @Override
    public Set<String> availableKeys() {
        // A new set is built on every call, so callers may change it without affecting this
        // provider.
        return new HashSet<String>(Arrays.asList(PARTNERS_KEY));
    }
}
