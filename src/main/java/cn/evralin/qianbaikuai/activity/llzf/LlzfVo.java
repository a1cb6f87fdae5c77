package cn.evralin.qianbaikuai.activity.llzf;

/**
 * Plain holder for payment order fields. Every value, the amount included, is a String, and
 * nothing here checks or formats it.
 */
public class LlzfVo {
	public String busi_partner;		// 商户业务类型
	public String no_order;			// 商户订单号
	public String dt_order;			// 商户订单时间
	public String name_goods;		// 商品名称
	public String id_type;			// 证件类型
	public String id_no;			// 证件号
	public String acct_name;		// 银行账户姓名
	public String card_no;			// 银行卡号
	public String money_order;		// 交易金额
	public String risk_item;		// 风险控制参数
	public String valid_order;      // 订单有效时间
	
	public String sign_type;		// 签名方式
	public String user_id;			// 商户用户id
	public String oid_partner;		// 商户号
	public String notify_url;		// 回调地址
	
	/**
	 * Kept apart from the other fields.
	 */
	public String sign;		// 签名摘要信息

}
