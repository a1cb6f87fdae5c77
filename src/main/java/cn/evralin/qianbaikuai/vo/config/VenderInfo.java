/*
 * Holds vendor introduction text, an introduction image reference and a service phone number.
 */
package cn.evralin.qianbaikuai.vo.config;

public class VenderInfo {

    public String introductionText;

    /**
     * picture
     */
    public String introductionImage;

    public String servicePhone;
}
