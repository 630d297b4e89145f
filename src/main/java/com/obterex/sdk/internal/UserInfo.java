/*
 * Holds the current player's identity and profile as mutable fields: a uid, game-side details that
 * the seven-argument update sets together, and account details that the three- or four-argument
 * update sets. Nothing here validates values, and getters return exactly what was last stored.
 * reset returns most fields to null.
 */
package com.obterex.sdk.internal;

public class UserInfo {
    private String gameServerId;
    private String gameUserId;
    private String gameUserName;
    private boolean isPaidUser;
    private String level;
    private String uid;
    private String vipLevel;
    private String accountType;
    private String socialId;
    private String email;
    private String uidCreateTs;
    private String gameUserIdCreatedTs;

    public UserInfo() {
    }

    public UserInfo(String uid) {
        this.uid = uid;
    }

    /**
     * Overwrites all seven game-side fields at once, so passing null for one clears it rather than
     * keeping the earlier value.
     */
    public void update(String gameServerId, String gameUserId,
                String gameUserName, String level, String vipLevel, boolean isPaidUser, String gameUserIdCreatedTs) {
        this.gameServerId = gameServerId;
        this.gameUserId = gameUserId;
        this.gameUserName = gameUserName;
        this.level = level;
        this.vipLevel = vipLevel;
        this.isPaidUser = isPaidUser;
        this.gameUserIdCreatedTs = gameUserIdCreatedTs;
    }

    /**
     * Replaces only the three account fields; this overload leaves uidCreateTs untouched.
     */
    public void update(String accountType, String socialId, String email) {
        this.accountType = accountType;
        this.socialId = socialId;
        this.email = email;
    }

    /**
     * Delegates the three shared fields to the shorter overload, then also records uidCreateTs.
     */
    public void update(String accountType, String socialId, String email, String uidCreateTs) {
        update(accountType, socialId, email);
        this.uidCreateTs = uidCreateTs;
    }

    /**
     * Clears uid along with the game and account fields and sets the paid flag back to false, so
     * the matching getters return null or false afterwards.
     */
    public void reset() {
        uid = null;
        gameServerId = null;
        gameUserId = null;
        gameUserName = null;
        level = null;
        vipLevel = null;
        isPaidUser = false;
        accountType = null;
        socialId = null;
        email = null;
    }

    /**
     * Sets uid alone and leaves the other fields as they are, as the one-argument constructor does
     * at creation.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getGameServerId() {
        return gameServerId;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public String getGameUserName() {
        return gameUserName;
    }

    public boolean isPaidUser() {
        return isPaidUser;
    }

    public String getLevel() {
        return level;
    }

    public String getUid() {
        return uid;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getSocialId() {
        return socialId;
    }

    public String getEmail() {
        return email;
    }

    public String getUidCreateTs() {
        return uidCreateTs;
    }

    public String getGameUserIdCreatedTs() {
        return gameUserIdCreatedTs;
    }
}
