package cn.evralin.qianbaikuai.vo.profile;

/**
 * One emergency contact of the user: name, mobile number and the id of the relationship (an item
 * of the ContactRelationship config).
 */
public class Contact {
    public String name;
    public String mobile;
    public int relationship;

    @Override
    public String toString() {
        return "Contact{" +
                "name='" + name + '\'' +
                ", mobile='" + mobile + '\'' +
                ", relationship=" + relationship +
                '}';
    }
}
