/*
 * Residential address record: a free-text address, then province, city and district each as a
 * numeric id plus a display name, and a phone with area code.
 */
package cn.evralin.qianbaikuai.vo.profile;

import cn.evralin.qianbaikuai.vo.BaseVO;

/**
 * 居住地址数据
 *
 */
public class Address extends BaseVO{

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
