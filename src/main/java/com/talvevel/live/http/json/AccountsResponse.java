/*
 * Jackson binds the /me/accounts reply to a list of Account entries, each with a page id, name,
 * page access token and avatar URL. Unknown JSON fields are skipped at both levels.
 */
package com.talvevel.live.http.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Answer of /me/accounts: the pages the user manages.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountsResponse {

    /**
     * Stays null when the reply has no data field.
     */
    private List<Account> data;

    public List<Account> getData() {
        return data;
    }

    public void setData(List<Account> data) {
        this.data = data;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Account {

        private String id;

        private String name;

        /**
         * The snake-case name matches the JSON key, so Jackson binds it through the getter and
         * setter with no annotation.
         */
        private String access_token;

        private String url;

        private boolean user;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAccess_token() {
            return access_token;
        }

        public void setAccess_token(String access_token) {
            this.access_token = access_token;
        }

        /**
         * Avatar URL; a page without one gets its Graph picture, with {size} left for the caller.
         */
        public String getUrl() {
            // For id 42 with no url, the result ends in /42/picture?width={size}&height={size},
            // and a caller must replace {size} before loading it.
            return url != null ? url : "https://graph.facebook.com/" + id + "/picture?width={size}&height={size}";
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public boolean isUser() {
            return user;
        }

        public void setUser(boolean user) {
            this.user = user;
        }
    }
}
