package cn.evralin.qianbaikuai.network.dao;

/**
 * 查询借款信息: refreshes the borrow part of the cached UserInfo, then passes the result on to the
 * caller's listener.
 */
public class GetLoanInfoDao {
    private VolleyListenerHelper listenerHelper;

    public GetLoanInfoDao(VolleyListenerHelper listenerHelper) {
        this.listenerHelper = listenerHelper;
    }

    public void getUserInfo() {
        new GetSomeUserInfoDao(listenerHelper).getUserInfo("withBorrow");
    }
}
