/*
 * Employment details: company name, property and department, address with province, city and
 * district ids, phone with area code and extension, hire date, and position, position-category and
 * income-rank ids; status here is a String, unlike the int status of the other profile records.
 */
package cn.evralin.qianbaikuai.vo.profile;

import cn.evralin.qianbaikuai.vo.BaseVO;

public class Job extends BaseVO {
    public String status;
    public int positionId;
    public String companyAddr;
    public int companyAddrCity;
    public int companyAddrProvince;
    public String hireDate;
    public int positionCategoryId;
    public String companyTel;
    public String companyName;
    public String companyTelExtNumber;
    public int incomeRankId;
    public String companyProperty;
    public String department;
    public int companyAddrDistrict;
    public String companyTelArea;
}
