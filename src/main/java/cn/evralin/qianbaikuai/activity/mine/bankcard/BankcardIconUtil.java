/*
 * Maps a bank name to a pair of drawable resources, a bank icon and a card background, held in one
 * static table that is filled when the class loads. getBankItemViewVo looks the name up by exact
 * string match. It falls back to the default entry for a null or unknown name, so it never returns
 * null as long as the default key is present.
 */
package cn.evralin.qianbaikuai.activity.mine.bankcard;

import cn.evralin.qianbaikuai.R;

import java.util.HashMap;

/**
 * 银行icon util
 *
 */
public class BankcardIconUtil {

    private static final String DEFAULT = "default";
    /**
     * Keyed by the bank name exactly as it is displayed. Some banks appear under more than one
     * spelling, for example with and without a company suffix, and each spelling maps to the same
     * icons.
     */
    private static final HashMap<String, BankItemViewVo> ICON_MAP;
    static {
        // Double-brace initialization: an anonymous HashMap subclass whose instance initializer
        // puts every entry.
        ICON_MAP = new HashMap<String, BankItemViewVo>() {
            {
                put(DEFAULT, new BankItemViewVo(R.drawable.icon_bank_other, R.drawable.icon_bg_bank_other));
                put("中国工商银行", new BankItemViewVo(R.drawable.icon_bank_zggs, R.drawable.icon_bg_bank_red));
                put("中国建设银行", new BankItemViewVo(R.drawable.icon_bank_zgjs, R.drawable.icon_bg_bank_blue));
                put("中国银行", new BankItemViewVo(R.drawable.icon_bank_zg, R.drawable.icon_bg_bank_red));
                put("中国农业银行", new BankItemViewVo(R.drawable.icon_bank_zgny, R.drawable.icon_bg_bank_green));
                put("交通银行", new BankItemViewVo(R.drawable.icon_bank_jt, R.drawable.icon_bg_bank_blue));
                put("招商银行", new BankItemViewVo(R.drawable.icon_bank_zs, R.drawable.icon_bg_bank_red));
                put("浦发发展银行", new BankItemViewVo(R.drawable.icon_bank_pf, R.drawable.icon_bg_bank_blue));
                put("民生银行", new BankItemViewVo(R.drawable.icon_bank_ms, R.drawable.icon_bg_bank_green));
                put("广发银行股份有限公司", new BankItemViewVo(R.drawable.icon_bank_gf, R.drawable.icon_bg_bank_red));
                put("上海银行", new BankItemViewVo(R.drawable.icon_bank_sh, R.drawable.icon_bg_bank_yellow));
                put("兴业银行", new BankItemViewVo(R.drawable.icon_bank_xy, R.drawable.icon_bg_bank_blue));
                put("平安银行", new BankItemViewVo(R.drawable.icon_bank_pa, R.drawable.icon_bg_bank_red));
                put("光大银行", new BankItemViewVo(R.drawable.icon_bank_gd, R.drawable.icon_bg_bank_yellow));
                
                put("中国邮政储蓄银行", new BankItemViewVo(R.drawable.icon_bank_yzcx, R.drawable.icon_bg_bank_green));
                put("中国光大银行", new BankItemViewVo(R.drawable.icon_bank_gd, R.drawable.icon_bg_bank_yellow));
                put("中信银行", new BankItemViewVo(R.drawable.icon_bank_zx, R.drawable.icon_bg_bank_red));
                put("平安银行股份有限公司", new BankItemViewVo(R.drawable.icon_bank_pa, R.drawable.icon_bg_bank_red));
                put("华夏银行", new BankItemViewVo(R.drawable.icon_bank_hx, R.drawable.icon_bg_bank_red));
                put("北京银行", new BankItemViewVo(R.drawable.icon_bank_bj, R.drawable.icon_bg_bank_red));
                put("宁波银行", new BankItemViewVo(R.drawable.icon_bank_nb, R.drawable.icon_bg_bank_yellow));
                put("长沙银行股份有限公司", new BankItemViewVo(R.drawable.icon_bank_cs, R.drawable.icon_bg_bank_red));
                put("江苏银行", new BankItemViewVo(R.drawable.icon_bank_js, R.drawable.icon_bg_bank_yellow));
                put("恒丰银行", new BankItemViewVo(R.drawable.icon_bank_hf, R.drawable.icon_bg_bank_other));
            }
        };
    }
    
    /**
     * 获取银行icon对应的viewvo
     */
     public static BankItemViewVo getBankItemViewVo(String name){
        // For example, "招商银行" returns the icon_bank_zs icon with the red background, while null or
        // an unlisted name returns the icon_bank_other icon with the icon_bg_bank_other
        // background.
        BankItemViewVo bankItemViewVo = null;
        if(name!=null){
            bankItemViewVo = ICON_MAP.get(name);
        }
        if(bankItemViewVo==null){
            bankItemViewVo = ICON_MAP.get(DEFAULT);
        }
        return bankItemViewVo;
    }
    
    /**
     * Holds two drawable resource ids. Instances come straight from the shared map, so changing
     * iconRes or bgRes on a returned object changes what later lookups of that name return.
     */
    public static class  BankItemViewVo{
        public int iconRes;
        public int bgRes;
        
        public BankItemViewVo(int iconResTemp, int bgResTemp){
            iconRes = iconResTemp;
            bgRes = bgResTemp;
        }
    }
}
