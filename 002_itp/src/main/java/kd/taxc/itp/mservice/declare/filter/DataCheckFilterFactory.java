/*
 * Builds the validation chain by linking the filter instances held in CheckDataFilterEnum in
 * declaration order: organization, tax system, accrual plan and period, period overlap, then tax
 * loss. The returned head is the organization filter, and each filter passes control to the next
 * only on success.
 */
package kd.taxc.itp.mservice.declare.filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * DESC:数据校验过滤器工厂
 */
public class DataCheckFilterFactory {

    /**
     * 数据校验过滤器枚举
     */
    enum CheckDataFilterEnum {
        // 顺序表示校验数据规则信息,勿改
        ORG_FILTER("1", new DataCheckOrgFilter()),
        TAXTION_FILTER("2", new DataCheckTaxtionsysFilter()),
        JTPLANANDDATE_FILTER("3",new DataCheckJtPlanAndDateFilter()),
        INTERSECTION_FILTER("4",new DataCheckDateIntersectionFilter()),
        TAXLOSS_FILTER("5",new DataCheckoutTaxLossFilter())
        ;
        /**
         * Each constant keeps one filter instance, created when the enum is initialized, so every
         * chain built below reuses those same objects.
         */
        private String filtertype;
        private AbstractDataCheckFilter dataCheckFilter;

        public String getFiltertype() {
            return filtertype;
        }

        public void setFiltertype(String filtertype) {
            this.filtertype = filtertype;
        }

        public AbstractDataCheckFilter getDataCheckFilter() {
            return dataCheckFilter;
        }

        public void setDataCheckFilter(AbstractDataCheckFilter dataCheckFilter) {
            this.dataCheckFilter = dataCheckFilter;
        }

        CheckDataFilterEnum(String filtertype, AbstractDataCheckFilter dataCheckFilter) {
            this.filtertype = filtertype;
            this.dataCheckFilter = dataCheckFilter;
        }
    }

    public static AbstractDataCheckFilter createDataCheckFilter(){
        CheckDataFilterEnum[] checkDataFilterEnums = CheckDataFilterEnum.values();
        // This is only the initial capacity; the list grows to hold all five filters.
        List<AbstractDataCheckFilter> dataCheckFilterList = new ArrayList<>(4);
        for (int i = 0; i < checkDataFilterEnums.length; i++) {
            dataCheckFilterList.add(checkDataFilterEnums[i].getDataCheckFilter());
        }

        // Removing the first entry makes it the head, and the loop then links the remaining
        // entries behind it in order.
        AbstractDataCheckFilter dataCheckFilter = dataCheckFilterList.remove(0);
        Iterator<AbstractDataCheckFilter> iterator = dataCheckFilterList.iterator();
        AbstractDataCheckFilter head = dataCheckFilter;
        while (iterator.hasNext()) {
            AbstractDataCheckFilter next = iterator.next();
            // The links are set on the shared instances, so repeated calls rewrite the same links
            // and return the same head object.
            head.nextFilter = next;
            head = head.nextFilter;
        }
        // The tax loss filter is never given a successor here, so its nextFilter stays null and
        // the chain ends with it.
        return dataCheckFilter;
    }
}
