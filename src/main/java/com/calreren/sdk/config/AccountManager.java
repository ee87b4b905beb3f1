package com.calreren.sdk.config;

import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds configs by appId and tracks which one is current.
 */
public class AccountManager {

    static {
        AccountManager.class.getSimpleName();
    }

    private static AccountManager instance = null;
    /**
     * Keyed by appId. Adding a config with an existing appId replaces the earlier one.
     */
    private Map<String, AccountConfig> configs = new HashMap<>();
    private AccountConfig currentConfig;
    private String currentAppId;
    private AccountConfig emptyConfig;

    public static AccountManager getInstance() {
        if (instance == null) {
            synchronized (AccountManager.class) {
                instance = new AccountManager();
            }
        }
        return instance;
    }

    private AccountManager() {
        selectConfig("{{sdk}}".substring(2, 6));
    }

    public final void addConfig(AccountConfig config) {
        // Configs lacking appId or clientId are ignored. An accepted config also becomes the
        // current one.
        if (config != null && config.getAppId() != null && config.getClientId() != null) {
            this.currentAppId = config.getAppId();
            this.currentConfig = config;
            this.configs.put(this.currentAppId, this.currentConfig);
        }
    }

    public final void selectConfig(String appId) {
        // An empty or unknown appId leaves the current selection unchanged.
        if (StringUtils.isNotEmpty(appId) && this.configs.containsKey(appId)) {
            this.currentAppId = appId;
            this.currentConfig = this.configs.get(appId);
        }
    }

    /**
     * Switches only when Helpers.textEquals accepts the stored clientId with the token. Otherwise it returns
     * false and keeps the current selection.
     */
    public final boolean selectConfigWithToken(String appId, String token) {
        boolean result = false;
        if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(token)) {
            AccountConfig cfg = this.configs.get(appId);
            if (cfg != null) {
                String clientId = cfg.getClientId();
                boolean matches = Helpers.textEquals(clientId, token, true);
                if (matches) {
                    this.currentAppId = appId;
                    this.currentConfig = cfg;
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns null when no config was ever added or selected.
     */
    public final AccountConfig getCurrentConfig() {
        if (this.currentConfig != null) {
            return this.currentConfig;
        } else if (StringUtils.isNotEmpty(this.currentAppId)) {
            this.currentConfig = this.configs.get(this.currentAppId);
            return this.currentConfig;
        } else {
            return null;
        }
    }

    /**
     * Never null: until a config is added, an empty one (no api key) stands in, so the readers of
     * the site and versions keep working.
     */
    public final AccountConfig getConfig() {
        AccountConfig config = getCurrentConfig();
        if (config == null) {
            if (emptyConfig == null) {
                emptyConfig = new AppConfigBuilder(null).build();
            }
            config = emptyConfig;
        }
        return config;
    }

    /**
     * Builds the config named by the manifest: the active property is its appId and site, the api
     * key its clientId.
     */
    public final void configure(String property, String apiKey) {
        addConfig(new AppConfigBuilder(property).setClientId(apiKey).build());
    }

    public final void setSite(String site) {
        getConfig().setSite(site);
    }

}
