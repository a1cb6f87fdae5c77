/*
 * Bound bank card record: bank id and name, card number, card type, a credit amount, an enabled
 * flag, the linked mobile number and a status.
 */
package cn.evralin.qianbaikuai.vo.profile;

/**
 * 用户绑定的银行卡数据
 *
 */
public class DebitCard {
    public int bankId;
    public String bankName;
    public String cardNo;
    public int cardType;
    public int creditAmount;
    public int enabled;
    public String mobile;
    public int status;

    /**
     * The output includes the full card number and mobile number.
     */
    @Override
    public String toString() {
        return "DebitCard{" +
                "bankId=" + bankId +
                ", bankName='" + bankName + '\'' +
                ", cardNo='" + cardNo + '\'' +
                ", cardType=" + cardType +
                ", creditAmount=" + creditAmount +
                ", enabled=" + enabled +
                ", mobile='" + mobile + '\'' +
                ", status=" + status +
                '}';
    }
}
