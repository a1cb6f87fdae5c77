/*
 * Household registration address, with the same fields as Address but a separate type, so the two
 * are not interchangeable.
 */
package cn.evralin.qianbaikuai.vo.profile;

import cn.evralin.qianbaikuai.vo.BaseVO;

/**
 * 户籍地址信息数据
 *
 */
public class HouseholdAddress extends BaseVO{
    public int status;
    public String address;
    public int city;
    public String cityName;
    public int district;
    public String districtName;
    public String telArea;
    public int province;
    public String provinceName;
    public String tel;

}
