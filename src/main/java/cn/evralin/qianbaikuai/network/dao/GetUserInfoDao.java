package cn.evralin.qianbaikuai.network.dao;

/**
 * Fetches the whole profile, replaces the cached UserInfo with it, tells subscribers the user
 * info changed, then passes the result on to the caller's listener. Without a listener the
 * refresh is silent.
 */
public class GetUserInfoDao {
    /**
     * One flag per part of UserInfo.
     */
    private static final String[] ALL_FLAGS = {
            "withUser", "withRealname", "withCreditScore", "withCreditAmount", "withBorrow",
            "withJob", "withContact", "withAddress", "withHouseholdAddress", "withQq", "withZhima",
            "withDebitCard"
    };

    private VolleyListenerHelper listenerHelper;

    public GetUserInfoDao(VolleyListenerHelper listenerHelper) {
        this.listenerHelper = listenerHelper;
    }

    public void getUserInfo() {
        new GetSomeUserInfoDao(listenerHelper, true).getUserInfo(ALL_FLAGS);
    }
}
