/*
 * Wraps the full fee table with a status and version; data has the element type that
 * LoanProductFee.convert and convertWithFilter accept.
 */
package cn.evralin.qianbaikuai.vo.config;

import java.util.ArrayList;

/**
 * 所有产品对应服务费的数据封装
 *
 */
public class ProductFee {
    public int status;
    public long version;
    public ArrayList<LoanProductFee> data;

    @Override
    public String toString() {
        return "ProductFee{" +
                "status=" + status +
                ", data=" + data +
                ", version=" + version +
                '}';
    }
}
