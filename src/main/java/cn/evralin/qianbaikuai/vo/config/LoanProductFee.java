/*
 * Turns per-amount loan fee data into a two-level SelectableItem tree for pickers. Each
 * LoanProductFee becomes a top-level item named and keyed by its amount, and each of its FeeList
 * entries becomes a child keyed by interestId and named by period. convert keeps every amount,
 * while convertWithFilter drops amounts above a given limit. Both methods return null for a null
 * input list and an empty list for an empty one.
 */
package cn.evralin.qianbaikuai.vo.config;

import java.util.ArrayList;

/**
 * 产品金额每一项可选的数据封装
 *
 */
public class LoanProductFee {
    public int amount;
    public ArrayList<FeeList> feeList;

    /**
     * Builds one top-level item per entry, in input order. Example: amount 1000 with periods "7"
     * (interestId 3) and "14" (interestId 4) yields item id 1000, name "1000", children [id 3 "7",
     * id 4 "14"].
     */
    public static ArrayList<SelectableItem> convert(ArrayList<LoanProductFee> des){
        ArrayList<SelectableItem> selectableItems = null;
        if (des != null){
            selectableItems = new ArrayList<SelectableItem>();

            for (LoanProductFee loanProductFee:des) {
                SelectableItem selectableItem = new SelectableItem();
                selectableItem.name = String.valueOf(loanProductFee.amount);
                selectableItem.id = loanProductFee.amount;

                // A null feeList leaves children null rather than empty, so consumers must check
                // children for null.
                if (loanProductFee.feeList != null){
                    ArrayList<SelectableItem> children = new ArrayList<SelectableItem>();
                    for (FeeList feeList:loanProductFee.feeList) {
                        SelectableItem item = new SelectableItem();
                        item.id = feeList.interestId;
                        item.name = feeList.period;
                        children.add(item);
                    }
                    selectableItem.children = children;
                }
                selectableItems.add(selectableItem);
            }
        }
        return selectableItems;
    }

    /**
     * Same conversion as convert, but keeps only entries whose amount is at most avaliableCount;
     * with a limit of 1500, amounts 1000 and 1500 stay and 2000 is dropped.
     */
    public static ArrayList<SelectableItem> convertWithFilter(ArrayList<LoanProductFee> des, int avaliableCount){
        ArrayList<SelectableItem> selectableItems = null;
        if (des != null){
            selectableItems = new ArrayList<SelectableItem>();

            for (LoanProductFee loanProductFee:des) {

                if (avaliableCount >= loanProductFee.amount){
                    SelectableItem selectableItem = new SelectableItem();
                    selectableItem.name = String.valueOf(loanProductFee.amount);
                    selectableItem.id = loanProductFee.amount;

                    if (loanProductFee.feeList != null) {
                        ArrayList<SelectableItem> children = new ArrayList<SelectableItem>();
                        for (FeeList feeList : loanProductFee.feeList) {
                            SelectableItem item = new SelectableItem();
                            item.id = feeList.interestId;
                            item.name = feeList.period;
                            children.add(item);
                        }
                        selectableItem.children = children;
                    }
                    selectableItems.add(selectableItem);
                }
            }
        }
        return selectableItems;
    }

    @Override
    public String toString() {
        return "LoanProductFee{" +
                "amount=" + amount +
                ", feeList=" + feeList +
                '}';
    }

    /**
     * 产品借款期限及对应服务费数据封装
     */
    public static class FeeList{
        /**
         * productId and fee are carried but read by neither conversion; toString prints only fee
         * and period.
         */
        public int productId;
        public int interestId;
        public float fee;
        public String period;

        @Override
        public String toString() {
            return "FeeList{" +
                    "fee=" + fee +
                    ", period='" + period + '\'' +
                    '}';
        }
    }
}
